/*
 * Receives an ICube result through a single callback.
 */
package za.co.pelvito.base;

public interface ICallback {

    void result(ICube result);
}
