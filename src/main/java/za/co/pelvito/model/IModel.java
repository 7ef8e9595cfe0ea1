/*
 * Contract for a model that exposes its root node, the constraints that apply to it, and a
 * validity check.
 */
package za.co.pelvito.model;

import java.util.List;

import za.co.pelvito.INode;
import za.co.pelvito.imeta.MetaException;

public interface IModel {
    INode getRoot();
    List<IConstraint> getConstraints() throws MetaException;
    boolean isValid();
}
