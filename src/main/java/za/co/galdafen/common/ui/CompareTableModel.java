/*
 * Builds a tree-table model that compares two sets of attributes side by side, where each row
 * carries a tri-state check state. buildFromAttributeMaps turns a left and a right AttributeMap
 * into group nodes for nested maps and leaf nodes for plain values, and it selects each leaf whose
 * values differ. updateState derives a group's state from its children and repeats the check up
 * the parent chain, while toggleState pushes a node's new state down to all its descendants. The
 * node classes are inner classes, so every change fires tree events through the enclosing model's
 * modelSupport and getPathToRoot.
 */
package za.co.galdafen.common.ui;

import static za.co.galdafen.oaf.components.TristateCheckBox.State.NOT_SELECTED;
import static za.co.galdafen.oaf.components.TristateCheckBox.State.PARTIALY_SELECTED;
import static za.co.galdafen.oaf.components.TristateCheckBox.State.SELECTED;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;

import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.jdesktop.swingx.treetable.DefaultTreeTableModel;
import org.jdesktop.swingx.treetable.TreeTableNode;

import za.co.galdafen.oaf.components.TristateCheckBox;
import za.co.galdafen.oaf.components.TristateCheckBox.State;
import za.co.galdafen.utils.Copyright;
import za.co.galdafen.utils.Utils;

/**
 * {@link TreeTableModel} that can be used in a JXTreeTable for the comparison.
 */
@Copyright("2008 Sample Vendor. All rights reserved")
public class CompareTableModel extends DefaultTreeTableModel
{
    /**
     * Node contract that the model's TreeModel methods cast every node to, so any node placed in
     * this model must implement it.
     */
    public interface CompareNode extends TreeTableNode
    {
        public int getChildCount();

        public TristateCheckBox.State getState();

        public void toggleState();

        public void setState(TristateCheckBox.State state);

        public void updateState();

        public String getKey();
    }

    /**
     * Leaf row for one attribute. Its three columns are the attribute name, the left value and the
     * right value.
     */
    protected final class AttributeNode extends AbstractNode
    {
        private String attributeName;

        private Object leftValue;

        private Object rightValue;

        /**
         * @param parent
         * @param key
         * @param leftAttr
         * @param rightAttr
         */
        public AttributeNode(CompareNode parent, String key, Object leftAttr, Object rightAttr)
        {
            // Uses the key as the displayed attribute name.
            this(parent, key, key, leftAttr, rightAttr);
        }

        public AttributeNode(CompareNode parent, String key, String attributeName, Object leftAttr,
                             Object rightAttr)
        {
            super(parent, key);
            this.attributeName = attributeName;
            this.leftValue = leftAttr;
            this.rightValue = rightAttr;
        }

        public CompareNode getChildAt(int index)
        {
            return null;
        }

        public int getChildCount()
        {
            return 0;
        }

        public int getIndex(TreeNode node)
        {
            return -1;
        }

        public Object getValueAt(int column)
        {
            // Columns 0, 1 and 2 match the model's fixed column count of three; any other index
            // gives null.
            switch (column)
            {
            case 0:
                return attributeName;
            case 1:
                return leftValue;
            case 2:
                return rightValue;
            }
            return null;
        }

        public final boolean isLeaf()
        {
            return true;
        }

        /*
         * (non-Javadoc)
         *
         * @see java.lang.Object#toString()
         */
        @Override
        public String toString()
        {
            return attributeName;
        }

        @SuppressWarnings("unchecked")
        public Enumeration<? extends TreeTableNode> children()
        {
            // An enumeration that is empty from the start, so the recursive walks in
            // propogateState and updateState stop at leaves.
            return new Enumeration<CompareNode>()
            {
                public CompareNode nextElement()
                {
                    return null;
                }

                public boolean hasMoreElements()
                {
                    return false;
                }
            };
        }

    }

    /**
     * Common state handling for all nodes. The state starts out null, which counts as neither
     * SELECTED nor PARTIALY_SELECTED.
     */
    protected abstract class AbstractNode implements CompareNode
    {

        protected State state;

        protected CompareNode parent;

        private String key;

        /**
         * @param parent
         * @param key
         */
        protected AbstractNode(CompareNode parent, String key)
        {
            this.parent = parent;
            this.key = key;
        }

        /*
         * (non-Javadoc)
         *
         * @see org.jdesktop.swingx.treetable.TreeTableNode#getColumnCount()
         */
        public int getColumnCount()
        {
            return CompareTableModel.this.getColumnCount();
        }

        /*
         * (non-Javadoc)
         *
         * @see org.jdesktop.swingx.treetable.TreeTableNode#getParent()
         */
        public TreeTableNode getParent()
        {
            return parent;
        }

        /*
         * (non-Javadoc)
         *
         * @see org.jdesktop.swingx.treetable.TreeTableNode#getUserObject()
         */
        public Object getUserObject()
        {
            // The node acts as its own user object, and setUserObject ignores any value it is
            // given.
            return this;
        }

        /*
         * (non-Javadoc)
         *
         * @see org.jdesktop.swingx.treetable.TreeTableNode#isEditable(int)
         */
        public boolean isEditable(int column)
        {
            return false;
        }

        /*
         * (non-Javadoc)
         *
         * @see org.jdesktop.swingx.treetable.TreeTableNode#setUserObject(java.lang.Object)
         */
        public void setUserObject(Object object)
        {
            // don't do nothing
        }

        /*
         * (non-Javadoc)
         *
         * @see javax.swing.tree.TreeNode#getAllowsChildren()
         */
        public boolean getAllowsChildren()
        {
            return !isLeaf();
        }

        /**
         * Toggle the state of this node. if it is selected it beomces
         * unselected, otherwise it becomes selected.
         */
        public void toggleState()
        {
            // Any state other than SELECTED, including PARTIALY_SELECTED or an unset state, turns
            // into SELECTED; only SELECTED turns into NOT_SELECTED.
            if (!Utils.equals(state, SELECTED))
            {
                state = SELECTED;
            }
            else
            {
                state = NOT_SELECTED;
            }

            // Copies the new state to every descendant before this node's path fires, so
            // descendant rows already show the new state.
            propogateState(this);
            modelSupport.firePathChanged(new TreePath(getPathToRoot(this)));

            // Lets the ancestors recompute from their children. For example, unchecking one of two
            // selected leaves makes their group PARTIALY_SELECTED.
            parent.updateState();
        }

        private void propogateState(CompareNode cn)
        {
            // Depth-first over all descendants; each setState fires a path-changed event for that
            // child.
            for (Enumeration<? extends TreeTableNode> children = cn.children(); children.hasMoreElements();)
            {
                CompareNode node = (CompareNode) children.nextElement();
                node.setState(state);
                propogateState(node);
            }
        }

        public State getState()
        {
            return state;
        }

        public void setState(State state)
        {
            setState(state, true);
        }

        /**
         * Lets a caller update a node's state without firing, as buildFromAttributeMaps does while
         * the tree is still being built.
         */
        private void setState(State state, boolean fireEvent)
        {
            this.state = state;
            if (fireEvent)
            {
                modelSupport.firePathChanged(new TreePath(getPathToRoot(this)));
            }

        }

        /*
         * (non-Javadoc)
         *
         * @see org.jdesktop.swingx.treetable.TreeTableNode#setValueAt(java.lang.Object,
         *      int)
         */
        public void setValueAt(Object value, int column)
        {
            // don't do nothing
        }

        /**
         * update the state of the node.
         */
        public void updateState()
        {
            updateState(true);
        }

        /**
         * @param update whether to fire change events
         */
        protected void updateState(boolean update)
        {
            // A node with no children keeps its own state, and only its parent is recomputed.
            int childCount = getChildCount();
            int selectedCount = 0;
            if (childCount > 0)
            {
                for (Enumeration<? extends TreeTableNode> children = children(); children.hasMoreElements();)
                {
                    CompareNode node = (CompareNode) children.nextElement();

                    // Counts selected children; one partially selected child is enough to make
                    // this node partial.
                    if (SELECTED.equals(node.getState()))
                    {
                        ++selectedCount;
                    }
                    else if (PARTIALY_SELECTED.equals(node.getState()))
                    {
                        setState(PARTIALY_SELECTED, update);
                        // This early return skips the parent update below, so the parent is
                        // updated here first.
                        if (parent != null)
                        {
                            parent.updateState();
                        }
                        return;
                    }

                }
                // For example, with three children, zero selected gives NOT_SELECTED, three give
                // SELECTED and two give PARTIALY_SELECTED.
                if (selectedCount == 0)
                {
                    setState(NOT_SELECTED, update);
                }
                else if (selectedCount == childCount)
                {
                    setState(SELECTED, update);
                }
                else
                {
                    setState(PARTIALY_SELECTED, update);
                }
            }
            // The public updateState of the parent always fires events, even when this call was
            // made with update false.
            if (parent != null)
            {
                parent.updateState();
            }
        }

        public String getKey()
        {
            return(key);
        }
    }

    /**
     * Node that holds its children in an array. A null array counts as zero children in
     * getChildCount.
     */
    abstract class GroupCompareNode extends AbstractNode
    {
        protected CompareNode[] children;

        /**
         * @param parent
         * @param key
         */
        protected GroupCompareNode(CompareNode parent, String key)
        {
            super(parent, key);
        }

        public CompareNode getChildAt(int index)
        {
            return children[index];
        }

        public int getChildCount()
        {
            return children == null ? 0 : children.length;
        }

        /*
         * (non-Javadoc)
         *
         * @see javax.swing.tree.TreeNode#getIndex(javax.swing.tree.TreeNode)
         */
        public int getIndex(TreeNode node)
        {
            for (int i = 0; i < children.length; i++)
            {
                if (children[i].equals(node))
                {
                    return i;
                }
            }
            return -1;
        }

        /*
         * (non-Javadoc)
         *
         * @see javax.swing.tree.TreeNode#isLeaf()
         */
        public boolean isLeaf()
        {
            return false;
        }

        /*
         * (non-Javadoc)
         * @see org.jdesktop.swingx.treetable.TreeTableNode#children()
         */
        @SuppressWarnings("unchecked")
        public Enumeration<? extends TreeTableNode> children()
        {
            return new Enumeration<CompareNode>()
            {

                int idx = 0;

                public CompareNode nextElement()
                {

                    return children[idx++];
                }

                public boolean hasMoreElements()
                {
                    return idx < children.length;
                }
            };
        }

        /*
         * (non-Javadoc)
         * @see org.jdesktop.swingx.treetable.TreeTableNode#getValueAt(int)
         */
        public Object getValueAt(int column)
        {
            // Only column 0 has a value, the node's toString; the value columns stay empty.
            return column == 0 ? toString() : null;
        }

        /**
         * @param children the children to set
         */
        public void setChildren(CompareNode[] children)
        {
            // Stores a copy, so later changes to the caller's array do not affect the tree, and
            // then tells listeners that this subtree's structure changed.
            this.children = children == null ? null : Arrays.copyOf(children, children.length);
            modelSupport.fireTreeStructureChanged(new TreePath(getPathToRoot(this)));
        }
    }

    protected class AttributeGroupNode extends GroupCompareNode
    {
        private String name;

        /**
         * @param parentNode
         * @param key
         */
        public AttributeGroupNode(CompareNode parentNode, String key)
        {
            super(parentNode, key);
            this.name = key;
        }

        /**
         * Walks the left map's entries in its iteration order; keys that appear only in the right
         * map get no row. The right map may be null, which gives null right values.
         */
        public void buildFromAttributeMaps(AttributeMap leftMap, AttributeMap rightMap)
        {
            Set<Entry<String, Object>> entries = leftMap.entrySet();

            List<CompareNode> nodes = new ArrayList<CompareNode>(leftMap.size());

            for (Entry<String, Object> entry : entries)
            {
                String key = entry.getKey();
                Object leftValue = entry.getValue();

                // Warning I don't check that rightMap and leftMap have the same attributes in the same order
                Object rightValue = rightMap == null ? null : rightMap.get(key);

                // A nested left map becomes a sub-group. The right value is cast to AttributeMap
                // as well, so it must be an AttributeMap or null.
                if (leftValue instanceof AttributeMap)
                {
                    AttributeGroupNode child = new AttributeGroupNode(this, key);
                    child.buildFromAttributeMaps((AttributeMap) leftValue, (AttributeMap) rightValue);
                    nodes.add(child);
                }
                else
                {
                    AttributeNode child = new AttributeNode(this, key, leftValue, rightValue);

                    // Rows whose two values differ start SELECTED; equal values keep the unset
                    // state.
                    if (!Utils.equals(leftValue, rightValue))
                    {

                        child.state = SELECTED;
                    }
                    nodes.add(child);

                }
            }
            // Assigned directly rather than through setChildren, so no structure event fires while
            // the group is being built.
            children = nodes.toArray(new CompareNode[nodes.size()]);

            // Computes this group's state without firing for the group itself. A nested child's
            // own build already ran updateState on this group while its children array was still
            // unset, so this call settles the group's state.
            updateState(false);
        }

        /*
         * (non-Javadoc)
         * @see java.lang.Object#toString()
         */
        @Override
        public String toString()
        {
            return name;
        }
    }

    /**
     * Root node of the model.
     */
    public class RootCompareNode extends GroupCompareNode
    {

        /**
         * The root has no parent, so recomputing state up the tree stops here.
         */
        protected RootCompareNode()
        {
            super(null, "root");
        }

        /*
         * (non-Javadoc)
         *
         * @see java.lang.Object#toString()
         */

        @Override
        public String toString()
        {

            return "Root";
        }

        @Override
        public Object getValueAt(int column)
        {
            // The root row shows no values in any column.
            return null;
        }
    }

    public CompareTableModel()
    {
        super();
        // Replaces the root that the superclass creates with a fresh RootCompareNode.
        this.root = new RootCompareNode();
    }

    /**
     * @param root the root node
     */
    public CompareTableModel(RootCompareNode root)
    {
        super(root);
    }

    /**
     * @param root the root node
     * @param columnNames the column names
     */
    @SuppressWarnings("unchecked")
    public CompareTableModel(RootCompareNode root, List<?> columnNames)
    {
        super(root, (List) columnNames);
    }

    public CompareTableModel(String[] columnNames)
    {
        this();
        // The names are set after the root, and getColumnCount still reports three whatever length
        // the array has.
        this.columnIdentifiers = Arrays.asList(columnNames);
    }

    @Override
    public int getColumnCount()
    {
        // Fixed at three to match the name, left and right columns that the nodes return.
        return 3;
    }

    /*
     * (non-Javadoc)
     *
     * @see org.jdesktop.swingx.treetable.TreeTableModel#getValueAt(java.lang.Object,
     *      int)
     */
    public Object getValueAt(Object node, int column)
    {
        return((CompareNode) node).getValueAt(column);
    }

    /*
     * (non-Javadoc)
     *
     * @see javax.swing.tree.TreeModel#getChild(java.lang.Object, int)
     */
    public Object getChild(Object parent, int index)
    {

        return((CompareNode) parent).getChildAt(index);
    }

    /*
     * (non-Javadoc)
     *
     * @see javax.swing.tree.TreeModel#getChildCount(java.lang.Object)
     */
    public int getChildCount(Object parent)
    {

        return((CompareNode) parent).getChildCount();
    }

    /*
     * (non-Javadoc)
     *
     * @see javax.swing.tree.TreeModel#getIndexOfChild(java.lang.Object,
     *      java.lang.Object)
     */
    public int getIndexOfChild(Object parent, Object child)
    {
        // The child is cast to CompareNode, so asking for the index of a non-CompareNode throws
        // ClassCastException.
        return((CompareNode) parent).getIndex((CompareNode) child);
    }
}
