/*
 * Resolves keys on a SQL base that also holds peer entries, using the peer Builder in place of the
 * plain SQL one. A negative id is a peer id: it is looked up first in the in-memory peerKeys map
 * and, on a miss, read from reaktor.peer, registered through registerPeerKey and then returned.
 * Any other id goes to the SQLBase lookup.
 */
package za.co.pelvito.base.peer;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;

import za.co.pelvito.IConfig;
import za.co.pelvito.IKey;
import za.co.pelvito.base.BaseException;
import za.co.pelvito.base.sql.SQLBase;
import za.co.pelvito.base.sql.SQLDataSource;
import za.co.pelvito.imeta.IMetaBase;

public class PeerBase
	extends
		SQLBase {
	
	public PeerBase(IConfig config, IMetaBase meta) {
		super(config, meta);
		// Replaces the plain SQLBuilder set by the super constructor, so it has to come after
		// super().
		builder = new Builder(this);
	}
	
	protected HashMap<Object,IKey> peerKeys = new HashMap<Object, IKey>();

	@Override
	public IKey getKey(Long id) throws BaseException {
		// For example, id -3 is checked in peerKeys and fetched from the table only if absent; 0
		// and positive ids skip this branch.
		if(id!=null && id<0l){
			IKey key = peerKeys.get(id); // This is a local peerID
			if(key==null){
				key = fetchPeerKey(id);
				if(key==null) throw new BaseException("SQLBase: Unable to resolve peer key for: "+id,null);
			}
			return key;
		}else return super.getKey(id);
	}
	
	@Override
	protected void registerPeerKey(Object peerID, String peerKey){
		// The first registration for an id wins; a later call with the same id keeps the key
		// already held.
		if(!peerKeys.containsKey(peerID))peerKeys.put(peerID, inet.getKey(peerKey));		
	}
	
	protected IKey fetchPeerKey(Long peerID)throws BaseException{
		SQLDataSource ds = null;
		try{
			ds = getDataSource();
			PreparedStatement ps = ds.getStatement(
				"select peer from reaktor.peer where id=?"
			);ps.setObject(1,peerID);
			ds.executeQuery(ps).next();
			registerPeerKey(peerID,(String) ps.getResultSet().getObject(1));
			ps.getResultSet().close();
			// Reads the key back from the map, so a key registered earlier for this id is
			// returned.
			return peerKeys.get(peerID);
		}catch(SQLException sqle){
			throw new BaseException("PeerBase: Unable to resolve the peerkey: "+ peerID, sqle);
		}finally{releaseDataSource(ds);} 
		
	}
	
}
