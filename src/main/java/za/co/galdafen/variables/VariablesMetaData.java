/*
 * Navigates a model of interfaces, contexts and members as a variable tree, with one instance per
 * meta base created lazily by getInstance from the reactor resolved out of the application's
 * object container. isLeaf, getMembers and getMetaNode all look through reference members to their
 * type and through contexts to their interface or end node. isList flags contexts whose limit is
 * not one and members marked as lists. Two static helpers add or remove the "$F{...}" field
 * wrapper.
 */
package za.co.galdafen.variables;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import za.co.galdafen.ioc.IObjectContainer;
import za.co.galdafen.oaf.Application;
import za.co.pelvito.IContext;
import za.co.pelvito.IMember;
import za.co.pelvito.IReactor;
import za.co.pelvito.Interface;
import za.co.pelvito.imeta.IMetaBase;
import za.co.pelvito.imeta.IMetaNode;
import za.co.pelvito.imeta.MetaException;
import za.co.pelvito.meta.MetaRuntimeException;
import za.co.pelvito.meta.MetaSpace;

public class VariablesMetaData extends MetaSpace {

    private static final Logger LOG = Logger.getLogger(VariablesMetaData.class.getName());
    /**
     * Compared with equals against a context's limit, so any other value, including null, makes
     * the context a list.
     */
    private static final Integer LIMIT_ONE = new Integer(1);

    /**
     * Returns the space already registered under this class key in the reactor's meta base, or
     * creates and registers one on first use.
     */
    public static VariablesMetaData getInstance() {
        IMetaBase metaBase = getReactor().meta().getMetaBase();
        VariablesMetaData metaSpace = (VariablesMetaData) metaBase.getMetaSpace(VariablesMetaData.class);
        if (metaSpace == null) {
            metaBase.putMetaSpace(VariablesMetaData.class, metaSpace = new VariablesMetaData(metaBase));
        }
        return metaSpace;
    }

    @SuppressWarnings("unchecked")
    private static IReactor getReactor() {
        try {
            IObjectContainer container = Application.getInstance().getManager(IObjectContainer.class);
            // Resolves the reactor registered under the name "galdafen"; any lookup failure is
            // rethrown unchecked.
            return container.resolve(IReactor.class, "galdafen");
        } catch (Exception thrown) {
            throw new RuntimeException(thrown);
        }
    }

    public VariablesMetaData(IMetaBase base) {
        super(base);
    }

    /**
     * Interfaces and reference members count as branches; every other node is a leaf.
     */
    public boolean isLeaf(IMetaNode node) {
        if (node instanceof Interface) {
            return false;
        }
        if (node instanceof IMember
                && ((IMember) node).isReference()) {
            return false;
        }
        return true;
    }

    /**
     * An untyped context is replaced by its end node and a reference member by its type before
     * children are gathered.
     */
    public List<IMetaNode> getMembers(IMetaNode node) throws MetaException {
        List list = new ArrayList();
        if ((node instanceof IContext)
                && !((IContext) node).isTyped()) {
            return getMembers(((IContext) node).getEnd());
        }
        if ((node instanceof IMember)
                && ((IMember) node).isReference()) {
            return getMembers(((IMember) node).getType());
        }

        // Only member and context children are kept, in the order the members map yields its
        // values.
        for (IMetaNode child : (Collection<IMetaNode>) (Collection) node.getMembers().values()) {
            if (child instanceof IMember) {
                list.add(child);
            } else {
                if (child instanceof IContext) {
                    list.add(child);
                }
            }
        }

        // A context lists its own end node after its children.
        if (node instanceof IContext) {
            list.add(((IContext) node).getEnd());
        }

        return list;
    }

    public IMetaNode getMetaNode(IMetaNode node, String path) throws MetaRuntimeException {
        try {
            Object result = null;
            int ix = path.indexOf(".");
            String member = (ix == -1) ? path : path.substring(0, ix);

            // strip any index suffix such as "[0]"
            int iy = member.indexOf("[");
            if (iy != -1) {
                member = member.substring(0, iy);
            }

            // If the context's interface declares the segment, lookup continues in the interface;
            // otherwise it moves to the end node.
            if (node instanceof IContext) {
                if (((IContext) node).getInterface().getMember(member) != null) {
                    node = ((IContext) node).getInterface();
                } else {
                    boolean typed = ((IContext) node).isTyped();
                    node = ((IContext) node).getEnd();

                    // A typed context consumes the current segment without looking it up: for
                    // "x.y" with no "x" on the interface, the result is getMetaNode(end, "y").
                    if (typed) {
                        return (ix == -1) ? node : getMetaNode(node, path.substring(ix + 1));
                    }
                }
            } else {
                if ((node instanceof IMember)
                        && ((IMember) node).isReference()) {
                    node = ((IMember) node).getType();
                }
            }

            IMetaNode memberNode = node.getMember(member);
            if (LOG.isLoggable(Level.FINEST)) {
                LOG.finest(String.format("ix = %d, member='%s'", ix, member));
            }
            // Recurses on the text after the first dot, so "a.b[2].c" resolves "a", then "b", then
            // "c"; a null memberNode fails on the next step if segments remain.
            return (ix == -1) ? memberNode : getMetaNode(memberNode, path.substring(ix + 1));
        } catch (MetaException thrown) {
            // The checked MetaException is wrapped with a null message so callers need not declare
            // it.
            throw new MetaRuntimeException(null, thrown);
        }
    }

    public boolean isList(IMetaNode node) throws MetaRuntimeException {
        try {
            return ((node instanceof IContext)
                    && !LIMIT_ONE.equals(((IContext) node).getLimit()))
                    || ((node instanceof IMember)
                    && ((IMember) node).isList());
        } catch (MetaException thrown) {
            throw new MetaRuntimeException(null, thrown);
        }
    }

    /**
     * For example "name" becomes "$F{name}", while "$F{name}" is returned unchanged.
     */
    public static String wrapAsField(String field) {
        if (!field.startsWith("$F{")) {
            field = "$F{" + field + "}";
        }
        return field;
    }

    /**
     * Drops the three-character "$F{" prefix and the final character, so "$F{name}" gives "name";
     * other strings come back as they are.
     */
    public static String unwrapIfField(String field) {
        if (field.startsWith("$F{")) {
            field = field.substring(3, field.length() - 1);
        }
        return field;
    }
}
