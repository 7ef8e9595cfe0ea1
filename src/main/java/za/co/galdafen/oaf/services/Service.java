package za.co.galdafen.oaf.services;

/**
 * A service declared by a plug-in: the id that service requests name, with a display name and
 * description.
 */
public class Service {
	/**
	 * All fields start null, and the setters store whatever they are given.
	 */
	private String id;
	private String name;
	private String description;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
