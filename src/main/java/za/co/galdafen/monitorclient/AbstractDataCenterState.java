package za.co.galdafen.monitorclient;

/**
 * Base for states that carry a fixed status id and description. The database flags default to
 * false, so a subclass only overrides what it makes available.
 */
abstract class AbstractDataCenterState implements DataCenterMonitorState {
    // Internal State
    protected String description;
    protected int status;

    // Public Constructor
    /**
     * All Constructors must assign a description and status.
     */
    public AbstractDataCenterState(int status, String description) {
        // Both values are stored as given. A null description is kept and later returned as is.
        this.description = description;
        this.status = status;
    }

    /**
     * Return details of the DataCenter state.
     */
    public String getStatusDescription() {
        return description;
    }

    /**
     * Return the Status Id.
     */
    public int getStatus() {
        return status;
    }

    /**
     * Default setting. Override in specific states if necessary.
     * @return <b>false</b>
     */
    public boolean isDatabaseAvailable() {
        // With the defaults, actions gated on either flag stay disabled in any subclass that does
        // not override them.
        return false;
    }

    /**
     * Default setting. Override in specific states if necessary.
     * @return <b>false</b>
     */
    public boolean isDatabaseCenterAvailable() {
        return false;
    }
}
