package za.co.pelvito.extractor;

import za.co.pelvito.IAtom;
import za.co.pelvito.IKey;
import za.co.pelvito.Interface;
import za.co.pelvito.atoms.KeyAtom;
import za.co.pelvito.igraph.IHandler;

public class Traversal extends za.co.pelvito.graph.Traversal<IKey, IHandler> {


    public Extract getExtract() {
        return (Extract) getGraph();
    }

    /**
     * Traverse the atoms.
     *
     * @param node The node to traverse.
     */
    @Override
    protected void traverseAtoms(IKey node) {

        // Atoms that hold a KeyAtom or a null value are skipped; key values that are local nodes
        // are walked as nodes, and all others are emitted as single atoms.
        Interface face = getExtract().iifCachedFace(node);

        try {

            for (IAtom atom : face.getAtoms()) {

                Object value = getExtract().get(node, atom);

                if (value != null && !(atom instanceof KeyAtom)) {
                    if (value instanceof IKey && !isLeaf((IKey) value)) {
                        traverseNode((IKey) value);
                    } else {
                        traverseAtom(atom, value);
                    }

                }
            }

        } catch (Exception e) {
            // Any failure, including one from a nested node traversal, is wrapped with the node it
            // occurred in.
            throw new ExtractorException("Failure during atom traversal of node: " + node, e);
        }
    }

    /**
     * Pushes and pops a single atom value on every handler.
     */
    @SuppressWarnings("unchecked")
    protected final void traverseAtom(IAtom atom, Object value) {

        // Every handler receives a push followed at once by a pop, so each atom leaves the handler
        // stack balanced.
        for (Object handler : handlers) {
            ((IHandler) handler).pushAtom(this, atom, value);
            ((IHandler) handler).pop(this);
        }

    }

    /**
     * Returns true if it is a leaf entity.
     *
     * @param node The node to test.
     * @return true if it is a leaf entity.
     */
    protected boolean isLeaf(IKey node) {
        // A key counts as a leaf when the extract does not hold it locally, so foreign references
        // are not descended into.
        return !getExtract().isLocal(node);
    }

}
