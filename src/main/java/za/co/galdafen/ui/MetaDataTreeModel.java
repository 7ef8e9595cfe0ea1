/*
 * Tree model over IMetaNode data that also reports a single unnamed column whose value is the tree
 * node itself.
 */
package za.co.galdafen.ui;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import za.co.pelvito.imeta.IMetaNode;

public class MetaDataTreeModel extends DefaultTreeModel {

	public MetaDataTreeModel(MetaNodeTreeNode metaRoot) {
		super(metaRoot);
	}
	
	/**
	 * Wraps the raw root in a non-leaf node whose variable name is null.
	 */
	public MetaDataTreeModel(IMetaNode metaRoot) {
		this( new MetaNodeTreeNode(metaRoot, null, false) {
			public String getVariableName() {
		        return null;
		    }
		} );
	}
	
	public int getColumnCount() {
		return 1;
	}

	public Class<?> getColumnClass(int column) {
		return DefaultMutableTreeNode.class;
	}

	/**
	 * Values that are not tree nodes display as "n/a".
	 */
	public Object getValueAt(Object node, int column) {
		Object result = "n/a";
		if( node instanceof DefaultMutableTreeNode )
			result = (DefaultMutableTreeNode)node;
		return result;
	}

	public String getColumnName(int column) {
		return null;
	}
}
