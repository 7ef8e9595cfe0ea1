/*
 * Modal dialog that asks whether a medical aid statement should be produced as a statement or as
 * an invoice. The caller constructs it and calls setVisible(true), which blocks until the dialog
 * is disposed. The caller then reads isCancelled(), isMaStatement() and isUseInvoice(). The two
 * radio buttons share one group, so one is selected at a time. Both the radio actions and the Ok
 * button copy that choice into the two flags. Cancel sets cancelled, but closing the window from
 * its title bar leaves cancelled false.
 */
package za.co.galdafen.account.ui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import za.co.galdafen.oaf.layout.ButtonAreaLayout;
import za.co.galdafen.oaf.layout.VerticalLayout;
import za.co.galdafen.plaf.MesLookAndFeel;

public class MAStatementTypeChooser extends JDialog {
	/**
	 * Both flags start false even though the Statement radio is preselected. They take the
	 * selection only once a radio is clicked or Ok is pressed.
	 */
	private boolean maStatement;
	private boolean useInvoice;
	private boolean cancelled = false;
	private JRadioButton statementRadio    = null;
	private JRadioButton invoiceRadio      = null;
	private ButtonGroup statementTypeGroup = null;

	public MAStatementTypeChooser(final JFrame owner) {
		super(owner, true);
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		setResizable(false);
		setTitle("MA Statement Options");

		final JPanel mainPanel = new JPanel();
		mainPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
		mainPanel.setLayout(new BorderLayout(2, 2));

		final JPanel radioPanel = new JPanel();
		radioPanel.setLayout(new FlowLayout());
		// Creating the group first also creates both radios through their lazy getters, so the
		// adds below reuse those same instances.
		getStatementTypeGroup();
		radioPanel.add(getStatementRadio());
		radioPanel.add(getInvoiceRadio());

		final JPanel centerPanel = new JPanel();
		centerPanel.setLayout(new VerticalLayout());

		mainPanel.add(radioPanel, BorderLayout.NORTH);
		mainPanel.add(centerPanel, BorderLayout.CENTER);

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
		setLocationRelativeTo(owner);
	}
	private JRadioButton getStatementRadio() {
		if (statementRadio == null) {
			statementRadio = new JRadioButton();
			statementRadio.setText("Statement");
			statementRadio.setSelected(true);
			statementRadio.setMnemonic(KeyEvent.VK_PLUS);
			statementRadio.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					statementTypeChangedActionPerformed(e);
				}
			});
		}
		return statementRadio;
	}
	private JRadioButton getInvoiceRadio() {
		if (invoiceRadio == null) {
			invoiceRadio = new JRadioButton();
			invoiceRadio.setText("Invoice"); 
			invoiceRadio.setMnemonic(KeyEvent.VK_PLUS);
			invoiceRadio.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					statementTypeChangedActionPerformed(e);
				}
			});
		}
		return invoiceRadio;
	}
	/**
	 * Keeps the flags in step with the radios as they are clicked, so the flags hold the choice
	 * even before Ok.
	 */
	private void statementTypeChangedActionPerformed(ActionEvent e) {
		if (statementRadio.isSelected()) {
			maStatement = true;
			useInvoice = false;
		} else if (invoiceRadio.isSelected()) {
			maStatement = false;
			useInvoice = true;
		}
	}
	private ButtonGroup getStatementTypeGroup() {
		if (statementTypeGroup == null) {
			statementTypeGroup = new ButtonGroup();
			statementTypeGroup.add(getStatementRadio());
			statementTypeGroup.add(getInvoiceRadio());
		}
		return statementTypeGroup;
	}
	private void cancelButtonActionPerformed(ActionEvent e) {
		cancelled = true;
		dispose();
	}
	/**
	 * Repeats the radio check so the flags match the selection even when no radio was clicked. For
	 * example, leaving Statement at its default gives maStatement true and useInvoice false.
	 */
	private void okButtonActionPerformed(ActionEvent e) {
		if (statementRadio.isSelected()) {
			maStatement = true;
			useInvoice = false;
		} else if (invoiceRadio.isSelected()) {
			maStatement = false;
			useInvoice = true;
		}
		dispose();
	}
	/**
	 * Standalone launch that shows the dialog over a throwaway frame and ends the process once the
	 * dialog is closed.
	 */
	public static void main(String[] args) {
		try {
			UIManager.setLookAndFeel(new MesLookAndFeel());
		} catch (UnsupportedLookAndFeelException e) {}
		MAStatementTypeChooser mastc = new MAStatementTypeChooser(new JFrame());
		mastc.addWindowListener(new WindowAdapter() {
			public void windowClosed(WindowEvent e) {
				System.exit(0);
			}
		});
		mastc.setVisible(true);
	}
	public final boolean isMaStatement() {
		return maStatement;
	}
	public final boolean isUseInvoice() {
		return useInvoice;
	}
	public final boolean isCancelled() {
		return cancelled;
	}
}
