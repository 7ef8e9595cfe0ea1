/*
 * Holds the shared steps the database initialisers build on: opening a JDBC connection from the
 * Config settings, checking for and creating a database, and running PostgreSQL command-line tools
 * through PGCommand. The JDBC connection and the command-line tools read the same Cache.* keys, so
 * both reach the same server as the same user. Subclasses call updateLibraryPath first, then
 * createConnection, and release the connection with closeConnection in a finally block. unzipToDir
 * is a static helper that writes each entry of a zip file under a target folder.
 */
package za.co.galdafen.datacenter.postgres;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import za.co.galdafen.datacenter.cache.Config;
import za.co.galdafen.utils.StringEncryptor;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.pelvito.postgres.PGCommand;
import za.co.pelvito.postgres.PGException;
import za.co.pelvito.postgres.PGUtil;

public class AbstractDBInitialiser {

    Connection createConnection(String dbName) throws PGException,
            IOException, SQLException {
        Config.getDefault().load();
        String dbUser = Config.getDefault().getString("Cache.userName", "sa");
        String dbPasswd = StringEncryptor.decrypt(Config.getDefault().getString(
                "Cache.passwordhash", "NQeSbF3aDGpW65QtVMrjvt=="));
        String dbUrl = Config.getDefault().getString(
                "Cache.LocalServerAlias",
                "jdbc:postgresql://localhost:5432");

        Properties props = new Properties();
        props.put(PGUtil.user, dbUser);
        props.put(PGUtil.password, dbPasswd);
        props.put(PGUtil.PGJDBCURL, dbUrl + "/" + dbName);

        return PGUtil.GetConnection(props);
    }

    /**
     * Commits before closing, so work done with auto-commit off, as LegacyDBInitialiser does, is
     * kept. An SQLException from either step is swallowed because the connection is being given up
     * anyway. A null connection is ignored.
     */
    void closeConnection(Connection conn) {
        if (conn != null) {
            try {
                conn.commit();
                conn.close();
                conn = null;
            } catch (SQLException e) {
                // No need to do anything as we are in the process of closing
                // the connection.
            } finally {
                conn = null;
            }
        }
    }

    void updateLibraryPath() {
        // Appends the absolute path of the lib folder under the application folder to the
        // java.library.path system property, joined with the platform path separator.
        System.setProperty("java.library.path", System
                .getProperty("java.library.path")
                + File.pathSeparator
                + new File(Utils.getApplicationFolder(), "lib")
                        .getAbsolutePath());
    }

    /**
     * Looks the name up in the pg_database catalogue and returns true when at least one row comes
     * back. Single quotes are doubled so the name stays inside the SQL string literal, and a null
     * name is searched as the text "null".
     */
    boolean databaseExists(Connection connection, String dbName)
            throws SQLException, PGException {
        String selectSQL = String.format(
                "SELECT 1 FROM pg_database WHERE datname = '%s'",
                String.valueOf(dbName).replace("'", "''"));
        ResultSet resultSet = PGUtil.Execute(connection, selectSQL);
        return resultSet.next();
    }

    /**
     * Issues CREATE DATABASE with owner "sa" and UTF8 encoding. The name is placed into the
     * statement unquoted, so it must be a plain PostgreSQL identifier, and PostgreSQL folds it to
     * lower case.
     */
    void createDatabase(Connection connection, String dbName) throws PGException {
        String createSQL = String
                .format(
                        "CREATE DATABASE %s WITH OWNER = %s ENCODING = 'UTF8'",
                        dbName, "sa");
        PGUtil.Execute(connection, createSQL);
    }

    /**
     * The arguments follow pg_restore's options: -F t reads a tar-format archive and -d names the
     * target database, while "[host]" is replaced by createCommand. A nonzero exit code is only
     * logged as SEVERE and nothing is thrown.
     */
    void loadTemplate(String templateFile, String dbName, Logger LOG)
            throws PGException, IOException {
        PGCommand command = createCommand("--pg_restore", "-F", "t", "-d",
                dbName, "-h", "[host]", templateFile);
        command.exec();
        if (command.getResultCode() == 0) {
            LOG.log(Level.INFO, "Database Initialization completed.");
        } else {
            LOG.log(Level.SEVERE,
                    "Database Initialization completed with errors.");
        }
    }

    PGCommand createCommand(String... args) throws PGException, IOException {

        String dbPort = "5432";
        String dbHost = "localhost";
        String dbURL = Config.getDefault().getString(
                "Cache.LocalServerAlias", "jdbc:postgresql://localhost");
        // Every backslash is removed before matching, so a backslash in the host part cannot stop
        // the pattern from matching.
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

        // Substitute the host placeholder with the configured host
        for (int i = 0; i < args.length; i++) {
            // Only arguments exactly equal to "[host]" are replaced, and the replacement is
            // written into the varargs array itself, which also changes an array the caller passed
            // in directly.
            if (args[i].equals("[host]"))
                args[i] = dbHost;

        }

        PGCommand command = new PGCommand();
        command.setArguments(args);
        command.setPgUser(Config.getDefault().getString(
                "Cache.userName", "sa"));
        command.setPgPassword(StringEncryptor.decrypt(Config.getDefault()
                .getString("Cache.passwordhash",
                        "NQeSbF3aDGpW65QtVMrjvt==")));
        command.setPgPort(dbPort);
        command.setVerbose(true);

        // Only on Windows is the PostgreSQL bin folder from getPgBinFolder set; on other systems
        // the bin setting is left as PGCommand has it.
        if (isMicroshaft()) {
            String dir = getPgBinFolder();
            command.setPgBin(dir);

        }
        return command;
    }

    /**
     * Tries the PostgreSQL bin folder under ProgramFiles(x86) first, then under ProgramFiles when
     * the first variable is unset or its folder does not exist. The result is null when neither
     * variable is set, and it can name a folder that does not exist when both lookups fail.
     */
    String getPgBinFolder() {
        String rootdir = System.getenv("ProgramFiles(x86)");
        String dir = null;
        if (rootdir != null) {
            dir = new File(rootdir, "PostgreSQL/8.3/bin").getAbsoluteFile()
                    .getAbsolutePath();
        }

        if (dir == null || !new File(dir).exists()) {
            rootdir = System.getenv("ProgramFiles");
            if (rootdir != null) {
                dir = new File(rootdir, "PostgreSQL/8.3/bin")
                        .getAbsoluteFile().getAbsolutePath();
            }

        }
        return dir;
    }

    private boolean isMicroshaft() {
        // Matches os.name case-insensitively against anything that starts with "windows".
        return System.getProperty("os.name").matches("(?i)windows.*");

    }

    /**
     * Copies every zip entry to the same relative path under dir. Directory entries only create
     * their folder. An IOException for one entry is logged and the loop goes on with the next
     * entry.
     */
    public static void unzipToDir(ZipFile file, File dir) {
        Enumeration<? extends ZipEntry> entries = file.entries();
        FileOutputStream fs = null;
        while (entries.hasMoreElements()) {
            try {
                ZipEntry entry = entries.nextElement();
                InputStream is = file.getInputStream(entry);
                byte[] buf = new byte[1024 * 1];
                int len = 0;
                File newFile = new File(dir.getAbsolutePath() + File.separator
                        + entry.getName());
                if (entry.isDirectory()) {
                    newFile.mkdirs();
                    continue;
                }
                // Parent folders are created first because a zip may list files without separate
                // entries for their folders.
                newFile.getParentFile().mkdirs();
                newFile.createNewFile();
                fs = new FileOutputStream(newFile);

                while ((len = is.read(buf)) != -1) {
                    fs.write(buf, 0, len);
                }
            } catch (IOException e) {
                LogUtils.logException(e);
            } finally {
                // fs is declared outside the loop and closed after each entry; after a directory
                // entry it can still hold the previous file's stream, and closing a
                // FileOutputStream a second time does nothing.
                if (fs != null) {
                    try {
                        fs.close();
                    } catch (IOException e) {
                        LogUtils.logException(e);
                    }
                }
            }
        }
    }

}
