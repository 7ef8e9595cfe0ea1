/*
 * Contract for a state machine keyed by from/to state pairs. It registers transitions, handlers
 * and listeners, creates runnable transitions, and lists successor states in registration order.
 */
package za.co.pelvito.fsm;

import java.util.List;

public interface IStateMachine<T, S> {

	public void putTransition(S from, S to, ITransition<T, S> stateTransition);

	public void addHandler(S from, S to, IHandler<T> handler);

	public void removeHandler(S from, S to, IHandler<T> handler);

	public void addListener(S from, S to, IListener<T> listener);

	public void removeListener(S from, S to, IListener<T> listener);

	public ITransition<T, S> newTransition(S currentState, S nextState);

	public List<S> getNextStates(S state);

	public S getDefaultNextState(S state);
}
