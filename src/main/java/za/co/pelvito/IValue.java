/*
 * Declares a typed primitive value that is also a meta node; tag and enum values hold IKeys.
 */
package za.co.pelvito;

import za.co.pelvito.imeta.IMetaKey;
import za.co.pelvito.imeta.IMetaNode;

/**
 * Reactor Primitives.
 */
public interface IValue<T> extends IMetaNode {
    T getValue();

    @Override
    IMetaKey getMetaKey();

    public static interface ITag extends IValue<IKey> { }

    public static interface IEnum extends IValue<IKey> { }
}
