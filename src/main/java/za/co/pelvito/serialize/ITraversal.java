package za.co.pelvito.serialize;

/**
 * Referent Traversal Interface.
 */
public interface ITraversal<N, H extends IHandler> {


    /**
     * Current ITraversal Mode.
     */
    public int getMode();

    /**
     * Set ITraversal Mode.
     */
    public void setMode(int mode);

    /**
     * Add a Handler.
     */
    public void addHandler(H handler);

    /**
     * Remove a Handler.
     */
    public void removeHandler(H handler);

    /**
     * Push current goal.
     */
    public N push(N ref);

    /**
     * Traverse
     */
    public N traverse(N ref) throws Exception;

    /**
     * Get the current goal
     */
    public N peek();

    /**
     * How deep are we? For control in a recursive scenario.
     */
    public int depth();

    /**
     * Pop the last goal
     */
    public N pop(N ref);
}
