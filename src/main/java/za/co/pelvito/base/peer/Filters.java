package za.co.pelvito.base.peer;

import za.co.pelvito.base.sql.SQLFilters;
import za.co.pelvito.base.sql.SQLMetaData;
import za.co.pelvito.query.KeyFilter;

/**
 * Filters for a peer base: key filters select over both the local and the peer id tables.
 */
public class Filters extends SQLFilters{

	public Filters(SQLMetaData meta) {
		super(meta);
	}
	
	@Override
	public void build(KeyFilter filter) {
		// Each filter takes a fresh alias so several key filters can join in one statement without
		// clashing.
		String A = nextAlias();
		add(
			"id"
		,	"(select id from reaktor.i union all select id from reaktor.peer)"
		,	A
		," "+A+".id in (:"+filter.getAlias()+"."+filter.getAlias()+")" 
		); 
	}
	
}
