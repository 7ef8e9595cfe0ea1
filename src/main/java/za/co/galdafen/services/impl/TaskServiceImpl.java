/*
 * Exposes a single-thread scheduled executor through TaskService and runs every task on
 * minimum-priority threads created in a "Task" thread group. start must be called before any
 * scheduling, submit or status method, because service stays null until then and every delegate
 * dereferences it. Each delegate passes its arguments straight to the underlying executor and
 * returns its future or flag unchanged. stop interrupts the running task and discards queued ones.
 */
package za.co.galdafen.services.impl;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import za.co.galdafen.services.TaskService;

public class TaskServiceImpl implements TaskService {

    private ScheduledExecutorService service;
    /**
     * The group caps the priority of the threads the factory creates, and its name prefixes their
     * names.
     */
    private ThreadGroup threadGroup = new ThreadGroup("Task");

    public TaskServiceImpl() {
        // A daemon thread group destroys itself once its last thread ends. It does not make its
        // threads daemon threads, because a thread inherits daemon status from the thread that
        // creates it.
        threadGroup.setMaxPriority(Thread.MIN_PRIORITY);
        threadGroup.setDaemon(true);
    }

    public void start() {
        // With one core thread, tasks run one at a time in the order they become due, so a long
        // task delays everything scheduled after it.
        service = Executors.newScheduledThreadPool(1, new ThreadFactory() {

            // Numbers each thread the factory makes, giving names such as "Task 1" and then "Task
            // 2" if the pool has to replace its thread.
            private AtomicInteger idx = new AtomicInteger();

            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(threadGroup, r, threadGroup.getName() + " " + idx.incrementAndGet());
                // setPriority is clamped to the group maximum, so every task thread ends up at
                // MIN_PRIORITY.
                thread.setPriority(threadGroup.getMaxPriority());
                return thread;
            }

        });
    }

    public void stop() {
        // Allows stop to be called without a prior start.
        if (service != null) {
            // shutdownNow interrupts the running task and returns the queued tasks, which are
            // dropped here without being run.
            service.shutdownNow();
        }
    }

    @Override
    public ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
        return service.schedule(command, delay, unit);
    }

    @Override
    public <V> ScheduledFuture<V> schedule(Callable<V> callable, long delay, TimeUnit unit) {
        return service.schedule(callable, delay, unit);
    }

    @Override
    public ScheduledFuture<?> scheduleAtFixedRate(Runnable command, long initialDelay, long period, TimeUnit unit) {
        return service.scheduleAtFixedRate(command, initialDelay, period, unit);
    }

    @Override
    public ScheduledFuture<?> scheduleWithFixedDelay(Runnable command, long initialDelay, long delay, TimeUnit unit) {
        return service.scheduleWithFixedDelay(command, initialDelay, delay, unit);
    }

    @Override
    public boolean isShutdown() {
        return service.isShutdown();
    }

    @Override
    public boolean isTerminated() {
        return service.isTerminated();
    }

    @Override
    public <T> Future<T> submit(Callable<T> task) {
        return service.submit(task);
    }

    @Override
    public <T> Future<T> submit(Runnable task, T result) {
        return service.submit(task, result);
    }

    @Override
    public Future<?> submit(Runnable task) {
        return service.submit(task);
    }

}
