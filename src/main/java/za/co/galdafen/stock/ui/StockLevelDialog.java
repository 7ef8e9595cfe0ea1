package za.co.galdafen.stock.ui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import za.co.galdafen.oaf.components.ValueLabel;
import za.co.galdafen.oaf.components.text.DecimalDocument;
import za.co.galdafen.oaf.layout.ButtonAreaLayout;
import za.co.galdafen.oaf.layout.ColumnLayout;
import za.co.galdafen.stock.StockItem;
import za.co.galdafen.ui.FieldLabel;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.utils.Utils;

/**
 * Set Stock Levels for the stock item.
 */
public class StockLevelDialog extends JDialog {

	private boolean ok = false;
	private JPanel headerPanel = null;
	private JPanel mainPanel = null;
	private JTextField minUnitsText;
	private JTextField maxUnitsText;
	private JTextField minPacksText;
	private JTextField maxPacksText;
	private ValueLabel minLevelField;
	private ValueLabel maxLevelField;
	private StockItem item;
	private ValueLabel descriptionLabel;

	/**
	 * NaN marks a field left blank, so it shows as an empty string and adds nothing to the level
	 * total.
	 */
	private double minUnits = Double.NaN;
	private double minPacks = Double.NaN;
	private double maxUnits = Double.NaN;
	private double maxPacks = Double.NaN;

	/**
	 * Create the dialog for the given stock item.
	 */
	private StockLevelDialog(StockItem item) {
		super(GaldaFen.getMainFrame(), true);
		setTitle("Set Stock Level Details");
		this.item = item;
		// Creating the fields here first matters because refresh() below calls setText on them and
		// would fail on nulls.
		initialize();
		if (item != null) {
			// The stored levels load into the units fields with packs left blank, so the whole
			// level opens as a count of units.
			minUnits = item.getMinStockLevel();
			maxUnits = item.getMaxStockLevel();
		}
		// Needs the fields that initialize() creates, because refresh() writes straight into them.
		refresh();
		setLocationRelativeTo(getParent());
	}

	/**
	 * Initialize display.
	 */
	private void initialize() {
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		setResizable(false);
		setTitle("Set Stock Levels");
		setModal(true);
		JPanel cp = new JPanel();
		cp.setLayout(new BorderLayout(3, 3));
		cp.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
		setContentPane(cp);

		cp.add(getHeaderPanel(), BorderLayout.NORTH);
		cp.add(getMainPanel(), BorderLayout.CENTER);
		cp.add(getButtonsPanel(), BorderLayout.SOUTH);
		pack();
	}

	/**
	 * Create the main stock level entry panel
	 * 
	 * @return main panel
	 */
	private JPanel getMainPanel() {
		if (mainPanel == null) {
			mainPanel = new JPanel();
			mainPanel.setLayout(new ColumnLayout(6, 3, 1));
			mainPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));

			JLabel lblLabel = new JLabel();
			mainPanel.add(lblLabel);

			ValueLabel lblPacks = new ValueLabel("Packs");
			lblPacks.setColumns(7);
			lblPacks.setHorizontalAlignment(SwingConstants.CENTER);
			lblPacks.setHighlight(ValueLabel.HIGHLIGHT_DIM);
			mainPanel.add(lblPacks);

			JLabel lblLabel2 = new JLabel();
			mainPanel.add(lblLabel2);

			ValueLabel lblUnits = new ValueLabel("Units");
			lblUnits.setColumns(7);
			lblUnits.setHorizontalAlignment(SwingConstants.CENTER);
			lblUnits.setHighlight(ValueLabel.HIGHLIGHT_DIM);
			mainPanel.add(lblUnits);

			JLabel lblLabel3 = new JLabel();
			mainPanel.add(lblLabel3);

			ValueLabel lblQty = new ValueLabel("Qty");
			lblQty.setColumns(7);
			lblQty.setHorizontalAlignment(SwingConstants.CENTER);
			lblQty.setHighlight(ValueLabel.HIGHLIGHT_DIM);
			mainPanel.add(lblQty);

			FieldLabel lblMin = new FieldLabel("Minimum Stock Level");
			mainPanel.add(lblMin);
			mainPanel.add(getMinPacksText());
			mainPanel.add(new FieldLabel("+"));
			mainPanel.add(getMinUnitsText());
			mainPanel.add(new FieldLabel("="));
			mainPanel.add(getMinLevelField());
			FieldLabel lblMax = new FieldLabel("Maximum Stock Level");
			mainPanel.add(lblMax);
			mainPanel.add(getMaxPacksText());
			mainPanel.add(new FieldLabel("+"));
			mainPanel.add(getMaxUnitsText());
			mainPanel.add(new FieldLabel("="));
			mainPanel.add(getMaxLevelField());

		}
		return mainPanel;
	}

	/**
	 * Create the Minimum Packs entry field
	 * 
	 * @return set min packs text field
	 */
	private JTextField getMinPacksText() {
		if (minPacksText == null) {
			minPacksText = new JTextField(6);
			// Input is capped at 999999.99, so at most six whole digits and two decimals can be
			// typed.
			minPacksText.setDocument(new DecimalDocument(999999.99));
			minPacksText.setHorizontalAlignment(JTextField.RIGHT);
			minPacksText.setColumns(7);
			// The verifier runs when focus leaves the field; returning false keeps focus here
			// until the entry parses.
			minPacksText.setInputVerifier(new InputVerifier() {

				@Override
				public boolean verify(JComponent input) {
					return validateMinPacks();
				}
			});
		}
		return minPacksText;
	}

	/**
	 * The value label for the total min stock level
	 * 
	 * @return min lev. value label
	 */
	private ValueLabel getMinLevelField() {
		if (minLevelField == null) {
			minLevelField = new ValueLabel();
			minLevelField.setColumns(7);
			minLevelField.setHorizontalAlignment(SwingConstants.CENTER);
		}
		return minLevelField;
	}

	/**
	 * The value label for the total max stock level
	 * 
	 * @return max lev. value label
	 */
	private ValueLabel getMaxLevelField() {
		if (maxLevelField == null) {
			maxLevelField = new ValueLabel();
			maxLevelField.setColumns(7);
			maxLevelField.setHorizontalAlignment(SwingConstants.CENTER);
		}
		return maxLevelField;
	}

	/**
	 * Get the Top panel
	 * 
	 * @return the header panel
	 */
	private JPanel getHeaderPanel() {
		if (headerPanel == null) {
			headerPanel = new JPanel();
			headerPanel.setLayout(new BorderLayout(3, 3));
			headerPanel.add(getDescriptionLabel(), BorderLayout.NORTH);
			JLabel txtHeader = new JLabel(Strings.getString("StockLevelDialog.Text"));
			txtHeader.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
			headerPanel.add(txtHeader, BorderLayout.CENTER);
		}
		return headerPanel;
	}

	/**
	 * @return description label
	 */
	private ValueLabel getDescriptionLabel() {
		if (descriptionLabel == null) {
			descriptionLabel = new ValueLabel();
		}
		return descriptionLabel;
	}

	/**
	 * Just a supporting method to get the basic Ok/Cancel buttons for the
	 * bottom of the dialog.
	 * 
	 * @return the button area panel
	 */
	private JPanel getButtonsPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new ButtonAreaLayout());
		panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		JButton okButton = new JButton("Ok");
		okButton.setMnemonic('o');
		// Makes focus moving onto Ok run the verifier of the field being left, so a bad entry
		// blocks the click.
		okButton.setVerifyInputWhenFocusTarget(true);
		okButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// The dialog closes with ok set only when every check passes; otherwise it stays
				// open with focus on the field at fault.
				if (validateAll()) {
					ok = true;
					dispose();
				}
			}
		});
		panel.add(okButton);
		JButton cancelButton = new JButton("Cancel");
		cancelButton.setMnemonic('c');
		cancelButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// recalculate() writes into the item at once, so showStockLevelDialog puts back
				// the levels the item held when the dialog is cancelled or closed.
				ok = false;
				dispose();
			}
		});
		panel.add(cancelButton);
		return panel;
	}

	/**
	 * The Minimum Units text field
	 * 
	 * @return the min units text
	 */
	private JTextField getMinUnitsText() {
		if (minUnitsText == null) {
			minUnitsText = new JTextField(6);
			minUnitsText.setDocument(new DecimalDocument(999999.99));
			minUnitsText.setHorizontalAlignment(JTextField.RIGHT);
			minUnitsText.setColumns(7);
			minUnitsText.setInputVerifier(new InputVerifier() {

				@Override
				public boolean verify(JComponent input) {
					return validateMinUnits();
				}
			});
		}
		return minUnitsText;
	}

	/**
	 * The Maximum Units text field
	 * 
	 * @return max qty text
	 */
	private JTextField getMaxUnitsText() {
		if (maxUnitsText == null) {
			maxUnitsText = new JTextField(6);
			maxUnitsText.setDocument(new DecimalDocument(999999.99));
			maxUnitsText.setHorizontalAlignment(JTextField.RIGHT);
			maxUnitsText.setColumns(7);
			maxUnitsText.setInputVerifier(new InputVerifier() {

				@Override
				public boolean verify(JComponent input) {
					return validateMaxUnits();
				}
			});
		}
		return maxUnitsText;
	}

	/**
	 * The max packs text field
	 * 
	 * @return max packs text field
	 */
	private JTextField getMaxPacksText() {
		if (maxPacksText == null) {
			maxPacksText = new JTextField(6);
			maxPacksText.setDocument(new DecimalDocument(999999.99));
			maxPacksText.setHorizontalAlignment(JTextField.RIGHT);
			maxPacksText.setColumns(7);
			maxPacksText.setInputVerifier(new InputVerifier() {

				@Override
				public boolean verify(JComponent input) {
					return validateMaxPacks();
				}
			});
		}
		return maxPacksText;
	}

	/**
	 * @return true if value is ok
	 */
	private boolean validateMinPacks() {
		// A blank field is allowed here and becomes NaN; whether a level is required is checked
		// later in validateMinLevel.
		String val = minPacksText.getText().trim();
		if (val.length() == 0) {
			minPacks = Double.NaN;
		} else {
			try {
				minPacks = Double.parseDouble(val);
			} catch (NumberFormatException e) {
				GaldaFen.showValidationError("Invalid Minimum Packs entered.");
				minPacksText.requestFocus();
				return false;
			}
		}
		// The item is updated on every successful field exit, so the total labels follow each edit
		// and not only Ok.
		recalculate();
		// refresh() also rewrites the four entry fields from the parsed values, so the text shown
		// is normalised through Utils.doubleToString.
		refresh();
		return true;
	}

	/**
	 * @return true if value is ok
	 */
	private boolean validateMinUnits() {
		String val = minUnitsText.getText().trim();
		if (val.length() == 0) {
			minUnits = Double.NaN;
		} else {
			try {
				minUnits = Double.parseDouble(val);
			} catch (NumberFormatException e) {
				GaldaFen.showValidationError("Invalid Minimum Units entered.");
				minUnitsText.requestFocus();
				return false;
			}
		}
		recalculate();
		refresh();
		return true;
	}

	/**
	 * @return true if value is Ok
	 */
	private boolean validateMaxPacks() {
		String val = maxPacksText.getText().trim();
		if (val.length() == 0) {
			maxPacks = Double.NaN;
		} else {
			try {
				maxPacks = Double.parseDouble(val);
			} catch (NumberFormatException e) {
				GaldaFen.showValidationError("Invalid Maximum Packs entered.");
				maxPacksText.requestFocus();
				return false;
			}
		}
		recalculate();
		refresh();
		return true;
	}

	/**
	 * @return true if value is Ok
	 */
	private boolean validateMaxUnits() {
		String val = maxUnitsText.getText().trim();
		if (val.length() == 0) {
			maxUnits = Double.NaN;
		} else {
			try {
				maxUnits = Double.parseDouble(val);
			} catch (NumberFormatException e) {
				GaldaFen.showValidationError("Invalid Maximum Units entered.");
				maxUnitsText.requestFocus();
				return false;
			}
		}
		recalculate();
		refresh();
		return true;
	}

	/**
	 * validate all fields before closing
	 * 
	 * @return true if valid
	 */
	private boolean validateAll() {
		// parse the field that still has focus first, before any refresh rewrites its text
		JComponent focused = getFocusOwner() instanceof JComponent ? (JComponent) getFocusOwner() : null;
		if (focused != null && focused.getInputVerifier() != null && !focused.getInputVerifier().verify(focused)) {
			return false;
		}
		// validate min level
		if (!validateMinLevel()) {
			return false;
		}
		// validate max level
		if (!validateMaxLevel()) {
			return false;
		}
		// validate max is not less than min
		if (item.getMaxStockLevel() < item.getMinStockLevel()) {
			GaldaFen.showValidationError("Maximum Stock Level cannot be less than the Minimum Stock Level");
			maxUnitsText.requestFocus();
			return false;
		}
		return true;
	}

	/**
	 * Validate the max values
	 * 
	 * @return true if valid
	 */
	private boolean validateMaxLevel() {
		// Both parsers run again here so the totals reflect the current text even if a field never
		// lost focus.
		if (!validateMaxUnits() || !validateMaxPacks()) {
			return false;
		}
		// max must be provided
		if (Double.isNaN(item.getMaxStockLevel())) {
			GaldaFen.showValidationError("Maximum Stock Level must be entered");
			maxUnitsText.requestFocus();
			return false;
		}
		return true;
	}

	/**
	 * Validate the min values
	 * 
	 * @return true if valid
	 */
	private boolean validateMinLevel() {
		if (!validateMinUnits() || !validateMinPacks()) {
			return false;
		}
		// min must be provided
		if (Double.isNaN(item.getMinStockLevel())) {
			GaldaFen.showValidationError("Minimum Stock Level must be entered");
			minUnitsText.requestFocus();
			return false;
		}
		return true;
	}

	/**
	 * Show current values.
	 */
	private final void refresh() {
		if (item != null) {
			assert item.getMedicine() != null;
			descriptionLabel.setText(item.getMedicine().getFullName());
			minUnitsText.setText(doubleToString(minUnits));
			minPacksText.setText(doubleToString(minPacks));
			minLevelField.setText(doubleToString(item.getMinStockLevel()));
			maxUnitsText.setText(doubleToString(maxUnits));
			maxPacksText.setText(doubleToString(maxPacks));
			maxLevelField.setText(doubleToString(item.getMaxStockLevel()));
		}
	}

	/**
	 * @param d
	 * @return d as text, or an empty string if d is NaN
	 */
	private String doubleToString(double d) {
		return Double.isNaN(d) ? "" : Utils.doubleToString(d);
	}

	/**
	 * Calculate item stock levels
	 */
	private void recalculate() {
		// update min stock level
		// start with units values
		double val = minUnits;
		// then add packs if provided
		if (!Double.isNaN(minPacks)) {
			double temp = minPacks * item.getMedicine().getDispensingPackSize();
			// NaN plus a number is NaN, so a blank units field must take the pack total outright
			// and not be added to.
			if (Double.isNaN(val)) {
				val = temp;
			} else {
				val += temp;
			}
		}
		// When both fields are blank, NaN is stored as the level, which validateMinLevel then
		// rejects.
		item.setMinStockLevel(val);

		// update max stock level
		// start with units values
		val = maxUnits;
		// then add packs if provided
		if (!Double.isNaN(maxPacks)) {
			double temp = maxPacks * item.getMedicine().getDispensingPackSize();
			if (Double.isNaN(val)) {
				val = temp;
			} else {
				val += temp;
			}
		}
		item.setMaxStockLevel(val);
	}

	/**
	 * Show the Stock Level Dialog
	 * 
	 * @param item
	 * @return true if set
	 */
	public static boolean showStockLevelDialog(StockItem item) {
		double oldMin = item == null ? Double.NaN : item.getMinStockLevel();
		double oldMax = item == null ? Double.NaN : item.getMaxStockLevel();
		StockLevelDialog dialog = new StockLevelDialog(item);
		dialog.setVisible(true);
		if (!dialog.ok && item != null) {
			item.setMinStockLevel(oldMin);
			item.setMaxStockLevel(oldMax);
		}
		// setVisible blocks until dispose because the dialog is modal, so ok is final when it is
		// read here.
		return dialog.ok;
	}
}
