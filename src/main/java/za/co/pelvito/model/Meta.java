/*
 * Builds and caches the list of constraint objects for an interface. GetModelConstraints first
 * looks in the interface's own store under the constraints key. On a miss it creates one object
 * for each member of the interface's constraints meta node and gives each its meta node when it
 * accepts one. It then stores the list back, so later calls reuse the same list.
 */
package za.co.pelvito.model;

import java.util.ArrayList;

import za.co.pelvito.IAtom;
import za.co.pelvito.Interface;
import za.co.pelvito.imeta.IMetaBase;
import za.co.pelvito.imeta.IMetaInstance;
import za.co.pelvito.imeta.IMetaNode;
import za.co.pelvito.imeta.MetaException;
import za.co.pelvito.meta.MetaSpace;
import za.co.pelvito.util.Log;

public class Meta extends MetaSpace {
    
    public static final String META_MODEL = "model";
    public static final String META_CONSTRAINTS = "constraints";
    public static final String META_CONSTRAINT = "constraint";

    private Meta( IMetaBase meta) throws MetaException {
        super(meta);
    }

    public static ArrayList<IConstraint> GetModelConstraints(Interface face) {
        
        // The same key string, META_CONSTRAINTS, names both the cache entry and the meta member
        // that is read below.
        ArrayList constraints = (ArrayList) face.get(META_CONSTRAINTS);
        if (constraints == null) {
            try {
                constraints = new ArrayList();

                // constraints are only read when the interface has a model member
                IMetaNode child = face.getMember(META_MODEL);
                // The model member only decides whether to continue; child is then replaced by the
                // constraints member, so the list stays empty when either member is absent.
                if (child != null)
                    child = face.getMember(META_CONSTRAINTS);
                if (child != null) {
                    IAtom reference = null;
                    for (IMetaNode grandchild : child.members()) {
                        // Each member must produce an IConstraint; any other object raises
                        // ClassCastException, which the catch below handles.
                        IConstraint constraint = (IConstraint) grandchild.newMetaInstance();
                        if (constraint instanceof IMetaInstance)
                            ((IMetaInstance) constraint).setMetaNode( grandchild);
                        constraints.add(constraint);
                    }
                }
                // An empty list is cached as well, so an interface without constraints is not
                // scanned again.
                face.put(META_CONSTRAINTS, constraints);
            } catch (Exception e) {
                // On failure the error is logged, and whatever was built so far is returned
                // without being cached, so the next call tries again.
                Log.Error(e);
            }
        }
        return constraints;
    }
}
