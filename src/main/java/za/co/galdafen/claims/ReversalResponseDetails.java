/*
 * Decodes a claim reversal response from a binary stream and persists its messages.
 * MedicalAidClaim.updateFromReversalDetails reads getStatus: initial result and confirmed mark the
 * claim reversed. It then calls writeMessages to store the text lines. readFromStream must run
 * before the getters or writeMessages return anything meaningful; otherwise the fields keep their
 * defaults.
 */
package za.co.galdafen.claims;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.data.Strings;
import za.co.galdafen.utils.Utils;

public class ReversalResponseDetails {

	public static final int STATUS_UNKNOWN = 0;
	public static final int STATUS_SENT_TO_SWITCH = 1;
	public static final int STATUS_INITIAL_RESULT = 2;
	public static final int STATUS_CONFIRMED = 3;
	public static final int STATUS_REJECTED = -1;

	private int status;
	private String statusText;
	private long claimNo;
	private String funderRef;
	private String switchRef;
	private Date responseDate;
	private ArrayList<String> messages = new ArrayList<String>();

	public String[] getMessages() {
		String[] messagesArr = new String[messages.size()];
		messages.toArray(messagesArr);
		return messagesArr;
	}

	/**
	 * The wire order is fixed: long claim number, int status, UTF status text, long date, UTF
	 * funder reference, UTF switch reference, int message count, then that many UTF messages.
	 * Messages are appended to the existing list, so reading twice into one object accumulates
	 * both sets; a count of zero or less reads no messages.
	 */
	public void readFromStream(InputStream input) throws IOException {
		DataInputStream in = null;
		if (input instanceof DataInputStream) {

			in = (DataInputStream) input;

		} else {

			in = new DataInputStream(input);
		}

		this.claimNo = in.readLong();

		this.status = in.readInt();
		this.statusText = in.readUTF();
		// The long is taken as milliseconds since the epoch, as java.util.Date expects.
		this.responseDate = new Date(in.readLong());
		this.funderRef = in.readUTF();
		this.switchRef = in.readUTF();
		int numMsg = in.readInt();
		for (int msgIter = 0; msgIter < numMsg; msgIter++) {
			messages.add(in.readUTF());
		}

	}

	/**
	 * @return the claimNo
	 * @uml.property name="claimNo"
	 */
	public long getClaimNo() {
		return claimNo;
	}

	/**
	 * @return the funderRef
	 * @uml.property name="funderRef"
	 */
	public String getFunderRef() {
		return funderRef;
	}

	/**
	 * @return the responseDate
	 * @uml.property name="responseDate"
	 */
	public Date getResponseDate() {
		return Utils.cloneDate(responseDate);
	}

	/**
	 * @return the status
	 * @uml.property name="status"
	 */
	public int getStatus() {
		return status;
	}

	/**
	 * @return the statusText
	 * @uml.property name="statusText"
	 */
	public String getStatusText() {
		return statusText;
	}

	/**
	 * @return the switchRef
	 * @uml.property name="switchRef"
	 */
	public String getSwitchRef() {
		return switchRef;
	}

	public void writeMessages(Connection connection) throws CacheException {
		// Positions are claim number, response date, the literal NULL, and a message slot; only
		// index 3 changes per insert.
		Object[] params = { SQLUtils.valueToParam(this.claimNo),
				SQLUtils.valueToParam(this.responseDate), "NULL", null };

		// The extra two slots hold the header and footer lines added around the received messages.
		ArrayList<String> msgList = new ArrayList<String>(
				(messages == null) ? 0 : messages.size() + 2);
		if (messages != null) {
			// Each batch is framed by a header carrying the response date, the received messages,
			// and a footer with the status description.
			msgList.add("Claim Reversal response received on "
					+ this.getResponseDate());
			msgList.addAll(messages);
			msgList.add("Status of electronic Reversal : "
					+ this.getStatusDescription());
		}
		for (String messageStr : msgList) {
			// Each entry is split on newlines and every non-empty line becomes its own row; for
			// example "A\n\nB" inserts two rows, A and B. This local array shadows the messages
			// field.
			String[] messages = messageStr.split("\n");
			// Write this message out
			for (int msgIter = 0; msgIter < messages.length; msgIter++) {
				if (messages[msgIter].length() > 0) {
					params[3] = SQLUtils.valueToParam(messages[msgIter]);
					CacheManager.executeCommand(connection, Strings
							.formatString("ClaimResponseDetails.InsertMessage",
									params));
				}
			}
		}

	}

	public String getStatusDescription() {
		return getStatusDescription(status);
	}

	/**
	 * Codes outside the four listed, including STATUS_UNKNOWN, fall through to "UNKNOWN".
	 */
	public final static String getStatusDescription(int status) {
		String statusDescription = "UNKNOWN";

		switch (status) {
		case STATUS_REJECTED:
			statusDescription = "REJECTED";
			break;
		case STATUS_SENT_TO_SWITCH:
			statusDescription = "SENT TO SWITCH";
			break;
		case STATUS_INITIAL_RESULT:
			statusDescription = "INITIAL RESPONSE RECEIVED";
			break;
		case STATUS_CONFIRMED:
			statusDescription = "CLAIM REVERSAL CONFIRMED";
			break;
		}

		return statusDescription;
	}
}
