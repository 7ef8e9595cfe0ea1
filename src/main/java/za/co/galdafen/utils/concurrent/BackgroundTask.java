package za.co.galdafen.utils.concurrent;

import java.util.concurrent.Future;

import za.co.galdafen.utils.event.ProgressListener;

/**
 * A task running in the background whose result is a {@link Future} and which reports its progress
 * to listeners.
 *
 * @param <T> the result type
 */
public interface BackgroundTask<T> extends Future<T>
{
    /**
     * Listeners receive this task's progress updates and its completion event.
     */
    void addProgressListener(ProgressListener listener);

    void removeProgressListener(ProgressListener listener);
}
