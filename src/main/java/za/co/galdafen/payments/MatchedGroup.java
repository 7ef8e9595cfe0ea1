package za.co.galdafen.payments;

import java.util.Date;
import java.util.Vector;

import za.co.galdafen.billing.Bill;
import za.co.galdafen.billing.Debit;
import za.co.galdafen.billing.DebitItem;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.utils.Utils;

/**
 * Groups the batch items paid against the same debit item. The first item is the parent, and
 * totals and outstanding figures are worked out over the whole group.
 */
public class MatchedGroup
{
  Vector<PaymentBatchItem> items = new Vector<PaymentBatchItem>();
  private Double totalAmount;
  private Double totalMedicalAidAmount;
  private Double totalPatientAmount;
  private Double totalWriteOffAmount;
  private double amountOutstanding;
  private double medicalAidOutstanding;
  private double patientOutstanding;
  private DebitItem debitItem;
  private Double totalSuspenseAmount;
  private boolean balanceToPatient = true;
  private Boolean customSplit;

  public MatchedGroup(PaymentBatchItem item)
  {
    addItem(item);
  }

  public Vector<PaymentBatchItem> getItems()
  {
    return items;
  }

  /**
   * The first item added becomes the parent and every later one is made a child. A different
   * balance-to-patient flag on the new item is pushed to the whole group. The group's debit item
   * is taken from the first item that supplies one.
   */
  public void addItem(PaymentBatchItem item)
  {
    if (items.contains(item) == false)
    {
      if (items.size() == 0 && item.isParent() == false)
      {
        item.setIsParent(true);
      }

      if (items.size() > 0)
      {
        item.setIsParent(false);
      }
      
      items.add(item);

      if (Utils.equals(balanceToPatient, item.isBalanceToPatient()) == false)
      {
        setBalanceToPatient(item.isBalanceToPatient());        
      }
    }

    if (debitItem == null)
    {
      debitItem = item.getDebitItem();
    }
    recalculate();
  }

  /**
   * The removed item's positive write-off moves to the new first item, and parenthood passes to it
   * if the removed item was the parent, so the first item always carries both.
   */
  public void removeItem(PaymentBatchItem item)
  {
    Double itemWriteOff = item.getWriteOffAmount();
    items.remove(item);

    if (items.size() > 0)
    {
      if (itemWriteOff != null && itemWriteOff > 0)
      {
        items.get(0).setWriteOffAmount(itemWriteOff);
      }

      if(item.isParent())
      {
        items.get(0).setIsParent(true);
      }
    }

    recalculate();
  }

  public String getDescription()
  {
    return items.get(0).getDescription();
  }

  public Double getTotalAmount()
  {
    return totalAmount;
  }

  public Double getMedicalAidAmount()
  {
    return totalMedicalAidAmount;
  }

  public Double getPatientAmount()
  {
    return totalPatientAmount;
  }

  public Double getWriteOffAmount()
  {
    return totalWriteOffAmount;
  }

  public double getAmountOutstanding()
  {
    return amountOutstanding;
  }

  public double getMedicalAidOutstanding()
  {
    return medicalAidOutstanding;
  }

  public double getPatientOutstanding()
  {
    return patientOutstanding;
  }

  /**
   * Without a debit item there is nothing to allocate against, so all outstanding figures become
   * zero. Per-item allocation runs only when more than one item shares the debit.
   */
  public void recalculate()
  {
    if (getDebitItem() != null)
    {
      totalAmount = 0.0;
      totalSuspenseAmount = 0.0;
      totalMedicalAidAmount = totalMedicalAidAmount == null ? 0 : totalMedicalAidAmount;
      totalPatientAmount = totalPatientAmount == null ? 0 : totalPatientAmount;

      for (PaymentBatchItem item : items)
      {
        totalAmount += Utils.toNonNullValue(item.getAmount());
      }

      calculateAllocations(totalAmount);

      if (items.size() > 1)
      {
        calculateItemAllocations();
      }

      recalcOutstanding();
    }
    else
    {
      amountOutstanding = 0;
      patientOutstanding = 0;
      medicalAidOutstanding = 0;
    }
  }

  private void recalcOutstanding()
  {
    double balanceOutstanding = debitItem.getBalanceOutstanding();
    double maOutstanding = debitItem.getMedicalAidOutstanding();
    double patientOut = debitItem.getPatientOutstanding();
    // Suspense is added back because an overpayment held in suspense does not reduce the debt. For
    // example, outstanding 100, paid 120, write-off 0, suspense 20 gives 0.
    amountOutstanding = Utils.roundDecimalValue(balanceOutstanding - Utils.toNonNullValue(totalAmount) - Utils.toNonNullValue(totalWriteOffAmount) + Utils.toNonNullValue(totalSuspenseAmount));
    medicalAidOutstanding = Utils.roundDecimalValue(maOutstanding - Utils.toNonNullValue(totalMedicalAidAmount) - Utils.toNonNullValue(totalSuspenseAmount));
    patientOutstanding = Utils.roundDecimalValue(patientOut - Utils.toNonNullValue(totalPatientAmount));
  }

  public Debit getDebit()
  {
    return debitItem == null ? null : debitItem.getDebit();
  }

  public DebitItem getDebitItem()
  {
    return debitItem;
  }

  public Date getDateOfService()
  {
    return items.get(0).getDateOfService();
  }

  public boolean isBalanceToPatient()
  {
    return balanceToPatient;
  }

  /**
   * Setting the flag recalculates the group, and calculateAllocations can call this again with
   * true when there is no amount to allocate.
   */
  public void setBalanceToPatient(boolean balanceToPatient)
  {
    for (PaymentBatchItem item : items)
    {
      item.setBalanceToPatient(balanceToPatient);
    }
    this.balanceToPatient = balanceToPatient;
    recalculate();
  }

  public void setMedicalAidAmount(Double maAmount)
  {
    totalMedicalAidAmount = maAmount;
  }

  public void setPatientAmount(Double plAmount)
  {
    totalPatientAmount = plAmount;
  }

  public Double getSuspenseAmount()
  {
    return totalSuspenseAmount;
  }

  public void setSuspenseAmount(Double suspenseAmount)
  {
    totalSuspenseAmount = suspenseAmount;
  }

  /**
   * A sibling is any item other than the first, and only when the group has at least two items.
   */
  public boolean isSibling(PaymentBatchItem item)
  {
    if (items.size() > 1)
    {
      return !Utils.equals(items.get(0), item);      
    }
    else
    {
      return false;
    }
  }

  public boolean isEmpty()
  {
    return items.size() == 0;
  }

  /**
   * Splits the amount paid into medical aid, patient and suspense parts against the debit item's
   * outstanding balance, and adjusts the write-off. With a single item the totals come from the
   * item's own allocation.
   */
  protected void calculateAllocations(Double balanceToAllocate)
  {
    Double patientAmount = 0.0;
    Double medicalAidAmount = 0.0;
    Double newWriteOffAmount = totalWriteOffAmount;

    // If the balance to allocate is null but there is a writeoff amount
    // then set it to 0 so that it can be used to allocate againt!
    if (balanceToAllocate == null && totalWriteOffAmount != null)
      balanceToAllocate = 0.0;
    if (balanceToAllocate != null)
    {

      if (totalWriteOffAmount != null)
      {
        // take absolute value of writeoff (could be negative)
        double writeOffAndAllocation = Utils.roundDecimalValue(balanceToAllocate + Math.abs(totalWriteOffAmount));

        if (writeOffAndAllocation > debitItem.getBalanceOutstanding())
        {
          // if the the balance entered is above the amount outstanding
          // we need to write off some more
          if (totalWriteOffAmount < 0)
          {
            // the user took off an adjustment. so the first thing we should
            // do is add it back on.
            // if there is still some left over, it becomes an additional
            // writeoff.
            // there will be no suspense in this case.
            newWriteOffAmount = Utils.roundDecimalValue(Math.abs(totalWriteOffAmount)
                + (debitItem.getBalanceOutstanding() - writeOffAndAllocation));
          }
          else
          {
            // the writeoff is positive, so it is cleared.
            newWriteOffAmount = null;
            if(items.size()>0)
              items.get(0).setWriteOffAmount(null);
          }
        }

        // A negative write-off is reset to zero when the payment alone does not exceed the
        // outstanding balance.
        if (newWriteOffAmount != null && balanceToAllocate <= debitItem.getBalanceOutstanding() && newWriteOffAmount < 0)
        {
          // the amount entered is ok, so don't do anything to it.
          newWriteOffAmount = 0.0;
        }
      }

      double balanceOutstandingMinusWriteOff = Utils.toNonNullValue(newWriteOffAmount);

      double medicalAidOutstanding = debitItem.getMedicalAidOutstanding();

      // the MA balance outstanding is amount outstanding less the amount
      // received less the amount written off.
      double medicalAidBalanceOutstanding = -Utils
          .roundDecimalValue(balanceToAllocate - medicalAidOutstanding + balanceOutstandingMinusWriteOff);

      // the balance left after the amount received and the amount written
      // off; a negative value is an overpayment.
      double suspenseBalanceOutstanding = Utils.roundDecimalValue(
          debitItem.getBalanceOutstanding() - (balanceToAllocate + balanceOutstandingMinusWriteOff));

      if (isBalanceToPatient())
      {
        // The 0.001 tolerance absorbs rounding noise in money values.
        if (medicalAidBalanceOutstanding < -0.001)
        {
          // check if there was an over payment for item 1.
          patientAmount = Math.max(debitItem.getPatientOutstanding() - suspenseBalanceOutstanding, medicalAidBalanceOutstanding);
        }
        else
        {
          // The balance goes to the patient for the full amount that was
          // OVERPAID by the MA
          patientAmount = -medicalAidBalanceOutstanding;
        }
        totalSuspenseAmount = null; // no suspense
      }
      else // dont split balances
      {
        if (Math.abs(medicalAidBalanceOutstanding) > 0.001)
        {
          if (medicalAidBalanceOutstanding > 0.0)
          {
            patientAmount = debitItem.getPatientOutstanding();
            medicalAidAmount = Utils.roundDecimalValue(medicalAidOutstanding - suspenseBalanceOutstanding);
            totalSuspenseAmount = null; // no suspense
          }
          else
          {
            patientAmount = 0.0;

            if (suspenseBalanceOutstanding < 0)
            {
              totalSuspenseAmount = Utils.roundDecimalValue(-suspenseBalanceOutstanding);

              patientAmount = debitItem.getPatientOutstanding();
              medicalAidAmount = medicalAidOutstanding + balanceOutstandingMinusWriteOff;
            }
            else
            // no suspense
            {
              patientAmount = debitItem.getPatientOutstanding();
              medicalAidAmount = Utils.roundDecimalValue(
                  balanceToAllocate + balanceOutstandingMinusWriteOff - patientAmount);
              totalSuspenseAmount = null;
            }
          }
        }
        else // no suspense
        {
          patientAmount = debitItem.getPatientOutstanding();
          medicalAidAmount = medicalAidOutstanding - patientAmount;
        }
      }
    }
    else
    // balance to allocate is null.
    {
      medicalAidAmount = Double.NaN;
      patientAmount = Double.NaN;
      totalSuspenseAmount = Double.NaN;
      setBalanceToPatient(true);
    }

    // write off the debt if work manns comp and the practice option set to
    // forgive
    Bill bill = (Bill) debitItem.getDebit();
    // For workman's compensation, unless the practice holds the patient liable, whatever the
    // payment leaves unpaid is written off. For example, outstanding 100 and paid 80 gives a
    // write-off of 20 and a patient amount of 0. If paid 110, the write-off is 0 and the patient
    // amount is 10.
    if (bill.getMedicalAidOption() != null && bill.getMedicalAidOption().isWorkmansComp()
        && Practice.getInstance().patLiableOnAllRemittances() == false)
    {
      // write off the debt if there is sufficient to cover the balance
      // otherwise let some fall on the patient (called short payment)
      // Write off balance of debt unless it falls on the patient (Short
      // Payment)
      if (balanceToAllocate != null)
      {

        newWriteOffAmount = debitItem.getBalanceOutstanding() - balanceToAllocate;
        patientAmount = 0.0;

        // if more than item balance then set writeoffamount to balance
        // and put remainder to patient.
        if (newWriteOffAmount < 0)
        {
          patientAmount = -newWriteOffAmount;
          newWriteOffAmount = 0.0;
        }
        if (items.size() > 0)
        {
          items.get(0).setWriteOffAmount(newWriteOffAmount);
        }
      }
    }

    // Outside workman's compensation, the first item's write-off is replaced only when the new
    // write-off is smaller in size, so the group write-off is always read back from that item.
    if (totalWriteOffAmount != null
        && newWriteOffAmount != null
        && Math.abs(totalWriteOffAmount) - Math.abs(newWriteOffAmount) > 0.0
        && items.size() > 0)
    {
      items.get(0).setWriteOffAmount(newWriteOffAmount);
    }

    totalAmount = balanceToAllocate;
    totalPatientAmount = items.size() == 1 ? getPlAmount(items.get(0)) : patientAmount;
    totalMedicalAidAmount = items.size() == 1 ? getMaAmount(items.get(0)) : medicalAidAmount;
    totalWriteOffAmount = items.size() > 0 ? items.get(0).getWriteOffAmount() : newWriteOffAmount;
  }

  /**
   * An item whose patient outstanding is negative is reallocated first, so a stale overpayment is
   * not reported.
   */
  private double getPlAmount(PaymentBatchItem item)
  {
    if (Utils.toNonNullValue(item.getPatientOutstanding()) < -0.001)
    {
      item.calculateAllocations(item.getAmount());
    }

    return Utils.toNonNullValue(item.getPatientAmount());

  }

  private double getMaAmount(PaymentBatchItem item)
  {
    if (Utils.toNonNullValue(item.getPatientOutstanding()) < -0.001)
    {
      item.calculateAllocations(item.getAmount());
    }

    return Utils.toNonNullValue(item.getMedicalAidAmount());

  }

  /**
   * Items are allocated in order against running balances. Each item reduces what is left for the
   * items after it, so changing the order changes the split.
   */
  private void calculateItemAllocations()
  {
    Double balanceLeft = debitItem.getBalanceOutstanding();
    Double medicalAidLeft = debitItem.getMedicalAidOutstanding();
    Double patientLeft = debitItem.getPatientOutstanding();
    Double suspenseTotal = 0.0;

    for (PaymentBatchItem item : items)
    {
      Double patientAmount = 0.0;
      Double medicalAidAmount = 0.0;
      Double suspenseAmount = item.getSuspenseAmount();
      Double newWriteOffAmount = item.getWriteOffAmount();
      Double balanceToAllocate = item.getAmount();
      DebitItem debitItem = item.getDebitItem();

      // If the balance to allocate is null but there is a writeoff amount
      // then set it to 0 so that it can be used to allocate againt!
      if (balanceToAllocate == null && newWriteOffAmount != null)
        balanceToAllocate = 0.0;
      if (balanceToAllocate != null)
      {

        if (newWriteOffAmount != null)
        {
          // take absolute value of writeoff (could be negative)
          double writeOffAndAllocation = Utils.roundDecimalValue(balanceToAllocate
              + Math.abs(newWriteOffAmount));

          if (writeOffAndAllocation > balanceLeft)
          {
            // if the the balance entered is above the amount outstanding
            // we need to write off some more

            newWriteOffAmount = Utils.roundDecimalValue(Math.abs(newWriteOffAmount)
                + (balanceLeft - writeOffAndAllocation));
          }

          if (newWriteOffAmount != null && balanceToAllocate <= balanceLeft && newWriteOffAmount < 0)
          {
            // the amount entered is ok, so don't do anything to it.
            newWriteOffAmount = 0.0;
          }
        }

        double balanceOutstandingMinusWriteOff = Utils.toNonNullValue(newWriteOffAmount);

        double medicalAidOutstanding = medicalAidLeft;

        // the MA balance outstanding is amount outstanding less the amount
        // received less the amount written off.
        double medicalAidBalanceOutstanding = -Utils
            .roundDecimalValue(balanceToAllocate - medicalAidOutstanding + balanceOutstandingMinusWriteOff);

        // the balance left after the amount received and the amount written
        // off; a negative value is an overpayment.
        double suspenseBalanceOutstanding = Utils.roundDecimalValue(
            balanceLeft - (balanceToAllocate + balanceOutstandingMinusWriteOff));

        if (item.isBalanceToPatient())
        {
          if (medicalAidBalanceOutstanding < -0.001)
          {
            // check if there was an over payment for item 1.
            patientAmount = Math.max(patientLeft - suspenseBalanceOutstanding, medicalAidBalanceOutstanding);
          }
          else
          {
            // The balance goes to the patient for the full amount that was
            // OVERPAID by the MA
            patientAmount = -medicalAidBalanceOutstanding;
          }
          suspenseAmount = null; // no suspense
        }
        else // dont split balances
        {
          if (Math.abs(medicalAidBalanceOutstanding) > 0.001)
          {
            if (medicalAidBalanceOutstanding > 0)
            {
              patientAmount = patientLeft;
              medicalAidAmount = Utils.roundDecimalValue(medicalAidOutstanding - suspenseBalanceOutstanding);
              suspenseAmount = null; // no suspense
            }
            else
            {
              patientAmount = 0.0;

              if (suspenseBalanceOutstanding < 0)
              {
                suspenseAmount = Utils.roundDecimalValue(-suspenseBalanceOutstanding);

                patientAmount = patientLeft;
                medicalAidAmount = medicalAidOutstanding + balanceOutstandingMinusWriteOff;
              }
              else
              // no suspense
              {
                patientAmount = patientLeft;
                medicalAidAmount = Utils.roundDecimalValue(balanceToAllocate
                    + balanceOutstandingMinusWriteOff - patientAmount);
                suspenseAmount = null;
              }
            }
          }
          else // no suspense
          {
            patientAmount = patientLeft;
            medicalAidAmount = medicalAidLeft - patientAmount;
          }
        }
      }
      else
      // balance to allocate is null.
      {
        medicalAidAmount = Double.NaN;
        patientAmount = Double.NaN;
        suspenseAmount = Double.NaN;
        item.setBalanceToPatient(true);
      }

      // write off the debt if work manns comp and the practice option set to
      // forgive
      Bill bill = (Bill) debitItem.getDebit();
      if (bill.getMedicalAidOption() != null && bill.getMedicalAidOption().isWorkmansComp()
          && Practice.getInstance().patLiableOnAllRemittances() == false)
      {
        // write off the debt if there is sufficient to cover the balance
        // otherwise let some fall on the patient (called short payment)
        // Write off balance of debt unless it falls on the patient (Short
        // Payment)
        if (balanceToAllocate != null)
        {

          newWriteOffAmount = balanceLeft - balanceToAllocate;
          patientAmount = 0.0;

          // if more than item balance then set writeoffamount to balance
          // and put remainder to patient.
          if (newWriteOffAmount < 0)
          {
            patientAmount = -newWriteOffAmount;
            newWriteOffAmount = 0.0;
          }
        }
      }

      item.setAmount(balanceToAllocate);
      item.setPatientAmount(patientAmount);
      item.setMedicalAidAmount(medicalAidAmount);
      // Each item keeps only the suspense left after earlier items. For example, a suspense of 30
      // with 10 already assigned gives 20.
      Double newSuspenseAmount = getsuspenseAmount(suspenseTotal, suspenseAmount);
      item.setSuspenseAmount(newSuspenseAmount);

      // Only the first item may carry a write-off.
      if (items.get(0).equals(item) == false)
      {
        item.setWriteOffAmount(null);
      }

      // The item is given the balances as they stood before its own amounts were taken off.
      item.recalculate(balanceLeft, medicalAidLeft, patientLeft);

      medicalAidLeft -= medicalAidAmount;
      patientLeft -= patientAmount;
      balanceLeft -= (balanceToAllocate == null ? 0.0 : balanceToAllocate);

      if (newSuspenseAmount != null)
      {
        suspenseTotal += newSuspenseAmount;
      }
    }
  }

  private Double getsuspenseAmount(Double suspenseTotal, Double suspenseAmount)
  {
    if (Utils.toNonNullValue(suspenseAmount) > 0.0)
    {
      return suspenseAmount - suspenseTotal;
    }
    else
      return null;

  }

  public void setIgnored(boolean isIgnored)
  {
    for (PaymentBatchItem item : items)
    {
      item.setIgnored(isIgnored);
    }
  }

  public void setCustomSplit(Boolean customSplit)
  {
    if(Utils.equals(this.customSplit, customSplit) == false)
    {
      this.customSplit = customSplit;
      for (PaymentBatchItem item : items)
      {
        item.setCustomSplit(customSplit);
      }
    }
  }

  public Boolean isCustomSplit()
  {
    return customSplit == null ? false : customSplit;
  }
}
