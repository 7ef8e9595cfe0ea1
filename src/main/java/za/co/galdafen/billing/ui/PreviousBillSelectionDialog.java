/*
 * Builds a modal dialog where the user picks one of a patient's earlier bills and previews its
 * items and details before confirming. The upper list is a ViewBillsPanel. When it selects a Bill,
 * billChosen stores it, hands it to the item table model and calls refresh, which fills the
 * read-only fields. A combo switches the list between five bills and an unlimited count. A toggle
 * button shows or hides the bill-details, doctor and diagnosis rows, and refresh fills those rows
 * only while they are shown. After the modal dialog closes, the caller reads isCancelled and
 * getSelectedBill; cancelled stays true unless Ok was pressed.
 */
package za.co.galdafen.billing.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jdesktop.swingx.JXHeader;
import org.jdesktop.swingx.JXTable;

import za.co.galdafen.account.ui.ViewBillsPanel;
import za.co.galdafen.billing.Bill;
import za.co.galdafen.billing.Diagnosis;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.components.EnumComboModel;
import za.co.galdafen.oaf.components.EnumValue;
import za.co.galdafen.oaf.components.TitleSeparator;
import za.co.galdafen.oaf.components.table.DecimalCellRenderer;
import za.co.galdafen.oaf.components.table.PersistingTableColumnModel;
import za.co.galdafen.oaf.components.text.DecimalDocument;
import za.co.galdafen.oaf.components.text.UppercaseDocument;
import za.co.galdafen.oaf.layout.ButtonAreaLayout;
import za.co.galdafen.oaf.layout.VerticalLayout;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.ObjectSelectionEvent;
import za.co.galdafen.ui.ObjectSelectionListener;
import za.co.galdafen.utils.Utils;

/**
 * The whole UI is built once, in the constructor through initialize, by lazily creating getters;
 * most later code reads the fields directly and relies on that construction having run.
 */
public class PreviousBillSelectionDialog extends JDialog {

	private JPanel mainPanel;
	private JPanel northPanel;
	private JPanel centerPanel;
	private JPanel scrollPanel;
	private JPanel billDetailsPanel;
	private JPanel doctorPanel;
	private JPanel consultationPanel;
	private JPanel diagnosisPanel;
	private JPanel centerDiagPanel;
	private JPanel limitBillsPanel;

	private JPanel buttonPanel;
	private JButton okButton;
	private JButton cancelButton;
	private JXHeader header;

	/**
	 * Selects how many bills the upper list shows; its items come from comboModel.
	 */
	private JComboBox limitBillsCombo;
	private EnumComboModel comboModel;

	private JScrollPane billsScrollPane;
	private JScrollPane billItemsScrollPane;
	/**
	 * The combo listener uses this field directly. It is never null there, because getNorthPanel,
	 * which creates it, is added before getCenterPanel, which creates the combo.
	 */
	private ViewBillsPanel viewBillsPanel;
	private JXTable billItemsTable;
	/**
	 * billChosen uses this field directly; it is created by getTableModel when the item table is
	 * built inside the center panel.
	 */
	private BillItemTableModel tableModel;

	private Patient patient;
	/**
	 * Used only to construct the BillItemTableModel; the previewed bill itself is held in bill.
	 */
	private Bill defaultBill;
	/**
	 * Last Bill picked in the upper list, or null until one is picked. getSelectedBill returns it
	 * as is, so it can be null even after Ok.
	 */
	private Bill bill;

	/**
	 * Eight column widths for the item table, the first 200 and the rest 60.
	 * getDefaultVisibleColumns shows only the first five of them by default.
	 */
	private static final int[] colWidths = { 200, 60, 60, 60, 60, 60, 60, 60 };

	// -------------------------------------------------------
	// The fields
	// -------------------------------------------------------

	private JTextField billNoText;

	private JTextField billDateText;

	private JTextField chargeRateText;

	private JTextField posText;

	private JTextField doctorText;

	private JTextField refDoctorText;

	private JTextField primDiagText;

	/**
	 * Three slots, filled on demand by getSecDiagText and laid out by getDiagnosisPanel.
	 */
	private JTextField[] secDiagText;

	private JTextField feePriceText;

	private JTextField consPriceText;

	private JTextField consCodeText;

	/**
	 * Starts true and is cleared only by the Ok handler, so closing through Cancel or the window
	 * frame both report cancelled.
	 */
	private boolean cancelled = true;
	/**
	 * Starts false, so the details, doctor and diagnosis rows are hidden when the dialog first
	 * opens.
	 */
	private boolean detailedView = false;
	private JToggleButton expandButton;

	public PreviousBillSelectionDialog(Patient patient, Bill defaultBill) {
		// The dialog is modal with the main frame as owner, so showing it blocks the caller until
		// dispose runs.
		super(GaldaFen.getMainFrame(), true);

		this.patient = patient;
		this.defaultBill = defaultBill;
		initialize();
	}

	private void initialize() {
		setTitle("Choose a previous Bill");
		setResizable(true);
		setContentPane(getMainPanel());
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		// Runs after getMainPanel has built every panel and before pack, so the first size
		// excludes the hidden detail rows.
		updateFieldVisibility();
		pack();
		setLocationRelativeTo(Application.getInstance().getApplicationFrame());
	}

	private JPanel getMainPanel() {
		if (mainPanel == null) {
			mainPanel = new JPanel();
			mainPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
			mainPanel.setLayout(new BorderLayout());

			// The north panel must be created before the center panel, because it creates
			// viewBillsPanel, which the limit combo's listener uses.
			mainPanel.add(getNorthPanel(), BorderLayout.NORTH);
			mainPanel.add(getCenterPanel(), BorderLayout.CENTER);
			mainPanel.add(getButtonPanel(), BorderLayout.SOUTH);
		}
		return mainPanel;
	}

	private JPanel getNorthPanel() {
		if (northPanel == null) {
			northPanel = new JPanel();
			northPanel.setLayout(new BorderLayout());

			northPanel.add(getHeader(), BorderLayout.NORTH);
			northPanel.add(getBillsScrollPane(), BorderLayout.CENTER);
		}
		return northPanel;
	}

	private JPanel getCenterPanel() {
		if (centerPanel == null) {
			centerPanel = new JPanel();
			// Leaves a 1 pixel gap at the top and 3 pixels on the other sides.
			centerPanel.setBorder(BorderFactory.createEmptyBorder(1, 3, 3, 3));
			centerPanel.setLayout(new VerticalLayout(false));

			centerPanel.add(getLimitBillsPanel());
			// Unlike most panels here, the expand panel is not cached; it is built once because
			// this method runs only once.
			centerPanel.add(getExpandPanel());
			centerPanel.add(getBillDetailsPanel());
			centerPanel.add(getDoctorPanel());
			centerPanel.add(getDiagnosisPanel());
			centerPanel.add(getConsultationPanel());
			centerPanel.add(getBillItemsPanel());
		}
		return centerPanel;
	}

	private JXHeader getHeader() {
		if (header == null) {
			header = new JXHeader();
			header.setTitle("Copy Previous Bill");
			// The underlined O matches the 'O' mnemonic given to the Ok button in getOkButton.
			header.setDescription("<HTML>Select the required bill from the first table. <br>"
					+ "This will show the items that were on the bill. <br>"
					+ "When you are happy with your selection press the <b><u>O</u>k</b> button to copy the details to the current bill.</HTML>");
		}
		return header;
	}

	private JPanel getExpandPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		panel.add(new TitleSeparator("Selected Bill"), BorderLayout.CENTER);
		panel.add(getExpandButton(), BorderLayout.EAST);
		return panel;
	}

	/**
	 * Swaps between the expand and collapse icons as its selected state changes; the change is
	 * applied through expandButtonStateChanged.
	 */
	private JToggleButton getExpandButton() {
		if (expandButton == null) {
			expandButton = new JToggleButton();
			expandButton.setBorder(null);
			expandButton.setIcon(Application.getInstance().getTinyIcon("expand.png"));
			expandButton.setMargin(new Insets(1, 1, 1, 1));
			expandButton.setSelectedIcon(Application.getInstance().getTinyIcon("collapse.png"));
			expandButton.setOpaque(true);
			expandButton.setBackground(Color.WHITE);
			expandButton.setBorderPainted(false);
			expandButton.setFocusable(false);
			expandButton.setVerticalAlignment(SwingConstants.TOP);
			// A ChangeListener is told of every model change (rollover, press, arm) as well as
			// selection, which is why the handler guards against repeats.
			expandButton.addChangeListener(new ChangeListener() {

				public void stateChanged(ChangeEvent e) {
					expandButtonStateChanged(e);

				}
			});
		}
		return expandButton;
	}

	@SuppressWarnings("unused")
	private void expandButtonStateChanged(ChangeEvent e) {
		// True only when the button's selection differs from detailedView. If detailedView is
		// false and the button becomes selected, !true == false holds and the view switches. A
		// rollover with selection still false gives !false == false, which is false, so nothing
		// happens.
		if (!expandButton.isSelected() == detailedView) {
			setDetailedView(expandButton.isSelected());
		}
	}

	/**
	 * Visibility is updated before refresh, because refresh fills the detail fields only while
	 * detailedView is true. Switching the view on therefore loads the current bill's details
	 * straight away.
	 */
	void setDetailedView(boolean detailedView) {
		this.detailedView = detailedView;
		updateFieldVisibility();
		refresh();
	}

	/**
	 * The consultation and item panels stay visible at all times. Calling pack on each toggle
	 * resizes the dialog to fit the rows now shown, which replaces any size the user set by hand.
	 */
	private void updateFieldVisibility() {
		getBillDetailsPanel().setVisible(detailedView);
		getDoctorPanel().setVisible(detailedView);
		getDiagnosisPanel().setVisible(detailedView);
		pack();

	}

	private JPanel getButtonPanel() {
		if (buttonPanel == null) {
			buttonPanel = new JPanel();
			buttonPanel.setLayout(new ButtonAreaLayout());
			buttonPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
			buttonPanel.add(getOkButton());
			buttonPanel.add(getCancelButton());
		}
		return buttonPanel;
	}

	private JButton getCancelButton() {
		if (cancelButton == null) {
			cancelButton = new JButton("Cancel");
			cancelButton.setMnemonic('C');
			// With verification off, Cancel can be pressed even when the focused component's
			// InputVerifier rejects its value. Ok keeps verification on.
			cancelButton.setVerifyInputWhenFocusTarget(false);
			cancelButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Closes the dialog with cancelled still true.
					dispose();
				}
			});
		}
		return cancelButton;
	}

	private JButton getOkButton() {
		if (okButton == null) {
			okButton = new JButton("Ok");
			okButton.setMnemonic('O');
			okButton.setVerifyInputWhenFocusTarget(true);
			okButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Must be set before dispose, so the caller sees false once the modal dialog
					// returns.
					cancelled = false;
					dispose();
				}
			});
		}
		return okButton;
	}

	/**
	 * Lays out four label and field pairs in one row, columns 0 to 7. Labels have weight 0 and are
	 * anchored east; fields have weight 1, are anchored west and are not filled, so spare width
	 * becomes space after each field.
	 */
	private JPanel getBillDetailsPanel() {
		// We start off with the billDetailsPanel
		if (billDetailsPanel == null) {
			billDetailsPanel = new JPanel();
			billDetailsPanel.setLayout(new GridBagLayout());
			// We start off with billNoLabel

			GridBagConstraints billNoLabelConstraints = new GridBagConstraints();
			billNoLabelConstraints.gridx = 0;
			billNoLabelConstraints.fill = GridBagConstraints.NONE;
			billNoLabelConstraints.weightx = 0;
			billNoLabelConstraints.insets = new Insets(0, 0, 0, 1);
			billNoLabelConstraints.gridwidth = 1;
			billNoLabelConstraints.gridy = 0;
			billNoLabelConstraints.anchor = GridBagConstraints.EAST;
			// then billNoText

			GridBagConstraints billNoTextConstraints = new GridBagConstraints();
			billNoTextConstraints.gridx = 1;
			billNoTextConstraints.fill = GridBagConstraints.NONE;
			billNoTextConstraints.weightx = 1;
			billNoTextConstraints.anchor = GridBagConstraints.WEST;
			billNoTextConstraints.insets = new Insets(0, 0, 0, 1);
			billNoTextConstraints.gridwidth = 1;
			billNoTextConstraints.gridy = 0;

			// Then billDateLabel
			GridBagConstraints billDateLabelConstraints = new GridBagConstraints();
			billDateLabelConstraints.gridx = 2;
			billDateLabelConstraints.fill = GridBagConstraints.NONE;
			billDateLabelConstraints.weightx = 0;
			billDateLabelConstraints.insets = new Insets(0, 0, 0, 1);
			billDateLabelConstraints.gridwidth = 1;
			billDateLabelConstraints.gridy = 0;
			billDateLabelConstraints.anchor = GridBagConstraints.EAST;
			// then billDateText
			GridBagConstraints billDateTextConstraints = new GridBagConstraints();
			billDateTextConstraints.gridx = 3;
			billDateTextConstraints.fill = GridBagConstraints.NONE;
			billDateTextConstraints.weightx = 1;
			billDateTextConstraints.insets = new Insets(0, 0, 0, 1);
			billDateTextConstraints.gridwidth = 1;
			billDateTextConstraints.gridy = 0;
			billDateTextConstraints.anchor = GridBagConstraints.WEST;
			// then chargeRateLabel
			GridBagConstraints chargeRateLabelConstraints = new GridBagConstraints();
			chargeRateLabelConstraints.gridx = 4;
			chargeRateLabelConstraints.fill = GridBagConstraints.NONE;
			chargeRateLabelConstraints.weightx = 0;
			chargeRateLabelConstraints.insets = new Insets(0, 0, 0, 1);
			chargeRateLabelConstraints.gridwidth = 1;
			chargeRateLabelConstraints.gridy = 0;
			chargeRateLabelConstraints.anchor = GridBagConstraints.EAST;
			// then chargeRateText
			GridBagConstraints chargeRateTextConstraints = new GridBagConstraints();
			chargeRateTextConstraints.gridx = 5;
			chargeRateTextConstraints.fill = GridBagConstraints.NONE;
			chargeRateTextConstraints.weightx = 1;
			chargeRateTextConstraints.insets = new Insets(0, 0, 0, 1);
			chargeRateTextConstraints.gridwidth = 1;
			chargeRateTextConstraints.gridy = 0;
			chargeRateTextConstraints.anchor = GridBagConstraints.WEST;
			// then posLabel
			GridBagConstraints posLabelConstraints = new GridBagConstraints();
			posLabelConstraints.gridx = 6;
			posLabelConstraints.fill = GridBagConstraints.NONE;
			posLabelConstraints.weightx = 0;
			posLabelConstraints.insets = new Insets(0, 0, 0, 1);
			posLabelConstraints.gridwidth = 1;
			posLabelConstraints.gridy = 0;
			posLabelConstraints.anchor = GridBagConstraints.EAST;
			// then posText
			GridBagConstraints posTextConstraints = new GridBagConstraints();
			posTextConstraints.gridx = 7;
			posTextConstraints.fill = GridBagConstraints.NONE;
			posTextConstraints.weightx = 1;
			posTextConstraints.insets = new Insets(0, 0, 0, 1);
			posTextConstraints.gridwidth = 1;
			posTextConstraints.gridy = 0;
			posTextConstraints.anchor = GridBagConstraints.WEST;
			JLabel billNoLabel = new JLabel();
			billNoLabel.setText("Bill No:");
			billDetailsPanel.add(billNoLabel, billNoLabelConstraints);
			billDetailsPanel.add(getBillNoText(), billNoTextConstraints);
			JLabel billDateLabel = new JLabel();
			billDateLabel.setText("Bill Date:");
			billDetailsPanel.add(billDateLabel, billDateLabelConstraints);
			billDetailsPanel.add(getBillDateText(), billDateTextConstraints);
			JLabel chargeRateLabel = new JLabel();
			chargeRateLabel.setText("Charge Rate:");
			billDetailsPanel.add(chargeRateLabel, chargeRateLabelConstraints);
			billDetailsPanel.add(getChargeRateText(), chargeRateTextConstraints);
			JLabel posLabel = new JLabel();
			posLabel.setText("P.O.S:");
			billDetailsPanel.add(posLabel, posLabelConstraints);
			billDetailsPanel.add(getPosText(), posTextConstraints);
		}
		return billDetailsPanel;
	}

	private JTextField getBillNoText() {
		if (billNoText == null) {
			billNoText = new JTextField();
			billNoText.setColumns(10);
			// Every detail field in this dialog is read-only and not focusable; only refresh
			// writes to them.
			billNoText.setEditable(false);
			billNoText.setFocusable(false);
		}
		return billNoText;
	}

	private JTextField getBillDateText() {
		if (billDateText == null) {
			billDateText = new JTextField();
			billDateText.setColumns(12);
			billDateText.setEditable(false);
			billDateText.setFocusable(false);
		}
		return billDateText;
	}

	private JTextField getChargeRateText() {
		if (chargeRateText == null) {
			chargeRateText = new JTextField();
			chargeRateText.setColumns(16);
			chargeRateText.setEditable(false);
			chargeRateText.setFocusable(false);
		}
		return chargeRateText;
	}

	private JTextField getPosText() {
		if (posText == null) {
			posText = new JTextField();
			posText.setColumns(16);
			posText.setEditable(false);
			posText.setFocusable(false);
		}
		return posText;
	}

	/**
	 * The "Show" label sits at column 0 and the combo at column 1; the combo has weight 1, so it
	 * takes the spare width.
	 */
	private JPanel getLimitBillsPanel() {
		if (limitBillsPanel == null) {
			limitBillsPanel = new JPanel();
			limitBillsPanel.setLayout(new GridBagLayout());
			limitBillsPanel.setBorder(BorderFactory.createEmptyBorder(1, 3, 3, 3));
			GridBagConstraints showLabelConstraints = new GridBagConstraints();
			showLabelConstraints.gridx = 0;
			showLabelConstraints.fill = GridBagConstraints.HORIZONTAL;
			showLabelConstraints.weightx = 0;
			showLabelConstraints.insets = new Insets(0, 0, 0, 1);
			showLabelConstraints.gridwidth = 1;
			showLabelConstraints.gridy = 0;
			showLabelConstraints.anchor = GridBagConstraints.EAST;
			GridBagConstraints limitBillsComboConstraints = new GridBagConstraints();
			limitBillsComboConstraints.gridx = 1;
			limitBillsComboConstraints.fill = GridBagConstraints.HORIZONTAL;
			limitBillsComboConstraints.weightx = 1;
			limitBillsComboConstraints.anchor = GridBagConstraints.EAST;
			limitBillsComboConstraints.insets = new Insets(0, 0, 0, 1);
			limitBillsComboConstraints.gridwidth = 1;
			limitBillsComboConstraints.gridy = 0;

			JLabel showLabel = new JLabel();
			showLabel.setText("Show ");
			limitBillsPanel.add(showLabel, showLabelConstraints);

			limitBillsPanel.add(getLimitBillsCombo(), limitBillsComboConstraints);
		}
		return limitBillsPanel;
	}

	private EnumComboModel getComboModel() {
		if (comboModel == null) {
			comboModel = new EnumComboModel();
			// The combo listener depends on these keys: 0 maps to a limit of 5 and 1 to no
			// practical limit.
			comboModel.addValue(new EnumValue(0, "Last 5 Bills"));
			comboModel.addValue(new EnumValue(1, "All Bills"));
		}
		return comboModel;
	}

	private JComboBox getLimitBillsCombo() {
		if (limitBillsCombo == null) {
			limitBillsCombo = new JComboBox();
			limitBillsCombo.setModel(getComboModel());
			limitBillsCombo.setPrototypeDisplayValue("MMMMMMMMMMMMMMMMM");
			// The explicit preferred size takes precedence over the width the prototype value
			// would give.
			limitBillsCombo.setPreferredSize(new Dimension(100, 20));
			limitBillsCombo.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent e) {
					// Only keys 0 and 1 change anything; any other key is ignored. Key 1 uses
					// Integer.MAX_VALUE as the limit, and either branch then calls activate(null)
					// again, as the panel's initial setup does.
					EnumValue selectedItem = (EnumValue) limitBillsCombo.getSelectedItem();
					if (selectedItem.getKey() == 0) {
						viewBillsPanel.setLimitSize(5);
						viewBillsPanel.activate(null);
					} else if (selectedItem.getKey() == 1) {
						viewBillsPanel.setLimitSize(Integer.MAX_VALUE);
						viewBillsPanel.activate(null);
					}

				}
			});
		}
		return limitBillsCombo;
	}

	private JScrollPane getBillsScrollPane() {
		if (billsScrollPane == null) {
			billsScrollPane = new JScrollPane();
			billsScrollPane.setViewportView(getViewBillsPanel());
		}
		return billsScrollPane;
	}

	private ViewBillsPanel getViewBillsPanel() {
		if (viewBillsPanel == null) {
			// The account comes from the patient, so patient must be non-null. The limit of 5
			// matches the "Last 5 Bills" entry of the combo.
			viewBillsPanel = new ViewBillsPanel(patient.getAccount(), 2);
			viewBillsPanel.setHideReversed(false);
			viewBillsPanel.setLimitSize(5);
			viewBillsPanel.setPatient(patient);
			viewBillsPanel.activate(null);
			viewBillsPanel.setPreferredSize(new Dimension(900, 108));
			// The listener is added after the first activate(null), so any selection made during
			// that first activation does not reach this dialog.
			viewBillsPanel.addObjectSelectionListener(new ObjectSelectionListener() {

				public void objectSelected(ObjectSelectionEvent event) {
					// A Bill selection goes to billChosen; a null or non-Bill selection only moves
					// focus to the Ok button.
					if (event.getSelection() == null || !(event.getSelection() instanceof Bill)) {
						itemSelected();
					} else {

						billChosen((Bill) event.getSelection());
					}
				}
			});
		}
		return viewBillsPanel;
	}

	/**
	 * Two label and field pairs in one row. The doctor fields have weight 1 and fill horizontally,
	 * so they share the spare width equally.
	 */
	private JPanel getDoctorPanel() {
		// First create the doctorPanel
		if (doctorPanel == null) {
			doctorPanel = new JPanel();
			doctorPanel.setLayout(new GridBagLayout());
			// Then doctorLabel
			GridBagConstraints doctorLabelConstraints = new GridBagConstraints();
			doctorLabelConstraints.gridx = 0;
			doctorLabelConstraints.fill = GridBagConstraints.HORIZONTAL;
			doctorLabelConstraints.weightx = 0;
			doctorLabelConstraints.insets = new Insets(0, 0, 0, 1);
			doctorLabelConstraints.gridwidth = 1;
			doctorLabelConstraints.gridy = 0;
			doctorLabelConstraints.anchor = GridBagConstraints.EAST;
			// Then doctorText
			GridBagConstraints doctorTextConstraints = new GridBagConstraints();
			doctorTextConstraints.gridx = 1;
			doctorTextConstraints.fill = GridBagConstraints.HORIZONTAL;
			doctorTextConstraints.weightx = 1;
			doctorTextConstraints.anchor = GridBagConstraints.EAST;
			doctorTextConstraints.insets = new Insets(0, 0, 0, 1);
			doctorTextConstraints.gridwidth = 1;
			doctorTextConstraints.gridy = 0;
			// Then refDoctorLabel
			GridBagConstraints refDoctorLabelConstraints = new GridBagConstraints();
			refDoctorLabelConstraints.gridx = 2;
			refDoctorLabelConstraints.fill = GridBagConstraints.HORIZONTAL;
			refDoctorLabelConstraints.weightx = 0;
			refDoctorLabelConstraints.insets = new Insets(0, 0, 0, 1);
			refDoctorLabelConstraints.gridwidth = 1;
			refDoctorLabelConstraints.gridy = 0;
			refDoctorLabelConstraints.anchor = GridBagConstraints.EAST;
			// Then refDoctorText
			GridBagConstraints refDoctorTextConstraints = new GridBagConstraints();
			refDoctorTextConstraints.gridx = 3;
			refDoctorTextConstraints.fill = GridBagConstraints.HORIZONTAL;
			refDoctorTextConstraints.weightx = 1;
			refDoctorTextConstraints.insets = new Insets(0, 0, 0, 1);
			refDoctorTextConstraints.gridwidth = 1;
			refDoctorTextConstraints.gridy = 0;
			refDoctorTextConstraints.anchor = GridBagConstraints.EAST;
			doctorPanel.add(new JLabel("Doctor"), doctorLabelConstraints);
			doctorPanel.add(getDoctorText(), doctorTextConstraints);
			doctorPanel.add(new JLabel("Ref. Dr."), refDoctorLabelConstraints);
			doctorPanel.add(getRefDoctorText(), refDoctorTextConstraints);
		}
		return doctorPanel;
	}

	private JTextField getDoctorText() {
		if (doctorText == null) {
			doctorText = new JTextField();
			doctorText.setColumns(20);
			doctorText.setEditable(false);
			doctorText.setFocusable(false);
		}
		return doctorText;
	}

	private JTextField getRefDoctorText() {
		if (refDoctorText == null) {
			refDoctorText = new JTextField();
			refDoctorText.setColumns(20);
			refDoctorText.setEditable(false);
			refDoctorText.setFocusable(false);
		}
		return refDoctorText;
	}

	/**
	 * The label takes row 0 of centerDiagPanel. The four diagnosis fields form a 2 by 2 grid
	 * beneath it: primary at (0,1), secondary 0 at (1,1), secondary 1 at (0,2) and secondary 2 at
	 * (1,2).
	 */
	private JPanel getDiagnosisPanel() {
		// First we have the diagnosisPanel;
		if (diagnosisPanel == null) {
			diagnosisPanel = new JPanel();
			diagnosisPanel.setLayout(new BorderLayout());

			centerDiagPanel = new JPanel();
			centerDiagPanel.setLayout(new GridBagLayout());
			diagnosisPanel.add(centerDiagPanel, BorderLayout.CENTER);
			// Then diagnosesLabel
			GridBagConstraints diagnosesLabelConstraints = new GridBagConstraints();
			diagnosesLabelConstraints.gridx = 0;
			diagnosesLabelConstraints.fill = GridBagConstraints.HORIZONTAL;
			diagnosesLabelConstraints.weightx = 1;
			diagnosesLabelConstraints.anchor = GridBagConstraints.EAST;
			diagnosesLabelConstraints.insets = new Insets(0, 0, 0, 1);
			diagnosesLabelConstraints.gridwidth = 1;
			diagnosesLabelConstraints.gridy = 0;
			// Then primDiagText
			GridBagConstraints primDiagConstraints = new GridBagConstraints();
			primDiagConstraints.gridx = 0;
			primDiagConstraints.fill = GridBagConstraints.HORIZONTAL;
			primDiagConstraints.weightx = 1;
			primDiagConstraints.anchor = GridBagConstraints.EAST;
			primDiagConstraints.insets = new Insets(0, 0, 0, 1);
			primDiagConstraints.gridwidth = 1;
			primDiagConstraints.gridy = 1;
			// Then secDiagText[0]
			GridBagConstraints secDiag0Constraints = new GridBagConstraints();
			secDiag0Constraints.gridx = 1;
			secDiag0Constraints.fill = GridBagConstraints.HORIZONTAL;
			secDiag0Constraints.weightx = 1;
			secDiag0Constraints.insets = new Insets(0, 0, 0, 1);
			secDiag0Constraints.gridwidth = 1;
			secDiag0Constraints.gridy = 1;
			secDiag0Constraints.anchor = GridBagConstraints.EAST;
			// Then secDiagText[1]
			GridBagConstraints secDiag1Constraints = new GridBagConstraints();
			secDiag1Constraints.gridx = 0;
			secDiag1Constraints.fill = GridBagConstraints.HORIZONTAL;
			secDiag1Constraints.weightx = 1;
			secDiag1Constraints.insets = new Insets(0, 0, 0, 1);
			secDiag1Constraints.gridwidth = 1;
			secDiag1Constraints.gridy = 2;
			secDiag1Constraints.anchor = GridBagConstraints.EAST;
			// Then secDiagText[2]
			GridBagConstraints secDiag2Constraints = new GridBagConstraints();
			secDiag2Constraints.gridx = 1;
			secDiag2Constraints.fill = GridBagConstraints.HORIZONTAL;
			secDiag2Constraints.weightx = 1;
			secDiag2Constraints.insets = new Insets(0, 0, 0, 1);
			secDiag2Constraints.gridwidth = 1;
			secDiag2Constraints.gridy = 2;
			secDiag2Constraints.anchor = GridBagConstraints.EAST;
			centerDiagPanel.setLayout(new GridBagLayout());
			centerDiagPanel.add(new JLabel("Diagnoses"), diagnosesLabelConstraints);
			centerDiagPanel.add(getPrimDiagText(), primDiagConstraints);
			centerDiagPanel.add(getSecDiagText(0), secDiag0Constraints);
			centerDiagPanel.add(getSecDiagText(1), secDiag1Constraints);
			centerDiagPanel.add(getSecDiagText(2), secDiag2Constraints);
		}
		return diagnosisPanel;
	}

	private JTextField getPrimDiagText() {
		if (primDiagText == null) {
			primDiagText = new JTextField();
			primDiagText.setColumns(20);
			// The "infotext" and "idx" client properties are only stored on the components;
			// nothing in this class reads them back.
			primDiagText.putClientProperty("infotext", "diagnosisInfoText");
			primDiagText.setEditable(false);
			primDiagText.setFocusable(false);
		}
		return primDiagText;
	}

	/**
	 * Allocates the three-slot array on first use and each field on first request. i must be 0, 1
	 * or 2, or an ArrayIndexOutOfBoundsException is thrown.
	 */
	private JTextField getSecDiagText(int i) {
		if (secDiagText == null) {
			secDiagText = new JTextField[3];
		}
		if (secDiagText[i] == null) {
			secDiagText[i] = new JTextField();
			secDiagText[i].putClientProperty("infotext", "diagnosisInfoText");
			secDiagText[i].putClientProperty("idx", i);
			secDiagText[i].setColumns(20);
			secDiagText[i].setEditable(false);
			secDiagText[i].setFocusable(false);
		}
		return secDiagText[i];
	}

	private JPanel getConsultationPanel() {
		// we start off with the consultation Panel
		if (consultationPanel == null) {
			consultationPanel = new JPanel();
			consultationPanel.setLayout(new GridBagLayout());
			// We start off with the consCodeLabel
			GridBagConstraints consCodeLabelConstraints = new GridBagConstraints();
			consCodeLabelConstraints.gridx = 0;
			consCodeLabelConstraints.fill = GridBagConstraints.NONE;
			consCodeLabelConstraints.weightx = 0;
			consCodeLabelConstraints.insets = new Insets(0, 0, 0, 1);
			consCodeLabelConstraints.gridwidth = 1;
			consCodeLabelConstraints.gridy = 0;
			consCodeLabelConstraints.anchor = GridBagConstraints.EAST;
			// Then consCodeText
			GridBagConstraints consCodeTextConstraints = new GridBagConstraints();
			consCodeTextConstraints.gridx = 1;
			consCodeTextConstraints.fill = GridBagConstraints.NONE;
			consCodeTextConstraints.weightx = 1;
			consCodeTextConstraints.anchor = GridBagConstraints.WEST;
			consCodeTextConstraints.insets = new Insets(0, 0, 0, 1);
			consCodeTextConstraints.gridwidth = 1;
			consCodeTextConstraints.gridy = 0;
			// Then consPriceLabel
			GridBagConstraints consPriceLabelConstraints = new GridBagConstraints();
			consPriceLabelConstraints.gridx = 2;
			consPriceLabelConstraints.fill = GridBagConstraints.NONE;
			consPriceLabelConstraints.weightx = 0;
			consPriceLabelConstraints.insets = new Insets(0, 0, 0, 1);
			consPriceLabelConstraints.gridwidth = 1;
			consPriceLabelConstraints.gridy = 0;
			consPriceLabelConstraints.anchor = GridBagConstraints.EAST;
			// Then consPriceText
			GridBagConstraints consPriceTextConstraints = new GridBagConstraints();
			consPriceTextConstraints.gridx = 3;
			consPriceTextConstraints.fill = GridBagConstraints.NONE;
			consPriceTextConstraints.weightx = 1;
			consPriceTextConstraints.insets = new Insets(0, 0, 0, 1);
			consPriceTextConstraints.gridwidth = 1;
			consPriceTextConstraints.gridy = 0;
			consPriceTextConstraints.anchor = GridBagConstraints.WEST;
			// Then feeLabel
			GridBagConstraints feeLabelConstraints = new GridBagConstraints();
			feeLabelConstraints.gridx = 4;
			feeLabelConstraints.fill = GridBagConstraints.NONE;
			feeLabelConstraints.weightx = 0;
			feeLabelConstraints.insets = new Insets(0, 0, 0, 1);
			feeLabelConstraints.gridwidth = 1;
			feeLabelConstraints.gridy = 0;
			feeLabelConstraints.anchor = GridBagConstraints.EAST;
			// Then feeText
			GridBagConstraints feeTextConstraints = new GridBagConstraints();
			feeTextConstraints.gridx = 5;
			feeTextConstraints.fill = GridBagConstraints.NONE;
			feeTextConstraints.weightx = 1;
			feeTextConstraints.insets = new Insets(0, 0, 0, 1);
			feeTextConstraints.gridwidth = 1;
			feeTextConstraints.gridy = 0;
			feeTextConstraints.anchor = GridBagConstraints.WEST;
			JLabel consCodeLabel = new JLabel();
			consCodeLabel.setText("Consultation Code:");
			consultationPanel.add(consCodeLabel, consCodeLabelConstraints);
			consultationPanel.add(getConsultationCodeText(), consCodeTextConstraints);
			JLabel consPriceLabel = new JLabel();
			consPriceLabel.setText("Consultation Price:");
			consultationPanel.add(consPriceLabel, consPriceLabelConstraints);
			consultationPanel.add(getConsultationPriceText(), consPriceTextConstraints);
			JLabel feeLabel = new JLabel();
			feeLabel.setText("Admin Fee:");
			consultationPanel.add(feeLabel, feeLabelConstraints);
			consultationPanel.add(getFeePriceText(), feeTextConstraints);
		}
		return consultationPanel;
	}

	private JTextField getConsultationCodeText() {
		if (consCodeText == null) {
			consCodeText = new JTextField();
			// The document is set before the field is made read-only; only refresh writes the
			// code, through setText.
			consCodeText.setDocument(new UppercaseDocument(10));
			consCodeText.setColumns(8);
			consCodeText.setEditable(false);
			consCodeText.setFocusable(false);
		}
		return consCodeText;
	}

	private JTextField getConsultationPriceText() {
		if (consPriceText == null) {
			consPriceText = new JTextField();
			consPriceText.setDocument(new DecimalDocument());
			consPriceText.setColumns(10);
			consPriceText.setEditable(false);
			consPriceText.setFocusable(false);
		}
		return consPriceText;
	}

	private JTextField getFeePriceText() {
		if (feePriceText == null) {
			feePriceText = new JTextField();
			feePriceText.setDocument(new DecimalDocument());
			feePriceText.setColumns(10);
			feePriceText.setEditable(false);
			feePriceText.setFocusable(false);
		}
		return feePriceText;
	}

	/**
	 * Does nothing until a bill has been chosen. The detail rows are filled only in detailed view,
	 * while the consultation and admin fee fields, whose panel is always visible, are filled every
	 * time. A null value is passed to setText, which clears the field.
	 */
	private void refresh() {
		if (bill == null) {
			return;
		}

		if (detailedView) {

			if (billNoText != null) {
				// Appending "" turns the bill number into its string form.
				billNoText.setText(bill.getBillNumber() + "");
			}

			if (billDateText != null) {
				billDateText.setText(bill.getDateOfService() == null ? null : Utils.dateToString(bill.getDateOfService()));
			}

			if (chargeRateText != null) {
				chargeRateText.setText(bill.getChargeRate() == null ? null : bill.getChargeRate());
			}

			if (posText != null) {
				posText.setText(bill.getPlaceOfService() == null ? null : bill.getPlaceOfService().toString());
			}

			if (refDoctorText != null) {
				refDoctorText.setText(bill.getReferringDoctor() == null ? null : bill.getReferringDoctor().getName());
			}

			if (doctorText != null) {
				doctorText.setText(bill.getDoctor() == null ? null : bill.getDoctor().getName());
			}

			// Unlike the fields above, primDiagText and secDiagText are used without a null check;
			// both are created with the diagnosis panel during construction.
			primDiagText.setText(bill.getPrimaryDiagnosis() == null ? null : bill.getPrimaryDiagnosis().getDisplayName());

			// Each secondary slot is shown only when the bill has a diagnosis at that index. For
			// example, a bill with one secondary diagnosis shows slot 0 and hides slots 1 and 2,
			// which then take no space in the grid.
			for (int i = 0; i < secDiagText.length; i++) {
				if (secDiagText[i] != null) {
					Diagnosis secondaryDiagnosis = bill.getSecondaryDiagnosis(i);
					if (secondaryDiagnosis != null) {
						secDiagText[i].setVisible(true);
						secDiagText[i].setText(secondaryDiagnosis.getDisplayName());
					} else {
						secDiagText[i].setVisible(false);
					}
				}
			}
		}

		// Both branches write to the field, so a bill without an admin fee does not keep the price
		// of the previously chosen bill.
		if (bill.getAdminFeeBillItem() != null) {
			feePriceText.setText(Utils.doubleToDecimalString(bill.getAdminFeeBillItem().getPrice()));
		} else {
			feePriceText.setText("");
		}

		// The code and price are set or cleared together, so they always describe the same bill.
		if (bill.getConsultationItem() != null) {
			consCodeText.setText(bill.getConsultationItem().getCode());
			consPriceText.setText(Utils.doubleToDecimalString(bill.getConsultationItem().getPrice()));
		} else {
			consCodeText.setText("");
			consPriceText.setText("");
		}

	}

	/**
	 * Not cached; it is created once inside getCenterPanel, with a preferred size of 900 by 200.
	 */
	private JPanel getBillItemsPanel() {
		// We just have the billItemsPanel
		JPanel panel = new JPanel();
		panel.setLayout(new VerticalLayout());
		panel.add(getBillItemsScrollPane());
		panel.setPreferredSize(new Dimension(900, 200));
		return panel;
	}

	private JScrollPane getBillItemsScrollPane() {
		if (billItemsScrollPane == null) {
			billItemsScrollPane = new JScrollPane();
			billItemsScrollPane.setViewportView(getItemTable());
		}
		return billItemsScrollPane;
	}

	// Initialize the table with its model and column model
	private JTable getItemTable() {
		if (billItemsTable == null) {
			billItemsTable = new JXTable();
			billItemsTable.setModel(getTableModel());
			// Needs billItemsTable to be assigned already, since createColumnModel passes that
			// field to the column model together with a string key and colWidths.
			PersistingTableColumnModel colModel = createColumnModel();
			// Only columns 0 to 4 of the eight are visible by default; the column control shown
			// next lets the user show the others.
			colModel.setDefaultVisibleColumns(getDefaultVisibleColumns());
			billItemsTable.setColumnControlVisible(true);
			billItemsTable.setColumnModel(colModel);
			// Double values in the item table are drawn by DecimalCellRenderer.
			billItemsTable.setDefaultRenderer(Double.class, new DecimalCellRenderer());
			billItemsTable.setRowSelectionAllowed(false);
			billItemsTable.setColumnSelectionAllowed(false);
			billItemsTable.setPreferredScrollableViewportSize(new Dimension(900, 180));
			billItemsTable.setEditable(false);
			billItemsTable.setFocusable(false);
		}
		return billItemsTable;
	}

	private PersistingTableColumnModel createColumnModel() {
		return new PersistingTableColumnModel(billItemsTable, "billing.copyPreviousBills", colWidths);
	}

	private int[] getDefaultVisibleColumns() {
		return new int[] { 0, 1, 2, 3, 4 };
	}

	/**
	 * The model receives the bill and is refreshed before the text fields are, then pack resizes
	 * the dialog to fit the new content.
	 */
	private void billChosen(Bill bill) {
		this.bill = bill;
		tableModel.setBill(bill);
		tableModel.refresh();
		refresh();
		pack();
	}

	/**
	 * Creates the model on first use, built from defaultBill; later calls return the same
	 * instance.
	 */
	protected final BillItemTableModel getTableModel() {
		if (tableModel == null) {
			tableModel = new BillItemTableModel(defaultBill);
		}
		return tableModel;
	}

	/**
	 * True unless the Ok button closed the dialog; it is meaningful only after the modal dialog
	 * has returned.
	 */
	public boolean isCancelled() {
		return cancelled;
	}

	/**
	 * Returns the previewed bill whether or not the dialog was cancelled, so the caller checks
	 * isCancelled first.
	 */
	public Bill getSelectedBill() {
		return bill;
	}

	private void itemSelected() {
		// okButton is already built in the constructor, so it is non-null by the time a selection
		// event arrives.
		okButton.requestFocus();
	}
}
