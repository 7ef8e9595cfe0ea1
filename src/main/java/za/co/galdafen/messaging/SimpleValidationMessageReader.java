/*
 * Rebuilds a SimpleValidationMessage from its parsed JSON object, reading text, key and a severity
 * stored as an object with an ordinal. ClientSmsSenderService registers this reader before it
 * reads SMS replies.
 */
package za.co.galdafen.messaging;

import com.cedarsoftware.util.io.JsonObject;
import com.cedarsoftware.util.io.JsonReader;
import com.jgoodies.validation.Severity;
import com.jgoodies.validation.message.SimpleValidationMessage;

import java.io.IOException;
import java.util.LinkedList;

/**
 * A reader capable of reading {@link SimpleValidationMessage} using cedarsoftware io
 */
public class SimpleValidationMessageReader implements JsonReader.JsonClassReader {

    @Override
    public Object read(Object o, LinkedList<JsonObject<String, Object>> jsonObjects) throws IOException {
        try {
            JsonObject<String, Object> jsonObj = (JsonObject<String, Object>) o;
            JsonObject<String, Object> severity = (JsonObject<String, Object>) jsonObj.get("severity");
            Severity sev = null;
            if (severity != null) {
                // Ordinal 0 maps to ERROR, 1 to WARNING and 2 to OK; any other number, or no
                // severity object at all, leaves the severity null.
                switch (((Number) severity.get("ordinal")).intValue()) {
                    case 0:
                        sev = Severity.ERROR;
                        break;
                    case 1:
                        sev = Severity.WARNING;
                        break;
                    case 2:
                        sev = Severity.OK;
                        break;
                    default:
                        sev = null;
                }
            }
            String text = (String) jsonObj.get("text");
            Object key = jsonObj.get("key");
            return new SimpleValidationMessage(text, sev, key);
        } catch (Exception e) {
            // Any failure, such as a wrong type or a severity without an ordinal, surfaces as an
            // IOException with the cause.
            throw new IOException("Failed to parse SimpleValidationMessage", e);
        }
    }
}
