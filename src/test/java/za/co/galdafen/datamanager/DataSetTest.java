/*
 * Tests DataSet against the test database. The class setup first clears the data-set tables. It
 * then seeds two source types (FP and FS), three sources, the set FT1 linking fp_one and fs_2024,
 * one type dependency, and practice 900001 using FT1. The tests load FT1 through that practice and
 * check how its markers are replaced, write new sets and read them back, and check that invalid
 * sets throw ValidationException on write. The rows these tests write stay in the tables until the
 * next run's setup deletes them.
 */
package za.co.galdafen.datamanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.Statement;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import za.co.galdafen.utils.validation.ValidationException;

/**
 * Data sets: the schemas (data sources) a practice's SQL runs against, put in place of the
 * <<<TYPE>>> markers.
 */
public class DataSetTest {

	@BeforeClass
	public static void start() throws Exception {
		// Must come first: it runs the schema and starts the ConnectionManager that DataSet's
		// static loaders read through.
		TestDatabase.start();
		Connection connection = TestDatabase.connect();
		try {
			Statement statement = connection.createStatement();
			// The link table is emptied before the dataset and datasource rows it links. The
			// deletes also remove FT2 and FT4 left by an earlier run, so the writes below don't
			// meet existing ids.
			statement.execute("DELETE FROM dataset_datasource; DELETE FROM dataset; DELETE FROM datasource;"
					+ " DELETE FROM datasourcetype; DELETE FROM datasourcetype_dep; DELETE FROM practice WHERE id = 900001");
			// FP and FS are the type codes that appear inside the <<<FP>>> and <<<FS>>> markers.
			statement.execute("INSERT INTO datasourcetype VALUES ('FP', 'Practice data', false), ('FS', 'Shared codes', true)");
			statement.execute("INSERT INTO datasource VALUES ('fp_one', 'FP', 'Practice one'), ('fs_2024', 'FS', 'Codes 2024'),"
					+ " ('fs_2025', 'FS', 'Codes 2025')");
			statement.execute("INSERT INTO dataset VALUES ('FT1', 'Test set')");
			// FT1 holds one source of each type, so each marker has exactly one schema to become.
			statement.execute("INSERT INTO dataset_datasource VALUES ('FT1', 'fp_one'), ('FT1', 'fs_2024')");
			statement.execute("INSERT INTO datasourcetype_dep VALUES ('FP', 'FS')");
			// Only id, name and dataset_id are given; getDataSetForPractice reaches FT1 through
			// dataset_id.
			statement.execute("INSERT INTO practice (id, name, dataset_id) VALUES (900001, 'Test practice', 'FT1')");
			statement.close();
		} finally {
			connection.close();
		}
	}

	@AfterClass
	public static void stop() {
		// Each test class starts the ConnectionManager singleton in its setup and shuts it down
		// here.
		ConnectionManager.getInstance().shutdown();
	}

	@Test
	public void practiceSqlRunsAgainstTheSchemasOfItsDataSet() throws Exception {
		DataSet dataSet = DataSet.getDataSetForPractice(900001L);

		assertEquals("FT1", dataSet.getId());
		// Worked case: <<<FP>>> becomes fp_one and <<<FS>>> becomes fs_2024, the FT1 sources of
		// those types; the rest of the text is unchanged.
		assertEquals("SELECT * FROM fp_one.bill b JOIN fs_2024.procedure p ON p.code = b.code",
				dataSet.processSql("SELECT * FROM <<<FP>>>.bill b JOIN <<<FS>>>.procedure p ON p.code = b.code"));
		assertEquals(2, dataSet.getDataSources().length);
	}

	@Test
	public void newDataSetIsWrittenWithItsSources() throws Exception {
		DataSet dataSet = DataSet.createDataSet();
		dataSet.setID("FT2");
		dataSet.setName("Second set");
		// These are the same two sources FT1 already holds, so one source can belong to more than
		// one set.
		dataSet.setDataSources(new DataSource[] { DataSource.getDataSource("fp_one"), DataSource.getDataSource("fs_2024") });

		Connection connection = TestDatabase.connect();
		try {
			// With auto-commit off, the set row and its source links become visible together at
			// the commit below and not before.
			connection.setAutoCommit(false);
			// The set row is written before its source links.
			dataSet.write(connection);
			dataSet.writeDataSources(connection);
			connection.commit();
		} finally {
			connection.close();
		}

		// Loaded afresh by id, so this reads what was committed and not the object built above.
		DataSet loaded = DataSet.getDataSet("FT2");
		assertEquals("Second set", loaded.getName());
		// Marker order in the text doesn't matter: each marker is replaced by the set's source of
		// that type.
		assertEquals("x fs_2024 fp_one", loaded.processSql("x <<<FS>>> <<<FP>>>"));
	}

	@Test
	public void newDataSetIsWrittenAgainAfterARename() throws Exception {
		DataSet dataSet = DataSet.createDataSet();
		dataSet.setID("FT4");
		dataSet.setName("Fourth set");

		Connection connection = TestDatabase.connect();
		try {
			dataSet.write(connection);
			dataSet.setName("Fourth set renamed");
			// A second write of the same object must not be rejected as a taken id; the check in
			// the last test applies only to a different set reusing FT1.
			dataSet.write(connection);
		} finally {
			connection.close();
		}

		assertEquals("Fourth set renamed", DataSet.getDataSet("FT4").getName());
	}

	@Test
	public void invalidDataSetsAreNotWritten() throws Exception {
		// too short an id; an id already taken; a source of a type the practice schema is not used with
		DataSet shortId = DataSet.createDataSet();
		// A one-character id is too short.
		shortId.setID("F");
		shortId.setName("Short");
		DataSet taken = DataSet.createDataSet();
		// FT1 already exists from the class setup.
		taken.setID("FT1");
		taken.setName("Taken");
		DataSet unrelated = DataSet.createDataSet();
		unrelated.setID("FT3");
		unrelated.setName("Unrelated codes");
		unrelated.setDataSources(new DataSource[] { DataSource.getDataSource("fp_one"), DataSource.getDataSource("fs_2025") });

		Connection connection = TestDatabase.connect();
		try {
			for (DataSet dataSet : new DataSet[] { shortId, taken, unrelated }) {
				try {
					// Each write must throw before storing anything; returning normally fails the
					// test with the id named.
					dataSet.write(connection);
					fail("written: " + dataSet.getId());
				} catch (ValidationException expected) {
					// The rejected set also reports errors from validate(), so write's rejection
					// and validate agree.
					assertTrue(dataSet.validate().hasErrors());
				}
			}
		} finally {
			connection.close();
		}
	}
}
