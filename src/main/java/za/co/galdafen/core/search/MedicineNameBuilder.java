/*
 * Clears l_medicinenames and MEDICINENAMES, then refills both from MED007. The long table gets the
 * combined name text, NAPPI joined with its suffix, and the code; the short table gets each
 * distinct right-trimmed name.
 */
package za.co.galdafen.core.search;

import java.sql.SQLException;
import java.sql.Statement;

public class MedicineNameBuilder extends IndexBuilder {

    @Override
    public String getDescription() {
        return "Rebuild Medicine Names";
    }

    @Override
    public void execute(Statement stmt, boolean remote) throws SQLException {
        fireProgressUpdated(1.0, "Delete Medicine Names");
        String sqlDeleteLongNames = "DELETE FROM l_medicinenames";
        String sqlDeleteNames = "DELETE FROM MEDICINENAMES";

        stmt.executeUpdate(sqlDeleteLongNames);
        stmt.executeUpdate(sqlDeleteNames);

        fireProgressUpdated(50.0, "Insert Medicine Names");

        // A TRIM wraps each append, so a null part leaves no doubled or trailing space. For
        // example, NAME 'A' with a null DOSAGE gives TRIM('A ') = 'A', and a following DOSAGE_DESC
        // 'mg' gives 'A mg'.
        String sqlInsertLongNames = "INSERT INTO l_medicinenames SELECT TRIM(TRIM(TRIM(TRIM(TRIM(NAME || ' ' || IFNULL(DOSAGE, '')) || ' ' || IFNULL(DOSAGE_DESC, '')) || ' ' || IFNULL(VOLUME, '')) || ' ' || IFNULL(VOL_DESC, '')) || ' ' || IFNULL(PRES, '')), NAPPI || NAPPI_SUFFIX AS NAPPI, CODE FROM MED007";
        String sqlInsertNames = "INSERT INTO MEDICINENAMES SELECT DISTINCT RTRIM(NAME) FROM MED007";

        stmt.executeUpdate(sqlInsertLongNames);
        stmt.executeUpdate(sqlInsertNames);
    }
}
