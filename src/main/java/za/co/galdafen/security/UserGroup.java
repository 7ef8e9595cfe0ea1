package za.co.galdafen.security;

import com.jgoodies.validation.ValidationResult;
import com.jgoodies.validation.Validator;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Vector;

import org.osgi.service.useradmin.Group;

import za.co.galdafen.utils.SQLUtils;
import za.co.galdafen.utils.validation.EntityValidationSupport;
import za.co.galdafen.utils.validation.ValidationException;
import za.co.galdafen.utils.validation.ValidationUtils;

/**
 * Wraps an OSGi Group. Membership edits are held in four pending lists and reach the store only in
 * write(). The membership getters merge the stored members with those lists.
 */
public class UserGroup implements GroupMember {
	
	/**
	 * Name and description are mandatory and give errors. An empty membership is only a warning,
	 * so write() still goes ahead for a group with no members.
	 */
	private static final class UserGroupValidator implements Validator {

		private UserGroup userGroup = null;
		
		public UserGroupValidator(UserGroup group) {
			userGroup = group;
		}

		/**
		 * The target argument is ignored. The group bound at construction is always the one
		 * validated.
		 */
		public ValidationResult validate(Object target) { return validate(); } // Validator 2.x entry
		public ValidationResult validate() {
			EntityValidationSupport supp = new EntityValidationSupport(this, "Group");
			if (ValidationUtils.isBlank(userGroup.name)) {
				supp.addError("Name", "Name is a mandatory field");
			}
			if (com.jgoodies.validation.util.ValidationUtils.isBlank(userGroup.description)) {
				supp.addError("Description", "Description is a mandatory field");
			}
			if (userGroup.getMembers().length == 0) {
				supp.addWarning("Group does not contain any members");
			}
			return supp.getResult();
		}		
	}

	private Group osgiGroup = null;
	/**
	 * A negative id marks a group that has not been written yet. equals, hashCode and removeGroup
	 * all depend on that sign.
	 */
	private long id = Long.MIN_VALUE;
	private String name = null;
	private String fullName = null;
	private String description = null;
	private boolean systemGroup = false;
	
	private Vector<User> addedUsers = null;
	private Vector<UserGroup> addedGroups = null;
	private Vector<User> removedUsers = null;
	private Vector<UserGroup> removedGroups = null;
	
	private UserGroupValidator validator = null;
	
	private UserGroup() {
		super();
	}
	
	protected UserGroup(Group g) {
		osgiGroup = g;
		id = SQLUtils.fieldToLong(g.getProperties().get("ID"));
		name = SQLUtils.fieldToString(g.getProperties().get("NAME"));
		// FULLNAME is cast rather than converted. It stays null when the property is absent, and
		// any non-String value throws ClassCastException.
		fullName = (String) g.getProperties().get("FULLNAME");
		description = SQLUtils.fieldToString(g.getProperties().get("DESCRIPTION"));
		systemGroup = SQLUtils.fieldToBoolean(g.getProperties().get("SYSTEM"));
	}

	/**
	 * @return the description
	 */
	@Override
	public String getDescription() {
		return description;
	}

	/**
	 * @param inDescription the description to set
	 */
	public void setDescription(String inDescription) {
		description = inDescription;
	}

	/**
	 * @return the id
	 */
	public long getId() {
		return id;
	}


	/**
	 * @return the groupname
	 */
	@Override
	public String getName() {
		return name;
	}

	/**
	 * @param groupname the groupname to set
	 */
	public void setName(String groupname) {
		this.name = groupname;
	}

	/**
	 * @return the fullName
	 */
	@Override
	public String getFullName() {
		return fullName;
	}

	/**
	 * @param fullName the fullName to set
	 */
	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	/**
	 * Adds a new User to the membership of this group
	 * 
	 * @param user the User to be added to this group
	 */
	public void addUser(User user) {
		// The checks run in this order so that re-adding a user undoes a pending removal, instead
		// of queuing an add for a user who is still a stored member.
		if ((addedUsers != null) && (addedUsers.contains(user))) {
			return;
		}
		if (hasBeenRemoved(user)) {
			removedUsers.remove(user);
			return; 
		}
		if (isMember(user) == true) { //Ensures user not previously added and is real member
			return;
		}
		// System users skip validation. For other users, a result with errors throws
		// SecurityException and nothing is queued.
		if (!user.isSystemUser()) { // No need to validate special users
			ValidationResult result = user.validate();
			if (!result.isEmpty() && result.hasErrors()) {
				throw new SecurityException("Failed to add User to Group :\n" + result.getMessagesText());
			}
		}
		if (removedUsers != null) {
			removedUsers.remove(user);
		}
		if (addedUsers == null) {
			addedUsers = new Vector<User>();
		} 
		addedUsers.add(user);
	}
	
	/**
	 * Checks direct members only, with pending changes included. When the group is backed by an
	 * OSGi group, each call reads the stored members again.
	 */
	private boolean isMember(GroupMember u) {
		GroupMember[] members = getMembers();
		for (int i = 0; i < members.length; i++) {
			if (u.equals(members[i])) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Removes a User from the membership of this group
	 * 
	 * @param user the User to be removed
	 */
	public void removeUser(User user) {
		// Removing a user who is only pending addition just cancels the addition. System users are
		// never queued for removal.
		if (hasBeenAdded(user)) {
			addedUsers.remove(user);
			return;
		}
		if (user.isSystemUser() == false) {
			if (removedUsers == null) {
				removedUsers = new Vector<>();
			}
			removedUsers.add(user);
		}
	}
	
	/**
	 * Adds a new UserGroup to the membership of this group
	 * 
	 * @param group the UserGroup to be added to this group
	 */
	public void addGroup(UserGroup group) throws ValidationException {
		if ((addedGroups != null) && (addedGroups.contains(group))) {
			return;
		}
		if (hasBeenRemoved(group)) {
			removedGroups.remove(group);
			return; 
		}
		if (isMember(group) == true) { //Ensures group not previously added and is real member
			return;
		}
		// Validation and the self and cycle checks all run before anything is queued, so a
		// rejected group leaves the pending lists unchanged.
		ValidationResult result = group.validate();
		if (!result.isEmpty() && result.hasErrors()) {
			throw new SecurityException("Failed to add User to Group :\n" + result.getMessagesText());
		}
		if (group.equals(this)) {
			throw new ValidationException("Cannot add a group to itself");
		}
		// Adding a group that already contains this one, directly or further down, would make a
		// cycle. For example, if A contains B, B.addGroup(A) is rejected.
		if (this.isMemberOfGroup(group)) {
			throw new ValidationException(String.format("Cannot add group %s to the %s group as %s is a parent of the %s group", 
					group.getName(), getName(), group.getName(), getName()));
		}
		if (removedGroups != null) {
			removedGroups.remove(group);
		}
		if (addedGroups == null) {
			addedGroups = new Vector<UserGroup>();
		} 
		addedGroups.add(group);
	}
	
	/**
	 * Checks whether the given group is this group or contains this group,
	 * searching its group members recursively.
	 * 
	 * @param group the group to be searched for membership
	 * @return {@code true} if this group is the given group or a member of it recursively,
	 * {@code false} if not
	 */
	public  boolean isMemberOfGroup(UserGroup group) {
		// This ends only because addGroup keeps the hierarchy free of cycles. There is no visited
		// set. Pending additions of each child group are searched as well.
		if (group.equals(this)) {
			return true;
		}
		UserGroup[] membership = group.getUserGroupMembers();
		for (int i = 0; i < membership.length; i++) {
			if (membership[i].equals(this)) {
				return true;
			}
			if (isMemberOfGroup(membership[i])) {
				return true;
			}
		}
		return false;		
	}
	
	/**
	 * Returns the stored child groups minus pending removals, followed by pending additions. For
	 * example, stored {A, B} with B removed and C added gives {A, C}.
	 */
	public UserGroup[] getUserGroupMembers() {
		UserGroup[] members = null;
		if (osgiGroup != null) {
			members = AuthenticationManager.getInstance().getBasicGroupMembers(this);
		}
		int memberCount = members == null ? 0 : members.length;
		int addedCount = addedGroups == null ? 0 : addedGroups.size();

		ArrayList<UserGroup> list = new ArrayList<>(memberCount + addedCount);
		if (members != null) {
			for (UserGroup g : members) {
				if (hasBeenRemoved(g) == false) {
					list.add(g);
				}
			}
		}
		if (addedGroups != null) {
			list.addAll(addedGroups);
		}
		return list.toArray(new UserGroup[list.size()]);
	}
	
	/**
	 * Removes a User Group from the membership of this user group
	 * 
	 * @param g the group to be removed
	 */
	public void removeGroup(UserGroup g) {
		if (hasBeenAdded(g)) {
			addedGroups.remove(g);
			return;
		}
		// A group that is neither pending addition nor saved (negative id) is ignored, since it
		// cannot be a stored member.
		if (g.getId() >= 0) {
			if (removedGroups == null) {
				removedGroups = new Vector<UserGroup>();
			}
			removedGroups.add(g);
		}
	}
	
	/**
	 * @return the osgiGroup
	 */
	Group getOsgiGroup() {
		return osgiGroup;
	}

	/**
	 * Writes the instance to the backing store and performs all additions and 
	 * removals of users and groups specified.
	 * 
	 * @throws SecurityException if the group could not be created
	 * @throws ValidationException if the group fails validation
	 */
	public void write() throws SecurityException, ValidationException {
		// Only errors stop the write. A failure here happens before any store entry is created.
		ValidationResult result = getValidator().validate();
		if (result.hasErrors()) {
			throw new ValidationException(result); 
		}
		if (osgiGroup == null) {
			// A new group takes its id from the properties of the created OSGi group, which
			// replaces the negative placeholder.
			osgiGroup = AuthenticationManager.getInstance().createOsgiGroup(name);
			if (osgiGroup == null) {
				throw new SecurityException(String.format("Failed to Create Group %s", name));
			} else {
				id = SQLUtils.fieldToLong(osgiGroup.getProperties().get("ID"));
			}
		} 
		Dictionary p = osgiGroup.getProperties();
		p.put("ID", Long.toString(id));
		p.put("NAME", name);
		p.put("DESCRIPTION", description);
		// Dictionary.put does not accept null values, so fullName is written only when it is set.
		// Setting it back to null leaves the stored value unchanged.
		if (fullName != null) {
			p.put("FULLNAME", fullName);
		}
		p.put("SUBTYPE", Integer.toString(0));
		if (addedUsers != null) {
			// Non-system users are written before they are added, so each one has an OSGi user to
			// add. The added groups below are written recursively, which validates them and
			// applies their own pending changes first.
			for (User user : addedUsers) {
				if (user.isSystemUser() == false) {
					user.write();					
				}				
				osgiGroup.addMember(user.getOsgiUser());
			}
		}
		if (removedUsers != null) {
			for (User user : removedUsers) {
				if (user.getOsgiUser() != null) {
					osgiGroup.removeMember(user.getOsgiUser());
				}				
			}
		}
		if (addedGroups != null) {
			for (UserGroup ug : addedGroups) {
				ug.write();
				osgiGroup.addMember(ug.getOsgiGroup());
			}
		}
		if (removedGroups != null) {
			for (UserGroup ug : removedGroups) {
				if (ug.getOsgiGroup() != null) {
					osgiGroup.removeMember(ug.getOsgiGroup());
				}				
			}
		}
		// The lists are cleared only after every change has been applied. An exception part way
		// through keeps all pending changes, including those already applied.
		if (addedUsers != null) {
			addedUsers.clear();
		}
		if (addedGroups != null) {
			addedGroups.clear();
		}
		if (removedGroups != null) {
			removedGroups.clear();
		}
		if (removedUsers != null) {
			removedUsers.clear();
		}
		AuthenticationManager.getInstance().removeFromCache(this);
	}
	
	public static UserGroup[] getAllGroups() {
		return AuthenticationManager.getInstance().getAllGroups();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Unsaved groups mix in the name, to match equals, which tells them apart by name. For a
		// saved group with id 5 the result is 1 + (31 * 1 + 5) = 37.
		if ((id < 0) && (name != null)) {
			result += name.hashCode();
		}
		result = result + (prime * result + (int) (id ^ (id >>> 32)));
		return result;
	}

	/**
	 * Two user groups are considered to be equal if they have the same id and,
	 * for unsaved non-system groups, also the same name.
	 * 
	 * @param o the object to compare
	 * @return the result of the test for equality
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		} else if (o == null) {
			return false;
		} else if (getClass() != o.getClass()) {
			return false;
		}
		UserGroup obj = (UserGroup)o;
		if (id != obj.id) {
			return false;
		}
		
		// Unsaved non-system groups all share the placeholder id. The name keeps two new groups
		// distinct in the pending lists, because Vector.contains and remove use equals.
		if ((systemGroup == false) && (id < 0)) {
			if (name == null) {
				if (obj.name != null) {
					return false;
				}
			} else if (!name.equals(obj.name)) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Returns the {@link User} members of this group only, taking pending additions
	 * and removals into account. Membership further down the group hierarchy is not checked.
	 * 
	 * @return the array of user members
	 */
	public User[] getUserMembers() {
		User[] members = null;
		if (osgiGroup != null) {
			members = AuthenticationManager.getInstance().getBasicUserMembers(this);
		}
		//Check if the user has been removed
		int size = (members == null ? 0 : members.length) + 
				   (addedUsers == null ? 0 : addedUsers.size());
		ArrayList<User> memberList = new ArrayList<>(size);
		if (members != null) {
			for (User u : members) {
				if (removedUsers == null || removedUsers.contains(u) == false) {
					memberList.add(u);
				}
			}
		}
		if (addedUsers != null) {
			memberList.addAll(addedUsers);
		}
		return memberList.toArray(new User[memberList.size()]);		
	}
	
	/**
	 * Searches for the direct membership under this group one level deep
	 * 
	 * @return the array of child members
	 */
	public GroupMember[] getMembers() {
		GroupMember[] members = null;
		if (osgiGroup != null) {
			members = AuthenticationManager.getInstance().getBasicMembers(this);
		}
		int size = (members == null ? 0 : members.length) + 
				   (addedUsers == null ? 0 : addedUsers.size());
		ArrayList<GroupMember> memberList = new ArrayList<>(size);
		if (members != null) {
			for (GroupMember u : members) {
				if (hasBeenRemoved(u) == false) {
					memberList.add(u);
				}
			}
		}
		if (addedUsers != null) {
			memberList.addAll(addedUsers);
		}
		if (addedGroups != null) {
			memberList.addAll(addedGroups);
		}
		return memberList.toArray(new GroupMember[memberList.size()]);
	}
	
	private boolean hasBeenAdded(GroupMember member) {
		if (((addedGroups != null) && addedGroups.contains(member)) ||
			((addedUsers != null) && addedUsers.contains(member))) {
			return true;
		}
		return false;
	}

	private boolean hasBeenRemoved(GroupMember user) {
		if (((removedGroups != null) && removedGroups.contains(user)) ||
			((removedUsers != null) && removedUsers.contains(user))) {
			return true;
		}
		return false;
	}

	/**
	 * The new group has the placeholder id and no OSGi group. write() creates its store entry.
	 */
	public static UserGroup createUserGroup() {
		return new UserGroup();
	}

	@Override
	public String getUUID() {
		return null;
	}

	@Override
	public int getMemberType() {
		return 1;
	}

	/**
	 * @return the systemGroup
	 */
	public boolean isSystemGroup() {
		return systemGroup;
	}

	/**
	 * Creates a new UserGroup instance with a clear membership (ie. pending member changes will not be copied)
	 * but retains the id and name of the instance.
	 * 
	 * @return the new instance
	 */
	public UserGroup copy() {
		// fullName and systemGroup are not carried over, so the copy is never a system group. It
		// shares the same OSGi group, so writing the copy updates the same stored group.
		UserGroup g = new UserGroup();
		g.id = id;
		g.description = description;
		g.name = name;
		g.osgiGroup = osgiGroup;
		return g;
	}
	
	public static boolean deleteGroup(UserGroup g) {
		return AuthenticationManager.getInstance().removeGroup(g);
	}

	public ValidationResult validate() {
		return getValidator().validate();
	}
	
	public UserGroupValidator getValidator() {
		if (validator == null) {
			validator = new UserGroupValidator(this);
		}
		return validator;
	}
}
