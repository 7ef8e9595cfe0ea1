package za.co.galdafen.utils.event;

import java.util.EventObject;

/**
 * The progress of a task: an amount (percent, may be <code>null</code> when unknown) and a text
 * describing the current activity.
 */
public class ProgressEvent extends EventObject
{
    private static final long serialVersionUID = 1L;

    private final Double progress;

    private final String progressText;

    /**
     * A null progress means the amount is unknown. The text is kept as given.
     */
    public ProgressEvent(Object source, Double progress, String progressText)
    {
        super(source);
        this.progress = progress;
        this.progressText = progressText;
    }

    /**
     * This is the whole-percent form: 50 is stored as 50.0, so the progress is never null here.
     */
    public ProgressEvent(Object source, int progress, String progressText)
    {
        this(source, Double.valueOf(progress), progressText);
    }

    /**
     * This is null when the amount is unknown, otherwise a percent such as 50.0.
     */
    public Double getProgress()
    {
        return progress;
    }

    public String getProgressText()
    {
        return progressText;
    }
}
