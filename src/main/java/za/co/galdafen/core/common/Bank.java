/*
 * Reads every bank from the database with a read-only connection and exposes each bank's name.
 */
package za.co.galdafen.core.common;

import java.sql.Connection;
import java.sql.SQLException;

import za.co.galdafen.core.data.Strings;
import za.co.galdafen.datamanager.ConnectionManager;
import za.co.galdafen.utils.SQLUtils;

public class Bank {
    
    private String name;
    
    public static Bank[] getAllBanks() throws SQLException {
        final Bank[] result;
        Bank[] banks = null;
        final String sql = Strings.formatString("Banks.GetAll");
        Connection con = null;
        try {
            // The connection is opened inside the try, so the finally block closes it even when
            // the query throws. Close errors are swallowed so they don't hide the query's own
            // exception.
            con = ConnectionManager.getInstance().createReadOnlyConnection();
            final Object[][] resultSet = ConnectionManager.getInstance().executeQuery(con, sql);
            // One Bank is made per result row, in row order. An empty result gives an empty array,
            // not null.
            banks = new Bank[resultSet.length];
            for(int c = 0; c < resultSet.length; c++) {
                banks[c] = new Bank();
                banks[c].readFromArray(resultSet[c]);
            }
        } finally {
            if(con != null) {
                try { con.close(); } catch(SQLException ex) {}
                con = null;
            }
        }
        result = banks;
        return result;
    }
    
    private void readFromArray(final Object[] resultSet) {
        // Only column 0 of the row is read, as the name.
        name = SQLUtils.fieldToString(resultSet[0]);
    }

    public String getName() {
        return name;
    }
}
