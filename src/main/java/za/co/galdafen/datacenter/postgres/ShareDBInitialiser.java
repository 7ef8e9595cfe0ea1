/*
 * Creates a database from a template dump when it does not exist yet. It connects to the
 * "postgres" database, checks pg_database for the name, then creates the database and restores the
 * template into it. It returns true both after a restore and when the database was already there,
 * and false when an exception is caught.
 */
package za.co.galdafen.datacenter.postgres;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.logging.Logger;

import za.co.galdafen.utils.logging.LogUtils;
import za.co.pelvito.postgres.PGCommand;
import za.co.pelvito.postgres.PGException;

public final class ShareDBInitialiser extends AbstractDBInitialiser {

    private File appDir;

    public ShareDBInitialiser(File appDir) {
        this.appDir = appDir;

    }

    public boolean initializeDatabase(String templateFile, String dbName) {
        Logger LOG = Logger.getLogger(PGCommand.class.getName());
        updateLibraryPath();
        Connection con = null;
        try {
            // The connection goes to the "postgres" database because the target database may not
            // exist yet.
            con = createConnection("postgres");

            if (!databaseExists(con, dbName)) {
                createDatabase(con, dbName);
            } else
                return true;

            // loadTemplate only logs a failed restore, so true is still returned after it.
            loadTemplate(templateFile, dbName, LOG);
    
        } catch (PGException e) {
            LogUtils.logException(e);
            return false;
        } catch (IOException e) {
            LogUtils.logException(e);
            return false;
        } catch (SQLException e) {
            LogUtils.logException(e);
            return false;
        } finally {
            closeConnection(con);
        }

        return true;
    }

}
