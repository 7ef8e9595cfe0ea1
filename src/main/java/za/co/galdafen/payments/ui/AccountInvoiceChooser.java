/*
 * A titled panel lets the user type an invoice number, looks up that bill and announces the bill's
 * account to registered listeners. When the text field is about to lose focus, its InputVerifier
 * calls validateInvoice, which parses the text, fetches the bill and stores its account in the
 * shared account field. The verifier then passes that field to fireObjectSelected, which wraps it
 * in an ObjectSelectionEvent for every listener.
 */
package za.co.galdafen.payments.ui;

import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import za.co.galdafen.account.Account;
import za.co.galdafen.billing.Bill;
import za.co.galdafen.oaf.components.text.NumberDocument;
import za.co.galdafen.oaf.layout.ColumnLayout;
import za.co.galdafen.ui.FieldLabel;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.ObjectSelectionEvent;
import za.co.galdafen.ui.ObjectSelectionListener;
import za.co.galdafen.ui.TitledPanel;
import za.co.galdafen.utils.logging.LogUtils;

public class AccountInvoiceChooser extends TitledPanel{
	
	private JPanel invoicePanel;
	private JTextField invoiceText;
	private Account account;

	public AccountInvoiceChooser() {
		super();
		initialize();
	}

	private void initialize()
	{
		setTitle("Find By Invoice Number");
		setLayout(new ColumnLayout(2, 4, 1));
		setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
		add(getInvoicePanel());
	}
	
	private JPanel getInvoicePanel(){
		if (invoicePanel == null){
			invoicePanel = new JPanel();
			invoicePanel.setLayout(new FlowLayout());
			invoicePanel.add(new FieldLabel("Search for the account using the Invoice No"));
			invoicePanel.add(invoiceText = new JTextField(8));
			invoiceText.setHorizontalAlignment(JTextField.LEFT);
			invoiceText.setDocument(new NumberDocument(8));
			// Swing runs this verifier before focus leaves the field; returning false keeps focus
			// there, so the user cannot move on with an unknown invoice number.
			invoiceText.setInputVerifier(new InputVerifier(){
				/** 
				 * @see javax.swing.InputVerifier#verify(javax.swing.JComponent)
				 */
				public boolean verify(JComponent input) {
					if (!validateInvoice())
						return false;
					// The account comes from validateInvoice; for blank input it is left
					// unchanged, so listeners get the last account found, or null if there was
					// none.
					fireObjectSelected(account);
					return true;
				}
			});
		}
		return invoicePanel;
	}
	
	/**
	 * Validate the invoice number
	 * @return
	 */
	protected boolean validateInvoice(){
		// Empty or whitespace-only input counts as valid without any lookup.
		if (invoiceText.getText().trim().length() < 1)
			return true;
		try{
			long invNo = Long.parseLong(invoiceText.getText().trim());
			Bill bill = Bill.getBill(invNo);
			if (bill != null){
				// This assignment is the side effect the verifier relies on to know which account
				// to announce.
				account = bill.getAccount();
			}else{
				GaldaFen.showValidationError("No Account found for this invoice number");
				return false;
			}
			return true;
		}catch(NumberFormatException nfe){
			LogUtils.logException(nfe);
			return false;
		}
	}

	/**
	 * Add an <code>ObjectSelectionListener</code>
	 * @param l
	 */
	public void addObjectSelectionListener(ObjectSelectionListener l) {
		listenerList.add(ObjectSelectionListener.class, l);	}
	
	/**
	 * Remove an <code>ObjectSelectionListener</code>
	 * @param l
	 */
	public void removeObjectSelectionListener(ObjectSelectionListener l) {
		listenerList.remove(ObjectSelectionListener.class, l);	}

	
	/**
	 * Notify listeners that an object has been selected
	 * @param object
	 */
	private void fireObjectSelected(Object object)
	{
		// Guaranteed to return a non-null array
		Object[] listeners = listenerList.getListenerList();
		// Process the listeners last to first, notifying
		// those that are interested in this event
		ObjectSelectionEvent event = null;
		// The array alternates listener class and listener, so it is stepped in pairs from the
		// end; with two listeners the length is 4, i visits 2 then 0, and the last listener added
		// is notified first.
		for (int i = listeners.length - 2; i >= 0; i-=2)
		{
			if (listeners[i] == ObjectSelectionListener.class)
			{
				// Lazily create the event:
				if (event == null)
						event = new ObjectSelectionEvent(this, object);
				((ObjectSelectionListener)listeners[i+1]).objectSelected(event);
			}	       
		}
	}
}
