/*
 * Builds the main window and turns user input on it into commands for the rest of the program. The
 * constructor runs initComponents, which creates three bordered panels (each with an icon label, a
 * text label and a button), a heading label, a progress bar and three menus. It binds most buttons
 * and menu items by name to the @Action methods of this class, taken from the Swing Application
 * Framework's action map. Nearly every action only passes a GuiCommand.CommandList value,
 * sometimes with a "TRUE"/"FALSE" argument, to MasterTask.getInstance().add. Other code drives the
 * window back through the GuiElements getters, the public labels and buttons, the enable and set
 * methods, and "progress" property events that fill the bar.
 */
package cfm;

import cfm.viewer.AbstractTextViewer;
import cfm.viewer.NullViewer;

import java.awt.Image;
import java.awt.event.MouseEvent;
import java.util.ResourceBundle;

import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JDialog;
import javax.swing.JProgressBar;
import javax.swing.LayoutStyle;

import org.jdesktop.application.Action;

/**
 *
 * This class fills the main window of the CFM application.
 */
public class BasicView extends javax.swing.JFrame implements GuiElements {

    /**
     * Construct a BasicView
     */
    public BasicView() {
	System.out.println("line a");
        // Must come first: every component field, including the three buttons whose actions are
        // disabled below, is null until initComponents creates it.
        initComponents();
	System.out.println("line b");
	// Both viewers are final and set only here, so getDisplay and getLinkDisplay return the same
	// objects for the life of the window.
	display = new NullViewer();
	linkDisplay = new NullViewer();
        // the device, update and download actions start disabled and
	// are enabled individually later on.
        ResourceBundle appBundle =
                ResourceBundle.getBundle(MasterTask.APP_BUNDLE);
        // ResourceBundle.getString throws MissingResourceException when a key is absent, so both
        // keys must exist in the bundle named by MasterTask.APP_BUNDLE or construction fails.
        String title = appBundle.getString("Application.title");
        String versionString = appBundle.getString("Application.version");

        // The char separator is appended to a String, so the result is text: a title "App" and
        // version "2.1" give "App 2.1".
        setTitle(title + ' ' + versionString);
        // The path has no leading slash, so getImage resolves it next to this class, under
        // cfm/resources/graphics; that is the same folder the ImagePanel constructors name with an
        // absolute path.
        setIconImage(getImage("resources/graphics/CFM_App_icon.png"));
        // Disabling the Action rather than the button also disables any other component bound to
        // the same action; the enable methods near the end of the class switch each one back on.
        updateButton.getAction().setEnabled(false);
        internetButton.getAction().setEnabled(false);
        deviceButton.getAction().setEnabled(false);
    }

    /**
     * Decides once whether the InvertCgx option is offered, based on the "InvertCgxVisible" config
     * property. When the option is offered, the stored "InvertCgx" value is reset to "FALSE". This
     * matches the check box, which starts unselected because nothing in initComponents selects it.
     * Otherwise the check box is taken out of the Options menu, so its listener can no longer be
     * reached.
     */
    void configureInvertCgx() {
	String canInvertCgx =MasterTask.getInstance().getConfigProperty("InvertCgxVisible");
	// Calling equalsIgnoreCase on the literal makes "TRUE" and "true" count as a match and a
	// missing (null) property count as no match.
	if ("True".equalsIgnoreCase(canInvertCgx)) {
	    MasterTask.getInstance().setConfigProperty("InvertCgx", "FALSE");
	} else {
	    // JMenu.remove only detaches the item; the invertCgxCB field still holds it.
	    optionsMenu.remove(invertCgxCB);
	}
    }

    /**
     * Loads an image from the class path. A path without a leading slash is resolved relative to
     * the cfm package. The method returns null instead of throwing when the resource cannot be
     * found.
     */
    protected static Image getImage(String url) {
        java.net.URL imgURL = BasicView.class.getResource(url);
        if (imgURL != null) {
            return new javax.swing.ImageIcon(imgURL).getImage();
        } else {
            return null;
        }
    }

    /**
     * Creates the about box lazily on first use and then reuses that one dialog, so it is centred
     * on the frame only once and keeps any position the user later gives it.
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
     * Handle "saveDebugInfo" action event
     */
    @Action
    public void saveDebugInfo() {
        // Like the other action handlers, this only hands a command to MasterTask; it saves
        // nothing itself.
        MasterTask.getInstance().add(GuiCommand.CommandList.SAVE_DEBUG_INFO);
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jScrollPane1 = new javax.swing.JScrollPane();
        telescopeTA = new javax.swing.JTextArea();
        jScrollPane2 = new javax.swing.JScrollPane();
        internetTA = new javax.swing.JTextArea();
        // The ImagePanel constructors take either two numbers or a resource path followed by two
        // numbers; the three content panels share one background image.
        backgroundPanel = new ImagePanel(600, 500);
        telescopePanel = new ImagePanel("/cfm/resources/graphics/CFM_panel.png",500,100);
        deviceIconLabel = new javax.swing.JLabel();
        deviceTextLabel = new javax.swing.JLabel();
        deviceButton = new javax.swing.JButton();
        internetPanel = new ImagePanel("/cfm/resources/graphics/CFM_panel.png",500,100);
        internetIconLabel = new javax.swing.JLabel();
        internetTextLabel = new javax.swing.JLabel();
        internetButton = new javax.swing.JButton();
        infoPanel = new ImagePanel("/cfm/resources/graphics/CFM_panel.png",500,100);
        taskIconLabel = new javax.swing.JLabel();
        taskTextLabel = new javax.swing.JLabel();
        updateButton = new javax.swing.JButton();
        jLabel1 = new javax.swing.JLabel();
        progressBar = new javax.swing.JProgressBar();
        menuBar = new javax.swing.JMenuBar();
        optionsMenu = new javax.swing.JMenu();
        saveDebugInfoMenuItem = new javax.swing.JMenuItem();
        packetTraceCB = new javax.swing.JCheckBoxMenuItem();
        connnectionsMI = new javax.swing.JMenuItem();
        workOfflineCB = new javax.swing.JCheckBoxMenuItem();
        updatesCB = new javax.swing.JCheckBoxMenuItem();
        suppressConnectionDialogCB = new javax.swing.JCheckBoxMenuItem();
        invertCgxCB = new javax.swing.JCheckBoxMenuItem();
        advancedViewMenuItem = new javax.swing.JMenuItem();
        exitMenuItem = new javax.swing.JMenuItem();
        nexStarMenu = new javax.swing.JMenu();
        jMenuItem3 = new javax.swing.JMenuItem();
        jMenuItem4 = new javax.swing.JMenuItem();
        viewDetailsMenuItem = new javax.swing.JMenuItem();
        helpMenu = new javax.swing.JMenu();
        helpContentsMenuItem = new javax.swing.JMenuItem();
        aboutBoxMenuItem = new javax.swing.JMenuItem();

        jScrollPane1.setName("jScrollPane1"); // NOI18N

        telescopeTA.setColumns(20);
        telescopeTA.setRows(5);
        telescopeTA.setName("telescopeTA"); // NOI18N
        jScrollPane1.setViewportView(telescopeTA);

        jScrollPane2.setName("jScrollPane2"); // NOI18N

        internetTA.setColumns(20);
        internetTA.setRows(5);
        internetTA.setName("internetTA"); // NOI18N
        jScrollPane2.setViewportView(internetTA);

        // Closing the window exits the JVM directly; it does not go through exitApplication and
        // its TERMINATE command.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setName("Form"); // NOI18N

        backgroundPanel.setName("backgroundPanel"); // NOI18N
        // An explicit preferred size wins over the size GroupLayout would compute, so pack at the
        // end of this method sizes the content area from 650 by 500.
        backgroundPanel.setPreferredSize(new java.awt.Dimension(650, 500));

        telescopePanel.setBorder(BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.RAISED));
        telescopePanel.setName("telescopePanel"); // NOI18N
        telescopePanel.setPreferredSize(new java.awt.Dimension(500, 102));

        // Looks up keys of the form "component.property" in the resources the framework keeps for
        // BasicView, such as "deviceIconLabel.icon"; texts, icons and colours for the whole form
        // come from here.
        org.jdesktop.application.ResourceMap resourceMap = org.jdesktop.application.Application.getInstance().getContext().getResourceMap(BasicView.class);
        deviceIconLabel.setIcon(resourceMap.getIcon("deviceIconLabel.icon")); // NOI18N
        deviceIconLabel.setText(resourceMap.getString("deviceIconLabel.text")); // NOI18N
        deviceIconLabel.setName("deviceIconLabel"); // NOI18N

        // Keeps the current font style and adds bold, one point larger: a 12-point plain font
        // becomes 13-point bold. The same pattern is used for the other two panel labels and the
        // progress bar.
        deviceTextLabel.setFont(deviceTextLabel.getFont().deriveFont(deviceTextLabel.getFont().getStyle() | java.awt.Font.BOLD, deviceTextLabel.getFont().getSize()+1));
        deviceTextLabel.setText(resourceMap.getString("deviceTextLabel.text")); // NOI18N
        deviceTextLabel.setName("deviceTextLabel"); // NOI18N

        // Maps each @Action method of this instance to an Action with the same name, so
        // actionMap.get("seekDevices") invokes seekDevices on this frame. A name with no matching
        // method returns null and leaves the component with no action.
        ActionMap actionMap = org.jdesktop.application.Application.getInstance().getContext().getActionMap(BasicView.class, this);
        deviceButton.setAction(actionMap.get("seekDevices")); // NOI18N
        // setText after setAction replaces the name the action supplied, so the label text comes
        // from the resource map key, not from the action.
        deviceButton.setText(resourceMap.getString("deviceButton.text")); // NOI18N
        deviceButton.setAutoscrolls(true);
        deviceButton.setName("deviceButton"); // NOI18N
        // The mouse listener calls an empty method; the button's work is done by the seekDevices
        // action bound just above.
        deviceButton.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                deviceButtonMouseClicked(evt);
            }
        });

        GroupLayout telescopePanelLayout = new GroupLayout(telescopePanel);
        telescopePanel.setLayout(telescopePanelLayout);
        // Horizontal layout: container gap, icon fixed at 82 pixels, an 18-pixel gap, then a
        // column where the button and the text label share a left edge. The label prefers 395
        // pixels and may grow without limit, so any extra panel width goes to the text.
        telescopePanelLayout.setHorizontalGroup(
            telescopePanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(telescopePanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(deviceIconLabel, GroupLayout.PREFERRED_SIZE, 82, GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addGroup(telescopePanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(deviceButton)
                    .addComponent(deviceTextLabel, GroupLayout.DEFAULT_SIZE, 395, Short.MAX_VALUE))
                .addContainerGap())
        );
        // Vertically, the text label (25 preferred, growable) sits above the button with a fixed
        // 28-pixel gap, and the icon spans the full height beside them, preferring 98 pixels.
        telescopePanelLayout.setVerticalGroup(
            telescopePanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, telescopePanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(deviceTextLabel, GroupLayout.DEFAULT_SIZE, 25, Short.MAX_VALUE)
                .addGap(28, 28, 28)
                .addComponent(deviceButton)
                .addContainerGap())
            .addComponent(deviceIconLabel, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 98, Short.MAX_VALUE)
        );

        internetPanel.setBorder(BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.RAISED));
        internetPanel.setName("internetPanel"); // NOI18N
        internetPanel.setPreferredSize(new java.awt.Dimension(500, 102));

        internetIconLabel.setIcon(resourceMap.getIcon("internetIconLabel.icon")); // NOI18N
        internetIconLabel.setText(resourceMap.getString("internetIconLabel.text")); // NOI18N
        internetIconLabel.setName("internetIconLabel"); // NOI18N

        internetTextLabel.setFont(internetTextLabel.getFont().deriveFont(internetTextLabel.getFont().getStyle() | java.awt.Font.BOLD, internetTextLabel.getFont().getSize()+1));
        internetTextLabel.setText(resourceMap.getString("internetTextLabel.text")); // NOI18N
        internetTextLabel.setName("internetTextLabel"); // NOI18N

        internetButton.setAction(actionMap.get("internetButtonAction")); // NOI18N
        internetButton.setText(resourceMap.getString("internetButton.text")); // NOI18N
        internetButton.setName("internetButton"); // NOI18N
        internetButton.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                internetButtonMouseClicked(evt);
            }
        });

        GroupLayout internetPanelLayout = new GroupLayout(internetPanel);
        internetPanel.setLayout(internetPanelLayout);
        // Same arrangement as the device panel, except the icon keeps its natural width, the gap
        // is 33 pixels and the text label prefers 403 pixels.
        internetPanelLayout.setHorizontalGroup(
            internetPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(internetPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(internetIconLabel)
                .addGap(33, 33, 33)
                .addGroup(internetPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(internetButton)
                    .addComponent(internetTextLabel, GroupLayout.DEFAULT_SIZE, 403, Short.MAX_VALUE))
                .addContainerGap())
        );
        internetPanelLayout.setVerticalGroup(
            internetPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(internetPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(internetPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(GroupLayout.Alignment.TRAILING, internetPanelLayout.createSequentialGroup()
                        .addComponent(internetTextLabel, GroupLayout.DEFAULT_SIZE, 36, Short.MAX_VALUE)
                        .addGap(18, 18, 18)
                        .addComponent(internetButton))
                    .addComponent(internetIconLabel, GroupLayout.DEFAULT_SIZE, 76, Short.MAX_VALUE))
                .addContainerGap())
        );

        infoPanel.setBorder(BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.RAISED));
        infoPanel.setName("infoPanel"); // NOI18N
        infoPanel.setPreferredSize(new java.awt.Dimension(500, 102));

        taskIconLabel.setIcon(resourceMap.getIcon("taskIconLabel.icon")); // NOI18N
        taskIconLabel.setText(resourceMap.getString("taskIconLabel.text")); // NOI18N
        taskIconLabel.setName("taskIconLabel"); // NOI18N

        taskTextLabel.setFont(taskTextLabel.getFont().deriveFont(taskTextLabel.getFont().getStyle() | java.awt.Font.BOLD, taskTextLabel.getFont().getSize()+1));
        taskTextLabel.setText(resourceMap.getString("taskTextLabel.text")); // NOI18N
        taskTextLabel.setName("taskTextLabel"); // NOI18N

        updateButton.setAction(actionMap.get("updateButtonAction")); // NOI18N
        updateButton.setText(resourceMap.getString("updateButton.text")); // NOI18N
        updateButton.setName("updateButton"); // NOI18N
        updateButton.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                updateButtonMouseClicked(evt);
            }
        });

        GroupLayout infoPanelLayout = new GroupLayout(infoPanel);
        infoPanel.setLayout(infoPanelLayout);
        // The update button is followed by a fixed 309-pixel gap, while the task label stretches;
        // the wider of the two rows sets the width of the right-hand column.
        infoPanelLayout.setHorizontalGroup(
            infoPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(infoPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(taskIconLabel, GroupLayout.PREFERRED_SIZE, 85, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(infoPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(infoPanelLayout.createSequentialGroup()
                        .addComponent(updateButton)
                        .addGap(309, 309, 309))
                    .addGroup(infoPanelLayout.createSequentialGroup()
                        .addComponent(taskTextLabel, GroupLayout.DEFAULT_SIZE, 412, Short.MAX_VALUE)
                        .addContainerGap())))
        );
        // The task label is pinned at 35 pixels high, and the gap below it prefers 19 pixels but
        // can grow, so extra height pushes the update button down rather than enlarging the label.
        infoPanelLayout.setVerticalGroup(
            infoPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(infoPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(infoPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(GroupLayout.Alignment.TRAILING, infoPanelLayout.createSequentialGroup()
                        .addComponent(taskTextLabel, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 19, Short.MAX_VALUE)
                        .addComponent(updateButton))
                    .addComponent(taskIconLabel, GroupLayout.DEFAULT_SIZE, 76, Short.MAX_VALUE))
                .addContainerGap())
        );

        // Heading font: bold and 13 points larger, so a 12-point base font becomes 25 points.
        jLabel1.setFont(jLabel1.getFont().deriveFont(jLabel1.getFont().getStyle() | java.awt.Font.BOLD, jLabel1.getFont().getSize()+13));
        jLabel1.setForeground(resourceMap.getColor("jLabel1.foreground")); // NOI18N
        jLabel1.setText(resourceMap.getString("jLabel1.text")); // NOI18N
        jLabel1.setName("jLabel1"); // NOI18N

        progressBar.setBackground(resourceMap.getColor("progressBar.background")); // NOI18N
        progressBar.setFont(progressBar.getFont().deriveFont(progressBar.getFont().getStyle() | java.awt.Font.BOLD, progressBar.getFont().getSize()+1));
        progressBar.setForeground(resourceMap.getColor("progressBar.foreground")); // NOI18N
        progressBar.setName("progressBar"); // NOI18N

        GroupLayout backgroundPanelLayout = new GroupLayout(backgroundPanel);
        backgroundPanel.setLayout(backgroundPanelLayout);
        // After a 54-pixel left margin, the three panels and the heading sit in a parallel group
        // built with resizable false. That group stays at its preferred width, and each panel
        // (preferring 519 pixels, growable) is stretched to that common width so their edges line
        // up. The progress bar is fixed at 243 pixels, and the right margin prefers 84 but absorbs
        // any extra window width.
        backgroundPanelLayout.setHorizontalGroup(
            backgroundPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(backgroundPanelLayout.createSequentialGroup()
                .addGap(54, 54, 54)
                .addGroup(backgroundPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(progressBar, GroupLayout.PREFERRED_SIZE, 243, GroupLayout.PREFERRED_SIZE)
                    .addGroup(backgroundPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                        .addComponent(infoPanel, GroupLayout.DEFAULT_SIZE, 519, Short.MAX_VALUE)
                        .addComponent(jLabel1)
                        .addComponent(internetPanel, GroupLayout.DEFAULT_SIZE, 519, Short.MAX_VALUE)
                        .addComponent(telescopePanel, GroupLayout.DEFAULT_SIZE, 519, Short.MAX_VALUE)))
                .addContainerGap(84, Short.MAX_VALUE))
        );
        // Top to bottom: heading, device panel, internet panel, task panel and progress bar,
        // separated by fixed 18-pixel gaps. Each panel keeps its preferred height, and the bottom
        // margin prefers 63 pixels and takes up any extra height.
        backgroundPanelLayout.setVerticalGroup(
            backgroundPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(backgroundPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel1)
                .addGap(18, 18, 18)
                .addComponent(telescopePanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addComponent(internetPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addComponent(infoPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addComponent(progressBar, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(63, Short.MAX_VALUE))
        );

        getContentPane().add(backgroundPanel, java.awt.BorderLayout.CENTER);

        menuBar.setName("menuBar"); // NOI18N

        optionsMenu.setText(resourceMap.getString("optionsMenu.text")); // NOI18N
        optionsMenu.setName("optionsMenu"); // NOI18N

        // Each menu item below is bound to the @Action method named in quotes. The quoted name,
        // not the field name, decides which handler runs; for example, the help contents item is
        // bound to showConnections.
        saveDebugInfoMenuItem.setAction(actionMap.get("saveDebugInfo")); // NOI18N
        saveDebugInfoMenuItem.setText(resourceMap.getString("saveDebugInfoMenuItem.text")); // NOI18N
        saveDebugInfoMenuItem.setName("saveDebugInfoMenuItem"); // NOI18N
        optionsMenu.add(saveDebugInfoMenuItem);

        packetTraceCB.setAction(actionMap.get("packetTraceAction")); // NOI18N
        packetTraceCB.setText(resourceMap.getString("packetTraceCB.text")); // NOI18N
        packetTraceCB.setToolTipText(resourceMap.getString("packetTraceCB.toolTipText")); // NOI18N
        packetTraceCB.setName("packetTraceCB"); // NOI18N
        optionsMenu.add(packetTraceCB);

        connnectionsMI.setAction(actionMap.get("showConnectionsDialog")); // NOI18N
        connnectionsMI.setText(resourceMap.getString("connnectionsMI.text")); // NOI18N
        connnectionsMI.setName("connnectionsMI"); // NOI18N
        optionsMenu.add(connnectionsMI);

        workOfflineCB.setAction(actionMap.get("workOffline")); // NOI18N
        workOfflineCB.setText(resourceMap.getString("workOfflineCB.text")); // NOI18N
        workOfflineCB.setToolTipText(resourceMap.getString("workOfflineCB.toolTipText")); // NOI18N
        workOfflineCB.setName("workOfflineCB"); // NOI18N
        workOfflineCB.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                workOfflineCBMouseClicked(evt);
            }
        });
        optionsMenu.add(workOfflineCB);

        // The action name equals the check box field name; actionMap.get looks up the method
        // updatesCB, which reads this field's state.
        updatesCB.setAction(actionMap.get("updatesCB")); // NOI18N
        updatesCB.setText(resourceMap.getString("updatesCB.text")); // NOI18N
        updatesCB.setToolTipText(resourceMap.getString("updatesCB.toolTipText")); // NOI18N
        updatesCB.setName("updatesCB"); // NOI18N
        updatesCB.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                updatesCBMouseClicked(evt);
            }
        });
        optionsMenu.add(updatesCB);

        suppressConnectionDialogCB.setAction(actionMap.get("suppressConnectionDialog")); // NOI18N
        suppressConnectionDialogCB.setText(resourceMap.getString("suppressConnectionDialogCB.text")); // NOI18N
        suppressConnectionDialogCB.setName("suppressConnectionDialogCB"); // NOI18N
        optionsMenu.add(suppressConnectionDialogCB);

        // This check box gets no action from the map; its only behaviour is the mouseReleased
        // listener below, which writes the config property directly instead of sending a
        // MasterTask command.
        invertCgxCB.setText(resourceMap.getString("invertCgxCB.text")); // NOI18N
        invertCgxCB.setName("invertCgxCB"); // NOI18N
        invertCgxCB.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseReleased(java.awt.event.MouseEvent evt) {
                invertCgxCheckboxClicked(evt);
            }
        });
        optionsMenu.add(invertCgxCB);

        advancedViewMenuItem.setAction(actionMap.get("showAdvancedView")); // NOI18N
        advancedViewMenuItem.setText(resourceMap.getString("advancedViewMenuItem.text")); // NOI18N
        advancedViewMenuItem.setName("advancedViewMenuItem"); // NOI18N
        optionsMenu.add(advancedViewMenuItem);

        exitMenuItem.setAction(actionMap.get("exitApplication")); // NOI18N
        exitMenuItem.setText(resourceMap.getString("exitMenuItem.text")); // NOI18N
        exitMenuItem.setName("exitMenuItem"); // NOI18N
        optionsMenu.add(exitMenuItem);

        menuBar.add(optionsMenu);

        nexStarMenu.setText(resourceMap.getString("nexStarMenu.text")); // NOI18N
        nexStarMenu.setName("nexStarMenu"); // NOI18N

        jMenuItem3.setAction(actionMap.get("selectLanguages")); // NOI18N
        jMenuItem3.setText(resourceMap.getString("jMenuItem3.text")); // NOI18N
        jMenuItem3.setName("jMenuItem3"); // NOI18N
        nexStarMenu.add(jMenuItem3);

        jMenuItem4.setAction(actionMap.get("selectVariant")); // NOI18N
        jMenuItem4.setText(resourceMap.getString("jMenuItem4.text")); // NOI18N
        jMenuItem4.setName("jMenuItem4"); // NOI18N
        nexStarMenu.add(jMenuItem4);

        viewDetailsMenuItem.setAction(actionMap.get("viewDetailsMenuItem")); // NOI18N
        viewDetailsMenuItem.setText(resourceMap.getString("viewDetailsMenuItem.text")); // NOI18N
        // This must come after setAction, because setAction copies the action's enabled state onto
        // the item; this line then makes the item start disabled until enableViewDetails turns it
        // on.
        viewDetailsMenuItem.setEnabled(false);
        viewDetailsMenuItem.setName("viewDetailsMenuItem"); // NOI18N
        nexStarMenu.add(viewDetailsMenuItem);

        menuBar.add(nexStarMenu);

        helpMenu.setText(resourceMap.getString("helpMenu.text")); // NOI18N
        helpMenu.setName("helpMenu"); // NOI18N

        helpContentsMenuItem.setAction(actionMap.get("showConnections")); // NOI18N
        helpContentsMenuItem.setText(resourceMap.getString("helpContentsMenuItem.text")); // NOI18N
        helpContentsMenuItem.setName("helpContentsMenuItem"); // NOI18N
        helpMenu.add(helpContentsMenuItem);

        aboutBoxMenuItem.setAction(actionMap.get("showAboutBox")); // NOI18N
        aboutBoxMenuItem.setText(resourceMap.getString("aboutBoxMenuItem.text")); // NOI18N
        aboutBoxMenuItem.setName("aboutBoxMenuItem"); // NOI18N
        helpMenu.add(aboutBoxMenuItem);

        menuBar.add(helpMenu);

        setJMenuBar(menuBar);

        // Sizes the frame to the preferred sizes of the menu bar and the 650 by 500 background
        // panel.
        pack();
    }// </editor-fold>//GEN-END:initComponents

/**
 * Intentionally empty, like the next three handlers; the behaviour of each of these controls is
 * carried by its bound action.
 */
private void deviceButtonMouseClicked(MouseEvent evt) {
}

private void internetButtonMouseClicked(MouseEvent evt) {
}

private void updateButtonMouseClicked(MouseEvent evt) {
}

private void workOfflineCBMouseClicked(MouseEvent evt) {
}

private void updatesCBMouseClicked(MouseEvent evt) {
}

/**
 * Stores the check box's current selection as "True" or "False" under "InvertCgx".
 * configureInvertCgx writes "FALSE" under the same key, so the stored value can appear in either
 * letter case.
 */
private void invertCgxCheckboxClicked(MouseEvent evt) {
    String setting ;
    if (invertCgxCB.isSelected()) {
	setting = "True";
    } else {
	setting="False";
    }
    MasterTask.getInstance().setConfigProperty("InvertCgx", setting);
}

    @Action
    public void showAdvancedView() {
        // Each remaining @Action method posts one command to MasterTask. Any work the command
        // triggers happens outside this class.
        MasterTask.getInstance().add(GuiCommand.CommandList.SHOW_ADVANCED);
    }

    /**
     * Handle "exitApplication" action event
     */
    @Action
    public void exitApplication() {
        MasterTask.getInstance().add(GuiCommand.CommandList.TERMINATE);
    }

    /**
     * Handle "selectLanguages" action event
     */
    @Action
    public void selectLanguages() {
        MasterTask.getInstance().add(GuiCommand.CommandList.SET_LANGUAGES_VISIBLE);
    }

    /**
     * Handle "selectVariant" action event
     */
    @Action
    public void selectVariant() {
        MasterTask.getInstance().add(GuiCommand.CommandList.SET_VARIANT_VISIBLE);
    }

    @Action
    public void showConnections() {
        // The only command here sent with a "true" argument that does not depend on a check box.
        MasterTask.getInstance().add(GuiCommand.CommandList.SHOW_CONNECTION_HELP, "true");
    }

    /**
     * Handle the "updatesCB" action event
     */
    @Action
    public void updatesCB() {
        // A JCheckBoxMenuItem flips its selection before firing its action, so isSelected already
        // shows the state the user just chose; ticking the box sends CFM_UPDATES with "TRUE".
        if (updatesCB.isSelected()) {
            MasterTask.getInstance().add(GuiCommand.CommandList.CFM_UPDATES, "TRUE");
        } else {
            MasterTask.getInstance().add(GuiCommand.CommandList.CFM_UPDATES, "FALSE");
        }
    }

    /**
     * Handle the "workOffline" action event
     */
    @Action
    public void workOffline() {
        // Sends a different command for each state instead of one command with an argument, unlike
        // the updates and suppress-dialog toggles.
        if (workOfflineCB.isSelected()) {
            MasterTask.getInstance().add(GuiCommand.CommandList.WORK_OFFLINE);
        } else {
            MasterTask.getInstance().add(GuiCommand.CommandList.WORK_ONLINE);
        }
    }

    @Action
    public void suppressConnectionDialog() {
        // Same pattern as updatesCB, written as a conditional: ticked sends "TRUE", unticked sends
        // "FALSE".
        MasterTask.getInstance().add(GuiCommand.CommandList.SUPPRESS_CONNECTION_DIALOG,
                suppressConnectionDialogCB.isSelected() ? "TRUE" : "FALSE");
    }

    @Action
    public void viewDetailsMenuItem() {
        MasterTask.getInstance().add(GuiCommand.CommandList.SHOW_DETAILS);
    }

    /**
     * Handle the packet trace toggle
     */
    @Action
    public void packetTraceAction() {
        MasterTask.getInstance().add(GuiCommand.CommandList.TOGGLE_PACKET_TRACE);
    }

    @Action
    public void showConnectionsDialog() {
        MasterTask.getInstance().add(GuiCommand.CommandList.SHOW_CONNECTION_OPTIONS);
    }

    /**
     * Request a rebuild of the list of available devices.
     */
    @Action
    public void seekDevices() {
        // This is the action behind deviceButton; it starts disabled in the constructor and is
        // re-enabled through enableSeekDevicesAction.
        MasterTask.getInstance().add(GuiCommand.CommandList.BUILD_DEVICE_LIST);
    }

    @Action
    public void updateButtonAction() {
        // Bound to updateButton, and switched on and off through enableUpdateAction.
        MasterTask.getInstance().add(GuiCommand.CommandList.INSTALL_PACKAGES);
    }

    @Action
    public void internetButtonAction() {
        // Bound to internetButton, and switched on and off through enableDownloadPackageAction.
        MasterTask.getInstance().add(GuiCommand.CommandList.DOWNLOAD_FILES);
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JMenuItem aboutBoxMenuItem;
    private javax.swing.JMenuItem advancedViewMenuItem;
    private javax.swing.JPanel backgroundPanel;
    private javax.swing.JMenuItem connnectionsMI;
    /**
     * Public so outside code can reach these buttons and labels directly; the text labels are
     * where each panel shows its status.
     */
    public javax.swing.JButton deviceButton;
    public javax.swing.JLabel deviceIconLabel;
    public javax.swing.JLabel deviceTextLabel;
    private javax.swing.JMenuItem exitMenuItem;
    private javax.swing.JMenuItem helpContentsMenuItem;
    private javax.swing.JMenu helpMenu;
    private javax.swing.JPanel infoPanel;
    public javax.swing.JButton internetButton;
    public javax.swing.JLabel internetIconLabel;
    private javax.swing.JPanel internetPanel;
    private javax.swing.JTextArea internetTA;
    public javax.swing.JLabel internetTextLabel;
    /**
     * Its listener writes the InvertCgx property directly, and configureInvertCgx may remove it
     * from the Options menu.
     */
    private javax.swing.JCheckBoxMenuItem invertCgxCB;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JMenuItem jMenuItem3;
    private javax.swing.JMenuItem jMenuItem4;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JScrollPane jScrollPane2;
    private javax.swing.JMenuBar menuBar;
    private javax.swing.JMenu nexStarMenu;
    private javax.swing.JMenu optionsMenu;
    private javax.swing.JCheckBoxMenuItem packetTraceCB;
    private javax.swing.JProgressBar progressBar;
    private javax.swing.JMenuItem saveDebugInfoMenuItem;
    private javax.swing.JCheckBoxMenuItem suppressConnectionDialogCB;
    public javax.swing.JLabel taskIconLabel;
    public javax.swing.JLabel taskTextLabel;
    private javax.swing.JPanel telescopePanel;
    private javax.swing.JTextArea telescopeTA;
    public javax.swing.JButton updateButton;
    private javax.swing.JCheckBoxMenuItem updatesCB;
    private javax.swing.JMenuItem viewDetailsMenuItem;
    private javax.swing.JCheckBoxMenuItem workOfflineCB;
    // End of variables declaration//GEN-END:variables

    private JDialog aboutBox;
    /**
     * Assigned once in the constructor; the GuiElements getters below hand these out.
     */
    private final AbstractTextViewer display;
    private final AbstractTextViewer linkDisplay;

    /**
     * Returns the live bar itself, so callers that change its range or mode affect what
     * displayProgress shows.
     */
    @Override
    public JProgressBar getProgressBar() {
        return progressBar;
    }

    @Override
    public AbstractTextViewer getLinkDisplay() {
        return linkDisplay;
    }

    @Override
    public AbstractTextViewer getDisplay() {
        return display;
    }

    /**
     * Respond to property events.
     * Currently, only "progress" events are handled.
     * These control the progress bar (progressBar).
     *
     * @param event Property event.
     */
    @Override
    public void propertyChange(java.beans.PropertyChangeEvent event) {
        // Events for any other property name are ignored. For "progress", the new value is unboxed
        // as an Integer, so it must be non-null and of that type.
        if ("progress".equals(event.getPropertyName())) {
            Integer progress = (Integer) event.getNewValue();
            displayProgress(progress.intValue());
        }
    }

    /**
     * Display task progress in the progress bar
     *
     * @param progress value to show in the progress bar
     */
    public void displayProgress(int progress) {
        // With the bar's default 0 to 100 range, a value of 45 shows a bar 45% full with the text
        // "45%". JProgressBar clamps values outside its range to the nearest end.
        progressBar.setValue(progress);
        progressBar.setVisible(true);
        // Turns off indeterminate mode in case it was set elsewhere, so the determinate value just
        // set is what appears.
        progressBar.setIndeterminate(false);
        progressBar.setStringPainted(true);
    }

    /**
     * setSelected on a check box does not fire an ActionEvent, so these three setters update what
     * is shown without sending the matching command to MasterTask again.
     */
    public void setUpdateCB(boolean b) {
        updatesCB.setSelected(b);
    }

    public void setWorkOfflineCB(boolean b) {
        workOfflineCB.setSelected(b);

    }

    public void setSuppressConnectionDialogCB(boolean b) {
        suppressConnectionDialogCB.setSelected(b);
    }

    /**
     * Toggles the shared action, which enables or disables the button bound to it (and any other
     * component bound to the same action).
     */
    public void enableSeekDevicesAction(boolean enable) {
        deviceButton.getAction().setEnabled(enable);
    }

    public void enableUpdateAction(boolean enable) {
        updateButton.getAction().setEnabled(enable);
    }

    public void enableDownloadPackageAction(boolean enable) {
        internetButton.getAction().setEnabled(enable);
    }

    /**
     * Unlike the three methods above, this enables the menu item itself rather than its action,
     * which overrides the disabled state set in initComponents.
     */
    public void enableViewDetails(boolean enable) {
        viewDetailsMenuItem.setEnabled(enable);
    }

}
