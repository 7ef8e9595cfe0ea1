package za.co.pelvito.base.sql;

import za.co.pelvito.IKey;
import za.co.pelvito.net.Key;

/**
 * The SQLKeys are identifiers for Big Data values persisted in a remote database.
 *
 */
public class SQLKey extends Key implements IKey {

	/**
	 * Equality and hashing rely on id being a Long; equals casts it without a check.
	 */
	public SQLKey(Long id, IContext context) {
		super(id, context);
	}

	@Override
	public SQLKey clone() {
		return new SQLKey((Long) id, context());
	}

	/**
	 * 
	 * @return	always false as Big Data sets are persistent in a remote data source.
	 */
	public boolean isVolatile() {
		return false;
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}

	/**
	 * Two SQLKeys are equal only when their long ids match and they share the very same context
	 * instance; any other object falls back to Key equality.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof SQLKey)
			return ((Long) id).longValue() == ((Long) ((SQLKey) o).id).longValue() && context() == ((IKey) o).context();
		else
			return super.equals(o);
	}
}
