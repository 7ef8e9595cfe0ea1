/*
 * Collects a name, a type, a numeric id and a map of values, and turns them into Contact
 * instances. Each toContact call copies the current values and draws a fresh random UUID. Two
 * contacts from the same builder are therefore never equal, because equality and the hash code
 * rest on the UUID alone. The builder's id becomes the contact's key, not its UUID.
 */
package za.co.galdafen.services.messaging;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class ContactBuilder {

    static protected final class ContactImpl implements Contact {

        private static final long serialVersionUID = 1L;
        /**
         * Assigned on creation, including through the no-argument constructor, and the basis of
         * equals and hashCode.
         */
        private UUID id = UUID.randomUUID();
        private String name;
        private String type;
        private Long key;
        private Map<String, Object> values;

        protected ContactImpl() {

        }

        public ContactImpl(String name, String type, Long key, Map<String, Object> values) {
            this.name = name;
            this.type = type;
            this.key = key;
            // Copies the map, so values added to the builder later do not change a contact that
            // was already made.
            this.values = new HashMap<String, Object>(values);
        }

        @SuppressWarnings("unchecked")
        @Override
        public <T> T getValue(String key) {
            // The unchecked cast means a value of the wrong type fails with ClassCastException
            // only where the caller assigns the result.
            return (T) values.get(key);
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getType() {
            return type;
        }

        @Override
        public Long getKey() {
            return key;
        }

        @Override
        public String toString() {
            // In this text, "key" shows the UUID and "id" shows the numeric key.
            return "Contact [key=" + id + " name=" + name + ", type=" + type + ", id=" + key + ", values=" + values + "]";
        }
        @Override
        public UUID getId() {
            return id;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // Hashes only the UUID, which keeps hashCode consistent with equals.
            result = prime * result + ((id == null) ? 0 : id.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            ContactImpl other = (ContactImpl) obj;
            if (id == null) {
                if (other.id != null) {
                    return false;
                }
            } else if (!id.equals(other.id)) {
                return false;
            }
            return true;
        }

    }

    /**
     * Accumulates across addAll and addValue calls. A repeated key keeps the latest value.
     */
    private Map<String, Object> values = new HashMap<String, Object>();
    private String name;
    private String type;
    private Long id;

    public <T> void addAll(Map<? extends String, ? extends Object> values) {
        this.values.putAll(values);
    }

    public <T> void addValue(String key, T value) {
        this.values.put(key, value);
    }

    public Contact toContact() {
        return new ContactImpl(name, type, id, values);
    }

    /**
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @param type the type to set
     */
    public void setType(String type) {
        this.type = type;
    }

    /**
     * @param id the id to set
     */
    public void setId(Long id) {
        this.id = id;
    }

}
