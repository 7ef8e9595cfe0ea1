/*
 * Holds one dispatched event: an integer type taken from the four TYPE_ constants and an untyped
 * payload whose class depends on that type.
 */
package za.co.galdafen.datacenter.event;

public class DataCenterEvent {

    public static final int TYPE_PROPERTY_CHANGE = 0;
    public static final int TYPE_MESSAGE = 1;
    public static final int TYPE_NEW_NOTIFICATIONS = 2;
    public static final int TYPE_DATA_UPDATE = 3;

    private int type;
    private Object eventData;

    public DataCenterEvent(int type, Object eventData) {
        this.type = type;
        this.eventData = eventData;
    }

    public int getType() {
        return type;
    }

    /**
     * The cast is unchecked, so a payload of the wrong class fails only where the caller assigns
     * the result.
     */
    @SuppressWarnings("unchecked")
    public <T> T getEventData() {
        return (T) eventData;
    }

}
