/*
 * Marker interface with no members; IFilter extends it.
 */
package za.co.pelvito.iquery;

public interface IPhrase {
}
