/*
 * Modal dialog that lets the user divide a payment item's outstanding amount between a medical aid
 * part and a patient part. The two text fields are linked: when either is about to lose focus its
 * verifier reads the typed amount, sets the other field's amount to the outstanding amount minus
 * it, and refresh writes both back. Only Ok calls updateEntry, which shifts an amount between the
 * entry's patient and medical aid parts and recalculates the entry; Cancel or closing the window
 * leaves the entry alone.
 */
package za.co.galdafen.payments.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.SQLException;

import javax.swing.BorderFactory;
import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.components.ValueLabel;
import za.co.galdafen.oaf.components.text.DecimalDocument;
import za.co.galdafen.oaf.layout.ButtonAreaLayout;
import za.co.galdafen.oaf.layout.ColumnLayout;
import za.co.galdafen.payments.PaymentItem;
import za.co.galdafen.ui.TitledPanel;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;

public class CustomPatientSplitDialog extends JDialog {
	/**
	 * Modal, so showing the dialog blocks the caller until dispose; an SQLException from reading
	 * the outstanding amount reaches the caller before any component is built.
	 */
	public CustomPatientSplitDialog(JFrame owner, PaymentItem entry)
			throws SQLException {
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
	private PaymentItem entry;
	/**
	 * Read once on construction; every split is measured against it, and the item balance label
	 * shows this first value without later updates.
	 */
	private Double remaining;
	/**
	 * Both split amounts stay null until refresh fills defaults on its first call or a verifier
	 * sets them.
	 */
	private Double maAmnt;
	private Double patAmnt;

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
	private void init() throws SQLException {
		// Must run before the content panel is built: both text documents and the balance label
		// are created from remaining, and unboxing a null there would throw.
		calculateAmounts();

		setTitle("Custom Split");
		setLayout(new BorderLayout(3, 3));
		setContentPane(getContentPanel());

		// Can now refresh
		refresh();

		pack();
	}

	private void calculateAmounts() throws SQLException {
		this.remaining = entry.getAmountOutstanding();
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
			// The verifier always returns true, so focus is never held back; its real work is
			// updating the linked pair of amounts.
			maAMountText.setInputVerifier(new InputVerifier() {

				@Override
				public boolean verify(JComponent input) {
					return validatMaAmount();
				}
			});
		}
		return this.maAMountText;
	}

	private boolean validatMaAmount() {
		String s = getMaAmountText().getText();

		if (s.length() > 0) {
			// Example: remaining 200.00 and the user types 150 here, so maAmnt is 150.0, patAmnt
			// becomes 50.0 and refresh rewrites both fields.
			maAmnt = Utils.roundDecimalValue(Double.valueOf(s));
			patAmnt = Utils.roundDecimalValue(remaining - maAmnt);
			refresh();

			return true;
		}

		// An empty field means nothing to medical aid, so the whole remaining amount goes to the
		// patient.
		maAmnt = 0.0;
		patAmnt = Utils.roundDecimalValue(remaining);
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

	private boolean validatePatAmount() {
		String s = getPaAmountText().getText();

		if (s.length() > 0) {
			// Mirror of validatMaAmount with the roles swapped: the typed patient amount fixes the
			// medical aid amount.
			patAmnt = Utils.roundDecimalValue(Double.parseDouble(s));
			maAmnt = Utils.roundDecimalValue(remaining - patAmnt);
			refresh();

			return true;
		}

		// An empty patient field sends the whole remaining amount to medical aid.
		patAmnt = 0.0;
		maAmnt = Utils.roundDecimalValue(remaining);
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
					// Cleared before updateEntry runs, so isCancelled reports false even when
					// updateEntry meets an SQLException and only logs and shows it.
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
		// These defaults apply on the first call from init: the patient part starts at the entry's
		// patient outstanding and medical aid takes the rest of remaining; afterwards the
		// verifiers keep both non-null, so the branches are skipped.
		if (patAmnt == null) {
			patAmnt = entry.getPatientOutstanding();
		}

		if (maAmnt == null) {
			maAmnt = remaining - patAmnt;
		}

		// No rounding here; the verifiers round before storing, while the defaults above are shown
		// as String.valueOf gives them.
		getPaAmountText().setText(String.valueOf(patAmnt));
		getMaAmountText().setText(String.valueOf(maAmnt));
	}

	public boolean isCancelled() {
		return cancelled;
	}

	private void updateEntry() {
		try {
			Double medicalAid = Double.valueOf(0);
			Double patient = Double.valueOf(0);

			// diff starts as the debit item's patient outstanding less the entry's current patient
			// amount, read through Utils.toNonNullValue.
			Double diff = Double.valueOf(entry.getDebitItem()
					.getPatientOutstanding()
					- Utils.toNonNullValue(entry.getPatientAmount()));

			// Example: patient outstanding 100, entry patient amount 30, patAmnt 50 gives diff 70
			// − 50 = 20; the patient amount becomes 50 and medical aid loses 20, so the two parts
			// keep their sum.
			diff = diff - patAmnt;

			// A zero diff, compared exactly, writes nothing and skips recalculate.
			if (diff != 0) {
				patient = Utils.toNonNullValue(entry.getPatientAmount()) + diff;
				medicalAid = Utils.toNonNullValue(entry.getMedicalAidAmount())
						- diff;

				// The liability toggle is set only for an entry that has no amount yet.
				if (entry.getAmount() == null) {
					entry.setLiabilityToggled(true);
				}

				entry.setPatientAmount(Utils.roundDecimalValue(patient));
				entry.setMedicalAidAmount(Utils.roundDecimalValue(medicalAid));

				// Runs after both setters so the entry recalculates from the new pair.
				entry.recalculate();
			}
		} catch (SQLException e) {
			// The dialog still closes, because dispose follows updateEntry in the Ok listener.
			LogUtils.logException(e);
			Application.showException(e);
		}
	}
}
