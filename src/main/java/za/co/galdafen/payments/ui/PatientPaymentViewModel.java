package za.co.galdafen.payments.ui;

import java.awt.Component;
import java.io.IOException;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.jdesktop.swingx.decorator.ColorHighlighter;
import org.jdesktop.swingx.decorator.ComponentAdapter;
import org.jdesktop.swingx.decorator.HighlightPredicate;
import org.jdesktop.swingx.decorator.Highlighter;

import za.co.galdafen.billing.BillItem;
import za.co.galdafen.billing.DebitItem;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.data.LiabilityAdjuster;
import za.co.galdafen.data.Transaction;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.payments.PatientPaymentItem;
import za.co.galdafen.payments.PaymentItem;
import za.co.galdafen.payments.ui.PaymentAllocationTableModel.PaymentEntry;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.galdafen.utils.validation.ValidationException;

public class PatientPaymentViewModel extends PaymentAllocationViewModel
{
	private PatientPaymentItem[] patientPayments;
	
	@Override
	void buildEntries()
	{
		patientPayments = null;
		// With no account, patientPayments stays null and the existing entries are left unchanged.
		if(account != null)
		{
			DebitItem[] payableItems = getPayableItems();				
			if(payableItems == null)
			{
				payableItems = new DebitItem[0];
			}
			patientPayments = new PatientPaymentItem[payableItems.length];
			for(int i = 0; i < payableItems.length; i++)
			{
				patientPayments[i] = createPaymentItem(payableItems[i]);
			}
			Arrays.sort(patientPayments, new PaymentItemComparator());
			setPaymentItems(patientPayments);
		}
	}
	
	private void setPaymentItems(PatientPaymentItem[] items)
	{
		buildPaymentEntries(items);
		paymentPanel.refresh();
	}
	
	/**
	 * Entries are built from the sorted array. Items of the same debit are therefore adjacent and
	 * get the same consecutive ordinal: 1, 1, 2, 3, 3, and so on.
	 */
	private void buildPaymentEntries(PatientPaymentItem[] items)
	{
		paymentItems.getObservableList().clear();
		try
		{
			// consecutive items of the same debit share one document ordinal
			DebitItem lastDebitItem = null;
			int groupOrdinal = 0;				
			if(items != null && items.length > 0)
			{
				for(int i = 0; i < items.length; i++)
				{
					PaymentEntry entry = new PaymentEntry();
					entry.setPaymentItem(items[i]);
					DebitItem di = items[i].getDebitItem();
					
					if(! Utils.equals(
							di == null ? null : di.getDebit(),
							lastDebitItem == null ? null : lastDebitItem.getDebit()))
					{
						lastDebitItem = di;
						groupOrdinal++;
					}
					entry.setDocumentOrdinal(groupOrdinal);
					// An item that still has an amount outstanding at the medical aid starts with
					// its balance kept off the patient.
					if(di != null && di.getMedicalAidOutstanding() > 0.0)
					{
						items[i].setBalanceToPatient(false);
					}
					paymentItems.getObservableList().add(entry);
				}
			}
		}
		catch (SQLException e)
		{
			Application.showException(e);
		}
	}
	
	private DebitItem[] getPayableItems()
	{
		try
		{
			// A failure here is shown to the user, and null is returned.
			return account.getOutstandingItems();			
		}
		catch(Exception e)
		{
			Application.showException(e);
		}
		return null;
	}
	
	@Override
	int fillOutstandingAmountAll(int allocationType)
	{
		// Returns -1 when no entry received a positive amount. Otherwise it returns the index of
		// the last filled entry, which the caller uses for scrolling.
		int count = -1;
		int minIndex = paymentItems.getObservableList().size();
		int maxIndex = 0;
		try
		{
			double remainingFunds = getAvailableFunds();
			for(int i = 0; i < paymentItems.getObservableList().size(); i++)
			{
				PaymentEntry entry = paymentItems.getObservableList().get(i);
				if(entry != null)
				{
					// fill in the outstanding (principal), up to the maximum of the remaining funds
					double newVal = entry.getDebitItem().getBalanceOutstanding();
					// NaN funds means there is no cap: every entry receives its full outstanding
					// balance and the count stays -1.
					if (!Double.isNaN(remainingFunds))
					{
						remainingFunds -= newVal;
						if (remainingFunds < 0)
						{
							newVal = newVal + remainingFunds;
							remainingFunds = 0;
						}
						// nothing left to allocate to this entry
						if (!(newVal > 0))
							continue;
						
						// track min & max index for update
						minIndex = Math.min(minIndex, i);
						maxIndex = Math.max(maxIndex, i);
						count = i;		// marks entry for scrolling
					}
					setAmount(entry, i, newVal);
				}
			}
			if (count >= 0)
				paymentItems.fireElementChanged(allocationType);
		}
		catch (SQLException e)
		{
			Application.showException(e);
		}
		return count;
	}	
	
	@Override
	int fillDefaultAmountAll(int allocationType)
	{
		int count = 0;
		if(allocationType >= 0)
		{
			// Funds already allocated are excluded, so this fills only from what is still
			// unassigned. Entries that receive nothing are set to NaN, which clears them.
			double remainingFunds = getAvailableFunds() - totalAllocated;
			for(int i = 0; i < paymentItems.getObservableList().size(); i++)
			{
				PaymentEntry entry = paymentItems.getObservableList().get(i);
				if(entry != null)
				{
					// fill in the patient outstanding, up to the maximum of the remaining funds
					double newVal = entry.getPaymentItem().getPatientOutstanding();
					if (!Double.isNaN(remainingFunds))
					{
						remainingFunds = Utils.roundDecimalValue(remainingFunds - newVal);
						if (remainingFunds < 0)
						{
							newVal = Utils.roundDecimalValue(newVal + remainingFunds);
							remainingFunds = 0;
						}
						if (newVal <= 0)
							newVal = Double.NaN;
					}
					count++;
					setAmount(entry, i, newVal);
				}
			}
		}
		return count;
	}

	@Override
	int allocateDefaultBillAmount(int selectedIndex, int allocationType)
	{
		int count = 0;
		if(selectedIndex >= 0)
		{
			// Every entry in the same document as the selection is filled in table order until the
			// funds run out.
			PaymentEntry entry = paymentItems.getObservableList().get(selectedIndex);
			if(entry != null)
			{
				try
				{
					// the funds available include what is already allocated to the selected item
					double remainingFunds = getAvailableFunds() - totalAllocated
							+ Utils.toNonNullValue(entry.getPaymentItem().getAmount());
					
					for(int i = 0; i < paymentItems.getObservableList().size(); i++)
					{
						PaymentEntry nextEntry = paymentItems.getObservableList().get(i);
						if(Utils.equals(entry.getDocumentOrdinal(), nextEntry.getDocumentOrdinal()))
						{
							double newVal = nextEntry.getDebitItem().getPatientOutstanding();
							if (!Double.isNaN(remainingFunds))
							{
								remainingFunds = Utils.roundDecimalValue(remainingFunds - newVal);
								if (remainingFunds < 0)
								{
									newVal = Utils.roundDecimalValue(newVal + remainingFunds);
									remainingFunds = 0;
								}
								if (newVal <= 0)
									newVal = Double.NaN;
							}
							count++;
							// assign the amount directly.
							setAmount(nextEntry, i, newVal);
							paymentItems.fireElementChanged(selectedIndex);
						}
					}
				}
				catch (SQLException e)
				{
					Application.showException(e);
				}
			}
		}
		return count;
	}

	@Override
	void allocateToPatient(int index)
	{
		try
		{
			// ignore an invalid selection
			if(index < 0)
			{
				return;
			}
			// extract the entry and fix payment item
			PaymentEntry entry = paymentItems.getObservableList().get(index);
			if(entry != null)
			{
				PaymentItem pItem = entry.getPaymentItem();
				// With no amount entered, the liability is flagged as toggled so that moving the
				// balance to the patient is still recorded.
				if(pItem.getAmount() == null)
				{
					pItem.setLiabilityToggled(true);
				}
				pItem.setBalanceToPatient(true);
				((PatientPaymentItem)pItem).setallOnclaim(false);
				pItem.calculateAllocations(Utils.toNonNullValue(pItem.getAmount()));
				
				// update ui for the selected index
				paymentItems.fireElementChanged(index);
			}
		}
		catch(SQLException x)
		{
			LogUtils.logException(x);
		}
	}
	
	@Override
	void allocateToMedicalAid(int actionCount)
	{
		// check for selection & whether we need to perform updates
		if(paymentItems.getObservableList() != null
			&& actionCount > -1)
		{
			PaymentEntry entry = paymentItems.getObservableList().get(actionCount);
			if(entry != null)
			{
				try
				{
					// fix balanceToPatient
					PaymentItem pItem = entry.getPaymentItem();
					// This acts only on items whose balance currently goes to the patient, so
					// repeated calls do nothing.
					if(pItem.isBalanceToPatient())
					{
						pItem.setBalanceToPatient(false);
						if(pItem.getAmount() == null)
						{
							pItem.setLiabilityToggled(true);
						}
						move_onclaim = true;
						((PatientPaymentItem)pItem).setallOnclaim(true);
						pItem.calculateAllocations(Utils.toNonNullValue(pItem.getAmount()));
						
						// update ui for the selected index
						paymentItems.fireElementChanged(actionCount);
					}
				}
				catch(SQLException x)
				{
					LogUtils.logException(x);
				}
			}
		}
	}
	
	@Override
	boolean allocateDefaultAmount(int index, int column)
	{
		boolean allocated = false;
		if(index >= 0)
		{
			PaymentEntry paymentEntry = paymentItems.getObservableList().get(index);
			if(paymentEntry != null)
			{
				PaymentItem paymentItem = paymentEntry.getPaymentItem();
				
				// The amount column pays the patient outstanding, capped at the remaining funds.
				// The write-off column writes off the full patient outstanding. Any other column
				// leaves the entry unchanged.
				if(column == PaymentAllocationTableModel.COLUMN_AMOUNT)
				{
					Double outstanding = Math.min(getFundsRemaining(), paymentItem.getPatientOutstanding());
					if(outstanding > 0.0)
					{
						allocated = setAmount(paymentEntry, index, outstanding);
					}
				}
				else if(column == PaymentAllocationTableModel.COLUMN_WRITE_OFF)
				{
					Double writeOffAmt = paymentItem.getPatientOutstanding();
					if(writeOffAmt > 0.0)
					{
						allocated = setWriteOff(paymentEntry, index, writeOffAmt);
					}
				}
				
				if(allocated)
				{
					paymentItems.fireElementChanged(index);
				}
			}
		}
		return allocated;
	}	
	
	@Override
	boolean setAmount(PaymentEntry entry, int index, Double amount)
	{
		try
		{
			// note: can have previously allocated from this very item, - need to adjust to reflect pre-calc available funds
			double availableFunds = getAvailableFunds() - totalAllocated;
			PaymentItem paymentItem = entry.getPaymentItem();
			
			// the max for allocation is always the current + unallocated
			Double previous = paymentItem.getAmount() == null ? (Double)0.0 : paymentItem.getAmount();
			double unassigned = Double.isNaN(previous) ? 0.0 : previous;
			
			double availableForItem = availableFunds + unassigned;
			
			Double newValue = Utils.objectToPrimitive(amount);
			
			// ensure to check whether the item and amount are both the same as well
			if (!Utils.equals(amount, paymentItem.getAmount()))
			{
				// flag liablity setting, change in gross with correlated nett will not change state.
				paymentItem.setLiabilityToggled(newValue == null);
				
				// check whether the newValue exceeds available
				if (newValue > availableForItem) 
					newValue = availableForItem;
				
				// A NaN amount clears the item.
				if(Double.isNaN(newValue))
				{
					newValue = null;
				}
				// else auto-update of medical aid based on new patient amt:
				paymentItem.calculateAllocations(newValue);
				
				// update ui
				fireUpdate(entry);
			}
			return true;
		}
		catch (SQLException e)
		{
			Application.showException(e);
		}
		return false;
	}

	@Override
	boolean setWriteOff(PaymentAllocationTableModel.PaymentEntry entry, int index, Double writeOff)
	{
		try
		{
			PaymentItem paymentItem = entry.getPaymentItem();
			// ensure to check whetehr the item and amount are both the same as well
			double doubWriteOff = Utils.objectToPrimitive(writeOff);
			// The write-off is only applied when it differs from the current one. The allocations
			// are then recalculated against the amount already entered.
			if (!Utils.equals(
					paymentItem.getWriteOffAmount().doubleValue(),
					doubWriteOff))
			{
				paymentItem.setWriteOffAmount(doubWriteOff);
				
				// flag liablity setting, change in gross with correlated nett will not change state.
				paymentItem.setLiabilityToggled(paymentItem.getAmount() == null);
				paymentItem.calculateAllocations(paymentItem.getAmount());
				
				// update ui
				fireUpdate(entry);
			}
			return true;
		}
		catch (SQLException e)
		{
			Application.showException(e);
		}
		return false;
	}

	@Override
	boolean commit()
	{
		// collect the credits that the payments are allocated from
		List<Transaction> allCredits = new ArrayList<Transaction>();
		addCredits(allCredits, credits);
		addCredits(allCredits, otherCredits);
		
		// keep transaction state in case of error
		int transIndex = -1;
		double remCredit = -1.0;
		Connection oldConn = null;
		Savepoint save = null;
		
		try
		{
			Connection conn = CacheManager.createConnection();
			oldConn = conn;
			oldConn.setAutoCommit(false);
			// Every write in the loop goes through this one connection with auto-commit off, so a
			// failure on any item rolls back the allocations and write-offs of all items together.
			save = oldConn.setSavepoint("AllocateCreditsStep.accept");

			Transaction creditTrans = null;
			for(PatientPaymentItem pItem : patientPayments)
			{
				// allocate the amounts via this connection:
				double amountDue = pItem.getAmount() == null ? 0.0 : pItem.getAmount();
				// for items that are amountDue, we allocate payment amounts, and collect the remainders as writeoffs
				// consequentially against the next unallocated payment.				
				if(amountDue > 0.0)
				{
					// The loop stops when the item is fully covered or when every credit has been
					// used up.
					while(amountDue > 0.0 && transIndex < allCredits.size())
					{
						// find next credit with an unallocated amount > 0
						while (remCredit <= 0.0)
						{
							transIndex++;
							// no credits left (writeoff below...)
							if (transIndex >= allCredits.size())
								break;
							creditTrans = allCredits.get(transIndex);
							remCredit = Utils.toNonNullValue(creditTrans.getUnallocatedAmount());
						}
						if (remCredit > 0.0)
						{
							// allocation amount is the minimum of the (remaining credit, amount due)
							double alloc = Math.min(remCredit, amountDue);
							amountDue = Utils.roundDecimalValue(amountDue - alloc);
							// reduce the remaining amount on the credit by the like amount so
							// we can use it as basis for allocation in the next run.
							remCredit = Utils.roundDecimalValue(remCredit - alloc);
							// create WO for entire remaining amount for the item
							createWriteoff(conn, pItem);
							// register allocation
							pItem.allocate(conn, creditTrans, alloc);
						}
						else
						{
							// no credit left to allocate from
							createWriteoff(conn, pItem);
							pItem.setWriteOffAmount(0.0);
						}
					}
				}
				else
				{
					// A null amount means no payment was entered, so only a manual change of the
					// on-claim liability is recorded.
					if(pItem.getAmount() == null)
					{
						// manually adjust the medaid amount.
						if(pItem.isLiabilityChanged())
						{
							LiabilityAdjuster adjuster = new LiabilityAdjuster();
							adjuster.manuallyAdjustOnclaimAmount(conn, (BillItem) pItem.getDebitItem(), pItem.getMedicalAidOutstanding());
						}				
					}
					// a zero amount = nothing to allocate, only the change in liability is recorded
					else if (pItem.isLiabilityChanged() && credits.length > 0)
						pItem.allocate(conn, credits[0], 0.0);
					// this writeoff would just be for the change in liab.
					createWriteoff(conn, pItem);
					pItem.setWriteOffAmount(0.0);
				}
			}
			oldConn.commit();
		}
		catch(Exception e)
		{
			// Rolling back to the savepoint undoes everything written in this commit. Without a
			// savepoint, the whole connection is rolled back.
			if (oldConn != null)
			{
				try
				{
					if (save != null)
						oldConn.rollback(save);
					else
						oldConn.rollback();
				}
				catch (SQLException e1)
				{
					LogUtils.logException(e1);
				}
			}
			Application.showException(e);				
			return false;
		}
		finally
		{
			// The connection is closed on both success and failure, so one is never left open
			// after a commit attempt.
			if(oldConn != null)
			{
				try
				{
					oldConn.close();
					oldConn = null;
				}
				catch (SQLException e)
				{
					LogUtils.logException(e);
				}
			}
		}
		return true;
	}
	
	private static void createWriteoff(Connection conn, PatientPaymentItem pItem)
			throws ValidationException, SQLException, IOException
	{
		// createWriteOff is called only for a positive write-off. The amount is then cleared, so
		// later calls for the same item write nothing more.
		if	(pItem.getWriteOffAmount() > 0.0)	// and not sub-zero
		{
			pItem.createWriteOff(conn, null);
			// consequentially adjust the write off for the item
			pItem.setWriteOffAmount(0.0);
		}		
	}	
	/**
	 * contains() stops a credit that appears in both arrays, or twice in one array, from being
	 * used twice. Order is preserved within each pass.
	 */
	private static void addCredits(List<Transaction> allCredits, Transaction[] credits)
	{
		// credits of type 1, sub-type 2 come first
		for(Transaction credit : credits)
		{
			if(credit.getType() == Transaction.TYPE_WRITEOFF
					&& credit.getSubType() == Transaction.WRITEOFF_PATIENT_DISCOUNT
					&& ! allCredits.contains(credit))
			{
				allCredits.add(credit);
			}
		}
		for(Transaction credit : credits)
		{
			if(! allCredits.contains(credit))
			{
				allCredits.add(credit);
			}
		}		
	}

	@Override
	Highlighter[] getHighlighters()
	{
		HighlightPredicate hp = new HighlightPredicate()
		{
			@Override
			public boolean isHighlighted(Component component, ComponentAdapter adapter)
			{
				int col = paymentPanel.getPaymentsTable().convertColumnIndexToModel(adapter.column);
				// Model column 10 is highlighted in every row. The column index is converted so
				// that column reordering by the user does not move the highlight.
				if(col == PaymentAllocationTableModel.COLUMN_PATIENT_DUE)
				{
					return true;
				}
				return false;
			}
		};
		
		ColorHighlighter hlighter = new ColorHighlighter(hp,
				null, BLUE_HIGHLIGHT, BLUE_HIGHLIGHT, null);
		return new Highlighter[] {hlighter};
	}	
	
	private static PatientPaymentItem createPaymentItem(DebitItem dItem)
	{
		// If setting the debit item fails, the exception is only logged and the item is still
		// returned.
		PatientPaymentItem paymentItem = PatientPaymentItem.createItemForPayment();
		try
		{
			paymentItem.setDebitItem(dItem);
		}
		catch(SQLException e)
		{
			LogUtils.logException(e);
		}
		return paymentItem;
	}	
	
	private static final class PaymentItemComparator implements Comparator<PatientPaymentItem>, Serializable
	{
		private static final long serialVersionUID = 0L;
		
		@Override
		public int compare(PatientPaymentItem pi1, PatientPaymentItem pi2)
		{
			int compare = 0;
			try
			{
				// primary compare: debit id, then item number
				DebitItem dItem1 = pi1.getDebitItem();
				DebitItem dItem2 = pi2.getDebitItem();
				if (dItem1 != null)
				{
					if ( dItem2 != null)
					{
						compare = Utils.compare(dItem1.getDebit().getId(), dItem2.getDebit().getId());
						if(compare == 0)
						{
							compare = Utils.compare(dItem1.getItemNo(), dItem2.getItemNo());
						}
					}
					else
					{
						// items with a debit item come first
						compare = -1;
					}
				}
				if(compare != 0)
				{
					return compare;
				}
				// secondary compare: creation date, missing dates first
				Date date1 = pi1.getCreateDate();
				Date date2 = pi2.getCreateDate();
				if(date1 == null && date2 == null)
				{
					compare = 0;
				}
				else if(date1 == null)
				{
					compare = -1;
				}
				else if(date2 == null)
				{
					compare = 1;
				}
				else
				{
					compare = date1.compareTo(date2);
				}
			}
			catch (SQLException e)
			{
				// Comparison errors are logged and treated as equal, so sorting never stops on a
				// SQLException.
				LogUtils.logException(e);
			}
			return compare;
		}
	}	
}
