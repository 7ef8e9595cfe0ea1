/*
 * Adds accept and discard notification to a UI step. Listeners registered through addStepListener
 * are told when a subclass calls fireStepAccepted or fireStepDiscarded. Both fire methods walk the
 * same private listener list and build one UIStepEvent with this step as its source, which every
 * listener shares.
 */
package za.co.galdafen.oaf;

import javax.swing.event.EventListenerList;

import za.co.galdafen.oaf.events.UIStepEvent;
import za.co.galdafen.oaf.events.UIStepListener;

public abstract class AbstractCommittingUIStep extends AbstractUIStep implements CommittingUIStep
{
    /**
     * Kept apart from any listener list in the parent class; it holds UIStepListener.class keys,
     * each paired with its listener.
     */
    private EventListenerList listenersList = new EventListenerList();

    public AbstractCommittingUIStep(Task task, String title, UIStep previousStep)
    {
        super(task, title, previousStep);
    }

    public AbstractCommittingUIStep(Task task, String title, UIStep previousStep, UIStep parentStep)
    {
        super(task, title, previousStep, parentStep);
    }

    /*
     * (non-Javadoc)
     * @see za.co.galdafen.oaf.CommittingUIStep#addStepListener(za.co.galdafen.oaf.events.UIStepListener)
     */
    @Override
    public void addStepListener(UIStepListener l)
    {
        this.listenersList.add(UIStepListener.class, l);
    }

    /*
     * (non-Javadoc)
     * @see za.co.galdafen.oaf.CommittingUIStep#removeStepListener(za.co.galdafen.oaf.events.UIStepListener)
     */
    @Override
    public void removeStepListener(UIStepListener l)
    {
        this.listenersList.remove(UIStepListener.class, l);
    }

    protected void fireStepAccepted()
    {
        Object[] listeners = this.listenersList.getListenerList();
        UIStepEvent e = null;

        // The walk goes from the end in steps of two, so the last listener added hears first. With
        // no listeners the loop body never runs and no event is created.
        for (int i = listeners.length - 2; i >= 0; i -= 2)
        {
            if (e == null)
            {
                e = new UIStepEvent(this);
            }

            if (listeners[i] == UIStepListener.class)
            {
                ((UIStepListener) listeners[i + 1]).stepAccepted(e);
            }
        }
    }

    protected void fireStepDiscarded()
    {
        Object[] listeners = this.listenersList.getListenerList();
        UIStepEvent e = null;

        // This is the same walk as fireStepAccepted, but it calls stepDiscarded on each listener.
        for (int i = listeners.length - 2; i >= 0; i -= 2)
        {
            if (e == null)
            {
                e = new UIStepEvent(this);
            }

            if (listeners[i] == UIStepListener.class)
            {
                ((UIStepListener) listeners[i + 1]).stepDiscarded(e);
            }
        }
    }
}
