package za.co.galdafen.datacenter.event;

/**
 * Payload for TYPE_PROPERTY_CHANGE events; passed to propertyChanged as name, old and new value.
 */
public class PropertChangeData {

    /**
     * The fields are public and not final, and the constructor accepts nulls for all three.
     */
    public String propertyName;
    public Object oldValue;
    public Object newValue;

    public PropertChangeData(String propertyName, Object oldValue, Object newValue) {
        this.propertyName = propertyName;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }
}
