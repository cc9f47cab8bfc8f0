/*
 * Builds the debug and maintenance window for a firmware manager and turns its button clicks into
 * commands for the shared MasterTask. Most buttons only call MasterTask.getInstance().add with a
 * command from GuiCommand.CommandList, sometimes with a text argument, and leave the work to that
 * task. The camera and clock buttons are different: they write raw bytes themselves to
 * serBufferedOut, using either Protocol.build or a hand-made packet with a start byte, length and
 * checksum. Shared state ties these flows together: passThroughEnabled tracks whether the
 * passthrough command has been sent, and timeOffset, set by sntpEvent, must be present before the
 * set-time button will send anything.
 */
package cfm;

import cfm.constant.PlusConstants;
import cfm.viewer.AbstractTextViewer;
import cfm.viewer.TextViewerWindow;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;

import org.galletia.util.Hex;
import org.jdesktop.application.Action;

/**
 * A Swing frame that serves as the GUI target for MasterTask through GuiElements, receives clock
 * offsets as an SntpListener, and rescans ports for any ActionEvent sent to it. Both text areas
 * are public, so other code can write to them directly as well as through the two TextViewerWindow
 * wrappers.
 */
public class AdvancedView extends javax.swing.JFrame implements GuiElements, SntpListener, ActionListener {

    /**
     * Size in bytes of currentSerBytes, so it caps how much serial input serInputBuffer can hold
     * before its position reaches the limit.
     */
    public static final short MAX_PACKET_LENGTH = 4096;
    public static final String NEW_LINE = System.getProperty("line.separator");
    /**
     * Stream that every hand-built packet in this class is written to and then flushed. It is not
     * assigned in this class, so it must be set by other code in the package before any camera or
     * clock button is used.
     */
    BufferedOutputStream serBufferedOut;
    /**
     * True after openPassThrough has sent its command and false after closePassThrough.
     * ConnectCameraButtonMouseClicked uses it to choose between opening and closing, and
     * setTimeBMouseClicked uses it to skip a second open.
     */
    Boolean passThroughEnabled = false;
    /**
     * serInputBuffer wraps this same array, so bytes put through the buffer show up here with no
     * copy.
     */
    byte[] currentSerBytes = new byte[MAX_PACKET_LENGTH];
    ByteBuffer serInputBuffer = ByteBuffer.wrap(currentSerBytes);
    long lastSerialDataTime = 2;
    Boolean connected = false;
    /**
     * Clock difference in seconds reported by sntpEvent; it stays null until the first non-null
     * report, and setTimeBMouseClicked refuses to run while it is null.
     */
    Double timeOffset;

    /**
     * The components must exist before the two viewers wrap their text areas, which is why
     * initComponents runs first. The pause followed by resume leaves the packet viewer running,
     * matching the "Ignore packets" label set just after. That label names the action the next
     * click on packetsButton will take.
     */
    public AdvancedView() {
        initComponents();
        display = new TextViewerWindow(outputTextArea);
        // linkDisplay writes to the left input area and display to the right output area;
        // togglePacketTrace pauses or resumes only linkDisplay.
        linkDisplay = new TextViewerWindow(inputTextArea);
        linkDisplay.pause();
        linkDisplay.resume();
        packetsButton.setText("Ignore packets");
        inputPanel.setVisible(true);
        this.setTitle("Celestron Firmware Manager " + MasterTask.getCfmVersion());
    }
    /**
     * Same window with a background picture and a different title. The cast below is valid because
     * initComponents always creates mainPanel as an ImagePanel, even though the field is declared
     * as a plain JPanel.
     */
    public AdvancedView(String backgroundImage) {
        this();
        ImagePanel ip = (ImagePanel) mainPanel;
        ip.setImage(backgroundImage);
        this.setTitle("Debug Window  " + MasterTask.getCfmVersion());
    }


    /**
     * Creates, configures and lays out every control, then installs the menu bar. Plain buttons
     * get mouse listeners that call the private handlers below; the auxiliary, reset and two debug
     * buttons and the menu items instead get Actions from the application framework's action map.
     * Labels, colours and fonts come from the resource map under keys named after each component,
     * so renaming a component also means renaming its resource keys.
     */
    private void initComponents() {

        javax.swing.JMenu optionsMenuOld = new javax.swing.JMenu();
        ConnectCameraButton = new javax.swing.JButton();
        packageInfoButton = new javax.swing.JButton();
        mainPanel = new ImagePanel(1160, 550);
        jPanel2 = new javax.swing.JPanel();
        loadPackageButton = new javax.swing.JButton();
        coreDumpButton = new javax.swing.JButton();
        cancelButton = new javax.swing.JButton();
        jScrollPane2 = new javax.swing.JScrollPane();
        outputTextArea = new javax.swing.JTextArea();
        serialPortLabel = new javax.swing.JLabel();
        serialPortCombo = new javax.swing.JComboBox<>();
        scanPortsButton = new javax.swing.JButton();
        loadCollectionB = new javax.swing.JButton();
        setTimeB = new javax.swing.JButton();
        getTimeB = new javax.swing.JButton();
        auxBusConnectB = new javax.swing.JButton();
        resetDeviceB = new javax.swing.JButton();
        activeDeviceL = new javax.swing.JLabel();
        progressBar = new javax.swing.JProgressBar();
        inputPanel = new javax.swing.JPanel();
        packetsButton = new javax.swing.JButton();
        getVersionButton = new javax.swing.JButton();
        showHexButton = new javax.swing.JButton();
        jTextField2 = new javax.swing.JTextField();
        jScrollPane1 = new javax.swing.JScrollPane();
        inputTextArea = new javax.swing.JTextArea();
        clearButton = new javax.swing.JButton();
        debug3B = new javax.swing.JButton();
        debug4B = new javax.swing.JButton();
        titlePanel = new javax.swing.JPanel();
        jLabel3 = new javax.swing.JLabel();
        menuBar = new javax.swing.JMenuBar();
        optionsMenu = new javax.swing.JMenu();
        showBasicMenuItem = new javax.swing.JMenuItem();
        javax.swing.JMenuItem exitMenuItem = new javax.swing.JMenuItem();
        javax.swing.JMenu helpMenu = new javax.swing.JMenu();
        javax.swing.JMenuItem aboutMenuItem = new javax.swing.JMenuItem();
        // Resource lookups below use keys of the form componentName.property; if a key is missing,
        // the control gets whatever value the resource map returns for it.
        org.jdesktop.application.ResourceMap resourceMap = org.jdesktop.application.Application.getInstance().getContext().getResourceMap(AdvancedView.class);

        optionsMenuOld.setText(resourceMap.getString("optionsMenuOld.text")); // NOI18N
        optionsMenuOld.setName("optionsMenuOld"); // NOI18N

        ConnectCameraButton.setText(resourceMap.getString("ConnectCameraButton.text")); // NOI18N
        ConnectCameraButton.setAutoscrolls(true);
        ConnectCameraButton.setName("ConnectCameraButton"); // NOI18N
        ConnectCameraButton.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                ConnectCameraButtonMouseClicked(evt);
            }
        });

        packageInfoButton.setFont(resourceMap.getFont("packageInfoButton.font")); // NOI18N
        packageInfoButton.setText(resourceMap.getString("packageInfoButton.text")); // NOI18N
        packageInfoButton.setEnabled(false);
        packageInfoButton.setName("packageInfoButton"); // NOI18N
        packageInfoButton.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                packageInfoButtonMouseClicked(evt);
            }
        });

        // The frame's minimum width of 1900 is larger than mainPanel's preferred width of 1400, so
        // the window opens at least that wide.
        setMinimumSize(new java.awt.Dimension(1900, 500));

        mainPanel.setBackground(resourceMap.getColor("mainPanel.background")); // NOI18N
        mainPanel.setForeground(resourceMap.getColor("mainPanel.foreground")); // NOI18N
        mainPanel.setMinimumSize(new java.awt.Dimension(1000, 500));
        mainPanel.setName("mainPanel"); // NOI18N
        mainPanel.setPreferredSize(new java.awt.Dimension(1400, 620));

        jPanel2.setBackground(resourceMap.getColor("outputPanel.background")); // NOI18N
        jPanel2.setBorder(javax.swing.BorderFactory.createTitledBorder(null, resourceMap.getString("outputPanel.border.title"), javax.swing.border.TitledBorder.CENTER, javax.swing.border.TitledBorder.DEFAULT_POSITION, resourceMap.getFont("outputPanel.border.titleFont"), resourceMap.getColor("outputPanel.border.titleColor"))); // NOI18N
        jPanel2.setMinimumSize(new java.awt.Dimension(800, 0));
        jPanel2.setName("outputPanel"); // NOI18N
        jPanel2.setOpaque(false);
        jPanel2.setPreferredSize(new java.awt.Dimension(800, 360));

        loadPackageButton.setText(resourceMap.getString("loadPackageButton.text")); // NOI18N
        loadPackageButton.setName("loadPackageButton"); // NOI18N
        loadPackageButton.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                loadPackageButtonMouseClicked(evt);
            }
        });

        coreDumpButton.setText(resourceMap.getString("coreDumpButton.text")); // NOI18N
        coreDumpButton.setName("coreDumpButton"); // NOI18N
        coreDumpButton.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                coreDumpButtonMouseClicked(evt);
            }
        });

        cancelButton.setText(resourceMap.getString("cancelButton.text")); // NOI18N
        cancelButton.setName("cancelButton"); // NOI18N
        cancelButton.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                cancelButtonMouseClicked(evt);
            }
        });

        jScrollPane2.setName("jScrollPane2"); // NOI18N

        outputTextArea.setColumns(20);
        outputTextArea.setRows(5);
        outputTextArea.setText(resourceMap.getString("outputTextArea.text")); // NOI18N
        outputTextArea.setName("outputTextArea"); // NOI18N
        jScrollPane2.setViewportView(outputTextArea);

        serialPortLabel.setText(resourceMap.getString("serialPortLabel.text")); // NOI18N
        serialPortLabel.setName("serialPortLabel"); // NOI18N

        // The combo box starts with four fixed entries; this method never fills it with real port
        // names.
        serialPortCombo.setModel(new javax.swing.DefaultComboBoxModel<>(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
        serialPortCombo.setName("serialPortCombo"); // NOI18N

        scanPortsButton.setText(resourceMap.getString("scanPortsButton.text")); // NOI18N
        scanPortsButton.setName("scanPortsButton"); // NOI18N
        scanPortsButton.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                scanPortsButtonMouseClicked(evt);
            }
        });

        loadCollectionB.setText(resourceMap.getString("loadCollectionB.text")); // NOI18N
        loadCollectionB.setName("loadCollectionB"); // NOI18N
        loadCollectionB.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                loadCollectionBMouseClicked(evt);
            }
        });

        setTimeB.setText(resourceMap.getString("setTimeB.text")); // NOI18N
        setTimeB.setEnabled(false);
        setTimeB.setName("setTimeB"); // NOI18N
        setTimeB.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                setTimeBMouseClicked(evt);
            }
        });

        getTimeB.setText(resourceMap.getString("getTimeB.text")); // NOI18N
        getTimeB.setName("getTimeB"); // NOI18N
        getTimeB.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                getTimeBMouseClicked(evt);
            }
        });

        // Looks up Actions by the names of this class's @Action methods, bound to this instance.
        // Each string passed to actionMap.get must match a method name exactly, including case, or
        // the button receives no action.
        javax.swing.ActionMap actionMap = org.jdesktop.application.Application.getInstance().getContext().getActionMap(AdvancedView.class, this);
        // setAction also sets the button text from the Action, so setText is called afterwards so
        // that the resource string wins.
        auxBusConnectB.setAction(actionMap.get("auxBusConnectClicked")); // NOI18N
        auxBusConnectB.setFont(resourceMap.getFont("auxBusConnectB.font")); // NOI18N
        auxBusConnectB.setText(resourceMap.getString("auxBusConnectB.text")); // NOI18N
        auxBusConnectB.setName("auxBusConnectB"); // NOI18N

        resetDeviceB.setAction(actionMap.get("resetDeviceClicked")); // NOI18N
        resetDeviceB.setText(resourceMap.getString("resetDeviceB.text")); // NOI18N
        resetDeviceB.setName("resetDeviceB"); // NOI18N

        activeDeviceL.setFont(resourceMap.getFont("activeDeviceL.font")); // NOI18N
        activeDeviceL.setForeground(resourceMap.getColor("activeDeviceL.foreground")); // NOI18N
        activeDeviceL.setText(resourceMap.getString("activeDeviceL.text")); // NOI18N
        activeDeviceL.setName("activeDeviceL"); // NOI18N

        progressBar.setBackground(resourceMap.getColor("progressBar.background")); // NOI18N
        progressBar.setFont(resourceMap.getFont("progressBar.font")); // NOI18N
        progressBar.setForeground(resourceMap.getColor("progressBar.foreground")); // NOI18N
        progressBar.setName("progressBar"); // NOI18N

        // The output panel is arranged as the output text area on top, then a row of control
        // columns (port selector, time buttons, bus and reset buttons, load buttons, cancel and
        // core dump), then the device label with the progress bar on the right.
        GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jScrollPane2)
                    .addGroup(jPanel2Layout.createSequentialGroup()
                        .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                            .addComponent(scanPortsButton)
                            .addGroup(jPanel2Layout.createSequentialGroup()
                                .addComponent(serialPortLabel)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(serialPortCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 15, Short.MAX_VALUE)
                        .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(setTimeB)
                            .addComponent(getTimeB))
                        .addGap(78, 78, 78)
                        .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                            .addComponent(auxBusConnectB)
                            .addComponent(resetDeviceB))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(loadCollectionB, GroupLayout.PREFERRED_SIZE, 99, Short.MAX_VALUE)
                            .addComponent(loadPackageButton, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(cancelButton)
                            .addComponent(coreDumpButton))
                        .addContainerGap(15, Short.MAX_VALUE))
                    .addGroup(jPanel2Layout.createSequentialGroup()
                        .addComponent(activeDeviceL, GroupLayout.PREFERRED_SIZE, 255, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(progressBar, GroupLayout.PREFERRED_SIZE, 300, GroupLayout.PREFERRED_SIZE)
                        .addGap(24, 24, 24))))
        );
        // Makes the listed buttons share one width (the widest preferred width among them), so the
        // button columns line up.
        jPanel2Layout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new Component[] {auxBusConnectB, cancelButton, coreDumpButton, loadCollectionB, loadPackageButton, resetDeviceB, scanPortsButton});

        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addComponent(jScrollPane2, GroupLayout.DEFAULT_SIZE, 349, Short.MAX_VALUE)
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel2Layout.createSequentialGroup()
                        .addGap(10, 10, 10)
                        .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                            .addComponent(serialPortCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addComponent(serialPortLabel, GroupLayout.PREFERRED_SIZE, 23, GroupLayout.PREFERRED_SIZE)
                            .addComponent(getTimeB)
                            .addComponent(auxBusConnectB)
                            .addComponent(loadPackageButton)
                            .addComponent(coreDumpButton))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                            .addComponent(scanPortsButton)
                            .addComponent(setTimeB)
                            .addComponent(resetDeviceB)
                            .addComponent(loadCollectionB)
                            .addComponent(cancelButton))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(activeDeviceL))
                    .addComponent(progressBar, GroupLayout.Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addContainerGap())
        );
        // Gives the same five buttons one common height, so the two rows of controls keep equal
        // height.
        jPanel2Layout.linkSize(javax.swing.SwingConstants.VERTICAL, new Component[] {cancelButton, coreDumpButton, loadCollectionB, loadPackageButton, scanPortsButton});

        inputPanel.setBackground(resourceMap.getColor("inputPanel.background")); // NOI18N
        inputPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(null, resourceMap.getString("inputPanel.border.title"), javax.swing.border.TitledBorder.CENTER, javax.swing.border.TitledBorder.DEFAULT_POSITION, resourceMap.getFont("inputPanel.border.titleFont"), resourceMap.getColor("inputPanel.border.titleColor"))); // NOI18N
        inputPanel.setName("inputPanel"); // NOI18N
        inputPanel.setOpaque(false);
        inputPanel.setPreferredSize(new java.awt.Dimension(385, 360));
        inputPanel.setRequestFocusEnabled(false);

        packetsButton.setText(resourceMap.getString("packetsButton.text")); // NOI18N
        packetsButton.setName("packetsButton"); // NOI18N
        packetsButton.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                packetsButtonMouseClicked(evt);
            }
        });

        getVersionButton.setText(resourceMap.getString("getVersionButton.text")); // NOI18N
        getVersionButton.setName("getVersionButton"); // NOI18N
        getVersionButton.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                getVersionButtonMouseClicked(evt);
            }
        });

        showHexButton.setBackground(resourceMap.getColor("showHexButton.background")); // NOI18N
        showHexButton.setForeground(resourceMap.getColor("showHexButton.foreground")); // NOI18N
        showHexButton.setText(resourceMap.getString("showHexButton.text")); // NOI18N
        showHexButton.setName("showHexButton"); // NOI18N
        showHexButton.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                showHexButtonMouseClicked(evt);
            }
        });

        jTextField2.setText(resourceMap.getString("jTextField2.text")); // NOI18N
        jTextField2.setName("jTextField2"); // NOI18N
        jTextField2.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jTextField2ActionPerformed(evt);
            }
        });

        jScrollPane1.setName("jScrollPane1"); // NOI18N

        inputTextArea.setColumns(20);
        inputTextArea.setRows(5);
        inputTextArea.setText(resourceMap.getString("inputTextArea.text")); // NOI18N
        inputTextArea.setName("inputTextArea"); // NOI18N
        jScrollPane1.setViewportView(inputTextArea);

        clearButton.setText(resourceMap.getString("ClearButton.text")); // NOI18N
        clearButton.setName("ClearButton"); // NOI18N
        clearButton.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                clearButtonMouseClicked(evt);
            }
        });

        debug3B.setAction(actionMap.get("debug3ButtonClicked")); // NOI18N
        debug3B.setText(resourceMap.getString("debug3B.text")); // NOI18N
        debug3B.setName("debug3B"); // NOI18N

        // The capital D in "Debug4ButtonClicked" matches the method name Debug4ButtonClicked
        // further down; changing either one alone breaks the binding.
        debug4B.setAction(actionMap.get("Debug4ButtonClicked")); // NOI18N
        debug4B.setText(resourceMap.getString("debug4B.text")); // NOI18N
        debug4B.setName("debug4B"); // NOI18N

        // The input panel stacks the packet text area, a row of action buttons, and the hex entry
        // field beside showHexButton.
        GroupLayout inputPanelLayout = new GroupLayout(inputPanel);
        inputPanel.setLayout(inputPanelLayout);
        inputPanelLayout.setHorizontalGroup(
            inputPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(inputPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(inputPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jScrollPane1)
                    .addGroup(GroupLayout.Alignment.TRAILING, inputPanelLayout.createSequentialGroup()
                        .addComponent(jTextField2)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(showHexButton, GroupLayout.PREFERRED_SIZE, 107, GroupLayout.PREFERRED_SIZE))
                    .addGroup(inputPanelLayout.createSequentialGroup()
                        .addComponent(packetsButton, GroupLayout.PREFERRED_SIZE, 133, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(clearButton, GroupLayout.PREFERRED_SIZE, 97, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(debug3B)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(debug4B)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(getVersionButton, GroupLayout.PREFERRED_SIZE, 107, GroupLayout.PREFERRED_SIZE)
                        .addGap(0, 10, Short.MAX_VALUE)))
                .addContainerGap())
        );
        // getVersionButton and showHexButton share one width, so the two right-hand buttons line
        // up vertically.
        inputPanelLayout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new Component[] {getVersionButton, showHexButton});

        inputPanelLayout.setVerticalGroup(
            inputPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(inputPanelLayout.createSequentialGroup()
                .addComponent(jScrollPane1)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(inputPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(packetsButton, GroupLayout.PREFERRED_SIZE, 25, Short.MAX_VALUE)
                    .addComponent(clearButton, GroupLayout.PREFERRED_SIZE, 25, Short.MAX_VALUE)
                    .addComponent(debug4B)
                    .addComponent(debug3B)
                    .addComponent(getVersionButton, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(inputPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(showHexButton)
                    .addComponent(jTextField2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addContainerGap())
        );
        // The four linked buttons share one height, whatever their different size constraints in
        // the vertical group.
        inputPanelLayout.linkSize(javax.swing.SwingConstants.VERTICAL, new Component[] {clearButton, getVersionButton, packetsButton, showHexButton});

        titlePanel.setBackground(resourceMap.getColor("titlePanel.background")); // NOI18N
        titlePanel.setName("titlePanel"); // NOI18N
        titlePanel.setOpaque(false);
        titlePanel.setPreferredSize(new java.awt.Dimension(780, 40));

        jLabel3.setBackground(resourceMap.getColor("jLabel3.background")); // NOI18N
        jLabel3.setFont(resourceMap.getFont("jLabel3.font")); // NOI18N
        jLabel3.setForeground(resourceMap.getColor("jLabel3.foreground")); // NOI18N
        jLabel3.setText(resourceMap.getString("jLabel3.text")); // NOI18N
        jLabel3.setName("jLabel3"); // NOI18N

        GroupLayout titlePanelLayout = new GroupLayout(titlePanel);
        titlePanel.setLayout(titlePanelLayout);
        titlePanelLayout.setHorizontalGroup(
            titlePanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(titlePanelLayout.createSequentialGroup()
                .addGap(36, 36, 36)
                .addComponent(jLabel3)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        titlePanelLayout.setVerticalGroup(
            titlePanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(titlePanelLayout.createSequentialGroup()
                .addComponent(jLabel3, GroupLayout.PREFERRED_SIZE, 32, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(8, Short.MAX_VALUE))
        );

        // The main panel puts the title and input panel in a left column and the output panel to
        // the right. Both bottom panels take the same vertical space, starting at 477 pixels and
        // able to grow.
        GroupLayout mainPanelLayout = new GroupLayout(mainPanel);
        mainPanel.setLayout(mainPanelLayout);
        mainPanelLayout.setHorizontalGroup(
            mainPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(mainPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(mainPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(titlePanel, GroupLayout.DEFAULT_SIZE, 582, Short.MAX_VALUE)
                    .addGroup(mainPanelLayout.createSequentialGroup()
                        .addGap(6, 6, 6)
                        .addComponent(inputPanel, GroupLayout.DEFAULT_SIZE, 576, Short.MAX_VALUE)))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jPanel2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addContainerGap())
        );
        mainPanelLayout.setVerticalGroup(
            mainPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(mainPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(titlePanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(mainPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jPanel2, GroupLayout.DEFAULT_SIZE, 477, Short.MAX_VALUE)
                    .addComponent(inputPanel, GroupLayout.DEFAULT_SIZE, 477, Short.MAX_VALUE))
                .addContainerGap())
        );

        // mainPanel fills the center of the frame's content pane, so the whole layout grows with
        // the window.
        getContentPane().add(mainPanel, java.awt.BorderLayout.CENTER);

        menuBar.setName("menuBar"); // NOI18N
        menuBar.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                menuBarMouseClicked(evt);
            }
        });

        optionsMenu.setText(resourceMap.getString("optionsMenu.text")); // NOI18N
        optionsMenu.setName("optionsMenu"); // NOI18N

        // The Options menu items and the About item are driven by @Action methods: showBasicView,
        // exitApplication and showAboutBox.
        showBasicMenuItem.setAction(actionMap.get("showBasicView")); // NOI18N
        showBasicMenuItem.setText(resourceMap.getString("showBasicMenuItem.text")); // NOI18N
        showBasicMenuItem.setName("showBasicMenuItem"); // NOI18N
        optionsMenu.add(showBasicMenuItem);

        exitMenuItem.setAction(actionMap.get("exitApplication")); // NOI18N
        exitMenuItem.setBackground(resourceMap.getColor("exitMenuItem.background")); // NOI18N
        exitMenuItem.setText(resourceMap.getString("exitMenuItem.text")); // NOI18N
        exitMenuItem.setName("exitMenuItem"); // NOI18N
        optionsMenu.add(exitMenuItem);

        menuBar.add(optionsMenu);

        helpMenu.setText(resourceMap.getString("helpMenu.text")); // NOI18N
        helpMenu.setName("helpMenu"); // NOI18N

        aboutMenuItem.setAction(actionMap.get("showAboutBox")); // NOI18N
        aboutMenuItem.setName("aboutMenuItem"); // NOI18N
        helpMenu.add(aboutMenuItem);

        menuBar.add(helpMenu);

        setJMenuBar(menuBar);
    }

    /**
     * Runs when Enter is pressed in the hex field. Empty input is ignored. Otherwise the typed
     * text and the value Hex.fromHexString gives for it are added as one line to the input area,
     * and the field is cleared for the next entry.
     */
    private void jTextField2ActionPerformed(java.awt.event.ActionEvent evt) {
        String text = jTextField2.getText();
        if (text.length() >  0) {
            inputTextArea.append(text + " = " + Hex.fromHexString(text) + NEW_LINE);
            // Moving the caret to the end of the document scrolls the area so the line just added
            // is visible.
            inputTextArea.setCaretPosition(inputTextArea.getDocument().getLength());
            jTextField2.setText("");
        }
    }

    /**
     * In spite of its name, this button shows no hex; it only sends the DEBUG2 command and notes
     * the click in the output display.
     */
    private void showHexButtonMouseClicked(java.awt.event.MouseEvent evt) {
        MasterTask.getInstance().add(GuiCommand.CommandList.DEBUG2);
        display.println("debug 2 clicked.");
    }

    /**
     * Sends PROGRAM with the argument "load"; the collection button sends PROGRAM_ALL instead.
     */
    private void loadPackageButtonMouseClicked(java.awt.event.MouseEvent evt) {
        MasterTask.getInstance().add(GuiCommand.CommandList.PROGRAM, "load");
    }

    /**
     * Asks MasterTask for READ_CORE, tagged with the argument "core".
     */
    private void coreDumpButtonMouseClicked(java.awt.event.MouseEvent evt) {
        MasterTask.getInstance().add(GuiCommand.CommandList.READ_CORE, "core");
    }

    private void packetsButtonMouseClicked(java.awt.event.MouseEvent evt) {
        togglePacketTrace();
    }

    /**
     * The package info button starts disabled, and this constructor never enables it, so this
     * handler only runs if other code turns the button on.
     */
    private void packageInfoButtonMouseClicked(java.awt.event.MouseEvent evt) {
        MasterTask.getInstance().add(GuiCommand.CommandList.GET_PACKAGE_INFO, "PackageInfo");
    }

    /**
     * This button sends DEBUG1 and logs a debug message; it does not itself ask for a version.
     */
    private void getVersionButtonMouseClicked(java.awt.event.MouseEvent evt) {
        display.println("debug 1 cliçked");
        MasterTask.getInstance().add(GuiCommand.CommandList.DEBUG1);
    }

    /**
     * Shows the given name in the device label under the output buttons; the text goes in as
     * given.
     */
    public void setActiveDevice(String name) {
        activeDeviceL.setText(name);
    }

    /**
     * CANCEL is sent with no argument and goes through the same MasterTask path as every other
     * command.
     */
    private void cancelButtonMouseClicked(java.awt.event.MouseEvent evt) {
        MasterTask.getInstance().add(GuiCommand.CommandList.CANCEL );
    }

    /**
     * The button, the ActionListener callback and closePassThrough all reach the device list
     * rebuild through scanPorts.
     */
    private void scanPortsButtonMouseClicked(java.awt.event.MouseEvent evt) {
        scanPorts();
    }

    /**
     * Both text areas are reset to a single line separator rather than empty text, and MasterTask
     * is then told to CLEAR its own state.
     */
    private void clearButtonMouseClicked(java.awt.event.MouseEvent evt) {
        inputTextArea.setText(NEW_LINE);
        outputTextArea.setText(NEW_LINE);
        MasterTask.getInstance().add(GuiCommand.CommandList.CLEAR );
    }

    private void menuBarMouseClicked(java.awt.event.MouseEvent evt) {
    }

    /**
     * Toggles a camera session over the serial link. When opening, it first sends the passthrough
     * command, then a raw packet to the camera, then a Protocol packet asking for 115200 baud,
     * with short pauses between them. Write failures are logged and reported in the output area,
     * but the steps carry on. When already open, it only calls closePassThrough, which restores
     * the baud rate and the button label.
     */
    private void ConnectCameraButtonMouseClicked(java.awt.event.MouseEvent evt) {

        if (!passThroughEnabled) {
            openPassThrough();
            // The label changes as soon as opening starts, before any packet is written; a write
            // failure below does not change it back.
            ConnectCameraButton.setText("Close Camera");
            outputTextArea.append("sending starting Camera Bootloader" + NEW_LINE);
            // Raw packet of six bytes: start byte, length, destination, command, one data byte,
            // checksum. The length 3 counts destination, command and data. The checksum makes the
            // sum from length through checksum equal 0 modulo 256: 3 + 32 + 180 + 138 = 353, 353
            // mod 256 = 97, and 256 - 97 = 159.
            byte[] packet = new byte[6];
            ByteBuffer mb = ByteBuffer.wrap(packet);
            mb.put((byte) 0x3B);
            mb.put((byte) 3);   // length
            mb.put((byte) 32);  // dst
            mb.put((byte) 0xB4);	// command
            mb.put((byte) 138); // Ctrl DA
            mb.put((byte) 159); // checksum
            try {
                serBufferedOut.write(packet);
                serBufferedOut.flush();
            } catch (IOException ex) {
                Logger.getLogger(AdvancedView.class.getName()).log(Level.SEVERE, null, ex);
                System.out.println("Unable to write to the serial port");
                outputTextArea.append("Unable to reach camera " + NEW_LINE);
            }
            // Waits 50 ms after the raw packet before the baud change is sent; the message below
            // shows that this wait is for the camera bootloader to start.
            try {
                Thread.sleep(50);
            } catch (InterruptedException ex) {
                Logger.getLogger(AdvancedView.class.getName()).log(Level.SEVERE, null, ex);
                outputTextArea.append("interupted waiting to start camera bootloader" + NEW_LINE);
            }
            outputTextArea.append("updating BaudRate" + NEW_LINE);
            // The message is little-endian: a two-byte value 0x20, a one-byte port 0, then a
            // four-byte 115200. That is 2 + 1 + 4 = 7 bytes, which is why Protocol.build gets
            // offset 0 and length 7 out of the ten-byte array.
            byte[] message = new byte[10];
            mb = ByteBuffer.wrap(message);
            mb.order(ByteOrder.LITTLE_ENDIAN);
            mb.putShort((short) 0x20);  // change baud rate
            mb.put((byte) 0);           // application port
            mb.putInt(115200);		
            packet = Protocol.build(message, 0, 7);
            try {
                serBufferedOut.write(packet);
                serBufferedOut.flush();
            } catch (IOException ex) {
                Logger.getLogger(AdvancedView.class.getName()).log(Level.SEVERE, null, ex);
                System.out.println("Unable to write to the serial port");
                outputTextArea.append("Unable to send new baud rate " + NEW_LINE);
            }
            try {
                // The longest pause in this class, 250 ms, follows the baud change request.
                Thread.sleep(250);
            } catch (InterruptedException ex) {
                Logger.getLogger(AdvancedView.class.getName()).log(Level.SEVERE, null, ex);
                outputTextArea.append("interupted sending new Baud Rate " + NEW_LINE);
            }
        } else {
            // Closing sends no camera-specific packet; closePassThrough does all of it, including
            // the label reset and a port rescan.
            outputTextArea.append("disconnecting from Camera" + NEW_LINE);
            closePassThrough();
        }
    }
    /**
     * Sends a Protocol message asking for passthrough at 19200 baud, waits 50 ms, then marks
     * passthrough as enabled. The flag is set even if the write failed or the wait was
     * interrupted, so later calls treat the link as open either way.
     */
    private void openPassThrough() {
        outputTextArea.append("sending passThrough Command" + NEW_LINE);
        byte[] message = new byte[10];
        ByteBuffer mb = ByteBuffer.wrap(message);
        mb.order(ByteOrder.LITTLE_ENDIAN);
        // Layout: message type byte, request code byte, then a four-byte little-endian baud rate,
        // six bytes in all, which matches the length 6 passed to Protocol.build.
        mb.put(PlusConstants.MESS_TYPE_REQUEST);	  // communicate to a device on the serial bus
        mb.put(PlusConstants.MESS_REQUEST_PASSTHROUGH);         // pass through command
        mb.putInt(19200);         // passthrough baud rate 
        byte[] packet = Protocol.build(message, 0, 6);
        try {
            serBufferedOut.write(packet);
            serBufferedOut.flush();
        } catch (IOException ex) {
            Logger.getLogger(AdvancedView.class.getName()).log(Level.SEVERE, null, ex);
            System.out.println("Unable to write to the serial port");
            outputTextArea.append("Unable to send passThrough Command " + NEW_LINE);
        }

        try {
            Thread.sleep(50);
        } catch (InterruptedException ex) {
            Logger.getLogger(AdvancedView.class.getName()).log(Level.SEVERE, null, ex);
            outputTextArea.append("interupted waiting for passThrough mode " + NEW_LINE);
        }
        passThroughEnabled = true;
    }

    /**
     * Ends passthrough by sending the same 0x20 baud-change message as the camera path, but with a
     * baud value of 0. After a 50 ms wait it clears the flag, restores the camera button label and
     * asks for a new device list.
     */
    private void closePassThrough() {
        byte[] message = new byte[10];
        ByteBuffer mb = ByteBuffer.wrap(message);
        mb.order(ByteOrder.LITTLE_ENDIAN);
        // Same seven-byte layout as the 115200 request (two-byte 0x20, port byte 0, four-byte
        // baud), so the length passed to Protocol.build is 7 here too.
        mb.putShort((short) 0x20);
        mb.put((byte) 0);           // application port
        mb.putInt(0);	  // restore baud rate
        byte[] packet = Protocol.build(message, 0, 7);
        try {
            serBufferedOut.write(packet);
            serBufferedOut.flush();
        } catch (IOException ex) {
            Logger.getLogger(AdvancedView.class.getName()).log(Level.SEVERE, null, ex);
            System.out.println("Unable to write to the serial port");
            outputTextArea.append("Unable to send passthrough terminate " + NEW_LINE);
        }
        try {
            Thread.sleep(50);
        } catch (InterruptedException ex) {
            Logger.getLogger(AdvancedView.class.getName()).log(Level.SEVERE, null, ex);
            outputTextArea.append("interupted sending passthrough terminate " + NEW_LINE);
        }
        // Like openPassThrough, this resets the flag whether or not the write worked.
        passThroughEnabled = false;
        ConnectCameraButton.setText("Open Camera");
        // Rescanning rebuilds the device list after the link returns to normal mode.
        scanPorts();

    }

    /**
     * Sends PROGRAM_ALL with the argument "collection", next to the single-package PROGRAM button.
     */
    private void loadCollectionBMouseClicked(java.awt.event.MouseEvent evt) {
        MasterTask.getInstance().add(GuiCommand.CommandList.PROGRAM_ALL, "collection");
    }

    /**
     * Writes the current UT year, month and day, then hour, minute and second, to a real-time
     * clock through passthrough, using the network clock offset. Three raw packets are sent with
     * 150 ms pauses between them, and closePassThrough always runs at the end. The button starts
     * disabled and is enabled only by sntpEvent, so timeOffset is normally present here.
     */
    private void setTimeBMouseClicked(java.awt.event.MouseEvent evt) {

        // Without an offset the method returns before touching the serial link or the passthrough
        // state.
        if (timeOffset == null) {
            outputTextArea.append("retrieve time from internet first");
            return;
        }

        // Opens passthrough only if it is not already open; either way, the closePassThrough at
        // the end leaves it closed.
        if (!passThroughEnabled) {
            openPassThrough();
        }

        // A zero-offset time zone called GMT makes every calendar field below read in UT, whatever
        // the local zone.
        TimeZone tz = new SimpleTimeZone(0, "GMT");
        GregorianCalendar cal = new GregorianCalendar(tz);

        // timeOffset is in seconds, so multiplying by 1000 gives milliseconds; for example 0.25
        // becomes 250 and is added to the local clock. The cast drops any fraction of a
        // millisecond, truncating toward zero.
        long offsetInMillis = ((long) (timeOffset * 1000.0));
        long time = System.currentTimeMillis();
        cal.setTimeInMillis(time + offsetInMillis);

        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        int second = cal.get(Calendar.SECOND);
        int year = cal.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so adding 1 gives 1 to 12 as sent in the date packet.
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DATE);

        outputTextArea.append("Current UT date: " + day + "/" + month + "/" + year + "   time: " + hour + ":" + minute + ":" + second + NEW_LINE);
        outputTextArea.append("Sending year to RTC" + NEW_LINE);

        // build command packet
        byte[] packet = new byte[10];
        // Packet form used for all three clock writes: start 0x3b, length, destination 32, write
        // command 0xb2, variable id, data bytes, checksum. The length counts destination through
        // the last data byte, here 32, 0xb2, 0x84 and two year bytes, which makes 5.
        ByteBuffer mb = ByteBuffer.wrap(packet);
        mb.put((byte) 0x3b);     // start pattern
        mb.put((byte) 5);        // payload length
        mb.put((byte) 32);       // external port
        mb.put((byte) 0xb2);     // write variable command
        mb.put((byte) 0x84);     // var 
        // The year is split big-endian: the high byte goes out first, then the low byte. Only the
        // low 16 bits are kept, which covers any four-digit year.
        byte yearLsb = (byte) (year & 0xFF);
        byte yearMsb = (byte) ((year & 0xFF00) >> 8);
        mb.put(yearMsb);              // var
        mb.put(yearLsb);              // var 
        // Subtracts the length, destination, command, variable and data from 0; the cast to byte
        // keeps the low eight bits. The result makes the bytes from length through checksum add up
        // to 0 modulo 256. A low byte above 127 is negative as a Java byte, but that gives the
        // same low eight bits as its unsigned value.
        int checkSum = (0 - yearMsb - yearLsb - 0x84 - 0xB2 - 32 - 5);
        mb.put((byte) checkSum);

        try {
            serBufferedOut.write(packet);
            serBufferedOut.flush();
        } catch (IOException ex) {
            Logger.getLogger(AdvancedView.class.getName()).log(Level.SEVERE, null, ex);
            System.out.println("Unable to write to the serial port");
            outputTextArea.append("Unable to reach rtc " + NEW_LINE);
        }

        try {
            Thread.sleep(150);
        } catch (InterruptedException ex) {
            Logger.getLogger(AdvancedView.class.getName()).log(Level.SEVERE, null, ex);
            outputTextArea.append("interupted waiting to send Year to camera" + NEW_LINE);
        }

        outputTextArea.append("Sending Date to RTC" + NEW_LINE);
        // The date packet has the same form as the year packet with variable 0x83 and two data
        // bytes, month then day, so its length is 5 as well.
        packet = new byte[10];
        mb = ByteBuffer.wrap(packet);
        mb.put((byte) 0x3b);     // start pattern
        mb.put((byte) 5);        // payload length
        mb.put((byte) 32);       // external port
        mb.put((byte) 0xb2);     // write variable command
        mb.put((byte) 0x83);     // var 
        mb.put((byte) month);         // var
        mb.put((byte) day);           // var 
        // Same subtract-from-zero checksum over length, destination, command, variable, day and
        // month; the order of subtraction does not change the result.
        checkSum = (0 - day - month - 0x83 - 0xB2 - 32 - 5);
        mb.put((byte) checkSum);

        try {
            serBufferedOut.write(packet);
            serBufferedOut.flush();
        } catch (IOException ex) {
            Logger.getLogger(AdvancedView.class.getName()).log(Level.SEVERE, null, ex);
            System.out.println("Unable to write to the serial port");
            outputTextArea.append("Unable to reach camera " + NEW_LINE);
        }

        try {
            Thread.sleep(150);
        } catch (InterruptedException ex) {
            Logger.getLogger(AdvancedView.class.getName()).log(Level.SEVERE, null, ex);
            outputTextArea.append("interupted waiting to start camera bootloader" + NEW_LINE);
        }

        outputTextArea.append("Sending time to RTC" + NEW_LINE);
        // The time packet carries three data bytes (hour, minute, second), so its length byte
        // becomes 6.
        packet = new byte[10];
        mb = ByteBuffer.wrap(packet);
        mb.put((byte) 0x3b);     // start pattern
        mb.put((byte) 6);        // payload length
        mb.put((byte) 32);       // external port
        mb.put((byte) 0xb2);     // write variable command
        mb.put((byte) 0xb3);     // var 
        mb.put((byte) hour);          // var
        mb.put((byte) minute);        // var
        mb.put((byte) second);        // var
        // Example: hour 12, minute 30, second 15 gives 0 - 12 - 30 - 15 - 179 - 178 - 32 - 6 =
        // -452. Its low eight bits are 60, and 452 + 60 = 512, which is 0 modulo 256.
        checkSum = (0 - hour - minute - second - 0xb3 - 0xB2 - 32 - 6);
        mb.put((byte) checkSum);

        try {
            serBufferedOut.write(packet);
            serBufferedOut.flush();
        } catch (IOException ex) {
            Logger.getLogger(AdvancedView.class.getName()).log(Level.SEVERE, null, ex);
            System.out.println("Unable to write to the serial port");
            outputTextArea.append("Unable to send time to RTC " + NEW_LINE);
        }

        try {
            Thread.sleep(150);
        } catch (InterruptedException ex) {
            Logger.getLogger(AdvancedView.class.getName()).log(Level.SEVERE, null, ex);
            outputTextArea.append("interupted while sending time to RTC" + NEW_LINE);
        }
        // Always closes passthrough after the three writes, even if this method opened it, so the
        // camera button label is reset and the port list rebuilt.
        closePassThrough();

    }

    /**
     * Starts a network time query through DeviceController. The SntpOp is given this window as the
     * listener for sntpEvent and the output display for its messages. No result comes back here;
     * it arrives later through sntpEvent.
     */
    private void getTimeBMouseClicked(java.awt.event.MouseEvent evt) {

        SntpOp sntpOp = new SntpOp(this, display);

        DeviceController.execute(sntpOp);

    }


    /**
     * Appends the percentage as its own line to both text areas; propertyChange is the separate
     * path that moves the progress bar.
     */
    void postProgress(Integer percentDone) {
        outputTextArea.append(percentDone + "\n");
        inputTextArea.append(percentDone + "\n");
    }

    /**
     * Receives the clock offset in seconds from an SntpOp. A null value is ignored and leaves the
     * buttons as they are. Otherwise the offset is stored, the get button is disabled, and the set
     * button is enabled, so a user can fetch the offset once and then write the clock.
     */
    @Override
    public void sntpEvent(Double data) {

        if (data != null) {
            timeOffset = data;
            getTimeB.setEnabled(false);
            setTimeB.setEnabled(true);
            // formatTimeStamp shows the offset in milliseconds to match the unit printed after it.
            outputTextArea.append("timeDifference is: " + formatTimeStamp(timeOffset) + " ms" + NEW_LINE);
        }
    }

    /**
     * Converts seconds to milliseconds with three decimals. The value is first truncated to whole
     * microseconds, then divided by 1000 as a float; for example 0.0123456 s gives 12345 µs, which
     * is shown as 12.345. Float precision can cut digits from very large offsets.
     */
    private String formatTimeStamp(double time) {
        long microTime = (long) (time * 1000000.0);
        float milliTime = microTime / 1000f;
        return Float.toString(milliTime);
    }

    /**
     * Handles only events whose property name is "progress"; all others are ignored. The new value
     * must be an Integer, or the cast fails. Each update makes the bar visible and determinate and
     * turns on its percentage text, so a bar hidden or set to indeterminate elsewhere is reset
     * here.
     */
    @Override
    public void propertyChange(PropertyChangeEvent e) {
        if ("progress".equals(e.getPropertyName())) {
            Integer progress = (Integer) e.getNewValue();
            progressBar.setValue(progress);
            progressBar.setVisible(true);
            progressBar.setIndeterminate(false);
            progressBar.setStringPainted(true);
        }
    }
    /**
     * Declared as JPanel but always an ImagePanel, which the second constructor relies on for its
     * cast.
     */
    JPanel mainPanel;
    private JButton loadPackageButton;
    public JTextArea inputTextArea;
    private JButton getVersionButton;
    private JTextField jTextField2;
    public JTextArea outputTextArea;
    private JScrollPane jScrollPane1;
    private JScrollPane jScrollPane2;
    private JPanel jPanel2;
    private JLabel jLabel3;
    private JButton showHexButton;
    private JPanel titlePanel;
    private JButton scanPortsButton;
    /**
     * Public so that code outside this class can replace the placeholder port list.
     */
    public JComboBox serialPortCombo;
    private JLabel serialPortLabel;
    private JMenu optionsMenu;
    private javax.swing.JMenuBar menuBar;
    /**
     * Created on the first showAboutBox call and reused after that.
     */
    private JDialog aboutBox;
    private JPanel inputPanel;
    private JButton loadCollectionB;
    private JButton setTimeB;
    private JButton getTimeB;
    private JButton auxBusConnectB;
    private JProgressBar progressBar;
    private JButton clearButton;
    private JButton ConnectCameraButton;
    private JButton packageInfoButton;
    private JButton coreDumpButton;
    private JButton cancelButton;
    private JButton packetsButton;
    private JButton resetDeviceB;
    private JLabel activeDeviceL;
    private JMenuItem showBasicMenuItem;
    private JButton debug3B;
    private JButton debug4B;
    /**
     * Viewer over outputTextArea, exposed through getDisplay and passed to SntpOp for its
     * messages.
     */
    TextViewerWindow display;
    /**
     * Viewer over inputTextArea, exposed through getLinkDisplay; the packets button pauses and
     * resumes only this one.
     */
    TextViewerWindow linkDisplay;

    /**
     * Gives other code direct access to the same bar that propertyChange updates.
     */
    @Override
    public JProgressBar getProgressBar() {
        return progressBar;
    }

    /**
     * Returns the wrapper on the right-hand output area, not the raw text area.
     */
    @Override
    public AbstractTextViewer getDisplay() {
        return display;
    }

    /**
     * Returns the packet trace viewer whose paused state togglePacketTrace flips.
     */
    @Override
    public AbstractTextViewer getLinkDisplay() {
        return linkDisplay;
    }

    /**
     * Every action event delivered to this listener, whatever its source or command, triggers a
     * device list rebuild.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        scanPorts();

    }

    /**
     * The one place that asks MasterTask for BUILD_DEVICE_LIST, with the argument "Build Lists".
     */
    private void scanPorts() {
        MasterTask.getInstance().add(GuiCommand.CommandList.BUILD_DEVICE_LIST, "Build Lists");
    }

    /**
     * Flips the packet viewer between paused and running. The button text always names the next
     * action: after a pause it offers "Monitor packets", after a resume "Ignore packets". It is
     * public, so other code can toggle tracing in step with the button.
     */
    public void togglePacketTrace() {
        if (!linkDisplay.isPaused()) {
            linkDisplay.pause();
            packetsButton.setText("Monitor packets");
        } else {
            linkDisplay.resume();
            packetsButton.setText("Ignore packets");
        }
    }

    /**
     * Bound to the Exit menu item; it only sends TERMINATE, so closing down is left to MasterTask.
     */
    @Action
    public void exitApplication() {
        MasterTask.getInstance().add(GuiCommand.CommandList.TERMINATE);
    }

    /**
     * Opens the about dialog, creating and centering it over this window only the first time;
     * later calls show the same dialog again in its last position.
     */
    @Action
    public void showAboutBox() {
        if (aboutBox == null) {
            aboutBox = new CFMAboutBox(this);
            aboutBox.setLocationRelativeTo(this);
        }
        aboutBox.setVisible(true);
    }

    /**
     * Switching to the basic view is done by MasterTask when it handles SHOW_BASIC; this window
     * does not hide itself here.
     */
    @Action
    public void showBasicView() {
        MasterTask.getInstance().add(GuiCommand.CommandList.SHOW_BASIC);
    }

    /**
     * Bound by name to auxBusConnectB through the action map.
     */
    @Action
    public void auxBusConnectClicked() {
        MasterTask.getInstance().add(GuiCommand.CommandList.AUX_CONNECT);
    }

    /**
     * Bound by name to resetDeviceB; it sends RESET_DEVICE with no argument.
     */
    @Action
    public void resetDeviceClicked() {
        MasterTask.getInstance().add(GuiCommand.CommandList.RESET_DEVICE);
    }

    /**
     * Bound by name to debug3B; it sends the DEBUG3 command.
     */
    @Action
    public void debug3ButtonClicked() {
        MasterTask.getInstance().add(GuiCommand.CommandList.DEBUG3);
    }

    /**
     * Bound by the exact name "Debug4ButtonClicked", capital D included, to debug4B; it sends
     * DEBUG4.
     */
    @Action
    public void Debug4ButtonClicked() {
        MasterTask.getInstance().add(GuiCommand.CommandList.DEBUG4);
    }

}
