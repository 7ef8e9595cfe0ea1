package za.co.pelvito.imeta;

/**
 * Converts one attribute between its meta form and its instance form; the two methods are meant as
 * inverses.
 */
public interface IAttributeHandler {

    /**
     * Maps a meta attribute value to a instance attribute value. This method does not need to
     * support the various IVolatile types.
     */
    <T>T toPrimitive(IMetaBase context, IMetaNode node, Object meta) throws MetaException;

    /**
     * Maps a instance attribute to a meta attribute value. This method does not need to
     * support the various IVolatile types.
     */
    <T>T fromPrimitive(IMetaBase context, IMetaNode node, Object instance) throws MetaException;

}
