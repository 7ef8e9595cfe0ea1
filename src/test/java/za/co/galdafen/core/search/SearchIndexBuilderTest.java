/*
 * Each test builds the search tables in a fresh schema from the services schema.sql resource,
 * inserts source rows, runs one builder with execute(stmt, false), and then reads the generated
 * alias rows back as "a|b|c" strings so they can be compared in a single assertion. setUp and
 * tearDown both drop the schema, so no test sees another test's rows.
 */
package za.co.galdafen.core.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import za.co.galdafen.utils.event.ProgressEvent;
import za.co.galdafen.utils.event.ProgressListener;

/**
 * Rebuilds the diagnosis and procedure search tables from the SQL of
 * za/co/galdafen/core/data/strings.properties, in a schema of its own in galdafen_test.
 */
public class SearchIndexBuilderTest {

	private static final String SCHEMA = "core_search_test";

	private Connection connection;
	private Statement stmt;

	@Before
	public void setUp() throws Exception {
		connection = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/galdafen_test", "sa", "");
		stmt = connection.createStatement();
		stmt.execute("DROP SCHEMA IF EXISTS " + SCHEMA + " CASCADE");
		stmt.execute("CREATE SCHEMA " + SCHEMA);
		stmt.execute("SET search_path TO " + SCHEMA);
		InputStream in = getClass().getResourceAsStream("/za/co/galdafen/services/sql/schema.sql");
		// Removing "public." leaves the table names unqualified, so they resolve through
		// search_path to the test schema instead of the public one.
		String ddl = new Scanner(in, "UTF-8").useDelimiter("\\A").next().replace("public.", "");
		// The script is split at each semicolon that ends a line, and pieces that hold only
		// comment lines or whitespace are skipped, so only real statements are executed.
		for (String statement : ddl.split(";\\s*\n")) {
			if (statement.replaceAll("(?m)^\\s*--.*$", "").trim().length() > 0) {
				stmt.execute(statement);
			}
		}
	}

	@After
	public void tearDown() throws Exception {
		stmt.execute("DROP SCHEMA IF EXISTS " + SCHEMA + " CASCADE");
		connection.close();
	}

	private List<String> rows(String sql) throws Exception {
		List<String> rows = new ArrayList<String>();
		ResultSet rs = stmt.executeQuery(sql);
		while (rs.next()) {
			// Only the first three columns are read, so each query passed in must select at least
			// three.
			rows.add(rs.getString(1) + "|" + rs.getString(2) + "|" + rs.getString(3));
		}
		rs.close();
		return rows;
	}

	@Test
	public void procedureLookupIndexesDescriptionWordsAndCode() throws Exception {
		stmt.execute("INSERT INTO procedure (code, proclist_code, description) VALUES "
				+ "('0190', 'GP', 'Consultation, new patient'), ('0191', 'GP', 'Consultation follow-up')");
		// The expected list below holds only rows from the two procedures, so this stale row must
		// be gone after the builder runs.
		stmt.execute("INSERT INTO procedure_alias VALUES ('stale', 'X', 'X')");

		final List<Double> progress = new ArrayList<Double>();
		ProcedureLookupBuilder builder = new ProcedureLookupBuilder();
		builder.addProgressListener(new ProgressListener() {
			public void progressUpdated(ProgressEvent e) {
				progress.add(e.getProgress());
			}

			public void progressCompleted(ProgressEvent e) {
			}
		});
		builder.execute(stmt, false);

		// COLLATE "C" sorts by byte value, which puts digits before capitals and capitals before
		// lower case, so "0190" comes first and "Consultation" comes before "new".
		List<String> alias = rows("SELECT word, code, proclist FROM procedure_alias ORDER BY code, word COLLATE \"C\"");
		// The descriptions are split at spaces, commas and hyphens, so "follow-up" gives "follow"
		// and "up"; the code itself is also added as a word.
		assertEquals("[0190|0190|GP, Consultation|0190|GP, new|0190|GP, patient|0190|GP, "
				+ "0191|0191|GP, Consultation|0191|GP, follow|0191|GP, up|0191|GP]", alias.toString());
		assertTrue(progress.size() >= 4);
		// The first progress event is expected to report 1.0, and at least four events arrive in
		// all.
		assertEquals(Double.valueOf(1.0), progress.get(0));
	}

	@Test
	public void diagnosisIndexHoldsEachWordOncePerSubcode() throws Exception {
		stmt.execute("INSERT INTO diagnosis (code, subcode, description, long_description) VALUES "
				+ "('J06', 'J06.9', 'Acute upper respiratory infection', 'Upper respiratory infection, acute')");

		new DiagnosisIndexBuilder().execute(stmt, false);

		List<String> alias = rows("SELECT word, code, subcode FROM diag_alias ORDER BY word COLLATE \"C\"");
		// Both "Acute" and "acute" and both "Upper" and "upper" appear, so words are kept
		// case-sensitive; "respiratory" and "infection" occur in both descriptions but appear only
		// once for the subcode.
		assertEquals("[Acute|J06|J06.9, Upper|J06|J06.9, acute|J06|J06.9, infection|J06|J06.9, "
				+ "respiratory|J06|J06.9, upper|J06|J06.9]", alias.toString());
	}
}
