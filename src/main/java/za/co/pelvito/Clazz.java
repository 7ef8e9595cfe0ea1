/*
 * Describes one interface in the meta model and doubles as the factory for its node instances.
 * setMetaKey resolves the owning IMeta, which forName, getInterface and getImplementations then
 * query. Derived member lists (atoms, text atoms, contexts, implementations) are built on first
 * request under writeLock with a second null check, kept in fields, and dropped together by
 * invalidate so the next call rebuilds them. newInstance resolves the instance class through the
 * meta builder, falls back to Node, creates the node reflectively and binds it to this interface,
 * its key and its cache.
 */
package za.co.pelvito;

import java.util.ArrayList;

import javax.swing.Icon;

import za.co.pelvito.imeta.IMetaKey;
import za.co.pelvito.imeta.IMetaNode;
import za.co.pelvito.imeta.MetaException;
import za.co.pelvito.meta.MetaNode;
import za.co.pelvito.meta.MetaRuntimeException;
import za.co.pelvito.util.Utils;

/**
 * ValueObject for Interface
 */
public class Clazz extends MetaNode implements Interface, ISystem, INodeFactory
{
  /**
   * Null until setMetaKey runs, so meta(), forName and getImplementations depend on the key being
   * set first.
   */
  protected IMeta   imeta = null;
  /**
   * Typed Object so that anything other than a Class counts as not yet resolved; getInstanceClass
   * stores the resolved Class here.
   */
  protected Object  iiClass = null;
  /**
   * Each lazily built array below stays null until first requested and is reset to null by
   * invalidate.
   */
  protected IAtom[] atoms = null;
  protected IAtom[] textAtoms = null;
  /**
   * Volatile, so a reader that skips the lock on a non-null value sees the fully built array
   * published under writeLock.
   */
  protected volatile Interface[] imps = null;
  protected IContext[] contexts = null;

  @Override
  public IMeta meta()
  {
    return imeta;
  }

  /**
   * Set the MetaKey and resolve the Meta for its base
   * @param metaKey MetaKey
   */
  @Override
  public void setMetaKey(IMetaKey metaKey)
  {
    super.setMetaKey(metaKey);
    // The Meta is looked up from the meta base only after super has stored the new key.
    imeta = Meta.Get(this.getMetaBase());
  }

  @Override
  @Deprecated
  public Interface getInterface(String id)
  {
    return imeta.assertedInterface(id);
  }

  @Override
  public Interface forName(String metaID) throws MetaException
  {
    return imeta.assertedInterface(metaID);
  }

  /**
   * Return the class used to create instances of this interface, defaulting to Node
   * @return Class
   * @throws MetaException
   */
  @Override
  public Class getInstanceClass() throws MetaException
  {
    try
    {
      // Fast path once resolved; until then every call asks the meta builder again for this key.
      if (iiClass instanceof Class)
      {
        return (Class) iiClass;
      }
      iiClass = this.getMetaBase().getMetaBuilder().getInstanceClass(this.getMetaKey());
      // A builder that knows no class for this key yields Node, so after one successful call the
      // field always holds a Class.
      if (iiClass == null)
      {
        iiClass = Node.class;
      }
    }
    catch (Exception e)
    {
      // Any failure from the base or builder surfaces as a MetaException whose message carries the
      // partly resolved value and this interface.
      throw new MetaException("Unable to get node class: " + iiClass + ", " + this, e);
    }
    return (Class) iiClass;
  }

  /**
   * NOTE: Cannot instantiate abstract classes
   * @param cache ICache
   * @param key IKey
   * @return INode
   * @throws Exception
   */
  @Override
  public INode newInstance(ICache cache, IKey key) throws Exception
  {
    INodeFactory factory = null;
    if (factory == null)
    {
      factory = this;
    }
    // Delegates to the three-argument overload, passing this interface as the face to create.
    return factory.newInstance(this, cache, key);
  }

  /**
   *
   * @param key Interface
   * @param cache ICache
   * @param key2 IKey
   * @return INode
   * @throws Exception
   */
  @Override
  public INode newInstance(Interface key, ICache cache, IKey key2) throws Exception
  {
    // Class.newInstance needs an accessible no-argument constructor, so abstract instance classes
    // fail here. The new node's face is always this Clazz.
    INode node = (INode) getInstanceClass().newInstance();
    node.setFace(this);
    node.setKey(key2);
    node.setCache(cache);
    return node;
  }

  /**
   *
   * @param iFace Interface
   * @return boolean
   */
  @Override
  public boolean isImplementationOf(Interface iFace)
  {
    // Walks the super chain and stops at the first super that is not an Interface. Example: C's
    // super is B and B's super is A; C.isImplementationOf(A) compares C, then B, then A and
    // returns true.
    if (this == iFace) return true;
    if (this.getSuper() instanceof Interface)
    {
      return ((Interface) this.getSuper()).isImplementationOf(iFace);
    }
    return false;
  }

  /**
   *
   * @param iFace Interface
   * @return boolean
   */
  @Override
  public boolean isAssignableFrom(Interface iFace)
  {
    // The reverse of isImplementationOf: A.isAssignableFrom(C) is true when C is A or inherits
    // from it.
    return iFace.isImplementationOf(this);
  }

  @Override
  public Interface[] getImplementations() throws MetaException
  {
    // Unlocked check for the common case; the repeated check after locking stops a second thread
    // rebuilding what another thread just built.
    if (imps == null)
    {
      try
      {
        writeLock.lock();
        if (imps == null)
        {
          Interface[] is = new Interface[0];

          // Every interface in the Meta is tested, and this one is included because
          // isImplementationOf returns true for itself.
          for (Interface i : imeta.getInterfaces())
          {
            if (i.isImplementationOf(this))
            {
              is = Utils.ArrayAdd(is, -1, i, Interface.class);
            }
          }
          // Assigned only once the scan finishes, so readers never see a partial array.
          imps = is;
        }
      }
      catch (Exception e)
      {
        throw new MetaException("Unable to get class implementations: " + this, e);
      }
      finally
      {
        writeLock.unlock();
      }
    }
    return imps;
  }

  /**
   * Returns the child members that are atoms
   * @return IAtom[]
   */
  @Override
  public IAtom[] getAtoms() throws MetaException
  {
    // Same double-checked build as getImplementations; the result keeps member order and is an
    // empty array, not null, when no member is an atom.
    if (atoms == null)
    {
      try
      {
        writeLock.lock();
        if (atoms == null)
        {
          ArrayList<IAtom> list = new ArrayList<IAtom>();
          for (IMetaNode metaNode : members())
          {
            if (metaNode instanceof IAtom)
            {
              list.add((IAtom) metaNode);
            }
          }
          atoms = list.toArray(new IAtom[list.size()]);
        }
      }
      catch (Exception e)
      {
        throw new MetaException("Unable to get class atoms: " + this, e);
      }
      finally
      {
        writeLock.unlock();
      }
    }
    return atoms;
  }

  @Override
  @Deprecated
  public IAtom getAtom(String id) throws MetaRuntimeException
  {
    return atom(id);
  }

  @Override
  public IAtom atom(String name) throws MetaRuntimeException
  {
    try
    {
      // A MetaException becomes an unchecked MetaRuntimeException naming the atom and interface; a
      // member of another type fails the cast instead.
      return (IAtom) getMember(name);
    }
    catch (MetaException e)
    {
      throw new MetaRuntimeException("Unable to get atom: " + name + " for interface: " + this.getMetaKey().id(), e);
    }
  }

  public Interface getEdge(String name) throws MetaRuntimeException
  {
    try
    {
      // Same lookup as atom(), but the member is cast to Interface.
      return (Interface) getMember(name);
    }
    catch (MetaException e)
    {
      throw new MetaRuntimeException("Unable to get named edge: " + name + " for interface: " + this.getMetaKey().id(), e);
    }
  }

  @Override
  public IAtom[] getTextAtoms()
  {
    // Built from getAtoms, keeping only atoms for which intersectTags matches one of the ref,
    // label or text tags.
    if (textAtoms == null)
    {
      try
      {
        writeLock.lock();
        if (textAtoms == null)
        {
          IAtom[] atoms = new IAtom[0];
          String[] ss = {IMeta.META_REF, IMeta.META_LABEL, IMeta.META_TEXT};
          for (IAtom atom : this.getAtoms())
          {
            if (atom.intersectTags(ss))
            {
              atoms = Utils.ArrayAdd(atoms, -1, atom, IAtom.class);
            }
          }
          textAtoms = atoms;
        }
      }
      catch (MetaException e)
      {
        // Wrapped unchecked because this method declares no checked exception.
        throw new RuntimeException("Cannot determine text atoms for interface: " + this.getMetaKey(), e);
      }
      finally
      {
        writeLock.unlock();
      }
    }
    return textAtoms;
  }

  /**
   *
   * @param atom IAtom
   * @return IAtom
   */
  @Override
  public IAtom getEquivalent(IAtom atom) throws MetaException
  {
    // Linear scan that returns the first atom of this interface equivalent to the argument, or
    // null when none is.
    for (IAtom a : getAtoms())
    {
      if (a.equivalent(atom))
      {
        return a;
      }
    }
    return null;
  }
  /**
   * Return the child members that are contexts
   * @return IContext[]
   * @throws MetaException
   */
  @Override
  public IContext[] getContexts() throws MetaException
  {
    // Same lazy, locked build as getAtoms, filtering members for IContext.
    if (contexts == null)
    {
      try
      {
        writeLock.lock();
        if (contexts == null)
        {
          ArrayList<IContext> list = new ArrayList<IContext>();
          for (IMetaNode metaNode : members())
          {
            if (metaNode instanceof IContext)
            {
              list.add((IContext) metaNode);
            }
          }
          contexts = list.toArray(new IContext[list.size()]);
        }
      }
      catch (Exception e)
      {
        throw new MetaException("Unable to get class contexts: " + this, e);
      }
      finally
      {
        writeLock.unlock();
      }
    }
    return contexts;
  }


  @Override
  public IContext getContext(String name) throws MetaRuntimeException
  {

    try
    {
      // Same conversion of MetaException as atom(), here for a context member.
      return (IContext) getMember(name);
    }
    catch (MetaException e)
    {
      throw new MetaRuntimeException("Unable to get context: " + name + " for interface: " + this.getMetaKey().id(), e);
    }
  }

  @Override
  public String getText()
  {
    return super.getCaption();
  }


  @Override
  public Icon getIcon()
  {
    // The "icon" attribute is cast directly, so a value of another type fails with
    // ClassCastException.
    return (Icon) get("icon");
  }

  @Override
  public void invalidate(String name)
  {
    // All four cached arrays are cleared whatever name is given; imeta and the resolved instance
    // class are kept.
    super.invalidate(name);
    atoms = null;
    contexts = null;
    imps = null;
    textAtoms = null;
  }
}
