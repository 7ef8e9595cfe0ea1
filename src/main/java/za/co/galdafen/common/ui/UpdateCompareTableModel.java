/*
 * Backs a four-column tree table that compares a left and a right set of attribute values, with a
 * tristate check state on each row. AttributeGroupNode.buildFromAttributeMaps turns nested
 * attribute maps into group nodes and AttributeNode leaves, and marks leaves whose two values
 * differ as selected. Toggling a node pushes its new state down to every descendant. It then
 * recomputes each ancestor from its children and fires path-changed events through the model's
 * modelSupport. The model's own tree methods cast their arguments to CompareNode and delegate to
 * the node.
 */
package za.co.galdafen.common.ui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;

import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.jdesktop.swingx.treetable.DefaultTreeTableModel;
import org.jdesktop.swingx.treetable.TreeTableNode;

import za.co.galdafen.oaf.components.TristateCheckBox;
import za.co.galdafen.utils.Copyright;
import za.co.galdafen.utils.Utils;

@Copyright("2008 Acme Health Systems. All rights reserved")
public class UpdateCompareTableModel extends DefaultTreeTableModel {
	/**
	 * Tree-table node with a tristate check state and a key; every node in this model must
	 * implement it, because the model's accessors cast to it.
	 */
	public interface CompareNode extends TreeTableNode {
		@Override
		int getChildCount();

		TristateCheckBox.State getState();

		void toggleState();

		void setState(TristateCheckBox.State state);

		void updateState();
		
		String getKey();
	}

	/**
	 * Shared base for the nodes: keeps the check state, parent link and key, and implements the
	 * propagation used by toggleState and updateState. As an inner class, each node reaches its
	 * model's modelSupport and getPathToRoot.
	 */
	protected abstract class AbstractNode implements CompareNode {
		/**
		 * Starts as null; updateState counts null like NOT_SELECTED, and toggleState turns null
		 * into SELECTED.
		 */
		protected TristateCheckBox.State state;
		/**
		 * Null only for the root, which ends the ancestor walk in toggleState.
		 */
		protected CompareNode parent;
		private String key;

		protected AbstractNode(CompareNode parent, String key) {
			this.parent = parent;
			this.key = key;
		}

		@Override
		public int getColumnCount() {
			// Always the model's fixed count of 4.
			return UpdateCompareTableModel.this.getColumnCount();
		}

		@Override
		public TreeTableNode getParent() {
			return parent;
		}

		@Override
		public Object getUserObject() {
			// The node is its own user object; setUserObject below ignores any value.
			return this;
		}

		@Override
		public boolean isEditable(int column) {
			// Only the check-box column can be edited, but setValueAt ignores the value, so state
			// changes must go through toggleState or setState.
			if (column == 0) {
				return true;
			} else {
				return false;
			}
		}

		@Override
		public void setUserObject(Object object) {
		}

		@Override
		public boolean getAllowsChildren() {
			return !isLeaf();
		}

		@Override
		public void toggleState() {
			// Any state other than SELECTED, including null and PARTIALY_SELECTED, becomes
			// SELECTED; SELECTED becomes NOT_SELECTED.
			if (!Utils.equals(this.state, TristateCheckBox.State.SELECTED)) {
				this.state = TristateCheckBox.State.SELECTED;
			} else {
				this.state = TristateCheckBox.State.NOT_SELECTED;
			}
			// All descendants are given the new state.
			for (Enumeration<?> enumeration = this.children(); enumeration.hasMoreElements(); ) {
				CompareNode node = (CompareNode) enumeration.nextElement();
				setStateRecursive(node, this.state);
			}
			// setStateRecursive already fired an event for each descendant; this event covers the
			// node itself, whose state was assigned directly.
			modelSupport.firePathChanged(new TreePath(getPathToRoot(this)));
			// Each ancestor up to the root is recomputed from its children.
			for (CompareNode ancestor = this.parent; ancestor != null; ancestor = (CompareNode) ancestor.getParent()) {
				// Nearest ancestor first, so each parent reads child states that are already
				// updated.
				ancestor.updateState();
			}
		}

		/**
		 * Depth-first: sets the node and then its whole subtree through the public setState, so
		 * each node fires its own path-changed event.
		 */
		private void setStateRecursive(CompareNode node, TristateCheckBox.State newState) {
			node.setState(newState);
			for (Enumeration<?> enumeration = node.children(); enumeration.hasMoreElements(); ) {
				setStateRecursive((CompareNode) enumeration.nextElement(), newState);
			}
		}

		@Override
		public TristateCheckBox.State getState() {
			return this.state;
		}

		@Override
		public void setState(TristateCheckBox.State state) {
			// The public setter always notifies listeners; the private overload lets
			// updateState(false) skip the event while a tree is being built.
			setState(state, true);
		}

		private void setState(TristateCheckBox.State state, boolean fire) {
			this.state = state;
			if (fire) {
				modelSupport.firePathChanged(new TreePath(getPathToRoot(this)));
			}
		}

		@Override
		public void setValueAt(Object aValue, int column) {
		}

		@Override
		public void updateState() {
			updateState(true);
		}

		protected void updateState(boolean fire) {
			// A node with no children keeps its state unchanged.
			int numberChildren = this.getChildCount();
			if (numberChildren > 0) {
				int numberSelected = 0;
				for (Enumeration<?> enumeration = this.children(); enumeration.hasMoreElements(); ) {
					CompareNode node = (CompareNode) enumeration.nextElement();
					if (TristateCheckBox.State.SELECTED.equals(node.getState())) {
						numberSelected++;
					} else if (TristateCheckBox.State.PARTIALY_SELECTED.equals(node.getState())) {
						// One partial child makes this node partial at once, without looking at
						// the remaining children.
						this.setState(TristateCheckBox.State.PARTIALY_SELECTED, fire);
						return;
					}
				}
				// Example with 3 children: 0 selected gives NOT_SELECTED, 3 gives SELECTED, and 1
				// or 2 give PARTIALY_SELECTED; a child whose state is null or NOT_SELECTED counts
				// as unselected.
				if (numberSelected == 0) {
					this.setState(TristateCheckBox.State.NOT_SELECTED, fire);
				} else if (numberSelected == numberChildren) {
					this.setState(TristateCheckBox.State.SELECTED, fire);
				} else {
					this.setState(TristateCheckBox.State.PARTIALY_SELECTED, fire);
				}
			}
		}
		
		@Override
		public String getKey() {
			return key;
		}
	}

	/**
	 * Leaf row holding one attribute's display name and its left and right values; it never has
	 * children.
	 */
	protected final class AttributeNode extends AbstractNode {
		private boolean selected;
		private String attributeName;
		private Object leftValue;
		private Object rightValue;

		public AttributeNode(CompareNode parent, String key, Object leftValue, Object rightValue) {
			// Uses the key as the displayed attribute name.
			this(parent, key, key, leftValue, rightValue);
		}

		public AttributeNode(CompareNode parent, String key, String attributeName, Object leftValue, Object rightValue) {
			super(parent, key);
			this.attributeName = attributeName;
			this.leftValue = leftValue;
			this.rightValue = rightValue;
		}

		@Override
		public CompareNode getChildAt(int childIndex) {
			// Leaves report no children: a null child, count 0, index -1 and an empty enumeration.
			return null;
		}

		@Override
		public int getChildCount() {
			return 0;
		}

		@Override
		public int getIndex(TreeNode node) {
			return -1;
		}

		@Override
		public Object getValueAt(int column) {
			switch (column) {
			case 0:
				// Column 0 shows whether the check state is selected.
				return TristateCheckBox.State.SELECTED.equals(this.state);
			case 1:
				return attributeName;
			case 2:
				return leftValue;
			case 3:
				return rightValue;
			default:
				return null;
			}
		}

		@Override
		public final boolean isLeaf() {
			return true;
		}

		@Override
		public String toString() {
			return attributeName;
		}

		@Override
		public Enumeration<? extends TreeTableNode> children() {
			return new Enumeration<CompareNode>() {
				@Override
				public CompareNode nextElement() {
					return null;
				}

				@Override
				public boolean hasMoreElements() {
					return false;
				}
			};
		}
	}

	/**
	 * Node whose children sit in an array; the array may be null, which getChildCount reports as
	 * 0.
	 */
	abstract class GroupCompareNode extends AbstractNode {
		protected CompareNode[] children;

		protected GroupCompareNode(CompareNode parent, String key) {
			super(parent, key);
		}

		@Override
		public CompareNode getChildAt(int childIndex) {
			return this.children[childIndex];
		}

		@Override
		public int getChildCount() {
			return this.children == null ? 0 : this.children.length;
		}

		@Override
		public int getIndex(TreeNode node) {
			for (int i = 0; i < this.children.length; i++) {
				// For the node classes here, which do not override equals, this matches the same
				// node object.
				if (this.children[i].equals(node)) {
					return i;
				}
			}
			return -1;
		}

		@Override
		public boolean isLeaf() {
			return false;
		}

		@Override
		public Enumeration<? extends TreeTableNode> children() {
			// The enumeration reads the current children field on each call and steps idx from 0
			// to its length.
			return new Enumeration<CompareNode>() {
				int idx = 0;

				@Override
				public CompareNode nextElement() {
					return children[idx++];
				}

				@Override
				public boolean hasMoreElements() {
					return idx < children.length;
				}
			};
		}

		@Override
		public Object getValueAt(int column) {
			// Group rows show their name in column 0, where a leaf shows its check value.
			return column == 0 ? this.toString() : null;
		}
		
		public void setChildren(CompareNode[] newChildren) {
			// Stores a copy, so later changes to the caller's array do not alter the tree, and
			// then fires a structure change for this node's subtree; null leaves the node with no
			// children.
			this.children = newChildren == null ? null : Arrays.copyOf(newChildren, newChildren.length);
			modelSupport.fireTreeStructureChanged(new TreePath(getPathToRoot(this)));
		}
	}

	/**
	 * Group row for one nested attribute map; its key and its displayed name are the same string.
	 */
	protected class AttributeGroupNode extends GroupCompareNode {
		private String name;

		public AttributeGroupNode(CompareNode parent, String name) {
			super(parent, name);
			this.name = name;
		}

		/**
		 * Only the keys of leftMap become nodes; keys that appear only in rightMap are not shown.
		 * A nested map on the left is compared with the right value only when that is a map too.
		 */
		public void buildFromAttributeMaps(AttributeMap leftMap, AttributeMap rightMap) {
			Set<java.util.Map.Entry<String, Object>> entries = leftMap.entrySet();
			List<CompareNode> list = new ArrayList<CompareNode>(leftMap.size());
			for (java.util.Map.Entry<String, Object> entry : entries) {
				String key = entry.getKey();
				Object leftValue = entry.getValue();
				// With no right map every right value is null, so each leaf is compared against
				// null.
				Object rightValue = rightMap == null ? null : rightMap.get(key);
				if (leftValue instanceof AttributeMap) {
					// Nested maps recurse, so each child group's state is computed before this
					// node's state is derived from it below.
					AttributeGroupNode node = new AttributeGroupNode(this, key);
					node.buildFromAttributeMaps((AttributeMap) leftValue,
							rightValue instanceof AttributeMap ? (AttributeMap) rightValue : null);
					list.add(node);
				} else {
					AttributeNode node = new AttributeNode(this, key, leftValue, rightValue);
					// Differing values start selected; equal ones keep a null state, which counts
					// as unselected.
					if (!Utils.equals(leftValue, rightValue)) {
						node.state = TristateCheckBox.State.SELECTED;
					}
					list.add(node);
				}
			}
			// Assigns the array directly, so unlike setChildren no structure-changed event fires;
			// updateState(false) likewise fires none.
			this.children = list.toArray(new CompareNode[list.size()]);
			this.updateState(false);
		}

		@Override
		public String toString() {
			return name;
		}
	}

	/**
	 * Top of the tree with the key "root"; it has no parent and shows nothing in any column.
	 */
	public class RootCompareNode extends GroupCompareNode {
		protected RootCompareNode() {
			super(null, "root");
		}

		@Override
		public String toString() {
			return "Root";
		}

		@Override
		public Object getValueAt(int column) {
			return null;
		}
	}

	public UpdateCompareTableModel() {
		super();
		// Set after super() because the root is an inner-class instance that needs this model as
		// its enclosing object.
		this.root = new RootCompareNode();
	}

	public UpdateCompareTableModel(RootCompareNode root) {
		super(root);
	}

	public UpdateCompareTableModel(RootCompareNode root, List<?> columnNames) {
		super(root, columnNames);
	}

	public UpdateCompareTableModel(String[] columnNames) {
		this();
		// Column names come from Arrays.asList, a fixed-size list backed by the given array.
		columnIdentifiers = Arrays.asList(columnNames);
	}

	@Override
	public int getColumnCount() {
		// Fixed at four whatever column names were given, matching AttributeNode.getValueAt: check
		// state, name, left value, right value.
		return 4;
	}

	@Override
	public Object getValueAt(Object node, int column) {
		// An argument that is not a CompareNode causes a ClassCastException here and in the three
		// methods below.
		return ((CompareNode) node).getValueAt(column);
	}

	@Override
	public Object getChild(Object parent, int index) {
		return ((CompareNode) parent).getChildAt(index);
	}

	@Override
	public int getChildCount(Object parent) {
		return ((CompareNode) parent).getChildCount();
	}

	@Override
	public int getIndexOfChild(Object parent, Object child) {
		return ((CompareNode) parent).getIndex((CompareNode) child);
	}
}
