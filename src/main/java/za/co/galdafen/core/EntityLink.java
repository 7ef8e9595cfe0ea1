package za.co.galdafen.core;

import java.sql.SQLException;

/**
 * This interface represents a link between two entities. It supports the ability to
 * 'carry' additional data with the link by way of named attributes.
 * This is used by {@link LinkProvider} and derived items.
 * @param <T1> The source entity class
 * @param <T2> The destination entity class
 * @see LinkProvider
 */
public interface EntityLink<T1, T2> extends Entity {

    /**
     * Returns the source entity for the link
     */
    public T1 getLinkSource() throws SQLException;

    /**
     * Returns the destination entity for the link
     */
    public T2 getLinkDestination() throws SQLException;

    /**
     * Sets the destination entity for the link
     * @param destination The entity to be set the destination entity for the link
     */
    public void setLinkDestination(T2 destination);

    /**
     * Sets an attribute value within the Link
     * @param attributeName The name of the attribute to set
     * @param value The value of the attribute to set
     */
    public void setLinkAttribute(String attributeName, Object value);

    /**
     * Returns an attribute of the link given the attribute name
     * @param attributeName The name of the attribute to return
     */
    public Object getLinkAttribute(String attributeName);

}
