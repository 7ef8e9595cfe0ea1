package za.co.galdafen.reactor;

import za.co.galdafen.cache.CacheManager;
import za.co.pelvito.IKey;
import za.co.pelvito.INode;
import za.co.pelvito.ISession;
import za.co.pelvito.Interface;
import za.co.pelvito.base.legacy.LegacyBase;

/**
 * Static helpers converting between GaldaFen numeric keys and REACTOR keys; not instantiable.
 */
public class ReactorMirror {
	
	private ReactorMirror() {
	}

	/** Create a new REACTOR key from a GaldaFen key */
	@Deprecated
	public static IKey getReactorKey(ISession session, Interface i, long keyId) {
		// The legacy context path is "/L" followed by this server's number, so a key for server 3
		// resolves under "/L3".
		return ((LegacyBase) session.inet().getContext("/L" + CacheManager.getServerNumber()).leaf()).getReactorKey(i, keyId);
	}
	
	/** Create a new REACTOR node from a GaldaFen key */
	@Deprecated
	public static INode getReactorNode(ISession session, Interface i,long keyId) {
		return session.getNode(getReactorKey(session,i,keyId));
	}

	public static Long getGaldaFenKey(IKey key) {
		return (Long) LegacyBase.getLegacyBase(key.context()).getLegacyKey(key);
	}
}
