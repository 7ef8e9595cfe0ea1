/*
 * An IOException for communication failures that carries a severity code. The severity is severe
 * unless it is set through the (int, String) constructor or setSeverity.
 */
package za.co.galdafen.core.session;

import java.io.IOException;

import za.co.galdafen.utils.Copyright;

@Copyright("2007 Sample Vendor Ltd")
public class CommsException extends IOException {

    public static final int SEVERITY_VALIDATION = 0;
    public static final int SEVERITY_SEVERE = 1;
    /**
     * Any int is accepted here and in setSeverity; the value is not checked against the two
     * constants.
     */
    private int severity = SEVERITY_SEVERE;

    public CommsException() {
        super();
    }

    public CommsException(String message, Throwable cause) {
        super(message, cause);
    }

    public CommsException(String message) {
        super(message);
    }

    public CommsException(Throwable cause) {
        super(cause);
    }

    public CommsException(int severity, String message) {
        super(message);
        this.severity = severity;
    }

    public int getSeverity() {
        return severity;
    }

    public void setSeverity(int severity) {
        this.severity = severity;
    }
}
