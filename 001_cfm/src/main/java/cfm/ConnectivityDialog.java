/*
 * Edits the connection settings held in a FileProperties object. display reloads them, copies six
 * keys into the form and lists the serial ports the system reports; OK writes every field back
 * under the same keys and then asks DeviceController to update connectivity. The form is built
 * once in the constructor and reused. Cancel and the close box only hide it, so edits not
 * confirmed with OK are dropped, and the next display call fills the fields from the settings
 * again.
 */
package cfm;

import com.fazecast.jSerialComm.SerialPort;

import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;

/**
 * Lets the user choose how the program reaches the telescope: the connection type, how a WiFi
 * module is found, its default address and port, and the serial port. OK saves the choice in the
 * link settings and has both links reload them.
 */
public final class ConnectivityDialog extends JFrame {

    /**
     * Read in display after a reload and written key by key when OK is pressed; these are the same
     * key names on both paths.
     */
    private final FileProperties linkConfig;
    private JComboBox<String> connectionTypeCB;
    private JComboBox<String> discoveryModeCB;
    private JTextField ipAddressTF;
    private JTextField ipPortTF;
    private JCheckBox updateDefaultsCB;
    private JComboBox<String> serialPortCB;

    public ConnectivityDialog(FileProperties linkConfig) {
        this.linkConfig = linkConfig;
        initComponents();
        // HIDE_ON_CLOSE keeps the frame and its components, so display can refill and show them
        // again.
        setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
    }

    private void initComponents() {
        ResourceBundle bundle = ResourceBundle.getBundle("cfm/dialog/resources/Dialog");
        JLabel connectionTypeL = new JLabel(bundle.getString("Connection_type"));
        JLabel discoveryModeL = new JLabel(bundle.getString("Discovery_mode"));
        JLabel ipAddressL = new JLabel(bundle.getString("Ip_address"));
        JLabel ipPortL = new JLabel(bundle.getString("Ip_port"));
        JLabel serialPortL = new JLabel(bundle.getString("Serial_port"));
        // These item strings are also the stored ConnectionType values, and display matches them
        // case-insensitively when reading back.
        connectionTypeCB = new JComboBox<>(new String[]{"Serial", "Network"});
        connectionTypeCB.setName("connectionTypeCB"); // NOI18N
        // Likewise the stored DiscoveryMode values.
        discoveryModeCB = new JComboBox<>(new String[]{"Auto", "Manual"});
        discoveryModeCB.setName("discoveryModeCB"); // NOI18N
        ipAddressTF = new JTextField(15);
        ipAddressTF.setName("ipAddressTF"); // NOI18N
        ipPortTF = new JTextField(6);
        ipPortTF.setName("ipPortTF"); // NOI18N
        updateDefaultsCB = new JCheckBox(bundle.getString("Update_defaults"));
        updateDefaultsCB.setName("updateDefaultsCB"); // NOI18N
        serialPortCB = new JComboBox<>();
        // Editable so that a port path the system does not list can be typed in.
        serialPortCB.setEditable(true);
        serialPortCB.setName("serialPortCB"); // NOI18N
        JButton okB = new JButton(bundle.getString("OK_Button_Text"));
        okB.setName("okB"); // NOI18N
        okB.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                okBActionPerformed();
            }
        });
        JButton cancelB = new JButton(bundle.getString("Cancel_Button_Text"));
        cancelB.setName("cancelB"); // NOI18N
        cancelB.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                setVisible(false);
            }
        });

        setTitle(bundle.getString("ConnectionOptionsTitle"));
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setAutoCreateGaps(true);
        layout.setAutoCreateContainerGaps(true);
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(connectionTypeL)
                    .addComponent(discoveryModeL)
                    .addComponent(ipAddressL)
                    .addComponent(ipPortL)
                    .addComponent(serialPortL))
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(connectionTypeCB)
                    .addComponent(discoveryModeCB)
                    .addComponent(ipAddressTF)
                    .addComponent(ipPortTF)
                    .addComponent(serialPortCB)))
            .addComponent(updateDefaultsCB)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addComponent(okB)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(cancelB))
        );
        layout.setVerticalGroup(layout.createSequentialGroup()
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(connectionTypeL)
                .addComponent(connectionTypeCB))
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(discoveryModeL)
                .addComponent(discoveryModeCB))
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(ipAddressL)
                .addComponent(ipAddressTF))
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(ipPortL)
                .addComponent(ipPortTF))
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(serialPortL)
                .addComponent(serialPortCB))
            .addComponent(updateDefaultsCB)
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(okB)
                .addComponent(cancelB))
        );
        // pack sizes the frame once here, for the fixed set of rows above; display only changes
        // contents.
        pack();
    }

    /**
     * Shows the dialog with the values now in the link settings, which the links may have changed.
     */
    public void display() {
        // Reloading first shows values the links wrote to the settings since the last display, not
        // a stale copy.
        linkConfig.reload();
        // Any stored value other than serial in any case, including a missing key, selects
        // Network; e.g. "serial" picks Serial and "USB" picks Network.
        connectionTypeCB.setSelectedItem(
                "Serial".equalsIgnoreCase(linkConfig.getProperty("ConnectionType")) ? "Serial" : "Network");
        // Only manual in any case selects Manual; anything else, or no value, selects Auto.
        discoveryModeCB.setSelectedItem(
                "Manual".equalsIgnoreCase(linkConfig.getProperty("DiscoveryMode")) ? "Manual" : "Auto");
        ipAddressTF.setText(linkConfig.getProperty("DefaultIpAddress", ""));
        ipPortTF.setText(linkConfig.getProperty("DefaultIpPort", ""));
        // Checked only for true in any case; a missing key leaves it unchecked.
        updateDefaultsCB.setSelected("True".equalsIgnoreCase(linkConfig.getProperty("UpdateDefaultsUponDiscovery")));
        // A fresh model on each display, so the list matches the ports attached now.
        DefaultComboBoxModel<String> ports = new DefaultComboBoxModel<>();
        for (SerialPort port : SerialPort.getCommPorts()) {
            ports.addElement(port.getSystemPortPath());
        }
        String serialPort = linkConfig.getProperty("DefaultSerialPort", "");
        // A stored port the system does not report now, such as an unplugged adapter, is put first
        // so it still shows and stays selected.
        if (ports.getIndexOf(serialPort) < 0) {
            ports.insertElementAt(serialPort, 0);
        }
        // The selection is set on the model before it is installed, so the combo opens on the
        // stored port.
        ports.setSelectedItem(serialPort);
        serialPortCB.setModel(ports);
        // A null parent centres the frame on the screen.
        setLocationRelativeTo(null);
        setVisible(true);
    }

    private void okBActionPerformed() {
        // Hiding first does not clear the fields, so they are still read below.
        setVisible(false);
        // the editor holds a port typed but not yet entered
        Object serialPort = serialPortCB.getEditor().getItem();
        linkConfig.setProperty("ConnectionType", (String) connectionTypeCB.getSelectedItem());
        linkConfig.setProperty("DiscoveryMode", (String) discoveryModeCB.getSelectedItem());
        // Address and port are stored as typed with surrounding spaces trimmed; no format check is
        // made here.
        linkConfig.setProperty("DefaultIpAddress", ipAddressTF.getText().trim());
        linkConfig.setProperty("DefaultIpPort", ipPortTF.getText().trim());
        // Stored as True or False, which display reads back case-insensitively.
        linkConfig.setProperty("UpdateDefaultsUponDiscovery", updateDefaultsCB.isSelected() ? "True" : "False");
        // A null editor item is stored as an empty string.
        linkConfig.setProperty("DefaultSerialPort", serialPort == null ? "" : serialPort.toString().trim());
        // Called only after all six keys are set, so the links reload the complete new choice at
        // once.
        DeviceController.INSTANCE.updateConnectivity();
    }
}
