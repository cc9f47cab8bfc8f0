package cfm.viewer;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Appends text to a text area, on the Swing thread, keeping the newest text in view.
 */
public class TextViewerWindow extends AbstractTextViewer {

    private final JTextArea textArea;

    public TextViewerWindow(JTextArea textArea) {
        this.textArea = textArea;
    }

    @Override
    protected void write(final String s) {
        // Swing components are changed only on the event thread. invokeLater keeps the appends in
        // call order.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                textArea.append(s);
                // Moves the caret to the end so the area scrolls to the newest text.
                textArea.setCaretPosition(textArea.getDocument().getLength());
            }
        });
    }
}
