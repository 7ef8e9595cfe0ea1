package za.co.galdafen.dispensing.ui;

import java.util.ArrayList;

import javax.swing.SwingWorker;

import org.jdesktop.observablecollections.ObservableCollections;
import org.jdesktop.observablecollections.ObservableList;

import za.co.galdafen.oaf.components.AbstractViewModel;

/**
 * Base class for view models that load lists of entries in a background <code>SwingWorker</code>.
 * 
 * Provides basic support for a loading flag, setting the entries, refreshing the list, and canceling the
 * background swing worker - subclasses must simply provide an implementation of
 * <code>createWorker</code>.
 *
 * @param <T> The type of elements in the list.
 */
public abstract class AbstractListLoaderViewModel<T> extends AbstractViewModel {
	/**
	 * The name of the "loading" bound property.
	 */
	public static final String PROPERTYNAME_LOADING = "loading";
	
	/**
	 * A helper class to manage the list of loaded entries.
	 */
	protected final ObservableCollections.ObservableListHelper<T> entries = 
		ObservableCollections.observableListHelper(new ArrayList<T>());

	/**
	 * The loading state of this <code>AbstractListLoaderViewModel</code>.
	 */
	private boolean loading;
	
	/**
	 * The item count.
	 */
	private int itemCount;
	
	/**
	 * The worker used to load the entries.
	 */
	protected SwingWorker<?, ?> worker;
	
	/**
	 * Creates a new instance of <code>AbstractListLoaderViewModel</code>.
	 */
	protected AbstractListLoaderViewModel() {
	}
	
	/**
	 * Obtains the loading state of this <code>AbstractListLoaderViewModel</code>.
	 * @return the loading state of this <code>AbstractListLoaderViewModel</code>.
	 */
	public boolean isLoading() {
		return loading;
	}
	
	/**
	 * Sets the loading state of this <code>AbstractListLoaderViewModel</code>.
	 * @param loading the loading state to be set.
	 */
	final protected void setLoading(boolean loading) {
		// Fires only when the value actually changes, so listeners never see an event where old
		// and new values are the same.
		if (!this.loading == loading) {
			boolean oldValue = this.loading;
			this.loading = loading;
			changeSupport.firePropertyChange(PROPERTYNAME_LOADING, oldValue, loading);
		}
	}
	
	/**
	 * Obtains the number of entries in the list.
	 * @return the number of entries in the list.
	 */
	public int getItemCount() {
		// Counts the live entries list; the itemCount field is never read.
		return getEntries().size();
	}
	
	/**
	 * Cancels any running worker and starts a new one to reload the entries.
	 */
	public final void refresh() {
		// Cancelling with interrupt before dropping the old worker stops a stale load from
		// finishing after the new one and overwriting its entries.
		if (worker != null) {
			worker.cancel(true);
			worker = null;
		}
		
		// createWorker() must return a new worker every time, because a SwingWorker can only be
		// executed once.
		worker = createWorker();
		worker.execute();
	}
	
	/**
	 * Creates the background worker used to fill the list of entries.
	 * @return A new instance of <code>SwingWorker</code>
	 */
	abstract protected SwingWorker<?, ?> createWorker();
	
	/**
	 * Obtains a observable list of this view model's entries.
	 * @return An observable list of this view model's entries.
	 */
	public final ObservableList<T> getEntries() {
		return entries.getObservableList();
	}
}
