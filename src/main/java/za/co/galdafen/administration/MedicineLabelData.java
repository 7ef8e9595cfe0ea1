/*
 * Holds the values of one printed medicine label as plain bean properties, which the caller sets
 * before printing and reads back through the getters. The text fields start empty rather than
 * null, the expiry date has no default, and the copy count starts at one.
 */
package za.co.galdafen.administration;

import java.util.Date;

/**
 * What one medicine label shows (patient, medicine, three lines of instructions, batch and expiry)
 * and how many copies to print. Label definitions read it as bean properties of the
 * "medicinelabel" attribute.
 */
public class MedicineLabelData {

	/**
	 * Starting empty means a label built without these fields shows blanks rather than null, but a
	 * setter given null stores null.
	 */
	private String patientName = "";
	private String medicineName = "";
	private String instructions1 = "";
	private String instructions2 = "";
	private String instructions3 = "";
	private String batchNumber = "";
	/**
	 * Null until set, and held as a private copy so that later changes to the caller's Date object
	 * leave the label unchanged.
	 */
	private Date expiryDate;
	/**
	 * Defaults to one copy, and the setter stores any int without a range check.
	 */
	private int noOfLabelsToPrint = 1;

	public String getPatientName() {
		return patientName;
	}

	public void setPatientName(String patientName) {
		this.patientName = patientName;
	}

	public String getMedicineName() {
		return medicineName;
	}

	public void setMedicineName(String medicineName) {
		this.medicineName = medicineName;
	}

	public String getInstructions1() {
		return instructions1;
	}

	public void setInstructions1(String instructions1) {
		this.instructions1 = instructions1;
	}

	public String getInstructions2() {
		return instructions2;
	}

	public void setInstructions2(String instructions2) {
		this.instructions2 = instructions2;
	}

	public String getInstructions3() {
		return instructions3;
	}

	public void setInstructions3(String instructions3) {
		this.instructions3 = instructions3;
	}

	public String getBatchNumber() {
		return batchNumber;
	}

	public void setBatchNumber(String batchNumber) {
		this.batchNumber = batchNumber;
	}

	public Date getExpiryDate() {
		// Hands out a fresh copy, so changing the returned Date cannot alter the stored expiry,
		// and null stays null.
		return expiryDate == null ? null : new Date(expiryDate.getTime());
	}

	public void setExpiryDate(Date expiryDate) {
		this.expiryDate = expiryDate == null ? null : new Date(expiryDate.getTime());
	}

	public int getNoOfLabelsToPrint() {
		return noOfLabelsToPrint;
	}

	public void setNoOfLabelsToPrint(int noOfLabelsToPrint) {
		this.noOfLabelsToPrint = noOfLabelsToPrint;
	}
}
