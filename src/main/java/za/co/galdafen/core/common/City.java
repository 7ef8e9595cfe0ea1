/*
 * Looks up the cities that the City.GetCities query selects for a given start text and returns
 * each one's name and post code. toString returns the name.
 */
package za.co.galdafen.core.common;

import java.sql.Connection;
import java.sql.SQLException;

import za.co.galdafen.core.data.Strings;
import za.co.galdafen.datamanager.ConnectionManager;
import za.co.galdafen.utils.SQLUtils;
import za.co.galdafen.utils.logging.LogUtils;

public final class City {

    private String name;
    private String postCode;
    
    /**
     * Unlike the other loaders, this one logs SQL errors instead of throwing them. Callers get
     * null on a database failure and an empty array when nothing matches.
     */
    public static City[] getCities(String startWith) {
        
        City[] result = null;
        Connection connection = null;
        try {
            connection = ConnectionManager.getInstance().createReadOnlyConnection();
            final Object[][] queryResult = ConnectionManager.getInstance().executeQuery(
                            connection, Strings.formatString("City.GetCities", SQLUtils.escapeString(startWith)));
            result = new City[queryResult.length];
            for(int row = 0; row < queryResult.length; row++) {
                result[row] = new City();
                // Column 0 holds the name and column 1 the post code.
                result[row].name = SQLUtils.fieldToString(queryResult[row][0]);
                result[row].postCode = SQLUtils.fieldToString(queryResult[row][1]);
            }
        } catch(SQLException ex) {
            LogUtils.logException(ex);
        } finally {
            if(connection != null) {
                try {
                    connection.close();
                } catch(SQLException ex) {}
                connection = null;
            }
        }
        
        return result;
    }
    
    public String getName() {
        return name;
    }

    public String getPostCode() {
        return postCode;
    }
    
    @Override
    public String toString() {
        return name;
    }
}
