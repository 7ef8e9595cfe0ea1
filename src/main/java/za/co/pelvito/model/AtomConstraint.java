/*
 * A constraint that accepts everything: filter returns null for any node, and both evaluate
 * overloads return IResult.TRUE whatever they are given.
 */
package za.co.pelvito.model;

import java.util.List;

import za.co.pelvito.INode;

public class AtomConstraint implements IConstraint {

    public AtomConstraint() {
    }

    @Override
    public INode filter(INode root) {
        return null;
    }

    @Override
    public IResult evaluate(INode leaf) {
        return IResult.TRUE;
    }

    @Override
    public IResult evaluate(List<? extends INode> nodes) {
        return IResult.TRUE;
    }
}
