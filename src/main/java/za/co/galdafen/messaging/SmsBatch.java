/*
 * Keeps one SMS text together with the accounts it goes to, and stores and reloads it through
 * named SQL commands run by CacheManager. A batch built with the public constructor is stored by
 * write, which inserts the batch row and then one row for each account under the returned key.
 * Batches loaded by getSMSBatch or getUnsentSMSBatches have their fields read from a result row in
 * a fixed column order. A second query then reloads their accounts. update and remove act on the
 * stored id, so both assume the batch has already been written or loaded.
 */
package za.co.galdafen.messaging;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import za.co.galdafen.account.Account;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.data.Strings;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.utils.SQLUtils;

public class SmsBatch {

	/**
	 * Status codes read back from the stored row; getStatusMessage maps these three to the labels
	 * below and any other value to "UNKNOWN".
	 */
	public static final int STATUS_UNSENT = -1;
	public static final int STATUS_QUEUED = 0;
	public static final int STATUS_SENT = 1;

	public static final String MESSAGE_STATUS_UNSENT = "Unsent";
	public static final String MESSAGE_STATUS_QUEUED = "Queued";
	public static final String MESSAGE_STATUS_SENT = "Sent";

	/**
	 * Long.MIN_VALUE marks a batch with no stored row yet; write only inserts while id still holds
	 * it, so a second write after a successful insert does nothing.
	 */
	private long id = Long.MIN_VALUE;
	private List<Account> accounts = new ArrayList<Account>();
	private String message;
	private long practiceId;
	private Date batchDate;
	private int status;
	private String dataset;
	private String eventType;

	public SmsBatch(Long invoiceRunId, String invoiceTemplate, String message,
			Account[] accounts) {
		this.message = message;
		// The practice comes from the current Practice singleton, not from a parameter, and the
		// dataset is the server number from CacheManager.
		practiceId = Practice.getInstance().getId();
		this.accounts = Arrays.asList(accounts);
		this.dataset = CacheManager.getServerNumber();
	}

	/**
	 * Used by the two static loaders, which fill the fields through readFromArray.
	 */
	private SmsBatch() {

	}

	public void write(Connection connection) {
		if (this.id == Long.MIN_VALUE) {
			Object result = CacheManager.executeCommand(connection, Strings
					.formatString("SMSBatch.Insert",
							SQLUtils.valueToParam(message),
							SQLUtils.valueToParam(new Date().getTime()),
							SQLUtils.valueToParam(practiceId),
							SQLUtils.valueToParam(dataset)));
			// When the insert yields no key, id keeps the sentinel and no account rows are
			// written, so a later call to write tries the whole insert again.
			if (result != null) {
				this.id = SQLUtils.fieldToLong(result);

				for (Account account : accounts) {
					// Each account row links the new batch id to the account number, with false as
					// the third value.
					CacheManager.executeCommand(
							connection,
							Strings.formatString("SMSBatchAccount.Insert",
									SQLUtils.valueToParam(this.id),
									SQLUtils.valueToParam(account.getNumber()),
									SQLUtils.valueToParam(false)));
				}
			}
		}
	}

	public void update(int i, Connection connection) {
		// Sends i with this batch's id to the SMSBatch.Update command; the in-memory status field
		// is left unchanged, so getStatus keeps the old value until the batch is reloaded.
		CacheManager.executeCommand(connection, Strings.formatString(
				"SMSBatch.Update", SQLUtils.valueToParam(i),
				SQLUtils.valueToParam(this.id)));

	}

	public int getBatchSize() {
		return this.accounts.size();
	}

	public long getId() {
		return this.id;
	}

	public Account[] getAccounts() {
		return this.accounts.toArray(new Account[this.accounts.size()]);
	}

	public void addAccount(Account account) {
		this.accounts.add(account);
	}

	public String getMessage() {
		return message;
	}

	public long getPracticeId() {
		return practiceId;
	}

	public Date getBatchDate() {
		return batchDate;
	}

	public int getBatchCount() {
		return accounts.size();
	}

	private void readFromArray(Object[] fields, Connection connection) {
		// Columns must arrive in this order: id, message, date as epoch milliseconds, practice id,
		// dataset, status.
		int i = 0;
		id = SQLUtils.fieldToLong(fields[i++]);
		message = SQLUtils.fieldToString(fields[i++]);
		batchDate = new Date(SQLUtils.fieldToLong(fields[i++]));
		practiceId = SQLUtils.fieldToLong(fields[i++]);
		dataset = SQLUtils.fieldToString(fields[i++]);
		status = SQLUtils.fieldToInt(fields[i++]);
		// Accounts are loaded last because their query is keyed on the id set above.
		createAccounts(connection);
	}

	private void createAccounts(Connection connection) {
		Object[][] result = CacheManager.executeQuery(connection,
				Strings.formatString("SMSBatch.Accounts.Get", this.id));
		if (result != null && result.length > 0) {
			for (Object[] row : result) {
				// Column 1 of each row holds the account id passed to Account.getAccount.
				this
						.addAccount(Account.getAccount(SQLUtils
								.fieldToLong(row[1])));
			}
		}
	}

	public static SmsBatch getSMSBatch(long id, Connection connection) {
		SmsBatch result = null;
		Object[][] batches = CacheManager.executeQuery(connection, Strings
				.formatString("SMSBatch.Get", id));
		// Returns null when no row matches; if several rows come back, only the first is used.
		if (batches != null && batches.length > 0) {
			result = new SmsBatch();
			result.readFromArray(batches[0], connection);
		}
		return result;
	}

	public void remove(Connection connection) {
		CacheManager.executeCommand(connection, Strings.formatString(
				"SMSBatch.Remove", this.id));
	}

	public static SmsBatch[] getUnsentSMSBatches(Connection connection) {
		SmsBatch[] result = null;
		Object[][] data = CacheManager.executeQuery(connection, Strings
				.getString("SMSBatch.GetUnsent"));
		// Each unsent row becomes one batch, and each batch runs its own accounts query while
		// loading.
		result = new SmsBatch[data.length];
		for (int i = 0; i < data.length; i++) {
			result[i] = new SmsBatch();
			result[i].readFromArray(data[i], connection);
		}
		return result;
	}

	public int getStatus() {
		return this.status;
	}

	public String getStatusMessage() {
		switch (this.status) {
		case STATUS_UNSENT:
			return MESSAGE_STATUS_UNSENT;
		case STATUS_QUEUED:
			return MESSAGE_STATUS_QUEUED;
		case STATUS_SENT:
			return MESSAGE_STATUS_SENT;
		default:
			return "UNKNOWN";

		}
	}

	public String getDataset() {
		return this.dataset;
	}

	public String getEventType() {
		return eventType;
	}
}
