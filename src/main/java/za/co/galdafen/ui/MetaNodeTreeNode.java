package za.co.galdafen.ui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;

import javax.swing.tree.TreeNode;

import za.co.galdafen.variables.VariablesMetaData;
import za.co.pelvito.imeta.IMetaNode;
import za.co.pelvito.imeta.MetaException;

/**
 * <b>Description:</b><br>
 * Tree node wrapper IMetaNode. This is a lazy loading implementation, meaning
 * that none of the children on any of the nodes is loaded until they are
 * requested.
 */
public class MetaNodeTreeNode extends MetaNodeWrapper implements TreeNode {

    /**
     * Null until first requested; then filled once and never refreshed.
     */
    private ArrayList<MetaNodeTreeNode> items = null;

    public MetaNodeTreeNode(IMetaNode node, MetaNodeTreeNode parent, boolean leaf) {
        super(node, parent, leaf);
    }

    /**
     * @see javax.swing.tree.TreeNode#children()
     */
    public Enumeration<MetaNodeTreeNode> children() {
        // Every TreeNode query goes through getItems, so the first one triggers loading of this
        // level only.
        return Collections.enumeration(getItems());
    }

    /**
     * @see javax.swing.tree.TreeNode#getAllowsChildren()
     */
    public boolean getAllowsChildren() {
        // Always true, even for leaves; the leaf flag comes from isLeaf instead.
        return true;
    }

    /**
     * @see javax.swing.tree.TreeNode#getChildAt(int)
     */
    public TreeNode getChildAt(int index) {
        return getItems().get(index);
    }

    /**
     * @see javax.swing.tree.TreeNode#getChildCount()
     */
    public int getChildCount() {
        return getItems().size();
    }

    /**
     * @see javax.swing.tree.TreeNode#getIndex(javax.swing.tree.TreeNode)
     */
    public int getIndex(TreeNode node) {
        return getItems().indexOf(node);
    }

    /**
     * @see javax.swing.tree.TreeNode#getParent()
     */
    public TreeNode getParent() {
        // Parent is held as MetaNodeWrapper; the cast holds because children are always built with
        // a MetaNodeTreeNode parent.
        return (TreeNode) parent;
    }

    /*
     * @return Returns the items.
     */
    private ArrayList<MetaNodeTreeNode> getItems() throws RuntimeException {
        if (items == null) {
            try {
                VariablesMetaData vmd = VariablesMetaData.getInstance();
                // Assigned before the loop, so if getMembers throws, a later call returns the
                // empty or partial list rather than retrying.
                items = new ArrayList<MetaNodeTreeNode>();
                for (IMetaNode member : vmd.getMembers(node)) {
                    items.add(new MetaNodeTreeNode(member, this, vmd.isLeaf(member)));
                }
            } catch (MetaException e) {
                // TreeNode methods cannot throw checked exceptions, so metadata failures are
                // rethrown unchecked.
                throw new RuntimeException(e);
            }
        }

        return items;
    }
}
