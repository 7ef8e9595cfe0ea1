/*
 * Contract for constraints that filter a node and evaluate either a single node or a list of
 * nodes.
 */
package za.co.pelvito.model;

import java.util.List;

import za.co.pelvito.INode;

public interface IConstraint {
    
    INode filter(INode node);
    
    IResult evaluate(INode node);
    IResult evaluate(List<? extends INode> nodes);
}
