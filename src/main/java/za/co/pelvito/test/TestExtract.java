/*
 * Exercises the extractor. Some methods push vertices, edges and nodes onto an Extractor by hand;
 * others run meta-defined GExtract queries with a map of named inputs. Each run writes the
 * resulting graph as XML under /tmp through TestGraph, and testSerialise writes one meta node
 * through MetaEncoder. main times a full run: it sets up, extracts every appointment with its
 * attendees through foo, and tears down. In foo and testExtractor, each vertex or edge push is
 * closed by popExtractNode in reverse order, so the nesting of the output follows the nesting of
 * the calls.
 */
package za.co.pelvito.test;

import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import za.co.pelvito.IAtom;
import za.co.pelvito.IContext;
import za.co.pelvito.IKey;
import za.co.pelvito.IMeta;
import za.co.pelvito.INode;
import za.co.pelvito.IReactor;
import za.co.pelvito.ISession;
import za.co.pelvito.Interface;
import za.co.pelvito.Value;
import za.co.pelvito.base.IKeySet;
import za.co.pelvito.base.KeySet;
import za.co.pelvito.extractor.Extract;
import za.co.pelvito.extractor.Extractor;
import za.co.pelvito.extractor.GNode;
import za.co.pelvito.imeta.IMetaNode;
import za.co.pelvito.imeta.MetaException;
import za.co.pelvito.iquery.IFilter;
import za.co.pelvito.iquery.IOrder;
import za.co.pelvito.meta.MetaEncoder;
import za.co.pelvito.query.And;
import za.co.pelvito.query.AtomFilter;
import za.co.pelvito.query.AtomOrder;
import za.co.pelvito.query.ClassFilter;
import za.co.pelvito.query.ContextFilter;
import za.co.pelvito.query.KeyFilter;
import za.co.pelvito.serialize.XMLEncoder;
import za.co.pelvito.util.IndentingXMLStreamWriter;

public class TestExtract extends AbstractTest
{
	// node ids under /galdafen used to pick a random key in testQuery
	static int[] keys = {1, 160, 171, 298, 309, 347, 366, 458, 482, 501, 1292, 1478, 1543, 1726, 1797, 2612, 2725, 2736,
		2760, 2871, 3033, 3668, 3694, 8927, 8967, 9156, 9187, 9199, 10222, 10250, 10733, 10745, 10950, 10963, 10976,
		10987, 11015, 15283, 15329, 16096, 16239, 16252, 16263, 16274, 16647, 16778, 16803, 17646, 17657, 17720,
		17761, 17784, 17903, 17938, 18421, 18432, 21016, 21053, 21200, 21213, 21630, 21642, 21661, 22493, 22591,
		22867, 22988, 23023, 23034, 23384, 23509, 23556, 23581, 23592, 23705, 24160, 25460, 25479, 25662, 25826,
		26050, 26107, 26149, 26160, 26173, 26347, 26366, 26377, 26398, 26981, 26998, 27219, 27372, 27389, 28064,
		28090, 28377, 28396, 28415, 28428, 28455, 28486, 29136, 29181, 29397, 29409, 30288, 30307, 32603, 32777,
		32882, 32905, 32917, 32960, 33143, 33258, 33289, 33308, 33351, 33985, 34115, 34126, 34205, 34216, 34277,
		34290, 34649, 34775, 34946, 34971, 34996, 35249, 35356, 35382, 35583, 35594, 35620, 36448, 36473, 38332,
		38409, 38421, 38450, 38539, 38790, 38807, 38946, 39077, 39104, 39365, 39438, 39450, 39462, 39978, 40018,
		40251, 40292, 40328, 40340, 40352, 40369, 40404, 40529, 40548, 40573, 40619, 41270, 41695, 41706, 41741,
		41752, 41889, 42392, 44580, 44737, 44775, 44866, 44877, 44958, 44988, 45079, 45206, 45238, 45387, 45399,
		45890, 45922, 46038, 46050, 46087, 46098, 46111, 46158, 46169, 46626, 46686, 47757, 47780, 47835, 47853,
		47864, 48289, 48300, 48319, 48996, 50579, 50726, 50777, 50939, 51051, 51063, 51549, 51574, 51633, 51752,
		51963, 52133, 52276, 52305, 53212, 53317, 53334, 53717, 53734, 53771, 54018, 56693, 56955, 56967, 57487,
		57500, 57727, 57768, 57787, 57910, 57953, 57972, 58435, 58624, 58783, 58912, 59386, 59851, 60120, 60245,
		60258, 60611, 62624, 62667, 62679, 62693, 62719, 62746, 62758, 62769, 62780, 62801, 62834, 62892, 63118,
		63130, 63320, 63489, 63580, 63749, 64379, 64515, 64528, 64605, 64831, 65006, 65019, 65388, 65405, 66070,
		66091, 68850, 69029, 69050, 69140, 69326, 69481, 69494, 70393, 70406, 70482, 71044, 71058, 71208, 71221,
		71514, 71697, 71758, 71788, 71800, 71941, 71966, 72861, 72998, 73067, 73110, 73153, 73194, 73957, 76096,
		76115, 76180, 76217, 76362, 76896, 77589, 77760, 77786, 77798, 77943, 78070, 78105, 78706, 79097, 79192,
		79227, 79240, 79264, 80772, 80786, 80799, 80916, 80927, 81064, 81339, 81368, 83984, 84044, 84074, 84093,
		84216, 84787, 84874, 85051, 85095, 86038, 86050, 86062, 86189, 86625, 87021, 87034, 87203, 87214, 87291,
		87304, 87410, 87608, 87636, 87657, 88431, 88460, 88603, 88636, 88963, 88986, 89007, 89019, 89222, 89233,
		89818, 89853, 89945, 90946, 90958, 90970, 91299, 91312, 91323, 92653, 92664, 92737, 92750, 92789, 92870,
		92894, 93039, 93056, 93101, 93138, 93247, 93512, 93557, 93828, 93840, 94027, 94041, 94395, 94420, 94543,
		94564, 94575, 95206, 95218, 95323, 95432, 95471, 96016, 96112, 96133, 96253, 96272, 96299, 96676, 97035,
		97055, 97104, 97121, 97188, 97200, 97331, 97344, 97459, 97528, 97996, 98142, 98177, 98300, 98311, 98338,
		98723, 98835, 100078, 100167, 100258, 100269, 100280, 100313, 100332, 100455, 100474, 100505, 100556,
		101359, 101371, 101528, 101611, 101644, 101661, 101826, 102115, 103060, 103249, 103263, 104732, 104869,
		104899, 104924, 105006, 105045, 105239, 105268, 105387, 105458, 105614, 105992, 106021, 106089, 106254,
		106267, 106294, 106305, 106578, 106643, 106701, 106713, 106732, 106862, 106873, 106885, 107932, 107945,
		108062, 108222, 108263, 108276, 108451};

	public static void main(String args[])
	{
		try
		{
			// Taken before setUp, so the printed runtime includes setup, extraction, encoding and
			// teardown.
			long time = System.currentTimeMillis();

			TestExtract testextract = new TestExtract();
			testextract.setUp();
			testextract.foo(new int[]{4, 5},new int[]{6, 7, 8, 9},new int[]{1});
			testextract.tearDown();

			System.out.println("Total runtime: "+(System.currentTimeMillis()-time)+"ms");
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}
	}

	@Override
	public void initialize(
		IReactor reactor) throws Exception
	{
	}

	public void printQuery(String queryname)
	{
		try
		{
			// The meta node is cast to GExtract; a ClassCastException from a different node type
			// is caught below and printed.
			printMembers((GNode.GExtract)reactor.metabase().getMetaNode(queryname), "  ");
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}
	}

	protected void printMembers(
		IMetaNode node,
		String indent) throws Exception
	{
	}

	protected void printInlineClass(
		Interface extracttype,
		String indent) throws Exception
	{
		// Interfaces that implement I_ATOM are skipped entirely; every other interface prints its
		// id, then its atoms with their types, then its contexts.
		if(!extracttype.isImplementationOf(extracttype.meta().getInterface("za.co.pelvito.I_ATOM")))
		{
			System.out.println(indent+"class: "+extracttype.id());

			for(IAtom atom : extracttype.getAtoms())
			{
				System.out.println(indent+"  Atom: "+atom.id()+", type "+atom.getType().id());
			}

			for(IContext context : extracttype.getContexts())
			{
				// A context with no end prints "end: null" instead of failing on the id call.
				System.out.println(indent+"  Context: "+context.id()+", class "+context.getInterface().id()+", end: "+(context.getEnd()!=null?context.getEnd().id():null));
			}
		}
	}

  public void newNode() throws Exception
  {

    ISession session =  reactor.session().newSession();
    session.setReadOnly(false);
    Interface face = reactor.meta().getInterface("za.co.galdafen.era.MatchHint");
    // The new MatchHint node is placed in the /galdafen context of the reactor's net, and save
    // persists it because the session was made writable.
    INode node = session.newNode(face, reactor.getINet().getContext("/galdafen"));

    System.out.println("Node: "+node);

    session.save();
  }

  static class UOM
  {
  	interface UOMType
  	{
			public static final String COMPLEX = "za.co.galdafen.measurements.COMPLEX";
			public static final String SIMPLE = "za.co.galdafen.measurements.SIMPLE";
  	}
  }

	/**
	 * For each C_APPOINTMENT node, writes an appointment vertex keyed by the appointment and
	 * holding its atoms. Inside it goes an attendees vertex with one attendee node per end of an
	 * X_ATTENDEE edge. The resulting graph is written to /tmp/extract.xml.
	 */
	protected void foo(
		int[] ... result
	   ) throws Exception
	{
		Extractor e = new Extractor(new Extract(reactor.session()));
		e.setNamespace("foobar");

		// The shared session's cache is cleared first, so the class query and the atom values are
		// not served from objects cached by earlier work.
		reactor.session().cache().clear();
		for(INode appointment :  reactor.session().keySet(new ClassFilter(new Interface[]{(Interface)reactor.meta().getMetaNode("za.co.galdafen.calendar.C_APPOINTMENT")})).nodes())
		{

			e.pushVertex("appointment", appointment.getKey());

      e.pushAtoms(appointment.getKey());

      IKeySet edges = reactor.session().keySet(appointment).edges("za.co.galdafen.calendar.X_ATTENDEE").end();
      // The size is taken before iterating and is used only to detect an appointment that has no
      // attendees.
      int countdown = edges.size();

      // The attendees vertex has a null key and only groups attendee nodes; the first of the two
      // pops after the loop closes it.
      e.pushVertex("attendees", null);
			for(IKey attendee : edges)
			{
	      // Each attendee is pushed and popped at once, so attendees become siblings under
	      // attendees and not nested in one another.
	      e.pushNode("attendee", attendee);
	      {
	      	e.popExtractNode();
	      }
			}
    	// without attendees a single empty attendee node is written
    	if(countdown == 0)
    	{
      	e.pushNode("attendee", null);
      	e.popExtractNode();
    	}
    	e.popExtractNode();

    	// This closes the appointment vertex, so the next appointment starts again at the top
    	// level of the extract.
    	e.popExtractNode();
		}

		TestGraph g = new TestGraph();
		// The same path is used by doGetData and testExtractor, so each run overwrites the file.
		g.encode(e.getExtract(), "/tmp/extract.xml");

	}

	protected void doGetData(String args[]) throws Exception
	{
		ISession session = reactor.session();
		// Without a session the method returns quietly and writes no file.
		if(session == null)
		{
			return;
		}
		Extractor e = new Extractor(new Extract(session));

		IMeta meta = session.meta();
		// The query is looked up by id and cast to GExtract. Its inputs are the context map
		// entries "meta" and "keys".
		GNode.GExtract query = (GNode.GExtract)meta.getMetaBase().getMetaNode("za.co.galdafen.era.RemittanceExtract");
		HashMap context = new HashMap();
		context.put("meta", meta);
		IKeySet keys = buildFilters(session, meta);
		// The KeySet is copied into an array sized by size(), so the query receives a fixed list
		// of remittance keys.
		context.put("keys", keys.toArray(new IKey[keys.size()]));

		long time = System.currentTimeMillis();
		// Extraction and encoding are timed separately, so the two printed figures show where the
		// run's time goes.
		e.execute(query, context);
		System.out.println("Extractor execute time : "+(System.currentTimeMillis()-time));

		time = System.currentTimeMillis();
		TestGraph g = new TestGraph();
		g.encode(e.getExtract(), "/tmp/extract.xml");
		System.out.println("Encoding  time         : "+(System.currentTimeMillis()-time));
	}

	private IKeySet buildFilters(
		ISession session,
		IMeta meta) throws MetaException
	{
		List<IFilter> filters = new ArrayList<IFilter>();
		filters.add(new ContextFilter(reactor.getINet().getContext("/galdafen")));
		filters.add(new ClassFilter(new Interface[]{(Interface)meta.getMetaNode("za.co.galdafen.era.Remittance")}));
		String status = "open";
		// An And of a context filter and a class filter selects only Remittance nodes that lie in
		// the /galdafen context.
		return session.keySet(new And(filters.toArray(new IFilter[filters.size()])));
	}

	private AtomFilter createClosedFilter(IMeta meta)
	{
		// The atom filter matches remittances whose status equals the CLOSED enum value of
		// EraStatus.
		Value status = meta.getValue("za.co.galdafen.era.EraStatus.CLOSED");
		IAtom atom = meta.getAtom("za.co.galdafen.era.Remittance.status");
		AtomFilter filter = new AtomFilter(atom);
		filter.setArgument(status);
		return filter;
	}

	private IOrder createRecentOrder()
	{
		AtomOrder order = new AtomOrder(reactor.meta().assertedAtom("za.co.galdafen.era.Remittance.dateClosed"));
		// Descending order on dateClosed puts the most recently closed remittances first.
		order.setDescending(true);
		return order;
	}

  public void testExtractor() throws Exception
  {
    ISession session =  reactor.session().newSession();
    session.setReadOnly(false);

    Extract extract = new Extract(session);
    Extractor e = new Extractor(extract);
    e.setNamespace("za.co.pelvito");

    IKey keyx = session.inet().getKey("/galdafen/10222");
    // Starts from the fixed node /galdafen/10222 and follows its items edges.
    IKeySet keyset = session.keySet(keyx).edges("items");
    // The foobar edge has a null key and wraps every vertex pushed in the loop; it is popped after
    // the loop.
    e.pushEdge("foobar", null);


    for(Iterator iter = (Iterator)keyset.nodes().iterator(); iter.hasNext();)
    {
      INode node = (INode)iter.next();
      // Each element is an edge node; end() gives its target, whose interface name becomes the
      // vertex name and whose key is pushed with it.
      INode _end = node.end();
      e.pushVertex(_end.getFace().getName(), _end.getKey());
      e.popExtractNode();
    }
    e.popExtractNode();   //foobar

    TestGraph g = new TestGraph();
    g.encode(extract, "/tmp/extract.xml");
  }

  public void testQuery(String queryname)
  {
    try
    {
    	GNode.GExtract query = (GNode.GExtract)reactor.metabase().getMetaNode(queryname);

		  ISession session = reactor.session().newSession();
		  session.setReadOnly(false);

		  HashMap inputs = new HashMap();
			inputs.put("meta", session.meta());

		  IFilter filter = null;
			// nextInt's bound is keys.length/100, so only the first few ids can be chosen. For
			// example, 450 entries give a bound of 4 and an index from 0 to 3. Fewer than 100
			// entries would make the bound zero, and nextInt throws IllegalArgumentException.
			String path = "/galdafen/"+keys[new Random(System.nanoTime()).nextInt(keys.length/100)];
	    // The query receives one "filter" input: an And that holds a single KeyFilter for the
	    // chosen node.
	    filter = new And(new KeyFilter(reactor.getINet().getKey(path)));
      inputs.put("filter", filter);

      Extractor  extractor = new Extractor(new Extract(session));
    	extractor.execute(query, inputs);

  		TestGraph g = new TestGraph();
  		g.encode(extractor.getExtract(), "/tmp/testextract.testquery.xml");

    	// After the extract is written, the Remittance meta node with this fixed id is also
    	// serialised to its own file.
    	testSerialise("null.Za_co_galdafen_era_Remittance");
    }
    catch(Exception exception)
    {
      exception.printStackTrace();
    }
  }

  public void testSerialise(String key) throws Exception
  {
    IMetaNode query = reactor.metabase().getMetaNode(key);

  	XMLEncoder encoder = new XMLEncoder();
  	encoder.setWriter(new FileWriter("/tmp/testextract.testserialise.xml"));
		// The writer the encoder exposes after the file is set is wrapped for indentation and set
		// back, so every write below goes through the indenting layer.
		encoder.setWriter(new IndentingXMLStreamWriter(encoder.getWriter()));
		encoder.getWriter().writeStartDocument();
		{
			// The foobar element is the single root, and MetaEncoder writes the traversed meta
			// node inside it.
			encoder.getWriter().writeStartElement("foobar");
			{
				new MetaEncoder(encoder).traverse(query);
			}
			encoder.getWriter().writeEndElement();
		}
		encoder.getWriter().writeEndDocument();
		// Flushed before closing so the buffered XML reaches the file.
		encoder.getWriter().flush();
		encoder.getWriter().close();
  }

  public void testOnceOff(
  	String id) throws Exception
  {
  	// The vertex is built by hand and named foobar. _pushVertex then adds it with the key resolved
  	// from id, and the extract is encoded without being popped.
  	GNode.GVertex vertex = new GNode.GVertex();
  	vertex.put("key", new Object());
  	vertex.setName("foobar");

  	IKey key = reactor.getINet().getKey(id);
  	System.out.println("Key: "+reactor.getINet().getKey(id));

		ISession session = reactor.session().newSession();
		session.setReadOnly(false);
		IKeySet keyset = new KeySet(session.cache(), new ClassFilter(new Interface[]{(Interface)session.meta().getMetaNode("za.co.galdafen.Bill")}));
		Extractor extractor = new Extractor(new Extract(session));
    extractor._pushVertex(vertex, reactor.getINet().getKey(id));
  	TestGraph g = new TestGraph();
  	g.encode(extractor.getExtract(), "/tmp/testextract.xml");
  }
}
