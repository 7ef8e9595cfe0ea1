/*
 * Common view of users and groups as group members, with getMemberType telling them apart.
 */
package za.co.galdafen.security;

public interface GroupMember {
	public static final int TYPE_USER = 0;
	public static final int TYPE_GROUP = 1;

	public String getFullName();

	public String getName();

	public String getDescription();

	public int getMemberType();

	public String getUUID();
}
