package za.co.galdafen.reporting;

/**
 * Running totals of a report line: the amount, its VAT (null when none is known) and the amount
 * paid.
 */
public class Amounts {
	private double amount;
	/**
	 * Boxed so that an unknown VAT (null) can be told apart from a VAT of zero.
	 */
	private Double vat;
	private double paid;

	public double getAmount() {
		return amount;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

	public Double getVat() {
		return vat;
	}

	public void setVat(Double vat) {
		this.vat = vat;
	}

	public double getPaid() {
		return paid;
	}

	public void setPaid(double paid) {
		this.paid = paid;
	}
}
