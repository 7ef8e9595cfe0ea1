/*
 * Loads every card type from the database with a read-only connection, each with its name and
 * numeric id.
 */
package za.co.galdafen.core.common;

import java.sql.Connection;
import java.sql.SQLException;

import za.co.galdafen.core.data.Strings;
import za.co.galdafen.datamanager.ConnectionManager;
import za.co.galdafen.utils.SQLUtils;

public class CardType {
    
    String name;
    /**
     * Integer.MIN_VALUE marks a card type that has not been read from a row; readFromArray
     * overwrites it.
     */
    int id = Integer.MIN_VALUE;

    public static CardType[] getAllCardTypes() throws SQLException {
        final CardType[] result;
        CardType[] cardTypes = null;
        final String sql = Strings.formatString("CardType.GetAll");
        Connection con = null;
        try {
            // Opened inside the try so the finally block closes it. Close failures are swallowed
            // so that any exception from the query propagates.
            con = ConnectionManager.getInstance().createReadOnlyConnection();
            final Object[][] resultSet = ConnectionManager.getInstance().executeQuery(con, sql);
            // An empty result gives an empty array, not null.
            cardTypes = new CardType[resultSet.length];
            for(int c = 0; c < resultSet.length; c++) {
                cardTypes[c] = new CardType();
                cardTypes[c].readFromArray(resultSet[c]);
            }
        } finally {
            if(con != null) {
                try { con.close(); } catch(SQLException ex) {}
                con = null;
            }
        }
        result = cardTypes;
        return result;
    }

    private void readFromArray(final Object[] resultSet) {
        // Columns are read by position: the name from column 0 and the id from column 1, so the
        // query must return them in that order.
        int c = 0;
        name = SQLUtils.fieldToString(resultSet[c++]);
        id = SQLUtils.fieldToInt(resultSet[c++]);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getId() {
        return id;
    }
}
