package za.co.galdafen.utils.event;

import java.util.EventListener;

/**
 * Receives the progress of a task.
 */
public interface ProgressListener extends EventListener
{
    void progressUpdated(ProgressEvent event);

    /**
     * The final event of a task arrives here rather than through progressUpdated.
     */
    void progressCompleted(ProgressEvent event);
}
