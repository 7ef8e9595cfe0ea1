/*
 * Holds a stored message template whose Message is kept as a JSON string. setTemplate serialises
 * the Message and getTemplate parses it back. MessageTemplateRepository fills the package-private
 * fields directly from query rows.
 */
package za.co.galdafen.messaging;

import com.cedarsoftware.util.io.JsonReader;
import com.cedarsoftware.util.io.JsonWriter;

import java.io.IOException;

import za.co.galdafen.services.messaging.Message;
import za.co.galdafen.services.messaging.MessageJson;

/**
 * A message template for a particular messaging service
 */
public class MessageTemplate {

    static {
        // Runs MessageJson.register once when the class loads, before any template is converted.
        MessageJson.register();
    }

    Long id;
    String viewKey;
    Long sourceId;
    String serviceId;
    String templateKey;
    // the message serialised as JSON
    String template;

    public Long getSourceId() {
        return sourceId;
    }

    public String getTemplateKey() {
        return templateKey;
    }

    public String getServiceId() {
        return serviceId;
    }

    /**
     * The JSON is parsed on every call, so each call returns a new Message; a null string gives
     * null.
     */
    public Message getTemplate() throws IOException {
        return template == null ? null : (Message) JsonReader.jsonToJava(template);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Equality and the hash use only id, so two templates with a null id are equal and both
        // hash to 31.
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        MessageTemplate other = (MessageTemplate) obj;
        if (id == null) {
            if (other.id != null)
                return false;
        } else if (!id.equals(other.id))
            return false;
        return true;
    }

    public void setTemplate(Message template) {
        this.template = template == null ? null : JsonWriter.toJson(template);
    }

    public String getViewKey() {
        return viewKey;
    }
}
