/*
 * A contract for extra bill details of one kind, named by one of the type constants. It exposes
 * the patient's name and date of birth, writes through a JDBC connection and copies itself onto
 * another bill.
 */
package za.co.galdafen.billing;

import java.io.IOException;
import java.sql.Connection;
import java.util.Date;

import za.co.galdafen.utils.validation.ValidationException;

public interface AdditionalBillDetails {
	public static final int DETAIL_TYPE_WCA = 0;
	public static final int DETAIL_TYPE_INSURANCE = 1;
	public static final int DETAIL_TYPE_COMPANY = 2;
	public static final int DETAIL_TYPE_RAF = 3;

	public int getBillDetailType();

	public String getPatientName();

	public Date getPatientDOB();

	public void write(Connection con) throws ValidationException, IOException;

	public AdditionalBillDetails copyTo(Bill bill);
}
