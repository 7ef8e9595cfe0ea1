package za.co.galdafen.ui;

import za.co.galdafen.utils.validation.ValidationUtils;
import za.co.pelvito.imeta.IMetaNode;

/**
 * <b>Description:</b><br>
 * Simple wrapper for an IMetaNode
 */
public class MetaNodeWrapper implements Comparable<MetaNodeWrapper> {

    protected IMetaNode node = null;
    protected boolean leaf = false;
    protected MetaNodeWrapper parent;
    
    public MetaNodeWrapper(IMetaNode node, MetaNodeWrapper parent, boolean leaf) {
        super();
        this.node = node;
        this.parent = parent;
        this.leaf = leaf;
    }
    
    public boolean isLeaf() {
        return leaf;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    public int hashCode() {
        final int PRIME = 31;
        int result = 1;
        result = PRIME * result + ((node == null) ? 0 : node.hashCode());
        return result;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class match keeps a MetaNodeTreeNode from equalling a plain wrapper of the same
        // node.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final MetaNodeWrapper other = (MetaNodeWrapper) obj;
        if (node == null) {
            if (other.node != null) {
                return false;
            }
        } else if (!node.equals(other.node)) {
            return false;
        }
        return true;
    }

    /**
     * Gets the caption of the {@link IMetaNode} or, if the caption is null,
     * returns the ID of the node.
     */
    public String toString() {
        // Assumes node is non-null; a null node would fail here despite equals and hashCode
        // tolerating it.
        String caption = node.getString("caption");
        if (caption == null)
            caption = getNodeID();

        return caption;
    }

    /**
     * Gets the ID of the {@link IMetaNode}.
     * 
     * @return The metadata node ID
     */
    private String getNodeID() {
        return node.getString("id");
    }

    /**
     * Gets the {@link IMetaNode} referenced by this wrapper.
     * 
     * @return The meta data node.
     */
    public IMetaNode getNode() {
        return node;
    }

    /*
     * Builds the dotted variable name from the parent chain and this node's ID.
     */
    public String getVariableName() {
        // Walks up the parents, e.g. ids "patient" then "name" give "patient.name"; a blank parent
        // name adds no leading dot.
        String result = "";
        // Prepend parent name
        if( parent != null ) {
            String parentName = parent.getVariableName();
            if( !ValidationUtils.isBlank(parentName) )
                result = parentName + ".";
        }
        return result + getNodeID();
    }
    
    public int compareTo(MetaNodeWrapper other) {
        // Null sorts after every wrapper.
        if( other == null )
            return -1;
        // Order is by displayed caption, so it can disagree with equals when two nodes share a
        // caption.
        return toString().compareTo(other.toString());
    }
}
