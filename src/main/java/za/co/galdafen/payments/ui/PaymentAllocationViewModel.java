/*
 * Holds the allocation state behind the payment screens: the selected credits, the unallocated
 * funds they and the account's other credits bring, and an observable list of payment entries that
 * the table model listens to. setCredits builds the entries through the subclass, sums the
 * credits, may auto-fill allocations and refreshes the panel, so setPaymentPanel must be called
 * first. After a line changes, updateTotals resums the allocated amounts and the panel is
 * refreshed. Subclasses supply the entries, highlighters, commit and allocation rules.
 */
package za.co.galdafen.payments.ui;

import java.awt.Color;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.sql.SQLException;
import java.util.ArrayList;

import org.jdesktop.observablecollections.ObservableCollections;
import org.jdesktop.observablecollections.ObservableList;
import org.jdesktop.swingx.decorator.Highlighter;

import za.co.galdafen.account.Account;
import za.co.galdafen.billing.DebitItem;
import za.co.galdafen.data.Transaction;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.payments.PaymentItem;
import za.co.galdafen.payments.ui.PaymentAllocationTableModel.PaymentEntry;
import za.co.galdafen.plaf.MesGraphicsUtils;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.utils.Utils;

public abstract class PaymentAllocationViewModel {

	static final Color BLUE_HIGHLIGHT = MesGraphicsUtils.lighten(Color.BLUE, 0.025f);
	
	/**
	 * Unallocated funds of the selected credits plus those of unselected account credits, set in
	 * setCredits.
	 */
	protected double unallocated;

	/**
	 * Sum of the unallocated amounts of the selected credits only.
	 */
	protected double thisCreditUnalloc;

	protected double thisCreditAmount;

	protected double fundsRemaining = Double.NaN;

	protected double totalAllocated = Double.NaN;

	/**
	 * Unallocated funds from account credits that are not among the selected ones.
	 */
	protected double previousCredit = 0;

	protected AllocateCreditsPanel paymentPanel;

	protected Account account;

	protected double availableFunds = Double.NaN;

	protected boolean move_onclaim = false;

	protected boolean totalsUpdated;

	protected Transaction[] credits;

	protected Transaction[] otherCredits;

	/**
	 * Backing list whose observable view is shared with the table model; fireElementChanged on
	 * this helper makes the table repaint a row.
	 */
	protected ObservableCollections.ObservableListHelper<PaymentEntry> paymentItems = ObservableCollections.observableListHelper(new ArrayList<PaymentEntry>());

	protected PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);

	abstract void buildEntries();

	abstract Highlighter[] getHighlighters();
	
	abstract boolean commit();

	public void setAccount(Account account) {
		this.account = account;
	}

	public void setPaymentPanel(AllocateCreditsPanel paymentPanel) {
		this.paymentPanel = paymentPanel;
	}

	/**
	 * Sets the selected credits and the entire credit list for the account.
	 * 
	 * @param credits
	 * @param otherCredits
	 */
	public void setCredits(Transaction[] credits, Transaction[] otherCredits) {
		// Entries are rebuilt before the credit totals are reset; credits must be non-null, while
		// a null otherCredits just means there are no other credits.
		this.buildEntries();
		this.credits = credits;
		this.otherCredits = otherCredits;
		setThisCreditAmount(0.0);
		setThisCreditUnalloc(0.0);
		// Example: selected credits of 100 and 50 with 100 and 20 unallocated give an amount of
		// 150 and an unallocated sum of 120.
		for (Transaction credit : credits) {
			this.thisCreditAmount = getThisCreditAmount() + credit.getAmount();
			this.thisCreditUnalloc = getThisCreditUnalloc() + credit.getUnallocatedAmount();
		}
		this.unallocated = getThisCreditUnalloc();
		setPreviousCredit(0.0);
		if (otherCredits != null) {
			for (Transaction credit : otherCredits) {
				// Other credits count only when not among the selected ones, so nothing is counted
				// twice; continuing the example, an unselected credit with 30 unallocated raises
				// unallocated to 150 and previousCredit to 30.
				if (!isMemberOf(credit, credits)) {
					double unallocatedAmount = Utils.toNonNullValue(credit.getUnallocatedAmount());
					this.unallocated += unallocatedAmount;
					this.previousCredit += unallocatedAmount;
				}
			}
		}
		// Each sum is rounded once after accumulation, and availableFunds then takes the rounded
		// total.
		setUnallocated(Utils.roundDecimalValue(getUnallocated()));
		setPreviousCredit(Utils.roundDecimalValue(getPreviousCredit()));
		setThisCreditAmount(Utils.roundDecimalValue(getThisCreditAmount()));
		setThisCreditUnalloc(Utils.roundDecimalValue(getThisCreditUnalloc()));
		this.availableFunds = this.unallocated;
		// Totals are computed before the auto-fill checks and again after them, since a fill
		// changes the line amounts.
		this.updateTotals();
		// When the selected credits' unallocated amount matches the account's outstanding balance
		// within 0.001, every line is filled with its outstanding amount; failing that, a match
		// with the patient's outstanding amount fills the default amounts; otherwise nothing is
		// preallocated.
		if (Math.abs(getThisCreditUnalloc() - paymentPanel.getAccount().getBalanceOutstanding()) < 0.001) {
			this.fillOutstandingAmountAll(0);
		} else if (Math.abs(getThisCreditUnalloc() - paymentPanel.getAccount().getPatientOutstanding()) < 0.001) {
			this.fillDefaultAmountAll(0);
		}
		this.updateTotals();
		paymentPanel.refresh();
	}

	private boolean isMemberOf(Object object, Object[] collection) {
		// Compares with Utils.equals, so an equal credit matches, not only the same instance.
		for (Object entity : collection) {
			if (Utils.equals(entity, object)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Resums the amounts allocated in the model.
	 */
	public void updateTotals() {

		// Lines with a null or NaN amount add nothing; amounts of 40, null and 25.5 total 65.5,
		// and with 120 unallocated on the selected credits and 30 previous credit, fundsRemaining
		// becomes 84.5.
		totalAllocated = 0;

		if (this.paymentItems != null) {
			for (int i = 0; i < this.paymentItems.getObservableList().size(); i++) {
				PaymentEntry entry = this.paymentItems.getObservableList().get(i);
				if (entry != null) {
					Double lineAmount = entry.getPaymentItem().getAmount();
					if (lineAmount != null && !Double.isNaN(lineAmount)) {
						totalAllocated += lineAmount;
					}
				}
			}
		}
		totalAllocated = Utils.roundDecimalValue(this.totalAllocated);
		this.fundsRemaining = Utils.roundDecimalValue(getThisCreditUnalloc() + getPreviousCredit() - this.totalAllocated);
		this.totalsUpdated = true;
	}

	public ObservableList<PaymentEntry> getPaymentItems() {
		return paymentItems.getObservableList();
	}

	abstract boolean setAmount(PaymentEntry entry, int row, Double amount);

	abstract boolean setWriteOff(PaymentEntry entry, int row, Double amount);

	protected double getThisCreditUnalloc() {
		return thisCreditUnalloc;
	}

	protected void setThisCreditUnalloc(double thisCreditUnalloc) {
		this.thisCreditUnalloc = thisCreditUnalloc;
	}

	protected double getUnallocated() {
		return unallocated;
	}

	protected void setUnallocated(double unallocated) {
		this.unallocated = unallocated;
	}

	protected double getThisCreditAmount() {
		return thisCreditAmount;
	}

	protected void setThisCreditAmount(double thisCreditAmount) {
		this.thisCreditAmount = thisCreditAmount;
	}

	protected double getPreviousCredit() {
		return previousCredit;
	}

	protected void setPreviousCredit(double previousCredit) {
		this.previousCredit = previousCredit;
	}

	protected void setFundsRemaining(double fundsRemaining) {
		this.fundsRemaining = fundsRemaining;
	}

	protected double getAvailableFunds() {
		return availableFunds;
	}

	protected void setAvailableFunds(double availableFunds) {
		this.availableFunds = availableFunds;
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		changeSupport.addPropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		changeSupport.removePropertyChangeListener(listener);
	}

	public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		changeSupport.addPropertyChangeListener(propertyName, listener);
	}

	public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		changeSupport.removePropertyChangeListener(propertyName, listener);
	}

	/**
	 * Subtracts the total allocated from availableFunds, not from the selected and previous credit
	 * sums that updateTotals uses for the fundsRemaining field.
	 */
	public double getFundsRemaining() {
		return Utils.roundDecimalValue(Utils.toNonNullValue(this.availableFunds) - Utils.toNonNullValue(this.totalAllocated));
	}

	/**
	 * Notifies the list of the entry's row so the table repaints it, then resums and refreshes the
	 * panel.
	 */
	public void fireUpdate(PaymentEntry entry) {
		paymentItems.fireElementChanged(paymentItems.getObservableList().indexOf(entry));
		this.updateTotals();
		this.paymentPanel.refresh();
	}

	abstract int allocateDefaultBillAmount(int rowNo, int lastTransactionRow);

	abstract int fillOutstandingAmountAll(int row);

	abstract boolean allocateDefaultAmount(int row, int column);

	/**
	 * Opens dialog to split an amount to allocate between the patient and an insurer.
	 */
	public void allocateCustomAmount(int row) {
		if(row < 0){
			return;
		}
		PaymentEntry entry = this.paymentItems.getObservableList().get(row);
		if(entry != null){
			PaymentItem item = entry.getPaymentItem();
			try {
				DebitItem debitItem = item.getDebitItem();
				if (debitItem != null) {
					Double outstanding = debitItem.getBalanceOutstanding();
					// An unknown outstanding balance counts as zero.
					if(Double.isNaN(outstanding)) {
						outstanding = 0.0;
					}
					// Balance left on the line after the allocated and written-off amounts: 300
					// outstanding with 200 allocated and 50 written off leaves 50, so the dialog
					// opens, while a fully covered line opens nothing.
					double writeOff = outstanding - (Utils.toNonNullValue(item.getAmount()) + Utils.toNonNullValue(item.getWriteOffAmount()));
					writeOff = Utils.roundDecimalValue(writeOff);
					if (writeOff > 0) {
						CustomPatientSplitDialog csd;
						csd = new CustomPatientSplitDialog(GaldaFen.getMainFrame(), item);
						csd.setVisible(true);
						// The dialog state is read once setVisible returns; a cancelled split
						// leaves the row notification, totals and panel untouched.
						if(!csd.isCancelled()){
							this.paymentItems.fireElementChanged(row);
							this.updateTotals();
							this.paymentPanel.refresh();
						}
					}
				}
			} catch (SQLException e) {
				// A database failure is shown to the user and nothing else happens.
				Application.showException(e);
			}
		}
	}

	abstract void allocateToMedicalAid(int row);

	abstract void allocateToPatient(int row);

	abstract int fillDefaultAmountAll(int row);
}
