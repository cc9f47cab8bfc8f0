package cfm.viewer;

/**
 * Discards all text. Reports itself paused so callers can skip building text.
 */
public class NullViewer extends AbstractTextViewer {

    public NullViewer() {
        // Paused from the start, so print never reaches write.
        pause();
    }

    @Override
    protected void write(String s) {
    }
}
