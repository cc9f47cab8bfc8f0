/*
 * Shows the found devices in a styled text pane. receiveEvent rebuilds all the text from
 * DeviceController.getAllDevices. Every document change is queued on the Swing event thread
 * through invokeLater, so a clear followed by appends runs in that order there, even when called
 * from another thread.
 */
package cfm;

import cfm.device.Device;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.text.BadLocationException;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;
import javax.swing.text.rtf.RTFEditorKit;

import org.galletia.util.ExceptionStrings;
import org.jdesktop.layout.GroupLayout;

import version.Version;

public class DeviceDisplay extends JFrame {

    public static final String NEW_LINE = System.getProperty("line.separator");
    final StyledDocument doc;
    private final Style black;
    private final Style green;
    private final Style red;
    private final Style blue;
    private final RTFEditorKit editor = new RTFEditorKit();

    /**
     * Creates new form DeviceDisplay
     */
    public DeviceDisplay() {
        Dimension screenDim = Toolkit.getDefaultToolkit().getScreenSize();
        // Uses the frame's size at this moment, before initComponents and pack lay it out.
        setLocation(screenDim.width / 2 - this.getSize().width / 2,
                screenDim.height / 2 - this.getSize().height / 2);

        initComponents();
        outputTP.setEditorKit(editor);
        doc = outputTP.getStyledDocument();
        
        // The named styles are built on the default style, so they keep its font and change only
        // colour and weight.
        black = StyleContext.getDefaultStyleContext().getStyle("default");
        
        red = doc.addStyle("red", black);
        StyleConstants.setForeground(red, Color.RED);
        
        green = doc.addStyle("green", black);
        StyleConstants.setForeground(green, Color.GREEN);
        StyleConstants.setBold(green, true);
        
        blue = doc.addStyle("blue", black);
        StyleConstants.setForeground(blue, Color.BLUE);
        StyleConstants.setBold(blue, true);
    }

    /**
     * Called from DeviceController and DeviceGuiUpdater. The list is read at once, but the text
     * lands later on the event thread. Each device gives its name in bold blue, then its port and
     * version lines in black, then a blank line.
     */
    public void receiveEvent() {
        clearDocument();
        List<Device> list = DeviceController.getInstance().getAllDevices();

        for (Device d : list) {
            appendString(d.getName() + "  ", blue);
            StringBuilder sb = new StringBuilder();
            sb.append(d.getPortName()).append(NEW_LINE);

            Version version = d.getAppVersion();
            // A version whose asInt is zero is left out, so a device with both versions zero shows
            // only its name and port.
            if (version.asInt() != 0) {
                sb.append("App version = ").append(version).append("  ");
            }
            version = d.getBootVersion();
            if (version.asInt() != 0) {
                sb.append("Boot Version = ").append(version);
            }
            appendString(sb.toString() + NEW_LINE + NEW_LINE, black);
        }
    }

    private void clearDocument() {
        // this writes directly to the console instead of calling appendString.
        System.out.println("clearing document display");
        // Queued like the appends, so it runs before any text appended after this call.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                try {
                    doc.remove(0, doc.getLength());
                } catch (BadLocationException ex) {
                    Logger.getLogger(DeviceDisplay.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        });
    }

    private void appendString(final String s, final Style style) {
        // The text is also echoed to standard output; s and style are final so the queued runnable
        // can use them.
        System.out.print(s);
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                try {
                    // Inserting at the current length keeps the text in call order.
                    doc.insertString(doc.getLength(), s, style);
                } catch (BadLocationException ex) {
                    String message = "Error appending to deviece display" + NEW_LINE + ExceptionStrings.traceToString(ex);
                    MasterTask.getInstance().getDisplay().println(message);
                }
            }
        });
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    private void initComponents() {

        jScrollPane1 = new JScrollPane();
        outputTP = new JTextPane();

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("List of Devices");
        jScrollPane1.setName("jScrollPane1"); // NOI18N
        outputTP.setName("outputTP"); // NOI18N
        jScrollPane1.setViewportView(outputTP);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The scroll pane starts 538 pixels wide and may widen. Vertically it keeps a fixed 252
        // pixel height, with a 20 pixel gap above it.
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.LEADING).add(layout.createSequentialGroup().addContainerGap().add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 538, Short.MAX_VALUE).addContainerGap()));
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.LEADING).add(layout.createSequentialGroup().add(20, 20, 20).add(jScrollPane1, GroupLayout.PREFERRED_SIZE, 252, GroupLayout.PREFERRED_SIZE).addContainerGap(28, Short.MAX_VALUE)));
        pack();
    }
    private JScrollPane jScrollPane1;
    private JTextPane outputTP;
}
