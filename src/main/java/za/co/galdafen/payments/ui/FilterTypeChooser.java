/*
 * Modal dialog asking whether to show private bills and zero medical-aid payments, with both check
 * boxes starting from the values passed in. OK copies the box states into the fields and closes.
 * Cancel and the window's close button only dispose, so the fields keep their starting values.
 * Because the dialog is modal, showing it blocks the caller until it closes. The caller then reads
 * the choice through isShowPrivate and isShowZeroMedicalAidPayments.
 */
package za.co.galdafen.payments.ui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Calendar;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;

import za.co.galdafen.oaf.layout.ButtonAreaLayout;

public class FilterTypeChooser extends JDialog {

	/**
	 * Hold the result, which changes only when OK is pressed.
	 */
	private boolean showPrivate;
        private boolean showZeroMedicalAidPayments;
        private JCheckBox showZeroMedicalAidPaymentsCheckBox;

	public FilterTypeChooser(JFrame parent,boolean showPrivate,boolean showZeroMedicalAidPayments) {
		// Modal, so setVisible(true) does not return until one of the buttons or the window close
		// disposes the dialog.
		super(parent, true);
		this.showPrivate = showPrivate;
                this.showZeroMedicalAidPayments = showZeroMedicalAidPayments;
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setResizable(false);
		setTitle("Filter Options");
		JPanel pBody = new JPanel();
		pBody.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
		pBody.setLayout(new BorderLayout(2, 2));
		JPanel pCenter = new JPanel();
		pCenter.setLayout(new BorderLayout(2, 2));
		pBody.add(pCenter, BorderLayout.CENTER);

		showPrivateCheckBox = new JCheckBox();
		showPrivateCheckBox.setText("Show private bills");
		showPrivateCheckBox.setSelected(showPrivate);

		pCenter.add(showPrivateCheckBox, BorderLayout.CENTER);

                showZeroMedicalAidPaymentsCheckBox= new JCheckBox();
		showZeroMedicalAidPaymentsCheckBox.setText("Show Zero Medical Aid Payments");
		showZeroMedicalAidPaymentsCheckBox.setSelected(showZeroMedicalAidPayments);

		pCenter.add(showZeroMedicalAidPaymentsCheckBox, BorderLayout.SOUTH);

		JPanel pButtons = new JPanel();
		pButtons.setLayout(new ButtonAreaLayout());
		pButtons.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
		pBody.add(pButtons, BorderLayout.SOUTH);

		btnOk = new JButton("Ok");
		btnOk.setMnemonic('o');
		btnOk.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				okButtonActionPerformed(evt);
			}
		});

		pButtons.add(btnOk);

		btnCancel = new JButton("Cancel");
		btnCancel.setMnemonic('c');
		btnCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				cancelButtonActionPerformed(evt);
			}
		});

		pButtons.add(btnCancel);

		Calendar c = Calendar.getInstance();
		c.setTime(new Date());

		setContentPane(pBody);
		pack();
		setLocationRelativeTo(parent);

	}
	private void cancelButtonActionPerformed(ActionEvent event) {
		dispose();
	}

	/**
	 * The boxes are read only here, e.g. passed true, unticked and then cancelled, isShowPrivate
	 * still gives true.
	 */
	private void okButtonActionPerformed(ActionEvent event) {
		showPrivate = showPrivateCheckBox.isSelected();
                showZeroMedicalAidPayments = showZeroMedicalAidPaymentsCheckBox.isSelected();
		dispose();
	}



	public final boolean isShowPrivate() {
		return showPrivate;
	}

        /**
         * Meaningful once the dialog has closed; before that it returns the value given to the
         * constructor.
         */
        public final boolean isShowZeroMedicalAidPayments() {
		return showZeroMedicalAidPayments;
	}

	private javax.swing.JCheckBox showPrivateCheckBox;
	private javax.swing.JButton btnOk;
	private javax.swing.JButton btnCancel;

}
