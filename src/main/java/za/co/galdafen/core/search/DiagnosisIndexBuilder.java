/*
 * Rebuilds the diagnosis word index from scratch. It deletes the existing rows and runs a search
 * query, both loaded from the Strings resource. For each result row it splits the third and fourth
 * columns into distinct words and writes one DIAG_ALIAS row per word, keyed by the row's first two
 * columns. Progress goes to the inherited listeners: 1 and 5 up front, then a per-row share up to
 * 95, or 90 when remote. Inserts run with autocommit off, and the connection's previous setting is
 * restored in finally.
 */
package za.co.galdafen.core.search;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Set;

import za.co.galdafen.core.data.Strings;
import za.co.galdafen.utils.SQLUtils;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;

public final class DiagnosisIndexBuilder extends IndexBuilder {

    @Override
    public String getExtraInformation() {
        return "This may take several minutes";
    }

    @Override
    public String getDescription() {
        return "Rebuild Diagnosis Lookup";
    }

    @Override
    public void execute(Statement stmt, boolean remote) throws SQLException {
        fireProgressUpdated(1.0, "Delete from Table");
        stmt.executeUpdate(Strings.getString("DiagnosisIndexBuilder.Delete"));
        fireProgressUpdated(5.0, "Searching for Diagnoses");
        Object[][] data = SQLUtils.resultToArray(stmt.executeQuery(Strings.getString("DiagnosisIndexBuilder.Search")));

        // Each row is worth maxPercent divided by the row count. With 200 rows and remote set,
        // that is 90 / 200 = 0.45, so row 100 reports 5 + 45 = 50. With zero rows the quotient is
        // infinity, but the loop never uses it.
        double maxPercent = (remote) ? 90 : 95;
        double progress = maxPercent / data.length;

        // Holds the previous row's first column, so a progress event fires once per run of
        // consecutive rows with the same name rather than once per row.
        String lastName = null;
        Set<String> wordSet = new HashSet<String>(25);

        PreparedStatement writer = null;
        Connection con = stmt.getConnection();
        boolean autocommit = con.getAutoCommit();
        con.setAutoCommit(false);
        try {
            writer = con.prepareStatement("INSERT INTO DIAG_ALIAS (WORD, CODE, SUBCODE) VALUES(?,?,?)");
            for (int row = 0; row < data.length; row++) {
                // The batch and the word set are reset for every row, so each executeBatch sends
                // only that row's words.
                writer.clearBatch();
                wordSet.clear();

                String longName = SQLUtils.fieldToString(data[row][0]);
                String code = SQLUtils.fieldToString(data[row][1]);

                if (!longName.equals(lastName)) {
                    fireProgressUpdated(5 + (progress * row), "Adding key words for " + longName + " : " + data[row][3]);
                    lastName = longName;
                }

                // Add description for alias indexing as well
                Utils.getWords((String) data[row][2], wordSet);
                // Both text columns feed the same set, so a word found in both is inserted only
                // once for the row.
                Utils.getWords((String) data[row][3], wordSet);

                for (String word : wordSet) {
                    writer.setString(1, word);
                    writer.setString(2, longName);
                    writer.setString(3, code);
                    writer.addBatch();
                }
                writer.executeBatch();
            }
        } finally {
            // Per JDBC, switching autocommit back on commits the pending inserts; if it was
            // already off, they stay uncommitted for the caller.
            con.setAutoCommit(autocommit);
            if (writer != null) {
                try {
                    writer.close();
                } catch (SQLException ex) {
                    // A close failure is logged rather than thrown, so it cannot replace an
                    // exception raised inside the try block.
                    LogUtils.logException(ex);
                }
                writer = null;
            }
        }
    }
}
