/*
 * Exercises a Reactor end to end against PostgreSQL. Before each test, setUp loads reaktor.sql
 * through ReaktorSchemaTest.ApplySchema. startReactor builds a fresh reactor with its own
 * MetaBase, CompoundBase and PeerBase under context "/galdafen", and records it so tearDown can
 * shut it down. Several tests write through one reactor's edit session and check through a second
 * reactor. Names carry System.nanoTime so rows left by earlier runs don't match the filters.
 */
package za.co.pelvito;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import za.co.pelvito.base.CompoundBase;
import za.co.pelvito.base.peer.PeerBase;
import za.co.pelvito.iquery.EOperator;
import za.co.pelvito.meta.MetaBase;
import za.co.pelvito.net.Net;
import za.co.pelvito.postgres.ReaktorSchemaTest;
import za.co.pelvito.query.Adjacent;
import za.co.pelvito.query.And;
import za.co.pelvito.query.AtomFilter;
import za.co.pelvito.query.ClassFilter;
import za.co.pelvito.query.KeyFilter;
import za.co.pelvito.session.Session;
import za.co.pelvito.util.Config;
import za.co.pelvito.util.PropertiesConfig;

/**
 * A reactor over a PeerBase on this machine's PostgreSQL (reaktor schema from reaktor.sql), with
 * the classes of classes.xml: nodes saved through one reactor's session are read back and found
 * by a query through a second reactor, whose cache starts empty.
 */
public class ReactorTest {

  /**
   * Overridable with -Dpelvito.test.jdbcURL; it has the same default as the schema test, so both
   * use one database.
   */
  static final String URL = System.getProperty("pelvito.test.jdbcURL", "jdbc:postgresql://127.0.0.1:5432/galdafen_test");
  /**
   * Class ids as classes.xml names them; THING carries the atoms name and count, and TAG carries
   * an atom thing that holds a key.
   */
  static final String THING = "za.co.pelvito.test.C_THING";
  static final String TAG = "za.co.pelvito.test.C_TAG";

  /**
   * Every reactor that startReactor made, so tearDown can reach all of them even when a test stops
   * midway.
   */
  List<IReactor> reactors = new ArrayList<IReactor>();

  @Before
  public void setUp() throws Exception {
    // The schema is loaded on a short-lived connection; the reactors open their own through the
    // SQLBase properties.
    Connection connection = DriverManager.getConnection(URL, "sa", "");
    ReaktorSchemaTest.ApplySchema(connection);
    connection.close();
  }

  @After
  public void tearDown() throws Exception {
    // Runs after failed tests as well, so no reactor started by one test outlives it.
    for (IReactor reactor : reactors)
      reactor.shutdown();
  }

  /** A reactor with its own meta base, cache and PeerBase registered as context "/galdafen". */
  private IReactor startReactor() throws Exception {
    // The SQLBase keys point the PeerBase at the same database and account as setUp; meta.path
    // loads classes.xml from this test's package on the class path.
    Properties properties = new Properties();
    properties.put("za.co.pelvito.base.sql.SQLBase.user", "sa");
    properties.put("za.co.pelvito.base.sql.SQLBase.password", "");
    properties.put("za.co.pelvito.base.sql.SQLBase.jdbcURL", URL);
    properties.put("za.co.pelvito.meta.path", getClass().getResource("classes.xml").toString());
    IConfig config = new Config(new PropertiesConfig(properties));

    // Everything is wired before startup is called: the INet is set, and the PeerBase is added to
    // the CompoundBase and registered under /galdafen.
    Net inet = new Net();
    MetaBase meta = new MetaBase(config);
    CompoundBase base = new CompoundBase();
    IReactor reactor = new Reactor(config, meta, base);
    reactor.setINet(inet);
    PeerBase peer = new PeerBase(config, meta);
    base.addBase(peer);
    inet.registerContext("/galdafen", reactor, base, peer);
    reactor.startup();
    reactors.add(reactor);
    return reactor;
  }

  @Test
  public void savedNodeIsReadBackAndFoundByQuery() throws Exception {
    // nanoTime makes the name unique per run, so the name filter can match only the node saved
    // here.
    String name = "Thing" + System.nanoTime();

    ISession session = startReactor().session().editSession();
    INode node = session.newNode(THING, "/galdafen");
    node.setValue("name", name);
    node.setValue("count", 42L);
    session.save();
    Object id = node.getKey().id();

    // newSession on a second reactor starts with an empty cache, so keySet and getNode have to
    // reach the database.
    ISession other = startReactor().session().newSession();
    List<IKey> found = new ArrayList<IKey>();
    for (IKey k : other.keySet(new And(other.classFilter(THING), other.atomFilter(THING, "name", name))))
      found.add(k);
    assertEquals(1, found.size());
    assertEquals(id, found.get(0).id());

    INode read = other.getNode(found.get(0));
    assertEquals(THING, read.getFace().id());
    assertEquals(name, read.getValue("name"));
    // count is compared through Number, so the test does not depend on which numeric type it reads
    // back as.
    assertEquals(42L, ((Number) read.getValue("count")).longValue());
  }

  @Test
  public void batchedEditIsSavedAndCancelledEditIsDiscarded() throws Exception {
    IReactor reactor = startReactor();
    ISession session = reactor.session().editSession();
    INode node = session.newNode(THING, "/galdafen");
    node.setValue("name", "first");
    session.save();
    IKey key = node.getKey();

    ISession edit = reactor.session().editSession();
    // Two edits of one node inside a batch are both kept when endBatch is called, and the
    // following save writes them.
    edit.startBatch();
    edit.editNode(key).setValue("name", "second");
    edit.editNode(key).setValue("count", 7L);
    edit.endBatch();
    edit.save();

    ISession cancelled = reactor.session().editSession();
    cancelled.editNode(key).setValue("name", "discarded");
    // cancel drops the pending rename, so the stored name stays second.
    cancelled.cancel();
    cancelled.save(); // nothing left to save

    // Checked first through the same reactor, then through a fresh one that resolves the key from
    // its URI in its own Net.
    assertEquals("second", reactor.session().getNode(key).getValue("name"));
    IReactor other = startReactor();
    INode read = other.session().getNode(other.getINet().getKey(key.uri()));
    assertEquals("second", read.getValue("name"));
    assertEquals(7L, ((Number) read.getValue("count")).longValue());
  }

  /**
   * Collects key ids in iteration order so they can be compared with expected id lists.
   */
  private static List<Object> ids(Iterable<IKey> keys) {
    List<Object> ids = new ArrayList<Object>();
    for (IKey k : keys)
      ids.add(k.id());
    return ids;
  }

  @Test
  public void isNullAtomFilterFindsNodesWithoutAndWithValue() throws Exception {
    String name = "Null" + System.nanoTime();
    ISession session = startReactor().session().editSession();
    INode counted = session.newNode(THING, "/galdafen");
    counted.setValue("name", name);
    counted.setValue("count", 1L);
    INode uncounted = session.newNode(THING, "/galdafen");
    uncounted.setValue("name", name);
    session.save();

    ISession other = startReactor().session().newSession();
    // ISNULL with TRUE matches the node whose count is unset; setNot on the same filter object
    // then matches the one that has a count. The shared unique name keeps each result to one id.
    AtomFilter isNull = new AtomFilter(other.face(THING).atom("count"), EOperator.ISNULL, Boolean.TRUE);
    assertEquals(Arrays.asList((Object) uncounted.getKey().id()), ids(other.keySet(new And(other.atomFilter(THING, "name", name), isNull))));
    isNull.setNot(true);
    assertEquals(Arrays.asList((Object) counted.getKey().id()), ids(other.keySet(new And(other.atomFilter(THING, "name", name), isNull))));
  }

  @Test
  public void adjacentWithInactiveStartFilterJoinsEndOnEndColumn() throws Exception {
    // The edge is made only after the first save has stored start and end, and a second save
    // writes it.
    ISession session = startReactor().session().editSession();
    INode start = session.newNode(THING, "/galdafen");
    INode end = session.newNode(THING, "/galdafen");
    session.save();
    INode edge = session.newEdge(THING, start, end);
    session.save();

    ISession other = startReactor().session().newSession();
    // The start filter is switched off with setActive(false), so the match must rest on the end
    // key alone; the only edge ending at end is the one just made.
    ClassFilter inactive = new ClassFilter(other.face(THING));
    inactive.setActive(false);
    Adjacent adjacent = new Adjacent().startsWith(inactive).endsWith(new KeyFilter(other.inet().getKey(end.getKey().uri())));
    assertEquals(Arrays.asList((Object) edge.getKey().id()), ids(other.keySet(adjacent)));
  }

  @Test
  public void atomSetToNullInAnEditIsNotReadFromTheParentCache() throws Exception {
    IReactor reactor = startReactor();
    ISession session = reactor.session().editSession();
    INode node = session.newNode(THING, "/galdafen");
    node.setValue("name", "first");
    session.save();
    IKey key = node.getKey();
    // This read puts the node, with name first, into the reactor session's cache.
    assertEquals("first", reactor.session().getNode(key).getValue("name"));

    ISession edit = reactor.session().editSession();
    INode edited = edit.editNode(key);
    edited.setValue("name", null);
    // After setValue(null) in the child edit session, iifCachedAtom must answer null rather than
    // the first held by the parent.
    assertNull(edit.cache().iifCachedAtom(key, edited.getFace().getAtom("name")));
  }

  @Test
  public void referencedNodeIsReportedAsReferent() throws Exception {
    IReactor reactor = startReactor();
    ISession session = reactor.session().editSession();
    INode thing = session.newNode(THING, "/galdafen");
    INode tag = session.newNode(TAG, "/galdafen");
    tag.setValue("thing", thing.getKey());
    session.save();

    // A TAG whose thing atom holds the THING's key must list exactly that key as its referent.
    assertArrayEquals(new IKey[] {thing.getKey()}, reactor.session().cache().getReferents(tag.getKey()));
  }

  @Test
  public void negatedRangeFilterMatchesValueOutsideRange() throws Exception {
    ISession session = startReactor().session().editSession();
    // Works on an unsaved node: keySet(node) holds just that node, and subset applies the chained
    // filter, count = 10 turned into NOT count < 10.
    INode node = session.newNode(THING, "/galdafen");
    node.setValue("count", 42L);
    // 42 is not below 10
    assertEquals(1, session.keySet(node).subset(session.atomFilter(THING, "count", 10L).setOperator(EOperator.LT).setNot(true)).size());
  }

  @Test
  public void deleteAllKeepsTheEndOfAnOutgoingEdge() throws Exception {
    // After deleteAll(start) is saved, the end of start's outgoing edge must still be found by its
    // unique name through a fresh reactor.
    String name = "End" + System.nanoTime();
    ISession session = startReactor().session().editSession();
    INode start = session.newNode(THING, "/galdafen");
    INode end = session.newNode(THING, "/galdafen");
    end.setValue("name", name);
    session.newEdge(THING, start, end);
    session.save();

    session.deleteAll(start);
    session.save();

    ISession other = startReactor().session().newSession();
    assertEquals(1, other.keySet(new And(other.classFilter(THING), other.atomFilter(THING, "name", name))).size());
  }

  @Test
  public void emptyNestedBatchEnds() throws Exception {
    // Each nested startBatch is matched by an endBatch; once the outer batch ends with nothing in
    // it, no current batch is left.
    ISession edit = startReactor().session().editSession();
    edit.startBatch();
    edit.startBatch();
    edit.endBatch(); // the nested batch, left empty
    edit.endBatch();
    assertNull(((Session) edit).currentBatch());
  }
}
