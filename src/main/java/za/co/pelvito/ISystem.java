/*
 * Declares an empty marker interface with no members of its own.
 */
package za.co.pelvito;

public interface ISystem {

}
