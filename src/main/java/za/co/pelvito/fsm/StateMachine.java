package za.co.pelvito.fsm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

public class StateMachine<T, S> implements IStateMachine<T, S> {

    /**
     * Template used when no transition is registered for a pair; each use is a clone, so per-run
     * state is not shared.
     */
    private final Transition<T, S> INVALID_TRANSITION = new Transition<T, S>();

    /**
     * The inner maps are plain LinkedHashMaps, so only access to the outer map is synchronized.
     */
    protected Map<S, LinkedHashMap<S, ITransition<T, S>>> transitions = Collections.synchronizedMap(new HashMap<S, LinkedHashMap<S, ITransition<T, S>>>());

    public StateMachine() {
        INVALID_TRANSITION.add(new Handler<T>() {
            // Registered in addition to the veto listener, so it runs only if later-added
            // listeners are bypassed.
            public Future<IResult<?>> execute(T context) throws FSMException {
                throw new FSMException("Invalid state transition", null);
            }
        });

        INVALID_TRANSITION.add(new IListener() {
            public void beforeTransition(Object context) throws VetoException {
                throw new VetoException("Invalid state transition");
            }
            public void afterTransition(Object context) {
                /* Nothing to do after an invalid transition */
            }
        });
    }

    /**
     * Replaces any transition already registered for the pair, together with its handlers and
     * listeners.
     */
    public void putTransition(S from, S to, ITransition<T, S> stateTransition) {
        LinkedHashMap<S, ITransition<T, S>> next = transitions.get(from);

        if (next == null)
            transitions.put(from, next = new LinkedHashMap<S, ITransition<T, S>>());

        next.put(to, stateTransition);
    }

    /**
     * Add a transition handler for the specified states.
     *
     * @param from The "from" state of the transition.
     * @param to   The "to" state of the transition.
     */
    public void addHandler(S from, S to, IHandler<T> handler) {
        // Creates the transition if needed, so adding a handler also makes the pair a valid
        // transition and appends "to" to getNextStates(from).
        this.assertedTransition(from, to).add(handler);
    }

    /**
     * Remove a transition handler for the specified states.
     *
     * @param from The "from" state of the transition.
     * @param to   The "to" state of the transition.
     */
    public void removeHandler(S from, S to, IHandler<T> handler) {
        // Unlike add, removal never creates a transition.
        ITransition<T, S> transition = getTransition(from, to);
        if (transition != null) {
            transition.remove(handler);
        }
    }

    /**
     * Adds a transition listener to the transition for the specified states. If from is null and
     * to is not, the listener applies to every transition into <code>to</code>. If both are null,
     * the listener applies to all transitions.
     *
     * @param from     The "from" state.
     * @param to       The "to" state.
     * @param listener The listener to add.
     */
    public void addListener(S from, S to, IListener<T> listener) {
        // A null "from" or "to" registers the listener on a wildcard transition that newTransition
        // merges in later.
        this.assertedTransition(from, to).add(listener);
    }

    /**
     * Remove listener.
     *
     * @param from
     * @param to
     * @param listener
     * @see #addListener(Object, Object, za.co.pelvito.fsm.IListener)
     */
    public void removeListener(S from, S to, IListener<T> listener) {
        ITransition<T, S> transition = getTransition(from, to);
        if (transition != null) {
            transition.remove(listener);
        }
    }

    private ITransition<T, S> getTransition(final S from, final S to) {

        LinkedHashMap<S, ITransition<T, S>> next = transitions.get(from);

        return next == null ? null : next.get(to);
    }

    private ITransition<T, S> assertedTransition(final S from, final S to) {

        LinkedHashMap<S, ITransition<T, S>> next = transitions.get(from);

        if (next == null)
            transitions.put(from, next = new LinkedHashMap<S, ITransition<T, S>>());

        ITransition<T, S> transition = next.get(to);

        if (transition == null)
            next.put(to, transition = new Transition<T, S>(from, to));

        return transition;
    }

    /**
     * Lookup order is the exact pair, then the wildcard (null, to), then the invalid template.
     */
    public ITransition<T, S> newTransition(S from, S to) {
        if (from == null) {
            throw new IllegalArgumentException("From state cannot be null");
        }
        if (to == null) {
            throw new IllegalArgumentException("To state cannot be null");
        }

        ITransition<T, S> transition = getTransition(from, to);

        if (transition == null)
            transition = getTransition(null, to);

        ITransition<T, S> chosen = transition == null ? INVALID_TRANSITION.clone()
                : transition.clone();

        // Generic observers are appended after the chosen transition's own observers, so they run
        // later.
        fillInObservers((Transition<T, S>) chosen);

        return chosen;
    }

    // Fill the list of observers of the newTransition with generic observers.
    private void fillInObservers(Transition<T, S> newTransition) {

        // With a wildcard (null, to) transition chosen, its observers would be copied twice, so
        // that step is skipped when "from" is null.
        if ((newTransition.from != null) && (newTransition.to != null)) {
            copyObservers(newTransition, (Transition<T, S>) getTransition(null, newTransition.to));
        }

        copyObservers(newTransition, (Transition<T, S>) getTransition(null, null));
    }

    private void copyObservers(Transition<T, S> newTransition,
                               Transition<T, S> lastTransition) {

        if (lastTransition != null) {
            newTransition.handlers.addAll(lastTransition.handlers);
            newTransition.listeners.addAll(lastTransition.listeners);
        }
    }

    public List<S> getNextStates(S state) {
        LinkedHashMap<S, ITransition<T, S>> next = transitions.get(state);
        // Always returns a fresh list, never null, so callers may modify it.
        return next == null ? new ArrayList<S>() : new ArrayList<S>(next.keySet());
    }

    public S getDefaultNextState(S state) {
        List<S> next = getNextStates(state);
        return next == null || next.isEmpty() ? null : next.get(0);
    }

    public ITransition<T, S> addTransition(S from, S to) {
        return this.assertedTransition(from, to);
    }

    /**
     * Applies to every later invalid transition, because each one clones this template.
     */
    public void addInvalidTransitionHandler(IHandler<T> handler) {
        INVALID_TRANSITION.add(handler);
    }

    public void addInvalidTransitionListener(IListener<T> listener) {
        INVALID_TRANSITION.add(listener);
    }
}
