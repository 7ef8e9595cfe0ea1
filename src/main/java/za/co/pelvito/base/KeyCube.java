/*
 * Holds a query result as a flat, row-major array of keys, with one column per key atom of an
 * AtomCube and column 0 holding the primary key. The query constructor runs the query through the
 * cache's base, copies each variant's key into the array, hands the cube to the cache, and sorts
 * rows if the query has an order. Readers address keys by row and column or by atom, fetch atom
 * values through the cache, and sort whole rows by one column.
 */
package za.co.pelvito.base;

import java.util.Arrays;
import java.util.Comparator;

import za.co.pelvito.IAtom;
import za.co.pelvito.ICache;
import za.co.pelvito.IKey;
import za.co.pelvito.atoms.KeyAtom;
import za.co.pelvito.iquery.IOrder;
import za.co.pelvito.iquery.IQuery;

public final class KeyCube
{
/**
 * keys is laid out row by row with xN entries per row, so row r, column c is at xN * r + c; yN
 * counts the variants added.
 */
ICache cache = null;
AtomCube atoms = null;
IKey[] keys = null;
int xN = 0;
int yN = 0;
boolean asserted = true;

public KeyCube(ICache cache, AtomCube atoms, IKey[] keys)
   {
   this.cache = cache;
   this.atoms = atoms;
   this.keys = keys;
   // xN must be non-zero, since row counts and column extraction divide by it.
   this.xN = atoms.keys.length;
   }

public KeyCube(ICache cache, IQuery query)
   {
   this(cache, query.getAtomCube(), new IKey[0]);
   // add reads the cube once; it is then reopened so the cache can take its contents, and closed
   // again.
   ICube cube = cache.base().execute(query);
   this.add(cube);
   cube.open();
   this.cache.cache(cube);
   cube.close();

   // Ordering is applied after loading, by the primary key column.
   if (query.getOrder() != null)
     this.keys = this.sort(query.getOrder(), this.getPrimaryKeyAtom());
   }


public AtomCube getAtomCube()
   {
   return atoms;
   }

public final ICache getCache()
   {
   return this.cache;
   }

public int getRowCount()
   {
   return this.keys.length / xN;
   }

public int getKeyCount()
   {
   return this.keys.length;
   }

public IKey getRowKey(KeyAtom atom, int row)
   {
   // Example: with xN = 3, the atom with ordinal 1 in row 2 is keys[7].
   return this.keys[this.xN * row + this.atoms.ordinal(atom)];
   }

public IKey getRowKey(int column, int row)
   {
   return this.keys[this.xN * row + column];
   }

public IKey getAtomKey(IAtom atom, int row)
   {
   return this.getPrimaryKey(row);
   // AtomCube produces the ID atom which is same as the row key, by definition :)
   }

public final Object get(IAtom atom, int row)
   {
   return this.cache.iifCachedAtom(this.getAtomKey(atom, row), atom);
   }

public KeyAtom getPrimaryKeyAtom()
   {
   return (KeyAtom) this.atoms.cube[0][0];
   }

public IKey getPrimaryKey(int row)
   {
   return this.getRowKey(0, row);
   }

public IKey[] getPrimaryKeys()
   {
   return this.getKeys((KeyAtom) this.atoms.cube[0][0]);
   }

public IKey[] getKeys(KeyAtom atom)
   {
   int ordinal = this.atoms.ordinal(atom);
   IKey[] keys = new IKey[this.keys.length / this.xN];
   for (int i = 0; i < keys.length; i++)
      keys[i] = this.keys[i * this.xN + ordinal];
   return keys;
   }

public int getKeyRow(KeyAtom atom, IKey key)
   {
   int ordinal = this.atoms.ordinal(atom);
   // Linear scan of one column; returns the first matching row, or -1 when the key is absent.
   for (int i = 0; (i * this.xN + ordinal) < this.keys.length; i++)
      if (key.equals(this.keys[i * this.xN + ordinal]))
         return i;
   return -1;
   }

private void add(ICube cube)
	{
   // Pre-grows by the cube's reported yN before reading any variant.
   this.ensureCapacity(this.yN + cube.yN());
   cube.open();
   Variant variant;
   while ((variant = cube.next()) != null)
      this.add(variant);
   cube.close();
	}

private void add(Variant variant)
   {
   // yN / xN * xN rounds yN down to the start of its row; with xN = 2 and yN = 5 that gives 4, and
   // the key goes into that row at the column of the variant's first atom.
   this.ensureCapacity(this.yN / this.xN * this.xN + this.xN);
   this.keys[this.yN / this.xN * this.xN + this.atoms.ordinal((KeyAtom) variant.atoms()[0])] = variant.key();
   this.yN++;
   }

private void ensureCapacity(int minCapacity)
   {
   // Grows to exactly minCapacity and never shrinks.
   if (keys.length < minCapacity)
      {
      IKey[] elements = new IKey[minCapacity];
      System.arraycopy(this.keys, 0, elements, 0, this.keys.length);
      this.keys = elements;
      }
   }

public KeyCube sort(IOrder keyOrder)
   {
   // Returns a new cube sharing cache and atoms; this cube's keys are left unchanged.
   return new KeyCube(this.cache, this.atoms, this.sort(keyOrder, this.getPrimaryKeyAtom()));
   }

public IKey[] sort(final IOrder keyOrder, final KeyAtom keyAtom)
   {
   // Row numbers are sorted rather than keys, so each row can then be copied as a block with its
   // columns kept together.
   Integer[] rowIndex = new Integer[this.keys.length / this.xN];
   for (int i = 0; i < rowIndex.length; i++)
      rowIndex[i] = new Integer(i);

   // Arrays.sort on objects is stable, so rows the order treats as equal keep their relative
   // position.
   Arrays.sort
      (
      rowIndex,
      new Comparator()
         {
         public int compare(Object row1, Object row2)
            {
            return keyOrder.compare(cache,
               getRowKey(keyAtom, ((Integer) row1).intValue()),
               getRowKey(keyAtom, ((Integer) row2).intValue()));
            }
         }
      );

   // Example: with xN = 2 and rowIndex {1, 0}, keys [a, b, c, d] become [c, d, a, b].
   IKey[] sorted = new IKey[this.keys.length];
   for (int i = 0; i < rowIndex.length; i++)
      for (int j = 0; j < this.xN; j++)
         sorted[i * this.xN + j] = this.keys[rowIndex[i].intValue() * this.xN + j];

   return sorted;
   }

public boolean isAsserted()
   {
   return this.asserted;
   }

/**
 * asserted starts true, and after this only clear sets it back.
 */
public void markNotAsserted()
   {
   this.asserted = false;
   }

/**
 * Empties the keys but keeps xN, so getRowCount and getKeys report an empty cube.
 */
public void clear()
   {
   this.keys = new IKey[0];
   this.xN = this.atoms.keys.length;
   this.yN = 0;
   this.asserted = true;
   }


}
