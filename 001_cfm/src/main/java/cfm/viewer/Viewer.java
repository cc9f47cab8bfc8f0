package cfm.viewer;

/**
 * Something that shows lines of text.
 */
public interface Viewer {

    /**
     * The platform line separator, read once when the interface is loaded.
     */
    String NEW_LINE = System.getProperty("line.separator");

    void println(String s);
}
