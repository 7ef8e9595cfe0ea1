/*
 * Rebuilds MATERIALNAMES by clearing it and inserting, for each MED007 row whose MAT is '1' or
 * '2', a display name built from name, dosage, volume and PRES, together with the row's code.
 */
package za.co.galdafen.core.search;

import java.sql.SQLException;
import java.sql.Statement;

public class MaterialNamesBuilder extends IndexBuilder {

    @Override
    public String getDescription() {
        return "Rebuild Material Names";
    }

    @Override
    public void execute(Statement stmt, boolean remote) throws SQLException {
        fireProgressUpdated(1.0, "Delete Material Names");
        stmt.executeUpdate("DELETE FROM MATERIALNAMES");
        fireProgressUpdated(50.0, "Insert Material Names");
        // IFNULL turns a missing part into an empty string, and RTRIM then drops the separating
        // space. For example, a null dosage and unit give RTRIM(' ') = '', leaving no stray space.
        stmt.executeUpdate("INSERT INTO MATERIALNAMES SELECT RTRIM(NAME) || RTRIM(' ' || IFNULL(DOSAGE, '') || IFNULL(DOSAGE_DESC, '')) || RTRIM(' ' || IFNULL(VOLUME, '') || IFNULL(VOL_DESC, '')) || RTRIM(' ' || IFNULL(PRES, '')), CODE FROM MED007 WHERE MAT IN('1','2')");
    }
}
