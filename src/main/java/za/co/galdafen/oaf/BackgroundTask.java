/*
 * A deprecated contract for a Runnable job that reports a description, progress to listeners,
 * whether it can be interrupted, whether it failed, and its thread priority.
 */
package za.co.galdafen.oaf;

import za.co.galdafen.utils.event.ProgressListener;

@Deprecated
public interface BackgroundTask extends Runnable
{
    String getDescription();

    boolean isIndeterminate();

    boolean isInteruptable();

    void interupt();

    void addProgressListener(ProgressListener l);

    void removeProgressListener(ProgressListener l);

    boolean failed();

    int getPriority();
}
