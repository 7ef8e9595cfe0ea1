/*
 * Shows a modal dialog with the result of a medical-aid claim response: the response's references,
 * the claimed and benefit amounts, the patient, membership and account, and a read-only message
 * area. The constructor builds the components through lazy getters, packs and centres the dialog,
 * then calls refresh, which reads the ClaimResponseDetails, caches the MedicalAidClaim in the
 * claim field and fills every field. Each button handler works from that cached claim. Print
 * Details, Print Invoice and Print Statement each build a Jasper report and then print it. Email
 * Response hands a PDF of the response report to a messaging worker, and Notes opens the notes for
 * the claim's account.
 */
package za.co.galdafen.claims.ui;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.List;

import javax.mail.internet.MimeBodyPart;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import za.co.galdafen.account.Account;
import za.co.galdafen.account.ui.AccountNotesModalAction;
import za.co.galdafen.account.ui.DetailedAccountStatement;
import za.co.galdafen.account.ui.StatementOptionsChooser;
import za.co.galdafen.billing.Bill;
import za.co.galdafen.billing.BillItem;
import za.co.galdafen.billing.ui.Invoice;
import za.co.galdafen.billing.ui.WCAInvoice;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.claims.ClaimResponseDetails;
import za.co.galdafen.claims.MedicalAidClaim;
import za.co.galdafen.ioc.IObjectContainer;
import za.co.galdafen.medicalaids.Option;
import za.co.galdafen.medicalaids.ui.FullOptionInfoPanel;
import za.co.galdafen.messaging.AccountContactProvider;
import za.co.galdafen.messaging.ClientMessagingServiceHelper;
import za.co.galdafen.messaging.ui.SendMessageWorker;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.components.ValueLabel;
import za.co.galdafen.oaf.layout.ButtonAreaLayout;
import za.co.galdafen.oaf.printing.JasperDocumentBuilder;
import za.co.galdafen.oaf.printing.JasperDocumentPrinter;
import za.co.galdafen.oaf.progress.WorkerPane;
import za.co.galdafen.oaf.usecase.InteractionNode;
import za.co.galdafen.patient.MedicalAidMembership;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.practice.User;
import za.co.galdafen.reporting.ClientEventHistory;
import za.co.galdafen.reporting.claims.ClaimResponseReport;
import za.co.galdafen.services.history.EventHistory;
import za.co.galdafen.services.messaging.AttachmentHelper;
import za.co.galdafen.services.messaging.MessagingException;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;

/**
 * Modal, non-resizable dialog. Each component is created once, either in getMainPanel or by its
 * own lazy getter, and is reused after that.
 */
public class ClaimResponseDialog extends JDialog {
	/**
	 * Holds all the response data shown. It is set once in the constructor and read by refresh and
	 * getPatientField.
	 */
	private ClaimResponseDetails details;

	/**
	 * Set by refresh. It stays null if the response has no claim or if reading or casting it
	 * throws. The button handlers read it after that.
	 */
	private MedicalAidClaim claim;

	// controls
	private JPanel mainPanel;

	private ValueLabel resultField;

	private ValueLabel patientField;

	private ValueLabel funderRefField;

	private ValueLabel switchRefField;

	private ValueLabel claimAmtField;

	private ValueLabel benefitField;

	private ValueLabel dosField;

	/**
	 * Receives the whole message text that refresh builds.
	 */
	private JTextPane messagePane;

	private JPanel buttonPanel;

	/**
	 * This field and the ones below up to mainMemberField are created inside getMainPanel, not by
	 * getters, so refresh can only write to them after getMainPanel has run.
	 */
	private ValueLabel accountLabel = null;

	private ValueLabel accNameField = null;

	private ValueLabel accNoField = null;

	private ValueLabel depNoField = null;

	private ValueLabel medAidLabel = null;

	private ValueLabel medAidField = null;

	private ValueLabel memberNoField = null;

	private ValueLabel mainMemberLabel = null;

	private ValueLabel mainMemberField = null;

	private JButton schemeInfoButton = null;

	private JButton printInvoiceButton = null;

	private JButton printStatementButton = null;

	private JButton emailResponseButton = null;

	private JButton notesButton = null;

	/**
	 * Created together with the notes button. Its account is set again on every click.
	 */
	private AccountNotesModalAction notesAction;
	
	/**
	 * With FILE_NAME_EXT this names the emailed attachment; for account 1234 the name is
	 * "ClaimResponse1234.pdf".
	 */
	private static final String FILE_NAME_PFREFIX = "ClaimResponse";
	private static final String FILE_NAME_EXT = ".pdf";

	/**
	 * The order matters. initialize creates the fields that refresh writes to, so refresh cannot
	 * run first. pack runs before setLocationRelativeTo so the centring uses the final size.
	 * refresh runs last, so the size comes from the components as built, before the response
	 * values are filled in.
	 */
	public ClaimResponseDialog(ClaimResponseDetails details, JFrame frame) {
		// The true argument makes the dialog modal over the given frame.
		super(frame, "Claim Response Details", true);
		this.details = details;
		initialize();
		pack();
		setLocationRelativeTo(frame);
		refresh();
	}

	private void initialize() {
		// Closing the window disposes the dialog, just as the Ok button does.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setResizable(false);
		setContentPane(getMainPanel());
	}

	/**
	 * Prints the claim response report for the claim cached by refresh. The builder fills the
	 * report first, and only then is it passed to the printer.
	 */
	private void printButtonActionPerformed() {
		ClaimResponseReport report = new ClaimResponseReport(claim);
		new JasperDocumentBuilder(report).buildDocument();
		JasperDocumentPrinter.printDocument(report);
	}

	/**
	 * Fills every field from details in this order: references, benefit, response-level messages,
	 * then the claim-dependent account, membership, result, date and line-item messages. Problems
	 * are reported as they happen, and the method carries on with whatever could be read.
	 */
	private void refresh() {
		funderRefField.setText(details.getFunderReference());
		switchRefField.setText(details.getSwitchReference());
		// The raw total benefit, which the two checks below may replace with the claimed amount.
		double totalBenefit = details.getTotalBenefit();

		// Cleared first, so a failed lookup leaves the claim null for the button handlers.
		claim = null;
		try {
			claim = (MedicalAidClaim) details.getClaim();
			if (claim != null) {
				claimAmtField.setText(Utils.doubleToDecimalString(claim.getInitialAmount()));

                                // If the benefit is above the claimed amount and the status is
                                // below 3, the claimed amount is shown instead. For example, a
                                // benefit of 500 on a claim of 400 with status 2 shows 400, while
                                // status 3 or higher keeps 500.
                                if (totalBenefit > claim.getInitialAmount()
                                    && details.getStatus() < 3) {
                                    totalBenefit = claim.getInitialAmount();
                                }

                                // When the status equals STATUS_SENT_TO_SWITCH, a benefit below
                                // the claimed amount is raised to it. For example, a benefit of 0
                                // on a claim of 400 shows 400. This check sees the value left by
                                // the check above.
                                if (totalBenefit < claim.getInitialAmount()
                                    && details.getStatus() == ClaimResponseDetails.STATUS_SENT_TO_SWITCH) {
                                    totalBenefit = claim.getInitialAmount();
                                }
			} else {
				// The message is reported and refresh goes on with a null claim. Only the
				// references, the unadjusted benefit and the response-level messages are then
				// filled.
				Application.showException(new Exception("No claim found in response details. Please Contact GaldaFen Support"));
			}
		} catch (Exception e) {
			// If the cast to MedicalAidClaim fails, the assignment never happens and claim stays
			// null. A failure in getInitialAmount happens after the assignment, so claim is left
			// set.
			Application.showException(e);
		}
		// This is outside the try block, so the benefit is always written. When no claim was found
		// it is the raw total from details.
		benefitField.setText(Utils.doubleToDecimalString(totalBenefit));


		// Each response-level message is appended through its string form and followed by a
		// newline. The line-item sections below are added after these.
		StringBuffer buffer = new StringBuffer();
		List messages = details.getMessages();
		if (messages != null) {
			for (Iterator i = messages.iterator(); i.hasNext();) {
				buffer.append(i.next());
				buffer.append('\n');
			}
		}

		// The account, membership, result, date and line-item sections all need the claim. Without
		// it those fields keep their initial text.
		if (claim != null) {
			
			// With no account, the account name and number fields are left as they were.
			if (claim.getAccount() != null) {
				Account account = claim.getAccount();
				accNameField.setText(account.getName());
				accNoField.setText(Long.toString(account.getNumber()));
			}

			depNoField.setText(claim.getDependantNumber());
			memberNoField.setText(claim.getMedicalAidNumber());

			Option medicalAidOption = claim.getBill().getMedicalAidOption();
			if (medicalAidOption != null) {
				medAidField.setText(medicalAidOption.getFullDisplayName());

				try {
					// Looks up the membership by the scheme of the option's plan and the claim's
					// medical-aid number. The main member is shown only when both the membership
					// and its main member are found. A CacheException is reported, and refresh
					// continues.
					MedicalAidMembership medicalAidMembership = MedicalAidMembership.getMedicalAidMembership(medicalAidOption.getPlan().getScheme(), claim.getMedicalAidNumber());
					if (medicalAidMembership != null) {
						if (medicalAidMembership.getMainMember() != null) {
							mainMemberField.setText(medicalAidMembership.getMainMember().getDisplayName());
						}
					}
				} catch (CacheException e) {
					Application.showException(e);
				}
			}

			// The result text is wrapped in HTML so the label shows it in bold.
			resultField.setText("<html><b>" + details.getResultDescription() + "</b></html>");
			dosField.setText(Utils.dateToString(claim.getBill().getDateOfService()));

			// Add line item messages
			for (BillItem item : claim.getBill().getClaimableItems()) {
				ClaimResponseDetails.LineItemDetails lineItemDetails = details.getLineItemDetails(item.getItemNo());

				if (lineItemDetails != null) {
					buffer.append('\n');
					buffer.append(item.getDescription());
					buffer.append("\n");

					String statusText = lineItemDetails.getStatusText();
					if (statusText != null && statusText.length() > 0) {
						buffer.append("Funder Status = ");
						buffer.append(statusText);
						buffer.append('\n');
					}

					List lineMessages = lineItemDetails.getMessages();
					if (lineMessages != null) {
						for (Iterator i = lineMessages.iterator(); i.hasNext();) {
							buffer.append(i.next());
							buffer.append('\n');
						}
					}
				}
			}
		}

		// After setText, the caret is moved back to the start so the scroll pane opens at the
		// first message and not at the end.
		messagePane.setText(buffer.toString());
		messagePane.setCaretPosition(0);
	}

	/**
	 * Closes and releases the dialog.
	 */
	private void okButtonActionPerformed() {
		dispose();
	}

	/**
	 * This method initializes mainPanel
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getMainPanel() {
		// Builds the panel only once. The grid has five columns, 0 to 4, and these rows: 0 result,
		// 1 patient and dependant number, 2 medical aid and member number, 3 main member, 4
		// account name and number, 5 funder reference, 6 switch reference, 7 claimed and benefit
		// amounts, 8 date of service, 9 messages label, 10 message pane, 11 buttons.
		if (mainPanel == null) {
			depNoField = new ValueLabel();
			memberNoField = new ValueLabel();
			medAidField = new ValueLabel();
			medAidLabel = new ValueLabel();
			mainMemberField = new ValueLabel();
			mainMemberLabel = new ValueLabel();
			GridBagConstraints depNoConstraint = new GridBagConstraints();
			GridBagConstraints medAidLabelConstraint = new GridBagConstraints();
			GridBagConstraints medAidFieldConstraint = new GridBagConstraints();
			GridBagConstraints memberNoConstraint = new GridBagConstraints();
			GridBagConstraints mainMemberLabelConstraint = new GridBagConstraints();
			GridBagConstraints mainMemberFieldConstraint = new GridBagConstraints();
			accNoField = new ValueLabel();
			accNameField = new ValueLabel();
			accountLabel = new ValueLabel();
			mainPanel = new JPanel();
			mainPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
			ValueLabel resultLabel = new ValueLabel("<html><b>Result : </b></html>");
			resultLabel.setColumns(10);
			ValueLabel patientLabel = new ValueLabel("Patient :");
			ValueLabel funderRefLabel = new ValueLabel("Funder Reference :");
			funderRefLabel.setHighlight(0);
			ValueLabel switchRefLabel = new ValueLabel("Switch Reference :");
			switchRefLabel.setHighlight(0);
			ValueLabel claimAmtLabel = new ValueLabel("Amt Claimed :");
			claimAmtLabel.setColumns(8);
			claimAmtLabel.setHighlight(0);
			ValueLabel benefitLabel = new ValueLabel("Benefit Amt :");
			benefitLabel.setColumns(8);
			benefitLabel.setHighlight(0);
			benefitLabel.setHorizontalAlignment(SwingConstants.CENTER);
			ValueLabel dosLabel = new ValueLabel("Date of Service :");
			dosLabel.setColumns(8);
			dosLabel.setHighlight(0);
			dosLabel.setHorizontalAlignment(SwingConstants.LEFT);
			JLabel messagesLabel = new JLabel("Messages :");
			JScrollPane messageScrollPane = new JScrollPane();
			GridBagConstraints buttonPanelConstraint = new GridBagConstraints();
			GridBagConstraints messageScrollPaneConstraint = new GridBagConstraints();
			GridBagConstraints messagesLabelConstraint = new GridBagConstraints();
			GridBagConstraints benefitFieldConstraint = new GridBagConstraints();
			GridBagConstraints benefitLabelConstraint = new GridBagConstraints();
			GridBagConstraints dosFieldConstraint = new GridBagConstraints();
			GridBagConstraints dosLabelConstraint = new GridBagConstraints();
			GridBagConstraints claimAmtFieldConstraint = new GridBagConstraints();
			GridBagConstraints claimAmtLabelConstraint = new GridBagConstraints();
			GridBagConstraints switchRefFieldConstraint = new GridBagConstraints();
			GridBagConstraints switchRefLabelConstraint = new GridBagConstraints();
			// Every constraint object is filled in before its component is added. GridBagLayout
			// copies the constraints when a component is added, so later changes to the same
			// object would have no effect.
			mainPanel.setLayout(new GridBagLayout());
			GridBagConstraints resultLabelConstraint = new GridBagConstraints();
			resultLabelConstraint.gridx = 0;
			resultLabelConstraint.gridy = 0;
			resultLabelConstraint.anchor = GridBagConstraints.WEST;
			resultLabelConstraint.fill = GridBagConstraints.HORIZONTAL;
			resultLabelConstraint.insets = new Insets(0, 0, 5, 2);
			GridBagConstraints resultFieldConstraint = new GridBagConstraints();
			resultFieldConstraint.gridx = 1;
			resultFieldConstraint.gridy = 0;
			resultFieldConstraint.gridwidth = 4;
			resultFieldConstraint.anchor = GridBagConstraints.NORTHWEST;
			resultFieldConstraint.fill = GridBagConstraints.HORIZONTAL;
			resultFieldConstraint.insets = new Insets(0, 0, 2, 0);
			// Gives the result field the extra horizontal space, so the value columns widen while
			// the label column stays at its preferred width.
			resultFieldConstraint.weightx = 1.0D;
			// Sets the default span of one column explicitly, after the other result-label
			// settings.
			resultLabelConstraint.gridwidth = 1;
			GridBagConstraints patientLabelConstraint = new GridBagConstraints();
			patientLabelConstraint.gridx = 0;
			patientLabelConstraint.gridy = 1;
			patientLabelConstraint.insets = new Insets(0, 0, 2, 2);
			patientLabelConstraint.fill = GridBagConstraints.HORIZONTAL;
			GridBagConstraints patientFieldConstraint = new GridBagConstraints();
			mainPanel.add(patientLabel, patientLabelConstraint);
			patientFieldConstraint.gridx = 1;
			patientFieldConstraint.gridy = 1;
			patientFieldConstraint.gridwidth = 3;
			patientFieldConstraint.insets = new Insets(0, 0, 2, 2);
			patientFieldConstraint.anchor = GridBagConstraints.WEST;
			patientFieldConstraint.fill = GridBagConstraints.HORIZONTAL;
			patientFieldConstraint.weightx = 1.0D;
			GridBagConstraints accountLabelConstraint = new GridBagConstraints();
			accountLabelConstraint.gridx = 0;
			accountLabelConstraint.gridy = 4;
			accountLabelConstraint.anchor = GridBagConstraints.NORTHWEST;
			accountLabelConstraint.insets = new Insets(0, 0, 5, 2);
			accountLabelConstraint.fill = GridBagConstraints.HORIZONTAL;
			accountLabel.setText("Account :");
			GridBagConstraints accNameConstraint = new GridBagConstraints();
			accNameConstraint.gridx = 1;
			accNameConstraint.gridy = 4;
			accNameConstraint.fill = GridBagConstraints.HORIZONTAL;
			accNameConstraint.anchor = GridBagConstraints.NORTHWEST;
			accNameConstraint.insets = new Insets(0, 0, 2, 2);
			accNameConstraint.gridwidth = 3;
			GridBagConstraints accNoConstraint = new GridBagConstraints();
			accNoConstraint.gridx = 4;
			accNoConstraint.gridy = 4;
			accNoConstraint.fill = GridBagConstraints.HORIZONTAL;
			accNoConstraint.insets = new Insets(0, 0, 2, 0);
			accNoField.setHorizontalAlignment(SwingConstants.CENTER);
			GridBagConstraints funderRefLabelConstraint = new GridBagConstraints();
			funderRefLabelConstraint.gridx = 0;
			funderRefLabelConstraint.gridy = 5;
			funderRefLabelConstraint.insets = new Insets(0, 0, 2, 2);
			funderRefLabelConstraint.anchor = GridBagConstraints.WEST;
			funderRefLabelConstraint.fill = GridBagConstraints.HORIZONTAL;
			GridBagConstraints funderRefFieldConstraint = new GridBagConstraints();
			funderRefFieldConstraint.gridx = 1;
			funderRefFieldConstraint.gridy = 5;
			funderRefFieldConstraint.gridwidth = 3;
			funderRefFieldConstraint.insets = new Insets(0, 0, 2, 2);
			funderRefFieldConstraint.anchor = GridBagConstraints.WEST;
			funderRefFieldConstraint.fill = GridBagConstraints.HORIZONTAL;
			switchRefLabelConstraint.gridx = 0;
			switchRefLabelConstraint.gridy = 6;
			switchRefLabelConstraint.insets = new Insets(0, 0, 5, 2);
			switchRefLabelConstraint.anchor = GridBagConstraints.WEST;
			switchRefLabelConstraint.fill = GridBagConstraints.HORIZONTAL;
			switchRefFieldConstraint.gridx = 1;
			switchRefFieldConstraint.gridy = 6;
			switchRefFieldConstraint.gridwidth = 3;
			switchRefFieldConstraint.insets = new Insets(0, 0, 2, 2);
			switchRefFieldConstraint.anchor = GridBagConstraints.NORTHWEST;
			switchRefFieldConstraint.fill = GridBagConstraints.HORIZONTAL;
			claimAmtLabelConstraint.gridx = 0;
			claimAmtLabelConstraint.gridy = 7;
			claimAmtLabelConstraint.insets = new Insets(0, 0, 5, 2);
			claimAmtLabelConstraint.anchor = GridBagConstraints.WEST;
			claimAmtLabelConstraint.fill = GridBagConstraints.HORIZONTAL;
			claimAmtFieldConstraint.gridx = 1;
			claimAmtFieldConstraint.gridy = 7;
			claimAmtFieldConstraint.insets = new Insets(0, 0, 2, 2);
			claimAmtFieldConstraint.anchor = GridBagConstraints.NORTHWEST;
			claimAmtFieldConstraint.fill = GridBagConstraints.HORIZONTAL;
			// The claimed and benefit fields each take half weight, so they share any extra width
			// in row 7.
			claimAmtFieldConstraint.weightx = 0.5D;
			benefitLabelConstraint.gridx = 2;
			benefitLabelConstraint.gridy = 7;
			benefitLabelConstraint.insets = new Insets(0, 0, 2, 2);
			benefitLabelConstraint.anchor = GridBagConstraints.NORTHWEST;
			benefitFieldConstraint.gridx = 3;
			benefitFieldConstraint.gridy = 7;
			benefitFieldConstraint.insets = new Insets(0, 0, 2, 2);
			benefitFieldConstraint.anchor = GridBagConstraints.NORTHWEST;
			benefitFieldConstraint.fill = GridBagConstraints.HORIZONTAL;
			benefitFieldConstraint.weightx = 0.5D;
			dosLabelConstraint.gridx = 0;
			dosLabelConstraint.gridy = 8;
			dosLabelConstraint.insets = new Insets(0, 0, 5, 2);
			dosLabelConstraint.anchor = GridBagConstraints.WEST;
			dosLabelConstraint.fill = GridBagConstraints.HORIZONTAL;
			dosFieldConstraint.gridx = 1;
			dosFieldConstraint.gridy = 8;
			dosFieldConstraint.insets = new Insets(0, 0, 2, 2);
			dosFieldConstraint.anchor = GridBagConstraints.NORTHWEST;
			dosFieldConstraint.fill = GridBagConstraints.HORIZONTAL;
			dosFieldConstraint.weightx = 0.5D;
			messagesLabelConstraint.gridx = 0;
			messagesLabelConstraint.gridy = 9;
			messagesLabelConstraint.anchor = GridBagConstraints.WEST;
			messageScrollPaneConstraint.gridx = 0;
			messageScrollPaneConstraint.gridy = 10;
			messageScrollPaneConstraint.fill = GridBagConstraints.BOTH;
			// Only the message pane has vertical weight, so it takes any extra height. It spans
			// all five columns.
			messageScrollPaneConstraint.weighty = 1.0D;
			messageScrollPaneConstraint.gridwidth = 5;
			buttonPanelConstraint.gridx = 0;
			buttonPanelConstraint.gridy = 11;
			buttonPanelConstraint.gridwidth = 5;
			buttonPanelConstraint.insets = new Insets(3, 0, 0, 0);
			// The message pane is created here through its getter, so it exists before refresh
			// writes to it.
			messageScrollPane.setViewportView(getMessagePane());
			// The viewport has a preferred size of 400 by 175 pixels. The vertical scroll bar is
			// always shown, so the layout does not shift when the text grows.
			messageScrollPane.setPreferredSize(new Dimension(400, 175));
			messageScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
			benefitLabel.setFont(new java.awt.Font("Tahoma", Font.BOLD, 11));
			depNoConstraint.gridx = 4;
			depNoConstraint.gridy = 1;
			depNoConstraint.fill = GridBagConstraints.HORIZONTAL;
			depNoConstraint.insets = new Insets(0, 0, 2, 0);
			// A width of 20 columns sets the preferred width of the dependant-number field at the
			// right of row 1.
			depNoField.setColumns(20);
			depNoField.setHorizontalAlignment(SwingConstants.CENTER);
			medAidLabelConstraint.gridx = 0;
			medAidLabelConstraint.gridy = 2;
			medAidLabelConstraint.insets = new Insets(0, 0, 2, 2);
			medAidLabelConstraint.anchor = GridBagConstraints.WEST;
			medAidLabelConstraint.fill = GridBagConstraints.HORIZONTAL;
			medAidLabel.setText("Medical Aid :");
			medAidLabel.setHighlight(0);
			patientLabel.setFont(new java.awt.Font("Tahoma", Font.BOLD, 11));
			medAidFieldConstraint.gridx = 1;
			medAidFieldConstraint.gridy = 2;
			medAidFieldConstraint.gridwidth = 3;
			medAidFieldConstraint.fill = GridBagConstraints.HORIZONTAL;
			medAidFieldConstraint.insets = new Insets(0, 0, 0, 2);
			medAidFieldConstraint.anchor = GridBagConstraints.NORTHWEST;
			medAidField.setHighlight(0);
			memberNoConstraint.gridx = 4;
			memberNoConstraint.gridy = 2;
			memberNoConstraint.anchor = GridBagConstraints.NORTHWEST;
			memberNoConstraint.fill = GridBagConstraints.HORIZONTAL;
			memberNoField.setHorizontalAlignment(SwingConstants.CENTER);
			memberNoField.setHighlight(0);
			mainMemberLabelConstraint.gridx = 0;
			mainMemberLabelConstraint.gridy = 3;
			mainMemberLabelConstraint.anchor = GridBagConstraints.NORTHWEST;
			mainMemberLabelConstraint.insets = new Insets(0, 0, 5, 2);
			mainMemberLabelConstraint.fill = GridBagConstraints.HORIZONTAL;
			mainMemberLabel.setText("Main Member :");
			mainMemberLabel.setHighlight(0);
			// Set after the other accNo settings but before accNoField is added, so it still takes
			// effect.
			accNoConstraint.anchor = GridBagConstraints.NORTHWEST;
			messagesLabel.setFont(new java.awt.Font("Tahoma", Font.BOLD, 11));
			mainMemberFieldConstraint.gridx = 1;
			mainMemberFieldConstraint.gridy = 3;
			mainMemberFieldConstraint.anchor = GridBagConstraints.NORTHWEST;
			mainMemberFieldConstraint.fill = GridBagConstraints.HORIZONTAL;
			mainMemberFieldConstraint.gridwidth = 4;
			mainMemberFieldConstraint.insets = new Insets(0, 0, 0, 0);
			mainMemberField.setHighlight(0);
			accountLabel.setFont(new java.awt.Font("Tahoma", Font.BOLD, 11));
			mainPanel.add(resultLabel, resultLabelConstraint);
			mainPanel.add(accountLabel, accountLabelConstraint);
			mainPanel.add(accNameField, accNameConstraint);
			mainPanel.add(accNoField, accNoConstraint);
			mainPanel.add(funderRefLabel, funderRefLabelConstraint);
			// Calling the getter here creates the field, so refresh finds it non-null.
			mainPanel.add(getFunderRefField(), funderRefFieldConstraint);
			mainPanel.add(switchRefLabel, switchRefLabelConstraint);
			mainPanel.add(getSwitchRefField(), switchRefFieldConstraint);
			mainPanel.add(claimAmtLabel, claimAmtLabelConstraint);
			mainPanel.add(getClaimAmtField(), claimAmtFieldConstraint);
			mainPanel.add(benefitLabel, benefitLabelConstraint);
			mainPanel.add(getBenefitField(), benefitFieldConstraint);
			mainPanel.add(dosLabel, dosLabelConstraint);
			mainPanel.add(getDOSField(), dosFieldConstraint);
			mainPanel.add(messagesLabel, messagesLabelConstraint);
			mainPanel.add(messageScrollPane, messageScrollPaneConstraint);
			// getButtonPanel creates all the action buttons and wires their handlers as part of
			// building the panel.
			mainPanel.add(getButtonPanel(), buttonPanelConstraint);
			mainPanel.add(getResultField(), resultFieldConstraint);
			mainPanel.add(medAidLabel, medAidLabelConstraint);
			mainPanel.add(getPatientField(), patientFieldConstraint);
			mainPanel.add(depNoField, depNoConstraint);
			mainPanel.add(medAidField, medAidFieldConstraint);
			mainPanel.add(memberNoField, memberNoConstraint);
			mainPanel.add(mainMemberLabel, mainMemberLabelConstraint);
			mainPanel.add(mainMemberField, mainMemberFieldConstraint);

		}
		return mainPanel;
	}

	/**
	 * Bold, centred benefit value. refresh writes the amount into it after the two adjustments.
	 */
	private ValueLabel getBenefitField() {
		if (benefitField == null) {
			benefitField = new ValueLabel();
			benefitField.setHighlight(2);
			benefitField.setColumns(10);
			benefitField.setHorizontalAlignment(SwingConstants.CENTER);
			benefitField.setFont(new java.awt.Font("Tahoma", Font.BOLD, 11));
		}
		return benefitField;
	}

	/**
	 * This method initializes DOSField
	 * 
	 * @return za.co.galdafen.oaf.components.ValueLabel
	 */
	private ValueLabel getDOSField() {
		if (dosField == null) {
			dosField = new ValueLabel();
			dosField.setHighlight(0);
			dosField.setColumns(10);
			dosField.setHorizontalAlignment(SwingConstants.CENTER);
			dosField.setFont(new java.awt.Font("Tahoma", Font.BOLD, 11));
		}
		return dosField;
	}

	/**
	 * Centred claimed amount, 12 columns wide. refresh fills it only when a claim is found.
	 */
	private ValueLabel getClaimAmtField() {
		if (claimAmtField == null) {
			claimAmtField = new ValueLabel();
			claimAmtField.setHorizontalAlignment(SwingConstants.CENTER);
			claimAmtField.setColumns(12);
		}
		return claimAmtField;
	}

	private ValueLabel getFunderRefField() {
		if (funderRefField == null) {
			funderRefField = new ValueLabel();
			funderRefField.setHighlight(0);
		}
		return funderRefField;
	}

	/**
	 * The patient name is read here, when the field is built, not in refresh. If details or its
	 * claim is null the field stays empty, and a CacheException during the lookup shows "???".
	 */
	private ValueLabel getPatientField() {
		if (patientField == null) {
			patientField = new ValueLabel();
			patientField.setFont(new java.awt.Font("Tahoma", Font.BOLD, 11));
			try {
				if (details != null && details.getClaim() != null) {
					patientField.setText(details.getClaim().getBill().getPatient().getShortDisplayName());
				}
			} catch (CacheException e) {
				patientField.setText("???");
			}

			patientField.setColumns(20);
		}
		return patientField;
	}

	private ValueLabel getResultField() {
		if (resultField == null) {
			resultField = new ValueLabel();
			resultField.setColumns(30);
			resultField.setHighlight(2);
		}
		return resultField;
	}

	private ValueLabel getSwitchRefField() {
		if (switchRefField == null) {
			switchRefField = new ValueLabel();
			switchRefField.setHighlight(0);
			switchRefField.setColumns(20);
		}
		return switchRefField;
	}

	/**
	 * Buttons are added in this order: Ok, Print Details, Scheme Details, Print Invoice, Print
	 * Statement, Email Response, Notes. The lazy getters return the same instance on each call.
	 */
	private JPanel getButtonPanel() {
		if (buttonPanel == null) {
			buttonPanel = new JPanel();
			buttonPanel.setLayout(new ButtonAreaLayout());

			JButton okButton = new JButton("Ok");
			okButton.setMnemonic('o');
			okButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					okButtonActionPerformed();
				}
			});
			buttonPanel.add(okButton);

			JButton printDetailsButton = new JButton("Print Details");
			printDetailsButton.setMnemonic('p');
			printDetailsButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					printButtonActionPerformed();
				}
			});
			buttonPanel.add(printDetailsButton);

			buttonPanel.add(getSchemeInfoButton(), null);
			buttonPanel.add(getPrintInvoiceButton(), null);
			buttonPanel.add(getPrintStatementButton(), null);
			buttonPanel.add(getPrintStatementButton(), null);
			buttonPanel.add(getEmailResponseButton(), null);
			buttonPanel.add(getNotesButton(), null);

		}
		return buttonPanel;
	}

	/**
	 * This method initializes messagePane
	 * 
	 * @return javax.swing.JTextPane
	 */
	private JTextPane getMessagePane() {
		// Display only: the pane cannot be edited and does not take keyboard focus. The small
		// empty border keeps the text off the edge.
		if (messagePane == null) {
			messagePane = new JTextPane();
			messagePane.setEditable(false);
			messagePane.setFocusable(false);
			messagePane.setBorder(new EmptyBorder(2, 2, 2, 2));
		}
		return messagePane;
	}

	/**
	 * This method initializes schemeInfoButton
	 * 
	 * @return javax.swing.JButton
	 */
	private JButton getSchemeInfoButton() {
		if (schemeInfoButton == null) {
			schemeInfoButton = new JButton();
			schemeInfoButton.setText("Scheme Details");
			schemeInfoButton.setMnemonic(java.awt.event.KeyEvent.VK_S);
			schemeInfoButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					schemeInfoButtonActionPerformed(e);
				}
			});
		}
		return schemeInfoButton;
	}

	/**
	 * Opens a plain message box showing the full details of the bill's medical-aid option. It
	 * needs both a claim and an option; otherwise it shows an error message.
	 */
	private void schemeInfoButtonActionPerformed(java.awt.event.ActionEvent e) {
		if (claim != null && claim.getBill().getMedicalAidOption() != null) {
			FullOptionInfoPanel panel = new FullOptionInfoPanel();
			panel.setOption(claim.getBill().getMedicalAidOption());

			JOptionPane.showMessageDialog(this, panel, "Scheme Details", JOptionPane.PLAIN_MESSAGE);
		} else {
			Application.showError("Cannot display Scheme Information");
		}
	}

	/**
	 * This method initializes printInvoiceButton
	 * 
	 * @return javax.swing.JButton
	 */
	private JButton getPrintInvoiceButton() {
		if (printInvoiceButton == null) {
			printInvoiceButton = new JButton();
			printInvoiceButton.setText("Print Invoice");
			printInvoiceButton.setMnemonic(java.awt.event.KeyEvent.VK_I);
			printInvoiceButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					printInvoiceButtonActionPerformed(e);
				}
			});
		}
		return printInvoiceButton;
	}

	/**
	 * Prints the invoice for the claim's bill. A workman's compensation option gets a WCAInvoice;
	 * any other option, or no option, gets a standard Invoice. A null bill prints nothing.
	 */
	private void printInvoiceButtonActionPerformed(java.awt.event.ActionEvent e) {
		final Bill bill = claim.getBill();

		if (bill != null) {
			if (bill.getMedicalAidOption() != null && bill.getMedicalAidOption().isWorkmansComp()) {
				WCAInvoice invoice = new WCAInvoice(bill, claim);
				new JasperDocumentBuilder(invoice).buildDocument();
				JasperDocumentPrinter.printDocument(invoice);
			} else {
				Invoice invoice = new Invoice(bill, claim);
				new JasperDocumentBuilder(invoice).buildDocument();
				JasperDocumentPrinter.printDocument(invoice);
			}

		}
	}

	/**
	 * This method initializes printStatementButton
	 * 
	 * @return javax.swing.JButton
	 */
	private JButton getPrintStatementButton() {
		if (printStatementButton == null) {
			printStatementButton = new JButton();
			printStatementButton.setText("Print Statement");
			printStatementButton.setMnemonic(java.awt.event.KeyEvent.VK_T);
			printStatementButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					printStatementButtonActionPerformed(e);
				}
			});
		}
		return printStatementButton;
	}

	/**
	 * Asks for statement options, prints a detailed statement for the claim's account, and then
	 * records the print in the event history. A cancelled chooser returns before anything is
	 * printed or recorded.
	 */
	private void printStatementButtonActionPerformed(java.awt.event.ActionEvent e) {
		Account account = claim.getAccount();

		try {
			StatementOptionsChooser chooser = new StatementOptionsChooser(Application.getInstance().getApplicationFrame());
			// The choices are read right after setVisible returns, which relies on the chooser
			// staying open until the user closes it.
			chooser.setVisible(true);

			if (chooser.isCancelled()) {
				return;
			}

			// The third argument is always false here. The other flags come from the user's
			// choices in the chooser.
			DetailedAccountStatement statement = new DetailedAccountStatement(account, chooser.isOutstandingBillsOnly(), chooser.isAllBills(), false, chooser
					.isShowFullPatientDetails(), chooser.isShowFullBillDetail(), chooser.isShowDiagnosisCodes());
			new JasperDocumentBuilder(statement).buildDocument();
			JasperDocumentPrinter.printDocument(statement);

			// Add Statement History
			EventHistory history = new ClientEventHistory();
			// The history row records a "print" of "account.statement" for the account number,
			// with the liable balance, the practice id and the current user id.
			history.addEventHistory(CacheManager.getConnection(), "print", "account.statement", "account", account.getNumber(), null, account
					.getBalanceLiable(false), null, Practice.getInstance().getId(), User.getCurrentUser().getUserId(), null);
		} catch (CacheException ce) {
			// A CacheException is only logged, so the user sees no error for it.
			LogUtils.logException(ce);
		}

	}

	/**
	 * This method initializes emailResponseButton
	 * 
	 * @return javax.swing.JButton
	 */
	private JButton getEmailResponseButton() {
		if (emailResponseButton == null) {
			emailResponseButton = new JButton();
			emailResponseButton.setText("Email Response");
			emailResponseButton.setMnemonic(java.awt.event.KeyEvent.VK_R);
			emailResponseButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					emailClaimResponseButtonActionPerformed(e);
				}
			});
		}
		return emailResponseButton;
	}

	/**
	 * Emails the claim response report as a PDF to the claim's account contact. The report and the
	 * bill are final so the attachment provider below can use them when the worker asks for
	 * attachments.
	 */
	private void emailClaimResponseButtonActionPerformed(java.awt.event.ActionEvent e) {
		final Bill bill = claim.getBill();
		final ClaimResponseReport doc = new ClaimResponseReport(claim);

		// A child interaction node carries the bill to the worker. It is removed from the current
		// node at the end of the method, whether or not sending succeeded.
		InteractionNode node = Application.getInstance().getCurrentNode().getNode("claimresponse-details");

		node.put("bill", bill);

		try {
			// The email helper is taken from the application's object container under the name
			// "email". A failure to resolve it is caught and reported like any other error.
			ClientMessagingServiceHelper helper = Application.getInstance().getManager(IObjectContainer.class)
					.resolve(ClientMessagingServiceHelper.class, "email");

			SendMessageWorker worker = new SendMessageWorker<Account>(helper, node, "account.medaidinvoice", new AccountContactProvider(),
					new ClientMessagingServiceHelper.ClientAttachmentProvider<Account>() {
						public MimeBodyPart[] getAttachments(InteractionNode node, Account account) throws MessagingException {
							AttachmentHelper attachmentHelper = new AttachmentHelper();
							// The attachment name is built from the bill's account number, and its
							// content is the response report created at the start of the method.
							return new MimeBodyPart[] { attachmentHelper.createPdfAttachment(FILE_NAME_PFREFIX + bill.getAccount().getNumber() + FILE_NAME_EXT, doc) };
						}

					}, new Account[] { bill.getAccount() });
			// The worker runs under a progress pane titled "Sending Email". It sends to a single
			// recipient, the bill's account.
			WorkerPane.showDialog(Application.getInstance().getCurrentStep().getUI(), "Sending Email", worker);
		} catch (Exception ex) {
			Application.showException(ex);
		}

		// Removes the temporary node after the worker pane returns, so the next call starts
		// without it.
		Application.getInstance().getCurrentNode().remove(node);
	}
	
	/**
	 * This method initializes notesButton
	 * 
	 * @return javax.swing.JButton
	 */
	private JButton getNotesButton() {
		// The button shows only the notes action's small icon. The action is created once, and on
		// each click it is given the current claim's account before it runs.
		if (notesButton == null) {
			notesButton = new JButton();
			notesAction = new AccountNotesModalAction();
			notesButton.setIcon((Icon) notesAction.getValue(Action.SMALL_ICON));
			notesButton.addActionListener(new java.awt.event.ActionListener() {

				public void actionPerformed(java.awt.event.ActionEvent e) {
					notesAction.setAccount(claim.getAccount());
					notesAction.actionPerformed(e);
				}
			});
		}
		return notesButton;
	}
}
