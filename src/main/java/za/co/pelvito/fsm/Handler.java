/*
 * No-op base handler: accepts every transition and returns `null` from `execute`.
 */
package za.co.pelvito.fsm;

import java.util.concurrent.Future;

public class Handler<T> implements IHandler<T> {

	@Override
	public void vetoTransition(T context) throws VetoException {
		/* Accepts every transition by default */
	}

	@Override
	public Future<IResult<?>> execute(T context) throws FSMException {
		return null;
	}
}
