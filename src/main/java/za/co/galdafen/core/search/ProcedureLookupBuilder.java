/*
 * Rebuilds the procedure keyword index. It deletes existing rows and runs a search query, both
 * loaded from the Strings resource. For each result row (code, list, description) it writes one
 * PROCEDURE_ALIAS row per distinct word of the description, plus one for the code itself. Progress
 * runs from 10 to 90 in per-row steps. Inserts run with autocommit off, and the previous setting
 * is restored in finally.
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

public class ProcedureLookupBuilder extends IndexBuilder {

    @Override
    public String getExtraInformation() {
        return "This may take several minutes";
    }

    @Override
    public String getDescription() {
        return "Rebuild Procedure Lookup";
    }

    @Override
    public void execute(Statement stmt, boolean remote) throws SQLException {
        fireProgressUpdated(1.0, "Delete from Table");
        stmt.executeUpdate(Strings.getString("ProcedureLookupBuilder.Delete"));

        fireProgressUpdated(10.0, "Searching for Procedures");
        String query = Strings.getString("ProcedureLookupBuilder.Search");
        Object[][] data = SQLUtils.resultToArray(stmt.executeQuery(query));
        // Rows share 80 percent: with 400 rows each is worth 0.2, so row 200 reports 10 + 40 = 50.
        double progress = 80.0 / data.length;

        fireProgressUpdated(10.0, "Searching for key words");
        Set<String> wordSet = new HashSet<String>(50);
        PreparedStatement writer = null;
        Connection con = stmt.getConnection();
        boolean autocommit = con.getAutoCommit();
        con.setAutoCommit(false);
        try {
            writer = con.prepareStatement("INSERT INTO PROCEDURE_ALIAS (WORD, CODE, PROCLIST) VALUES(?,?,?)");
            for (int row = 0; row < data.length; row++) {
                String code = SQLUtils.fieldToString(data[row][0]);
                String list = SQLUtils.fieldToString(data[row][1]);
                String description = SQLUtils.fieldToString(data[row][2]);

                // Unlike the diagnosis builder, progress fires for every row, not only when the
                // code changes.
                fireProgressUpdated(10 + (progress * row), String.format("Adding keywords for Code '%s' on '%s' List...", code, list));

                wordSet.clear();
                Utils.getWords(description, wordSet);
                // Adding the code lets a procedure be found by its code. The set keeps it to one
                // row if the description already contains the same word.
                wordSet.add(code);

                // The batch is cleared per row, so each executeBatch sends only the current row's
                // words.
                writer.clearBatch();
                for (String word : wordSet) {
                    writer.setString(1, word);
                    writer.setString(2, code);
                    writer.setString(3, list);
                    writer.addBatch();
                }
                writer.executeBatch();
            }
        } finally {
            // The autocommit setting is restored before the statement is closed. Switching
            // autocommit back on commits the pending inserts under JDBC.
            con.setAutoCommit(autocommit);
            if (writer != null) {
                writer.close();
            }
        }
    }
}
