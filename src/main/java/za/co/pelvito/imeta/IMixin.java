package za.co.pelvito.imeta;

public interface IMixin {

    /**
     * Mixin attribute names; the mix member attribute is spelled "super".
     */
    public String ATTR_MIXIN = IMetaBase.ATTR_MIXIN;
    public String ATTR_MIX_MEMBER = "super";
    public String ATTR_ASPECT_MEMBER = "aspect";

    /**
     * MERGE joins members, EXTEND builds on the base, ADD adds new members.
     */
    public enum EMixin {
        MERGE,
        EXTEND,
        ADD

    }

    /**
     * The mixer part of this mixin. If not explicitly set on getExtension node, return local super node.
     */
    IMetaNode getMixNode() throws MetaException;

    /**
     * Aspect half of the mixin; the mix node is the other half.
     */
    IMetaNode getAspectNode() throws MetaException;

    /**
     * Matching member of the mix node for a member of this one.
     */
    IMetaNode getMixMember(IMetaNode node) throws MetaException;

    /**
     * Matching member of the aspect node.
     */
    IMetaNode getAspectMember(IMetaNode node) throws MetaException;

    /**
     * How this member mixes; mapMember is passed through as given.
     */
    EMixin getMixinMode(IMetaNode member, boolean mapMember) throws MetaException;

}
