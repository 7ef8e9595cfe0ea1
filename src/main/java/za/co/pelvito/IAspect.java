/*
 * An instance that refers to its super node by key, with a matching setter.
 */
package za.co.pelvito;

public interface IAspect extends IInstance
{
  IKey superKey();

  void setSuper(IKey key);
}
