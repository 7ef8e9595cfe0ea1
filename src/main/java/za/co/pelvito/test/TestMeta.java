/*
 * Tests metabase lookups and meta-node traversal against the meta URI that initialize registers.
 * main runs testConcurrency with args[0], so with no argument the index error is caught and
 * printed. testConcurrency starts 200 threads that share one metabase, and each looks up randomly
 * chosen meta node names and walks their member trees depth-first; it then joins them all and
 * prints the runtime. The other methods each fetch a node by name and print its members, its
 * "legacy" extension, its contexts or their ends, or serialise it to XML through MetaEncoder.
 */
package za.co.pelvito.test;

import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;

import za.co.pelvito.IContext;
import za.co.pelvito.IReactor;
import za.co.pelvito.Interface;
import za.co.pelvito.imeta.IMetaBase;
import za.co.pelvito.imeta.IMetaNode;
import za.co.pelvito.meta.MetaEncoder;
import za.co.pelvito.serialize.XMLEncoder;
import za.co.pelvito.util.IndentingXMLStreamWriter;

public class TestMeta extends AbstractTest {

  public static void main(String[] args) {
    try {
      TestMeta meta = new TestMeta();
      meta.setUp();
      meta.testConcurrency(args[0]);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void initialize(IReactor reactor) throws Exception {
    reactor.metabase().addMetaURI("za.co.galdafen.era/xml/era.xml");
  }

  public void testConcurrency(String interfaceName) throws Exception {
    long time = System.currentTimeMillis();
    final IMetaBase metabase = reactor.metabase();

    // "za.co.galdafen.Bill" appears twice, so that key is picked about twice as often as each other
    // key: 2 chances in 8.
    String[] keys = { "za.co.pelvito.I_CORPUS",
        "za.co.galdafen.era.Remittance", "za.co.galdafen.era.RemittanceItem",
        "za.co.galdafen.era.MatchHint", "za.co.galdafen.Bill",
        "za.co.galdafen.Bill", "za.co.galdafen.Patient",
        "za.co.galdafen.MembershipDetails" };

    // A one-element array, so the anonymous class can read a value the loop changes. Each thread's
    // field i is set from ndx[0] when the thread object is built, on the creating thread right
    // after ndx[0] = j, so each thread gets its own loop index.
    final int[] ndx = new int[1];

    // With 200 threads, each making keys.length (8) lookups, a run makes 1600 metabase lookups in
    // all.
    int THREADS = 200;

    Thread[] threads = new Thread[THREADS];

    try {
      for (int i = 0; i < threads.length; ++i) {
        final int j = i;
        ndx[0] = j;
        threads[i] = new Thread() {

          int i = ndx[0];

          @Override
          public void run() {
            try {
              // Each thread has its own Random, so the threads share no generator.
              Random rand = new Random();
              for (int j = 0; j < keys.length; ++j) {
                int k = rand.nextInt(keys.length);
                // Every thread calls getMetaNode on the same metabase instance at the same time,
                // which is the concurrent access this test exercises.
                IMetaNode node = metabase.getMetaNode(keys[k]);
                recurse(node, "");
              }
            } catch (Exception e) {
              e.printStackTrace();
            }
          }

          // Walks members depth-first; the recursion ends only where members() yields nothing, and
          // the indent grows by two spaces per level.
          protected void recurse(IMetaNode node, String indent)
              throws Exception {
            for (Iterator it = node.members().iterator(); it.hasNext();)
              recurse((IMetaNode) it.next(), indent + "  ");
          }

        };

        threads[i].start();
      }

      // join waits for every thread, so the printed runtime covers all lookups. An exception
      // inside a thread is printed there and does not reach this loop.
      for (int i = 0; i < threads.length; ++i)
        threads[i].join();

      System.out.println("Runtime: " + (System.currentTimeMillis() - time)
          + "ms");
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void testRewrite(String interfaceName) {
    try {
      IMetaNode node = reactor.metabase().getMetaNode(interfaceName);

      System.out.println("Node: " + node);

      // If iterating the members fails, the failure is wrapped with the node's meta key, so the
      // outer catch prints which node failed.
      try {
        for (IMetaNode member : node.members()) {

          System.out.println("Member: " + member);
        }
      } catch (Exception e) {
        throw new RuntimeException("Node: " + node.getMetaKey(), e);
      }

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void testMembers(String interfaceName) {
    try {
      IMetaNode node = reactor.metabase().getMetaNode(interfaceName);

      System.out.println("Node: " + node);

      try {
        for (IMetaNode member : node.members())
          System.out.println("Member: " + member);

      } catch (Exception e) {
        throw new RuntimeException("Node: " + node.getMetaKey(), e);
      }

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void testMetaClass(String interfaceName) {
    try {
      IMetaNode node = reactor.metabase().getMetaNode(interfaceName);

      System.out.println("Node: " + node);

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void testExtension(String interfaceName) {
    try {
      IMetaNode _interface = reactor.metabase().getMetaNode(interfaceName);

      System.out.println("Node: " + _interface);

      // Looks up the extension named "legacy" on the same node and prints it, or null if
      // getExtension returns that.
      IMetaNode node = _interface.getExtension("legacy");

      System.out.println("Extension: " + node);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void testContexts(String interfaceName) {
    try {
      ArrayList<Interface> interfaces = new ArrayList<>();
      Iterable<IContext> contexts;

      // A null name means every interface from reactor.meta(); otherwise the named node is cast to
      // Interface, and a node of another type throws ClassCastException, which the outer catch
      // prints.
      if (interfaceName != null)
        interfaces.add((Interface) reactor.metabase().getMetaNode(
            interfaceName));
      else
        for (Interface i : reactor.meta().getInterfaces())
          interfaces.add(i);

      // For each interface, getContexts returns an array, which is wrapped as a list for
      // iteration, and one line is printed per context.
      for (Iterator<Interface> i = interfaces.iterator(); i.hasNext();)
        for (Iterator<IContext> j = (contexts = java.util.Arrays.asList(i.next().getContexts()))
            .iterator(); j.hasNext();) {
          IContext context = j.next();

          System.out.println("Context: " + context.id() + ", extension: "
              + context.getExtension("legacy") + ", face: "
              + context.getReference());
        }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void testEdges(String interfaceName) {
    try {
      ArrayList<Interface> interfaces = new ArrayList<>();
      Iterable<IContext> contexts;

      if (interfaceName != null)
        interfaces.add((Interface) reactor.metabase().getMetaNode(
            interfaceName));
      else
        for (Interface i : reactor.meta().getInterfaces())
          interfaces.add(i);

      for (Iterator<Interface> i = interfaces.iterator(); i.hasNext();)
        for (Iterator<IContext> j = (contexts = java.util.Arrays.asList(i.next().getContexts()))
            .iterator(); j.hasNext();) {
          IContext context = j.next();

          // Prints the concrete context class together with the ids of its interface and its end.
          System.out.println(context.getClass().getName() + " face: "
              + context.getInterface().id() + ", end: "
              + context.getEnd().id());
        }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void testContextExtension(String interfaceName) {
    try {
      Iterable<IContext> contexts;

      IMetaNode _interface = reactor.metabase().getMetaNode(interfaceName);

      // A node that is not an Interface produces no output at all.
      if (_interface instanceof Interface)
        for (Iterator<IContext> i = (contexts = java.util.Arrays.asList(((Interface) _interface)
            .getContexts())).iterator(); i.hasNext();) {
          IContext context = i.next();

          System.out.println("Context: " + context.id() + ", extension: "
              + context.getExtension("legacy"));
        }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Only checks that the lookup runs; any failure reaches the caller as an exception.
   */
  public void testInterface(String interfaceName) throws Exception {
    IMetaNode node = reactor.metabase().getMetaNode(interfaceName);
  }

  public void testSerialise(String interfaceName) throws Exception {
    IMetaNode node = reactor.metabase().getMetaNode(interfaceName);

    XMLEncoder encoder = new XMLEncoder();
    encoder.setWriter(new FileWriter("/tmp/metaencoder.xml"));
    // Wrapping and then replacing the writer makes MetaEncoder's output indented in the file
    // /tmp/metaencoder.xml.
    IndentingXMLStreamWriter indentor = new IndentingXMLStreamWriter(encoder.getWriter());

    encoder.setWriter(indentor);

    encoder.getWriter().writeStartDocument();
    encoder.getWriter().writeStartElement("foobar");

    // The node's XML is nested inside the foobar root, which is opened before this call and closed
    // after it.
    new MetaEncoder(encoder).traverse(node);

    encoder.getWriter().writeEndElement();
    encoder.getWriter().writeEndDocument();

    // Flushed before close so buffered XML reaches the file.
    encoder.getWriter().flush();
    encoder.getWriter().close();

  }

}
