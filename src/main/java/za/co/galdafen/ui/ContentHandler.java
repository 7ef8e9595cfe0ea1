package za.co.galdafen.ui;

import javax.swing.Icon;

/**
 * A plugin-supplied handler for one content type. The name, description and icon are injected from
 * the plugin's extension parameters.
 */
public interface ContentHandler {

	public void setDescription(String description);
	public void setName(String name);
	public void setIconName(String iconName);
	
	public abstract String getDescription();
	public abstract String getName();
	public abstract String getIconName();
	
	/** Returns the type of allowed content that this handler can process
	 * This is a mime type string
	 */
	public abstract String getType();

	/** 
	 * Sets the content for this handler to process
	 */
	public abstract void setContent(Object value);

	public abstract void processContent();

	public abstract Icon getIcon();

}
