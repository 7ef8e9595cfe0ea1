/*
 * Finds an account from an invoice or receipt number: a combo box chooses the kind of number and a
 * text field takes it. When focus leaves the field, its InputVerifier runs validateInput, which
 * looks up the Bill or Receipt and keeps its account. On success it notifies
 * ObjectSelectionListeners with that account. The combo's item listener swaps the field's document
 * to suit the chosen kind.
 */
package za.co.galdafen.account.ui;

import java.awt.FlowLayout;
import java.awt.LayoutManager;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.InputVerifier;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import za.co.galdafen.account.Account;
import za.co.galdafen.billing.Bill;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.oaf.components.text.NumberDocument;
import za.co.galdafen.oaf.components.text.UppercaseDocument;
import za.co.galdafen.oaf.layout.ColumnLayout;
import za.co.galdafen.payments.Receipt;
import za.co.galdafen.ui.FieldLabel;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.ObjectSelectionEvent;
import za.co.galdafen.ui.ObjectSelectionListener;
import za.co.galdafen.ui.TitledPanel;
import za.co.galdafen.utils.logging.LogUtils;

public class AccountComboChooserPanel extends TitledPanel {
	private JPanel miscellaneousPanel = null;
	private JComboBox miscellaneousCombo = null;
	private JTextField inputField = null;
	private Account account;
	/**
	 * Index order matters: validateInput and the combo listener treat index 0 as invoice and 1 as
	 * receipt.
	 */
	private static final String[] items = new String[] {"Invoice Number", "Receipt Number"};

	public AccountComboChooserPanel() {
		super();
		initialize();
	}

	private void initialize() {
		setTitle("Find Account With Selected Criteria");
		setLayout(new ColumnLayout(4, 4, 1));
		setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
		add(getMiscellaneousPanel());
	}
	
	private JPanel getMiscellaneousPanel() {
		if (miscellaneousPanel == null) {
			miscellaneousPanel = new JPanel();
			LayoutManager layout = new FlowLayout();
			miscellaneousPanel.setLayout(layout);
			miscellaneousPanel.add(new FieldLabel("Search for the account using "));
			miscellaneousPanel.add(getMiscellaneousCombo());
			// inputField is assigned after the combo is built; the combo listener reads it only
			// when the selection changes later.
			miscellaneousPanel.add(inputField = new JTextField(8));
			inputField.setHorizontalAlignment(JTextField.LEFT);
			inputField.setDocument(new NumberDocument(8));
			inputField.setInputVerifier(new InputVerifier() {
				@Override
                public boolean verify(JComponent input) {
					// verify always returns true, so focus is never held in the field; a failed
					// lookup only skips the notification. Blank text passes validateInput without
					// a lookup, so listeners then get the account kept from the previous lookup,
					// or null.
					if(!validateInput()) return true;
					fireObjectSelected(account);
					return true;
				}

			});
		}
		
		return miscellaneousPanel;
	}
	
	private JComboBox getMiscellaneousCombo() {
		if (miscellaneousCombo == null) {
			miscellaneousCombo = new JComboBox(items);
			miscellaneousCombo.addItemListener(new ItemListener() { 
                public void itemStateChanged(ItemEvent e) {
					// A fresh document leaves the field empty, so switching kinds discards typed
					// text; invoices get NumberDocument(8) since they go through Long.parseLong,
					// receipts an UppercaseDocument since Receipt.getReceipt takes the text
					// itself.
					if (miscellaneousCombo.getSelectedIndex() == 0) {
						inputField.setDocument(new NumberDocument(8));
					} else {
						inputField.setDocument(new UppercaseDocument());
					}
				}
			});
		}
		return miscellaneousCombo;
	}
	
	/**
	 * Blank text returns true and leaves account untouched. An invoice number is parsed as a long
	 * and a receipt number is passed as trimmed text; a found Bill or Receipt stores its account,
	 * and none found shows a validation error and returns false. A NumberFormatException or
	 * CacheException is only logged and returns false with no message.
	 */
	protected boolean validateInput() {
		if (inputField.getText().trim().length() < 1) {
			return true;
		}

		try {
			switch (miscellaneousCombo.getSelectedIndex()) {
				case 0:
					Bill bill;
					bill = Bill.getBill(Long.parseLong(inputField.getText().trim()));
					if (bill != null) {
						account = bill.getAccount();
						return true;
					}
					else {
						GaldaFen.showValidationError("No Account found for this invoice number");
						return false;
					}
				case 1:
					Receipt receipt;
					receipt = Receipt.getReceipt(inputField.getText().trim());
					if (receipt != null) {
						account = receipt.getAccount();
						return true;
					}
					else {
						GaldaFen.showValidationError("No Account found for this receipt number");
						return false;
					}
				default:
					return false;
			}
		} catch(NumberFormatException nfe) {
			LogUtils.logException(nfe);
		} catch (CacheException ce) {
			LogUtils.logException(ce);
		}
		return false;
	}
	
	/**
	 * Add an ObjectSelectionListener so that this object can
	 * discover when an Account(s) is selected.
	 * @see za.co.galdafen.ui.ObjectSelectionListener
	 */
	public void addObjectSelectionListener(ObjectSelectionListener l) {
		listenerList.add(ObjectSelectionListener.class, l);
	}

	public void removeObjectSelectionListener(ObjectSelectionListener l) {
		listenerList.remove(ObjectSelectionListener.class, l);
	}

	/**
	 * Same reverse walk over listener pairs as in the Swing listener pattern; one event is shared
	 * by every listener.
	 */
	private void fireObjectSelected(Object selected) {
		// Guaranteed to return a non-null array
		Object[] listeners = listenerList.getListenerList();
		// Process the listeners last to first, notifying
		// those that are interested in this event
        ObjectSelectionEvent ome = null;
		for (int i=listeners.length-2; i>=0; i-=2) {
			if (listeners[i]==ObjectSelectionListener.class) {
				// Lazily create the event:
				if (ome == null)
					ome = new ObjectSelectionEvent(this, selected);
				((ObjectSelectionListener)listeners[i+1]).objectSelected(ome);
			}
		}
	}
}
