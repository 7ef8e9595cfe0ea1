package za.co.pelvito.cache;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoableEdit;

import za.co.pelvito.IAtom;
import za.co.pelvito.IKey;
import za.co.pelvito.INode;
import za.co.pelvito.ISession;
import za.co.pelvito.Interface;
import za.co.pelvito.atoms.KeyAtom;
import za.co.pelvito.util.CastingIterator;

public abstract class Delta extends AbstractUndoableEdit implements IDelta{

  public IKey key = null;
  /**
   * The session in which this delta resides and applies.
   * May be null if being created with the intention of later adding to a Batch.
   */
  public ISession session;

  /**
   * Silent log sink for delta tracing.
   */
  public static class Log{
    public static void Devout(String s){
    }
  }

  protected Delta(IKey key){
    this.key = key;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final IKey key(){
    return key;
  }

  /**
   * @param session The session to associate this IDelta with.
   */
  @Override
  public void setSession(ISession session) {
    this.session = session;
  }

  /**
   * That cache this IDelta belongs/applies to - through its ISession.
   * @return The applicable Cache.
   */
  protected Cache cache(){
    return (Cache)session.cache();
  }

  /**
   * {@inheritDoc}
   * @return <code>false</code>
   */
  @Override
  public boolean inProgress(){
    return false;
  }

  /**
   * Close this IDelta for editting.
   * <p>Implementation assumes an indivisible operation that can never be {@link #inProgress()} - stub.
   */
  @Override
  public void end(){
  }

  public static class SynchroNode extends NodeDelta{

    Interface cid;

    public SynchroNode(IKey key, Interface cid, IKey oldsid, IKey[] oldhyps, IKey newsid, IKey[] newhyps){
      super(key, oldsid, oldhyps, newsid, newhyps);
      this.cid = cid;
    }

    /**
     * Returns null, so undo, which syncs the inverse, gets no inverse delta for this type.
     */
    @Override
    public INodeDelta inverse(){
      return null;
    }

  }//end SynchroNode

    public static class InsertNode extends NodeDelta{

      public INode in = null;//Stored for Undo/Redo.
      public HashMap<IAtom, Object> values;//Own copy of the supplied values.

      public InsertNode(INode in, Map<IAtom, Object> values){
        // Insertion has no old super or hyper keys; the new ones come from the node.
        super(in.getKey(), null, null, in.superKey(), in.hyperKeys());
        this.in = in;
        // Copied so later changes to the caller's map do not alter what redo restores.
        this.values = new HashMap(values);// Clone!
        }

      @Override
      public void undo(){
        super.undo();
        ((Cache)session.cache()).removeKey(key);//no log -- for now.
        }

      @Override
      public void redo(){
        super.redo();
        ((Cache)session.cache()).getCube().put(key, values);//no log -- for now.
        ((DeltaCache)session.cache()).putObject(in);
        }

      @Override
      public void apply(){
        ((Cache)session.cache()).getCube().put(key, values);//no log -- for now.
        ((Cache)session.cache()).getNode(key, 0);
        super.apply();
        }

        @Override
      public boolean isNegated(){
      return session.cache() instanceof DeltaCache && ((DeltaCache)session.cache()).removedLocally(key);
      }

  }//end InsertNode

  public static class AssignNode extends NodeDelta{

      public AssignNode(IKey key, IKey oldsid, IKey[] oldhyps, IKey newsid, IKey[] newhyps){
        super(key, oldsid, oldhyps, newsid, newhyps);
        }
      
      public AssignNode(INodeDelta nid){
        this(nid.key(), nid.oldsuper(), nid.oldhyper(), nid.newsuper(), nid.newhyper());
        }

      @Override
      public boolean isNegated(){
      // Negated only when the key is both added and removed locally.
      return session.cache() instanceof DeltaCache && ((DeltaCache)session.cache()).addedLocally(key) && ((DeltaCache)session.cache()).removedLocally(key);
      }
  }//end AssignNode

  public static class DeleteNode extends NodeDelta{

      INode doa;
      public HashMap<IAtom,Object> values;//Own copy of the supplied values.

    public DeleteNode(INode doa, Map<IAtom,Object>values){
      // The old super and hyper keys are kept so undo can restore the node's links.
      super(doa.getKey(), doa.superKey(), doa.hyperKeys(), null, null);//preserved!
      this.doa = doa;
      this.values = new HashMap(values);// Clone!
      }

    @Override
      public void undo(){
      super.undo();
      ((Cache)session.cache()).getCube().put(key, values);//no log
      ((DeltaCache)session.cache()).putObject(doa);
      }

    @Override
      public void redo(){
      super.redo();
      ((Cache)session.cache()).removeKey(key);//no log
      }

    @Override
    public void apply(){
      super.apply();
      ((Cache)session.cache()).removeKey(key);//no log
      }

    @Override
    public boolean isNegated(){
    return session.cache() instanceof DeltaCache && ((DeltaCache)session.cache()).addedLocally(key);
    }

  }//end DeleteNode

  /**
   * A Batch is a container for all other IDeltas (and deep nested Batches) between
   * beginUpdate and endUpdate.
   * <b>It is best to explicitly use compound instead.</b>
   */
	public static class Batch extends CompoundEdit implements IDelta, Iterable<IDelta>{
    protected ISession session = null;

    @Override
    public Iterator<IDelta> iterator(){
      return new CastingIterator(edits.iterator());
    }

    /**
     * The IDeltas nested in this Batch, as well as any enclosed in nested batches will be set with the supplied session.
     * @param session the session to associate.
     */
    @Override
    public void setSession(ISession session){
      this.session = session;
      // Nested Batches pass the session down to their own children recursively.
      for(IDelta delta:this)
        delta.setSession(session);
      }

    /**
     * A Batch is the container/canister for a sequence of Deltas.
     * In which case returning a Key would be ambiguous at fucking best.
     * 
     * HOWEVER, the interface is intended for IDeltas which DO
     * modify a (single) key, and therefore this interface must be
     * called for the whole sordid complex and therefore <b>null</b> can be
     * regarded as a reasonable alternative. Of course, if semantics for null were Key.NULL everything
     * would be so much easier :).
     * @return null as there is no sensible and unambiguous key for a Batch.
     */
    @Override
    public final IKey key(){
      return null;
    }

		/**
		 * Same as {@link CompoundEdit#addEdit(javax.swing.undo.UndoableEdit)} except that
     * an added IDelta is first given this Batch's session.
		 * @param nextEdit the UndoableEdit to be added.
		 * @return true if the UndoableEdit can be added.
		 */
		@Override
		public boolean addEdit(UndoableEdit nextEdit){
      // Each added delta takes the Batch session, overwriting any it had, including null if none
      // is set yet.
      if(nextEdit instanceof IDelta)
        ((IDelta)nextEdit).setSession(session);
		 return super.addEdit(nextEdit);
		}

    /**
     * {@inheritDoc}
     */
    @Override
    public void apply(){
      // Nothing is applied while the Batch is still open for edits.
      if(!inProgress()){
        for(IDelta delta:this)
          delta.apply();
      }
    }

    /**
     * Used internally to return the deepest nested Batch still in progress, or
     * <code>this</code> if it is in progress and has no such nested Batch.
     * @return null, a nested Batch or <code>this</code>.
     */
    public Batch deepest(){
      Batch toBatch = null;
      // Only the last edit is searched, since that is the one still open.
      if(edits.size()>0 && edits.lastElement() instanceof Batch)
        toBatch = ((Batch)edits.lastElement()).deepest();
      if(toBatch==null && isInProgress())
        toBatch = this;
      return toBatch;
      }

    /**
     * Whether this Update/Batch represents the negation/inverse of a (possibly very long undo/redo sequence of) delta(s).
     */
    @Override
    public boolean isNegated(){
      return false;//stub
      }

    /**
     * The Batch supports sub-classes. Complicates nesting.
     * @return whether still in progress
     */
    @Override
    public boolean inProgress(){
    return isInProgress();
    }
	}
  
  public static class Update extends Delta{

    public IAtom atom;
    public Object oldValue;
    public Object newValue;

    public Update(IKey key, IAtom atom, Object oldValue, Object newValue){
      super(key);
      this.atom = atom;
      // Repeats the assignment made by the super constructor.
      this.key = key;
      this.oldValue = oldValue;
      this.newValue = newValue;
      }

    /**
     * Collapses a following Update of the same key and atom into this one,
     * keeping this Update's old value and taking the new value of the other.
     * 
     * @param edit the UndoableEdit to be added
     * @return true if the UndoableEdit can be added
     */
    @Override
    public boolean addEdit(UndoableEdit edit) {
      if(edit instanceof Update){
        Update next = (Update)edit;
        // Merging needs both the same key and the same atom; anything else is kept as a separate
        // edit.
        if(this.key.equals(next.key))
          if(this.atom.equals(next.atom)){
            this.newValue = next.newValue;
            return true;
          }
      }
      return false;
      }

    @Override
    public void undo(){
      Log.Devout("Undo Update: "+atom.getMetaKey()+", "+key);
      super.undo();
      cache().sync(key, atom, oldValue);
      }

    @Override
    public void redo(){
      Log.Devout("Redo Update: "+atom.getMetaKey()+", "+key);
      super.redo();
      cache().sync(key, atom, newValue);
      }

    @Override
    public void apply(){
      Log.Devout("Apply Update: "+atom.getMetaKey()+", "+key);
    cache().sync(key, atom, newValue);
    }

    public Object value(){
    // Once undone, canUndo is false and the old value is reported.
    return super.canUndo()?newValue:oldValue;
    }

    @Override
    public boolean isNegated(){
    return cache() instanceof DeltaCache && ((DeltaCache)cache()).addedLocally(key) && ((DeltaCache)cache()).removedLocally(key);
    }

  }//end Update

  public static abstract class NodeDelta extends Delta implements INodeDelta{
    
    private IKey oldsid;
    private IKey[] oldhyps;
    private IKey newsid;
    private IKey[] newhyps;
    
    public NodeDelta(IKey key){
      super(key);
      }
    
    public NodeDelta(IKey key, IKey oldsid, IKey[] oldhyps, IKey newsid, IKey[] newhyps){
      super(key);
      this.oldsid = oldsid;
      this.newsid = newsid;
      this.oldhyps = oldhyps;
      this.newhyps = newhyps;
      }
    
    @Override
    public final IKey oldsuper(){
      return oldsid;
      }//oldSuperId.

    @Override
    public final IKey newsuper(){
      return newsid;
      }//newSuperId.

    @Override
    public final IKey[] oldhyper(){
      return oldhyps;
      }//oldHyperIdSet.

    @Override
    public final IKey[] newhyper(){
      return newhyps;
      }//newHyperIdSet.

    @Override
    public INodeDelta inverse(){
      // Swaps old and new super and hyper keys, so applying it reverses this delta.
      return new AssignNode(key(), newsuper(), newhyper(), oldsuper(), oldhyper());
      }

    @Override
    public void undo(){
      Log.Devout("Undo  "+getClass().getName()+" : "+key);
      super.undo();
      cache().syncNode(inverse());
      }
    @Override
    public void redo(){
      Log.Devout("Redo  "+getClass().getName()+" : "+key);
      super.redo();
      cache().syncNode(this);
      }
    @Override
    public void apply(){
      Log.Devout("Apply  "+getClass().getName()+" : "+key);
      // Super and hyper keys are written as atoms before the node links are synchronised.
      cache().sync(key, KeyAtom.SID, newsid);
      cache().sync(key, KeyAtom.HYPS, newhyps);
      cache().syncNode(this);
    }

    @Override
    public boolean isNegated(){
      // Subclasses must override; calling this directly always throws.
      throw new RuntimeException("FIX THIS! HIERARCHY IS MESSED UP! SHOULD NOT BE CALLED");
      }
    
  }//end NodeDelta

}//end Delta
