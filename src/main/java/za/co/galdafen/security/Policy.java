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
 * The Policy Entity
 * 
 * A Policy is a group of Users and UserGroups backed by an OSGi Group
 * 
 */

public class Policy {

	private static final class PolicyValidator implements Validator {
		Policy policy = null;

		public PolicyValidator(final Policy policyData) {
			this.policy = policyData;
		}

		public ValidationResult validate(Object target) { return validate(); } // Validator 2.x entry
		public ValidationResult validate() {
			final EntityValidationSupport validationSupport = new EntityValidationSupport(this, "Policy");
			if (ValidationUtils.isBlank(policy.name)) {
				validationSupport.addError("Name", "Name is a mandatory field");
			}

			// add a warning if there are no members
			if (policy.getMembers().length == 0) {
				validationSupport.addWarning("Policy does not contain any members");
			}
			return validationSupport.getResult();
		}
	}

	private Group osgiGroup = null;
	private long id = Long.MIN_VALUE;
	private String name = null;
	private String description = null;
	private Vector<User> addedUsers = null;
	private Vector<UserGroup> addedGroups = null;
	private Vector<User> removedUsers = null;
	private Vector<UserGroup> removedGroups = null;

	protected PolicyValidator validator = null;

	/**
	 * Creates an empty policy
	 */
	@SuppressWarnings("unused")
	private Policy() {
	}

	/**
	 * Create a Policy based on a backing OSGi Group, typically used by the
	 * AuthenticationManager
	 * 
	 */
	protected Policy(final Group osgiGroup) {
		this.osgiGroup = osgiGroup;
		this.id = SQLUtils.fieldToLong(osgiGroup.getProperties().get("ID"));
		this.name = SQLUtils.fieldToString(osgiGroup.getProperties().get("NAME"));
		this.description = SQLUtils.fieldToString(osgiGroup.getProperties().get("DESCRIPTION"));
	}

	/**
	 * Return the Description of the Policy
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Set the description of the Policy
	 */
	public void setDescription(final String description) {
		this.description = description;
	}

	/**
	 * Return the Policy's persistence id
	 */
	public long getId() {
		return id;
	}

	/**
	 * Get the name of the Policy
	 */
	public String getName() {
		return name;
	}

	public PolicyValidator getValidator() {
		if (validator == null) {
			validator = new PolicyValidator(this);
		}
		return validator;
	}

	public ValidationResult validate() {
		return getValidator().validate();
	}

	/**
	 * Set the Policy's name
	 */
	public void setName(final String policyName) {
		this.name = policyName;
	}

	/**
	 * Add a User to the Policy group
	 */
	public void addUser(final User user) {
		// check to see if the user is already in the added list
		if (addedUsers != null && addedUsers.contains(user)) {
			return;
		}

		// check to see if the user is in the removed list
		if (hasBeenRemoved(user)) {
			removedUsers.remove(user);
			return;
		}

		// check to see if the user is already a member
		if (isMember(user)) {
			return;
		}

		// check to see if the user is a member of any required groups
		if (!validateRequiredMembers(user)) {
			throw new SecurityException(
					"Failed to add User to Group :\nThe user "
							+ user.getName() + " is not a member of the required Member(s) for this policy.");
		}
		
		// validate the user
		if (!user.isSystemUser()) {
			final ValidationResult result = user.validate();
			if (!result.isEmpty() && result.hasErrors()) {
				throw new SecurityException("Failed to add User to Group :\n"
						+ result.getMessagesText());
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

	private boolean validateRequiredMembers(final GroupMember member) {
		final GroupMember[] members = AuthenticationManager.getInstance().getRequiredMembers(this);
		if (members != null && members.length > 0) {
			// iterate through the required members
			for (int i = 0; i < members.length; i++) {
				switch (member.getMemberType()) {
				case GroupMember.TYPE_USER:
					final User user = (User) member;
					if (!user.getAuthorization().hasRole(members[i].getName())) {
						return false;
					}
					break;
				case GroupMember.TYPE_GROUP:
					final UserGroup group = (UserGroup) member;
					if (!group.isMemberOfGroup((UserGroup) members[i])) {
						return false;
					}
					break;
				}
			}
		}
		return true;
	}

	private boolean isMember(final GroupMember member) {
		final GroupMember[] members = this.getMembers();
		for (int i = 0; i < members.length; i++) {
			if (member.equals(members[i])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Remove a user from the Policy group
	 */
	public void removeUser(final User user) {
		// check to see if the user has been added
		if (hasBeenAdded(user)) {
			addedUsers.remove(user);
			return;
		} else if (!user.isNew()) {
			if (removedUsers == null) {
				removedUsers = new Vector<User>();
			}
			removedUsers.add(user);
		}
	}

	/**
	 * Add a User Group to the Policy Group
	 */
	public void addGroup(final UserGroup group) {
		// check to see if the group is already in the added list
		if (addedGroups != null && addedGroups.contains(group)) {
			return;
		}

		// check to see if the group is in the removed list
		if (hasBeenRemoved(group)) {
			removedGroups.remove(group);
			return;
		}

		// check to see if the group is already a member
		if (isMember(group)) {
			return;
		}

		// check to see if the group is a member of any required groups
		if (!validateRequiredMembers(group)) {
			throw new SecurityException(
					"Failed to add User to Group :\nThe user "
							+ group.getName() + " is not a member of the required Member(s) for this policy.");
		}

		final ValidationResult result = group.validate();
		if (!result.isEmpty() && result.hasErrors()) {
			throw new SecurityException("Failed to add User to Group :\n"
					+ result.getMessagesText());
		}

		if (removedGroups != null) {
			removedGroups.remove(group);
		}

		if (addedGroups == null) {
			addedGroups = new Vector<UserGroup>();
		}
		addedGroups.add(group);

	}

	public boolean isMemberOfGroup(final UserGroup group) {
		// role names are unique in the UserAdmin, so a group built on this policy's role is this policy
		if (osgiGroup != null && group.getOsgiGroup() != null && osgiGroup.getName().equals(group.getOsgiGroup().getName())) {
			return true;
		}
		boolean result = false;
		final UserGroup[] groups = group.getUserGroupMembers();
		for (int i = 0; i < groups.length; i++) {
			if (isMemberOfGroup(groups[i])) {
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * Get the UserGroup Members of the Policy
	 */
	public UserGroup[] getUserGroupMembers() {
		UserGroup[] groups = null;
		if (osgiGroup != null) {
			groups = AuthenticationManager.getInstance().getBasicGroupMembers(this);
		}

		final int sqlGroupCount = groups == null ? 0 : groups.length;
		final int addedGroupCount = (addedGroups == null ? 0 : addedGroups
				.size());

		final ArrayList<UserGroup> groupList = new ArrayList<UserGroup>(sqlGroupCount + addedGroupCount);

		// add all the stored members that do not exist in the removed list
		if (groups != null) {
			for (final UserGroup user : groups) {
				if (!hasBeenRemoved(user)) {
					groupList.add(user);
				}
			}
		}

		// add all the added members
		if (addedGroups != null) {
			groupList.addAll(addedGroups);
		}

		groups = groupList.toArray(new UserGroup[groupList.size()]);
		return groups;
	}

	/**
	 * Removes a User Group from the Policy
	 */
	public void removeGroup(final UserGroup group) {
		// check to see if the group has been added
		if (hasBeenAdded(group)) {
			addedGroups.remove(group);
			return;
		} else if (group.getId() >= 0) {
			if (removedGroups == null) {
				removedGroups = new Vector<UserGroup>();
			}
			removedGroups.add(group);
		}
	}

	/**
	 * Returns the OSGi Group for internal use in the AuthenticationManager
	 */
	Group getOsgiGroup() {
		return osgiGroup;
	}

	/**
	 * Writes or updates the Policy to the persistence layer
	 */
	public void write() throws SecurityException, ValidationException {
		// validate the Policy
		final ValidationResult result = getValidator().validate();

		// check if has errors
		if (result.hasErrors()) {
			throw new ValidationException(result);
		}

		// check that the policy has been created
		if (osgiGroup == null) {
			// create a new Role in the UserAdmin Model
			osgiGroup = AuthenticationManager.getInstance().createOsgiGroup(name);
			if (osgiGroup == null) {
				throw new SecurityException(String.format("Failed to Create Policy %s", name));
			} else {
				// set the new Policy's ID
				id = SQLUtils.fieldToLong(osgiGroup.getProperties().get("ID"));
			}
		}

		// set the group's properties
		final Dictionary props = osgiGroup.getProperties();
		// the ID was read from the OSGi Group when it was created
		props.put("ID", Long.toString(id));
		props.put("NAME", name);
		if (description != null) {
			props.put("DESCRIPTION", description);
		} else {
			props.remove("DESCRIPTION");
		}
		props.put("SUBTYPE", Integer.toString(1));

		// Write any new members
		if (addedUsers != null) {
			for (final User user : addedUsers) {
				if (!user.isSystemUser()) {
					user.write();
				}
				osgiGroup.addMember(user.getOsgiUser());
			}
		}

		// remove any members that have been removed from the group
		if (removedUsers != null) {
			for (final User user : removedUsers) {
				if (user.getOsgiUser() != null) {
					osgiGroup.removeMember(user.getOsgiUser());
				}
			}
		}

		// Write any new groups
		if (addedGroups != null) {
			for (final UserGroup group : addedGroups) {
				group.write();
				osgiGroup.addMember(group.getOsgiGroup());
			}
		}

		// remove any groups that have been removed from the group
		if (removedGroups != null) {
			for (final UserGroup group : removedGroups) {
				if (group.getOsgiGroup() != null) {
					osgiGroup.removeMember(group.getOsgiGroup());
				}
			}
		}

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
	}

	/**
	 * Returns a list of all the Policies in the Persistence layer
	 */
	public static Policy[] getAllPolicies() {
		return AuthenticationManager.getInstance().getAllPolicies();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;

		// the name only contributes while the policy has no persisted id
		if (id < 0 && name != null) {
			result += name.hashCode();
		}
		result += prime * result + (int) (id ^ (id >>> 32));
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final Policy other = (Policy) obj;
		if (id != other.id) {
			return false;
		}
		if (id < 0) {
			if (name == null) {
				if (other.name != null) {
					return false;
				}
			} else if (!name.equals(other.name)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Get all the members that are in the Policy Group
	 */
	public GroupMember[] getMembers() {
		GroupMember[] members = null;
		if (osgiGroup != null) {
			members = AuthenticationManager.getInstance().getBasicMembers(this);
		}

		final int sqlMemberCount = members == null ? 0 : members.length;
		final int addedUserCount = (addedUsers == null ? 0 : addedUsers.size());

		final ArrayList<GroupMember> groupList = new ArrayList<GroupMember>(sqlMemberCount + addedUserCount);

		// add all the stored members that do not exist in the removed list
		if (members != null) {
			for (final GroupMember member : members) {
				if (!hasBeenRemoved(member)) {
					groupList.add(member);
				}
			}
		}

		// add all the added members
		if (addedUsers != null) {
			groupList.addAll(addedUsers);
		}

		// add all the added groups
		if (addedGroups != null) {
			groupList.addAll(addedGroups);
		}

		members = groupList.toArray(new GroupMember[groupList.size()]);
		return members;
	}

	private boolean hasBeenAdded(final GroupMember member) {
		return ((addedGroups != null && addedGroups.contains(member)) || 
				(addedUsers != null && addedUsers.contains(member)));
	}

	private boolean hasBeenRemoved(final GroupMember member) {
		return ((removedGroups != null && removedGroups.contains(member)) || 
				(removedUsers != null && removedUsers.contains(member)));
	}

	public static Policy createUserGroup() {
		return new Policy();
	}

	/**
	 * Create a new Instance of a Policy based on the current Policy.
	 */
	public Policy copy() {
		final Policy policy = Policy.createUserGroup();
		// only copy the basic data to this Policy
		policy.id = id;
		policy.description = description;
		policy.name = name;
		policy.osgiGroup = osgiGroup;
		return policy;
	}

	public static boolean deleteGroup(UserGroup group) {
		return AuthenticationManager.getInstance().removeGroup(group);
		
	}

}
