/*
 * Builds and caches, per node, a script string that replays the node tree through calls on an
 * `extractor` object. The subclass decides which push call is emitted and whether a closing
 * `extractor.popExtractNode();` follows. Non-atom nodes then append push calls for their key's
 * atoms and walk their raw members in order. Each child element is looked up by its `id` attribute
 * and adds its own script, and text members are copied verbatim. The result is stored under
 * "script", so each node builds its script at most once.
 */
package za.co.pelvito.extractor;

import org.w3c.dom.Element;
import org.w3c.dom.Text;

import za.co.pelvito.meta.MetaNode;

public class GNode extends MetaNode {

    public static class GAtom extends GNode {
    }

    public static class GMap extends GAtom {
    }

    public static class GEdge extends GNode {
    }

    public static class GExtract extends GNode {
    }

    public static class GVertex extends GNode {
    }


    /**
     * Produces a ExtractorScript representation of this MetaNode
     *
     * @return a ExtractorScript language representation of this node
     */
    public String getScript() {

        // Lock-free fast path: once a script is stored, it is returned without taking the write
        // lock.
        String _script = getString("script");

        if (_script == null) {

            writeLock.lock();

            try {

                // Re-read under the lock because another thread may have built and stored the
                // script while this one waited, so only one build happens.
                if ((_script = getString("script")) == null) {

                    _script = "";
                    boolean popExtract = true;

                    // The order of these checks matters: `GMap` extends `GAtom`, so it takes the
                    // atom branch. `GExtract` must be tested after `GAtom`, and plain `GNode` only
                    // when no subclass matched.
                    if (this instanceof GVertex)
                        _script += "extractor._pushVertex(extractor.getGNode(\"" + id() + "\")" + ", " + getString("key") + ");";

                    else if (this instanceof GEdge)
                        _script += "extractor._pushEdge(extractor.getGNode(\"" + id() + "\")" + ", " + getString("key") + ");";

                    else if (this instanceof GAtom) {
                        Object content = getContent();
                        // Whitespace-only string content becomes `null`, so the script gets the
                        // literal `null`. Other content is concatenated raw: content `42` yields
                        // `..., 42);`.
                        if (content instanceof String && ((String) content).trim().length() == 0)
                            content = null;
                        _script += "extractor._pushAtom(extractor.getGNode(\"" + id() + "\")" + ", " + content + ");";
                        // Atoms emit no matching pop call.
                        popExtract = false;
                    } else if (this instanceof GExtract)
                        popExtract = false;
                    else if (this instanceof GNode)
                        _script += "extractor._pushNode(extractor.getGNode(\"" + id() + "\")" + ", " + getString("key") + ");";

                    // Atoms (and maps) are leaves here: their key atoms and members are never
                    // scripted.
                    if (!(this instanceof GAtom)) {

                        if (getString("key") != null) {
                            _script += "extractor._pushAtoms(extractor.getGNode(\"" + id() + "\")" + ", " + getString("key") + ");";
                        }
                        for (Object member : getRawMembers()) {
                            if (member instanceof Element) {
                                // Recursion builds and caches each child's script first, so a
                                // parent's script embeds its children's scripts in member order.
                                _script += ((GNode) getMember(((Element)member).getAttribute("id"))).getScript();
                            } else if (member instanceof Text) {
                                _script += ((Text) member).getWholeText();
                            }
                        }
                    }
                    // Vertex, edge and plain node pushes are closed by one pop after all children.
                    // Atoms, maps and extracts emit none.
                    if (popExtract) {
                        _script += "extractor.popExtractNode();";
                    }

                    put("script", _script);
                }

            } catch (Exception e) {
                // Any failure, checked or not, reaches the caller as an unchecked exception; the
                // `finally` still releases the lock.
                throw new RuntimeException(e);
            } finally {
                writeLock.unlock();
            }

        }

        return _script;
    }
}
