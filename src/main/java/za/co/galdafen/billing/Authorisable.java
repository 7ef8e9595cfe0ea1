package za.co.galdafen.billing;

/**
 * Something that carries an authorisation number and an amount to authorise.
 */
public interface Authorisable {
	public String getDescription();

	public String getAuthorisationNumber();

	public void setAuthorisationNumber(String auth);

	/**
	 * quantity of items represented to calculate the authorise amount
	 */
	public double getQuantity();

	public double getAuthoriseAmount();
}
