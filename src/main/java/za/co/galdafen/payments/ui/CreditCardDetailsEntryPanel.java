/*
 * A form for entering credit card details into a shared CreditCardDetails object: card holder, a
 * card type from a lookup list, an MM/yy expiry, card number, CVV and an optional budget term.
 * When focus leaves a text field, its InputVerifier runs a lenient check and writes the value into
 * the details object. validateAll runs the strict checks in a fixed order and stops at the first
 * failure. refresh copies the details and the account name back into the fields and updates the
 * label showing either the full amount or the monthly instalment. A failed check shows an error
 * and moves focus back to its field through selectComponent.
 */
package za.co.galdafen.payments.ui;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.InputVerifier;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SpringLayout;
import javax.swing.SwingUtilities;

import za.co.galdafen.account.Account;
import za.co.galdafen.oaf.components.DateTextField;
import za.co.galdafen.oaf.components.text.NumberDocument;
import za.co.galdafen.oaf.components.text.UppercaseDocument;
import za.co.galdafen.payments.CreditCardDetails;
import za.co.galdafen.ui.FieldLabel;
import za.co.galdafen.ui.Lookup;
import za.co.galdafen.ui.Lookups;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.Strings;
import za.co.galdafen.utils.Utils;

public final class CreditCardDetailsEntryPanel extends JPanel {

	private Account account;

	private CreditCardDetails ccDetails;

	private String cardHolder;

	private JTextField holderText;

	private JTextField ccTypeText;

	private JTextField ccNoText;

	private DateTextField expiryText;

	private JTextField cvvText;

	private JComboBox durationCombo;

	private JLabel pmField;

	/**
	 * A budget term offered in the combo box; months 0 means a single payment, and months is the
	 * value stored in the card details.
	 */
	private static class Duration {

		public static final Duration SINGLE_PAYMENT = new Duration(0);

		public static final Duration THREE_MONTHS = new Duration(3);

		public static final Duration SIX_MONTHS = new Duration(6);

		public static final Duration NINE_MONTHS = new Duration(9);

		public static final Duration TWELVE_MONTHS = new Duration(12);

		private int months;

		public static final Duration[] getAvailableDurations() {
			return new Duration[] { SINGLE_PAYMENT, THREE_MONTHS, SIX_MONTHS, NINE_MONTHS, TWELVE_MONTHS };
		}

		private Duration(int months) {
			this.months = months;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString() {
			// Any term of one month or less prints as Single Payment; for example, 0 gives Single
			// Payment and 6 gives 6 months.
			return months > 1 ? Integer.toString(months) + " months" : "Single Payment";
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		@Override
		public boolean equals(Object object) {
			// Equality and hash depend only on months, so two instances with the same term compare
			// equal.
			return object instanceof Duration && months == ((Duration) object).months;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.lang.Object#hashCode()
		 */
		@Override
		public int hashCode() {
			return months;
		}

	}

	/**
	 * When set, strict checks reject a blank holder, card type or CVV; card number and expiry are
	 * required instead whenever a card type is set.
	 */
	private boolean required = false;

	private double amount = 0.00;

	private Lookup ccTypeLookup;
	
	/**
	 * The component that the next deferred focus request targets; selectComponent sets it.
	 */
	private JComponent comp;

	public CreditCardDetailsEntryPanel(CreditCardDetails ccDetails, Account account, double amount) {
		this.ccDetails = ccDetails;
		this.account = account;
		this.amount = amount;

		// SpringLayout places each label above its field, with expiry to the right of card type
		// and CVV to the right of card number. The panel's bottom and right edges are pinned to
		// the duration combo and the CVV field so its preferred size covers them.
		SpringLayout layout = new SpringLayout();
		setLayout(layout);

		FieldLabel label = new FieldLabel("Card Holder");
		add(label);
		layout.putConstraint(SpringLayout.WEST, label, 0, SpringLayout.WEST, this);
		layout.putConstraint(SpringLayout.NORTH, label, 0, SpringLayout.NORTH, this);

		holderText = new JTextField();
		holderText.setDocument(new UppercaseDocument(30));
		holderText.setInputVerifier(new InputVerifier() {
			public boolean verify(JComponent component) {
				return validateCardHolder(false);
			}
		});
		add(holderText);
		layout.putConstraint(SpringLayout.EAST, holderText, 0, SpringLayout.EAST, this);
		layout.putConstraint(SpringLayout.WEST, holderText, 0, SpringLayout.WEST, label);
		layout.putConstraint(SpringLayout.NORTH, holderText, 0, SpringLayout.SOUTH, label);

		FieldLabel ccTypeLabel;
		add(ccTypeLabel = new FieldLabel(Strings.getString("CardType")));
		layout.putConstraint(SpringLayout.WEST, ccTypeLabel, 0, SpringLayout.WEST, holderText);
		layout.putConstraint(SpringLayout.NORTH, ccTypeLabel, 2, SpringLayout.SOUTH, holderText);

		ccTypeText = new JTextField(15);
		ccTypeText.setDocument(new UppercaseDocument(20));
		ccTypeText.setInputVerifier(new InputVerifier() {
			public boolean verify(JComponent component) {
				return validateCCType(false);
			}
		});
		add(ccTypeText);
		// validateCCType turns the typed card type name into an Integer key through this lookup.
		ccTypeLookup = Lookups.attachSimpleLookup("CardTypes", ccTypeText, 0, 0, 0, 0);
		ccTypeLookup.setFixedList(true);
		layout.putConstraint(SpringLayout.WEST, ccTypeText, 0, SpringLayout.WEST, ccTypeLabel);
		layout.putConstraint(SpringLayout.NORTH, ccTypeText, 0, SpringLayout.SOUTH, ccTypeLabel);
		FieldLabel expiryLabel;
		add(expiryLabel = new FieldLabel("Expiry"));
		layout.putConstraint(SpringLayout.WEST, expiryLabel, 2, SpringLayout.EAST, ccTypeText);
		layout.putConstraint(SpringLayout.SOUTH, expiryLabel, 0, SpringLayout.NORTH, ccTypeText);
		expiryText = new DateTextField("MM/yy");
		expiryText.putClientProperty("infoText", Strings.getString("expiryInfoText"));
		expiryText.setInputVerifier(new InputVerifier() {
			public boolean verify(JComponent component) {
				return validateExpiry(false);
			}
		});
		add(expiryText);
		layout.putConstraint(SpringLayout.WEST, expiryText, 0, SpringLayout.WEST, expiryLabel);
		layout.putConstraint(SpringLayout.NORTH, expiryText, 0, SpringLayout.SOUTH, expiryLabel);

		FieldLabel ccNoLabel;
		add(ccNoLabel = new FieldLabel(Strings.getString("CardNumber")));
		layout.putConstraint(SpringLayout.WEST, ccNoLabel, 0, SpringLayout.WEST, ccTypeText);
		layout.putConstraint(SpringLayout.NORTH, ccNoLabel, 2, SpringLayout.SOUTH, ccTypeText);
		ccNoText = new JTextField(15);
		ccNoText.setDocument(new NumberDocument(20));
		ccNoText.setInputVerifier(new InputVerifier() {
			public boolean verify(JComponent component) {
				return validateCCNo(false);
			}
		});
		add(ccNoText);
		layout.putConstraint(SpringLayout.WEST, ccNoText, 0, SpringLayout.WEST, ccNoLabel);
		layout.putConstraint(SpringLayout.NORTH, ccNoText, 0, SpringLayout.SOUTH, ccNoLabel);
		FieldLabel cvvLabel;
		add(cvvLabel = new FieldLabel(Strings.getString("CVV")));
		layout.putConstraint(SpringLayout.WEST, cvvLabel, 2, SpringLayout.EAST, ccNoText);
		layout.putConstraint(SpringLayout.SOUTH, cvvLabel, 0, SpringLayout.NORTH, ccNoText);
		cvvText = new JTextField(5);
		cvvText.setDocument(new NumberDocument(4));
		cvvText.setInputVerifier(new InputVerifier() {
			public boolean verify(JComponent component) {
				return validateCvv(false);
			}
		});
		add(cvvText);
		layout.putConstraint(SpringLayout.WEST, cvvText, 0, SpringLayout.WEST, cvvLabel);
		layout.putConstraint(SpringLayout.NORTH, cvvText, 0, SpringLayout.SOUTH, cvvLabel);

		FieldLabel durationLabel;
		add(durationLabel = new FieldLabel("Budget Duration"));
		layout.putConstraint(SpringLayout.WEST, durationLabel, 0, SpringLayout.WEST, ccNoText);
		layout.putConstraint(SpringLayout.NORTH, durationLabel, 2, SpringLayout.SOUTH, ccNoText);
		durationCombo = new JComboBox(Duration.getAvailableDurations());
		// Budget terms can only be chosen for amounts of 300.00 or more; 299.99, for example,
		// leaves the combo disabled on its first item, Single Payment.
		durationCombo.setEnabled(amount >= 300.00);
		add(durationCombo);
		durationCombo.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent itemEvent) {
				Duration duration = (Duration) durationCombo.getSelectedItem();
				// Stores the chosen term in months, or 0 when nothing is selected, then updates
				// the instalment label.
				CreditCardDetailsEntryPanel.this.ccDetails.setBudgetDuration(duration == null ? 0 : duration.months);
				refreshPmField();
			}
		});
		layout.putConstraint(SpringLayout.WEST, durationCombo, 0, SpringLayout.WEST, durationLabel);
		layout.putConstraint(SpringLayout.NORTH, durationCombo, 0, SpringLayout.SOUTH, durationLabel);
		// The initial text is replaced by refresh at the end of the constructor.
		add(pmField = new JLabel("ZZZ"));
		layout.putConstraint(SpringLayout.NORTH, pmField, 3, SpringLayout.NORTH, durationCombo);
		layout.putConstraint(SpringLayout.WEST, pmField, 5, SpringLayout.EAST, durationCombo);

		layout.putConstraint(SpringLayout.SOUTH, this, 0, SpringLayout.SOUTH, durationCombo);
		layout.putConstraint(SpringLayout.EAST, this, 0, SpringLayout.EAST, cvvText);

		refresh();
	}

	private boolean validateCardHolder(boolean strict) {
		String cah = holderText.getText().trim();
		// A blank holder is rejected only when both required and strict are true; otherwise the
		// trimmed, possibly empty, text is stored.
		if (cah.length() == 0 && required && strict) {
			GaldaFen.showValidationError("Credit Card Holder must be entered.");
			selectComponent(holderText);
			return false;
		}
		ccDetails.setHolder(cah);
		return true;
	}

	private boolean validateCvv(boolean strict) {
		String cvv = cvvText.getText().trim();
		if (cvv.length() == 0 && required && strict) {
			GaldaFen.showValidationError("CVV must be entered.");
			selectComponent(cvvText);
			return false;
		}
		ccDetails.setCvv(cvv);
		return true;
	}

	private boolean validateExpiry(boolean strict) {
		Date expiry = null;
		if (expiryText.getText().length() > 0) {
			// The text must first match the field's MM/yy edit format and then parse as a date;
			// either failure returns focus to the field.
			if (!expiryText.isEditValid()) {
				GaldaFen.showValidationError(Strings.getString("ExpiryInvalid"));
				selectComponent(expiryText);
				return false;
			}
			try {
				expiry = Utils.stringToDate(expiryText.getText(), "MM/yy");
			} catch (ParseException pe) {
				GaldaFen.showValidationError(Strings.getString("ExpiryInvalid"));
				selectComponent(expiryText);
				return false;
			}
			// the card stays valid until the end of its expiry month
			Calendar expiryDate = new GregorianCalendar();
			// expiryDate starts at the current time and is replaced by the parsed date, and the
			// one-month shift moves the cutoff to the start of the following month.
			if (expiry != null) {
				expiryDate.setTime(expiry);
			}
			expiryDate.add(Calendar.MONTH, 1);
			if (expiryDate.before(new GregorianCalendar())) {
				GaldaFen.showValidationError(Strings.getString("CreditCardDetailsEntryPanel.CardExpired"));
				selectComponent(expiryText);
				return false;
			}
			ccDetails.setExpiryDate(expiry);
		} else {
			// A blank expiry is an error only in strict mode once a card type is set, since type
			// -1 means none; otherwise any stored expiry is cleared.
			if (strict && ccDetails.getCardType() >= 0) {
				GaldaFen.showValidationError(Strings.formatString("RequiredField", Strings
						.getString("CCExpiryDate")));
				selectComponent(expiryText);
				return false;
			}
			ccDetails.setExpiryDate(null);
		}
		return true;
	}

	private boolean validateCCNo(boolean strict) {
		String ccno = ccNoText.getText().trim();
		// As with expiry, a blank number fails only in strict mode with a card type chosen;
		// non-strict calls always store the trimmed text.
		if (strict && ccDetails.getCardType() >= 0 && ccno.length() == 0) {
			GaldaFen.showValidationError(Strings.getString("CreditCardNumberRequired"));
			selectComponent(ccNoText);
			return false;
		}
		ccDetails.setCardNo(ccno);
		return true;
	}
	
	/**
	 * Focus is requested later on the event thread, after the current event, including the
	 * verifier's own focus handling, is processed. If several calls happen before that, the
	 * component stored last wins.
	 */
	private void selectComponent(JComponent comp) {
		this.comp = comp;
		SwingUtilities.invokeLater(new Runnable() {
			
			public void run() {
				if (CreditCardDetailsEntryPanel.this.comp != null) {
					CreditCardDetailsEntryPanel.this.comp.requestFocus();
				}
			}
		});
	}

	private boolean validateCCType(boolean strict) {
		String cctype = ccTypeText.getText().trim();
		// Clearing the type resets the card to none (-1) and wipes the number and expiry, and
		// refresh then shows the cleared fields.
		if (cctype.length() == 0) {
			if (strict && required) {
				GaldaFen.showValidationError("Credit Card Type must be entered");
				selectComponent(ccTypeText);
				return false;
			}
			ccDetails.setCardType(-1);
			ccDetails.setCardNo("");
			ccDetails.setExpiryDate(null);
			refresh();
			return true;
		}
		// The lookup maps the typed name to an Integer key; a name it does not know is rejected,
		// and the stored type is left unchanged.
		Integer key = (Integer) ccTypeLookup.getKey(cctype);
		if (key == null) {
			GaldaFen.showValidationError("Unknown Credit Card Type.");
			selectComponent(ccTypeText);
			return false;
		}
		ccDetails.setCardType(key);
		return true;
	}

	public CreditCardDetails getCcDetails() {
		return ccDetails;
	}

	/**
	 * Replaces the edited object; later verifier and combo updates write into the new one.
	 */
	public void setCcDetails(CreditCardDetails ccDetails) {
		this.ccDetails = ccDetails;
		refresh();
	}

	private final void refresh() {
		// The holder name is taken from the account once, cached, and written over the holder
		// field on every refresh; a null ccDetails leaves the other fields untouched.
		if (cardHolder == null && account != null) {
			cardHolder = account.getName();
		}
		if (cardHolder != null) {
			holderText.setText(cardHolder);
		}
		if (ccDetails != null) {
			ccNoText.setText(ccDetails.getCardNo());
			ccTypeText.setText(ccDetails.getCardTypeName());
			expiryText.setDate(ccDetails.getExpiryDate());
		}
		refreshPmField();
	}

	private void refreshPmField() {
		// Without a budget term the full amount is shown; otherwise the amount is divided by the
		// months and rounded, so 900.00 over 6 months shows 150.00 pm.
		if (ccDetails == null || ccDetails.getBudgetDuration() == 0) {
			pmField.setText(Utils.doubleToDecimalString(amount));
		} else {
			pmField.setText(Utils.doubleToDecimalString(Utils.roundDecimalValue(amount / ccDetails.getBudgetDuration()))
					+ " pm");
		}
	}

	public boolean validateAll() {
		// The && chain stops at the first failure. Card type is checked before number and expiry
		// because their strict checks read the card type it stores.
		return validateCardHolder(true) && validateCCType(true) && validateCCNo(true) && validateExpiry(true)
				&& validateCvv(true);
	}

	public boolean isRequired() {
		return this.required;
	}

	/**
	 * Takes effect on the next strict validation and changes no field by itself.
	 */
	public void setRequired(boolean required) {
		this.required = required;
	}
}
