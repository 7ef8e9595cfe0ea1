package za.co.pelvito.fsm;

import java.util.concurrent.Future;

public interface IHandler<T> {
	/**
	 * Vetoes a state transition.
	 * @param context The context for this transition.
	 * @throws za.co.pelvito.fsm.VetoException If the transition is vetoed for any reason.
	 */
	public void vetoTransition(T context) throws VetoException;
	/**
	 * Execute the transition.
	 * @param context The context for this transition.
	 * @throws FSMException If the is a problem during the execution of this transition and it
	 * cannot be vetoed.
	 * @return Future of the execution result for the current execution
	 */
	public Future<IResult<?>> execute(T context) throws FSMException;
}
