/*
 * Modal dialog that picks one status to apply to final notice accounts: handed over, bad debt or
 * suspended. The three radio buttons are created lazily, and each joins the single group from
 * getStatusGroup(), so at most one can be selected. None is selected at the start. After
 * setVisible(true) returns, getStatus() gives the chosen code. It gives 0 when the dialog was
 * cancelled, closed from the title bar or confirmed with nothing selected.
 */
package za.co.galdafen.account.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import za.co.galdafen.oaf.layout.ButtonAreaLayout;
import za.co.galdafen.ui.FieldLabel;

public class MarkAccountDialog extends JDialog {
	/**
	 * Stays 0 unless Ok is pressed with a radio selected.
	 */
	private short status;
	private JRadioButton handedOverRadio = null;
	private JRadioButton badDebtRadio    = null;
	private JRadioButton suspendedRadio  = null;
	private ButtonGroup statusGroup      = null;
	
	public MarkAccountDialog(final JFrame frame) {
		super(frame, true);
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		setResizable(false);
		// pack() below sizes the dialog from this preferred size rather than from its content.
		setPreferredSize(new Dimension(280, 100));
		setTitle("Update Account Status");

		final JPanel mainPanel = new JPanel();
		mainPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
		mainPanel.setLayout(new BorderLayout(2, 2));
		final JPanel centerPanel = new JPanel();
		centerPanel.setLayout(new BorderLayout(2, 2));
		// The label goes on top, the three radios across the west, centre and east slots, and the
		// buttons along the bottom.
		mainPanel.add(new FieldLabel("Update these final notice accounts:-"), BorderLayout.NORTH);
		mainPanel.add(getHandedOverRadio(), BorderLayout.WEST);
		mainPanel.add(getBadDebtRadio(), BorderLayout.CENTER);
		mainPanel.add(getSuspendedRadio(), BorderLayout.EAST);
		
		final JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new ButtonAreaLayout());
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
		mainPanel.add(buttonPanel, BorderLayout.SOUTH);

		final JButton okButton = new JButton("Ok");
		okButton.setMnemonic('o');
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				okButtonActionPerformed(e);
			}
		});
		buttonPanel.add(okButton);

		final JButton cancelButton = new JButton("Cancel");
		cancelButton.setMnemonic('c');
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				cancelButtonActionPerformed(e);
			}
		});
		buttonPanel.add(cancelButton);

		setContentPane(mainPanel);
		pack();
		setLocationRelativeTo(frame);
	}
	private JRadioButton getHandedOverRadio() {
		if (handedOverRadio == null) {
			handedOverRadio = new JRadioButton();
			handedOverRadio.setMnemonic(KeyEvent.VK_H);
			getStatusGroup().add(handedOverRadio);
			handedOverRadio.setText("Handed Over");
		}
		return handedOverRadio;
	}
	private JRadioButton getBadDebtRadio() {
		if (badDebtRadio == null) {
			badDebtRadio = new JRadioButton();
			badDebtRadio.setMnemonic(KeyEvent.VK_B);
			getStatusGroup().add(badDebtRadio);
			badDebtRadio.setText("Bad Debt");
		}
		return badDebtRadio;
	}
	private JRadioButton getSuspendedRadio() {
		if (suspendedRadio == null) {
			suspendedRadio = new JRadioButton();
			suspendedRadio.setMnemonic(KeyEvent.VK_S);
			getStatusGroup().add(suspendedRadio);
			suspendedRadio.setText("Suspended");
		}
		return suspendedRadio;
	}
	private ButtonGroup getStatusGroup() {
		if (statusGroup == null)
			statusGroup = new ButtonGroup();
		return statusGroup;
	}
	private void cancelButtonActionPerformed(ActionEvent e) {
		// Cancel always reports 0, even after an earlier Ok.
		status = 0;
		dispose();
	} 
	// 1 = bad debt, 2 = handed over, 3 = suspended
	private void okButtonActionPerformed(ActionEvent e) {
		// The group allows only one selection, so at most one of these assignments takes effect.
		// With none selected, status keeps its earlier value.
		if (handedOverRadio.isSelected()) status = 2; 
		if (badDebtRadio.isSelected())    status = 1;    
		if (suspendedRadio.isSelected())  status = 3;  
		dispose();
	}
	public final short getStatus() {
		return status;
	}
}
