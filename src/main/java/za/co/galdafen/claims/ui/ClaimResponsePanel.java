/*
 * Shows a medical-aid scheme's response to a claim and lets the user allocate the benefit across
 * the bill's items in a modal dialog. setClaimResponse works out the benefit to allocate and calls
 * the inherited refresh. updateFieldsFromModel then fills the member, patient, account, bill,
 * status and amount labels and hands the response and benefit to the item table model. The table
 * shows each item on an even row followed by a message row. On message rows, ResponseTable joins
 * columns 1 to 6 into one cell, and MedicineTableUI paints rows using those joined rectangles.
 * showDialog wraps the panel in a modal dialog whose Ok button closes it only once the table
 * model's validation reports no errors.
 */
package za.co.galdafen.claims.ui;

import com.jgoodies.validation.ValidationResult;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.plaf.basic.BasicTableUI;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import za.co.galdafen.account.Account;
import za.co.galdafen.billing.Bill;
import za.co.galdafen.billing.BillItem;
import za.co.galdafen.claims.ClaimResponseDetails;
import za.co.galdafen.claims.MedicalAidClaim;
import za.co.galdafen.medicalaids.Option;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.components.MesDialog;
import za.co.galdafen.oaf.components.TableFooter;
import za.co.galdafen.oaf.components.ValidatingPanel;
import za.co.galdafen.oaf.components.ValueLabel;
import za.co.galdafen.oaf.components.border.TitleBorder;
import za.co.galdafen.oaf.components.table.DecimalCellRenderer;
import za.co.galdafen.oaf.layout.ButtonAreaLayout;
import za.co.galdafen.oaf.layout.VerticalLayout;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.ui.DecimalTotalRenderer;
import za.co.galdafen.ui.MesTable;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;

/**
 * Read-only view of a claim response with an editable allocation table; updateModelFromFields does
 * nothing, so callers read the allocation back through getResponseItemValues after showDialog
 * returns true.
 */
class ClaimResponsePanel extends ValidatingPanel {


	private JPanel headerPanel;
	private JPanel responseHeaderPanel;
	private JLabel resultCodeField;
	private JLabel resultField;
	private JLabel accountNoLabel;
	private JLabel patientLabel;
	private JLabel switchRefField;
	private JLabel funderRefField;
	private JLabel chargedField;
	private JLabel expectedField;
	private JLabel benefitField;
	private JPanel subPanel;
	private JScrollPane responseMsgScrollPane;
	private JTextPane responseMsgPane;
	private JScrollPane scrollPane;
	private ResponseTable table;
	/**
	 * Response being displayed; stays null until setClaimResponse is called, and
	 * updateFieldsFromModel does nothing while it is null.
	 */
	private ClaimResponseDetails claimResponse;
	private ResponseItemTableModel tableModel;
	private ClaimResponseItemEditor itemEditor;
	/**
	 * Amount the user must allocate across the items, set by setClaimResponse and copied into the
	 * benefit label, the remaining label and the table model.
	 */
	private double benefitAmount;
	/**
	 * Set to true before the dialog opens and cleared only by a successful Ok, so closing the
	 * window any other way reports a cancel.
	 */
	private boolean cancelled;
	private JLabel levyField;
	private JLabel discountField;
	private JLabel medAidLabel;
	private JLabel membershipLabel;
	private JLabel dobLabel;
	private JLabel depNoLabel;
	private JLabel iDNoLabel;
	private JLabel accountNameLabel;
	private JLabel accountTelLabel;
	private JLabel accountFaxLabel;
	private JLabel billNoLabel;
	private JLabel claimDateLabel;
	private JLabel serviceDateLabel;
	private JLabel authNoLabel;
	private JLabel medAidField;
	private JLabel membershipField;
	private JLabel patientField;
	private JLabel dobField;
	private JLabel depNoField;
	private JLabel iDNoField;
	private JLabel accountNameField;
	private JLabel accountNoField;
	private JLabel accountTelField;
	private JLabel accountFaxField;
	private JLabel billNoField;
	private JLabel claimDateField;
	private JLabel serviceDateField;
	private JLabel authNoField;
	private JLabel mainMemLabel;
	private JLabel mainMemField;
	private JPanel remainingPanel;
	private ValueLabel remainingField;
	/**
	 * Patient, bill and account are copied from the claim in updateFieldsFromModel and read later
	 * by the click handlers, which do nothing while they are null.
	 */
	private Patient patient;
	private Bill bill;
	private Account account;


	/**
	 * The table model only exists after initialize has built the table, so the first data-changed
	 * event must come after it.
	 */
	public ClaimResponsePanel(){
		initialize();
		tableModel.fireTableDataChanged();
	}


	/**
	 * Builds the whole layout: a header column of warning, details grid, status row, amounts row
	 * and message pane, then the remaining label and item table below it. Order matters: subPanel
	 * must exist before getTable, which adds the footer to it, and remainingField must exist
	 * before tableModel is given it.
	 */
	private void initialize() {
		setBorder(new EmptyBorder(3, 3, 3, 3));

		setLayout(new BorderLayout(0, 1));

		headerPanel = new JPanel();
		headerPanel.setLayout(new VerticalLayout(5));

		// The bold font is reused for every value label, so all filled-in values stand out from
		// their captions.
		Font warnFont = new Font("sansserif", Font.BOLD, 12);
		JLabel warnLabel = new JLabel(
				"Short fall received from Scheme,  manual line allocation is now required.");
		warnLabel.setFont(warnFont);
		warnLabel.setForeground(Color.RED);

		headerPanel.add(warnLabel);

		responseHeaderPanel = new JPanel();
		JPanel detailsPanel = new JPanel();
		detailsPanel.setLayout(new GridBagLayout());
		// The details grid uses eight columns of caption/value pairs. Captions get weight 0.2 and
		// values weight 1, so extra width goes mostly to the values; rows 0 to 4 hold scheme,
		// membership, patient, account and bill details.
		GridBagConstraints gbc_lblMedAid = new GridBagConstraints();
		gbc_lblMedAid.gridx = 0;
		gbc_lblMedAid.gridy = 0;
		gbc_lblMedAid.anchor = GridBagConstraints.WEST;
		gbc_lblMedAid.fill = GridBagConstraints.HORIZONTAL;
		gbc_lblMedAid.weightx = 0.2;
		gbc_lblMedAid.insets = new Insets(0, 0, 0, 0);

		GridBagConstraints gbc_medAidField = new GridBagConstraints();
		gbc_medAidField.gridx = 1;
		gbc_medAidField.gridy = 0;
		gbc_medAidField.anchor = GridBagConstraints.WEST;
		gbc_medAidField.fill = GridBagConstraints.HORIZONTAL;
		gbc_medAidField.weightx = 1;
		gbc_medAidField.insets = new Insets(0, 0, 0, 0);

		GridBagConstraints gbc_membershipLabel = new GridBagConstraints();
		gbc_membershipLabel.gridx = 0;
		gbc_membershipLabel.gridy = 1;
		gbc_membershipLabel.anchor = GridBagConstraints.WEST;
		gbc_membershipLabel.fill = GridBagConstraints.HORIZONTAL;
		gbc_membershipLabel.weightx = 0.2;
		gbc_membershipLabel.insets = new Insets(0, 0, 0, 0);

		GridBagConstraints gbc_membershipField = new GridBagConstraints();
		gbc_membershipField.gridx = 1;
		gbc_membershipField.gridy = 1;
		gbc_membershipField.anchor = GridBagConstraints.WEST;
		gbc_membershipField.fill = GridBagConstraints.HORIZONTAL;
		gbc_membershipField.weightx = 1;
		gbc_membershipField.insets = new Insets(0, 0, 0, 0);

		GridBagConstraints gbc_mainMemLabel = new GridBagConstraints();
		gbc_mainMemLabel.gridx = 2;
		gbc_mainMemLabel.gridy = 1;
		gbc_mainMemLabel.anchor = GridBagConstraints.WEST;
		gbc_mainMemLabel.fill = GridBagConstraints.HORIZONTAL;
		gbc_mainMemLabel.weightx = 0.2;
		gbc_mainMemLabel.insets = new Insets(0, 0, 0, 0);

		GridBagConstraints gbc_mainMemField = new GridBagConstraints();
		gbc_mainMemField.gridx = 3;
		gbc_mainMemField.gridy = 1;
		gbc_mainMemField.anchor = GridBagConstraints.WEST;
		gbc_mainMemField.fill = GridBagConstraints.HORIZONTAL;
		gbc_mainMemField.weightx = 1;
		gbc_mainMemField.insets = new Insets(0, 0, 0, 0);

		GridBagConstraints gbc_patientLabel = new GridBagConstraints();
		gbc_patientLabel.gridx = 0;
		gbc_patientLabel.gridy = 2;
		gbc_patientLabel.anchor = GridBagConstraints.WEST;
		gbc_patientLabel.fill = GridBagConstraints.HORIZONTAL;
		gbc_patientLabel.weightx = 0.2;
		gbc_patientLabel.insets = new Insets(0, 0, 0, 0);

		GridBagConstraints gbc_patientField = new GridBagConstraints();
		gbc_patientField.gridx = 1;
		gbc_patientField.gridy = 2;
		gbc_patientField.anchor = GridBagConstraints.WEST;
		gbc_patientField.fill = GridBagConstraints.HORIZONTAL;
		gbc_patientField.weightx = 1;
		gbc_patientField.insets = new Insets(0, 0, 0, 0);

		GridBagConstraints gbc_dobLabel = new GridBagConstraints();
		gbc_dobLabel.gridx = 2;
		gbc_dobLabel.gridy = 2;
		gbc_dobLabel.anchor = GridBagConstraints.WEST;
		gbc_dobLabel.fill = GridBagConstraints.HORIZONTAL;
		gbc_dobLabel.weightx = 0.2;
		gbc_dobLabel.insets = new Insets(0, 0, 0, 0);

		GridBagConstraints gbc_dobField = new GridBagConstraints();
		gbc_dobField.gridx = 3;
		gbc_dobField.gridy = 2;
		gbc_dobField.anchor = GridBagConstraints.WEST;
		gbc_dobField.fill = GridBagConstraints.HORIZONTAL;
		gbc_dobField.weightx = 1;
		gbc_dobField.insets = new Insets(0, 0, 0, 0);

		GridBagConstraints gbc_depNoLabel = new GridBagConstraints();
		gbc_depNoLabel.gridx = 4;
		gbc_depNoLabel.gridy = 2;
		gbc_depNoLabel.anchor = GridBagConstraints.WEST;
		gbc_depNoLabel.fill = GridBagConstraints.HORIZONTAL;
		gbc_depNoLabel.weightx = 0.2;
		gbc_depNoLabel.insets = new Insets(0, 0, 0, 0);

		GridBagConstraints gbc_depNoField = new GridBagConstraints();
		gbc_depNoField.gridx = 5;
		gbc_depNoField.gridy = 2;
		gbc_depNoField.anchor = GridBagConstraints.WEST;
		gbc_depNoField.fill = GridBagConstraints.HORIZONTAL;
		gbc_depNoField.weightx = 1;
		gbc_depNoField.insets = new Insets(0, 0, 0, 0);

		GridBagConstraints gbc_iDNoLabel = new GridBagConstraints();
		gbc_iDNoLabel.gridx = 6;
		gbc_iDNoLabel.gridy = 2;
		gbc_iDNoLabel.anchor = GridBagConstraints.WEST;
		gbc_iDNoLabel.fill = GridBagConstraints.HORIZONTAL;
		gbc_iDNoLabel.weightx = 0.2;
		gbc_iDNoLabel.insets = new Insets(0, 0, 0, 0);

		GridBagConstraints gbc_iDNoField = new GridBagConstraints();
		gbc_iDNoField.gridx = 7;
		gbc_iDNoField.gridy = 2;
		gbc_iDNoField.anchor = GridBagConstraints.WEST;
		gbc_iDNoField.fill = GridBagConstraints.HORIZONTAL;
		gbc_iDNoField.weightx = 1;
		gbc_iDNoField.insets = new Insets(0, 0, 0, 0);

		GridBagConstraints gbc_accountNameLabel = new GridBagConstraints();
		gbc_accountNameLabel.gridx = 0;
		gbc_accountNameLabel.gridy = 3;
		gbc_accountNameLabel.anchor = GridBagConstraints.WEST;
		gbc_accountNameLabel.fill = GridBagConstraints.HORIZONTAL;
		gbc_accountNameLabel.weightx = 0.2;
		gbc_accountNameLabel.insets = new Insets(0, 0, 0, 0);

		GridBagConstraints gbc_accountNameField = new GridBagConstraints();
		gbc_accountNameField.gridx = 1;
		gbc_accountNameField.gridy = 3;
		gbc_accountNameField.anchor = GridBagConstraints.WEST;
		gbc_accountNameField.fill = GridBagConstraints.HORIZONTAL;
		gbc_accountNameField.weightx = 1;
		gbc_accountNameField.insets = new Insets(0, 0, 0, 0);

		GridBagConstraints gbc_accountNoLabel = new GridBagConstraints();
		gbc_accountNoLabel.gridx = 2;
		gbc_accountNoLabel.gridy = 3;
		gbc_accountNoLabel.anchor = GridBagConstraints.WEST;
		gbc_accountNoLabel.fill = GridBagConstraints.HORIZONTAL;
		gbc_accountNoLabel.weightx = 0.2;
		gbc_accountNoLabel.insets = new Insets(0, 0, 0, 0);

		GridBagConstraints gbc_accountNoField = new GridBagConstraints();
		gbc_accountNoField.gridx = 3;
		gbc_accountNoField.gridy = 3;
		gbc_accountNoField.anchor = GridBagConstraints.WEST;
		gbc_accountNoField.fill = GridBagConstraints.HORIZONTAL;
		gbc_accountNoField.weightx = 1;
		gbc_accountNoField.insets = new Insets(0, 0, 0, 0);

		GridBagConstraints gbc_accountTelLabel = new GridBagConstraints();
		gbc_accountTelLabel.gridx = 4;
		gbc_accountTelLabel.gridy = 3;
		gbc_accountTelLabel.anchor = GridBagConstraints.WEST;
		gbc_accountTelLabel.fill = GridBagConstraints.HORIZONTAL;
		gbc_accountTelLabel.weightx = 0.2;
		gbc_accountTelLabel.insets = new Insets(0, 0, 0, 0);

		GridBagConstraints gbc_accountTelField = new GridBagConstraints();
		gbc_accountTelField.gridx = 5;
		gbc_accountTelField.gridy = 3;
		gbc_accountTelField.anchor = GridBagConstraints.WEST;
		gbc_accountTelField.fill = GridBagConstraints.HORIZONTAL;
		gbc_accountTelField.weightx = 1;
		gbc_accountTelField.insets = new Insets(0, 0, 0, 0);

		GridBagConstraints gbc_accountFaxLabel = new GridBagConstraints();
		gbc_accountFaxLabel.gridx = 6;
		gbc_accountFaxLabel.gridy = 3;
		gbc_accountFaxLabel.anchor = GridBagConstraints.WEST;
		gbc_accountFaxLabel.fill = GridBagConstraints.HORIZONTAL;
		gbc_accountFaxLabel.weightx = 0.2;
		gbc_accountFaxLabel.insets = new Insets(0, 0, 0, 0);

		GridBagConstraints gbc_accountFaxField = new GridBagConstraints();
		gbc_accountFaxField.gridx = 7;
		gbc_accountFaxField.gridy = 3;
		gbc_accountFaxField.anchor = GridBagConstraints.WEST;
		gbc_accountFaxField.fill = GridBagConstraints.HORIZONTAL;
		gbc_accountFaxField.weightx = 1;
		gbc_accountFaxField.insets = new Insets(0, 0, 0, 0);

		GridBagConstraints gbc_billNoLabel = new GridBagConstraints();
		gbc_billNoLabel.gridx = 0;
		gbc_billNoLabel.gridy = 4;
		gbc_billNoLabel.anchor = GridBagConstraints.WEST;
		gbc_billNoLabel.fill = GridBagConstraints.HORIZONTAL;
		gbc_billNoLabel.weightx = 0.2;
		gbc_billNoLabel.insets = new Insets(0, 0, 0, 0);

		GridBagConstraints gbc_billNoField = new GridBagConstraints();
		gbc_billNoField.gridx = 1;
		gbc_billNoField.gridy = 4;
		gbc_billNoField.anchor = GridBagConstraints.WEST;
		gbc_billNoField.fill = GridBagConstraints.HORIZONTAL;
		gbc_billNoField.weightx = 1;
		gbc_billNoField.insets = new Insets(0, 0, 0, 0);

		GridBagConstraints gbc_claimDateLabel = new GridBagConstraints();
		gbc_claimDateLabel.gridx = 2;
		gbc_claimDateLabel.gridy = 4;
		gbc_claimDateLabel.anchor = GridBagConstraints.WEST;
		gbc_claimDateLabel.fill = GridBagConstraints.HORIZONTAL;
		gbc_claimDateLabel.weightx = 0.2;
		gbc_claimDateLabel.insets = new Insets(0, 0, 0, 0);

		GridBagConstraints gbc_claimDateField = new GridBagConstraints();
		gbc_claimDateField.gridx = 3;
		gbc_claimDateField.gridy = 4;
		gbc_claimDateField.anchor = GridBagConstraints.WEST;
		gbc_claimDateField.fill = GridBagConstraints.HORIZONTAL;
		gbc_claimDateField.weightx = 1;
		gbc_claimDateField.insets = new Insets(0, 0, 0, 0);

		GridBagConstraints gbc_serviceDateLabel = new GridBagConstraints();
		gbc_serviceDateLabel.gridx = 4;
		gbc_serviceDateLabel.gridy = 4;
		gbc_serviceDateLabel.anchor = GridBagConstraints.WEST;
		gbc_serviceDateLabel.fill = GridBagConstraints.HORIZONTAL;
		gbc_serviceDateLabel.weightx = 0.2;
		gbc_serviceDateLabel.insets = new Insets(0, 0, 0, 0);

		GridBagConstraints gbc_serviceDateField = new GridBagConstraints();
		gbc_serviceDateField.gridx = 5;
		gbc_serviceDateField.gridy = 4;
		gbc_serviceDateField.anchor = GridBagConstraints.WEST;
		gbc_serviceDateField.fill = GridBagConstraints.HORIZONTAL;
		gbc_serviceDateField.weightx = 1;
		gbc_serviceDateField.insets = new Insets(0, 0, 0, 0);

		GridBagConstraints gbc_authNoLabel = new GridBagConstraints();
		gbc_authNoLabel.gridx = 6;
		gbc_authNoLabel.gridy = 4;
		gbc_authNoLabel.anchor = GridBagConstraints.WEST;
		gbc_authNoLabel.fill = GridBagConstraints.HORIZONTAL;
		gbc_authNoLabel.weightx = 0.2;
		gbc_authNoLabel.insets = new Insets(0, 0, 0, 0);

		GridBagConstraints gbc_authNoField = new GridBagConstraints();
		gbc_authNoField.gridx = 7;
		gbc_authNoField.gridy = 4;
		gbc_authNoField.anchor = GridBagConstraints.WEST;
		gbc_authNoField.fill = GridBagConstraints.HORIZONTAL;
		gbc_authNoField.weightx = 1;
		gbc_authNoField.insets = new Insets(0, 0, 0, 0);

		medAidLabel = new JLabel("Med Aid:");
		membershipLabel = new JLabel("Membership No:");
		mainMemLabel = new JLabel("Main Member:");
		patientLabel = new JLabel("Patient:");
		dobLabel = new JLabel("DOB:");
		depNoLabel = new JLabel("Dep No:");
		iDNoLabel = new JLabel("Id No:");
		accountNameLabel = new JLabel("Account Name:");
		accountNoLabel = new JLabel("Account No:");
		accountTelLabel = new JLabel("Tel:");
		accountFaxLabel = new JLabel("Fax:");
		billNoLabel = new JLabel("Bill No:");
		claimDateLabel = new JLabel("Date of Claim:");
		serviceDateLabel = new JLabel("Service Date:");
		authNoLabel = new JLabel("Auth No:");

		medAidField = new JLabel();
		membershipField = new JLabel();
		mainMemField = new JLabel();
		patientField = new JLabel();
		dobField = new JLabel();
		depNoField = new JLabel();
		iDNoField = new JLabel();
		accountNameField = new JLabel();
		accountNameField.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		// Clicking the account name opens the account view for the loaded account through the
		// application's internal browse call; errors from that call are only logged. Nothing
		// happens until updateFieldsFromModel has set the account.
		accountNameField.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (account != null) {
					try {
						Application.getInstance().browseTo("accounts?action=view,accountid="+account.getNumber());
					} catch (IOException e1) {
						LogUtils.logException(e1);
					} catch (URISyntaxException e1) {
						LogUtils.logException(e1);
					}
				}
			}
		});
		accountNoField = new JLabel();
		// Same navigation as the account name label, so either account label opens the account.
		accountNoField.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (account != null) {
					try {
						Application.getInstance().browseTo("accounts?action=view,accountid="+account.getNumber());
					} catch (IOException e1) {
						LogUtils.logException(e1);
					} catch (URISyntaxException e1) {
						LogUtils.logException(e1);
					}
				}
			}
		});
		accountTelField = new JLabel();
		accountFaxField = new JLabel();
		billNoField = new JLabel();
		billNoField.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		// Clicking the bill number opens the bill view for the loaded bill; like the account
		// labels it does nothing before a claim with a bill has been shown.
		billNoField.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (bill != null) {
					try {
						Application.getInstance().browseTo("billing?action=view,billno="+bill.getBillNumber());
					} catch (IOException e1) {
						LogUtils.logException(e1);
					} catch (URISyntaxException e1) {
						LogUtils.logException(e1);
					}
				}
			}
		});
		claimDateField = new JLabel();
		serviceDateField = new JLabel();
		authNoField = new JLabel();

		medAidField.setFont(warnFont);
		membershipField.setFont(warnFont);
		mainMemField.setFont(warnFont);
		patientField.setFont(warnFont);
		dobField.setFont(warnFont);
		depNoField.setFont(warnFont);
		iDNoField.setFont(warnFont);
		accountNameField.setFont(warnFont);
		accountNoField.setFont(warnFont);
		accountTelField.setFont(warnFont);
		accountFaxField.setFont(warnFont);
		billNoField.setFont(warnFont);
		claimDateField.setFont(warnFont);
		serviceDateField.setFont(warnFont);
		authNoField.setFont(warnFont);

		detailsPanel.add(medAidLabel, gbc_lblMedAid);
		detailsPanel.add(medAidField, gbc_medAidField);

		detailsPanel.add(membershipLabel, gbc_membershipLabel);
		detailsPanel.add(membershipField, gbc_membershipField);

		detailsPanel.add(mainMemLabel, gbc_mainMemLabel);
		detailsPanel.add(mainMemField, gbc_mainMemField);

		detailsPanel.add(patientLabel, gbc_patientLabel);
		detailsPanel.add(patientField, gbc_patientField);

		detailsPanel.add(dobLabel, gbc_dobLabel);
		detailsPanel.add(dobField, gbc_dobField);

		detailsPanel.add(depNoLabel, gbc_depNoLabel);
		detailsPanel.add(depNoField, gbc_depNoField);

		detailsPanel.add(iDNoLabel, gbc_iDNoLabel);
		detailsPanel.add(iDNoField, gbc_iDNoField);

		detailsPanel.add(accountNameLabel, gbc_accountNameLabel);
		detailsPanel.add(accountNameField, gbc_accountNameField);

		detailsPanel.add(accountNoLabel, gbc_accountNoLabel);
		detailsPanel.add(accountNoField, gbc_accountNoField);

		detailsPanel.add(accountTelLabel, gbc_accountTelLabel);
		detailsPanel.add(accountTelField, gbc_accountTelField);

		detailsPanel.add(accountFaxLabel, gbc_accountFaxLabel);
		detailsPanel.add(accountFaxField, gbc_accountFaxField);

		detailsPanel.add(billNoLabel, gbc_billNoLabel);
		detailsPanel.add(billNoField, gbc_billNoField);

		detailsPanel.add(claimDateLabel, gbc_claimDateLabel);
		detailsPanel.add(claimDateField, gbc_claimDateField);

		detailsPanel.add(serviceDateLabel, gbc_serviceDateLabel);
		detailsPanel.add(serviceDateField, gbc_serviceDateField);

		detailsPanel.add(authNoLabel, gbc_authNoLabel);
		detailsPanel.add(authNoField, gbc_authNoField);

		headerPanel.add(detailsPanel);

		// Status row: four captions on grid row 0 with their values directly beneath on row 1, all
		// columns weighted equally.
		JPanel topPanel = new JPanel();
		topPanel.setLayout(new GridBagLayout());
		GridBagConstraints gbc_statusLabel = new GridBagConstraints();
		gbc_statusLabel.gridx = 0;
		gbc_statusLabel.gridy = 0;
		gbc_statusLabel.anchor = GridBagConstraints.WEST;
		gbc_statusLabel.fill = GridBagConstraints.HORIZONTAL;
		gbc_statusLabel.weightx = 1;
		gbc_statusLabel.insets = new Insets(0, 0, 0, 0);

		GridBagConstraints gbc_switchRefLabel = new GridBagConstraints();
		gbc_switchRefLabel.gridx = 1;
		gbc_switchRefLabel.gridy = 0;
		gbc_switchRefLabel.anchor = GridBagConstraints.WEST;
		gbc_switchRefLabel.fill = GridBagConstraints.HORIZONTAL;
		gbc_switchRefLabel.weightx = 1;
		gbc_switchRefLabel.insets = new Insets(0, 0, 0, 0);

		GridBagConstraints gbc_funderRefLabel = new GridBagConstraints();
		gbc_funderRefLabel.gridx = 2;
		gbc_funderRefLabel.gridy = 0;
		gbc_funderRefLabel.anchor = GridBagConstraints.WEST;
		gbc_funderRefLabel.fill = GridBagConstraints.HORIZONTAL;
		gbc_funderRefLabel.weightx = 1;
		gbc_funderRefLabel.insets = new Insets(0, 0, 0, 0);

		GridBagConstraints gbc_responseCodeLabel = new GridBagConstraints();
		gbc_responseCodeLabel.gridx = 3;
		gbc_responseCodeLabel.gridy = 0;
		gbc_responseCodeLabel.anchor = GridBagConstraints.WEST;
		gbc_responseCodeLabel.fill = GridBagConstraints.HORIZONTAL;
		gbc_responseCodeLabel.weightx = 1;
		gbc_responseCodeLabel.insets = new Insets(0, 0, 0, 0);

		GridBagConstraints gbc_resultField = new GridBagConstraints();
		gbc_resultField.gridx = 0;
		gbc_resultField.gridy = 1;
		gbc_resultField.anchor = GridBagConstraints.WEST;
		gbc_resultField.fill = GridBagConstraints.HORIZONTAL;
		gbc_resultField.weightx = 1;
		gbc_resultField.insets = new Insets(0, 0, 0, 0);

		GridBagConstraints gbc_switchRefField = new GridBagConstraints();
		gbc_switchRefField.gridx = 1;
		gbc_switchRefField.gridy = 1;
		gbc_switchRefField.anchor = GridBagConstraints.WEST;
		gbc_switchRefField.fill = GridBagConstraints.HORIZONTAL;
		gbc_switchRefField.weightx = 1;
		gbc_switchRefField.insets = new Insets(0, 0, 0, 0);

		GridBagConstraints gbc_funderRefField = new GridBagConstraints();
		gbc_funderRefField.gridx = 2;
		gbc_funderRefField.gridy = 1;
		gbc_funderRefField.anchor = GridBagConstraints.WEST;
		gbc_funderRefField.fill = GridBagConstraints.HORIZONTAL;
		gbc_funderRefField.weightx = 1;
		gbc_funderRefField.insets = new Insets(0, 0, 0, 0);

		GridBagConstraints gbc_responseCode = new GridBagConstraints();
		gbc_responseCode.gridx = 3;
		gbc_responseCode.gridy = 1;
		gbc_responseCode.anchor = GridBagConstraints.WEST;
		gbc_responseCode.fill = GridBagConstraints.HORIZONTAL;
		gbc_responseCode.weightx = 1;
		gbc_responseCode.insets = new Insets(0, 0, 0, 0);

		ValueLabel statusLabel = new ValueLabel("Status");
		ValueLabel switchRefLabel = new ValueLabel("Switch Ref");
		ValueLabel funderRefLabel = new ValueLabel("Funder Ref");
		ValueLabel responseCodeLabel = new ValueLabel("Response Code");

		statusLabel.setHighlight(0);
		switchRefLabel.setHighlight(0);
		funderRefLabel.setHighlight(0);
		responseCodeLabel.setHighlight(0);

		resultField = new JLabel();
		switchRefField = new JLabel();
		funderRefField = new JLabel();
		resultCodeField = new JLabel();

		resultField.setFont(warnFont);
		switchRefField.setFont(warnFont);
		funderRefField.setFont(warnFont);
		resultCodeField.setFont(warnFont);

		topPanel.add(statusLabel, gbc_statusLabel);
		topPanel.add(switchRefLabel, gbc_switchRefLabel);
		topPanel.add(funderRefLabel, gbc_funderRefLabel);
		topPanel.add(responseCodeLabel, gbc_responseCodeLabel);
		topPanel.add(resultField, gbc_resultField);
		topPanel.add(switchRefField, gbc_switchRefField);
		topPanel.add(funderRefField, gbc_funderRefField);
		topPanel.add(resultCodeField, gbc_responseCode);

		headerPanel.add(topPanel);

		// Amounts row laid out the same way as the status row: five captions over five values.
		JPanel amountsPanel = new JPanel();
		amountsPanel.setLayout(new GridBagLayout());
		GridBagConstraints gbc_billTotalLabel = new GridBagConstraints();
		gbc_billTotalLabel.gridx = 0;
		gbc_billTotalLabel.gridy = 0;
		gbc_billTotalLabel.anchor = GridBagConstraints.WEST;
		gbc_billTotalLabel.fill = GridBagConstraints.HORIZONTAL;
		gbc_billTotalLabel.weightx = 1;
		gbc_billTotalLabel.insets = new Insets(0, 0, 0, 0);

		GridBagConstraints gbc_expectedLabel = new GridBagConstraints();
		gbc_expectedLabel.gridx = 1;
		gbc_expectedLabel.gridy = 0;
		gbc_expectedLabel.anchor = GridBagConstraints.WEST;
		gbc_expectedLabel.fill = GridBagConstraints.HORIZONTAL;
		gbc_expectedLabel.weightx = 1;
		gbc_expectedLabel.insets = new Insets(0, 0, 0, 0);

		GridBagConstraints gbc_benefitLabel = new GridBagConstraints();
		gbc_benefitLabel.gridx = 2;
		gbc_benefitLabel.gridy = 0;
		gbc_benefitLabel.anchor = GridBagConstraints.WEST;
		gbc_benefitLabel.fill = GridBagConstraints.HORIZONTAL;
		gbc_benefitLabel.weightx = 1;
		gbc_benefitLabel.insets = new Insets(0, 0, 0, 0);

		GridBagConstraints gbc_levyLabel = new GridBagConstraints();
		gbc_levyLabel.gridx = 3;
		gbc_levyLabel.gridy = 0;
		gbc_levyLabel.anchor = GridBagConstraints.WEST;
		gbc_levyLabel.fill = GridBagConstraints.HORIZONTAL;
		gbc_levyLabel.weightx = 1;
		gbc_levyLabel.insets = new Insets(0, 0, 0, 0);

		GridBagConstraints gbc_discountLabel = new GridBagConstraints();
		gbc_discountLabel.gridx = 4;
		gbc_discountLabel.gridy = 0;
		gbc_discountLabel.anchor = GridBagConstraints.WEST;
		gbc_discountLabel.fill = GridBagConstraints.HORIZONTAL;
		gbc_discountLabel.weightx = 1;
		gbc_discountLabel.insets = new Insets(0, 0, 0, 0);

		GridBagConstraints gbc_chargedField = new GridBagConstraints();
		gbc_chargedField.gridx = 0;
		gbc_chargedField.gridy = 1;
		gbc_chargedField.anchor = GridBagConstraints.WEST;
		gbc_chargedField.fill = GridBagConstraints.HORIZONTAL;
		gbc_chargedField.weightx = 1;
		gbc_chargedField.insets = new Insets(0, 0, 0, 0);

		GridBagConstraints gbc_expectedField = new GridBagConstraints();
		gbc_expectedField.gridx = 1;
		gbc_expectedField.gridy = 1;
		gbc_expectedField.anchor = GridBagConstraints.WEST;
		gbc_expectedField.fill = GridBagConstraints.HORIZONTAL;
		gbc_expectedField.weightx = 1;
		gbc_expectedField.insets = new Insets(0, 0, 0, 0);

		GridBagConstraints gbc_benefitField = new GridBagConstraints();
		gbc_benefitField.gridx = 2;
		gbc_benefitField.gridy = 1;
		gbc_benefitField.anchor = GridBagConstraints.WEST;
		gbc_benefitField.fill = GridBagConstraints.HORIZONTAL;
		gbc_benefitField.weightx = 1;
		gbc_benefitField.insets = new Insets(0, 0, 0, 0);

		GridBagConstraints gbc_levyField = new GridBagConstraints();
		gbc_levyField.gridx = 3;
		gbc_levyField.gridy = 1;
		gbc_levyField.anchor = GridBagConstraints.WEST;
		gbc_levyField.fill = GridBagConstraints.HORIZONTAL;
		gbc_levyField.weightx = 1;
		gbc_levyField.insets = new Insets(0, 0, 0, 0);

		GridBagConstraints gbc_discountField = new GridBagConstraints();
		gbc_discountField.gridx = 4;
		gbc_discountField.gridy = 1;
		gbc_discountField.anchor = GridBagConstraints.WEST;
		gbc_discountField.fill = GridBagConstraints.HORIZONTAL;
		gbc_discountField.weightx = 1;
		gbc_discountField.insets = new Insets(0, 0, 0, 0);

		JLabel billTotalLabel = new JLabel("Bill Total Amt");
		JLabel expectedLabel = new JLabel("Initial Amt Expected");
		JLabel benefitLabel = new JLabel("Current Benefit Amount");
		JLabel levyLabel = new JLabel("Levy");
		JLabel discountLabel = new JLabel("Discount");

		amountsPanel.add(billTotalLabel, gbc_billTotalLabel);
		amountsPanel.add(expectedLabel, gbc_expectedLabel);
		amountsPanel.add(benefitLabel, gbc_benefitLabel);
		amountsPanel.add(levyLabel, gbc_levyLabel);
		amountsPanel.add(discountLabel, gbc_discountLabel);

		chargedField = new JLabel();
		expectedField = new JLabel();
		benefitField = new JLabel();
		levyField = new JLabel();
		discountField = new JLabel();

		chargedField.setFont(warnFont);
		expectedField.setFont(warnFont);
		benefitField.setFont(warnFont);
		levyField.setFont(warnFont);
		discountField.setFont(warnFont);

		amountsPanel.add(chargedField, gbc_chargedField);
		amountsPanel.add(expectedField, gbc_expectedField);
		amountsPanel.add(benefitField, gbc_benefitField);
		amountsPanel.add(levyField, gbc_levyField);
		amountsPanel.add(discountField, gbc_discountField);

		headerPanel.add(amountsPanel);

		// The message pane is read-only and not focusable, so keyboard focus stays in the table.
		// Its preferred height of 60 keeps the header compact, with the always-shown vertical bar
		// for longer text.
		responseMsgScrollPane = new JScrollPane();
		responseMsgPane = new JTextPane();
		responseMsgPane.setBorder(new EmptyBorder(2, 2, 2, 2));
		responseMsgPane.setEditable(false);
		responseMsgPane.setFocusable(false);
		responseMsgScrollPane.setViewportView(responseMsgPane);
		responseMsgScrollPane.setBorder(null);
		responseMsgScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		responseMsgScrollPane.setPreferredSize(new Dimension(0, 60));
		headerPanel.add(responseMsgScrollPane);

		add(headerPanel, BorderLayout.NORTH);


		// The remaining label goes above the table, and getTable adds the totals footer to this
		// same panel's south area.
		subPanel = new JPanel();
		subPanel.setLayout(new BorderLayout(0, 1));

		subPanel.add(getRemainingPanel(), BorderLayout.NORTH);
		scrollPane = new JScrollPane(getTable());
		scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		// Scrolling moves table cells on screen, so a "result" property change is sent to the
		// inherited feedback decorator to make it update against the new position.
		scrollPane.getVerticalScrollBar().addAdjustmentListener(new AdjustmentListener() {

			public void adjustmentValueChanged(AdjustmentEvent e) {
				feedbackDecorator.propertyChange(new PropertyChangeEvent(e, "result", null,
						null));
			}
		});
		subPanel.add(scrollPane, BorderLayout.CENTER);
		add(subPanel, BorderLayout.CENTER);

		// Passes the remaining label to the model after both exist; getRemainingPanel has already
		// run, so the field is not null here.
		tableModel.setRemainingField(remainingField);

		responseHeaderPanel.setBorder(new TitleBorder("Claim Response Details"));
	}


	/**
	 * Builds the remaining panel once and caches it. The label shows 0.00 until
	 * updateFieldsFromModel sets it to the benefit amount.
	 */
	private JPanel getRemainingPanel(){
		if (remainingPanel == null){
			remainingPanel = new JPanel();
			remainingPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 5, 0));
			remainingField = new ValueLabel();
			remainingField.setColumns(10);
			remainingField.setHorizontalAlignment(SwingConstants.RIGHT);
			remainingField.setText("0.00");

			remainingPanel.add(new JLabel("Remaining"));
			remainingPanel.add(remainingField);
		}
		return remainingPanel;
	}


	/**
	 * Lazily builds the table, and as a side effect creates tableModel and adds the totals footer
	 * to subPanel. The table field is assigned before getItemEditor runs, so the editor is built
	 * with a non-null table.
	 */
	private ResponseTable getTable() {
		if (table == null) {
			table = new ResponseTable(tableModel = new ResponseItemTableModel());
			table.setRowSelectionAllowed(true);
			table.setColumnSelectionAllowed(false);
			table.setDefaultEditor(Double.class, getItemEditor());
			table.setDefaultRenderer(Double.class, new DecimalCellRenderer());
			// Column 1 holds the item description on even rows and the message on odd rows. Odd
			// rows whose message the model says not to show are shrunk to 1 pixel high while being
			// rendered; shown messages are drawn in red.
			table.getColumnModel().getColumn(1).setCellRenderer(new DefaultTableCellRenderer() {
				public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
						boolean hasFocus, int row, int column) {
					JLabel component = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
					if (row % 2 == 0) {
						component.setForeground(Color.BLACK);
					} else {
						if (tableModel.showMessage(row)) {
							component.setForeground(Color.red);
						} else {
							table.setRowHeight(row, 1);
						}
					}
					return component;
				}
			});
			// A double-click on a selected row opens the bill view. The item number is added when
			// the model returns an item for that row, so a row with no item still opens the bill
			// itself.
			table.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					if (bill != null) {
						if (e.getClickCount() > 1) {
							try {
								int selectedRow = table.getSelectedRow();
								if (selectedRow > -1) {
									BillItem item = tableModel.getEntryAt(selectedRow);

									String itemNoStr = "";
									if (item != null) {
										itemNoStr = ",itemno="+item.getItemNo();
									}

									Application.getInstance().browseTo("billing?action=view,billno="+bill.getBillNumber()+itemNoStr);
								}
							} catch (IOException e1) {
								LogUtils.logException(e1);
							} catch (URISyntaxException e1) {
								LogUtils.logException(e1);
							}
						}
					}
				}
			});
			// These indexes assume the model has at least eight columns. Column 5 has equal
			// minimum, maximum and preferred widths of 80, so it keeps that width when the table
			// resizes.
			table.getColumnModel().getColumn(0).setMaxWidth(10);
			table.getColumnModel().getColumn(1).setMaxWidth(60);
			table.getColumnModel().getColumn(3).setMaxWidth(80);
			table.getColumnModel().getColumn(4).setMaxWidth(80);
			table.getColumnModel().getColumn(5).setMaxWidth(80);
			table.getColumnModel().getColumn(5).setMinWidth(80);
			table.getColumnModel().getColumn(5).setPreferredWidth(80);
			table.getColumnModel().getColumn(6).setMaxWidth(80);
			table.getColumnModel().getColumn(7).setMaxWidth(80);

			// Any column change (resize, move, add, remove, selection) shifts cell positions, so
			// each one sends the same "result" refresh to the feedback decorator as scrolling
			// does.
			table.getColumnModel().addColumnModelListener(new TableColumnModelListener() {
				public void columnSelectionChanged(ListSelectionEvent e) {
					feedbackDecorator.propertyChange(new PropertyChangeEvent(e, "result", null,
							null));
				}
				public void columnRemoved(TableColumnModelEvent e) {
					feedbackDecorator.propertyChange(new PropertyChangeEvent(e, "result", null,
							null));
				}
				public void columnMoved(TableColumnModelEvent e) {
					feedbackDecorator.propertyChange(new PropertyChangeEvent(e, "result", null,
							null));
				}
				public void columnMarginChanged(ChangeEvent e) {
					feedbackDecorator.propertyChange(new PropertyChangeEvent(e, "result", null,
							null));
				}
				public void columnAdded(TableColumnModelEvent e) {
					feedbackDecorator.propertyChange(new PropertyChangeEvent(e, "result", null,
							null));
				}
			});

			// The footer follows this table's columns and uses the decimal total renderer for
			// Double columns.
			TableFooter tableFooter = new TableFooter();
			tableFooter.setTable(table);
			tableFooter.setDefaultRenderer(Double.class, new DecimalTotalRenderer());
			subPanel.add(tableFooter, BorderLayout.SOUTH);

			table.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);

			// Registers the table as a validating component under the key "table";
			// initializeValidatingTable later registers the per-item keys.
			initializeValidatingComponent(table, "table", true);

		}
		return table;
	}

	/**
	 * The editor is created once and shared by all Double cells; it also supplies the dialog's
	 * quick-key actions.
	 */
	private ClaimResponseItemEditor getItemEditor() {
		if (itemEditor == null) {
			itemEditor = new ClaimResponseItemEditor(table, tableModel);
		}
		return itemEditor;
	}

	/**
	 * Benefit starts as the smaller of the scheme's total benefit and the sum of the bill's
	 * claimable items, then depends on status. Example: items 100 and 50 with total benefit 200
	 * give 150. If the status is below 2 but not the initial result and the claim amount is 120,
	 * it becomes 120. An initial result instead uses the claim's initial amount, whatever the
	 * other two values are. Exceptions from the status branch are shown to the user and leave the
	 * earlier minimum in place.
	 */
	public void setClaimResponse(ClaimResponseDetails claimResponse) {
		this.claimResponse = claimResponse;
		if (claimResponse != null && claimResponse.getClaim() != null) {
			MedicalAidClaim claim = (MedicalAidClaim) claimResponse.getClaim();
			Double total = 0d;
			for (BillItem item: claim.getBill().getClaimableItems()) {
				total = total + item.getAmount();
			}
			benefitAmount = Math.min(claimResponse.getTotalBenefit(), total);
			try {
				if (claimResponse.getStatus() == ClaimResponseDetails.STATUS_INITIAL_RESULT) {
					//Use the initial amount that was submitted
					benefitAmount = claim.getInitialAmount();
				} else if (claimResponse.getStatus() < 2) {
					//Must be the amount that we were expecting (if less)
					benefitAmount = Math.min(benefitAmount, (claimResponse.getClaim().getAmount()));
				}
			} catch (Exception e) {
				Application.showException(e);
			}
		} else {
			// Without a response or claim the benefit is zero, but the labels keep whatever
			// updateFieldsFromModel last wrote, since it returns early.
			benefitAmount = 0;
		}
		refresh();
	}

	/**
	 * Copies the claim response into the labels and the table model. A label is only written when
	 * its source object is non-null, so missing account, bill or patient data leaves the previous
	 * text in place. The patient is only refreshed when the claim has a bill. Any exception is
	 * shown to the user and stops the remaining updates.
	 */
	@SuppressWarnings("null")
	protected void updateFieldsFromModel() {

		if (claimResponse == null) {
			return;
		}
		// The status code and description come straight from the response; the description is
		// upper-cased for display.
		resultCodeField.setText(Integer.toString(claimResponse.getStatus()));
		resultField.setText(claimResponse.getStatusDescription().toUpperCase());

		try {
			MedicalAidClaim claim = (MedicalAidClaim) claimResponse.getClaim();
			if (claim == null) {
				return;
			}
			membershipField.setText(claim.getMedicalAidNumber());
			depNoField.setText(claim.getDependantNumber());
			claimDateField.setText(Utils.dateToString(claim.getClaimDate()));
			expectedField.setText(Utils.doubleToDecimalString(claim.getInitialAmount()));
			account = claim.getAccount();
			bill = claim.getBill();
			if (bill != null) {
				patient = bill.getPatient();
			}

			if (account != null) {
				accountNoField.setText(Long.toString(account.getNumber()));
				accountNameField.setText(account.getName());
				accountTelField.setText(account.getTelNumber());
				accountFaxField.setText(account.getFaxNumber());
			}
			if (bill != null) {
				billNoField.setText(Long.toString(bill.getBillNumber()));
				serviceDateField.setText(Utils.dateToString(bill.getDateOfService()));
				authNoField.setText(bill.getAuthorisationNumber());
				chargedField.setText(Utils.doubleToDecimalString(bill.getTotalPrice()));
				discountField.setText(Utils.doubleToDecimalString(bill.getTotalDiscount()));
				levyField.setText(Utils.doubleToDecimalString(bill.getTotalLevies(false)));
				Option medicalAidOption = bill.getMedicalAidOption();
				if (medicalAidOption != null) {
					medAidField.setText(medicalAidOption.getFullDisplayName());
				}
			}
			if (patient != null) {
				patientField.setText(patient.getDisplayName());
				dobField.setText(Utils.dateToString(patient.getDateOfBirth()));
				iDNoField.setText(patient.getIdNumber());
				// Main member name is reached through the patient's membership chain, and any
				// failure along it lands in the catch below.
				mainMemField.setText(patient.getMedicalAidMembership().getMainMember().getDisplayName());
			}

			switchRefField.setText(claimResponse.getSwitchReference());
			funderRefField.setText(claimResponse.getFunderReference());
			benefitField.setText(Utils.doubleToDecimalString(benefitAmount));
			responseMsgPane.setText(getMessages(claimResponse.getMessages()));

			// Remaining starts equal to the full benefit, since nothing has been allocated yet.
			remainingField.setText(Utils.doubleToDecimalString(benefitAmount));
			// Response and benefit must both reach the model before the data-changed event so the
			// table is rebuilt from the new values.
			tableModel.setClaimResponse(claimResponse);
			tableModel.setBenefitAmount(benefitAmount);
			tableModel.fireTableDataChanged();

			// Item value objects can change with the new response, so the validation keys are
			// registered again here.
			initializeValidatingTable();

		} catch (Exception e) {
			Application.showException(e);
		}

	}

	public void updateModelFromFields() {
	}

	/**
	 * Joins messages with newlines, passing any message longer than 150 characters to
	 * splitLongMsg; an empty list yields an empty string.
	 */
	private String getMessages(List<String> messages) {

		StringBuilder msgBuf = new StringBuilder();
		for (String message: messages) {
			if (msgBuf.length() > 0) {
				msgBuf.append("\n");
			}
			if (message.length() > 150) {
				splitLongMsg(msgBuf, message);
			} else {
				msgBuf.append(message);
			}
		}
		return msgBuf.toString();
	}

	/**
	 * Breaks a long message at the first space at or after index 150, dropping that space and
	 * repeating on the rest while it is still over 150 characters. Example: a 200-character
	 * message with a space at index 160 becomes its first 160 characters, a newline, then the last
	 * 39 characters.
	 */
	public void splitLongMsg(StringBuilder msgBuf, String msg) {
		int pos = msg.indexOf(" ", 150);
		if (pos < 0) {
			// no space to break at after column 150
			msgBuf.append(msg);
			return;
		}
		msgBuf.append(msg.substring(0, pos));
		msgBuf.append("\n");
		msg = msg.substring(pos+1);
		if (msg.length() > 150) {
			splitLongMsg(msgBuf, msg);
		} else {
			msgBuf.append(msg);
		}
	}

	/**
	 * Exposes the editor's actions so the caller can bind them as shortcuts.
	 */
	public Action[] getQuickKeys() {
		return getItemEditor().getQuickKeys();
	}

	public ResponseItemValues[] getResponseItemValues() {
		return tableModel.getResponseItemValues();
	}

	/**
	 * Re-registers item keys before validating so messages attach to the current rows; all errors
	 * come from the table model's own validation.
	 */
	@Override
	public ValidationResult validateModel() {
		initializeValidatingTable();
		ValidationResult result = new ValidationResult();
		result.addAllFrom(tableModel.validateModel());
		return result;
	}

	/**
	 * Registers two validation keys per item value, "info.entry" and "cliamResponse.benefit" each
	 * followed by the value's hash code. These must match the keys the table model reports errors
	 * under, or its messages will not be tied to the table.
	 */
	private void initializeValidatingTable() {

		ArrayList<String> validateFields = new ArrayList<String>();

		ResponseItemValues[] responseItemValues = tableModel.getResponseItemValues();
		ResponseItemValues responseItemValue;
		if (responseItemValues != null) {
			for (int x = 0; x < responseItemValues.length; x++) {
				responseItemValue = responseItemValues[x];

				validateFields.add(new String("info.entry"+responseItemValue.hashCode()));
				validateFields.add(new String("cliamResponse.benefit"+responseItemValue.hashCode()));
			}
		}
		Object[] validateFieldArray = new Object[validateFields.size()];
		validateFields.toArray(validateFieldArray);
		initializeValidatingComponent(table, validateFieldArray, false);
	}

	/**
	 * Blocks until the modal dialog closes and returns true only when Ok passed validation.
	 */
	public boolean showDialog() {
		final MesDialog dlg = createDialog();
		cancelled = true;
		dlg.setVisible(true);
		return !cancelled;
	}

	/**
	 * Builds a new modal dialog each time, with this panel as its content and an Ok button.
	 * Closing the window disposes it without clearing the cancel flag.
	 */
	private MesDialog createDialog() {
		final MesDialog dlg = new MesDialog();
		dlg.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		dlg.setModal(true);
		JPanel contentPanel = new JPanel();
		contentPanel.setLayout(new BorderLayout(3, 3));
		contentPanel.setBorder(new EmptyBorder(3, 3, 3, 3));
		contentPanel.add(this, BorderLayout.CENTER);
		JPanel btnPanel = new JPanel();
		btnPanel.setLayout(new ButtonAreaLayout());
		JButton okButton = new JButton("Ok");
		// Keeps the dialog open and shows the messages while validation has errors; otherwise it
		// records success and disposes the dialog, which ends the modal wait in showDialog.
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ValidationResult result = validateModel();
				if (result.hasErrors()) {
					Application.showValidationMessages(ClaimResponsePanel.this, result);
				} else {
					cancelled = false;
					dlg.dispose();
				}
			}
		});
		btnPanel.add(okButton);
		contentPanel.add(btnPanel, BorderLayout.SOUTH);
		dlg.setContentPane(contentPanel);
		dlg.pack();
		dlg.setLocationRelativeTo(Application.getInstance().getApplicationFrame());
		return dlg;
	}


	/**
	 * Table whose odd rows hold a message that spans columns 1 to LAST_SPAN_COLUMN, using
	 * MedicineTableUI so painting follows the spanned rectangles.
	 */
	private static class ResponseTable extends MesTable {

		/**
		 * Last column joined into the message cell on odd rows; getCellRect, columnAtPoint and the
		 * column widths set in getTable all depend on it.
		 */
		private static final int LAST_SPAN_COLUMN = 6;

		public ResponseTable(TableModel tableModel){
			super(tableModel);
			this.setUI(new MedicineTableUI());
		}

		/**
		 * Example: with column 1 at 60 pixels and columns 2 to 6 at 100, 80, 80, 80 and 80, an odd
		 * row's column-1 rectangle is 480 wide. Columns 2 to 6 on that row return a zero-width
		 * rectangle at the table's right edge.
		 */
		@Override
		public Rectangle getCellRect(int rowIndex, int vColIndex, boolean includeSpacing) {
			Rectangle r = super.getCellRect(rowIndex, vColIndex, includeSpacing);

			// Odd rows are message rows. Within columns 1 to LAST_SPAN_COLUMN, column 1 is widened
			// by the widths of columns 2 through LAST_SPAN_COLUMN. The other spanned columns
			// collapse to zero width at the table's right edge, so only column 1 shows the
			// message. Even rows and columns outside that range keep the normal rectangle.
			if ((rowIndex >= 0) && (rowIndex <= getRowCount()) && (rowIndex % 2 != 0) && (vColIndex >= 1) && (vColIndex <= LAST_SPAN_COLUMN)) {
				if (vColIndex == 1) {
					TableColumnModel cm = this.getColumnModel();
					for (int col = 2; col <= LAST_SPAN_COLUMN;col++) {
						r.width += cm.getColumn(col).getWidth();
					}
				} else {
					r.x = this.getWidth();
					r.width = 0;
				}
				return r;
			} else {
				return r;
			}
		}

		/**
		 * On odd rows, points inside the spanned columns map to the first spanned column.
		 */
		@Override
		public int columnAtPoint(Point p) {
			// Clicks on an odd row anywhere across the spanned area resolve to column 1, so
			// editing and selection land on the visible message cell.
			int c = super.columnAtPoint(p);
			if ((c > 1) && (c <= LAST_SPAN_COLUMN) && ((rowAtPoint(p) % 2) != 0)) {
				c = 1;
			}
			return c;
		}
	}



	/**
	 * Table painter that draws the grid and cells through the table's own getCellRect, so spanned
	 * message cells are drawn as one cell.
	 */
	private static class MedicineTableUI extends BasicTableUI {


		/**
		 * Paints grid and cells using the table's spanned cell rectangles.
		 */
		public void paint(Graphics g, JComponent c) {
			// With no rows or columns there is nothing to paint, and the row and column lookups
			// below would return -1.
			if (table.getRowCount () <= 0 || table.getColumnCount() <= 0) {
				return;
			}
			// Only rows and columns inside the clip are painted. A lower-right point below or
			// right of the last cell returns -1, so the range is widened to the last row or
			// column; the upper-left lookup is clamped to 0.
			Rectangle clip = g.getClipBounds();
			Point upperLeft = clip.getLocation();
			Point lowerRight = new Point(clip.x + clip.width -1, clip.y + clip.height -1);
			int rMin = Math.max(table.rowAtPoint(upperLeft), 0);
			int rMax = table.rowAtPoint(lowerRight);
			if (rMax == -1) {
				rMax = table.getRowCount()-1;
			}
			int cMin = Math.max(table.columnAtPoint(upperLeft), 0);
			int cMax = table.columnAtPoint(lowerRight);
			if (cMax == -1) {
				cMax = table.getColumnCount()-1;
			}
			// Grid lines are drawn first so the cell renderers paint over them.
			paintGrid(g, rMin, rMax, cMin, cMax);
			paintCells(g, rMin, rMax, cMin, cMax);
		}

		/**
		 * Each cell is painted in its spanned rectangle less the column margin, leaving room for
		 * the vertical grid line. The renderer pane is emptied afterwards so renderer components
		 * are not kept as its children.
		 */
		private void paintCells(Graphics g, int rMin, int rMax, int cMin, int cMax) {
			TableColumnModel cm = table.getColumnModel();
			int columnMargin = cm.getColumnMargin();
			for(int row = rMin; row <= rMax; row++) {
				Rectangle cellRect = table.getCellRect(row, cMin, false);

				for(int col = cMin; col <= cMax; col++) {
					cellRect  = table.getCellRect(row, col, false);
					cellRect.width -= columnMargin;
					paintCell(g, cellRect, row, col);
				}
			}
			rendererPane.removeAll();
		}

		/**
		 * The cell being edited is not painted by a renderer; its editor component is moved to the
		 * cell's rectangle and laid out, and Swing paints it as a child of the table.
		 */
		private void paintCell(Graphics g, Rectangle cellRect, int row, int col) {
			if(table.isEditing() && table.getEditingRow() == row &&
					table.getEditingColumn() == col) {
				Component component = table.getEditorComponent();
				component.setBounds(cellRect);
				component.validate();
			} else {
				TableCellRenderer renderer = table.getCellRenderer(row, col);
				Component component = table.prepareRenderer(renderer, row, col);
				rendererPane.paintComponent(g, component,
						table, cellRect.x, cellRect.y, cellRect.width, cellRect.height, true);
			}
		}

		/**
		 * Horizontal lines go at the bottom of each row across the painted area, using each row's
		 * own height, since rows can be shrunk to 1 pixel.
		 */
		private void paintGrid(Graphics g, int rMin, int rMax, int cMin, int cMax) {
			g.setColor(table.getGridColor());

			Rectangle minCell = table.getCellRect(rMin, cMin, true);
			Rectangle maxCell = table.getCellRect(rMax, cMax, true);
			Rectangle damagedArea = minCell.union(maxCell);

			int tableWidth = damagedArea.x + damagedArea.width;
			int y = damagedArea.y;
			for(int row = rMin; row <= rMax; row++) {
				y += table.getRowHeight(row);
				g.drawLine(damagedArea.x, y - 1, tableWidth- 1, y -1);
			}
			// vertical lines are drawn per row so spanned cells get no inner lines
			int rowY = damagedArea.y;
			// Widths are summed per row from getCellRect. On a message row the wide column-1
			// rectangle moves x straight to the right edge, and the zero-width spanned columns
			// after it only redraw that same line.
			for(int row = rMin; row <= rMax; row++) {
				int x = damagedArea.x - 1;
				int rowHeight = table.getRowHeight(row);
				for(int col = cMin; col <= cMax; col++) {
					x += table.getCellRect(row, col, true).width;
					g.drawLine(x, rowY, x, rowY + rowHeight);
				}
				rowY += rowHeight;
			}
		}
	}

}
