package za.co.galdafen.patient;

/**
 * A patient's place on a medical aid membership, with the dependant number the scheme gave.
 */
public class Dependant {

	/**
	 * The number is never null: setNumber turns null into an empty string, and the field starts
	 * empty.
	 */
	private String number = "";
	private Patient patient;

	public Dependant() {
	}

	public Dependant(Patient patient) {
		this.patient = patient;
	}

	public Dependant(String number, Patient patient) {
		setNumber(number);
		this.patient = patient;
	}

	public String getNumber() {
		return number;
	}

	/** A null number is kept as an empty one. */
	public void setNumber(String number) {
		this.number = number == null ? "" : number;
	}

	public Patient getPatient() {
		return patient;
	}

	public void setPatient(Patient patient) {
		this.patient = patient;
	}

	@Override
	public String toString() {
		// Without a patient the text is the number and a trailing space, for example "01 ".
		return number + " " + (patient == null ? "" : patient.getDisplayName());
	}
}
