package za.co.galdafen.datamanager;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import za.co.galdafen.utils.Copyright;
import za.co.galdafen.utils.SQLUtils;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.galdafen.utils.validation.ValidationException;

/**
 * Generates sequential numbers for any given table and key sequence.
 * 
 * The next number generation is done under a table lock
 */
@Copyright("2007 Sample Vendor")
public final class NextNumberGenerator {
	
	/** Logger */
	private static final Logger LOG = Logger.getLogger(NextNumberGenerator.class.getName());
	
	/** Pattern to parse the key sequence into its component parts */
	private static Pattern KEY_PATTERN = Pattern.compile("((\\w{3}\\d{2,3})\\.)?([^#]*?)(#+)([^#]*?)"); //$NON-NLS-1$
	
	/** Pattern to parse the table name into its component parts */ 
	private static Pattern TABLE_PATTERN = Pattern.compile("(.+?\\.)?(.+)"); //$NON-NLS-1$
	
	private NextNumberGenerator(){
	}
	
	/**
	 * Gets the next number for a given type of record.
	 * 
	 * @param tableName the name of the table within which a next number is to be obtained.
	 * @param keySequence the key sequence to use. This is of the form <code>[PreambleConstant.][LiteralText]#...#[LiteralText]</code>. One or more # indicate the sequence length.
	 * @return The next number for this type of sequence.
	 * @throws ValidationException if the key sequence is malformed
	 * @throws SQLException if an SQL error occurs
	 */
	public static String getNextNumber(String tableName, String keySequence) throws ValidationException, SQLException {
		String nextNumber = null;
		
		// For "ABC12.INV####X" the groups are preamble "ABC12", prefix "INV", placeholder "####"
		// and suffix "X"; the preamble needs three word characters and two or three digits.
		Matcher keyMatcher = KEY_PATTERN.matcher(keySequence);
		
		if (!keyMatcher.matches()){
			throw new ValidationException("Invalid Next Number key sequence : " + keySequence); //$NON-NLS-1$
		}
		
		String preamble    = Utils.toNonNullString(keyMatcher.group(2));
		String prefix      = Utils.toNonNullString(keyMatcher.group(3));
		String placeHolder = Utils.toNonNullString(keyMatcher.group(4));
		String suffix      = Utils.toNonNullString(keyMatcher.group(5));

		Matcher tableMatcher = TABLE_PATTERN.matcher(tableName);
		if (!tableMatcher.matches()){
			throw new ValidationException("Invalid Table Name : " + tableName); //$NON-NLS-1$
		}
		
		// A table name without a schema part is qualified as "GALDAFEN." plus the name.
		if (tableMatcher.group(1) == null){
			tableName = "GALDAFEN." + tableName; //$NON-NLS-1$
		}
		
		// The stored key keeps a single "#", so "INV###" and "INV#####" share one counter and
		// differ only in padding.
		String key = prefix + "#" + suffix; //$NON-NLS-1$
		// toNonNullString makes preamble non-null here, so a key always gets the "." part, even
		// when the preamble is empty.
		if (preamble != null){
			key = preamble + '.' + key;
		}

		Connection connection = null;
		
		try {
			// A dedicated repeatable-read connection plus the table lock keeps two callers from
			// reading the same last number.
			connection = ConnectionManager.getInstance().createNonPooledConnection(Connection.TRANSACTION_REPEATABLE_READ);

			String stmt = Strings.formatString("NextNumberGenerator.LockTable", tableName); //$NON-NLS-1$
			ConnectionManager.getInstance().executeCommand(connection, stmt);
			
			stmt = Strings.formatString("NextNumberGenerator.GetLastNumber", tableName, SQLUtils.valueToParam(key) //$NON-NLS-1$
					, SQLUtils.valueToParam(preamble));

			long lastNumber = SQLUtils.fieldToLong(ConnectionManager.getInstance().executeScalar(connection, stmt));
			// Long.MIN_VALUE means no number has been stored yet
			if (lastNumber == Long.MIN_VALUE){
				lastNumber = 0L;
			}
			
			// The width is a minimum: with "###", 7 gives "007", but 1234 prints in full as
			// "1234".
			int fmtWidth = placeHolder.length();
			
			String fmt = "%s%0" + fmtWidth + "d%s";  //$NON-NLS-1$//$NON-NLS-2$
			
			long num = lastNumber + 1L;
			
			nextNumber = String.format(fmt, prefix, num, suffix);
			writeNextNumber(connection, tableName, key, num);
			
			// The rollback in finally comes after the commit, so it only undoes work when an
			// exception skipped the commit.
			connection.commit();
		} finally {
			if (connection != null){
				try {
					connection.rollback();
				} catch (SQLException e) {
					LOG.severe(e.getMessage());
					LogUtils.logException(e);
				}
				
				try {
					connection.close();
					connection = null;
				} catch (SQLException e) {
					LOG.severe(e.getMessage());
					LogUtils.logException(e);
				}
			}
		}
		
		return nextNumber;
	}

	/**
	 * Writes a new known next number into the table, overriding whatever next number was there.
	 */
	private static void writeNextNumber(Connection con, String tableName, String key, long num) throws SQLException, ValidationException {
		// Insert or update is chosen by whether the key row exists; either way the stored value
		// becomes num.
		String stmt = Strings.formatString("NextNumberGenerator.Exist", tableName, SQLUtils.valueToParam(key));
		
		boolean create = !ConnectionManager.getInstance().exists(con, stmt);
		
		String opId = create ? "NextNumberGenerator.Insert" : "NextNumberGenerator.Update"; //$NON-NLS-1$
		stmt = Strings.formatString(opId, tableName, SQLUtils.valueToParam(key), SQLUtils.valueToParam(num));
		
		ConnectionManager.getInstance().executeUpdate(con, stmt);
	}
}
