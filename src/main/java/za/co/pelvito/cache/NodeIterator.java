package za.co.pelvito.cache;

import java.util.Iterator;
import java.util.NoSuchElementException;

import za.co.pelvito.ICache;
import za.co.pelvito.IKey;
import za.co.pelvito.INode;

/**
 * Provides means for converting an array set of keys into nodes.
 * 
 * That is, given an array of IKey objects, the class will provide a list of nodes,
 * based on an underlying cache. 
 * If one of the nodes does not exist, it is simply not included in the list.
 */
public class NodeIterator<T extends INode> implements Iterator<T>, Iterable<T> {
	
	IKey[] keys = null;
	ICache cache = null;
	T peeked = null; 
	int index = 0;
	
	public NodeIterator(ICache cache, IKey... keys) {
		this.cache = cache;
		this.keys = keys;
	}
	
	public Iterator<T> iterator() {
		return new NodeIterator<T>(cache, keys);
	}
	
	@Override
	public boolean hasNext() {
		while (index < keys.length && (peek()) == null) index++;
		return index < keys.length;
	}

	protected T peek() throws CacheException {
		try {
			peeked = (T)cache.assertedNode(keys[index]);
		} catch (CacheOutOfSync ex) {
			peeked = null;
			throw new CacheException(ex);
		}
		return peeked;
	}
	
	@Override
	public T next() throws NoSuchElementException {
		// Ensures peeked holds the node at index even when hasNext was not called first.
		hasNext();
		if (index >= keys.length) {
			throw new NoSuchElementException();
		}
		T node = peeked;
		peeked = null;
		index++;
		return node;
	}
	
	@Override
	public void remove() throws UnsupportedOperationException {
		throw new UnsupportedOperationException("NodeIterator.remove() is not supported.");
	}
	
}
