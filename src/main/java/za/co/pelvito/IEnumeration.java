/*
 * Supplies the typed values an enumeration holds.
 */
package za.co.pelvito;

import java.util.List;

public interface IEnumeration<T>
{
  List<IValue<T>> getValues();
}
