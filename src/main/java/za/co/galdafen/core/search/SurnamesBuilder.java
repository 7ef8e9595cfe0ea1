/*
 * Rebuilds the SURNAMES table by clearing it and inserting each distinct patient surname. Progress
 * is reported at fixed milestones of 1, 30, 50 and 80.
 */
package za.co.galdafen.core.search;

import java.sql.SQLException;
import java.sql.Statement;

public class SurnamesBuilder extends IndexBuilder {

    @Override
    public String getDescription() {
        return "Rebuild Surname Index";
    }

    @Override
    public void execute(Statement stmt, boolean remote) throws SQLException {
        String sqlDelete = "DELETE FROM SURNAMES";
        fireProgressUpdated(1.0, "Delete Surnames");
        stmt.executeUpdate(sqlDelete);
        fireProgressUpdated(30.0, "Deleted");
        fireProgressUpdated(50.0, "Inserting");
        // RTRIM runs before DISTINCT, so surnames that differ only by trailing spaces collapse
        // into one row.
        stmt.executeUpdate("INSERT INTO SURNAMES SELECT DISTINCT RTRIM(SURNAME) FROM PATIENT");
        fireProgressUpdated(80.0, "Inserted");
    }
}
