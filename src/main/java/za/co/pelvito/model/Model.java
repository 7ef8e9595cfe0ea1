/*
 * Default IModel that wraps a non-null root node, takes its constraints from the root's interface
 * through Meta, and always reports itself valid.
 */
package za.co.pelvito.model;

import java.util.ArrayList;

import za.co.pelvito.INode;
import za.co.pelvito.imeta.MetaException;
import za.co.pelvito.util.Log;

public class Model implements IModel{
    
    protected final INode root;
    
    public Model( INode root) {
        this.root = root;
        // A null root fails here rather than in the log line below or in getConstraints, both of
        // which dereference it.
        if (root == null)
            throw new NullPointerException("Cannot instantiate a Model with null INode instance");
        Log.Devout("Instantiated model: " + root.getClass().getName() + " id: " + root.getKey() + ", interface: " + root.getFace());
    }
    
    public final INode getRoot() {
        return root;
    }
    
    public ArrayList<IConstraint> getConstraints() throws MetaException {
        return Meta.GetModelConstraints(root.getFace());
    }

    @Override
    public boolean isValid() {
        return true;
    }
}
