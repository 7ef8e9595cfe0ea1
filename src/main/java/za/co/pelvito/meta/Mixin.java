package za.co.pelvito.meta;

import za.co.pelvito.imeta.IMetaKey;
import za.co.pelvito.imeta.IMetaNode;
import za.co.pelvito.imeta.IMixin;
import za.co.pelvito.imeta.MetaException;

/**
 * This class is used as the MetaNode for Aspects.
 */
public class Mixin extends MetaNode implements IMixin {
    /**
     * Lazily resolved links: mixNode is the ancestor and aspectNode is the node with the same key
     * id.
     */
    IMetaNode mixNode = null;
    IMetaNode aspectNode = null;

    public Mixin(IMetaKey metakey) throws MetaException {
        setMetaKey(metakey);
    }

    public IMetaNode getMixNode() throws MetaException {
        if (mixNode != null) return mixNode;
        mixNode = getAncestor();
        return mixNode;
    }

    public IMetaNode getAspectNode() throws MetaException {
        if (aspectNode != null) return aspectNode;
        /** Default mixin is to reference the same metakey as the aspect. */
        aspectNode = getMetaBase().getMetaNode(getMetaKey().id());
        return aspectNode;
    }

    public IMetaNode getMixMember(IMetaNode member) throws MetaException {
        // The results for each member are cached in this node under "<key>.super", "<key>.aspect"
        // and "<key>.mixin". ASSIGNED_NULL records a known empty result, because a plain null
        // means the value has not been computed.
        Object ret = get(member.getMetaKey() + "." + "super");
        if (ret == null) {
            IMixin.EMixin mixin = getMixinMode(member, true);
            if ((mixin == IMixin.EMixin.MERGE)||(mixin == IMixin.EMixin.EXTEND)) {
                // Only MERGE and EXTEND have a mix-side equivalent. For any other mode the cached
                // value stays null, so the lookup is repeated on each call.
                ret = getMetaBase().getEquivalent(getMixNode(), member.getRoot());
            }

            put(member.getMetaKey() + "." + "super", ret);
        }

        return (IMetaNode)((ret == ASSIGNED_NULL) ? null : ret);
    }

    public IMetaNode getAspectMember(IMetaNode member) throws MetaException {
        Object ret = get(member.getMetaKey() + "." + "aspect");
        if (ret == null) {
            IMixin.EMixin mixin = getMixinMode(member, true);
            // Only EXTEND and ADD have an aspect-side equivalent. Otherwise ASSIGNED_NULL is
            // cached, so the search is not repeated.
            if ((mixin == EMixin.EXTEND)||(mixin == EMixin.ADD))
                ret = getMetaBase().getEquivalent(getAspectNode(), member.getRoot());
            else
                ret = ASSIGNED_NULL;

            put(member.getMetaKey() + "." + "aspect", ret);
        }
        return (IMetaNode)((ret == ASSIGNED_NULL) ? null : ret);
    }

    /**
     * The mixin mode of the equivalent of the given member, cached per member.
     * When search is set and the equivalent has no mode, the mode of this mixin is used.
     * @param member
     * @param search
     * @return
     */
    public EMixin getMixinMode(IMetaNode member, boolean search) throws MetaException {
        Object ret = get(member.getMetaKey() + "." + "mixin");
        if (ret == null) {
            IMetaNode attr = getMetaBase().getEquivalent(this, member);
            // A member with no equivalent caches null, which looks the same as uncached, so the
            // lookup runs again on every call.
            if (attr == null) {
                ret = null;
            } else {
                ret = attr.getMixinMode();
                if ((ret == null)&&(search)) {
                    ret = getMixinMode();
                }
            }
            put(member.getMetaKey() + "." + "mixin", ret);
        }
        return (EMixin)ret;
    }
}
