/*
 * Holds one reversal row for a claim: claim id, status, reversal date and user. Instances come
 * either from the public constructor followed by write, or from getUnreversedClaims, which runs a
 * named query scoped to the current practice and fills each object through readFromArray. write
 * decides between an update and an insert by first checking whether a row exists for the claim id.
 * getClaim and getMedicalAidClaim look the claim up again by id; on a cache error they log it and
 * return null.
 */
package za.co.galdafen.claims;

import java.io.IOException;
import java.sql.Connection;
import java.util.Date;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.data.Strings;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.practice.User;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;

/**
 * Represents the reversal of a claim.
 */
public class Reversal {

	protected long claimId;
	protected int status;
	protected Date reversalDate;
	protected User user;

	protected Reversal() {
		super();
	}

	public Reversal(long claimId, int status) {
		super();
		this.claimId = claimId;
		this.status = status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	/**
	 * @deprecated use {@link #write(Connection)}
	 * @throws CacheException
	 * @throws IOException
	 */
	@Deprecated
	public void write() throws CacheException, IOException {
		Connection connection = CacheManager.getConnection();
		write(connection);
	}

	public void write(Connection connection) throws IOException {
		// The Reversal.Exists query is keyed on claimId alone, so there is at most one insert per
		// claim; later writes for the same claim take the update template.
		String insertName = (CacheManager.exists(connection, Strings
				.formatString("Reversal.Exists", SQLUtils
						.valueToParam(this.claimId))) ? "Reversal.Update"
				: "Reversal.Insert");
		// Both templates receive the same four parameters in this order: claim id, status, the
		// current time and the current user's id. The reversalDate and user fields are never
		// written; the stored date is the moment of the write.
		String insertQuery = Strings.formatString(insertName, SQLUtils
				.valueToParam(this.claimId), SQLUtils.valueToParam(this.status),
				SQLUtils.valueToParam(new Date()), SQLUtils
						.valueToParam(User.getCurrentUser().getId()));
		CacheManager.executeCommand(connection, insertQuery);
	}

	public static Reversal[] getUnreversedClaims() throws CacheException {
		Object[][] data = CacheManager.executeQuery(Strings.formatString(
				"Reversal.GetUnreversedClaims", SQLUtils
						.valueToParam(Practice.getInstance().getId())));
		Reversal[] reversals = new Reversal[data.length];
		for (int rowIter = 0; rowIter < data.length; rowIter++) {
			reversals[rowIter] = new Reversal();
			reversals[rowIter].readFromArray(data[rowIter]);
		}
		return reversals;
	}

	/**
	 * Columns are read by position in the order claim id, status, date, user id, so the query
	 * behind getUnreversedClaims must return them in that order.
	 */
	public void readFromArray(Object[] data) {
		int col = 0;
		this.claimId = SQLUtils.fieldToLong(data[col++]);
		this.status = SQLUtils.fieldToInt(data[col++]);
		this.reversalDate = SQLUtils.fieldToDate(data[col++]);
		this.user = User.getUser(SQLUtils.fieldToInt(data[col++]));
	}

	public Claim getClaim() {
		try {
			return Claim.getClaim(claimId);
		} catch (CacheException e) {
			LogUtils.logException(e);
			return null;
		}
	}

	public MedicalAidClaim getMedicalAidClaim() {
		try {
			// Goes from the claim to its bill and returns whatever claim the bill reports as its
			// current medical aid claim, not the claim looked up by claimId.
			return Claim.getClaim(claimId).getBill().getCurrentMedicalAidClaim();
		} catch (CacheException e) {
			LogUtils.logException(e);
			return null;
		}
	}
	
	/**
	 * @return the reversalDate
	 * @uml.property name="reversalDate"
	 */
	public Date getReversalDate() {
		return Utils.cloneDate(reversalDate);
	}

	/**
	 * @return the status
	 * @uml.property name="status"
	 */
	public int getStatus() {
		return status;
	}

}
