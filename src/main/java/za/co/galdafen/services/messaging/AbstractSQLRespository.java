/*
 * Base for repositories that read through a SqlRepositoryAdapter held in an atomic reference, so
 * the adapter can be bound and unbound at runtime through the set and unset pair.
 */
package za.co.galdafen.services.messaging;

import java.util.concurrent.atomic.AtomicReference;

import za.co.galdafen.modelling.model.Model;
import za.co.galdafen.modelling.model.Repository;

public abstract class AbstractSQLRespository<T extends Model, TT> implements Repository<T, TT> {

	protected AtomicReference<SqlRepositoryAdapter<TT>> adapterRef = new AtomicReference<SqlRepositoryAdapter<TT>>();

	protected AbstractSQLRespository(SqlRepositoryAdapter<TT> adapter) {
		adapterRef.set(adapter);
	}

	public void setSqlRepositoryAdapter(SqlRepositoryAdapter<TT> sqlRepositoryAdapter) {
		adapterRef.set(sqlRepositoryAdapter);
	}

	public void unsetSqlRepositoryAdapter(SqlRepositoryAdapter<TT> sqlRepositoryAdapter) {
		// Clears the reference only if the adapter being removed is still the current one.
		// Unbinding an old adapter after a new one was set therefore leaves the new one in place.
		adapterRef.compareAndSet(sqlRepositoryAdapter, null);
	}

	/**
	 * Subclasses turn each row of a result table into a model object.
	 */
	abstract T[] readfromArray(Object[][] table);

}
