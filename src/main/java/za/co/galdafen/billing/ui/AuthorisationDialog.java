/*
 * Shows a modal dialog where the user sees one authorisable item's description, quantity and
 * amount and types its authorisation number. The constructor stores the item and builds the
 * components lazily through the get methods. It then packs the dialog and centres it on the main
 * frame. Ok writes the trimmed text back to the item and disposes the dialog, while Cancel or
 * closing the window disposes it without touching the item. Because the dialog is modal, a
 * caller's setVisible(true) returns only after the dialog has been disposed.
 */
package za.co.galdafen.billing.ui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;

import za.co.galdafen.billing.Authorisable;
import za.co.galdafen.oaf.components.ValueLabel;
import za.co.galdafen.oaf.components.text.MixedCaseRegexDocument;
import za.co.galdafen.oaf.layout.ButtonAreaLayout;
import za.co.galdafen.ui.FieldLabel;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.utils.Utils;

/**
 * Modal dialog for entering the authorisation number of an item
 */
public final class AuthorisationDialog extends JDialog
{
	/**
	 * The item whose values fill the labels and which receives the authorisation number on Ok; it
	 * is set once in the constructor.
	 */
	private Authorisable authorisableItem;
	private JPanel buttonPanel = null;
	private JButton okButton = null;
	private JButton cancelButton = null;
	private JPanel mainPanel = null;
	private ValueLabel descField = null;
	private ValueLabel qtyField = null;
	private ValueLabel amountField = null;
	private FieldLabel authLabel = null;
	private JTextField  authText = null;

	public AuthorisationDialog( Authorisable authorisableItem)
	{
		// The main frame is the owner, so the dialog stays above it.
		super(GaldaFen.getMainFrame());
		this.authorisableItem = authorisableItem;
		// initialize ends with pack, so the dialog already has its final size when it is centred
		// on the next line.
		initialize();
		setLocationRelativeTo(GaldaFen.getMainFrame());
	}

	/**
	 * This method initializes this
	 */
	private void initialize()
	{
		this.setResizable(false);
		// Being modal, the dialog blocks the caller inside setVisible(true) until it is disposed.
		this.setModal(true);
		this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		this.setTitle("Authorise Item");//$NON-NLS-1$

		// The buttons go south and the form fills the centre, with a 3 pixel gap between them.
		getContentPane().setLayout(new BorderLayout(3,3));
		getContentPane().add(getButtonPanel(), BorderLayout.SOUTH);
		getContentPane().add(getMainPanel(),BorderLayout.CENTER);
		// pack sizes the dialog from the preferred sizes, which for the main panel come from its
		// EAST and SOUTH spring constraints.
		pack();
	}

	/**
	 * This method initializes buttonPanel
	 *
	 * @return javax.swing.JPanel
	 */
	private JPanel getButtonPanel()
	{
		if (buttonPanel == null)
		{
			buttonPanel = new JPanel();
			buttonPanel.setLayout(new ButtonAreaLayout());
			buttonPanel.setBorder(BorderFactory.createEmptyBorder(3,3,3,3));
			buttonPanel.add(getOkButton(), null);
			buttonPanel.add(getCancelButton(), null);
		}
		return buttonPanel;
	}

	/**
	 * This method initializes okButton
	 *
	 * @return javax.swing.JButton
	 */
	private JButton getOkButton()
	{
		if (okButton == null)
		{
			okButton = new JButton();
			okButton.setText("Ok"); //$NON-NLS-1$
			okButton.setMnemonic('o');
			okButton.addActionListener(
				new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						accept();
					}
				});
		}
		return okButton;
	}

	/**
	 * Stores the field's text with surrounding whitespace removed, so a blank entry becomes an
	 * empty string rather than null, then closes the dialog.
	 */
	private void accept()
	{
		authorisableItem.setAuthorisationNumber(authText.getText().trim());
		dispose();
	}

	/**
	 * This method initializes cancelButton
	 *
	 * @return javax.swing.JButton
	 */
	private JButton getCancelButton()
	{
		if (cancelButton == null)
		{
			cancelButton = new JButton();
			cancelButton.setText("Cancel"); //$NON-NLS-1$
			cancelButton.setMnemonic('c');
			cancelButton.addActionListener(
					new ActionListener() {
						public void actionPerformed(ActionEvent e)
						{
							cancel();
						}
					});
		}
		return cancelButton;
	}

	/**
	 * Closing without writing leaves the item's authorisation number as it was.
	 */
	private void cancel()
	{
		dispose();
	}

	/**
	 * This method initializes mainPanel
	 *
	 * @return javax.swing.JPanel
	 */
	private JPanel getMainPanel()
	{
		if (mainPanel == null)
		{
			mainPanel = new JPanel();
			SpringLayout layout = new SpringLayout();

			mainPanel.setLayout(layout);

			/*
			 * Description
			 */
			descField = new ValueLabel();
			descField.setColumns(30);
			descField.setText(authorisableItem.getDescription());
			mainPanel.add(descField);
			// The three values share one row: the description sits 2 pixels in from the top-left
			// corner, and quantity and amount each sit 2 pixels right of the previous label with
			// the same top edge.
			layout.putConstraint(SpringLayout.NORTH, descField, 2, SpringLayout.NORTH, mainPanel);
			layout.putConstraint(SpringLayout.WEST, descField, 2, SpringLayout.WEST, mainPanel);

			/*
			 * Quantity
			 */
			qtyField = new ValueLabel();
			qtyField.setColumns(6);
			qtyField.setText(Utils.doubleToString(authorisableItem.getQuantity()));
			qtyField.setHorizontalAlignment(SwingConstants.CENTER);
			mainPanel.add(qtyField);
			layout.putConstraint(SpringLayout.NORTH, qtyField, 0, SpringLayout.NORTH, descField);
			layout.putConstraint(SpringLayout.WEST, qtyField, 2, SpringLayout.EAST, descField);

			/*
			 * Amount
			 */
			amountField = new ValueLabel();
			amountField.setColumns(9);
			amountField.setHighlight(2);
			amountField.setHorizontalAlignment(SwingConstants.CENTER);
			amountField.setText(Utils.doubleToDecimalString(authorisableItem.getAuthoriseAmount()));
			mainPanel.add(amountField);
			layout.putConstraint(SpringLayout.NORTH, amountField, 0, SpringLayout.NORTH, qtyField);
			layout.putConstraint(SpringLayout.WEST, amountField, 2, SpringLayout.EAST, qtyField);


			authLabel = new FieldLabel();
			authLabel.setText("Authorisation Number :"); //$NON-NLS-1$
			mainPanel.add(authLabel);
			// The second row starts 3 pixels below the description and is indented 50 pixels from
			// its left edge, with the text field 2 pixels to the right of the label.
			layout.putConstraint(SpringLayout.NORTH, authLabel, 3, SpringLayout.SOUTH, descField);
			layout.putConstraint(SpringLayout.WEST, authLabel, 50, SpringLayout.WEST, descField);

			authText = new JTextField();
			authText.setDocument(new MixedCaseRegexDocument(25,"\\\\")); //$NON-NLS-1$
			authText.setColumns(15);
			// A null number is shown as an empty field.
			authText.setText(authorisableItem.getAuthorisationNumber()==null ? "" : authorisableItem.getAuthorisationNumber());
			mainPanel.add(authText);
			layout.putConstraint(SpringLayout.NORTH, authText, 0, SpringLayout.NORTH, authLabel);
			layout.putConstraint(SpringLayout.WEST, authText, 2, SpringLayout.EAST, authLabel);

			// Tying the panel's east and south edges to the amount label and the text field gives
			// it a preferred size, reaching 2 pixels past the amount label and 2 pixels below the
			// text field.
			layout.putConstraint(SpringLayout.EAST, mainPanel, 2, SpringLayout.EAST, amountField);
			layout.putConstraint(SpringLayout.SOUTH, mainPanel, 2, SpringLayout.SOUTH, authText);


		}
		return mainPanel;
	}

	/**
	 * @return the authorisableItem
	 */
	public final Authorisable getAuthorisableItem()
	{
		return authorisableItem;
	}
}
