/*
 * An interface whose IValue members form the values of an enumeration, with its id as code and its
 * caption as label.
 */
package za.co.pelvito;

import java.util.ArrayList;
import java.util.List;

import za.co.pelvito.imeta.IMetaNode;

public class Enumeration<T> extends Clazz implements IEnumeration<T>
{
  IKey key;

  public String getCode()
  {
    return super.getMetaKey().id();
  }

  public String getLabel()
  {
    return super.getCaption();
  }

  /**
   * Get the values for this Enumeration
   * @return List<IValue <T>>
   */
  @Override
  public List<IValue<T>> getValues()
  {
    // The list is cached in the SYS map under "enumeration.values", so the member scan runs only
    // while that entry is absent. It keeps IValue members in member order.
    List<IValue<T>> sys = (List<IValue<T>>) getSYS("enumeration.values");
    if (sys == null)
    {
      sys = new ArrayList<IValue<T>>();
      for(IMetaNode node : this.members())
      {
        if (node instanceof IValue)
        {
          sys.add((IValue<T>) node);
        }
      }
      putSYS("enumeration.values", sys);
    }
    return sys;
  }
}
