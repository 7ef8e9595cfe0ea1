/*
 * Creates the reaktor schema in one practice database the first time it is missing.
 * initializeDatabase connects to the database named by dbNo and checks pg_namespace; only when the
 * schema is absent does it unpack the bundled dbupdate.zip and hand its SQL scripts to psql one by
 * one. Each script runs in its own psql process rather than over the JDBC connection, which serves
 * only the schema lookups. Any failure is logged and reported as false.
 */
package za.co.galdafen.datacenter.postgres;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import za.co.galdafen.datacenter.cache.Config;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.pelvito.postgres.PGCommand;
import za.co.pelvito.postgres.PGException;
import za.co.pelvito.postgres.PGUtil;

/**
 * 
 * This class performs the initial creation of the reaktor schema and all its
 * required functions and stored procedures and this schema is only created when
 * it does not exist yet, this means this process is only done once. Future
 * updates to the schema will be done by a separate process.
 * 
 */
public class LegacyDBInitialiser extends AbstractDBInitialiser {
    /**
     * Name of the target database, used both for the JDBC connection and as the psql -d argument.
     */
    private String dbNo;

    public LegacyDBInitialiser(String dbNo) {
        this.dbNo = dbNo;
    }

    /**
     * This method performs the initial creation of the reaktor schema and all
     * its required functions and stored procedures and this schema is only
     * created when it does not exist yet.
     * 
     * @return true when successful and false on error encounter during the
     * process
     */
    public boolean initializeDatabase() {
        // Messages go to the logger named after PGCommand's class, not to one for this class.
        Logger LOG = Logger.getLogger(PGCommand.class.getName());

        updateLibraryPath();

        Connection con = null;

        try {
            // Create the reaktor schema and all its functions & stored
            // procedures.
            con = createConnection(dbNo);
            // With auto-commit off, the schema lookups share one transaction, which
            // closeConnection commits.
            con.setAutoCommit(false);
            // When the schema already exists no script runs and true is returned; the finally
            // block still closes the connection.
            if (!schemaExists(con, "reaktor"))
                createReaktorSchema(con, LOG);
            else
                return true;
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

        // Reached only when createReaktorSchema finished without throwing, meaning every script's
        // psql exit code was 0.
        return true;
    }

    /**
     * Returns true when pg_namespace has a row for the name, with quotes doubled as in
     * databaseExists. The comparison is exact and case-sensitive, so "reaktor" and "Reaktor" are
     * different schemas.
     */
    boolean schemaExists(Connection connection, String schemaName)
            throws SQLException, PGException {
        String sql = "select * from pg_catalog.pg_namespace where nspname = '"
                + String.valueOf(schemaName).replace("'", "''") + "'";
        ResultSet resultSet = PGUtil.Execute(connection, sql);

        if (resultSet.next()) {
            return true;
        }

        return false;

    }

    /**
     * Extracts dbupdate.zip into scripts\temp and runs the scripts in a fixed order. The core
     * reaktor scripts run before the galdafen ones, and the order matters because later scripts can
     * depend on objects made by earlier ones. A failing script is logged and stops the remaining
     * scripts with an IOException.
     */
    void createReaktorSchema(Connection connection, Logger LOG)
            throws ZipException, IOException, PGException, SQLException {

        // The archive is scripts/dbupdate.zip under the application folder, and its entries are
        // extracted beside it into a temp folder.
        File zipfile = new File(Utils.getApplicationFolder() + File.separator
                + "scripts" + File.separator + "dbupdate.zip");
        ZipFile zip = new ZipFile(zipfile);
        // The folder is joined with a literal backslash rather than File.separator, so on Windows
        // it is scripts\temp. The script paths below are built with backslashes in the same way.
        File dir = new File(zipfile.getParent() + "\\temp");
        if (!dir.exists()) {
            // Only the scripts folder is made here; unzipToDir creates temp itself when it makes
            // the parent folders of each entry.
            dir.getParentFile().mkdirs();
        }

        // deleteOnExit removes the folder at JVM exit only if it is empty by then, because File
        // deletion does not recurse into contents.
        dir.deleteOnExit();
        unzipToDir(zip, dir);

        // Each executeFile call throws on a nonzero psql exit, so a failed script skips every call
        // after it and leaves the schema partly built by the scripts already run.
        executeFile(connection, new File(dir + File.separator
                + "reaktor\\mjcore\\make.sql"), LOG);
        executeFile(connection, new File(dir + File.separator
                + "reaktor\\mjcore\\MjcFuncs.sql"), LOG);
        executeFile(connection, new File(dir + File.separator
                + "reaktor\\mjcore\\MjcCore.sql"), LOG);
        executeFile(connection, new File(dir + File.separator
                + "reaktor\\mjcore\\MjcSys.sql"), LOG);
        executeFile(connection, new File(dir + File.separator
                + "reaktor\\mjcore\\MjcPGService.sql"), LOG);
        executeFile(connection, new File(dir + File.separator
                + "reaktor\\mjcore\\MjcI.sql"), LOG);
        executeFile(connection, new File(dir + File.separator
                + "reaktor\\mjcore\\MjcN.sql"), LOG);
        executeFile(connection, new File(dir + File.separator
                + "reaktor\\mjcore\\MjcBinary.sql"), LOG);
        executeFile(connection, new File(dir + File.separator
                + "reaktor\\mjcore\\MjcBits.sql"), LOG);
        executeFile(connection, new File(dir + File.separator
                + "reaktor\\mjcore\\MjcBytes.sql"), LOG);
        executeFile(connection, new File(dir + File.separator
                + "reaktor\\mjcore\\MjcE.sql"), LOG);
        executeFile(connection, new File(dir + File.separator
                + "reaktor\\mjcore\\MjcEAV.sql"), LOG);
        executeFile(connection, new File(dir + File.separator
                + "reaktor\\mjcore\\MjcEigers.sql"), LOG);
        executeFile(connection, new File(dir + File.separator
                + "reaktor\\mjcore\\MjcEncoded.sql"), LOG);
        executeFile(connection, new File(dir + File.separator
                + "reaktor\\mjcore\\MjcEnums.sql"), LOG);
        executeFile(connection, new File(dir + File.separator
                + "reaktor\\mjcore\\MjcHeisenberg.sql"), LOG);
        executeFile(connection, new File(dir + File.separator
                + "reaktor\\mjcore\\MjcHorizons.sql"), LOG);
        executeFile(connection, new File(dir + File.separator
                + "reaktor\\mjcore\\MjcLabels.sql"), LOG);
        executeFile(connection, new File(dir + File.separator
                + "reaktor\\mjcore\\MjcRefs.sql"), LOG);
        executeFile(connection, new File(dir + File.separator
                + "reaktor\\mjcore\\MjcText.sql"), LOG);
        executeFile(connection, new File(dir + File.separator
                + "reaktor\\mjcore\\MjcURIs.sql"), LOG);
        executeFile(connection, new File(dir + File.separator
                + "reaktor\\mjcore\\MjcUUIDs.sql"), LOG);
        executeFile(connection, new File(dir + File.separator
                + "reaktor\\mjcore\\MjcClasses.sql"), LOG);
        executeFile(connection, new File(dir + File.separator
                + "reaktor\\mjcore\\MjcAtoms.sql"), LOG);
        executeFile(connection, new File(dir + File.separator
                + "reaktor\\mjcore\\MjcValues.sql"), LOG);
        executeFile(connection, new File(dir + File.separator
                + "reaktor\\mjcore\\MjcPeer.sql"), LOG);
        executeFile(connection, new File(dir + File.separator
                + "reaktor\\mjcore\\MjcLegacy.sql"), LOG);
        executeFile(connection, new File(dir + File.separator
                + "reaktor\\mjcore\\MjcStream.sql"), LOG);
        executeFile(connection, new File(dir + File.separator
                + "reaktor\\mjcore\\MjcMaintenance.sql"), LOG);

        // The folder name "galdafen\\" and the file name are joined as two literals, giving for
        // example temp\galdafen\za.co.galdafen.practice.sql.
        executeFile(connection, new File(dir + File.separator + "galdafen\\"
                + "za.co.galdafen.practice.sql"), LOG);
        executeFile(connection, new File(dir + File.separator + "galdafen\\"
                + "za.co.galdafen.legacy.sql"), LOG);
        executeFile(connection, new File(dir + File.separator + "galdafen\\"
                + "za.co.galdafen.medaid.sql"), LOG);
        executeFile(connection, new File(dir + File.separator + "galdafen\\"
                + "za.co.galdafen.legacy.triggers.sql"), LOG);
        executeFile(connection, new File(dir + File.separator
                + "galdafen\\calculated_atoms.sql"), LOG);
        executeFile(connection, new File(dir + File.separator
                + "galdafen\\DatabaseUpdate_5_3_1.sql"), LOG);

        if (schemaExists(connection, "reactor"))

            executeFile(connection, new File(dir + File.separator + "reaktor\\"
                    + "reaktor.update.110823_00.sql"), LOG);
    }

    /**
     * Runs one SQL file with psql against dbNo. The command object comes from createCommand, and
     * exec is then handed one full command line built here: the quoted psql.exe from
     * getPgBinFolder, user sa, the database, the host and port, and the quoted file path. A
     * nonzero exit code is logged and raised as an IOException naming the file and the code.
     */
    private void executeFile(Connection connection, File file, Logger LOG)
            throws PGException, IOException {
        PGCommand command = createCommand("--psql", "-d", dbNo, "-h", "[host]",
                "-a", "-f \"", file.getAbsolutePath() + "\"");

        String dbPort = "5432";
        String dbHost = "localhost";
        String dbURL = Config.getDefault().getString("Cache.LocalServerAlias",
                "jdbc:postgresql://localhost");
        dbURL = dbURL.replaceAll("\\\\", "");
        Pattern pattern = Pattern
                .compile("jdbc:postgresql://([A-Za-z0-9_\\-\\.\\s\"]+)(:([0-9]+))?(/.*)?");
        Matcher matcher = pattern.matcher(dbURL);
        if (matcher.matches()) {
            dbHost = matcher.group(1);
            String m3 = matcher.group(3);
            if (m3 != null) {
                dbPort = m3;
            }
        }

        LOG.log(Level.INFO, "Executing file " + file);

        // The file path is wrapped in double quotes so a path with spaces stays one argument, and
        // the whole command line is passed as a single array element.
        command.exec(new String[] { "\"" + getPgBinFolder() + "\\psql.exe\" -U sa -d " + dbNo
                + " -h " + dbHost + " -p " + dbPort + " -f \"" + file.getPath()
                + "\"" });

        if (command.getResultCode() == 0) {
            LOG.log(Level.INFO, "Database Initialization completed.");
        } else {
            LOG.log(Level.SEVERE,
                    "Database Initialization completed with errors.");
            throw new IOException("psql failed for " + file + " with exit code "
                    + command.getResultCode());
        }
    }
}
