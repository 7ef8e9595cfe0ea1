/*
 * Mutable holder for one kind of alert: its name, description, owning module and note, how it is
 * displayed, who may override it, and its hidden, session-hidden and collapsed flags.
 */
package za.co.galdafen.oaf.alerts;

/**
 * A bean representing an alert type
 */
public class AlertType {
	/**
	 * Display method values; a new type starts with DISPLAY_POPUP.
	 */
	public static final String DISPLAY_POPUP = "popup"; //$NON-NLS-1$
	public static final String DISPLAY_DIALOG = "dialog"; //$NON-NLS-1$
	public static final String DISPLAY_NONE = "none"; //$NON-NLS-1$

	/**
	 * Override values; a new type starts with OVERIDE_ADMIN.
	 */
	public static final String OVERIDE_ADMIN = "administrators"; //$NON-NLS-1$
	public static final String OVERIDE_EVERYBODY = "everyone"; //$NON-NLS-1$
	public static final String OVERIDE_NOBODY = "nobody"; //$NON-NLS-1$

	private String name;
	private String description;
	private String displayMethod = DISPLAY_POPUP;
	/**
	 * Neither setter checks its argument against these constants, so any string, including null,
	 * can be stored.
	 */
	private String override = OVERIDE_ADMIN;
	private boolean hidden;
	private boolean collapsed;
	private String module;
	private String note;
	/**
	 * Held apart from hidden; the two flags are set and read independently.
	 */
	private boolean sessionHidden = false;

	/**
	 * Name and description go through their setters but module is assigned directly; display
	 * method and override keep their defaults.
	 */
	public AlertType(String name, String description, String module) {
		setName(name);
		setDescription(description);
		this.module = module;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public boolean isHidden() {
		return hidden;
	}

	public void setSessionHidden(boolean sessionHidden) {
		this.sessionHidden = sessionHidden;
	}

	public boolean isSessionHidden() {
		return sessionHidden;
	}

	public void setCollapsed(boolean collapsed) {
		this.collapsed = collapsed;
	}

	public boolean isCollapsed() {
		return collapsed;
	}

	public void setDisplayMethod(String displayMethod) {
		this.displayMethod = displayMethod;
	}

	public String getDisplayMethod() {
		return displayMethod;
	}

	public void setModule(String module) {
		this.module = module;
	}

	public String getModule() {
		return module;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public String getNote() {
		return note;
	}

	public void setOverride(String override) {
		this.override = override;
	}

	public String getOverride() {
		return override;
	}
}
