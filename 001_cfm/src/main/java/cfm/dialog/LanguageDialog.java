/*
 * A Swing window that lets the user pick a script, alphabet or Asian, shown as two image panels,
 * and how the choice should apply later: automatic, always do this, or always ask. initComponents
 * builds the panels inside an absolute layout, reading the label texts from the Dialog resource
 * bundle. The Select button hides the window, sets selectButtonPressed and queues
 * SET_LANGUAGES_HIDE on the MasterTask singleton. getLanguage turns the radio button states into
 * one string, and setLanguage clicks the buttons that match such a string.
 */
package cfm.dialog;

import cfm.GuiCommand;
import cfm.MasterTask;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.LayoutStyle;
import javax.swing.border.SoftBevelBorder;

import org.netbeans.lib.awtextra.AbsoluteConstraints;
import org.netbeans.lib.awtextra.AbsoluteLayout;

public final class LanguageDialog extends JFrame {
	/**
	 * Starts false after construction and is reset to false by setLanguage; only the Select button
	 * sets it true, so it shows whether the user confirmed since the last setLanguage.
	 */
	public boolean selectButtonPressed;
	/** Creates a new instance of LanguageDialog */
	public LanguageDialog() {
		initComponents();
		selectButtonPressed = false;

		// Must run after initComponents, which sets EXIT_ON_CLOSE; in this order, closing the
		// window only hides it instead of ending the program.
		setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
	}

	// Variables declaration - do not modify
	private ButtonGroup futureSelectionBG;
	/**
	 * Holds selectAlphabetRB and selectAsianRB, so selecting one script deselects the other;
	 * futureSelectionBG does the same for showRB, selectedRB and automaticRB.
	 */
	private ButtonGroup languageBG;
	private JLabel jLabel1;
	private JLabel jLabel2;
	private JLabel jLabel3;
	private JLabel jLabel4;
	private JLabel jLabel5;
	private JLabel jLabel7;
	private JPanel jPanel1;
	private JPanel jPanel2;
	private JPanel jPanel3;
	/**
	 * These five buttons hold the state that getLanguage reads and setLanguage changes.
	 */
	public JRadioButton automaticRB;
	public JRadioButton selectAlphabetRB;
	public JRadioButton selectAsianRB;
	private JButton selectB;
	public JRadioButton selectedRB;
	public JRadioButton showRB;
	// End of variables declaration

	private void initComponents() {
		futureSelectionBG = new ButtonGroup();
		languageBG = new ButtonGroup();
		jPanel1 = new JPanel();
		jLabel1 = new JLabel();
		selectAlphabetRB = new JRadioButton();
		jPanel2 = new JPanel();
		jLabel7 = new JLabel();
		selectAsianRB = new JRadioButton();
		jLabel3 = new JLabel();
		jPanel3 = new JPanel();
		selectB = new JButton();
		showRB = new JRadioButton();
		selectedRB = new JRadioButton();
		automaticRB = new JRadioButton();
		jLabel2 = new JLabel();
		jLabel4 = new JLabel();
		jLabel5 = new JLabel();

		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		// AbsoluteConstraints take x, y, width and height, so jPanel1 at (50, 40) and jPanel2 at
		// (220, 40), each 120 by 240, sit side by side with a 50-pixel gap.
		getContentPane().setLayout(new AbsoluteLayout());

		jPanel1.setBorder(new SoftBevelBorder(0));
		jPanel1.setName("jPanel1");
		// The leading slash resolves the image from the root of the classpath rather than from
		// this class's package.
		jLabel1.setIcon(new ImageIcon(getClass().getResource(
				"/cfm/resources/graphics/Alphabet.png"))); // NOI18N
		jLabel1.setName("jLabel1");

		languageBG.add(selectAlphabetRB);
		// Alphabet is the starting script, so a new dialog reports ALPHABET unless the automatic
		// or show button is selected.
		selectAlphabetRB.setSelected(true);
		selectAlphabetRB.setName("selectAlphabetRB");

		GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
		jPanel1.setLayout(jPanel1Layout);
		jPanel1Layout.setHorizontalGroup(jPanel1Layout.createParallelGroup(
				GroupLayout.Alignment.LEADING).addGroup(
				jPanel1Layout.createSequentialGroup().addGroup(
						jPanel1Layout
								.createParallelGroup(GroupLayout.Alignment.LEADING)
								.addGroup(
										jPanel1Layout
												.createSequentialGroup()
												.addContainerGap()
												.addComponent(jLabel1))
								.addGroup(
										jPanel1Layout
												.createSequentialGroup()
												.addGap(37, 37, 37)
												.addComponent(
														selectAlphabetRB)))
						.addContainerGap(23, Short.MAX_VALUE)));
		jPanel1Layout.setVerticalGroup(jPanel1Layout.createParallelGroup(
				GroupLayout.Alignment.LEADING).addGroup(
				GroupLayout.Alignment.TRAILING,
				jPanel1Layout.createSequentialGroup().addContainerGap(10,
						Short.MAX_VALUE).addComponent(selectAlphabetRB)
						.addPreferredGap(
								LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(jLabel1).addContainerGap()));

		getContentPane().add(jPanel1,
				new AbsoluteConstraints(50, 40, 120,
						240));

		jPanel2.setBorder(new SoftBevelBorder(0));
		jPanel2.setName("jPanel2");
		jLabel7.setIcon(new ImageIcon(getClass().getResource(
				"/cfm/resources/graphics/Asian.png"))); // NOI18N
		jLabel7.setName("jLabel7");

		languageBG.add(selectAsianRB);
		selectAsianRB.setName("selectAsianRB");

		GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
		jPanel2.setLayout(jPanel2Layout);
		jPanel2Layout.setHorizontalGroup(jPanel2Layout.createParallelGroup(
				GroupLayout.Alignment.LEADING).addGroup(
				jPanel2Layout.createSequentialGroup().addGroup(
						jPanel2Layout
								.createParallelGroup(GroupLayout.Alignment.LEADING)
								.addGroup(
										jPanel2Layout.createSequentialGroup()
												.addGap(19, 19, 19).addComponent(
														jLabel7))
								.addGroup(
										jPanel2Layout.createSequentialGroup()
												.addGap(41, 41, 41).addComponent(
														selectAsianRB)))
						.addContainerGap(25, Short.MAX_VALUE)));
		jPanel2Layout.setVerticalGroup(jPanel2Layout
				.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
						jPanel2Layout.createSequentialGroup().addGap(12, 12, 12)
								.addComponent(selectAsianRB).addPreferredGap(
										LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(jLabel7).addContainerGap(62,
										Short.MAX_VALUE)));

		getContentPane().add(jPanel2,
				new AbsoluteConstraints(220, 40, 120,
						240));

		jLabel3.setFont(new Font("Tahoma", 1, 14));
		// getString throws MissingResourceException if any key used below is absent from the
		// bundle.
		ResourceBundle bundle = ResourceBundle
				.getBundle("cfm/dialog/resources/Dialog");
		jLabel3.setText(bundle.getString("SelectLanguageTitle"));
		jLabel3.setName("jLabel3");
		// A width and height of -1 make the label take its preferred size.
		getContentPane().add(jLabel3,
				new AbsoluteConstraints(20, 10, -1,
						-1));

		jPanel3.setBorder(BorderFactory.createLineBorder(new Color(0,
				0, 0)));
		jPanel3.setName("jPanel3");
		selectB.setText(bundle.getString("Select_Button_Text"));
		selectB.setName("selectB");
		// The anonymous listener only forwards the event to selectBActionPerformed.
		selectB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				selectBActionPerformed(evt);
			}
		});

		futureSelectionBG.add(showRB);
		showRB.setText(bundle.getString("Always_ask"));
		showRB.setName("showRB");

		futureSelectionBG.add(selectedRB);
		selectedRB.setText(bundle.getString("Always_do_this"));
		selectedRB.setName("selectedRB");

		futureSelectionBG.add(automaticRB);
		// Automatic is the starting choice, so getLanguage on a new dialog returns AUTO.
		automaticRB.setSelected(true);
		automaticRB.setText(bundle.getString("Automatic"));
		automaticRB.setName("automaticRB");

		jLabel2.setText(bundle.getString("Query_user"));
		jLabel2.setName("jLabel2");

		GroupLayout jPanel3Layout = new GroupLayout(jPanel3);
		jPanel3.setLayout(jPanel3Layout);
		jPanel3Layout.setHorizontalGroup(jPanel3Layout.createParallelGroup(
				GroupLayout.Alignment.LEADING).addGroup(
				jPanel3Layout.createSequentialGroup().addGroup(
						jPanel3Layout
								.createParallelGroup(GroupLayout.Alignment.LEADING)
								.addGroup(
										jPanel3Layout.createSequentialGroup()
												.addContainerGap().addComponent(
														jLabel2))
								.addGroup(
										jPanel3Layout
												.createSequentialGroup()
												.addGap(28, 28, 28)
												.addGroup(
														jPanel3Layout
																.createParallelGroup(GroupLayout.Alignment.LEADING)
																.addGroup(
																		jPanel3Layout.createSequentialGroup().addComponent(showRB).addPreferredGap(
																						LayoutStyle.ComponentPlacement.RELATED).addComponent(selectB))
																.addComponent(
																		automaticRB)
																.addComponent(
																		selectedRB))))
						.addContainerGap()));
		jPanel3Layout.setVerticalGroup(jPanel3Layout.createParallelGroup(
				GroupLayout.Alignment.LEADING).addGroup(
				jPanel3Layout
						.createSequentialGroup()
						.addGroup(
								jPanel3Layout
										.createParallelGroup(GroupLayout.Alignment.LEADING)
										.addGroup(
												jPanel3Layout
														.createSequentialGroup()
														.addGap(11, 11, 11)
														.addComponent(jLabel2)
														.addPreferredGap(
																LayoutStyle.ComponentPlacement.RELATED)
														.addComponent(
																automaticRB))
										.addGroup(
												jPanel3Layout
														.createSequentialGroup()
														.addGap(50, 50, 50)
														.addComponent(
																selectedRB)))
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(
								jPanel3Layout.createParallelGroup(
										GroupLayout.Alignment.BASELINE)
										.addComponent(showRB).addComponent(
												selectB)).addGap(42, 42, 42)));

		getContentPane().add(jPanel3,
				new AbsoluteConstraints(10, 300, 390,
						110));

		// These blank labels sit just past jPanel3's edges, at y 410 (300 + 110) and at x 406
		// (past 10 + 390), so pack leaves a margin below and to the right of it.
		jLabel4.setText("  ");
		jLabel4.setName("jLabel4");
		getContentPane().add(jLabel4,
				new AbsoluteConstraints(200, 410, 20,
						10));

		jLabel5.setText("  ");
		jLabel5.setName("jLabel5");
		getContentPane().add(jLabel5,
				new AbsoluteConstraints(406, 324, 10,
						30));

		// pack sizes the frame to the extent of the absolutely placed components.
		pack();
	}

	/**
	 * Hides the window first, then records the press, then queues the command so MasterTask
	 * handles the hide step.
	 */
	private void selectBActionPerformed(ActionEvent evt) {
		this.setVisible(false);
		selectButtonPressed = true;
		MasterTask.getInstance().add(GuiCommand.CommandList.SET_LANGUAGES_HIDE);
	}

	/**
	 * Checks are made in priority order. selectedRB is never tested: when it is chosen, the result
	 * falls through to the script, so selectedRB plus selectAsianRB gives ASIAN and selectedRB
	 * plus selectAlphabetRB gives ALPHABET.
	 */
	public String getLanguage() {
		if (automaticRB.isSelected()) {
			return "AUTO";
		}
		if (showRB.isSelected()) {
			return "SHOW";
		}
		if (selectAsianRB.isSelected()) {
			return "ASIAN";
		}
		return "ALPHABET";  // default when no other choice is selected
	}
	
	/**
	 * doClick selects each button as a user click would and fires its action listeners. AUTO and
	 * SHOW match case-sensitively, but ASIAN matches in any case, so "auto" falls into the last
	 * branch and selects selectedRB with the alphabet script. Passing null throws
	 * NullPointerException at the first equals.
	 */
	public void setLanguage(String lang) {
		// Cleared so a value loaded here is not taken as a fresh confirmation by the user.
		selectButtonPressed = false;
		// carefully carefully.  Only AUTO or SHOW, otherwise language selection
		if (lang.equals("AUTO")) {
			automaticRB.doClick();
		} else if (lang.equals("SHOW")) {
			showRB.doClick();
		} else {
			// Any value other than AUTO or SHOW means a fixed choice, so selectedRB is set first
			// and then the script; "ASIAN" therefore comes back as ASIAN from getLanguage.
			selectedRB.doClick();
			if (lang.equalsIgnoreCase("ASIAN")) {
				selectAsianRB.doClick();
			} else {
				selectAlphabetRB.doClick();
			}
		}
	}
}
