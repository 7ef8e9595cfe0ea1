/*
 * Asks, in a modal dialog over the application frame, whether unallocated payments should be
 * allocated for the selected account only or for all accounts in the list. The static show method
 * builds the dialog, and because the dialog is modal, setVisible blocks until OK or Cancel
 * disposes it. The caller then reads isCancelled and isAllAccounts from the returned instance.
 * Each component is built lazily by a getter that creates it on the first call and returns the
 * same instance afterwards, starting from getMainPanel in the constructor.
 */
package za.co.galdafen.account.ui;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import org.jdesktop.swingx.JXHeader;

import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.layout.ButtonAreaLayout;
import za.co.galdafen.oaf.layout.VerticalLayout;

/**
 * The dialog for asking the user if they wanted to the allocate all payments for one or all accounts.
 */
public class AllocatePaymentsDialog extends JDialog
{
	/**
	 * Starts true and only the OK button clears it, so closing the window any other way also
	 * reports a cancel.
	 */
	private boolean			cancelled		= true;
	/**
	 * Kept in step with the radio buttons by their item listeners; false matches the default
	 * selection of the this-account button.
	 */
	private boolean			allAccounts		= false;

	private JRadioButton	thisAccountcheck;
	private JRadioButton	allAccountscheck;
	private ButtonGroup		buttonGroup;
	private JPanel			mainPanel;
	private JPanel			centerPanel;
	private JPanel			buttonPanel;
	private JButton			okButton;
	private JButton			cancellButton;
	private JXHeader		headerPanel;

	private AllocatePaymentsDialog()
	{
		super(Application.getInstance().getApplicationFrame());
		setModal(true);
		setTitle("Allocate Payments");
		// The content pane must be set before pack so the dialog is sized to its components, and
		// pack must run before centring so the location uses the final size.
		setContentPane(getMainPanel());
		pack();
		setResizable(false);
		setLocationRelativeTo(Application.getInstance().getApplicationFrame());
	}

	/**
	 * A static constructor - this it the only way to create an instance.
	 * 
	 * @return an instance of the dialog
	 */
	public static final synchronized AllocatePaymentsDialog showAllocatePaymentsDialog()
	{
		AllocatePaymentsDialog dialog = new AllocatePaymentsDialog();
		// Blocks here until the dialog is disposed, because it is modal, so the returned instance
		// already holds the user's answer.
		dialog.setVisible(true);
		return dialog;
	}

	private Container getMainPanel()
	{
		if (mainPanel == null)
		{
			mainPanel = new JPanel();
			mainPanel.setLayout(new BorderLayout(5, 10));
			mainPanel.add(getHeaderPanel(), BorderLayout.NORTH);
			mainPanel.add(getCenterPanel(), BorderLayout.CENTER);
			mainPanel.add(getButtonPanel(), BorderLayout.SOUTH);
		}
		return mainPanel;
	}

	private JXHeader getHeaderPanel()
	{
		if (headerPanel == null)
		{
			headerPanel = new JXHeader();
			headerPanel.setTitle("This account has unallocated payments");
			headerPanel.setDescription("In order to proceed you must first allocate any unallocated amounts");
		}
		return headerPanel;
	}

	private Container getCenterPanel()
	{
		if (centerPanel == null)
		{
			centerPanel = new JPanel();
			centerPanel.setLayout(new VerticalLayout(3));
			centerPanel.setBorder(BorderFactory.createEmptyBorder(3, 5, 3, 5));
			centerPanel.add(getThisAccountCheck());
			centerPanel.add(getAllAccountCheck());
		}
		return centerPanel;
	}

	private JRadioButton getThisAccountCheck()
	{
		if (thisAccountcheck == null)
		{
			thisAccountcheck = new JRadioButton("<html>Allocate payments for the <b>selected account</b> only</html>");
			// Selected by default, which matches the initial false value of allAccounts.
			thisAccountcheck.setSelected(true);
			thisAccountcheck.addItemListener(new ItemListener()
			{

				@Override
				public void itemStateChanged(ItemEvent e)
				{
					// Both listeners write the same field; with the two buttons in one group,
					// either listener gives the same result when the selection moves.
					allAccounts = !thisAccountcheck.isSelected();
				}

			});

		}
		return thisAccountcheck;
	}

	private JRadioButton getAllAccountCheck()
	{
		if (allAccountscheck == null)
		{
			allAccountscheck = new JRadioButton("<html>Allocate payments for <b>all accounts</b> in this list</html>");
			allAccountscheck.addItemListener(new ItemListener()
			{

				@Override
				public void itemStateChanged(ItemEvent e)
				{
					allAccounts = allAccountscheck.isSelected();
				}

			});
		}
		return allAccountscheck;
	}

	private ButtonGroup getButtonGroup()
	{
		if (buttonGroup == null)
		{
			buttonGroup = new ButtonGroup();
			buttonGroup.add(getThisAccountCheck());
			buttonGroup.add(getAllAccountCheck());
		}
		return buttonGroup;
	}

	private JPanel getButtonPanel()
	{
		if (buttonPanel == null)
		{
			buttonPanel = new JPanel();
			buttonPanel.setLayout(new ButtonAreaLayout());
			buttonPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 10, 5));
			// Called only for its side effect: it puts the two radio buttons in one group so that
			// selecting one clears the other; the group itself is never placed on screen.
			getButtonGroup();
			buttonPanel.add(getOkButton());
			buttonPanel.add(getCancellButton());
		}
		return buttonPanel;
	}

	private JButton getOkButton()
	{
		if (okButton == null)
		{
			okButton = new JButton("Ok");
			okButton.setMnemonic('o');
			okButton.addActionListener(new ActionListener()
			{

				@Override
				public void actionPerformed(ActionEvent e)
				{
					// Cleared before dispose, because dispose is what unblocks the caller waiting
					// in the show method.
					cancelled = false;
					dispose();
				}
			});
		}
		return okButton;
	}

	private JButton getCancellButton()
	{
		if (cancellButton == null)
		{
			cancellButton = new JButton("Cancel");
			cancellButton.setMnemonic('c');
			cancellButton.addActionListener(new ActionListener()
			{

				@Override
				public void actionPerformed(ActionEvent e)
				{
					dispose();
				}
			});
		}
		return cancellButton;
	}

	/**
	 * Did the user cancel the dialog or not.
	 * 
	 * @return fact
	 */
	public boolean isCancelled()
	{
		return cancelled;
	}

	/**
	 * Is the user selected the all accounts radio button
	 * 
	 * @return true if all accounts selected; false if not.
	 */
	public boolean isAllAccounts()
	{
		return allAccounts;
	}
}
