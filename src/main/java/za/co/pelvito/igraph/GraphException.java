/*
 * Unchecked exception for graph failures, carrying a message and the underlying cause, so callers
 * need not declare it.
 */
package za.co.pelvito.igraph;

public class GraphException extends RuntimeException {
    public GraphException(String message, Throwable cause) {
        super(message, cause);
    }
}
