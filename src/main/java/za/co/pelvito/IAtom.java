/*
 * A meta member that can be tested for equivalence with another atom and that names a storage
 * atom.
 */
package za.co.pelvito;

public interface IAtom extends IMember, ISystem
{
  boolean equivalent(IAtom atom2);

  IAtom storage();
}
