/*
 * Runs one state change. It notifies listeners first, starts every handler, then waits on their
 * futures in order and gathers the results into one `Result`. A failed result cancels the futures
 * and stops collection. Listeners are notified afterwards and the callback fires. The instance
 * keeps its futures and results between calls, so each run should use a fresh clone.
 */
package za.co.pelvito.fsm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

class Transition<T, S> implements ITransition<T, S> {

    protected S from;
    protected S to;
    protected S current;
    protected List<IHandler<T>> handlers = new ArrayList<IHandler<T>>();
    protected List<IListener<T>> listeners = new ArrayList<IListener<T>>();
    /**
     * Grows with each `execute` call on this instance; only clones start empty.
     */
    private List<Future<IResult<?>>> futures = new ArrayList<Future<IResult<?>>>();
    private Result result = new Result();

    public Transition() {
    }

    public Transition(S from, S to) {
        this.from = from;
        this.to = to;
        this.current = from;
    }

    public Transition(S from, S to, Collection<IHandler<T>> initialHandlers, Collection<IListener<T>> initialListeners) {
        this(from, to);
        this.handlers.addAll(initialHandlers);
        this.listeners.addAll(initialListeners);
    }

    @Override
    public Transition<T, S> clone() {
        // The copy gets its own handler and listener lists, so adding to a clone leaves this
        // transition unchanged. Futures and results start empty.
        return new Transition<T, S>(from, to, handlers, listeners);
    }

    @Override
    public void add(IHandler<T> handler) {
        handlers.add(handler);
    }

    @Override
    public void remove(IHandler<T> handler) {
        handlers.remove(handler);
    }

    @Override
    public void add(IListener<T> listener) {
        listeners.add(listener);
    }

    @Override
    public void remove(IListener<T> listener) {
        listeners.remove(listener);
    }

    @Override
    public IResult<?> execute(T context, ICallback<T, S> callback) throws FSMException, VetoException {

        try {

            // A listener that throws `VetoException` aborts the transition before any handler
            // starts.
            for (IListener<T> listener : this.listeners)
                listener.beforeTransition(context);

            // All handlers are started before any result is awaited, so they may run concurrently.
            for (IHandler<T> handler : handlers)
                futures.add(handler.execute(context));

            // Results are awaited in handler order. If the second of three fails, two results are
            // recorded and the third is never read.
            for (Future<IResult<?>> future : futures) {

                IResult<?> res = future.get();

                result.results.add(res);

                if (!res.success()) {
                    // Cancels every future of this transition, including ones already done.
                    cancel(true);
                    break;
                }
            }

            // Runs even after a failed result; only an exception skips it and the callback.
            for (IListener<T> listener : this.listeners) {
                listener.afterTransition(context);
            }

            fireCallback(callback);

        } catch (InterruptedException e) {
            // Wrapped with a `null` message; the cause carries the detail.
            throw new FSMException(null, e);
        } catch (ExecutionException e) {
            throw new FSMException(null, e);
        }

        return result;
    }

    // Cancel all executions
    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        boolean sucess = true;
        for (Future<IResult<?>> f : futures)
            sucess &= f.cancel(mayInterruptIfRunning);
        return sucess;
    }

    @Override
    public boolean succeeded() {
        return result.success();
    }

    protected void fireCallback(ICallback<T, S> callback) {
        if (callback != null)
            callback.transition(this);
    }

}
