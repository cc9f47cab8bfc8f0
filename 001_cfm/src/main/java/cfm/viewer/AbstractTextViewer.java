package cfm.viewer;

/**
 * A text viewer that can be paused; while paused, text is dropped, not kept.
 * Safe to call from any thread.
 */
public abstract class AbstractTextViewer implements Viewer {

    /**
     * Volatile, so a pause or resume made on one thread is seen by print on any other thread.
     */
    private volatile boolean paused = false;

    /**
     * Shows the text; called only while not paused.
     */
    protected abstract void write(String s);

    public void print(String s) {
        // Text printed while paused is lost; resume does not replay it.
        if (!paused) {
            write(s);
        }
    }

    @Override
    public void println(String s) {
        print(s + NEW_LINE);
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public boolean isPaused() {
        return paused;
    }
}
