/*
 * Payload of a message event: a severity, INFO unless a constructor sets it, and the text passed
 * to listeners' messagePosted.
 */
package za.co.galdafen.datacenter.event;

import java.util.logging.Level;

public class MessageData {
    public Level severity = Level.INFO;
    public String message;

    public MessageData() {}

    /**
     * This constructor overwrites the INFO default with whatever severity is passed, null
     * included.
     */
    public MessageData(Level severity, String message) {
        this.severity = severity;
        this.message = message;
    }
}
