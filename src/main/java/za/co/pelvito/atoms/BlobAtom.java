/*
 * Atom for blob values, typed as binary and held as IBinary.
 */
package za.co.pelvito.atoms;

import za.co.pelvito.base.IBinary;

public class BlobAtom extends Atom {

  public BlobAtom() {
    setValueType(AB_BINARY);
    setValueClass(IBinary.class);
  }

}
