/*
 * Pairs a row's atoms with their values in two parallel arrays, with slot 0 holding the ID atom
 * and the node key. KeyCube reads key() and the first atom when loading query results.
 */
package za.co.pelvito.base;

import java.util.Map;

import za.co.pelvito.IAtom;
import za.co.pelvito.IKey;
import za.co.pelvito.atoms.KeyAtom;
import za.co.pelvito.util.Utils;

public final class Variant
{
// Position 0 is atom ID, all other atoms begin at 1!!!
public static int ATTR_OFFSET = 1;

private IAtom[] atoms;
private Object[] values;


public Variant(IAtom[] atoms, Object[] values)
   {
   this.atoms = atoms;
   this.values = values;
   }

public Variant(IKey key, Map<IAtom, Object> attributes)
   {
   // The arrays are one longer than the map to leave slot 0 for the ID, and attribute order
   // follows the map's key iteration.
   this.atoms = new IAtom[attributes.size() + ATTR_OFFSET];
   this.values = new Object[attributes.size() + ATTR_OFFSET];
   this.atoms[0] = KeyAtom.ID;
   this.values[0] = key;
   int i = ATTR_OFFSET;
   for (IAtom atom : attributes.keySet())
      {
      this.atoms[i] = atom;
      this.values[i++] = attributes.get(atom);
      }
   }

public IKey key()
   {
   return (IKey) this.values[0];
   }

public IAtom[] atoms()
   {
   return this.atoms;
   }

public Object[] values()
   {
   return this.values;
   }

public int ordinal(IAtom atom)
   {
   // Position of the atom in atoms, as computed by Utils.Index.
   return Utils.Index(this.atoms, atom);
   }

public String toString()
   {
   String s = "";
   // Each pair renders as metaKey:value followed by three spaces.
   for (int i = 0; i < this.atoms.length; i++)
      s += this.atoms[i].getMetaKey() + ":" + this.values[i] + "   ";
   return s;
   }

}
