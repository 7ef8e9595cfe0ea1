/*
 * Exercises a reactor built by the inherited setUp against relational, legacy and graph queries,
 * session writes and a few raw timing loops, printing results to standard output. setUp must run
 * first, because it creates the reactor and calls initialize before startup. initialize adds extra
 * metadata and stores the first legacy base and the first peer base in two fields, which later
 * tests use to build keys, queries and data sources. Most tests read through reactor.session() and
 * its cache. Tests that write open a new session, make it writable and call save. Timings come
 * from differences of System.currentTimeMillis.
 */
package za.co.pelvito.test;

import java.security.SecureRandom;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import za.co.pelvito.IAtom;
import za.co.pelvito.IBase;
import za.co.pelvito.IContext;
import za.co.pelvito.IKey;
import za.co.pelvito.IMeta;
import za.co.pelvito.INode;
import za.co.pelvito.IReactor;
import za.co.pelvito.ISession;
import za.co.pelvito.Interface;
import za.co.pelvito.atoms.TimestampAtom;
import za.co.pelvito.base.CompoundBase;
import za.co.pelvito.base.IKeySet;
import za.co.pelvito.base.KeySet;
import za.co.pelvito.base.legacy.LegacyBase;
import za.co.pelvito.base.legacy.MetaData;
import za.co.pelvito.base.legacy.Tuple;
import za.co.pelvito.base.peer.PeerBase;
import za.co.pelvito.base.sql.SQLBase;
import za.co.pelvito.base.sql.SQLDataSource;
import za.co.pelvito.base.sql.SQLDataSourcePool;
import za.co.pelvito.imeta.IMetaNode;
import za.co.pelvito.iquery.IFilter;
import za.co.pelvito.iquery.IQuery;
import za.co.pelvito.query.Adjacent;
import za.co.pelvito.query.And;
import za.co.pelvito.query.AtomFilter;
import za.co.pelvito.query.ClassFilter;
import za.co.pelvito.query.ContextFilter;
import za.co.pelvito.query.HorizonFilter;
import za.co.pelvito.query.KeyFilter;
import za.co.pelvito.query.Script;
import za.co.pelvito.util.Formatter;

/**
 * Tests for bases outputs.
 *
 */
public class TestBase extends AbstractTest {

	/**
	 * First LegacyBase met by initialize; it stays null until initialize has run, and tests that
	 * build legacy tuples or read legacy metadata depend on it.
	 */
	LegacyBase legacybase = null;
	/**
	 * First PeerBase met by initialize; tests use it to make keys from plain numeric ids and to
	 * borrow or release SQL data sources.
	 */
	PeerBase peerbase = null;

	/**
	 * Runs setUp and then only testConcurrency1; main returns as soon as the threads are started,
	 * and they keep working after it, because tearDown is not called.
	 */
	public static void main(String[] args) {
		try {
			TestBase test = new TestBase();
			test.setUp();
			test.testConcurrency1();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads the ERA metadata and remembers the first legacy and peer bases.
	 * 
	 * @throws Exception
	 */
	public void initialize(IReactor reactor) throws Exception {
		// setUp calls initialize before reactor.startup(), so this metadata is registered before
		// the reactor starts.
		reactor.metabase().addMetaURI("za.co.galdafen.era/xml/era.xml");

		// The null checks keep only the first match of each type, so later bases of the same type
		// are ignored.
		for (IBase base: ((CompoundBase) reactor.base()).getBases())
			if (base instanceof LegacyBase && legacybase == null)
				legacybase = (LegacyBase) base;
			else if (base instanceof PeerBase && peerbase == null)
				peerbase = (PeerBase) base;
	}

	public void testAdjacent() {
		// The /L00 context is the legacy base registered by setUp, so this key resolves through
		// that base.
		IKey start = reactor.getINet().getKey("/L00/(25,43408)");

		Adjacent startwith = new Adjacent().endsWith(new KeyFilter(start)).start();
		Adjacent endwith = new Adjacent().startsWith(new KeyFilter(start)).end();
		KeySet endset = new KeySet(reactor.session().cache(), endwith);
		KeySet startset = new KeySet(reactor.session().cache(), startwith);
		// addAll merges the start-side result into endset, so the size printed at the end covers
		// both adjacency queries.
		endset.addAll(startset);
		
		Set<Object> contact = new HashSet<Object>();
		for (INode node: endset.nodes()) {
			System.out.println(node.getFace().getCaption());
			contact.add(node.getFace().getCaption());
		}

		System.out.println("Map: " + endset.size());
	}

	/**
	 * Starts 50 threads that each run testFilter3 ten times, 500 runs in all, on the same shared
	 * reactor session; an exception ends only that thread's loop, and the method returns without
	 * waiting for any thread.
	 */
	public void testConcurrency() {
		for (int t = 0; t < 50; t ++)
			new Thread() {
			public void run() {
				try {
					for (int i = 0; i < 10; i ++)
						testFilter3();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	public void testConcurrency1() {
		// The inner loop runs once, because t < 1, so each PeerBase gets exactly one thread.
		for (final IBase base: ((CompoundBase) reactor.base()).getBases())
			if (base instanceof PeerBase)
				for (int t = 0; t < 1; t ++) {
					final IBase peer = base;
					new Thread() {
						public void run() {
							// The cast succeeds only if the peer base is an SQLBase; each thread
							// borrows its own data source and hands it back to the pool below.
							final SQLDataSource source = ((SQLBase) peer).getDataSource();
							ResultSet data = null;
							int total = 0;
							// Retry until the query succeeds
							while (data == null)
								try {
									// The cross join yields n × n × min(n, 30) rows for a table of
									// n rows; for example, n = 100 gives 100 × 100 × 30 = 300000
									// rows to count.
									data = source.executeQuery(source.getStatement(
											"select * from reaktor.n n0, reaktor.n n1, " + 
													"(select * from reaktor.n limit 30) n2"));
									while (data.next())
										total ++;
								} catch (Exception e) {
									System.out.println(e.getMessage());
								}

							// Returns this thread's source to the default pool before the pool's
							// approximate size is printed, so the printed size reflects the
							// release.
							SQLDataSourcePool.DefaultPool(null).releaseThreadLocal(source);
							System.out.println(
									Thread.currentThread().getId() + " exec: " + total + " rows. Pool size: " +
									SQLDataSourcePool.DefaultPool(null).getApproximateSize());
						}
					}.start();
				}
	}

	public void testFilter3() {
		ClassFilter cf = new ClassFilter(); 
		cf.setFaces(reactor.meta().getInterface("za.co.galdafen.Patient"));
		
		AtomFilter afn = new AtomFilter(reactor.meta().getInterface("za.co.galdafen.Patient").getAtom("name"));
		afn.setArgument("(?i)L");

		// The And requires a node to pass both the Patient class filter and the name filter.
		KeySet set = new KeySet(reactor.session().cache(), new And(cf, afn));
		set.store();
		set.edges().store();
		set.edges().end();
		set.edges();
		for (IKey skey: set) {
			System.out.println("Patient key: " + skey);
			// For each matching key a fresh key set is opened from the session, and every edge
			// node is loaded separately through getNode.
			for (IKey dkey: reactor.session().keySet(skey).edges())
				System.out.println("  Edge: " + reactor.session().getNode(dkey));
		}
		System.out.println("Done");
	}

	public void testFilter4() throws Exception {
		String atomId = "medicalAidDetails";

		INode node = reactor.session().getNode(reactor.getINet().getKey("/L30/(33,58203)"));
		IMetaNode member = node.getFace().getMember(atomId);
		// The member is replaced by its "class" entry, which decides how edges are selected below.
		member = (IMetaNode) member.get("class");
		IKeySet keySet = reactor.session().keySet(node.getKey());
		
		// With no class entry the edges are selected by the atom id; otherwise they are selected
		// by the interface stored there, which must be an Interface for the cast to succeed.
		if (member == null)
			keySet = keySet.edges(atomId);
		else
			keySet = keySet.edges((Interface) member);
		
		for (IKey edge: keySet) {
			INode enode = reactor.session().getNode(edge);
			// Resolves each edge to its end node; the result is only held in the loop variable, so
			// the loop's effect is to force these lookups.
			enode = enode.end();
		}
	}

	public void testFilter5() throws Exception {
		INode node = reactor.session().getNode(reactor.getINet().getKey("/L30/(41,23184)"));
		// Only contexts that have no class entry, do have a limit, and whose limit is exactly 1
		// reach the lookup at the end of the loop.
		for (IContext context: node.getFace().getContexts()) {
			if (context.get("class") != null)
				continue;
			if (context.get("limit") == null)
				continue;
			
			// The limit must be a Number or the cast throws; intValue truncates, so a limit of 1.5
			// also counts as 1.
			if (1 != ((Number) context.getLimit()).intValue())
				continue;
			
			reactor.session().keySet(node).edges(context.getName()).end().getNode();
		}
	}

	public void testUserAdmin(String[] args) throws Exception {
		reactor.startup();
		// The new session is made writable with auto-commit on, and no save() follows, unlike the
		// other write tests.
		ISession session = reactor.session().newSession();
		session.setReadOnly(false);
		session.setAutoCommit(true);
		session.newNode(reactor.meta().getInterface("za.co.galdafen.useradmin.User")).setValue("roleName", "test");
	}
	
	/**
	 * Each call prints its depth and then calls itself with depth plus one; nothing ends the
	 * recursion, so it runs until the JVM throws StackOverflowError, and the last printed number
	 * shows how deep the stack got.
	 */
	public void testStackoverflow(int i) {
		System.out.println("Stack: " + i);
		testStackoverflow(++ i);
	}

	
	/**
	 * Turns the metadata node into a legacy query and prints the SQL the legacy builder makes for
	 * it; it needs legacybase to be set by initialize.
	 */
	public void test(String interfaceName) {
		try {
			IMetaNode meta = reactor.metabase().getMetaNode(interfaceName);

			IQuery query = legacybase.getQuery(meta);
			
			String sql = legacybase.getBuilder().getQuerySQL(query);
			System.out.println("Query: " + sql);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void testHashMap() {
		Object o = new Object();
      // Fills a million random Long keys, creating a new SecureRandom for each value, then times
      // inserting them into a raw HashMap.
      Long longs [] = new Long[1000000];
      long t = System.currentTimeMillis();
      for (int i = 0; i < longs.length; i ++)
          longs[i] = new Long(new SecureRandom().nextLong());

      System.out.println("Random longs: " + (System.currentTimeMillis() - t) + "ms");
      
      Map map = new HashMap();
      // t is reset here and not again before the strings are built, so the "Random strings" time
      // also includes filling the Long map.
      t = System.currentTimeMillis();
      for (int i = 0; i < longs.length; i++)
          map.put(longs[i], o);

      System.out.println("Longs Map: " + (System.currentTimeMillis() - t) + "ms");

      String strings [] = new String[longs.length];
      for (int i = 0; i < longs.length; i ++)
          strings[i] = "00" + longs[i].toString();

      System.out.println("Random strings: " + (System.currentTimeMillis() - t) + "ms");
      
      map = new HashMap();
      t = System.currentTimeMillis();
      for (int i = 0; i < strings.length; i++)
          map.put(strings[i], o);

      System.out.println("Strings Map: " + (System.currentTimeMillis() - t) + "ms");

	}
	
	public void testTransaction(String[] args) {
		String sql = null;
		SQLDataSource source = null;
		try {
			sql = "";
			// Each pair of arguments is joined with one space, and the pairs are appended with no
			// separator; {"a","b","c","d"} gives "a bc d", and with an odd count the last argument
			// is dropped, because 3 / 2 = 1.
			for (int i = 0; i < args.length / 2; i ++)
				sql += args[2*i] + " " + args[2*i + 1];

			System.out.println("S: " + sql);
			source = peerbase.getDataSource();
			source.getStatement(sql).execute();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The release runs on every path, including after a failed execute.
			peerbase.releaseDataSource(source);
		}
	}

	public void testInsert(String typeName) {
		ISession session = reactor.session().newSession();
		session.setReadOnly(false);
		INode node = session.newNode(typeName);
		// The atom name is built from the type name, so type "X" sets atom "X.ref".
		node.setValue(typeName + ".ref", "foobar1");
		System.out.println("New node: " + node.getKey());
		session.save();
	}

	public void testEdgeDelete() {
		ISession session = reactor.session().newSession();
		session.setReadOnly(false);
		// Deletes the node at /galdafen/5, a context registered by setUp for the first peer base,
		// and save makes the delete persistent.
		session.deleteNode(session.getNode(reactor.getINet().getKey("/galdafen/5")));
		session.save();
	}

	public void testMassiveInsert() {
		Object value;
		ISession session = reactor.session().newSession();
		session.setReadOnly(false);

		// One attribute map, with every value given as a string, is shared by all 2000 nodes
		// created below.
		Map attributes = new HashMap();
		attributes.put("rejected", "0.0");
		attributes.put("claimed", "172.7");
		attributes.put("surcharge", "0.0");
		attributes.put("patient_levy", "0.0");
		attributes.put("discount", "0.0");
		attributes.put("paid_to_provider", "172.7");
		
		IAtom atom = reactor.meta().assertedAtom("za.co.pelvito.A_EAV");
		// All 2000 person nodes are created in the same session and written by the single save
		// after the loop.
		for (int i = 0; i < 2000; i ++) {
			INode node = session.newNode("za.co.pelvito.C_PERSON");
			node.setValue("za.co.pelvito.A_REF", "Person: " + i);
			node.setValue("za.co.pelvito.A_LABEL", "Person: " + i);
			
			// Every node gets the same attribute map under the EAV atom.
			node.getCache().setAttributes(node.getKey(), atom, attributes);
		}

		session.save();
	}

	public void test(String[] args) {
		long t = System.currentTimeMillis();
		
		String claimType = args[0];
		List<Long> refnos = new ArrayList<Long>();
		// Parsing happens outside the try, so a non-numeric argument throws NumberFormatException
		// out of the method.
		for (int i = 1; i < args.length; i ++)
			refnos.add(Long.valueOf(args[i]));
		
		try {
			Interface claim = (Interface) reactor.metabase().getMetaNode(claimType);
			Tuple tuple = new Tuple(
					legacybase.getMetaData().getBaseID(claim),
					new Long(50));
			IKey key = reactor.getINet().getKey(tuple, legacybase);

			INode node = reactor.session().getNode(key);
			System.out.println("Node: " + node);
			Map atoms = reactor.session().cache().getAtoms(key);
			// Repeats the same lookup 9950 times (i from 50 to 9999), each time with a freshly
			// built tuple for id 50, so the printed time measures repeated key resolution and
			// cache access.
			for (int i = 50; i < 10000; i ++) {
				node = reactor.session().getNode(
						reactor.getINet().getKey(new Tuple(
								legacybase.getMetaData().getBaseID(claim),
								new Long(50)), legacybase));
				atoms = reactor.session().cache().getAtoms(key);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		System.out.println("Legacy variants: " + (System.currentTimeMillis() - t) + "ms");
	}

	public void testVariantQuery(String interfaceName) {
		long t = System.currentTimeMillis();
		try {
			t = System.currentTimeMillis();
			System.out.println("Storage : "
					+ ((MetaData) legacybase.getMetaData()).getStorage(reactor.meta().assertedInterface(interfaceName)));
			HorizonFilter horizon = new HorizonFilter((TimestampAtom) reactor.meta()
					.assertedAtom("za.co.pelvito.A_HORIZON"));
			horizon.setMinInclusive(Formatter.ParseDate("01/05/2009"));
			horizon.setMaxExclusive(Formatter.ParseDate("30/04/2010"));
			ClassFilter classFilter = new ClassFilter(new Interface[] {reactor.meta().assertedInterface(interfaceName)});
			AtomFilter refFilter = new AtomFilter(reactor.meta().assertedAtom("za.co.pelvito.A_REF"));
			refFilter.setArgument("30252");
			new And(classFilter, refFilter);
			KeySet keySet = new KeySet(reactor.session().cache(), classFilter);
			System.out.println("KeySet (" + keySet.size() + "): " + (System.currentTimeMillis() - t) + "ms");
			for (IKey key: keySet)
				System.out.println("key: " + key);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void testXIDsQuery(String interfaceName) {
		long t = System.currentTimeMillis();
		try {
			Long baseID = legacybase.getMetaData().getBaseID(reactor.metabase().getMetaNode(interfaceName));
			List<IKey> keys = new ArrayList<IKey>();
			for (int i = 0; i < 10; i ++)
				keys.add(reactor.getINet().getKey(new Tuple(baseID, new Long(i + 320378)), legacybase));

			for (int i = 0; i < 10; i ++)
				reactor.session().cache().getEdges(keys.get(i));

			System.out.println("Legacy edges: " + (System.currentTimeMillis() - t) + "ms");
			// On success t is reset here, so the final line prints only the near-zero time since
			// this point, while the line just before it holds the real cost.
			t = System.currentTimeMillis();
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println("Legacy edges: " + (System.currentTimeMillis() - t) + "ms");
	}

	public void testEdgesQuery(String keyName) {
		long t = System.currentTimeMillis();
		try {
			IKey key = reactor.getINet().getKey(keyName);
			IKeySet vertex = reactor.session().keySet(key);
			System.out.println("Vertex: " + vertex.getNode());
			// toArray()[0] throws when the key set is empty; the catch below prints that failure.
			System.out.println("   key: " + vertex.toArray()[0]);
			IKeySet edges = vertex.edges();
			System.out.println(" Edges: " + edges.size());
			for (INode edge: edges.nodes()) {
				System.out.println("  Edge: " + edge.getKey());
				System.out.println("    End: " + edge.end().getKey());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println("testEdgesQuery: " + (System.currentTimeMillis() - t) + "ms");
	}

	public void testKeyset(String keyName) {
		try {
			IKeySet keySet = reactor.session().keySet(reactor.getINet().getKey(keyName));
			keySet.getNode();
			// Follows only edges of the X_BILL_ITEM interface from the given key and prints each
			// end node.
			for (INode end: keySet.edges(reactor.meta().assertedInterface("za.co.galdafen.X_BILL_ITEM")).end().nodes())
				System.out.println("End: " + end);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void testAtomFilter(String roleName) throws Exception {
		AtomFilter filter = new AtomFilter(reactor.meta().assertedInterface("za.co.galdafen.useradmin.Role")
				.getAtom("roleName"));
		filter.setArgument(roleName);
		long t = System.currentTimeMillis();
		KeySet keySet = new KeySet(reactor.session().cache(), filter);
		// The timing covers building the key set only; the nodes are loaded afterwards in the
		// loop.
		System.out.println("KeySet: " + (System.currentTimeMillis() - t) + "ms");
		for (INode node: keySet.nodes())
			System.out.println("Node: " + node.getKey());
	}

	public void testFilter(String refNo) throws Exception {
		AtomFilter accountRef = new AtomFilter(reactor.meta().assertedAtom("za.co.galdafen.C_ACCOUNT.A_REF"));
		AtomFilter otherAccountRef = new AtomFilter(reactor.meta().assertedAtom("za.co.galdafen.C_ACCOUNT.A_REF"));
		HorizonFilter billHorizon = new HorizonFilter((TimestampAtom) reactor.meta()
				.assertedAtom("za.co.galdafen.C_BILL.A_HORIZON"));
		HorizonFilter otherBillHorizon = new HorizonFilter((TimestampAtom) reactor.meta()
				.assertedAtom("za.co.galdafen.C_BILL.A_HORIZON"));
		Adjacent adjacent = new Adjacent().startsWith(
				new And(new ClassFilter(new Interface[] {reactor.meta().assertedInterface("za.co.galdafen.C_BILL")}), billHorizon)).endsWith(
						new And(new ClassFilter(new Interface[] {reactor.meta().assertedInterface("za.co.galdafen.C_ACCOUNT")}), otherAccountRef)).end();
		accountRef.setArgument("118637");
		otherAccountRef.setArgument("118645");
		billHorizon.setMinInclusive(Formatter.ParseDate("01/05/2009"));
		billHorizon.setMaxExclusive(Formatter.ParseDate("30/07/2009"));
		otherBillHorizon.setMinInclusive(Formatter.ParseDate("01/06/2009"));
		otherBillHorizon.setMaxExclusive(Formatter.ParseDate("20/06/2009"));
		long t = System.currentTimeMillis();
		// The timing covers building the adjacency key set only, not the node loading that
		// follows.
		KeySet keySet = new KeySet(reactor.session().cache(), adjacent);
		System.out.println("KeySet: " + (System.currentTimeMillis() - t) + "ms");
		for (INode node: keySet.nodes())
			System.out.println("Node: " + node.getKey());
	}

	public void testFilter() throws Exception {
		ISession session = reactor.session().newSession();
		IMeta meta = session.meta();
		List<IFilter> filters = new ArrayList<IFilter>();
		filters.add(new ClassFilter(new Interface[] {meta.assertedInterface("za.co.galdafen.Bill")}));

		Long invoice = 16812L;
		Calendar calendar = Calendar.getInstance();
		// This date is 8 March 2012 with the current time of day.
		calendar.set(2012, Calendar.MARCH, 8);
		Date date = calendar.getTime();
		String baseId = null;
		AtomFilter subfilter = null;

		
		if (invoice != null)
			new AtomFilter(meta.assertedAtom("za.co.galdafen.Bill.billId")).setArgument(invoice);
		// date is set above, so the dateOfService filter joins the list; baseId is null, so no
		// context filter is added.
		if (date != null) {
			subfilter = new AtomFilter(meta.assertedAtom("za.co.galdafen.Bill.dateOfService"));
			subfilter.setArgument(date);
			filters.add(subfilter);
		}
		if (baseId != null)
			filters.add(new ContextFilter(session.inet().getContext("/L" + baseId)));
		subfilter = new AtomFilter(meta.assertedAtom("za.co.galdafen.Practice.practiceId"));
		subfilter.setArgument(2213L);
		// The start side is the And of the listed filters, here the Bill class filter and the date
		// filter, and the end side needs the Practice class.
		Adjacent adjacent = new Adjacent().startsWith(
				new And(filters.toArray(new IFilter[filters.size()]))).endsWith(
						new And(new ClassFilter(new Interface[] {meta.assertedInterface("za.co.galdafen.Practice")}))).start();
		IKeySet keySet = new KeySet(session.cache(), adjacent);
		// toArray fills an array sized to the key set so that Arrays.toString prints every key.
		System.out.println(Arrays.toString(keySet.toArray(new IKey[keySet.size()])));
	}


	public void testQuery(String queryString) throws Exception {
		// The query string is parsed against the reactor's metadata into a filter that drives the
		// key set.
		KeySet keySet = new KeySet(reactor.session().cache(), new Script(queryString, reactor.meta()).parse());
		// get(0) throws when the query matches nothing.
		INode node = keySet.nodes().get(0);
	}

	
	/**
	 * Test various parts of the peer.
	 */
	public void testPeer() {
		ISession session = reactor.session();
		IKey bill = peerbase.getKey(new Long(680850));
		INode node = session.cache().getNode(bill);
		IKey remittance = reactor.getINet().getKey(new Tuple(new Long(320304), new Long(320325)), legacybase);
		// Loads one peer node by numeric id and one legacy node by a two-part tuple, both through
		// the session cache.
		INode claim = session.cache().getNode(remittance);

		System.out.println("Remittance: " + node);
		System.out.println("Bill: " + claim);
		
		IMetaNode referenceNode = reactor.meta().assertedInterface("za.co.galdafen.era.X_REFERENCE");
		// After clear() the same two lookups run again against an emptied cache, so they cannot be
		// served from what was loaded above.
		session.cache().clear();
		node = session.cache().getNode(peerbase.getKey(new Long(680850)));
		claim = session.cache().getNode(reactor.getINet().getKey(new Tuple(new Long(320304), new Long(320325)), legacybase));
	}

	public void testNewRole(String roleName) throws Exception {
		ISession session = reactor.session().newSession();
		session.setReadOnly(false);
		Interface role = reactor.meta().assertedInterface(roleName);
		for (IAtom atom: role.getAtoms())
			System.out.println("Face atom: " + atom);

		INode node = session.newNode(role);
		System.out.println("Node: " + node.getKey());
		Map<String, Object> attributes = new HashMap<String, Object>();
		attributes.put("NAME", "foobar");
		attributes.put("ID", "0001010000000");
		// The properties atom takes a whole map; it is read back after the save to see what the
		// store returns.
		node.setValue(role.getAtom("properties"), attributes);
		node.setValue("roleName", "roleFoobar");
		session.save();
	
		// Clearing the shared cache makes the read below go back to the base instead of returning
		// the node that was just created.
		reactor.session().cache().clear();
		INode node2 = reactor.session().getNode(node.getKey());
		System.out.println((Object) node2.getValue("properties"));
	}

	public void testNewMetabase() throws Exception {
		ISession session = reactor.session();
		IKey bill = peerbase.getKey(new Long(766780));
		INode node = session.getNode(bill);

		// The node is read through the default session, then edited through a new writable
		// session, so the save below comes from that second session.
		session = session.newSession();
		session.setReadOnly(false);
		node = session.editNode(node.getKey());
		node.setValue("za.co.pelvito.C_PERSON.ref", "Doe");
		node.setValue("za.co.pelvito.C_PERSON.name", "was here.");
		Map foo = new HashMap();
		foo.put("eve", "was here with Roe");
		foo.put("moo", "was here with Doe");
		node.setValue("za.co.pelvito.C_PERSON.foo", foo);
		List bar = new ArrayList();
		bar.add("was here with Roe");
		bar.add("was here with Doe");
		node.setValue("za.co.pelvito.C_PERSON.bar", bar);
		Set set = new HashSet();
		set.add("new set roe");
		set.add("newer set roe");
		set.add("newest set roe");
		node.setValue("za.co.pelvito.I_CORPUS.set", set);
		
		session.save();
		
		// Clears and reloads twice, so the node printed below comes from a cold read after the
		// save.
		reactor.session().cache().clear();
		node = reactor.session().getNode(peerbase.getKey(766780L));
		reactor.session().cache().clear();
		node = reactor.session().getNode(peerbase.getKey(766780L));

		Interface face = node.getFace();
		for (IAtom atom: face.getAtoms())
			System.out.println("Atom: " + atom.storage().id() + ", value: " + node.getValue(atom));

		System.out.println("\n");
		// Prints the raw atom map kept by the cache, keyed by atom, for comparison with the values
		// read through the face above.
		Map atoms = node.getCache().getAtoms(node.getKey());
		for (IAtom key: (Set<IAtom>) atoms.keySet())
			System.out.println("Atom: " + key.storage().id() + ", value: " + atoms.get(key));
	}
}
