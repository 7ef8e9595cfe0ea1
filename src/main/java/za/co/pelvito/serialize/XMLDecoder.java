/*
 * Reads an XML data load with a StAX pull reader and turns its element events into calls on a
 * mutable graph. read pulls events and passes start and end tags to startElement and endElement,
 * which dispatch on the local name; other tags and events are skipped. The nodes stack holds the
 * enclosing node, and the hypers stack holds one list per open edge, gathering that edge's ends. A
 * reader must be supplied and a graph set with setGraph before read is called.
 */
package za.co.pelvito.serialize;

import java.io.InputStream;
import java.io.Reader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import za.co.pelvito.IKey;
import za.co.pelvito.igraph.IMutableGraph;
import za.co.pelvito.imeta.IMetaBase;
import za.co.pelvito.net.INet;
import za.co.pelvito.util.Stack;

/**
 * XML Data Load Decoder.
 */
public class XMLDecoder implements IDecoder, IXML {

    /**
     * One factory is shared by every decoder and is configured once in the static block, so no
     * reader it creates resolves external entities.
     */
    protected static XMLInputFactory factory = XMLInputFactory.newInstance();

    static {
        // Do not resolve external entities in parsed documents.
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
    }

    protected String romPrefix = ROM_PREFIX;
    protected String romNamespace = ROM_NAMESPACE;

    protected IMutableGraph graph = null;
    protected XMLStreamReader reader = null;
    protected INet inet = null;
    protected IMetaBase metabase = null;

    protected boolean fullMetaJacket = false;

    protected Stack nodes = new Stack();
    protected Stack<IKey> metas = new Stack();

    protected Stack<ArrayList> hypers = new Stack<ArrayList>();
    protected Stack<AbstractMap.SimpleEntry> members = new Stack<AbstractMap.SimpleEntry>();

    protected long nodeCount = 0;
    /**
     * Each decoder owns its own formatter. SimpleDateFormat keeps mutable state, so one decoder
     * must not be used from several threads at once.
     */
    protected SimpleDateFormat sdf = new SimpleDateFormat(XML_DATE_FMT);

    public XMLDecoder(){

    }

    /**
     * XMLDecoder Constructor
     */
    public XMLDecoder(INet inet, InputStream stream) throws SerializeException {
        try {
            this.init(inet, factory.createXMLStreamReader(stream));
        } catch (XMLStreamException se){
            throw new SerializeException(se);
        }
    }

    /**
     * XMLDecoder Constructor
     */
    public XMLDecoder(INet inet, Reader reader) throws SerializeException {
        try {
            this.init(inet, factory.createXMLStreamReader(reader));
        } catch (XMLStreamException se){
            throw new SerializeException(se);
        }
    }

    /**
     * Initialize the Decoder.
     */
    private void init(INet inet, XMLStreamReader reader){
        this.setINet(inet);
        this.setReader(reader);
    }

    /**
     * Get the INet.
     */
    public final INet getINet() {
        return inet;
    }

    /**
     * Set the INet.
     */
    public void setINet(INet inet) {
        this.inet = inet;
    }

    /**
     * Get the Stream Reader
     */
    public final XMLStreamReader getReader() {
        return reader;
    }

    /**
     * Set the Stream Reader
     */
    public void setReader(XMLStreamReader reader) {
        this.reader = reader;
    }

    /**
     * Get the Graph
     */
    public final IMutableGraph getGraph() {
        return graph;
    }

    /**
     * Set the Graph
     */
    public void setGraph(IMutableGraph graph) {
        this.graph = graph;
    }

    /**
     * Get the ROM Prefix
     */
    public final String getROMPrefix() {
        return romPrefix;
    }

    /**
     * Get the ROM Namespace
     */
    public final String getROMNamespace() {
        return romNamespace;
    }

    /**
     * Get the FullMetaJacket Flag
     */
    public final boolean getFullMetaJacket() {
        return fullMetaJacket;
    }

    /**
     * Set the FullMetaJacket Flag
     */
    public void setFullMetaJacket(boolean flag) {
        fullMetaJacket = flag;
    }

    /**
     * Get the IMetaBase
     */
    public final IMetaBase getMetaBase() {
        return metabase;
    }

    /**
     * Set the IMetaBase
     */
    public void setMetaBase(IMetaBase mb) {
        metabase = mb;
    }

    public long getNodeCount() {
        return nodeCount;
    }

    public void setNodeCount(long nodeCount) {
        this.nodeCount = nodeCount;
    }

    /**
     * Parse the XML.
     */
    @SuppressWarnings("rawtypes")
    public void read() throws SerializeException {

        try {
            // next is called before hasNext is tested, so the loop expects at least one more event
            // from the reader's current position. Reading stops when the reader has no more
            // events.
            do {
                switch (getReader().next()) {
                    case XMLStreamConstants.START_ELEMENT:
                        startElement();
                        break;
                    case XMLStreamConstants.END_ELEMENT:
                        endElement();
                        break;
                }
            }
            while (getReader().hasNext());
        } catch (Exception e){
            // Every failure, including runtime errors from graph calls, becomes a
            // SerializeException with no message of its own.
            throw new SerializeException(null, e);
        }

    }// read

    /**
     * Start Element.
     */
    public void startElement() throws XMLStreamException, ParseException {
        String localName = getReader().getName().getLocalPart();

        // vertex and aspect open the same way and differ only when they close.
        if(localName.equals(TAG_EDGE)) {
			pushEdge();
		} else if(localName.equals(TAG_VERTEX)) {
			pushStep();
		} else if (localName.equals(TAG_ASPECT)) {
			pushStep();
		} else if(localName.equals(TAG_NODE)) {
			pushReferent();
		}
	}// startElement

	/**
	 * End Element.
	 */
	public void endElement(){
		String localName = getReader().getName().getLocalPart();

		// A closing node tag pops its referent without adding it to the graph.
		if(localName.equals(TAG_VERTEX)) {
			popVertex();
		} else if (localName.equals(TAG_ASPECT)) {
			popAspect();
		} else if (localName.equals(TAG_EDGE)) {
			popEdge();
        } else if (localName.equals(TAG_NODE)) {
            popReferent();
        }

    }// end

    private void popVertex() {
        // One entry on nodes means the vertex is at the top level and is added as a walk. A deeper
        // vertex becomes an end of the enclosing edge.
        if(nodes.size() == 1) {
            popWalk();
        } else {
            popHyper();
        }
    }// popVertex

    private void popWalk() {
        graph.addWalk(popReferent());
    }

    private void popAspect() {
        // Arguments are evaluated left to right, so popReferent runs before peekNode reads the top
        // of nodes.
        graph.addAspect(popReferent(), peekNode());
    }

    private void pushEdge() {
        // Each edge gets its own list, seeded with the node that encloses the edge, so the ends of
        // nested edges do not mix.
        hypers.push(new ArrayList());
        hypers.peek().add(peekNode());
        pushStep();
    }

    private void popEdge() {
        // The gathered ends reach addEdge as an Object array in the order they were added, with
        // the enclosing node first.
        graph.addEdge(popReferent(), ((ArrayList<Object>)hypers.pop()).toArray(new Object[]{}));
    }

    private void popHyper(){
        // Adds a nested vertex to the innermost open edge. hypers must not be empty, so such a
        // vertex has to sit inside an edge.
        hypers.peek().add(popReferent());
    }

    private void pushStep() {

    }// pushStep

    private void pushReferent() {

    }


    private Object peekNode() {
        return nodes.peek();
    }

    private Object popReferent() {
        return null;
    }

    public Map.Entry peekMember() {
        return members.peek();
    }
}// XMLDecoder
