/*
 * Tests two counters: NextNumberGenerator.getNextNumber, which fills the # run of a key pattern
 * with the next value of a stored counter, and ConnectionManager.getNextNumber, which returns
 * plain numbers within a connection's transaction. The class setup starts the test database, and
 * before each test the stored counters these keys use are deleted, so every test's numbers start
 * at 1. The cases cover sharing a counter across table spellings and pattern widths, a pattern
 * with no #, and concurrent callers.
 */
package za.co.galdafen.datamanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import za.co.galdafen.utils.validation.ValidationException;

/**
 * Key numbers handed out by NextNumberGenerator and sequence numbers handed out by
 * ConnectionManager, on this machine's PostgreSQL (database galdafen_test, tables from the part's
 * schema.sql in their own schema).
 */
public class NextNumberGeneratorTest {

	@BeforeClass
	public static void start() throws Exception {
		TestDatabase.start();
	}

	@AfterClass
	public static void stop() {
		ConnectionManager.getInstance().shutdown();
	}

	@Before
	public void clearKeys() throws Exception {
		Connection connection = TestDatabase.connect();
		try {
			// Removes every stored counter whose keysequence contains ".FT", which matches the
			// keys these tests use.
			connection.createStatement().executeUpdate("DELETE FROM galdafen.nextnumber WHERE keysequence LIKE '%.FT%'");
		} finally {
			connection.close();
		}
	}

	@Test
	public void handsOutTheNextNumberForAKeySequence() throws Exception {
		assertEquals("FTINV0001", NextNumberGenerator.getNextNumber("nextnumber", "FTINV####"));
		assertEquals("FTINV0002", NextNumberGenerator.getNextNumber("nextnumber", "FTINV####"));
		// The schema-qualified table name reaches the same counter, so numbering carries on at 3.
		assertEquals("FTINV0003", NextNumberGenerator.getNextNumber("galdafen.nextnumber", "FTINV####"));
	}

	@Test
	public void widthIsAMinimumAndKeysDifferingOnlyInWidthShareACounter() throws Exception {
		assertEquals("FTR1X", NextNumberGenerator.getNextNumber("nextnumber", "FTR#X"));
		// Same counter as FTR#X, now at 2, padded to three digits because the pattern has three #.
		assertEquals("FTR002X", NextNumberGenerator.getNextNumber("nextnumber", "FTR###X"));
		// Seven calls take the counter from 3 to 9, so the next call hands out 10.
		for (int i = 3; i <= 9; i++) {
			NextNumberGenerator.getNextNumber("nextnumber", "FTR#X");
		}
		// A single # is only a minimum width: 10 is printed in full as FTR10X.
		assertEquals("FTR10X", NextNumberGenerator.getNextNumber("nextnumber", "FTR#X"));
		// A preamble gives a counter of its own; it is not part of the number.
		assertEquals("FTR01X", NextNumberGenerator.getNextNumber("nextnumber", "ABC12.FTR##X"));
	}

	@Test
	public void malformedKeySequenceIsRejected() throws Exception {
		try {
			// With no # there is nowhere to put the number, so the call throws
			// ValidationException.
			NextNumberGenerator.getNextNumber("nextnumber", "FTNOPLACEHOLDER");
			fail("accepted a key without #");
		} catch (ValidationException expected) {
			// nothing was handed out
		}
	}

	@Test
	public void concurrentCallersNeverGetTheSameNumber() throws Exception {
		// Four threads share 20 calls on one key. After sorting, the results must be exactly
		// FTC001 to FTC020 (i=0 gives FTC001), with no duplicate and no gap.
		ExecutorService executor = Executors.newFixedThreadPool(4);
		try {
			List<Future<String>> futures = new ArrayList<Future<String>>();
			for (int i = 0; i < 20; i++) {
				futures.add(executor.submit(new Callable<String>() {
					public String call() throws Exception {
						return NextNumberGenerator.getNextNumber("nextnumber", "FTC###");
					}
				}));
			}
			List<String> numbers = new ArrayList<String>();
			for (Future<String> future : futures) {
				numbers.add(future.get());
			}
			Collections.sort(numbers);
			for (int i = 0; i < 20; i++) {
				assertEquals(String.format("FTC%03d", i + 1), numbers.get(i));
			}
		} finally {
			// shutdownNow also stops the pool if an assertion fails early.
			executor.shutdownNow();
		}
	}

	@Test
	public void sequenceNumbersFollowEachOther() throws Exception {
		// Both numbers are taken on this one connection and committed together at the end.
		Connection connection = ConnectionManager.getInstance().createConnection();
		try {
			long first = ConnectionManager.getInstance().getNextNumber("FT_Notification", connection);
			long second = ConnectionManager.getInstance().getNextNumber("FT_Notification", connection);
			connection.commit();
			// The second call follows the first by exactly one within the same transaction.
			assertEquals(first + 1, second);
		} finally {
			connection.close();
		}
	}
}
