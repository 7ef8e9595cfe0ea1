/*
 * Plain IMetaInstance that only stores the meta node it is bound to through setMetaNode.
 */
package za.co.pelvito.meta;

import za.co.pelvito.imeta.IMetaInstance;
import za.co.pelvito.imeta.IMetaNode;
import za.co.pelvito.imeta.MetaException;

public class MetaInstance implements IMetaInstance {

	IMetaNode mn = null;

	@Override
	public void setMetaNode(IMetaNode mn) throws MetaException { this.mn = mn; }

	@Override
	public IMetaNode getMetaNode() { return mn; }
}
