/*
 * Mirrors the scheduling, submit and state-query methods of java.util.concurrent's
 * ScheduledExecutorService, without its shutdown or invocation methods. Callers can delay, repeat
 * or submit work through it and check whether it has stopped.
 */
package za.co.galdafen.services;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public interface TaskService {

	ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit);

	<V> ScheduledFuture<V> schedule(Callable<V> callable, long delay, TimeUnit unit);

	ScheduledFuture<?> scheduleAtFixedRate(Runnable command, long initialDelay, long period, TimeUnit unit);

	ScheduledFuture<?> scheduleWithFixedDelay(Runnable command, long initialDelay, long delay, TimeUnit unit);

	boolean isShutdown();

	boolean isTerminated();

	<T> Future<T> submit(Callable<T> task);

	<T> Future<T> submit(Runnable task, T result);

	Future<?> submit(Runnable task);
}
