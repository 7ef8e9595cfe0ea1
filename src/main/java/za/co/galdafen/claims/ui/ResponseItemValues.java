/*
 * Pairs one bill item with the matching line of a claim response and works out the benefit,
 * patient and medical aid figures shown for it. Code, description, quantity and charge come
 * straight from the bill item. Benefit, status and message are null when there is no response
 * line. The outstanding fields keep zero, and patientAmount keeps NaN, until recalculate runs, so
 * call it after setAmount for the split to use the new amount.
 */
package za.co.galdafen.claims.ui;

import java.sql.SQLException;

import za.co.galdafen.billing.BillItem;
import za.co.galdafen.claims.ClaimResponseDetails;
import za.co.galdafen.utils.Utils;

public final class ResponseItemValues {
  private BillItem billItem;
  private ClaimResponseDetails.LineItemDetails response;
  private double amount = 0.0;
  private double patientAmount = Double.NaN;
  private double patientOutstanding;
  private double amountOutstanding;
  private double medicalAidOutstanding;
  private String messages;

  public ResponseItemValues(BillItem billItem, ClaimResponseDetails.LineItemDetails response) {
    this.billItem = billItem;
    this.response = response;
  }

  public String getCode() {
    return this.billItem.getCode();
  }

  public String getDescription() {
    return this.billItem.getDescription();
  }

  public double getQuantity() {
    return this.billItem.getQuantity();
  }

  public Double getBenefitAmount() {
    return this.response == null ? null : Double.valueOf(this.amount);
  }

  public Integer getStatus() {
    return this.response == null ? null : Integer.valueOf(this.response.getStatus());
  }

  public String getMessage() {
    return this.response == null ? null : getMessages();
  }

  /**
   * Builds the joined text once and caches it. Each message gets a leading space and a newline
   * separates messages, so messages A and B give " A\n B". The caller must check response for null
   * first, as getMessage does.
   */
  private String getMessages() {
    if (this.messages == null) {
      StringBuilder b = new StringBuilder();
      for (String m : this.response.getMessages()) {
        if (b.length() > 0) {
          b.append("\n");
        }
        b.append(" " + m);
      }
      this.messages = b.toString();
    }
    return this.messages;
  }

  public Double getCharged() {
    return this.billItem.getAmount();
  }

  public Object getOutstanding() {
    return Double.valueOf(this.amountOutstanding);
  }

  public double getAmount() {
    return this.amount;
  }

  public Double getPatientDue() {
    return Double.valueOf(this.patientOutstanding);
  }

  public void recalculate() throws SQLException {
    double amount = Utils.toNonNullValue(this.amount);
    // The payment totals hold the medical aid amount as a negative, so it is negated here. Any
    // non-zero result turns off the adjustment below.
    double payments = Utils.roundDecimalValue(-(this.billItem.getPaymentTotals()).medicalAidAmount);
    double liability = Utils.toNonNullValue(amount);

    double amountDue = this.billItem.getMedicalAidContribution();
    double outstanding = this.billItem.getBalanceOutstanding();
    double medAidOutstanding = this.billItem.getMedicalAidOutstanding();
    double patientDue = this.billItem.getPatientOutstanding();

    // Once medical aid payments exist, the split is left unadjusted
    double adjustment = payments == 0.0
        ? Utils.roundDecimalValue(liability - Math.min(Math.min(amountDue, outstanding), payments + medAidOutstanding))
        : 0.0;

    // Example: amount 80, contribution 100, balance 120, medical aid outstanding 100 and no
    // payments give a minimum of 100 and an adjustment of -20. That makes patientAmount 20 and
    // medical aid outstanding 80, and patient outstanding grows by 20.
    this.patientAmount = Utils.roundDecimalValue(-adjustment);
    // Clamped at zero, so an adjustment larger than the medical aid outstanding never shows a
    // negative figure.
    this.medicalAidOutstanding = Math.max(0.0, Utils.roundDecimalValue(this.billItem.getMedicalAidOutstanding() + adjustment));

    this.amountOutstanding = outstanding;

    this.patientOutstanding = Utils.roundDecimalValue(patientDue - adjustment);
  }

  void setAmount(double amount) {
    this.amount = amount;
  }

  public double getPatientAmount() {
    return this.patientAmount;
  }

  void setBillItem(BillItem billItem) {
    this.billItem = billItem;
  }

  public BillItem getBillItem() {
    return this.billItem;
  }

  ClaimResponseDetails.LineItemDetails getResponse() {
    return this.response;
  }

  public double getMedicalAidOutstanding() {
    return this.medicalAidOutstanding;
  }
}
