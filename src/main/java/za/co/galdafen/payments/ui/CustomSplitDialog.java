/*
 * Modal dialog that splits what a payment batch item still leaves owing, after its payment and
 * write-off, between a medical aid part and a patient part. The two text fields are linked through
 * their input verifiers, each setting the other to the remaining amount minus the typed value, and
 * refresh rounds both only for display. Ok calls updateEntry, which derives new patient and
 * medical aid totals from the chosen medical aid amount, flags whether the split differs from the
 * entry's current one and recalculates the entry.
 */
package za.co.galdafen.payments.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import za.co.galdafen.oaf.components.ValueLabel;
import za.co.galdafen.oaf.components.text.DecimalDocument;
import za.co.galdafen.oaf.layout.ButtonAreaLayout;
import za.co.galdafen.oaf.layout.ColumnLayout;
import za.co.galdafen.payments.PaymentBatchItem;
import za.co.galdafen.ui.TitledPanel;
import za.co.galdafen.utils.Utils;

public class CustomSplitDialog extends JDialog {
	/**
	 * Modal, so showing the dialog blocks the caller until dispose; every amount comes from the
	 * entry's getters, so no checked exception is declared.
	 */
	public CustomSplitDialog(JFrame owner, PaymentBatchItem entry) {
		super(owner, true);
		this.entry = entry;

		init();
		this.setLocationRelativeTo(owner);
		this.setResizable(false);
	}

	/**
	 * Starts true and only the Ok listener clears it, so Cancel or closing the window both report
	 * cancelled.
	 */
	private boolean cancelled = true;
	private PaymentBatchItem entry;
	private Double remaining;
	private Double maAmnt;
	private Double patAmnt;
	/**
	 * Held as a primitive, with a null write-off on the entry counted as zero.
	 */
	private double writeOff;

	private JButton okButton;
	private JButton cancellButton;
	private JPanel contentPanel;
	private JPanel mainPanel;
	private JPanel buttonPanel;
	private JTextField maAMountText;
	private JTextField patAMountText;
	private ValueLabel remainingLabel;

	/*
	 * ------------------------------------------------------------------------
	 * ---- Init Methods
	 * -------------------------------------------------------------------
	 * ---------------
	 */
	private void init() {
		calculateAmounts();

		setTitle("Custom Split");
		setLayout(new BorderLayout(3, 3));
		setContentPane(getContentPanel());

		// Can now refresh
		refresh();

		pack();
	}

	private void calculateAmounts() {
		writeOff = entry.getWriteOffAmount() == null ? 0.0 : entry
				.getWriteOffAmount().doubleValue();
		// Example: balance outstanding 500, payment 300, write-off 50 gives remaining 150.00.
		remaining = Utils.roundDecimalValue(entry.getDebitItem()
				.getBalanceOutstanding()
				- entry.getAmount() - writeOff);
	}

	private JPanel getContentPanel() {
		if (contentPanel == null) {
			contentPanel = new JPanel();
			contentPanel.setLayout(new BorderLayout(5, 1));
			contentPanel.setBorder(BorderFactory.createEmptyBorder(3, 5, 3, 5));

			contentPanel.add(new JPanel(), BorderLayout.NORTH);
			contentPanel.add(getMainPanel(), BorderLayout.CENTER);
			contentPanel.add(getButtonPanel(), BorderLayout.SOUTH);
		}

		return contentPanel;
	}

	private JPanel getMainPanel() {
		if (mainPanel == null) {
			mainPanel = new TitledPanel("Custom allocation amount");
			mainPanel.setLayout(new ColumnLayout(3));

			mainPanel.add(new JLabel("Medical Aid Balance"));
			mainPanel.add(new JLabel("Patient Balance"));
			mainPanel.add(new JLabel("Item Balance"));

			mainPanel.add(getMaAmountText());
			mainPanel.add(getPaAmountText());
			mainPanel.add(getRemainingLabel());
		}

		return mainPanel;
	}

	private JTextField getMaAmountText() {
		if (maAMountText == null) {
			maAMountText = new JTextField();
			maAMountText.setColumns(20);
			maAMountText.setDocument(new DecimalDocument(remaining
					.doubleValue(), 0.0, 10));
			maAMountText.setInputVerifier(new InputVerifier() {

				@Override
				public boolean verify(JComponent input) {
					return validatMaAmount();
				}
			});
		}
		return this.maAMountText;
	}

	/**
	 * The typed medical aid amount fixes the patient amount as remaining minus it.
	 */
	private boolean validatMaAmount() {
		String s = getMaAmountText().getText();

		if (s.length() > 0) {
			// Values are stored unrounded; refresh rounds only the text it shows, so remaining 150
			// and a typed 100.005 keep patAmnt 49.995 internally.
			maAmnt = Double.parseDouble(s);
			patAmnt = remaining - maAmnt;
			refresh();

			return true;
		}

		// An empty field sends the whole remaining amount to the patient.
		maAmnt = 0.0;
		patAmnt = remaining;
		refresh();
		return true;
	}

	private JTextField getPaAmountText() {
		if (patAMountText == null) {
			patAMountText = new JTextField();
			patAMountText.setColumns(20);
			patAMountText.setDocument(new DecimalDocument(remaining
					.doubleValue(), 0.0, 10));
			patAMountText.setInputVerifier(new InputVerifier() {

				@Override
				public boolean verify(JComponent input) {
					return validatePatAmount();
				}
			});
		}
		return this.patAMountText;
	}

	/**
	 * Mirror of validatMaAmount: the typed patient amount fixes the medical aid amount.
	 */
	private boolean validatePatAmount() {
		String s = getPaAmountText().getText();

		if (s.length() > 0) {
			patAmnt = Double.parseDouble(s);
			maAmnt = remaining - patAmnt;
			refresh();

			return true;
		}

		// An empty patient field sends the whole remaining amount to medical aid.
		patAmnt = 0.0;
		maAmnt = remaining;
		refresh();
		return true;
	}

	private ValueLabel getRemainingLabel() {
		if (remainingLabel == null) {
			remainingLabel = new ValueLabel(String.valueOf(remaining));
			remainingLabel.setColumns(20);
			remainingLabel.setBackground(Color.BLUE);
		}

		return this.remainingLabel;
	}

	private JPanel getButtonPanel() {
		if (buttonPanel == null) {
			buttonPanel = new JPanel();
			buttonPanel.setLayout(new ButtonAreaLayout());
			buttonPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));

			buttonPanel.add(getOkButton());
			buttonPanel.add(getCancellButton());
		}

		return this.buttonPanel;
	}

	private JButton getOkButton() {
		if (okButton == null) {
			okButton = new JButton("Ok");
			okButton.setMnemonic('o');

			okButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					cancelled = false;
					updateEntry();
					dispose();
				}
			});
		}

		return okButton;
	}

	private JButton getCancellButton() {
		if (cancellButton == null) {
			cancellButton = new JButton("Cancel");
			cancellButton.setMnemonic('c');

			cancellButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					dispose();
				}
			});
		}

		return cancellButton;
	}

	/*
	 * ------------------------------------------------------------------------
	 * ---- Other Methods
	 * ---------------------------------------------------------------
	 * -------------
	 */
	private void refresh() {
		// Defaults used on the first call from init: the patient part starts at the entry's
		// patient outstanding and medical aid takes the rest of remaining.
		if (patAmnt == null) {
			patAmnt = entry.getPatientOutstanding();
		}

		if (maAmnt == null) {
			maAmnt = remaining - patAmnt;
		}

		// Rounding happens here at display time, not in the verifiers.
		getPaAmountText().setText(
				String.valueOf(Utils.roundDecimalValue(patAmnt.doubleValue())));
		getMaAmountText().setText(
				String.valueOf(Utils.roundDecimalValue(maAmnt.doubleValue())));
	}

	public boolean isCancelled() {
		return cancelled;
	}

	private void updateEntry() {
		// Unlike the patient split dialog, this writes every amount back on each Ok, whether or
		// not anything changed.
		Double medicalAid = maAmnt;
		Double paymentAmount = entry.getAmount();
		Double suspense = null;
		Double writeoff = entry.getWriteOffAmount() == null ? 0.0 : entry
				.getWriteOffAmount().doubleValue();
		Double medicalAidOutstanding = entry.getDebitItem().getMedicalAidOutstanding();
		// The double negation leaves the value unchanged. Example: payment 300, medical aid
		// outstanding 400, write-off 0, maAmnt 250 gives patient 300 − 400 + 0 + 250 = 150 and
		// medical aid 400 − 250 = 150, together equal to payment plus write-off.
		Double patientTotal = -(-Utils.roundDecimalValue(paymentAmount
				- medicalAidOutstanding + writeoff + maAmnt));

		Double medicalAidTotal = Utils.roundDecimalValue(medicalAidOutstanding
				- medicalAid);

		// Marked custom only when the new medical aid total differs from the entry's current
		// amount by more than 0.001, so smaller rounding noise is not flagged.
		entry.setCustomSplit(Math.abs(entry.getMedicalAidAmount() - medicalAidTotal) > 0.001);

		entry.setAmount(paymentAmount);
		entry.setPatientAmount(patientTotal);
		entry.setMedicalAidAmount(medicalAidTotal);
		// Suspense is cleared to null, and a write-off that was null is stored as 0.0.
		entry.setSuspenseAmount(suspense);
		entry.setWriteOffAmount(writeoff);
		// Called last so the entry recalculates from all the new amounts.
		entry.recalculate();
	}
}
