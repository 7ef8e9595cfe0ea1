/*
 * Combines several futures of cubes into one. Waiting on it gathers each result, in the order
 * added, into a new Cube, and cancel and the status checks apply to every part.
 */
package za.co.pelvito.base;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class CompoundFuture implements Future<ICube> {

    ArrayList<Future<ICube>> futures;

    public CompoundFuture() {
        futures = new ArrayList<Future<ICube>>();
    }

    public CompoundFuture(List<Future<ICube>> futures) {
        // Copies the list, so later changes to the argument do not reach this future.
        this.futures = new ArrayList<Future<ICube>>(futures);
    }

    public void add(Future<ICube> future) {
        futures.add(future);
    }

    @Override
    public boolean cancel(boolean interruptAllowed) {
        // The &= operator still evaluates every cancel, so all parts are asked even after one
        // fails. With no parts, this and both status checks return true.
        boolean b = true;
        for (Future<ICube> f : futures) {
            b &= f.cancel(interruptAllowed);
        }
        return b;
    }

    @Override
    public boolean isCancelled() {
        boolean b = true;
        for (Future<ICube> f : futures) {
            b &= f.isCancelled();
        }
        return b;
    }

    @Override
    public boolean isDone() {
        boolean b = true;
        for (Future<ICube> f : futures) {
            b &= f.isDone();
        }
        return b;
    }

    @Override
    public ICube get() throws InterruptedException, ExecutionException {
        ICube cube = new Cube();
        // Waits on each future in turn; an ExecutionException from any part is thrown before later
        // parts are read.
        for (Future<ICube> f : futures) {
            cube.add(f.get());
        }
        return cube;
    }

    @Override
    public ICube get(long l, TimeUnit timeu) throws InterruptedException, ExecutionException, TimeoutException {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
