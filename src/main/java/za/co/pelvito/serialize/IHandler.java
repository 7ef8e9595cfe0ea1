package za.co.pelvito.serialize;

/**
 * IReferent Traversal Handler Interface.
 */
public interface IHandler<T extends ITraversal> {

    /**
     * Handler can push it's context on the stack.
     */
    public void push(T trv);

    /**
     * IHandler IReferent for traversal.
     */
    public void process(T trv) throws Exception;

    /**
     * Handler can pop it's context on the stack.
     */
    public void pop(T ref);
}
