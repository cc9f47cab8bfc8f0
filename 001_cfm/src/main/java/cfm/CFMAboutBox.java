/*
 * Builds a modal dialog over the given frame that shows the program title followed by its version,
 * both read from the application bundle, with a Close button that hides it.
 */
package cfm;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Modal box showing the program's title and version.
 */
public class CFMAboutBox extends JDialog {

    public CFMAboutBox(Frame parent) {
        super(parent, true);
        // A missing Application.title or Application.version key makes getString throw
        // MissingResourceException, so no dialog is built.
        ResourceBundle appBundle = ResourceBundle.getBundle(MasterTask.APP_BUNDLE);
        String title = appBundle.getString("Application.title");
        setTitle(title);
        JLabel label = new JLabel(title + "  " + appBundle.getString("Application.version"),
                SwingConstants.CENTER);
        label.setBorder(BorderFactory.createEmptyBorder(20, 30, 20, 30));
        JButton closeButton = new JButton("Close");
        closeButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Hides rather than disposes, so the same box can be shown again with
                // setVisible(true).
                setVisible(false);
            }
        });
        JPanel buttonPanel = new JPanel();
        buttonPanel.add(closeButton);
        getContentPane().add(label, BorderLayout.CENTER);
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);
        // With Close as the default button, Enter also dismisses the box.
        getRootPane().setDefaultButton(closeButton);
        pack();
    }
}
