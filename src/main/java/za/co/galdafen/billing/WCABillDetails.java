package za.co.galdafen.billing;

import java.io.IOException;
import java.sql.Connection;
import java.util.Date;

import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.data.Strings;
import za.co.galdafen.utils.validation.ValidationException;

/**
 * The additional details linking a WCA bill to a workman comp claim.
 */
public class WCABillDetails implements AdditionalBillDetails {

	private Bill					bill;
	private WorkmansCompAClaim	claim;

	/**
	 * Create a new instance of this class.
	 *
	 * @param claim claim linked to this bill
	 */
	public WCABillDetails(Bill bill, WorkmansCompAClaim claim) {
		this.bill = bill;
		this.claim = claim;
	}

	@Override
	public int getBillDetailType() {
		return DETAIL_TYPE_WCA;
	}

	@Override
	public String getPatientName() {
		return bill != null && bill.getPatient() != null? bill.getPatient().getDisplayName() : null;
	}

	@Deprecated
	public void write() throws ValidationException, IOException {
		write(CacheManager.getConnection());
	}

	@Override
	public void write(Connection con) throws ValidationException, IOException {
		// A negative bill number means the bill has not been saved, and the link needs its number.
		if(bill.getBillNumber() >= 0) {
			// The employer and claim are written first so the claim ID exists before the link row
			// uses it.
			if(claim.getEmployer() != null) {
				claim.getEmployer().write(con);
			}
			claim.write(con);

			// Delete the existing link then re-add
			CacheManager.executeCommand(con, Strings.formatString("WCABillDetails.Delete",
					SQLUtils.valueToParam(Long.valueOf(bill.getBillNumber()))));

			CacheManager.executeCommand(con, Strings.formatString("WCABillDetails.Insert",
												SQLUtils.valueToParam(Long.valueOf(bill.getBillNumber())),
												SQLUtils.valueToParam(Long.valueOf(claim.getClaimId()))));
		} else {
			throw new ValidationException("Bill must be written before the WCA Details can be written.");
		}
	}

	/**
	 * Create an instance of a <code>WCABillDetails</code> object for the
	 * bill.  The details are retrieved from the database; if no linked claim
	 * is found then <code>null</code> will be returned.
	 *
	 * @param bill the bill to which the details are linked
	 * @return the instance of the bill details or <code>null</code>
	 * @throws IOException if there is any error
	 */
	public final static WCABillDetails getWCABillDetails(Bill bill) throws IOException {
		WCABillDetails ret = null;

		Object data = CacheManager.executeScalar(Strings.formatString("WCABillDetails.GetClaimId",
																	  SQLUtils.valueToParam(Long.valueOf(bill.getBillNumber()))));
		if(data != null) {
			// A stored claim ID with no matching claim gives null, the same as having no link.
			WorkmansCompAClaim claim = WorkmansCompAClaim.getWorkmansCompAClaim(SQLUtils.fieldToLong(data));
			if(claim != null) {
				ret = new WCABillDetails(bill, claim);
			}
		}
		return ret;
	}

	public Bill getBill() {
		return bill;
	}

	public WorkmansCompAClaim getClaim() {
		return claim;
	}

	@Override
	public boolean equals(Object obj) {
		// Two details are equal only when both have a claim and those claims are equal; a null
		// claim never equals anything, even itself through this path.
		if(obj != null && obj instanceof WCABillDetails) {
			WCABillDetails wcad = (WCABillDetails)obj;

			if(claim != null && wcad.claim != null) {
				return claim.equals(wcad.claim);
			}
		}

		return false;
	}

	@Override
	public int hashCode() {
		if(claim == null) {
			// Without a claim the identity hash is used, matching that such objects equal only
			// themselves.
			return super.hashCode();
		}

		return 2 + claim.hashCode();
	}

	@Override
	public Date getPatientDOB() {
		return bill != null && bill.getPatient() != null? bill.getPatient().getDateOfBirth() : null;
	}

	@Override
	public AdditionalBillDetails copyTo(Bill bill) {
		// The copy shares the same claim object with the new bill.
		return new WCABillDetails(bill, getClaim());
	}
}
