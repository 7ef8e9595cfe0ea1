/*
 * A runnable state change holding handlers and listeners. `execute` runs them with a context,
 * reports through an optional callback, and `cancel` stops pending handler futures.
 */
package za.co.pelvito.fsm;

public interface ITransition<T, S> {
    public ITransition<T, S> clone();
    public void add(IHandler<T> handler);
    public void remove(IHandler<T> handler);
    public void add(IListener<T> listener);
    public void remove(IListener<T> listener);
    public IResult<?> execute(T context, ICallback<T, S> callback) throws FSMException, VetoException;
    public boolean cancel(boolean mayInterruptIfRinning);
    public boolean succeeded();

    public interface ICallback<T, S> {
        public void transition(ITransition<T, S> source);
    }
}
