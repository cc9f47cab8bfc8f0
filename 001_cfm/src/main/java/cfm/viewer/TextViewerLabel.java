package cfm.viewer;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * Shows the latest line of text on a label, on the Swing thread.
 */
public class TextViewerLabel extends AbstractTextViewer {

    private final JLabel label;

    public TextViewerLabel(JLabel label) {
        this.label = label;
    }

    @Override
    protected void write(final String s) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // Trimmed, so the separator added by println does not show. Each line replaces the
                // one before it.
                label.setText(s.trim());
            }
        });
    }
}
