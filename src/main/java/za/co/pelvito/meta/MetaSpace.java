/*
 * Holds a single IMetaBase, set through the constructor or setMetaBase; metabase() and the
 * deprecated getMetaBase() return the same field. The public read and write locks come from one
 * ReentrantReadWriteLock, so they exclude each other.
 */
package za.co.pelvito.meta;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import za.co.pelvito.imeta.IMetaBase;
import za.co.pelvito.imeta.IMetaSpace;

public class MetaSpace implements IMetaSpace {

	ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
	public Lock readLock = lock.readLock();
	public Lock writeLock = lock.writeLock();
	
	protected IMetaBase metaBase;
	
	public MetaSpace() { super(); }
	public MetaSpace(IMetaBase metaBase) { this.metaBase = metaBase; }
	
	public IMetaBase metabase() { return this.metaBase; }
	
	@Override @Deprecated
	public IMetaBase getMetaBase() { return this.metaBase; }
	
	@Override
	public void setMetaBase(IMetaBase metaBase) { this.metaBase = metaBase; }
}
