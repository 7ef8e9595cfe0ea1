package za.co.galdafen.reactor.ui;

import za.co.pelvito.IKey;
import za.co.pelvito.INode;
import za.co.pelvito.ISession;

/**
 * A reactor session as the user interface sees it: the session, the context of the practice
 * database's reactor base and the mapping from GaldaFen numeric keys to reactor keys.
 */
public interface IReactorSession {

	/**
	 * The reactor session that the key and node lookups run in.
	 */
	ISession session();

	/** The context of the current server's reactor base ("/" + server number). */
	IKey.IContext reactorContext();

	/** The reactor key of the GaldaFen object of the given interface and numeric id. */
	IKey getReactorKey(String interfaceName, long id) throws Exception;

	/** The reactor node of the GaldaFen object of the given interface and numeric id. */
	INode getReactorNode(String interfaceName, long id) throws Exception;
}
