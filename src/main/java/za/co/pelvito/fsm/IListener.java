package za.co.pelvito.fsm;

/**
 * Transition listener.
 * @param <T> The transition context.
 */
public interface IListener<T> {
	/**
	 * Called before a transition is executed. Throwing
	 * the VetoException will stop the transition from executing.
	 * @param context The context of the transition.
	 * @throws VetoException If the listener cancels the transition
	 * for any reason.
	 */
	public void beforeTransition(T context) throws VetoException;
	/**
	 * Called after a transition is executed.
	 * @param context The transition context.
	 */
	public void afterTransition(T context);
}
