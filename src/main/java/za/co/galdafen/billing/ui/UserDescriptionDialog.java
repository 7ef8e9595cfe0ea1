/*
 * A modal dialog lets the user choose how widely a custom description alias applies to the bill's
 * medical aid: its scheme, its plan, its option, or all schemes. Four radio buttons in one
 * ButtonGroup start with none selected. Save turns the choice into a funder level (1, 2, 3 or 0)
 * and sets the alias funder id to that level's code, or null for all schemes. It then calls delete
 * with the level and either write for a new alias or, after the user confirms, update. showDialog
 * builds the dialog, centres it on the main frame and blocks while it is open.
 */
package za.co.galdafen.billing.ui;

import com.jgoodies.forms.factories.FormFactory;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.EmptyBorder;

import za.co.galdafen.billing.Bill;
import za.co.galdafen.data.UserDescriptionAlias;
import za.co.galdafen.ui.GaldaFen;

public class UserDescriptionDialog extends JDialog {
	
	/**
	 * An inner, non-static class, so dispose in its listeners closes the enclosing dialog.
	 */
	public class UserDescriptionPanel extends JPanel {
		
		UserDescriptionAlias alias;
		Bill bill;
		
		/**
		 * Starting with a single space gives the label a height when the dialog is packed, so the
		 * red message can appear later in space already reserved.
		 */
		final JLabel validLabel = new JLabel(" ");

		public UserDescriptionPanel(UserDescriptionAlias alias, Bill bill) {
			super();
			setBorder(new EmptyBorder(10,10,10,10));
			this.alias = alias;
			this.bill = bill;
			initializeComponents();
		}
		
		private void initializeComponents() {
			setLayout(new FormLayout(
					new ColumnSpec[] {
							FormFactory.MIN_COLSPEC,
							FormFactory.RELATED_GAP_COLSPEC,
							FormFactory.DEFAULT_COLSPEC,
							FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
							ColumnSpec.decode("default:grow"),
							FormFactory.RELATED_GAP_COLSPEC,
							FormFactory.DEFAULT_COLSPEC,},
					new RowSpec[] {
							FormFactory.DEFAULT_ROWSPEC,
							FormFactory.NARROW_LINE_GAP_ROWSPEC,
							FormFactory.DEFAULT_ROWSPEC,
							FormFactory.RELATED_GAP_ROWSPEC,
							FormFactory.DEFAULT_ROWSPEC,
							FormFactory.NARROW_LINE_GAP_ROWSPEC,
							FormFactory.DEFAULT_ROWSPEC,
							FormFactory.NARROW_LINE_GAP_ROWSPEC,
							FormFactory.DEFAULT_ROWSPEC,
							FormFactory.NARROW_LINE_GAP_ROWSPEC,
							FormFactory.DEFAULT_ROWSPEC,
							FormFactory.NARROW_LINE_GAP_ROWSPEC,
							FormFactory.DEFAULT_ROWSPEC,}));
			
			// FormLayout constraints read "column, row, column span, row span": radios go in
			// column 3 and their captions span columns 5 to 7 on rows 5, 7, 9 and 11.
			add(new JLabel("Save Description for:"), "1, 1, 7, 1");
			
			validLabel.setForeground(Color.RED);
			add(validLabel, "3, 3, 5, 1");
			
			// The captions walk bill to option to plan to scheme, so the bill needs a medical aid
			// option with plan and scheme before the panel is built.
			add(new JLabel(this.getScheme() + " (Scheme)"), "5, 5, 3, 1");
			final JRadioButton schemeRadio = new JRadioButton("");
			add(schemeRadio, "3, 5");
			
			add(new JLabel(this.getPlan() + " (Plan)"), "5, 7, 3, 1");

			final JRadioButton planRadio = new JRadioButton("");
			add(planRadio, "3, 7");
			
			add(new JLabel(this.getOption() + " (Option)"), "5, 9, 3, 1");
			final JRadioButton optionRadio = new JRadioButton("");
			add(optionRadio, "3, 9");
			
			add(new JLabel("All Schemes"), "5, 11, 3, 1");
			final JRadioButton allRadio = new JRadioButton("");
			add(allRadio, "3, 11");
			
			ButtonGroup funderButtons = new ButtonGroup();
			funderButtons.add(schemeRadio);
			funderButtons.add(planRadio);
			funderButtons.add(optionRadio);
			funderButtons.add(allRadio);
			
			addRadioListener(schemeRadio);
			addRadioListener(planRadio);
			addRadioListener(optionRadio);
			addRadioListener(allRadio);
			
			JPanel buttonPanel = new JPanel();
			buttonPanel.setBorder(new EmptyBorder(5,5,5,5));
			add(buttonPanel, "1, 13, 7, 1, fill, fill");
			buttonPanel.setLayout(new FormLayout(
					new ColumnSpec[] {
							FormFactory.DEFAULT_COLSPEC,
							FormFactory.RELATED_GAP_COLSPEC,
							FormFactory.MIN_COLSPEC,
							FormFactory.RELATED_GAP_COLSPEC,
							FormFactory.DEFAULT_COLSPEC,},
					new RowSpec[] {
							FormFactory.DEFAULT_ROWSPEC,}));
			
			JButton saveButton = new JButton("Save");
			buttonPanel.add(saveButton, "1, 1");
			
			JButton cancelButton = new JButton("Cancel");
			buttonPanel.add(cancelButton, "5, 1");
			
			//ACTIONS
			
			cancelButton.addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					dispose();
				}
			});
			
			saveButton.addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					// -1 marks "nothing chosen". The ifs are separate, but the ButtonGroup allows
					// at most one radio to be selected, so at most one branch runs.
					int newFunderLevel = -1;
					if(schemeRadio.isSelected()) {
						alias.setFunderid(bill.getMedicalAidOption().getPlan().getScheme().getCode());
						newFunderLevel = 1;
					} if (planRadio.isSelected()) {
						alias.setFunderid(bill.getMedicalAidOption().getPlan().getCode());
						newFunderLevel = 2;
					} if (optionRadio.isSelected()) {
						alias.setFunderid(bill.getMedicalAidOption().getCode());
						newFunderLevel = 3;
					} if (allRadio.isSelected()) {
						alias.setFunderid(null);
						newFunderLevel = 0;
					} 
					
					if(newFunderLevel > -1) {
						// A new alias is written at once. An existing one is replaced only after a
						// Yes, and in both paths delete with the chosen level runs before the
						// save.
						if(!alias.existsInDatabase()) {
							alias.delete(newFunderLevel);
							alias.write();
							dispose();
						} else {
							// A null parent shows the question without an owning window.
							// JOptionPane.OK_OPTION and YES_OPTION share the value 0, so Yes
							// passes the test below; No or closing the question leaves this dialog
							// open.
							int overwrite = JOptionPane.showConfirmDialog(null, "A custom description already exists for this code. Would you like to replace it?", "Existing descrition for code", JOptionPane.YES_NO_OPTION);
							if(overwrite == JOptionPane.OK_OPTION) {
								alias.delete(newFunderLevel);
								alias.update();
								dispose();
							} 	
						}
					} else {
						validLabel.setText("No Valid Selection");
					}
				}
			});
		}
		
		/**
		 * Any radio selection clears an earlier "No Valid Selection" message back to the blank
		 * placeholder.
		 */
		private void addRadioListener(final JRadioButton radio) {
			radio.addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					if (radio.isSelected()) {
						validLabel.setText(" ");
					}
				}
			});
		}
		
		private String getDescription() {
			return alias.getDescription() == null ? "" : alias.getDescription();
		}
		
		private String getScheme() {
			return bill.getMedicalAidOption().getPlan().getScheme().getName();
		}
		
		private String getPlan() {
			return bill.getMedicalAidOption().getPlan().getName();
		}
		
		private String getOption() {
			return bill.getMedicalAidOption().getName();
		}
	}
	
	public UserDescriptionDialog(UserDescriptionAlias alias, Bill bill) {
		super(GaldaFen.getMainFrame(), true);
		setResizable(false);
		UserDescriptionPanel panel = new UserDescriptionPanel(alias, bill);
		getContentPane().add(panel);
		pack();
		// Positions the dialog against its owner; showDialog then replaces this with its own
		// centring.
		setLocationRelativeTo(this.getParent());
	}
	
	public static final void showDialog(UserDescriptionAlias alias, Bill bill) {
		UserDescriptionDialog dialog = new UserDescriptionDialog(alias, bill);
		Rectangle mainBounds = GaldaFen.getMainFrame().getBounds();
		Point location = new Point();
		// Centres on the main frame. With a frame at x 100 and width 800 and a dialog width of
		// 300: 100 + 400 - 150 = 350.
		location.x = mainBounds.x + (mainBounds.width >>> 1) - (dialog.getWidth() >> 1);
		location.y = mainBounds.y + (mainBounds.height >>> 1) - (dialog.getHeight() >> 1);
		dialog.setLocation(location);
		dialog.setVisible(true);
	}
}
