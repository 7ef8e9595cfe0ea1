/*
 * Calls the reaktor schema's SQL functions directly. It checks the notices that a PGService
 * listener turns into PGMessages, and the rows that reaktor.stream returns for one node.
 * ApplySchema is public and static so ReactorTest loads the same reaktor.sql. setUp applies the
 * schema twice and creates the service, and tearDown stops it. The second test kills the
 * listener's backend and shows that calling startService again restores notices.
 */
package za.co.pelvito.postgres;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Scanner;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import za.co.pelvito.ipc.IMessage;

/**
 * The reaktor schema on this machine's PostgreSQL: node changes made through its functions reach
 * a PGService listener as PGMessages, and stream() returns a node in the row layout SQLStream
 * reads.
 */
public class ReaktorSchemaTest {

  static final String URL = System.getProperty("pelvito.test.jdbcURL", "jdbc:postgresql://127.0.0.1:5432/galdafen_test");

  Connection connection;
  PGService service;

  public static void ApplySchema(Connection connection) throws Exception {
    // The leading slash looks the resource up from the class path root; the assert gives a clear
    // message instead of a NullPointerException in Scanner.
    InputStream in = ReaktorSchemaTest.class.getResourceAsStream("/za/co/pelvito/sql/reaktor.sql");
    assertNotNull("reaktor.sql on the class path", in);
    // The \A delimiter matches only at the start of input, so next returns the whole script, which
    // a single execute runs.
    String sql = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
    Statement statement = connection.createStatement();
    statement.execute(sql);
    statement.close();
  }

  @Before
  public void setUp() throws Exception {
    connection = DriverManager.getConnection(URL, "sa", "");
    ApplySchema(connection);
    ApplySchema(connection); // a second run must leave the schema as it is
    // Created but not started: each test calls startService itself, and tearDown stops it either
    // way.
    service = new PGService(URL, "sa", "");
  }

  @After
  public void tearDown() throws Exception {
    service.stopService();
    connection.close();
  }

  /**
   * Returns the first column of the first row as a long; it is also used just to call functions
   * for their effect, with the value ignored.
   */
  private long scalar(String sql) throws Exception {
    Statement statement = connection.createStatement();
    ResultSet rs = statement.executeQuery(sql);
    rs.next();
    long value = rs.getLong(1);
    statement.close();
    return value;
  }

  /**
   * Polls in half-second waits for up to ten seconds for the next PGMessage about the given node,
   * dropping messages about other nodes. It returns null on timeout so the caller's assertNotNull
   * names the missing notice.
   */
  private PGMessage next(BlockingQueue<IMessage> queue, long node) throws Exception {
    long until = System.currentTimeMillis() + 10000;
    while (System.currentTimeMillis() < until) {
      IMessage message = queue.poll(500, TimeUnit.MILLISECONDS);
      if (message instanceof PGMessage && ((PGMessage) message).getID().longValue() == node)
        return (PGMessage) message;
    }
    return null;
  }

  @Test
  public void nodeChangesReachTheListenerAndStreamBack() throws Exception {
    assertTrue(service.startService());
    BlockingQueue<IMessage> queue = service.getQueue();

    // assertClass and assertAtom give the ids of the test class and of its name atom, which has
    // the C_LABEL type written by setLABEL.
    long cls = scalar("select reaktor.assertClass('za.co.pelvito.test.C_THING', 'Thing', null, null)");
    long atom = scalar("select reaktor.assertAtom('za.co.pelvito.C_LABEL', 'za.co.pelvito.test.C_THING.name', 'Name', 0, null)");
    // parent and node are both inserted as this class, then node is assigned under parent.
    long parent = scalar("select reaktor.nextID()");
    long node = scalar("select reaktor.nextID()");
    scalar("select reaktor.insertNode(" + parent + ", " + cls + ", null, null, null)");
    scalar("select reaktor.insertNode(" + node + ", " + cls + ", null, null, null)");
    scalar("select reaktor.setLABEL(" + node + ", " + atom + ", 'first')");
    scalar("select reaktor.assignNode(" + node + ", " + parent + ", null, null)");

    // The node's notices arrive in change order: insert (event 4, with the class id), atom update
    // (2, no content), assign (5).
    PGMessage insert = next(queue, node);
    assertNotNull("insert notice", insert);
    assertEquals(4L, insert.getEventID());
    assertEquals("reaktor", insert.getSourceID());
    assertEquals(Long.valueOf(cls), insert.getCID());

    PGMessage update = next(queue, node);
    assertNotNull("atom notice", update);
    assertEquals(2L, update.getEventID());
    assertNull(update.getContent());

    PGMessage assign = next(queue, node);
    assertNotNull("assign notice", assign);
    assertEquals(5L, assign.getEventID());
    // The assign content is six Long slots, with the parent id in the fourth and the rest null.
    assertArrayEquals(new Long[] {null, null, null, parent, null, null}, (Long[]) assign.getContent());

    // header row (class negated, super), hyperspace row, then the atom value
    Statement statement = connection.createStatement();
    // Ordering by id, ctrl and sysid fixes the order in which the checks below walk the rows.
    ResultSet rs = statement.executeQuery("select s.id, s.sysid, s.big, s.str from reaktor.stream(array[" + node
        + "]::bigint[]) s order by id, ctrl, sysid");
    assertTrue(rs.next());
    assertEquals(-cls, rs.getLong(2));
    assertEquals(parent, rs.getLong(3));
    assertTrue(rs.next());
    // The middle row's sysid is null; after getLong only wasNull tells that apart from 0.
    rs.getLong(2);
    assertTrue(rs.wasNull());
    assertTrue(rs.next());
    assertEquals(atom, rs.getLong(2));
    assertEquals("first", rs.getString(4));
    // Exactly three rows: the node has one atom value and nothing more.
    assertTrue(!rs.next());
    statement.close();

    // The delete notice carries the parent in its first content slot, and the node's row is gone
    // from reaktor.a.
    scalar("select reaktor.deleteNode(" + node + ")");
    PGMessage delete = next(queue, node);
    assertNotNull("delete notice", delete);
    assertEquals(6L, delete.getEventID());
    assertEquals(Long.valueOf(parent), ((Long[]) delete.getContent())[0]);
    assertEquals(0L, scalar("select count(*) from reaktor.a where id = " + node));
  }

  @Test
  public void listenerStartsAgainAfterItsConnectionDrops() throws Exception {
    assertTrue(service.startService());
    long cls = scalar("select reaktor.assertClass('za.co.pelvito.test.C_THING', 'Thing', null, null)");
    // Terminates every other backend that is running a LISTEN; this cuts the service's listening
    // connection and leaves the test's own connection intact.
    scalar("select count(pg_terminate_backend(pid)) from pg_stat_activity where query like 'LISTEN %' and pid <> pg_backend_pid()");

    // as the DataCenter's polling loop does: start the service again until a change is heard
    PGMessage heard = null;
    // Up to 20 rounds: each restarts the service, inserts a fresh node and polls for half a
    // second. Only that round's node is matched, so notices lost while the listener was down don't
    // count.
    for (int i = 0; i < 20 && heard == null; i++) {
      service.startService();
      long node = scalar("select reaktor.nextID()");
      scalar("select reaktor.insertNode(" + node + ", " + cls + ", null, null, null)");
      long until = System.currentTimeMillis() + 500;
      while (heard == null && System.currentTimeMillis() < until) {
        IMessage message = service.getQueue().poll(100, TimeUnit.MILLISECONDS);
        if (message instanceof PGMessage && ((PGMessage) message).getID().longValue() == node)
          heard = (PGMessage) message;
      }
    }
    assertNotNull("a change after the reconnect", heard);
  }
}
