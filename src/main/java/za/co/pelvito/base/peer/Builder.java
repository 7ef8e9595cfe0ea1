package za.co.pelvito.base.peer;

import java.sql.Array;

import za.co.pelvito.IKey;
import za.co.pelvito.Interface;
import za.co.pelvito.base.sql.SQLBuilder;
import za.co.pelvito.base.sql.SQLKeyArray;
import za.co.pelvito.iquery.IFilter;
import za.co.pelvito.iquery.IQuery;

/**
 * SQL builder for a peer base: keys that are not local to this base are resolved inside the
 * database by URI rather than by numeric id.
 */
public final class Builder
	extends
		SQLBuilder {
	public Builder(PeerBase peer) {
		super(peer);
		// TODO: Need to have the ability to override all the SQL_XXX, perhaps loading from properties?
		SQL_STRING                 = getClass().getName()+".sql.string";
		SQL_KEYSELECT              = getClass().getName()+".sql.keyselect";
		SQL_ORDINALS               = getClass().getName()+".sql.ordinals";
	}

	
	
	public static final String REACTOR_PEER = "reaktor.peer";
	
	@Override
	public void buildVariantQuery(IQuery query, Interface iface){query.put(SQL_STRING, "select s.id, s.sysid, s.big, s.str, s.ts, s.dbl from  reaktor.stream(:arg0) s order by id, ctrl, sysid");}
	@Override
	public void buildXIDsQuery(IQuery query){
		// The key select is set only on the first call; invalidate runs before it so a query that
		// already has one is left untouched on later calls.
		if(query.get(SQL_KEYSELECT)==null){ // This is a once off to configure the SQL_KEYSELECT
			query.invalidate();
			query.put(SQL_KEYSELECT, "select n.id from reaktor.n n, reaktor.nn nn where nn.iid = any(:arg0) and nn.xid = n.id order by n.id0");	
		}
		buildStreamQuery(query);
	}
	@Override
	public void buildIIDsQuery(IQuery query){
		if(query.get(SQL_KEYSELECT)==null){ // This is a once off to configure the SQL_KEYSELECT
			query.invalidate();
			query.put(SQL_KEYSELECT, "select n.id from reaktor.n n where n.sid = any(:arg0)");
		}
		buildStreamQuery(query);
	}
	@Override
	public void buildReferencesQuery(IQuery query){
		if(query.get(SQL_KEYSELECT)==null){ // This is a once off to configure the SQL_KEYSELECT
			query.invalidate();
			query.put(SQL_KEYSELECT, "select e.id from reaktor.e e where e.eid = any(:arg0)");	
		}
		buildStreamQuery(query);
	}
	
	@Override
	protected String getKeySelect(IFilter filter) {
		return new Filters(meta).getKeySelect(filter);
	}

	@Override
	public String toSQLString(IKey key) {
		// Writes the SQL literal null so a missing key still fits into an array or expression.
		if(key==null) return "null";
		if(key.isLocal(base)) return key.id().toString();
		// Quotes inside the URI are doubled so the string literal stays closed, e.g. a'b becomes
		// 'a''b'.
		return "reaktor.localKey('"+String.valueOf(key.uri()).replace("'", "''")+"')";
	}

	@Override
	public String toAssertedKeyString(IKey key) {
		if(key==null) return "null";
		if(key.isLocal(base)) return key.id().toString();
		// Same quoting as toSQLString, but the key is resolved through the asserted lookup.
		return "reaktor.assertedLocalKey('"+String.valueOf(key.uri()).replace("'", "''")+"')";
	}

	@Override
	public Array getKeyArray(IKey ... keys) {
		StringBuilder sb = new StringBuilder("array[");
		for(IKey key: keys) sb.append(toSQLString(key)).append(",");
		// Swaps the trailing comma for the closing bracket and cast, e.g. two keys give
		// array[1,2]::bigint[]; with no keys the bracket and cast are appended, giving array[]::bigint[].
		return new SQLKeyArray((keys.length==0 ? sb.append("]::bigint[]") : sb.replace(sb.length()-1, sb.length(), "]::bigint[]")).toString(),keys);
	}
}
