package za.co.galdafen.core;

import java.sql.SQLException;

import za.co.galdafen.session.ClientSession;
import za.co.galdafen.utils.Copyright;

/**
 * Provides link data to one side of a link, using a given {@link ClientSession}.<br>
 * This interface specifies the methods to get a link from one entity to the other.
 * @param <T1> The class of the source entity of the link
 * @param <T2> The class of the destination entity of the link
 */
@Copyright("2008 Example Software. All rights reserved")
public interface LinkProvider<T1, T2> {

    /**
     * Retrieve the link for the entity source
     * @param clientSession The {@link ClientSession} to use to retrieve the link
     * @param source The source entity for the link
     */
    public EntityLink<T1, T2> getLink(ClientSession clientSession, T1 source) throws SQLException;

    /**
     * Retrieve the links for the entity source.
     * @param clientSession The {@link ClientSession} to use to retrieve the links
     * @param source The source entity for the link
     */
    public EntityLink<T1, T2>[] getLinks(ClientSession clientSession, T1 source) throws SQLException;

    /**
     * Converts the given entity for the link into an {@link EntityLink}
     * @param clientSession The {@link ClientSession} to use
     * @param entity The entity to convert into an {@link EntityLink}
     */
    public EntityLink<T1, T2> createLink(ClientSession clientSession, T1 entity);

}
