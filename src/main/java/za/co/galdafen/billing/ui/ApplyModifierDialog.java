/*
 * Collects the settings needed to apply a billing modifier, in a modal dialog over the main frame.
 * The dialog builds its components lazily through getter methods. The modifier's flags decide
 * which parameter sections appear: team member, start and end time, and weight, height and BMI. A
 * tickable procedure table appears only when more than one item is offered. The OK button
 * validates the team member, then the duration, then the BMI, stops at the first failure, and
 * otherwise builds the parameter map, stores the selection, clears the cancelled flag and
 * disposes. The caller reads cancelled(), getSelection() and getParameters() once the modal dialog
 * returns.
 */
package za.co.galdafen.billing.ui;

import com.jgoodies.validation.view.ValidationComponentUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumnModel;

import org.jdesktop.swingx.JXHeader;
import org.jdesktop.swingx.JXPanel;

import za.co.galdafen.billing.Bill;
import za.co.galdafen.billing.ModifiableBillItem;
import za.co.galdafen.billing.Modifier;
import za.co.galdafen.billing.ProcedureBillItem;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.components.DateTextField;
import za.co.galdafen.oaf.components.EditingTable;
import za.co.galdafen.oaf.components.ValueLabel;
import za.co.galdafen.oaf.components.text.DecimalDocument;
import za.co.galdafen.oaf.components.text.UppercaseDocument;
import za.co.galdafen.oaf.layout.ButtonAreaLayout;
import za.co.galdafen.oaf.layout.VerticalLayout;
import za.co.galdafen.practice.ReferringDoctor;
import za.co.galdafen.practice.ui.ReferringDoctorDialog;
import za.co.galdafen.practice.ui.ReferringDoctorLookup;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.utils.Copyright;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.validation.ValidationUtils;

/**
 * A dialog window that is used to allow the user ot choose one or more procedures (if modifier can be applied to more
 * than one procedure), and other modifier parameters that might be required if the modifier has any.
 */
@Copyright("2007 Northwind Health Systems")
public class ApplyModifierDialog extends JDialog {
	/**
	 * The action map key of the edit function key.
	 */
	private final static String EDIT_ACTION = "edit";

	/**
	 * A private inner class for presenting a list of apply-able procedure items to the user.
	 */
	private final static class ProcedureTableModel extends AbstractTableModel {
		// Index constants for the table columns
		private final static int COLUMN_SELECT = 0;
		private final static int COLUMN_CODE = 1;
		private final static int COLUMN_DESCRIPTION = 2;

		/**
		 * The order of these headers must match the COLUMN_ index constants; the tick-box column
		 * has a blank header.
		 */
		private final static String[] colNames = {
			" ", "Code", "Description"};

		/**
		 * Flags that indicate if the corresponding item in <code>modifiables</code> is selected.
		 */
		private boolean[] selected;

		/**
		 * The real items.
		 */
		private transient ProcedureBillItem[] modifiables;
		/**
		 * Decides whether ticking is exclusive; a null modifier is treated as allowing several
		 * ticked rows.
		 */
		private transient Modifier modifier;

		/**
		 * Creates a new table model from a list of items.
		 *
		 * @param items the items to store in the table.
		 */
		public ProcedureTableModel(Modifier modifier, ProcedureBillItem[] items) {
			// The array is copied, so replacing entries in the caller's array later does not
			// change the rows; the item objects themselves are shared.
			modifiables = new ProcedureBillItem[items.length];
			System.arraycopy(items, 0, modifiables, 0, items.length);

			this.modifier = modifier;
			selected = new boolean[items.length];
			// A multi-item modifier starts with every row ticked; a single-item modifier starts
			// with none ticked, so the user must pick one. With 3 items and a single modifier the
			// flags start as [false, false, false].
			if (modifier == null || !modifier.isSingle()) {
				Arrays.fill(selected, true);
			} else {
				Arrays.fill(selected, false);
			}
		}

		@Override
		public int getRowCount() {
			return modifiables.length;
		}

		@Override
		public int getColumnCount() {
			return colNames.length;
		}

		/**
		 * Returns the selection flag boxed as a Boolean, matching getColumnClass so that JTable
		 * renders it as a check box; unknown columns give null.
		 */
		@Override
		public Object getValueAt(int row, int column) {
			switch (column) {
				case COLUMN_SELECT:
					return selected[row];
				case COLUMN_CODE:
					return modifiables[row].getCode();
				case COLUMN_DESCRIPTION:
					return modifiables[row].getDescription();
			}
			return null;
		}

		@Override
		public Class<?> getColumnClass(int columnIndex) {
			switch (columnIndex) {
				case COLUMN_SELECT:
					return Boolean.class;
				case COLUMN_CODE:
				case COLUMN_DESCRIPTION:
					return String.class;
				default:
					return super.getColumnClass(columnIndex);
			}
		}

		@Override
		public String getColumnName(int column) {
			return colNames[column];
		}

		@Override
		public boolean isCellEditable(int row, int column) {
			return column == COLUMN_SELECT;
		}

		/**
		 * Only the tick column is stored, and null values are ignored.
		 */
		@Override
		public void setValueAt(Object value, int row, int column) {
			if (column == COLUMN_SELECT && value != null) {
				// For a single modifier, ticking a row first clears all flags, which gives
				// radio-button behaviour: [true, false, false] with row 2 ticked becomes [false,
				// false, true]. Unticking does not clear the others, so zero ticked rows are
				// possible.
				if ((modifier != null && modifier.isSingle()) && (Boolean) value) {
					Arrays.fill(selected, false);
				}

				selected[row] = (Boolean) value;
				fireTableRowsUpdated(row, row);
			}
		}

		/**
		 * Returns the user apply-able items. That is all those that have been selected by the user.
		 *
		 * @return Returns the user selection.
		 */
		public ProcedureBillItem[] getSelectedItems() {
			// The result is never null: it is an empty array when nothing is ticked, and otherwise
			// holds the ticked items in row order.
			ProcedureBillItem[] result = null;

			ArrayList<ProcedureBillItem> selection = new ArrayList<ProcedureBillItem>(5);

			for (int i = 0; i < selected.length; i++) {
				if (selected[i]) {
					selection.add(modifiables[i]);
				}
			}

			result = selection.toArray(new ProcedureBillItem[selection.size()]);

			return result;
		}
	}

	/**
	 * The real modifier.
	 */
	private Modifier modifier;
	/**
	 * True if the operation has been cancelled, false otherwise.
	 */
	private boolean cancelled = true;
	/**
	 * The main container panel
	 */
	private JXPanel mainPanel;
	/**
	 * These components are created only by the section that uses them, so fields of sections the
	 * modifier does not need stay null.
	 */
	private JXPanel parmsPanel;
	private JScrollPane scrollPane;
	private JPanel buttonPanel;
	private JButton okButton;
	private JButton cancelButton;
	private EditingTable selectionTable;
	private ProcedureTableModel tableModel;
	private JLabel memberLabel;
	private JTextField teamMemberField;
	private ValueLabel memberPrNoField;
	private JLabel startLabel;
	private DateTextField startField;
	private JLabel endLabel;
	private DateTextField endField;
	private JLabel weightLabel;
	private JTextField weightField;
	private JLabel heightLabel;
	private JTextField heightField;
	private JLabel bodyMassLabel;

	/**
	 * It may be null when the BMI section was not built, which is why calcBMI checks it before
	 * writing.
	 */
	private ValueLabel bodyMassField;
	/**
	 * A list of all the billable items
	 */
	private ProcedureBillItem[] modifiables = null;
	/**
	 * The selected items.
	 */
	private ProcedureBillItem[] selection = null;
	/**
	 * The modifier parameters entered by the user.
	 */
	private Modifier.ParameterMap parameters = null;

	/**
	 * When set, the next refresh reloads the team member lookup list and clears the flag again.
	 */
	boolean isNew = false;

	/**
	 * It is attached to the team member field in getTeamMemberField and stays null until then.
	 */
	private ReferringDoctorLookup refDrLookup;
	/**
	 * The selected team member.
	 */
	private ReferringDoctor refDr;

	/**
	 * Indicates the duration start time.
	 */
	private Date startTime = null;

	/**
	 * Indicates the duration end time.
	 */
	private Date endTime = null;
	/**
	 * Indicates the body mass weight parameter.
	 */
	private double weight = 0.0;
	/**
	 * Indicates the body mass height parameter.
	 */
	private double height = 0.0;
	/**
	 * Indicates the body mass b.m.i parameter.
	 */
	private double bmi = 0.0;

	/**
	 * The edit function key action.
	 */
	private final Action editRefDrAction = new EditRefDrAction();
	/**
	 * The centre panel;
	 */
	private JPanel centerPanel = null;

	/**
	 * The header panel of the dialog
	 */
	private JXHeader headerPanel = null;

	/**
	 * Creates a new <code>ApplyModifierDialog</code> with the specified modifier and list of modifyable items.
	 * If the user cancels the operation the <code>cancelled()</code> method will return <code>true</code>.
	 * After the dialog has been disposed it is the responsibility of the caller to read the user selection.
	 *
	 *
	 * @param modifier the modifier to be applied.
	 * @param parent the parent bill to which the modifier will be applied.
	 * @param items the list of items that the modifier can be applied to.
	 */
	public ApplyModifierDialog(Modifier modifier, Bill parent, ProcedureBillItem[] items) {
		// The dialog is modal, so setVisible(true) blocks the caller until the dialog is disposed.
		super(GaldaFen.getMainFrame(), true);
		this.modifier = modifier;

		if (items != null) {
			modifiables = new ProcedureBillItem[items.length];
			System.arraycopy(items, 0, modifiables, 0, items.length);
		}

		// This must run after modifiables is assigned, because the item count decides whether the
		// table is shown and how tall the minimum size is.
		initialize();
		invalidate();
		pack();

		setLocationRelativeTo(getOwner());

		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
			}
		});
	}

	private void initialize() {
		setResizable(true);
		setTitle("Apply Modifier");
		setContentPane(getMainPanel());
		setMinimumSize(new Dimension(460, 200));

		// More than one item adds the procedure table, so the dialog needs a taller minimum size.
		if (modifiables.length > 1) {
			setMinimumSize(new Dimension(460, 360));
		}
	}

	/**
	 * Each get method builds its component on the first call and returns the same instance
	 * afterwards.
	 */
	private JPanel getMainPanel() {
		if (mainPanel == null) {
			BorderLayout layout = new BorderLayout();
			layout.setVgap(3);

			mainPanel = new JXPanel();
			mainPanel.setLayout(layout);
			mainPanel.add(getHeaderPanel(), BorderLayout.NORTH);
			mainPanel.add(getCenterPanel(), BorderLayout.CENTER);
			mainPanel.add(getButtonPanel(), BorderLayout.SOUTH);
		}

		return mainPanel;
	}

	/**
	 * VerticalLayout stacks the parameter sections and then, when there are several items, the
	 * selection table beneath them.
	 */
	private JPanel getCenterPanel() {
		if (centerPanel == null) {
			centerPanel = new JPanel();
			centerPanel.setLayout(new VerticalLayout());
			centerPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
			centerPanel.add(getParmsPanel());

			if (modifiables.length > 1) {
				centerPanel.add(getScrollPane());
			}
		}

		return centerPanel;
	}

	private JXHeader getHeaderPanel() {
		if (headerPanel == null) {
			headerPanel = new JXHeader();
			// This dereferences the modifier, so the dialog cannot be built with a null modifier.
			headerPanel.setTitle("Modifier Settings " + modifier.getCode() + " " + modifier.getDescription());
			// The description starts empty so that addInstruction does not put a line break before
			// the first instruction.
			headerPanel.setDescription("");
		}

		return headerPanel;
	}

	private JPanel getParmsPanel() {
		if (parmsPanel == null) {
			parmsPanel = new JXPanel();
			parmsPanel.setLayout(new VerticalLayout());

			// The three flags are checked independently, so one modifier can show several
			// sections. Their panels and instruction lines are added in this order.
			if (modifier.isThirdPartyModifier()) {
				addThirdPartyFields();
			}

			if (modifier.hasDuration()) {
				addDurationFields();
			}

			if (modifier.isBodyMassIndex()) {
				addBMIFields();
			}
		}

		return parmsPanel;
	}

	/**
	 * Builds a single row holding Start and End time fields, each in HH:mm format, with their
	 * labels.
	 */
	private void addDurationFields() {
		addInstruction("Enter the Start and End Time.");
		JPanel panel = new JPanel();
		panel.setLayout(new GridBagLayout());

		GridBagConstraints gridBagConstraints_14 = new GridBagConstraints();
		gridBagConstraints_14.gridx = 0;
		gridBagConstraints_14.insets = new Insets(3, 0, 0, 2);
		gridBagConstraints_14.anchor = GridBagConstraints.EAST;
		gridBagConstraints_14.gridy = 2;
		startLabel = new JLabel();
		startLabel.setText("Start");
		panel.add(startLabel, gridBagConstraints_14);

		GridBagConstraints gridBagConstraints_15 = new GridBagConstraints();
		gridBagConstraints_15.fill = GridBagConstraints.NONE;
		gridBagConstraints_15.gridy = 2;
		gridBagConstraints_15.anchor = GridBagConstraints.WEST;
		gridBagConstraints_15.insets = new Insets(3, 0, 0, 3);
		gridBagConstraints_15.gridx = 1;
		panel.add(getStartField(), gridBagConstraints_15);

		GridBagConstraints gridBagConstraints_11 = new GridBagConstraints();
		gridBagConstraints_11.gridx = 2;
		gridBagConstraints_11.insets = new Insets(3, 0, 0, 2);
		gridBagConstraints_11.anchor = GridBagConstraints.EAST;
		gridBagConstraints_11.gridy = 2;
		endLabel = new JLabel();
		endLabel.setText("End");
		panel.add(endLabel, gridBagConstraints_11);

		GridBagConstraints gridBagConstraints_12 = new GridBagConstraints();
		gridBagConstraints_12.fill = GridBagConstraints.NONE;
		gridBagConstraints_12.gridy = 2;
		gridBagConstraints_12.anchor = GridBagConstraints.WEST;
		gridBagConstraints_12.insets = new Insets(3, 0, 0, 0);
		gridBagConstraints_12.gridx = 3;
		panel.add(getEndField(), gridBagConstraints_12);

		// The preferred width of 0 leaves the width to the parent layout, while the row height is
		// fixed at 80 pixels.
		panel.setPreferredSize(new Dimension(0, 80));
		parmsPanel.add(panel);
	}

	/**
	 * Builds the team member row: a name field with a lookup list attached, and a read-only label
	 * that shows the chosen member's practice number.
	 */
	private void addThirdPartyFields() {
		addInstruction("Select an Assistant / Team Member.");
		JPanel panel = new JPanel();
		panel.setLayout(new GridBagLayout());

		GridBagConstraints gridBagConstraints18 = new GridBagConstraints();
		gridBagConstraints18.gridx = 0;
		gridBagConstraints18.gridy = 0;
		gridBagConstraints18.gridwidth = 5;
		gridBagConstraints18.insets.top = 0;
		gridBagConstraints18.fill = GridBagConstraints.BOTH;
		gridBagConstraints18.anchor = GridBagConstraints.CENTER;

		GridBagConstraints gridBagConstraints11 = new GridBagConstraints();
		gridBagConstraints11.insets = new Insets(0, 0, 0, 2);
		gridBagConstraints11.gridy = 1;
		gridBagConstraints11.insets.top = 5;
		memberLabel = new JLabel();
		memberLabel.setText("Team Member");
		panel.add(memberLabel, gridBagConstraints11);

		GridBagConstraints gridBagConstraints12 = new GridBagConstraints();
		gridBagConstraints12.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints12.gridy = 1;
		gridBagConstraints12.weightx = 1.0;
		gridBagConstraints12.gridwidth = 3;
		gridBagConstraints12.gridx = 1;
		gridBagConstraints12.insets.top = 5;

		panel.add(getTeamMemberField(), gridBagConstraints12);

		GridBagConstraints gridBagConstraints13 = new GridBagConstraints();
		gridBagConstraints13.gridx = 4;
		gridBagConstraints13.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints13.fill = GridBagConstraints.VERTICAL;
		gridBagConstraints13.insets = new Insets(0, 3, 0, 0);
		gridBagConstraints13.gridy = 1;
		gridBagConstraints13.insets.top = 5;
		memberPrNoField = new ValueLabel();
		memberPrNoField.setColumns(12);
		memberPrNoField.setHorizontalAlignment(SwingConstants.CENTER);

		panel.add(memberPrNoField, gridBagConstraints13);

		parmsPanel.add(panel);
	}

	/**
	 * Builds the labels in grid row 0 and the inputs in grid row 1. The third column is a
	 * read-only label that calcBMI fills in.
	 */
	private void addBMIFields() {
		addInstruction("Enter the Height and Weight of the Patient at the time of the Procedure.");
		JPanel panel = new JPanel();
		panel.setLayout(new GridBagLayout());

		GridBagConstraints gridBagConstraints16 = new GridBagConstraints();
		gridBagConstraints16.gridx = 0;
		gridBagConstraints16.gridy = 0;
		gridBagConstraints16.insets = new Insets(3, 0, 0, 2);
		gridBagConstraints16.anchor = GridBagConstraints.CENTER;

		weightLabel = new JLabel();
		weightLabel.setText("Weight (Kg)");
		panel.add(weightLabel, gridBagConstraints16);

		GridBagConstraints gridBagConstraints17 = new GridBagConstraints();
		gridBagConstraints17.gridx = 1;
		gridBagConstraints17.gridy = 0;
		gridBagConstraints17.insets = new Insets(3, 3, 3, 3);
		gridBagConstraints17.anchor = GridBagConstraints.CENTER;
		heightLabel = new JLabel();
		heightLabel.setText("Height (m)");
		panel.add(heightLabel, gridBagConstraints17);

		GridBagConstraints gridBagConstraints18 = new GridBagConstraints();
		gridBagConstraints18.gridx = 2;
		gridBagConstraints18.gridy = 0;
		gridBagConstraints18.insets = new Insets(3, 3, 3, 3);
		gridBagConstraints18.anchor = GridBagConstraints.CENTER;
		bodyMassLabel = new JLabel();
		bodyMassLabel.setText("B.M.I.");

		panel.add(bodyMassLabel, gridBagConstraints18);

		GridBagConstraints gridBagConstraints13 = new GridBagConstraints();
		gridBagConstraints13.gridx = 0;
		gridBagConstraints13.gridy = 1;
		gridBagConstraints13.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints13.anchor = GridBagConstraints.WEST;
		gridBagConstraints13.insets = new Insets(0, 3, 3, 3);
		panel.add(getWeightField(), gridBagConstraints13);

		GridBagConstraints gridBagConstraints14 = new GridBagConstraints();
		gridBagConstraints14.gridy = 1;
		gridBagConstraints14.gridx = 1;
		gridBagConstraints14.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints14.anchor = GridBagConstraints.WEST;
		gridBagConstraints14.insets = new Insets(0, 3, 3, 3);

		panel.add(getHeightField(), gridBagConstraints14);

		GridBagConstraints gridBagConstraints15 = new GridBagConstraints();
		gridBagConstraints15.gridx = 2;
		gridBagConstraints15.gridy = 1;
		gridBagConstraints15.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints15.anchor = GridBagConstraints.WEST;
		gridBagConstraints15.insets = new Insets(0, 3, 3, 3);

		panel.add(getBodyMassField(), gridBagConstraints15);

		panel.setPreferredSize(new Dimension(350, 80));
		parmsPanel.add(panel);
	}

	/**
	 * Appends one line to the header description. For example, "Enter the Start and End Time."
	 * followed by "Select the Procedures..." becomes the two lines joined by a newline.
	 */
	private void addInstruction(String instruction) {
		StringBuilder builder = new StringBuilder(getHeaderPanel().getDescription());
		if (builder.length() > 0) {
			builder.append('\n');
		}

		builder.append(instruction);
		getHeaderPanel().setDescription(builder.toString());
	}

	private JScrollPane getScrollPane() {
		if (scrollPane == null) {
			// The instruction is added inside the lazy block, so it is appended only once even if
			// the getter is called again.
			addInstruction("Select the Procedures that the Modifier applies to.");

			scrollPane = new JScrollPane();
			scrollPane.setViewportView(getSelectionTable());
		}

		return scrollPane;
	}

	private JPanel getButtonPanel() {
		if (buttonPanel == null) {
			buttonPanel = new JPanel();
			buttonPanel.setLayout(new ButtonAreaLayout());
			buttonPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

			buttonPanel.add(getOkButton(), null);
			buttonPanel.add(getCancelButton(), null);
		}

		return buttonPanel;
	}

	private JButton getOkButton() {
		if (okButton == null) {
			okButton = new JButton();
			okButton.setText("Ok");
			okButton.setMnemonic(KeyEvent.VK_O);
			okButton.setVerifyInputWhenFocusTarget(true);
			// F2 is bound here as well, so pressing F2 while the OK button has focus opens the
			// team member editor.
			okButton.getActionMap().put(EDIT_ACTION, editRefDrAction);
			okButton.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0), EDIT_ACTION);
			okButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					okButtonActionPerformed();
				}
			});
		}

		return okButton;
	}

	/**
	 * Creates the modifier parameters from the model.
	 *
	 * @return the modifier parameters.
	 */
	private Modifier.ParameterMap createParameters() {
		// The same map instance is reused and cleared, so a repeated call does not keep keys from
		// an earlier call.
		if (parameters == null) {
			parameters = new Modifier.ParameterMap();
		} else {
			parameters.clear();
		}

		if (modifier.isThirdPartyModifier()) {
			// This is stored even when refDr is null.
			parameters.put(Modifier.Parameter.THIRD_PARTY, refDr);
		}

		if (modifier.hasDuration()) {
			// Re-reads both times from the fields, so the values reflect what is on screen at the
			// moment OK is pressed.
			updateDurationModel();

			int durationMins = 0;

			if (endTime != null && startTime != null) {
				// An end time earlier than the start time is moved one day later. For a start of
				// 23:00 and an end of 01:00, the end becomes the next day's 01:00, giving 120
				// minutes. The shifted date replaces endTime and is stored as END_TIME.
				if (endTime.before(startTime)) {
					// an end time before the start time falls on the next day.
					// this may only work for time spans of less than 24 hours.
					Calendar cal = Calendar.getInstance();
					cal.setTime(endTime);
					cal.add(Calendar.DATE, 1);
					endTime = cal.getTime();
				}
				// Milliseconds are divided by 60000 with integer division, so any leftover seconds
				// are dropped. If either time is null, the duration stays 0.
				durationMins = (int) ((endTime.getTime() - startTime.getTime()) / 60000);
			}

			parameters.put(Modifier.Parameter.START_TIME, startTime);
			parameters.put(Modifier.Parameter.END_TIME, endTime);
			parameters.put(Modifier.Parameter.DURATION, durationMins);
		}

		if (modifier.isBodyMassIndex()) {
			// A NaN value means the text could not be parsed, and its key is left out of the map.
			if (!Double.isNaN(weight)) parameters.put(Modifier.Parameter.WEIGHT, weight);
			if (!Double.isNaN(height)) parameters.put(Modifier.Parameter.HEIGHT, height);
			if (!Double.isNaN(bmi)) parameters.put(Modifier.Parameter.BMI, bmi);
		}

		return parameters;
	}

	/**
	 * Computes BMI as weight divided by height squared: 100 kg at 1.6 m gives 100 / 2.56 = 39.06.
	 * A height of 0 gives infinity. When either input is NaN, bmi becomes NaN and the displayed
	 * value is left unchanged.
	 */
	private void calcBMI() {
		if ((Double.isNaN(weight)) || (Double.isNaN(height))) {
			bmi = Double.NaN;
		} else {
			bmi = (weight / (height * height));
			if (bodyMassField != null) {
				bodyMassField.setText(Utils.doubleToDecimalString(bmi));
			}
		}
	}

	/**
	 * The cancelled flag is already true by default, so closing the window any way other than OK
	 * also reports the dialog as cancelled.
	 */
	private JButton getCancelButton() {
		if (cancelButton == null) {
			cancelButton = new JButton();
			cancelButton.setText("Cancel");
			cancelButton.setMnemonic(KeyEvent.VK_C);
			cancelButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					cancelled = true;
					dispose();
				}
			});
		}

		return cancelButton;
	}

	/**
	 * The preferred column widths of 30, 50 and 320 add up to the 400-pixel viewport width, and
	 * resizing and reordering are switched off so the column indexes stay fixed.
	 */
	private JTable getSelectionTable() {
		if (selectionTable == null) {
			selectionTable = new EditingTable();
			selectionTable.setPreferredScrollableViewportSize(new Dimension(400, 200));
			selectionTable.setModel(getTableModel());
			selectionTable.getTableHeader().setResizingAllowed(false);
			selectionTable.getTableHeader().setReorderingAllowed(false);
			TableColumnModel columns = selectionTable.getColumnModel();
			columns.setColumnSelectionAllowed(false);
			columns.getColumn(ProcedureTableModel.COLUMN_SELECT).setPreferredWidth(30);
			columns.getColumn(ProcedureTableModel.COLUMN_CODE).setPreferredWidth(50);
			columns.getColumn(ProcedureTableModel.COLUMN_DESCRIPTION).setPreferredWidth(320);
		}

		return selectionTable;
	}

	/**
	 * It is built only through getSelectionTable, which runs only with more than one item. With a
	 * single item, tableModel stays null.
	 */
	private ProcedureTableModel getTableModel() {
		if (tableModel == null) {
			tableModel = new ProcedureTableModel(modifier, modifiables);
		}

		return tableModel;
	}

	/**
	 * Sets up the team member field: F2 opens the editor, caret moves re-read the lookup
	 * selection, and a lookup list is attached.
	 */
	private JTextField getTeamMemberField() {
		if (teamMemberField == null) {
			teamMemberField = new JTextField(20);
			teamMemberField.setDocument(new UppercaseDocument());

			teamMemberField.getActionMap().put(EDIT_ACTION, editRefDrAction);

			teamMemberField.addCaretListener(new CaretListener() {
				@Override
				public void caretUpdate(CaretEvent e) {
					// The caret listener is registered before attachLookup assigns refDrLookup, so
					// any caret event that fires in between must skip the update.
					if (refDrLookup != null) {
						updateThirdPartyModel();
					}
				}
			});

			teamMemberField.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0), EDIT_ACTION);
			ValidationComponentUtils.setInputHint(teamMemberField, "<html>Press <b>F2</b> to <u><b>edit<b></u> or create <b><u>new</u></b> Assistant / Team Member</html>");

			refDrLookup = ReferringDoctorLookup.attachLookup(teamMemberField, 0, 0, 320, 150);
			refDrLookup.setColumnWidth(0, 150);
		}

		return teamMemberField;
	}

	private DateTextField getStartField() {
		if (startField == null) {
			startField = new DateTextField("HH:mm");
		}

		return startField;
	}

	private DateTextField getEndField() {
		if (endField == null) {
			endField = new DateTextField("HH:mm");
		}

		return endField;
	}

	private JTextField getWeightField() {
		if (weightField == null) {
			weightField = new JTextField(7);
			weightField.setHorizontalAlignment(SwingConstants.RIGHT);
			weightField.setDocument(new DecimalDocument(999.99d));

			// The verifier runs when focus tries to leave the field. It always returns true here,
			// so it never holds focus; it only parses the text and recalculates BMI.
			weightField.setInputVerifier(new InputVerifier() {
				@Override
				public boolean verify(JComponent input) {
					return validateWeight(false);
				}
			});
		}

		return weightField;
	}

	private JTextField getHeightField() {
		if (heightField == null) {
			heightField = new JTextField(7);
			heightField.setHorizontalAlignment(SwingConstants.RIGHT);
			heightField.setDocument(new DecimalDocument(99.99d));

			heightField.setInputVerifier(new InputVerifier() {
				@Override
				public boolean verify(JComponent input) {
					return validateheight(false);
				}
			});
		}

		return heightField;
	}

	private ValueLabel getBodyMassField() {
		if (bodyMassField == null) {
			bodyMassField = new ValueLabel();
			bodyMassField.setColumns(7);
			bodyMassField.setHorizontalAlignment(SwingConstants.RIGHT);
			bodyMassField.setText(Utils.doubleToDecimalString(0d));
		}

		return bodyMassField;
	}

    /**
     * When focusFirst is true, empty text is reported and focus returns to the field. Otherwise
     * only non-empty text is parsed, and empty text keeps the previous weight. The same rules
     * apply to validateheight.
     */
    private boolean validateWeight(boolean focusFirst) {
    	String weightStr = weightField.getText().trim();
    	if (focusFirst && weightStr.length() == 0) {
			Application.showValidationError("Patients weight in kilograms is required");
			weightField.requestFocus();
			return false;
		} else if (weightStr.length() > 0) {
			weight = Double.parseDouble(weightStr);
			calcBMI();
		}

    	return true;
    }

    private boolean validateheight(boolean focusFirst) {
    	String hgtStr = heightField.getText().trim();
    	if (focusFirst && hgtStr.length() == 0) {
			Application.showValidationError("Patients Height in Metres required");
			heightField.requestFocus();
			return false;
		} else if (hgtStr.length() > 0){
			height = Double.parseDouble(hgtStr);
			calcBMI();
		}

    	return true;
    }

	/**
	 * Stays null until OK passes validation, so it is null after a cancel.
	 */
	public Modifier.ParameterMap getParameters() {
		return parameters;
	}

	/**
	 * Returns the selection for the dialog. If no selection was made, this method returns the single offered item
	 * when there is only one, otherwise <code>null</code>.
	 *
	 * @return the user selection or <code>null</code>
	 * @see cancelled()
	 */
	public ProcedureBillItem[] getSelection() {
		// Before OK, or after a cancel, this still returns the item array itself (not a copy) when
		// exactly one item was offered. After OK, it returns a fresh copy of the stored selection.
		if (selection == null) {
			return modifiables.length == 1 ? modifiables : null;
		} else {
			ProcedureBillItem[] result = new ProcedureBillItem[selection.length];
			System.arraycopy(selection, 0, result, 0, selection.length);
			return result;
		}
	}
	/**
	 * Indicates if the user cancelled the operations.
	 *
	 * @return <code>true</code> if the operations were cancelled, <code>false</code> if not.
	 */
	public boolean cancelled() {
		return cancelled;
	}

	/**
	 * Pushes the model back into the visible fields: it reloads the lookup if needed, reselects
	 * refDr and rewrites the BMI texts from the stored numbers.
	 */
	protected void refresh() {
		refreshLookup();
		if (modifier.isThirdPartyModifier()) {
			refDrLookup.select(refDr);
			if (refDr != null) {
				teamMemberField.setText(refDr.getDisplayName());
				memberPrNoField.setText(refDr.getPracticeNo());
			}
		}

		if (modifier.isBodyMassIndex()) {
			heightField.setText(Utils.doubleToString(height));
			weightField.setText(Utils.doubleToString(weight));
			bodyMassField.setText(Utils.doubleToString(bmi));
		}
	}

	private void refreshLookup() {
		//invalidate lookup list that is attached to name field.
		if (isNew) {
			refDrLookup.reload();
			isNew = false;
		}
	}

	/**
	 * Synchronises the model with the current values of the text fields.
	 */
	public void updateModelFromFields() {
		// A blank team member name clears the member and its practice number, and in that case the
		// duration and BMI models are not updated either.
		if (modifier.isThirdPartyModifier() && ValidationUtils.isBlank(teamMemberField.getText())) {
			refDr = null;
			memberPrNoField.setText("");
		} else {
			if (modifier.hasDuration()) {
				updateDurationModel();
			}

			if (modifier.isThirdPartyModifier()) {
				updateThirdPartyModel();
			}

			if (modifier.isBodyMassIndex()) {
				updateBodyMassModel();
			}
		}
	}

	/**
	 * validateDuration treats a null date from either field as a missing entry.
	 */
	private void updateDurationModel() {
		startTime = startField.getDate();
		endTime = endField.getDate();
	}

	/**
	 * Unparsable text becomes NaN rather than throwing, and validateBMI later reports it.
	 */
	private void updateBodyMassModel() {
		try {
			height = Utils.stringToDouble(heightField.getText());
		} catch (ParseException e) {
			height = Double.NaN;
		}

		try {
			weight = Utils.stringToDouble(weightField.getText());
		} catch (ParseException e) {
			weight = Double.NaN;
		}

		calcBMI();
	}

	/**
	 * When the lookup has no doctor at the selected index, refDr becomes null but the practice
	 * number label keeps its previous text.
	 */
	private void updateThirdPartyModel() {
		refDr = refDrLookup.getDoctor(refDrLookup.getSelectedIndex());
		if (refDr != null) {
			memberPrNoField.setText(refDr.getPracticeNo());
		}
	}

	/**
	 * With one item there is no table, and tableModel is null, so that item is returned directly.
	 */
	private ModifiableBillItem[] getSeletedItems() {
		return modifiables.length == 1 ? modifiables : tableModel.getSelectedItems();
	}

	/**
	 * Both times are required, and focus moves to the first one that is missing.
	 */
	private boolean validateDuration() {
		if (modifier.hasDuration()) {
			updateDurationModel();

			if (startTime == null) {
				Application.showValidationError("a start time must be entered");
				startField.requestFocus();
				return false;
			}

			if (endTime == null) {
				Application.showValidationError("an end time must be entered");
				endField.requestFocus();
				return false;
			}
		}

		return true;
	}

	/**
	 * The checks run in order: weight, height, then BMI as NaN, then infinite, then below 35. For
	 * example, 80 kg at 1.75 m gives 26.1 and is rejected, while 110 kg at 1.75 m gives 35.9 and
	 * passes. When both entries are 0, 0/0 gives NaN.
	 */
	private boolean validateBMI() {
		if (modifier.isBodyMassIndex()) {
			updateBodyMassModel();

			if (Double.isNaN(weight)) {
				Application.showValidationError("a valid weight must be entered");
				weightField.requestFocus();
				return false;
			}

			if (Double.isNaN(height)) {
				Application.showValidationError("a valid height must be entered");
				heightField.requestFocus();
				return false;
			}

			if (Double.isNaN(bmi)) {
				Application.showValidationError("a valid bmi must be entered");
				weightField.requestFocus();
				return false;
			}

			if (Double.isInfinite(bmi)) {
				Application.showValidationError("The patients bmi must be less than infinity");
				heightField.requestFocus();
				return false;

			}

			if (bmi < 35d) {
				Application.showValidationError("The <b>B.M.I</b> entered is <b>less</b> than <b>35</B>");
				heightField.requestFocus();
				return false;
			}
		}

		return true;
	}

	/**
	 * Returns true when there is no team member section. If the typed name equals the name of the
	 * doctor selected in the lookup, that doctor is used. If neither that doctor nor the current
	 * refDr has this name, a new doctor with the name is opened in chooseReferringDoctor and false
	 * keeps the dialog open.
	 */
	private boolean validateRefDrName(boolean focusFirst) {
		if (teamMemberField == null) {
			return true;
		}

		String name = teamMemberField.getText();

		if (name != null) {
			name = name.trim();
		}

		ReferringDoctor doc = refDrLookup.getDoctor(refDrLookup.getSelectedIndex());

		// Because && binds tighter than ||, an empty name is reported only when focusFirst is
		// true. An empty name without focusFirst falls through and clears refDr.
		if (name == null || name.length() == 0 && focusFirst) {
			Application.showValidationError("Team member must be entered");
			teamMemberField.requestFocus();

			return false;
		} else if (name.length() > 0) {
			if (doc != null && doc.getName().equals(name)) {
				refDr = doc;

			} else if (refDr == null || !refDr.getName().equals(name)) {
				refDr = new ReferringDoctor();
				refDr.setName(name);

				chooseReferringDoctor();
				return false;
			}
		} else {
			refDr = null;
		}

		// Stores the trimmed text as the name; afterwards refDr is read again from the lookup's
		// current selection.
		if (refDr != null) {
			refDr.setName(name);
		}

		updateThirdPartyModel();
        return true;
	}

	/**
	 *
	 * make selection of referring doctor.
	 * @return true if a referring doctor was chosen
	 */
	protected boolean chooseReferringDoctor() {
		// A returned doctor without an MP number is discarded. The lookup is then reloaded and set
		// to the result, which may be null.
		ReferringDoctorDialog refDrDlg = new ReferringDoctorDialog(refDr);
		refDrDlg.setVisible(true);
		refDr = refDrDlg.getReferringDoctor();
        if (refDr != null && refDr.getMpNumber() == null) {
            refDr = null;
        }

		refDrLookup.reload();
		refDrLookup.select(refDr);
		updateThirdPartyModel();
		return refDr != null;
	}

	/*
	 *  Validates the input and closes the dialog when it is valid.
	 */
	protected void okButtonActionPerformed() {
		// make last minute validations
		if (validateRefDrName(true) && validateDuration() && validateBMI()) {
			// Parameters and selection are recorded only after all three validations succeed, and
			// cancelled turns false just before the dialog is disposed.
			createParameters();
			// The cast holds because both branches of getSeletedItems return arrays created as
			// ProcedureBillItem[].
			selection = (ProcedureBillItem[]) getSeletedItems();
			cancelled = false;
			dispose();
		}
	}

	/**
	 * A private inner class that implements the <code>Action</code> interface for editing referring doctors via an F2
	 * keyboard event.
	 */
	private final class EditRefDrAction extends AbstractAction {
		/**
		 * Opens the editor for the current refDr. The second argument is true only when the
		 * modifier code equals "0009".
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			ReferringDoctorDialog dlg = new ReferringDoctorDialog(refDr, modifier.getCode().equals("0009"));
			dlg.setVisible(true);

			// If the editor returns no doctor, refDr and the lookup selection are left unchanged.
			if (dlg.getReferringDoctor() != null) {
				refDrLookup.reload();
				refDrLookup.select(dlg.getReferringDoctor());
				refDr = dlg.getReferringDoctor();
			}
		}
	}
}
