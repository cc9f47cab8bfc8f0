package cfm.viewer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Passes text on to every viewer it holds. Pausing it silences it without
 * changing the paused state of those viewers.
 */
public class MultiViewer extends AbstractTextViewer {

    /**
     * Copy-on-write, so displays can be added or removed while another thread writes. A write
     * already running uses the list as it was when it began.
     */
    private final List<AbstractTextViewer> displays = new CopyOnWriteArrayList<>();

    public MultiViewer(AbstractTextViewer display) {
        displays.add(display);
    }

    public void addDisplay(AbstractTextViewer display) {
        displays.add(display);
    }

    public void removeDisplay(AbstractTextViewer display) {
        displays.remove(display);
    }

    @Override
    protected void write(String s) {
        for (AbstractTextViewer display : displays) {
            // Each display's own pause still applies, because print checks it.
            display.print(s);
        }
    }
}
