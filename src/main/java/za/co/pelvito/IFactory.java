/*
 * A marker type with no members; Factories files instances of it by class and path.
 */
package za.co.pelvito;

public interface IFactory
{
}
