/*
 * Runs the mailbox, folder, contact and event SQL repositories against a PostgreSQL schema rebuilt
 * for this class from services/sql/schema.sql. The nested JdbcAdapter gives the repositories the
 * shared static connection. It runs SQL text on plain statements, prepares statements by Strings
 * key, and returns the value of an INSERT … RETURNING. createSchema must run before adapter
 * exists, and dropSchema removes the schema and closes the connection. One test takes a mailbox
 * entry through outbox, the sending flag, reset and delete; the other creates, updates and reads
 * back a folder lookup, a contact and an event.
 */
package za.co.galdafen.services.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.Scanner;
import java.util.UUID;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import za.co.galdafen.services.Strings;
import za.co.galdafen.utils.SQLUtils;

/**
 * The mailbox, contact and event repositories against PostgreSQL, with the statements of
 * za/co/galdafen/services/strings.properties and the tables of services/sql/schema.sql (created
 * in a schema of their own in galdafen_test).
 */
public class MessagingRepositoriesTest {

	private static final String URL = "jdbc:postgresql://127.0.0.1:5432/galdafen_test";
	private static final String SCHEMA = "services_repository_test";

	private static Connection connection;
	private static JdbcAdapter adapter;

	/** Test stand-in for the client's CacheManagerSqlRepositoryAdapter: plain JDBC, statements by key. */
	static final class JdbcAdapter implements SqlRepositoryAdapter<Void> {
		/**
		 * The statement is closed in finally after resultToArray has returned, so the rows are
		 * already copied into the array when the result set closes.
		 */
		public Object[][] executeQuery(String sql) throws Exception {
			Statement s = connection.createStatement();
			try {
				return SQLUtils.resultToArray(s.executeQuery(sql));
			} finally {
				s.close();
			}
		}

		public void executeCommand(String sql) throws Exception {
			Statement s = connection.createStatement();
			try {
				s.executeUpdate(sql);
			} finally {
				s.close();
			}
		}

		/**
		 * The prepared statement is not closed here; whoever asked for it keeps it.
		 */
		public Object[][] executePreparedQuery(PreparedStatement ps) throws Exception {
			return SQLUtils.resultToArray(ps.executeQuery());
		}

		public Object executePreparedCommand(PreparedStatement ps) throws Exception {
			// Relies on the statement's toString giving its SQL text. Case-insensitive, spanning
			// newlines, and the whole text must match: "INSERT INTO t (…) VALUES (…) RETURNING id"
			// matches, while a trailing semicolon does not and falls through to executeUpdate.
			if (ps.toString().matches("(?is)INSERT INTO .*?\\s+RETURNING\\s+[\\w_]+\\s*")) {
				ResultSet rs = ps.executeQuery();
				// The first column of the first returned row, or null when nothing came back.
				return rs.next() ? rs.getObject(1) : null;
			}
			ps.executeUpdate();
			return null;
		}

		public PreparedStatement getStatement(String key) {
			// The SQL comes from the Strings properties under the same key.
			return getStatement(key, Strings.getString(key));
		}

		public PreparedStatement getStatement(String key, String sql) {
			try {
				return connection.prepareStatement(sql);
			} catch (SQLException e) {
				// Wrapped because this method declares no checked exception.
				throw new IllegalStateException(e);
			}
		}

		public Connection getConnection() {
			return connection;
		}

		/**
		 * Left empty: the one connection is shared and is closed only in dropSchema.
		 */
		public void closeConnection(Connection c) {
		}
	}

	@BeforeClass
	public static void createSchema() throws Exception {
		connection = DriverManager.getConnection(URL, "sa", "");
		Statement s = connection.createStatement();
		s.execute("DROP SCHEMA IF EXISTS " + SCHEMA + " CASCADE");
		s.execute("CREATE SCHEMA " + SCHEMA);
		s.execute("SET search_path TO " + SCHEMA);
		InputStream in = MessagingRepositoriesTest.class.getResourceAsStream("/za/co/galdafen/services/sql/schema.sql");
		// The \A delimiter makes the whole script a single token; removing "public." keeps every
		// object in the test schema.
		String ddl = new Scanner(in, "UTF-8").useDelimiter("\\A").next().replace("public.", "");
		// Splits only at a semicolon followed by whitespace up to a line end; a piece left with
		// nothing once full-line -- comments are removed is not executed.
		for (String statement : ddl.split(";\\s*\n")) {
			if (statement.replaceAll("(?m)^\\s*--.*$", "").trim().length() > 0) {
				s.execute(statement);
			}
		}
		s.close();
		adapter = new JdbcAdapter();
	}

	@AfterClass
	public static void dropSchema() throws Exception {
		// Null when the connection failed in createSchema, so teardown does not add a second
		// error.
		if (connection != null) {
			connection.createStatement().execute("DROP SCHEMA IF EXISTS " + SCHEMA + " CASCADE");
			connection.close();
		}
	}

	/**
	 * Always source 42, service email, folder OUTBOX and not sending; only the message id varies.
	 */
	private static MailboxEntry entry(UUID id) {
		MailboxEntry entry = new MailboxEntry();
		entry.setMessageId(id);
		entry.setSourceId(42L);
		entry.setServiceId("email");
		entry.setCreatedDate(new Date());
		entry.setSubject("Statement for March");
		entry.setFolderId(MailboxFolder.FOLDER.OUTBOX.getCode());
		entry.setSending(Boolean.FALSE);
		return entry;
	}

	private static boolean contains(MailboxEntry[] entries, UUID id) {
		for (MailboxEntry e : entries) {
			if (id.equals(e.getMessageId())) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void mailboxEntryGoesThroughOutboxSendingAndReset() throws Exception {
		MailboxEntrySQLRepository repository = new MailboxEntrySQLRepository(adapter);
		UUID id = UUID.randomUUID();
		repository.create(null, entry(id));

		assertTrue(contains(repository.findByFolder(MailboxFolder.FOLDER.OUTBOX), id));
		// One entry lives in one folder: being in the outbox keeps it out of SENT.
		assertFalse(contains(repository.findByFolder(MailboxFolder.FOLDER.SENT), id));
		MailboxEntry read = repository.findByMessageId(id);
		assertEquals("Statement for March", read.getSubject());
		assertEquals(Long.valueOf(42L), read.getSourceId());

		// The flag reaches the table only through update; findBySending reads from the database.
		read.setSending(Boolean.TRUE);
		repository.update(read);
		assertTrue(contains(repository.findBySending(true), id));

		// what ResetMessages runs on each practice database at DataCenter start
		adapter.executeQuery(Strings.getString("Mailbox.ResetSendingStatus"));
		// After the reset the entry is no longer sending, and it is still there with the flag
		// false.
		assertFalse(contains(repository.findBySending(true), id));
		assertTrue(contains(repository.findBySending(false), id));

		repository.delete(read);
		// read returns null, not an empty entry, once the row is deleted.
		assertNull(repository.read(id));
	}

	@Test
	public void foldersContactsAndEvents() throws Exception {
		MailboxFoldersSQLRepository<Void> folders = new MailboxFoldersSQLRepository<Void>(adapter);
		assertEquals("Outbox", folders.findByMailboxfolderbyId("outbox").getFolderName());
		// The schema script seeds exactly two folders.
		assertEquals(2, folders.getAll().length);

		UUID messageId = UUID.randomUUID();
		MessageContactSQLRepository<Void> contacts = new MessageContactSQLRepository<Void>(adapter);
		MessageContact contact = new MessageContact();
		contact.setMessageId(messageId);
		contact.setContactType("patient");
		contact.setContactId(7L);
		contact.setContactAddress("patient@home.test");
		contact.setContactName("A Patient");
		contacts.create(null, contact);
		// The id is filled into the model by the RETURNING branch of executePreparedCommand.
		assertNotNull("insert returns the new row id", contact.getMessageContactId());
		contact.setContactName(" ");
		contacts.update(contact);
		MessageContact stored = contacts.read(contact.getMessageContactId());
		assertEquals("patient@home.test", stored.getContactAddress());
		// a blank name is stored as no name, and the model follows
		assertNull(contact.getContactName());
		assertTrue(za.co.galdafen.utils.validation.ValidationUtils.isBlank(stored.getContactName()));

		MessageEventSQLRepository<Void> events = new MessageEventSQLRepository<Void>(adapter);
		// With no events, the result is null rather than an empty array.
		assertNull(events.findByMessageId(messageId));
		MessageEvent event = new MessageEvent();
		event.setEventId(1001L);
		event.setMessageId(UUID.randomUUID());
		events.create(null, event);
		// The event is stored under a random id and then moved, so the lookup below succeeds only
		// if update rewrote the row.
		event.setMessageId(messageId);
		events.update(event);
		assertEquals(1, events.findByMessageId(messageId).length);
		assertEquals(messageId, events.findByEventId(1001L).getMessageId());
		events.delete(event);
		// After delete, findByEventId returns null.
		assertNull(events.findByEventId(1001L));
	}
}
