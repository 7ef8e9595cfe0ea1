/*
 * Extension space attached to a meta base; the Implementation field holds the class Meta.
 */
package za.co.pelvito.imeta;

import za.co.pelvito.Meta;

public interface IMetaSpace {

    static Class Implementation = Meta.class;

    IMetaBase getMetaBase();

    void setMetaBase(IMetaBase base);

}
