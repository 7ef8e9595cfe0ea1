/*
 * Dialog that splits one bill item's outstanding balance between a medical-aid amount and a
 * patient amount. setBillItem must be called before the dialog is used: it loads the item's
 * totals, which the verifiers, toggles and Ok all read. Leaving either editable field runs its
 * InputVerifier, which sets the other field to the outstanding balance less the value entered. The
 * M and P keys put the whole balance on one side. Ok saves through LiabilityAdjuster only if the
 * medical-aid amount has changed, and then closes the dialog; isCancelled tells the caller whether
 * a save was committed.
 */
package za.co.galdafen.account.ui;

import com.jgoodies.forms.factories.FormFactory;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.sql.Connection;
import java.sql.SQLException;

import javax.swing.AbstractAction;
import javax.swing.InputMap;
import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

import za.co.galdafen.billing.BillItem;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.data.LiabilityAdjuster;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.components.text.DecimalDocument;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.galdafen.utils.validation.ValidationUtils;

public class CustomSplitBalanceDialog extends JDialog {

	private BillItem billItem;

	private JTextField balanceField;

	private JTextField maBalanceField;
	private JTextField plBalanceField;
	private BillItem.BillItemTotals totals;

	/**
	 * Stays true unless the save commits, so pressing Ok without changing the medical-aid amount
	 * also leaves it true.
	 */
	private boolean cancelled = true;
	/**
	 * Its starting text is replaced by the item's code and description when initData runs.
	 */
	JLabel lblBillitemDescription;

	/**
	 * Create the dialog.
	 */

	public CustomSplitBalanceDialog(Frame owner, boolean modal) {
		// The owner is used only to position the dialog; modality is applied after pack.
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		this.setTitle("Custom Split");
		setContentPane(getContentPanel());
		// The grid has 14 columns that alternate between gaps and content. The description label's
		// constraint "4, 4, 9, 1" spans columns 4 to 12, which covers all three field columns.
		getContentPanel().setLayout(new FormLayout(new ColumnSpec[] { FormFactory.RELATED_GAP_COLSPEC,
				FormFactory.DEFAULT_COLSPEC, FormFactory.RELATED_GAP_COLSPEC, FormFactory.DEFAULT_COLSPEC,
				FormFactory.RELATED_GAP_COLSPEC, FormFactory.DEFAULT_COLSPEC, FormFactory.RELATED_GAP_COLSPEC,
				FormFactory.DEFAULT_COLSPEC, FormFactory.RELATED_GAP_COLSPEC, FormFactory.DEFAULT_COLSPEC,
				FormFactory.RELATED_GAP_COLSPEC, FormFactory.DEFAULT_COLSPEC, FormFactory.RELATED_GAP_COLSPEC,
				ColumnSpec.decode("default:grow"), },
				new RowSpec[] { FormFactory.RELATED_GAP_ROWSPEC, FormFactory.DEFAULT_ROWSPEC,
						FormFactory.RELATED_GAP_ROWSPEC, FormFactory.DEFAULT_ROWSPEC, FormFactory.RELATED_GAP_ROWSPEC,
						FormFactory.DEFAULT_ROWSPEC, FormFactory.RELATED_GAP_ROWSPEC, FormFactory.DEFAULT_ROWSPEC,
						FormFactory.RELATED_GAP_ROWSPEC, FormFactory.DEFAULT_ROWSPEC, FormFactory.RELATED_GAP_ROWSPEC,
						FormFactory.DEFAULT_ROWSPEC, FormFactory.RELATED_GAP_ROWSPEC, FormFactory.DEFAULT_ROWSPEC, }));

		lblBillitemDescription = new JLabel("0190 - New and established patient consultation");
		getContentPanel().add(lblBillitemDescription, "4, 4, 9, 1");

		JLabel lblBalanceLbl = new JLabel("Balance");
		getContentPanel().add(lblBalanceLbl, "4, 6");

		JLabel lblMaBalanceLbl = new JLabel("MA Balance");
		getContentPanel().add(lblMaBalanceLbl, "8, 6");

		JLabel lblPBalance = new JLabel("Patient Balance");
		getContentPanel().add(lblPBalance, "12, 6");

		balanceField = new JTextField();
		balanceField.setEnabled(false);
		balanceField.setEditable(false);
		getContentPanel().add(balanceField, "4, 8, fill, default");
		balanceField.setColumns(10);

		maBalanceField = new JTextField();
		maBalanceField.setDocument(new DecimalDocument(10));
		// Swing runs this when focus tries to leave the field; returning false keeps focus in the
		// field until the value is valid.
		maBalanceField.setInputVerifier(new InputVerifier() {

			@Override
			public boolean verify(JComponent input) {
				return setMaAmount();
			}
		});
		getContentPanel().add(maBalanceField, "8, 8, fill, default");
		maBalanceField.setColumns(10);

		plBalanceField = new JTextField();
		plBalanceField.setDocument(new DecimalDocument(10));
		plBalanceField.setInputVerifier(new InputVerifier() {

			@Override
			public boolean verify(JComponent input) {
				return setPlAmount();
			}
		});

		getContentPanel().add(plBalanceField, "12, 8, fill, default");
		plBalanceField.setColumns(10);

		btnOk = new JButton("Ok");
		btnOk.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent event) {
				updateBillitem();
			}
		});
		getContentPanel().add(btnOk, "8, 12");

		btnCancel = new JButton("Cancel");
		btnCancel.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent event) {
				dispose();
			}
		});
		getContentPanel().add(btnCancel, "12, 12");
		pack();
		setModal(modal);
		setLocationRelativeTo(owner);

	}

	private JButton btnOk;
	private JButton btnCancel;
	private JPanel contentPanel;

	private JPanel getContentPanel() {
		if (contentPanel == null) {
			contentPanel = new JPanel();
			// Created once with both key bindings attached; because of
			// WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, an unmodified M or P works while focus is
			// anywhere inside the panel.
			contentPanel.getActionMap().put(M_ACTION, new AbstractAction() {

				@Override
				public void actionPerformed(ActionEvent event) {
					toggleBalance(LiabilityAdjuster.Direction.Medical_Aid);

				}
			});
			contentPanel.getActionMap().put(P_ACTION, new AbstractAction() {

				@Override
				public void actionPerformed(ActionEvent event) {
					toggleBalance(LiabilityAdjuster.Direction.Patient);

				}
			});
			InputMap im = contentPanel.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
			im.put(KeyStroke.getKeyStroke(KeyEvent.VK_M, 0), M_ACTION);
			im.put(KeyStroke.getKeyStroke(KeyEvent.VK_P, 0), P_ACTION);
		}
		return contentPanel;
	}

	public void setBillItem(BillItem item) {
		billItem = item;
		initData();
	}

	private void setAmount(JTextField textField, Double amount) {
		// Double.toString prints the value as is: 12.5 shows as "12.5".
		textField.setText(amount.toString());
	}

	private void initData() {
		// The totals are read on the shared cache connection and kept for later validation and
		// toggling.
		totals = billItem.getTotals(CacheManager.getConnection());
		balanceField.setText(String.valueOf(totals.balanceOutstanding));
		maBalanceField.setText(String.valueOf(totals.medicalAidOutstanding));
		plBalanceField.setText(String.valueOf(totals.patientOutstanding));
		lblBillitemDescription.setText(billItem.getCode() + " - " + billItem.getDescription());
	}

	private boolean setMaAmount() {
		String maAmount = maBalanceField.getText();
		// A blank field counts as 0. With a balance of 100, entering 30 sets the patient amount to
		// 70, both rounded. A negative value or a value above 100 shows an error and returns
		// false.
		if (ValidationUtils.isBlank(maAmount)) {
			maAmount = "0";
		}
		Double maV = Double.valueOf(maAmount);
		if (maV < 0) {
			Application.showValidationError("Onclaim amount cannot be less than zero");
			return false;
		}
		if (maV > totals.balanceOutstanding) {
			Application.showValidationError("Onclaim amount cannot be higher than the outstanding balance");
			return false;
		}
		Double pAmount = totals.balanceOutstanding - maV;
		setAmount(maBalanceField, Utils.roundDecimalValue(maV));
		setAmount(plBalanceField, Utils.roundDecimalValue(pAmount));
		return true;
	}

	private boolean setPlAmount() {
		String pAmount = plBalanceField.getText();
		// Mirrors setMaAmount: with a balance of 100, entering 25 here sets the medical-aid amount
		// to 75.
		if (ValidationUtils.isBlank(pAmount)) {
			pAmount = "0";
		}
		Double pV = Double.valueOf(pAmount);
		if (pV < 0) {
			Application.showValidationError("Patient amount cannot be less than zero");
			return false;
		}
		if (pV > totals.balanceOutstanding) {
			Application.showValidationError("Patient amount cannot be higher than the outstanding balance");
			return false;
		}
		Double maAmount = totals.balanceOutstanding - pV;
		setAmount(maBalanceField, Utils.roundDecimalValue(maAmount));
		setAmount(plBalanceField, Utils.roundDecimalValue(pV));
		return true;
	}

	private void updateBillitem() {
		// Compared with the medical-aid amount loaded in initData, with a 0.001 tolerance, so 40.0
		// against 40.0004 saves nothing and the dialog just closes.
		Double newMA = Double.valueOf(maBalanceField.getText());
		if (Math.abs(newMA - totals.medicalAidOutstanding) > 0.001) {
			Connection connection = null;
			try {
				connection = CacheManager.createConnection(false);
				LiabilityAdjuster adjuster = new LiabilityAdjuster();
				adjuster.manuallyAdjustOnclaimAmount(connection, billItem, newMA);
				connection.commit();
				// Set only after the commit, so a failed commit reports cancelled. On
				// SQLException the error is shown and the dialog still closes.
				cancelled = false;

			} catch (SQLException e) {
				Application.showException("Failed to save the split", e);

			} finally {
				// The connection is closed whether or not the commit succeeded; a failure while
				// closing is only logged.
				if (connection != null) {
					try {
						connection.close();
						connection = null;
					} catch (SQLException e) {
						LogUtils.logException(e);
					}
				}
			}

		}
		dispose();

	}

	private static final String M_ACTION = "M";
	private static final String P_ACTION = "P";

	/**
	 * M puts the whole balance on medical aid and sets the patient amount to 0; P does the
	 * reverse. The text is set directly, so no verifier runs and no rounding is applied.
	 */
	private void toggleBalance(LiabilityAdjuster.Direction direction) {
		maBalanceField.setText(direction == LiabilityAdjuster.Direction.Medical_Aid ? String
				.valueOf(totals.balanceOutstanding) : "0");
		plBalanceField.setText(direction == LiabilityAdjuster.Direction.Medical_Aid ? "0" : String
				.valueOf(totals.balanceOutstanding));
	}

	public boolean isCancelled() {
		return cancelled;
	}

}
