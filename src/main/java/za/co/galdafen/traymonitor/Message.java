/*
 * Immutable value that a monitor service passes to its listeners as a message property change.
 * TrayMonitor shows it as a tray balloon or as a label.
 */
package za.co.galdafen.traymonitor;

/**
 * A message a monitor service logs to the tray monitor: text, severity, optional details and
 * exception.
 */
public class Message {

    /**
     * The tray host maps each severity to the tray message type of the same name.
     */
    public enum Severity {
        INFO,
        WARNING,
        ERROR
    }

    private final String message;
    private final Severity severity;
    private final String details;
    private final Exception exception;

    /**
     * Builds a message without an exception.
     */
    public Message(String message, Severity severity, String details) {
        this(message, severity, details, null);
    }

    public Message(String message, Severity severity, String details, Exception exception) {
        this.message = message;
        this.severity = severity;
        this.details = details;
        this.exception = exception;
    }

    public String getMessage() {
        return message;
    }

    public Severity getSeverity() {
        return severity;
    }

    public String getDetails() {
        return details;
    }

    /**
     * TrayMonitor uses the exception's toString as the text when the message text is null.
     */
    public Exception getException() {
        return exception;
    }
}
