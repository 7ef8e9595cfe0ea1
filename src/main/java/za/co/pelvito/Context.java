/*
 * An interface that also describes a link between a start and an end interface. init runs the
 * inherited setup first, then the Adapter reads the "start" and "end" attributes once, so getStart
 * and getEnd return null until init has run.
 */
package za.co.pelvito;

import za.co.pelvito.imeta.IMetaNode;
import za.co.pelvito.imeta.MetaException;

public class Context extends Clazz implements IContext
{
  static class Adapter
  {
    Interface start;
    Interface end;

    public void init(IMetaNode metaNode) throws MetaException
    {
      // With no explicit start, the enclosing interface is used as the start, provided the
      // ancestor is an Interface.
      start = (Interface) metaNode.get("start");
      if (start == null && metaNode.getAncestor() instanceof Interface)
      {
        start = (Interface) metaNode.getAncestor();
      }
      end = (Interface) metaNode.get("end");
    }
  }

  Adapter adapter = new Adapter();

  @Override
  public void init() throws MetaException
  {
    super.init();
    adapter.init(this);
  }

  @Override
  public Interface getInterface() throws MetaException
  {
    // A context is its own interface.
    return this;
  }

  @Override
  public Interface getStart() throws MetaException
  {
    return adapter.start;
  }

  @Override
  public Interface getEnd() throws MetaException
  {
    return adapter.end;
  }

  @Override
  public Integer getLimit()
  {
    return (Integer) get("limit");
  }

  @Override
  public boolean isTyped()
  {
    // Typed only when a "class" attribute is present; its value is not inspected.
    return get("class") != null;
  }
}
