/*
 * Checks that MultiViewer forwards print and println to each added viewer unless that viewer or
 * the MultiViewer itself is paused. It uses Recorder viewers that collect whatever text they are
 * given.
 */
package cfm.viewer;

import static org.junit.Assert.*;

import org.junit.Test;

public class MultiViewerTest {

    private static class Recorder extends AbstractTextViewer {
        final StringBuilder text = new StringBuilder();

        @Override
        protected void write(String s) {
            text.append(s);
        }
    }

    @Test
    public void textGoesToEveryViewerThatIsNotPaused() {
        Recorder log = new Recorder();
        Recorder label = new Recorder();
        MultiViewer multi = new MultiViewer(log);
        multi.addDisplay(label);
        multi.println("one");
        // Paused text is dropped, not held: after resuming, the label never gets "two".
        label.pause();
        multi.print("two");
        multi.removeDisplay(log);
        label.resume();
        multi.print("three");
        // The log got "one" and "two" before its removal; the label got "one" and, after resuming,
        // "three".
        assertEquals("one" + Viewer.NEW_LINE + "two", log.text.toString());
        assertEquals("one" + Viewer.NEW_LINE + "three", label.text.toString());
    }

    @Test
    public void pausingTheMultiViewerDropsTextButLeavesItsViewersAsTheyWere() {
        Recorder log = new Recorder();
        MultiViewer multi = new MultiViewer(log);
        multi.pause();
        multi.println("dropped");
        assertTrue(multi.isPaused());
        // Pausing the MultiViewer does not pause the viewers it holds.
        assertFalse(log.isPaused());
        multi.resume();
        multi.print("kept");
        assertEquals("kept", log.text.toString());
    }
}
