package za.co.pelvito.meta;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import za.co.pelvito.imeta.IMetaKey;
import za.co.pelvito.imeta.IMetaNode;
import za.co.pelvito.imeta.MetaException;
import za.co.pelvito.xml.IXMLBase;
import za.co.pelvito.xml.XMLBase;
import za.co.pelvito.xml.XMLException;
import za.co.pelvito.xml.XMLLoader;

/**
 * Loads meta definitions from XML through an XMLBase and feeds newly added nodes to the MetaBase.
 * Every read of the XMLBase is wrapped in a lock on that XMLBase, so loader threads and callers
 * never query it at the same time.
 */
public class MetaStore implements XMLLoader.IListener {
    /**
     * The XML Loader.
     */
    XMLBase xmlBase = new XMLBase();

    /**
     * Handle to the main Meta factory.
     */
    MetaBase metabase = null;

    /**
     * Thread pool for loading metaModules.
     */
    ThreadPoolExecutor loaders = new ThreadPoolExecutor(0, 10, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    /** All the loading threads. */
    ArrayList<Thread> threads = new ArrayList<Thread>();

    public MetaStore(MetaBase metaBase) {
        this.metabase = metaBase;
        xmlBase.addListener(this);
    }

    /**
     * Waits for every loader thread started by addedUnitNodes; the first interrupted join ends the
     * wait, leaving any later threads unjoined.
     */
    public void shutdown() {
        try {
            for (int i = 0; i < threads.size(); i++)
                threads.get(i).join();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public IXMLBase getXMLBase() {
        return xmlBase;
    }

    public String getBaseURI() {
        // Locks the same object that the loader threads lock, so the URI is not read halfway
        // through a load.
        synchronized (getXMLBase()) {
            return xmlBase.getBaseURI();
        }
    }

    public void setBaseURI(String uri) {
        synchronized (getXMLBase()) {
            xmlBase.setBaseURI(uri);
        }
    }

    /**
     * Add a URI to be searched for Meta files.
     *
     * @param uri
     */
    public void addMetaURI(String uri) throws MetaException {
        try {
            synchronized (getXMLBase()) {
                xmlBase.addPathURI(uri);
            }
        }
        catch (XMLException e) {
            throw new MetaException("Cannot add: " + uri + " to the meta path!", e);
        }
    }

    public void removeMetaURI(String uri) throws MetaException {
        throw new MetaException("Currently not implemented." , null);
    }

    /**
     * Load only the nodes that have been added, on a separate thread.
     * @param loader
     * @param nodes
     */
    @Override
    public void addedUnitNodes(final XMLLoader loader, final Iterable<Element> nodes) {
        // Each notification gets its own thread, kept in the list so that shutdown can join it;
        // the thread pool field is not used for this.
        Thread thread = null;
        threads.add(thread = new Thread() {
            public void run() {
                loadNodes(nodes);
            }
        });
        thread.start();
    }

    @Override
    public void removedUnitNodes(XMLLoader loader, Iterable<Element> nodes) {
        throw new RuntimeException("MetaStore.removedUnitNodes is currently not implemented.", null);
    }

    /**
     * Collect the metakeys of the given nodes and their children, then create the meta nodes
     * in reverse order of collection.
     * @param nodes
     */
    protected void loadNodes(Iterable<Element> nodes) {
        ArrayList<String> metakeys = new ArrayList<String>();
        try {
            for (Element node : nodes) {
                iterateNode(node, metakeys);
            }
            /** Now create the already loaded nodes. */
            for (int i = metakeys.size()-1; i >= 0; i--) {
                metabase.getMetaNode(metakeys.get(i));
            }
        }
        catch (Exception e) {
            // The callback runs on its own thread, so the failure is wrapped as unchecked and ends
            // that loader thread.
            throw new MetaRuntimeException(null, e);
        }
    }

    /**
     * Depth first collection of the ids of all elements with an id attribute,
     * skipping "import" and "meta" elements.
     *
     * @param node
     */
    private void iterateNode(Element node, ArrayList<String> metakeys) throws MetaException {
        // The lock is taken again on each recursive call, which is allowed because Java monitors
        // are reentrant.
        synchronized (getXMLBase()) {
            NodeList list = node.getChildNodes();
            for (int i = 0; i < list.getLength(); i++) {
                if (list.item(i) instanceof Element)
                    iterateNode((Element) list.item(i), metakeys);
            }
            // Children are visited first even when this element has no id or is an import or meta
            // element, so the ids nested inside those elements are still collected.
            if (!node.hasAttribute("id")) return;
            if (node.getNodeName().equals("import")) return;
            if (node.getNodeName().equals("meta")) return;
            metakeys.add(xmlBase.getID(node));
        }
    }

    /**
     * First look for the node in the in memory  meta nodes.
     * If not found, then check if it exists in the xmlBase.
     * If it exists in the xmlBase, then explicitly create it.
     * (If it does not exist, then return null, do not create the node).
     *
     * @param key
     * @return
     * @throws MetaException
     */
    public IMetaNode readNode(IMetaKey key) throws MetaException {
        IMetaNode node = null;
        node = metabase.cachedMetaNode(key);
        if (node != null) return node;

        // A cache miss only goes on to creation for dotted ids; a bare id throws instead of
        // returning null.
        if (key.id().indexOf('.') == -1) throw new MetaException("Cannot create a new Metanode without a fully qualified metakey: " + key, null);

        boolean exists = false;
        synchronized (getXMLBase()) {
            exists = getXMLBase().nodeExists(key.id());
        }
        // A missing id returns null rather than creating an empty node.
        if (exists)
            node = metabase.createMetaNode(key);
        return node;
    }

    /**
     * Get the attribute from the xml source.
     * Return the stringValue as a local language type.
     * @param node
     * @param attr
     * @return
     * @throws MetaException
     */
    public <T> T getAttribute(IMetaNode node, String attr) throws MetaException {
        T ret = null;
        synchronized (getXMLBase()) {
            // The raw string is read without searching further (false), unlike findAttribute. The
            // handler for the node's type then converts it, and the unchecked cast to T fails only
            // where the caller uses the value.
            String val = getXMLBase().getAttribute(node.id(), attr, false);
            ret = (T)metabase.getAttributeHandler(node.getMetaType(), attr).fromPrimitive(metabase, node, val);
        }
        return ret;
    }

    public List<String> getAttributes(IMetaKey node) {
        synchronized (getXMLBase()) {
            return getXMLBase().getAttributes(node.id());
        }
    }

    public List<String> getMembers(IMetaKey node) {
        synchronized (getXMLBase()) {
            return getXMLBase().getMembers(node.id());
        }
    }

    public String getMetaType(IMetaKey node) {
        synchronized (getXMLBase()) {
            String prefix = getXMLBase().getPrefix(node.id());
            // A prefixed tag becomes "prefix:tag", and an unprefixed tag is returned bare.
            return ((prefix != null ? prefix + ":" : "") + getXMLBase().getTag(node.id()));
        }
    }

    public final IMetaKey getReference(IMetaKey parent, String id) throws MetaException {
        synchronized (getXMLBase()) {
            try {
                String key = getXMLBase().getReference(parent.id(), id);
                // A null reference yields null rather than a key.
                return (key == null) ? null : new MetaBase.MetaKey(key, metabase);
            }
            catch (Exception e) {
                throw new MetaException("MetaBase.getReference failure: " + parent + ", " + id, e);
            }
        }
    }

    public List<String> getMixins(IMetaKey parent, IMetaKey node) throws MetaException {
        synchronized (getXMLBase()) {
        }
        // Always returns null.
        return null;
    }

    public String createMixin(IMetaKey parent, IMetaKey mixin) throws MetaException {
        synchronized (getXMLBase()) {
            return getXMLBase().createMixin(parent.id(), mixin.id());
        }
    }

    public String getNamespace(IMetaKey mixin) {
        synchronized (getXMLBase()) {
            return getXMLBase().getNamespace(mixin.id());
        }
    }

    public final String getContent(IMetaKey node) {
        synchronized (getXMLBase()) {
            return getXMLBase().getContent(node.id());
        }
    }

    public String getGroup(IMetaKey key) throws MetaException {
        synchronized (getXMLBase()) {
            return getXMLBase().getGroup(key.id());
        }
    }

    /**
     * The raw xml nodes are returned.
     * @param group
     * @return
     */
    public Iterable<Object> getRawNodes(IMetaKey group) {
        synchronized (getXMLBase()) {
            return new java.util.ArrayList<Object>(getXMLBase().getRawNodes(group.id()));
        }
    }

    String findAttribute(IMetaKey type, String name) {
        synchronized (getXMLBase()) {
            return getXMLBase().getAttribute(type.id(), name, true);
        }
    }
}
