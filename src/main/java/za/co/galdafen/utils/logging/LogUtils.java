package za.co.galdafen.utils.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logging of exceptions through java.util.logging. Without a logger the messages go to the
 * "za.co.galdafen" logger.
 */
public class LogUtils
{
    /** The logger used when the caller names none. */
    public static final Logger logger = Logger.getLogger("za.co.galdafen");

    /**
     * The class holds only static methods. The protected constructor leaves instantiation to
     * subclasses and this package.
     */
    protected LogUtils()
    {
    }

    /**
     * Logs an exception as a severe error.
     */
    public static void logException(Throwable t)
    {
        logThrowable(logger, Level.SEVERE, t);
    }

    /**
     * Logs an exception as a severe error on the given logger.
     */
    public static void logException(Logger log, Throwable t)
    {
        logThrowable(log, Level.SEVERE, t);
    }

    /**
     * Logs an exception at the given level on the given logger.
     */
    public static void logException(Logger log, Level level, Throwable t)
    {
        logThrowable(log, level, t);
    }

    /**
     * Logs an error (e.g. an OutOfMemoryError) as severe.
     */
    public static void logError(Error error)
    {
        logThrowable(logger, Level.SEVERE, error);
    }

    /**
     * Logs a throwable as a severe error.
     */
    public static void logThrowable(Throwable t)
    {
        logThrowable(logger, Level.SEVERE, t);
    }

    /**
     * Logs a throwable at the given level.
     */
    public static void logThrowable(Level level, Throwable t)
    {
        logThrowable(logger, level, t);
    }

    /**
     * Logs a throwable as a severe error on the given logger.
     */
    public static void logThrowable(Logger log, Throwable t)
    {
        logThrowable(log, Level.SEVERE, t);
    }

    /**
     * Logs a throwable with its stack trace at the given level on the given logger.
     */
    public static void logThrowable(Logger log, Level level, Throwable t)
    {
        // A null logger falls back to the shared "za.co.galdafen" logger, so every overload
        // accepts a null logger.
        Logger target = log == null ? logger : log;
        // Checking the level first avoids building the message when the level is disabled.
        if (target.isLoggable(level))
        {
            // A null throwable is logged as the text "null" with no stack trace. Otherwise the
            // message is the class name and localized message, e.g. "java.io.IOException: disk
            // full".
            String message = t == null ? "null" : t.getClass().getName() + ": " + t.getLocalizedMessage();
            target.log(level, message, t);
        }
    }
}
