/*
 * A node key's old and new super and hyper keys, as read by syncNode.
 */
package za.co.pelvito.cache;

import za.co.pelvito.IKey;

public interface INodeDelta {
	public IKey key();
	public IKey oldsuper();
	public IKey newsuper();
	public IKey[] oldhyper();
	public IKey[] newhyper();
	public INodeDelta inverse();
}
