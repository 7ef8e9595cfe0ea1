/*
 * Object bound to a meta node, set through setMetaNode and read back.
 */
package za.co.pelvito.imeta;

public interface IMetaInstance {

    void setMetaNode(IMetaNode node) throws MetaException;

    IMetaNode getMetaNode();
    
}
