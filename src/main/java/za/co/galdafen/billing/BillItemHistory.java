/*
 * Loads the audit history of one bill item. A prepared named query is bound with the item's bill
 * number and item number, each result row is mapped onto a new instance, and the user behind each
 * entry is resolved as the row is read.
 */
package za.co.galdafen.billing;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Date;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.data.Strings;
import za.co.galdafen.practice.User;
import za.co.galdafen.utils.SQLUtils;

/**
 * Represents a history entry of a Bill Item
 */
public class BillItemHistory {
	/**
	 * Filled only by readFromArray, in declaration order, from row columns 1 to 19.
	 */
	private String event;
	private String description;
	private String refNo;
	private String src;
	private String srcRef;
	private String srcId;
	private String allocId;
	private long userId;
	private Date auditTs;
	private String action;
	private String refType;
	private String refId;
	private double amount;
	private double maAmount;
	private double oldMaAmount;
	private double newMaAmount;
	private double plAmount;
	private double oldPlAmount;
	private double newPlAmount;
	
	/**
	 * Set by readFromArray; it stays null on an instance that was never read.
	 */
	private User user;

	/**
	 * Gets the bill history of a bill item object
	 * @param connection the connection to use
	 * @param item the bill item object
	 * @return the BillItemHistory objects
	 */
	public static BillItemHistory[] getBillItemHistory(Connection connection, BillItem item) {
		try {
			PreparedStatement s = connection.prepareStatement(Strings.getString("BillItem.GetHistory"));
			// The query text has four placeholders, bound as two identical pairs of bill number
			// and item number.
			s.setLong(1, item.billNo);
			s.setInt(2, item.getItemNo());
			s.setLong(3, item.billNo);
			s.setInt(4, item.getItemNo());
			Object[][] data = CacheManager.executePreparedQuery(s);
			// Each row becomes one entry in row order, so an empty result gives an empty array,
			// not null.
			BillItemHistory[] history = new BillItemHistory[data.length];
			for(int i = 0; i < history.length; i++) {
				history[i] = new BillItemHistory();
				history[i].readFromArray(data[i]);
			}
			return history;
		} catch (SQLException e) {
			throw new CacheException(e);
		}
	}

	private void readFromArray(Object[] f) {
		// Column 0 is skipped. Columns 1 to 19 map to the fields in order, so f[1] is event, f[8]
		// is userId and f[19] is newPlAmount. A row with fewer than 20 columns throws
		// ArrayIndexOutOfBoundsException.
		int i = 1;
		event		   = SQLUtils.fieldToString(f[i++]);
		description	   = SQLUtils.fieldToString(f[i++]);
		refNo 		   = SQLUtils.fieldToString(f[i++]);
		src			   = SQLUtils.fieldToString(f[i++]);
		srcRef		   = SQLUtils.fieldToString(f[i++]);
		srcId		   = SQLUtils.fieldToString(f[i++]);
		allocId		   = SQLUtils.fieldToString(f[i++]);
		userId		   = SQLUtils.fieldToLong(f[i++]);
		auditTs 	   = SQLUtils.fieldToDate(f[i++]);
		action		   = SQLUtils.fieldToString(f[i++]);
		refType 	   = SQLUtils.fieldToString(f[i++]);
		refId		   = SQLUtils.fieldToString(f[i++]);
		amount		   = SQLUtils.fieldToDouble(f[i++]);
		maAmount	   = SQLUtils.fieldToDouble(f[i++]);
		oldMaAmount	   = SQLUtils.fieldToDouble(f[i++]);
		newMaAmount	   = SQLUtils.fieldToDouble(f[i++]);
		plAmount	   = SQLUtils.fieldToDouble(f[i++]);
		oldPlAmount	   = SQLUtils.fieldToDouble(f[i++]);
		newPlAmount	   = SQLUtils.fieldToDouble(f[i++]);
		// A userId of -1 means no lookup is made; a fresh User with the name SYSTEM stands in for
		// it.
		if(userId == -1L) {
			user = new User();
			user.setUserName("SYSTEM");
		}
		else {
			// Each row with any other user id makes its own User.getUser call.
			user = User.getUser(userId);
		}
	}
	
	public String getEvent() {
		return this.event;
	}
	
	public String getDescription() {
		return this.description;
	}
	
	public String getRefNo() {
		return this.refNo;
	}
	
	public String getSrc() {
		return this.src;
	}
	
	public String getSrcRef() {
		return this.srcRef;
	}
	
	public String getSrcId() {
		return this.srcId;
	}
	
	public String getAllocId() {
		return this.allocId;
	}
	
	public long getUserId() {
		return this.userId;
	}
	
	public Date getAuditTs() {
		return this.auditTs;
	}
	
	public String getAction() {
		return this.action;
	}
	
	public String getRefType() {
		return this.refType;
	}

	public String getRefId() {
		return this.refId;
	}
	
	public double getAmount() {
		return this.amount;
	}

	public double getMaAmount() {
		return this.maAmount;
	}
	
	public double getOldMaAmount() {
		return this.oldMaAmount;
	}
	
	public double getNewMaAmount() {
		return this.newMaAmount;
	}

	public double getPlAmount() {
		return this.plAmount;
	}
	
	public double getOldPlAmount() {
		return this.oldPlAmount;
	}
	
	public double getNewPlAmount() {
		return this.newPlAmount;
	}

	public String getUserName() {
		// When no user was resolved this returns null; otherwise it returns the display name,
		// which for a system entry comes from the SYSTEM user name.
		if(this.user == null) {
			return null;
		}
		else {
			return this.user.getDisplayName();
		}
	}

	@Override
	public String toString() {
		// Lists every field except allocId and the resolved user.
		return "BillItemHistory [event=" + event + ", description=" + description + ", refNo=" + refNo + ", src=" + src + ", srcRef=" + srcRef + ", srcId=" + srcId + ", userId=" + userId + ", auditTs=" + auditTs
				+ ", action=" + action + ", refType=" + refType + ", refId=" + refId + ", amount=" + amount + ", maAmount=" + maAmount + ", oldMaAmount=" + oldMaAmount + ", newMaAmount=" + newMaAmount + ", plAmount="
				+ plAmount + ", oldPlAmount=" + oldPlAmount + ", newPlAmount=" + newPlAmount + "]";
	}

}
