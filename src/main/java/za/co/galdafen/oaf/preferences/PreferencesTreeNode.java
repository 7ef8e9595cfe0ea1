/*
 * Wraps a preferences node as a Swing tree node so that a JTree can browse the preferences
 * hierarchy. Children are built on first request from the node's child names and then cached, and
 * each child points back to this node as its parent. toString supplies the label that the tree
 * displays.
 */
package za.co.galdafen.oaf.preferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.swing.tree.TreeNode;

import za.co.galdafen.core.preferences.Preferences;

public class PreferencesTreeNode implements TreeNode {

    /**
     * Null means the children have not been read yet. Once the list is built it is kept, so child
     * nodes added to the preferences node later do not appear.
     */
    private ArrayList<PreferencesTreeNode> children = null;
    private TreeNode parent;
    private Preferences preferencesNode;
    private String name;

    public PreferencesTreeNode( TreeNode parent, Preferences preferencesNode ) {
        this( parent, preferencesNode, preferencesNode.name() );
    }

    public PreferencesTreeNode( TreeNode parent, Preferences preferencesNode, String name ) {
        this.parent = parent;
        this.preferencesNode = preferencesNode;
        this.name = name;
    }
    
    /**
     * Lazily creates the child nodes from the child preference nodes.
     * 
     * @return the child nodes
     */
    private List<PreferencesTreeNode> getChildren() {
        if( children == null ) {
            String[] names = preferencesNode.childrenNames();
            children = new ArrayList<PreferencesTreeNode>( names.length );
            for( String name : names ) {
                PreferencesTreeNode child = new PreferencesTreeNode( this, preferencesNode.node( name ) );
                children.add( child );
            }
        }
        return children;
    }

    public Enumeration<?> children() {
        return Collections.enumeration( getChildren() );
    }

    public boolean getAllowsChildren() {
        return true;
    }

    public TreeNode getChildAt( int childIndex ) {
        return getChildren().get( childIndex );
    }

    public int getChildCount() {
        return getChildren().size();
    }

    public int getIndex( TreeNode node ) {
        // indexOf compares with equals, which this class does not override, so only the same child
        // instance is found. Any other node gives -1.
        return getChildren().indexOf( node );
    }

    public TreeNode getParent() {
        return parent;
    }

    /**
     * Because this never returns true, the tree shows an expand handle on every node, even one
     * with no children, until it is opened and found empty.
     */
    public boolean isLeaf() {
        // nodes are never reported as leaves
        return false;
    }

    public Preferences getPreferencesNode() {
        return preferencesNode;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString() {
        return name;
    }
    
    
}
