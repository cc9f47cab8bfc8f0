/*
 * Shows a single shared Swing window where the user picks one of two mount variants and how future
 * runs should choose, then returns the pick to a waiting caller as a PlusVariant. getVariant seeds
 * the buttons from the "Variant" config property, shows the window, and blocks the calling thread
 * on a CountDownLatch. Either the Select button or the window-close handler releases that latch.
 * Select also writes a code derived from the buttons back to the same property, while closing the
 * window yields UNKNOWN. The latch, the selectButtonPressed flag and the buttons are shared
 * between the Swing event thread and the waiting thread, so getVariant must not run on the event
 * thread, or it would block the clicks that release it.
 */
package cfm.dialog;

import cfm.MasterTask;
import cfm.constant.PlusVariant;
import cfm.viewer.MultiViewer;

import java.util.ResourceBundle;
import java.util.concurrent.CountDownLatch;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle;
import javax.swing.border.SoftBevelBorder;

/*
 * Lets the user choose between the Alt Az and the Equatorial mount variant.
 */
public final class VariantDialog extends JFrame {

    /**
     * A new latch is made by each getVariantInner call and counted down by either the Select
     * handler or the close handler; volatile so the event thread sees the latch assigned on the
     * waiting thread.
     */
    private volatile CountDownLatch visibilityLatch;
    /**
     * Created eagerly; with the private constructor, every caller shares these components, the
     * flag and the latch.
     */
    private static final VariantDialog INSTANCE = new VariantDialog();

    /**
     * Set only by the Select handler and cleared by setVariant, so after the wait it tells a
     * Select press apart from a window close.
     */
    public boolean selectButtonPressed;
    private JRadioButton automaticRB;
    private ButtonGroup futureSelectionBG;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JLabel jLabel5;
    private JLabel jLabel6;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JPanel jPanel3;
    private JScrollPane jScrollPane1;
    private JScrollPane jScrollPane2;
    private JTextArea jTextArea1;
    private JTextArea jTextArea2;
    private ButtonGroup variantBG;
    public JRadioButton selectAltAzRB;
    private JButton selectB;
    public JRadioButton selectEqRB;
    /**
     * The "always do this" choice: readDialogState then reports the mount button's code instead of
     * a mode code.
     */
    private JRadioButton selectedRB;
    private JRadioButton showRB;

    public static VariantDialog getInstance() {
        return INSTANCE;
    }

    private VariantDialog() {
        initComponents();
        this.selectButtonPressed = false;
        // Runs after initComponents, so HIDE_ON_CLOSE replaces the EXIT_ON_CLOSE set there:
        // closing hides the window instead of ending the process, and the close listener releases
        // the waiter.
        this.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
    }

    /**
     * This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        // futureSelectionBG holds the three buttons for how later runs choose, so exactly one of
        // Automatic, Always ask and Always do this is selected.
        futureSelectionBG = new ButtonGroup();
        variantBG = new ButtonGroup();
        jPanel1 = new JPanel();
        selectAltAzRB = new JRadioButton();
        jLabel1 = new JLabel();
        jScrollPane1 = new JScrollPane();
        jTextArea1 = new JTextArea();
        jPanel2 = new JPanel();
        selectEqRB = new JRadioButton();
        jLabel6 = new JLabel();
        jScrollPane2 = new JScrollPane();
        jTextArea2 = new JTextArea();
        jLabel3 = new JLabel();
        jPanel3 = new JPanel();
        selectB = new JButton();
        showRB = new JRadioButton();
        selectedRB = new JRadioButton();
        automaticRB = new JRadioButton();
        jLabel2 = new JLabel();
        jLabel4 = new JLabel();
        jLabel5 = new JLabel();

        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosing(java.awt.event.WindowEvent evt) {
                windowCloseHandler(evt);
            }
        });
        // AbsoluteLayout places each component at the fixed x, y, width and height given in its
        // AbsoluteConstraints, so moving a panel means editing those numbers.
        getContentPane().setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        jPanel1.setBorder(new SoftBevelBorder(SoftBevelBorder.RAISED));
        jPanel1.setName("jPanel1"); // NOI18N

        // Both mount buttons share variantBG, so exactly one of Alt Az or Equatorial is selected
        // at a time.
        variantBG.add(selectAltAzRB);
        // With Alt Az preselected, an untouched mount group reads back as "AAM" in
        // readDialogState.
        selectAltAzRB.setSelected(true);
        selectAltAzRB.setName("selectAltAzRB"); // NOI18N

        jLabel1.setFont(new java.awt.Font("Tahoma", 1, 14));
        jLabel1.setText("Alt Az (NXS)");
        jLabel1.setName("jLabel1"); // NOI18N

        jScrollPane1.setBorder(null);
        jScrollPane1.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        jScrollPane1.setName("jScrollPane1"); // NOI18N

        jTextArea1.setBackground(new java.awt.Color(224, 223, 227));
        jTextArea1.setColumns(20);
        jTextArea1.setEditable(false);
        jTextArea1.setRows(5);
        jTextArea1.setText("SLT\nLCM\nSE 4/5\nSE 6/8\nCPC\nCPC Deluxe");
        jTextArea1.setName("jTextArea1"); // NOI18N
        jScrollPane1.setViewportView(jTextArea1);

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addGroup(GroupLayout.Alignment.LEADING, jPanel1Layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 114, Short.MAX_VALUE))
                    .addGroup(GroupLayout.Alignment.LEADING, jPanel1Layout.createSequentialGroup()
                        .addGap(52, 52, 52)
                        .addComponent(selectAltAzRB))
                    .addGroup(GroupLayout.Alignment.LEADING, jPanel1Layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(jLabel1, GroupLayout.DEFAULT_SIZE, 122, Short.MAX_VALUE)))
                .addContainerGap())
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addComponent(selectAltAzRB)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jLabel1)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, 132, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // The Alt Az panel is placed at x 50, y 40, 140 wide and 200 high; the Equatorial panel
        // sits beside it at x 220 with the same size.
        getContentPane().add(jPanel1, new org.netbeans.lib.awtextra.AbsoluteConstraints(50, 40, 140, 200));

        jPanel2.setBorder(new SoftBevelBorder(SoftBevelBorder.RAISED));
        jPanel2.setName("jPanel2"); // NOI18N

        variantBG.add(selectEqRB);
        selectEqRB.setName("selectEqRB"); // NOI18N

        jLabel6.setFont(new java.awt.Font("Tahoma", 1, 14));
        jLabel6.setText("Equatorial (GEM) ");
        jLabel6.setName("jLabel6"); // NOI18N

        jScrollPane2.setBorder(null);
        jScrollPane2.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        jScrollPane2.setName("jScrollPane2"); // NOI18N

        jTextArea2.setBackground(new java.awt.Color(224, 223, 227));
        jTextArea2.setColumns(20);
        jTextArea2.setEditable(false);
        jTextArea2.setRows(5);
        jTextArea2.setText("CGE\nAdvanced\nCGEM\nCGEM DX\nCGEpro");
        jTextArea2.setName("jTextArea2"); // NOI18N
        jScrollPane2.setViewportView(jTextArea2);

        GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addGroup(GroupLayout.Alignment.LEADING, jPanel2Layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(jScrollPane2, GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE))
                    .addGroup(GroupLayout.Alignment.LEADING, jPanel2Layout.createSequentialGroup()
                        .addGap(52, 52, 52)
                        .addComponent(selectEqRB))
                    .addGroup(GroupLayout.Alignment.LEADING, jPanel2Layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(jLabel6)))
                .addContainerGap())
        );
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addComponent(selectEqRB)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jLabel6)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane2, GroupLayout.PREFERRED_SIZE, 133, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        getContentPane().add(jPanel2, new org.netbeans.lib.awtextra.AbsoluteConstraints(220, 40, 140, 200));

        jLabel3.setFont(new java.awt.Font("Tahoma", 1, 14));
        // The title and button labels come from this bundle; a missing key makes getString throw
        // MissingResourceException while the form is built.
        final ResourceBundle bundle = java.util.ResourceBundle.getBundle("cfm/dialog/resources/Dialog");
        jLabel3.setText(bundle.getString("SelectVariantTitle"));
        jLabel3.setName("jLabel3"); // NOI18N
        getContentPane().add(jLabel3, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 10, -1, -1));

        jPanel3.setBorder(BorderFactory.createLineBorder(new java.awt.Color(0, 0, 0)));
        jPanel3.setName("jPanel3"); // NOI18N

        selectB.setText(bundle.getString("Select_Button_Text"));
        selectB.setName("selectB"); // NOI18N
        selectB.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                selectBActionPerformed(evt);
            }
        });

        futureSelectionBG.add(showRB);
        showRB.setText(bundle.getString("Always_ask"));
        showRB.setName("showRB"); // NOI18N

        futureSelectionBG.add(selectedRB);
        selectedRB.setText(bundle.getString("Always_do_this"));
        selectedRB.setName("selectedRB"); // NOI18N

        futureSelectionBG.add(automaticRB);
        // Automatic is the default mode, matching readDialogState's first check, so an untouched
        // form reads back as "AUTO".
        automaticRB.setSelected(true);
        automaticRB.setText(bundle.getString("Automatic"));
        automaticRB.setName("automaticRB"); // NOI18N

        jLabel2.setText(bundle.getString("Query_user"));
        jLabel2.setName("jLabel2"); // NOI18N

        GroupLayout jPanel3Layout = new GroupLayout(jPanel3);
        jPanel3.setLayout(jPanel3Layout);
        jPanel3Layout.setHorizontalGroup(
            jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel3Layout.createSequentialGroup()
                .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel3Layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(jLabel2))
                    .addGroup(jPanel3Layout.createSequentialGroup()
                        .addGap(28, 28, 28)
                        .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(jPanel3Layout.createSequentialGroup()
                                .addComponent(showRB)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(selectB))
                            .addComponent(automaticRB)
                            .addComponent(selectedRB))))
                .addContainerGap())
        );
        jPanel3Layout.setVerticalGroup(
            jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel3Layout.createSequentialGroup()
                .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel3Layout.createSequentialGroup()
                        .addGap(11, 11, 11)
                        .addComponent(jLabel2)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(automaticRB))
                    .addGroup(jPanel3Layout.createSequentialGroup()
                        .addGap(50, 50, 50)
                        .addComponent(selectedRB)))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(showRB)
                    .addComponent(selectB))
                .addGap(42, 42, 42))
        );

        // This bottom panel starts at y 260, below both mount panels, which end at y 240.
        getContentPane().add(jPanel3, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 260, 390, 110));

        // These blank labels extend past the other components at the bottom and right edges, so
        // pack() sizes the window to include that margin.
        jLabel4.setText("  ");
        jLabel4.setName("jLabel4"); // NOI18N
        getContentPane().add(jLabel4, new org.netbeans.lib.awtextra.AbsoluteConstraints(200, 370, 20, 10));

        jLabel5.setText("  ");
        jLabel5.setName("jLabel5"); // NOI18N
        getContentPane().add(jLabel5, new org.netbeans.lib.awtextra.AbsoluteConstraints(406, 324, 10, 30));

        pack();
    }

    /**
     * The flag and the saved config are set before countDown, so the waiting thread sees
     * selectButtonPressed true once it is released.
     */
    private void selectBActionPerformed(java.awt.event.ActionEvent evt) {
        this.setVisible(false);
        this.selectButtonPressed = true;
        // Stores the chosen mode or mount in the "Variant" property; getVariantInner calls
        // hideDialog again after the wait and writes the same value.
        hideDialog();
        this.visibilityLatch.countDown();
    }

    /**
     * Releases the waiter without setting selectButtonPressed, so getVariantInner treats a close
     * as an abort.
     */
    private void windowCloseHandler(java.awt.event.WindowEvent evt) {
        this.visibilityLatch.countDown();
    }

    /**
     * Encodes the buttons as the stored code, checking the mode before the mount: Automatic gives
     * "AUTO", Always ask gives "SHOW", and Always do this gives "AAM" or "GEM". Example: Always do
     * this with Equatorial selected fails the first three checks and returns "GEM".
     */
    private String readDialogState() {
        if (automaticRB.isSelected()) {
            return "AUTO";
        }
        if (showRB.isSelected()) {
            return "SHOW";
        }
        if (selectAltAzRB.isSelected()) {
            return "AAM";
        }
        return "GEM";
    }

    /**
     * Inverse of readDialogState: any string other than "AUTO", "SHOW" or "GEM" reaches the last
     * branch and selects Always do this with Alt Az, so "AAM" and unknown codes act alike. A null
     * variant throws NullPointerException at the first equals.
     */
    public void setVariant(String variant) {
        // Cleared here so that a Select press from an earlier showing cannot count for this one.
        this.selectButtonPressed = false;
        if (variant.equals("AUTO")) {
            // doClick selects the button as a user click would, and its ButtonGroup deselects the
            // other buttons in the group.
            automaticRB.doClick();
        } else if (variant.equals("SHOW")) {
            showRB.doClick();
        } else {
            // Example: "GEM" selects Always do this and then Equatorial, so readDialogState later
            // returns "GEM" again.
            selectedRB.doClick();
            if (variant.equals("GEM")) {
                selectEqRB.doClick();
            } else {
                selectAltAzRB.doClick();
            }
        }
    }

    /**
     * Restores the last saved choice from the "Variant" property before making the window visible.
     */
    public void showDialog() {
        setVariant(MasterTask.getInstance().getConfig().getProperty("Variant"));
        this.setVisible(true);
    }

    /**
     * Persists the current choice; showDialog feeds the saved code back into setVariant the next
     * time the window is shown.
     */
    private void hideDialog() {
        this.setVisible(false);
        MasterTask.getInstance().getConfig().setProperty("Variant", readDialogState());
    }

    /**
     * Releases the window's native resources; INSTANCE still refers to the same object afterwards.
     */
    public static void disposeDialog() {
        INSTANCE.dispose();
    }

    /**
     * Blocks the caller until the user acts. It returns AAM or GEM after Select, returns UNKNOWN
     * after the window is closed, and rethrows an interrupt.
     */
    public static PlusVariant getVariant() throws InterruptedException {
        return INSTANCE.getVariantInner();
    }

    private PlusVariant getVariantInner() throws InterruptedException {
        PlusVariant retval;
        final MultiViewer display = MasterTask.getInstance().getDisplay();
        MasterTask.getBasicView();
        showDialog();
        // Each call gets its own latch with a count of one, so a single countDown from either
        // handler ends the wait.
        this.visibilityLatch = new CountDownLatch(1);
        // wait until the dialog has been closed or the Select button pressed
        while (this.isVisible()) {
            try {
                // Returns once either handler counts the latch down; the loop then exits as soon
                // as the window is no longer visible.
                this.visibilityLatch.await();
            } catch (InterruptedException ex) {
                // On interrupt, the window is hidden, the failure is logged and recorded as the
                // task status, and the same exception is passed on to the caller.
                this.setVisible(false);
                display.println(Thread.currentThread().getName() + " interrupted waiting for Variant Dialog");
                MasterTask.setTaskStatus(MasterTask.StatusValues.FAILURE, null);
                throw ex;
            }
        }
        // now process the result
        if (selectButtonPressed) {
            hideDialog();
            // Only the mount group decides the result, whatever the mode button: Alt Az maps to
            // AAM, otherwise Equatorial maps to GEM.
            if (selectAltAzRB.isSelected()) {
                retval = PlusVariant.AAM;
            } else {
                retval = PlusVariant.GEM;
            }
        } else {
            // A close counts as an abort: the task is marked FAILURE and UNKNOWN is returned
            // instead of an exception being thrown.
            display.println("User aborted programming by closing Variant Dialog");
            MasterTask.setTaskStatus(MasterTask.StatusValues.FAILURE, null);
            retval = PlusVariant.UNKNOWN;
        }
        return retval;
    }
}
