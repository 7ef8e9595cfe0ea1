/*
 * Wraps the OSGi UserAdmin service behind a lazily created singleton and turns its raw roles into
 * the program's User, UserGroup and Policy objects. start must run before any lookup, because
 * every query goes through getUserAdmin, which reads the service from the tracker that start
 * opens. Logon hashes a password with MD5 and checks it either against the stored PASSWORD
 * credential or, for the system admin, against the hash of a generated admin code; the outcome is
 * kept as the logged-in user. Groups and policies are told apart by a SUBTYPE property, and
 * UserGroup wrappers are cached by role name so that repeated lookups reuse one object.
 */
package za.co.galdafen.security;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.logging.Logger;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.service.useradmin.Authorization;
import org.osgi.service.useradmin.Group;
import org.osgi.service.useradmin.Role;
import org.osgi.service.useradmin.UserAdmin;
import org.osgi.util.tracker.ServiceTracker;

import za.co.galdafen.utils.Encryptor;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;

public class AuthenticationManager {
	private static final Logger LOG = Logger.getLogger(AuthenticationManager.class.getName());
	/**
	 * UserGroup wrappers keyed by role name, filled by the group lookup methods; entries are
	 * dropped only by removeGroup and removeFromCache, so a wrapper is reused for as long as its
	 * name stays in the map.
	 */
	private HashMap<String, UserGroup> groupCache = new HashMap<String, UserGroup>();
	/**
	 * Created on the first getInstance call; the synchronized getter stops two threads from each
	 * creating an instance.
	 */
	private static AuthenticationManager instance = null;
	private BundleContext context;
	/**
	 * Stays null until start runs, so a lookup made before start fails with a NullPointerException
	 * inside getUserAdmin rather than the SecurityException.
	 */
	private ServiceTracker userAdminTracker = null;
	/**
	 * Wrapper for the predefined user.anyone role, fetched once by getUserAnyone and then reused.
	 */
	private User anyone;
	/**
	 * Set by every byte-hash logon, to null when the attempt fails, and cleared by logout; this
	 * single field holds only one logged-in user per instance.
	 */
	private User loggedInUser = null;

	private AuthenticationManager() {

	}

	public static synchronized AuthenticationManager getInstance() {
		if (instance == null) {
			instance = new AuthenticationManager();
		}
		return instance;
	}

	/**
	 * Keeps the context and opens a tracker for the UserAdmin service with no customizer; the
	 * tracker then follows that service as it comes and goes.
	 */
	public void start(final BundleContext context) {
		LOG.info("Starting the Authentication Manager");
		this.context = context;
		userAdminTracker = new ServiceTracker(context, UserAdmin.class.getName(), null);
		userAdminTracker.open();
	}

	/**
	 * Closes the tracker but keeps the reference, so later lookups find no service and throw
	 * SecurityException.
	 */
	public void stop(final BundleContext context) {
		LOG.info("Stopping the Authentication Manager");
		if (userAdminTracker != null) {
			userAdminTracker.close();
		}
	}

	/**
	 * Matches the role whose NAME property equals the given value and returns null when no role is
	 * found.
	 */
	public User getUser(final String uuid) {
		final org.osgi.service.useradmin.User user = getOsgiUser(uuid);
		return user == null ? null : new User(user);
	}

	private org.osgi.service.useradmin.User getOsgiUser(final String uuid) {
		return getUserAdmin().getUser("NAME", uuid);
	}

	/**
	 * Every UserAdmin access passes through here, so a missing service shows up as a
	 * SecurityException and not as a null dereference further on.
	 */
	private UserAdmin getUserAdmin() {
		final UserAdmin userAdmin = (UserAdmin) userAdminTracker.getService();
		if (userAdmin == null) {
			throw new SecurityException("The User Administration Service is not running");
		}
		return userAdmin;
	}

	/**
	 * Returns the user whose NAME property is SYSTEM, or null when there is none.
	 */
	public User getSystemUser() {
		User loginUser = null;
		final org.osgi.service.useradmin.User user = getInstance().getOsgiUser("SYSTEM");
		if (user != null) {
			loginUser = new User(user);
		}
		return loginUser;
	}

	/**
	 * Turns the characters into bytes, hashes them with MD5 and hands the hash to the byte
	 * overload; if MD5 is unavailable, a SecurityException is thrown and no logon is attempted.
	 */
	public User logon(final String userId, final char[] password) {
		User loginUser = null;
		byte[] passwordHash = null;
		try {
			passwordHash = Encryptor.hashBytes(Utils.toByteArray(password), "MD5");
		} catch (final NoSuchAlgorithmException nsae) {
			throw new SecurityException("Failed to validate the UserName and Password", nsae);
		}
		return logon(userId, passwordHash);
	}

	/**
	 * Takes one of two paths: a user named admin (in any case) with SYSTEM set to "true" must
	 * present the MD5 hash of Utils.generateAdminCode(), and any other user is checked against the
	 * stored PASSWORD credential. The result goes into loggedInUser either way, so a failed
	 * attempt also clears the previous logged-in user.
	 */
	public User logon(final String userId, final byte[] passwordHash) {
		User loginUser = null;
		final org.osgi.service.useradmin.User user = getInstance().getOsgiUser(userId);
		if (user != null) {
			// the system admin user logs on with the generated admin code
			if (user.getName().equalsIgnoreCase("admin")
					&& Boolean.valueOf((String) user.getProperties().get("SYSTEM"))) {
				try {
					final byte[] adminCode = Encryptor.hashBytes(
							Utils.toByteArray(Utils.generateAdminCode().toCharArray()), "MD5");
					if (Arrays.equals(adminCode, passwordHash)) {
						loginUser = new User(user);
					}
				} catch (final NoSuchAlgorithmException e) {
					LogUtils.logException(e);
				}
			} else {
				if (user.hasCredential("PASSWORD", passwordHash)) {
					loginUser = new User(user);
					// HAS_LOGGED_ON is written only on password logons, never on the admin-code
					// path.
					user.getProperties().put("HAS_LOGGED_ON", Boolean.toString(true));
				}
			}

		}
		loggedInUser = loginUser;
		return loginUser;
	}

	/**
	 * Matches the ID property as decimal text; for example, id 42 is looked up as "42".
	 */
	User getUser(final long id) {
		User user = null;
		final org.osgi.service.useradmin.User osgiUser = getUserAdmin().getUser(
				"ID", Long.toString(id));
		if (osgiUser != null) {
			user = new User(osgiUser);
		}
		return user;
	}

	/**
	 * UserAdmin.createRole returns null when a role with this name already exists, so callers must
	 * check the result; Policy.write does this and throws.
	 */
	org.osgi.service.useradmin.User createOsgiUser(final String userName) {
		org.osgi.service.useradmin.User user = null;
		user = (org.osgi.service.useradmin.User) getUserAdmin().createRole(userName, Role.USER);
		return user;
	}

	Group createOsgiGroup(final String groupName) {
		Group group = null;
		group = (Group) getUserAdmin().createRole(groupName, Role.GROUP);
		return group;
	}

	/**
	 * Returns false when the user has no OSGi user or authorization; otherwise it leaves the check
	 * to the user's Authorization.
	 */
	public boolean hasRole(final User user, final String roleId) {
		boolean hasRole = false;
		if (user.getOsgiUser() != null && user.getAuthorization() != null) {
			hasRole = user.getAuthorization().hasRole(roleId);
		}
		return hasRole;
	}

	Authorization getAuthorisation(final org.osgi.service.useradmin.User loginUser) {
		return getUserAdmin().getAuthorization(loginUser);
	}

	/**
	 * Returns an empty array, never null, when nothing matches; each match is cast to an OSGi
	 * User, and a malformed filter is rethrown as SecurityException.
	 */
	public User[] getAllUsers() {
		User[] allUsers = null;
		try {
			final Role[] users = getUserAdmin().getRoles("(TYPE=1)");
			if (users != null) {
				allUsers = new User[users.length];
				for (int i = 0; i < users.length; i++) {
					allUsers[i] = new User((org.osgi.service.useradmin.User) users[i]);
				}
			} else {
				allUsers = new User[0];
			}
		} catch (final InvalidSyntaxException e) {
			throw new SecurityException(e);
		}
		return allUsers;
	}

	/**
	 * Picks groups with SUBTYPE 0, while getAllPolicies picks SUBTYPE 1, so groups and policies
	 * come back as separate sets; wrappers already in groupCache are reused.
	 */
	UserGroup[] getAllGroups() {
		UserGroup[] allGroups = null;
		try {
			final Role[] groups = getUserAdmin().getRoles("(&(TYPE=2)(SUBTYPE=0))");
			if (groups != null) {
				allGroups = new UserGroup[groups.length];
				for (int i = 0; i < allGroups.length; i++) {
					allGroups[i] = groupCache.get(groups[i].getName());
					if (allGroups[i] == null) {
						allGroups[i] = new UserGroup((Group) groups[i]);
						groupCache.put(allGroups[i].getName(), allGroups[i]);
					}
				}
			} else {
				allGroups = new UserGroup[0];
			}
		} catch (final InvalidSyntaxException e) {
			throw new SecurityException(e);
		}
		return allGroups;
	}

	/**
	 * Returns null when the OSGi group reports no basic members; otherwise it returns only the
	 * members of group type and leaves out users.
	 */
	public UserGroup[] getBasicGroupMembers(final UserGroup group) {
		UserGroup[] members;
		final Role[] rawMembers = group.getOsgiGroup().getMembers();
		if (rawMembers == null) {
			return null;
		}
		final ArrayList<UserGroup> groupList = new ArrayList<UserGroup>(rawMembers.length);
		for (int i = 0; i < rawMembers.length; i++) {
			if (rawMembers[i].getType() == Role.GROUP) {
				UserGroup userGroup = groupCache.get(rawMembers[i].getName());
				if (userGroup == null) {
					userGroup = new UserGroup((Group) rawMembers[i]);
					groupCache.put(userGroup.getName(), userGroup);
				}
				groupList.add(userGroup);
			}
		}
		members = groupList.toArray(new UserGroup[groupList.size()]);
		return members;
	}

	/**
	 * Does the same as getBasicGroupMembers, but for the group's required members.
	 */
	public UserGroup[] getRequiredGroupMembers(final UserGroup group) {
		UserGroup[] members;
		final Role[] rawMembers = group.getOsgiGroup().getRequiredMembers();
		if (rawMembers == null) {
			return null;
		}
		final ArrayList<UserGroup> groupList = new ArrayList<UserGroup>(rawMembers.length);
		for (int i = 0; i < rawMembers.length; i++) {
			if (rawMembers[i].getType() == Role.GROUP) {
				UserGroup userGroup = groupCache.get(rawMembers[i].getName());
				if (userGroup == null) {
					userGroup = new UserGroup((Group) rawMembers[i]);
					groupCache.put(userGroup.getName(), userGroup);
				}
				groupList.add(userGroup);
			}
		}
		members = groupList.toArray(new UserGroup[groupList.size()]);
		return members;
	}

	/**
	 * Users are not cached, so removing the role is all that is needed.
	 */
	public boolean removeUser(final User user) {
		return getUserAdmin().removeRole(user.getName());
	}

	/**
	 * The cache entry is dropped first, so a later lookup by the same name builds a new wrapper
	 * instead of returning the deleted one.
	 */
	public boolean removeGroup(final UserGroup group) {
		groupCache.remove(group.getName());
		return getUserAdmin().removeRole(group.getName());
	}

	/**
	 * Returns only the user-type members, each wrapped anew on every call.
	 */
	User[] getBasicUserMembers(final UserGroup group) {
		User[] members;
		final Role[] rawMembers = group.getOsgiGroup().getMembers();
		if (rawMembers == null) {
			return null;
		}
		final ArrayList<User> groupList = new ArrayList<User>(rawMembers.length);
		for (int i = 0; i < rawMembers.length; i++) {
			if (rawMembers[i].getType() == Role.USER) {
				groupList.add(new User((org.osgi.service.useradmin.User) rawMembers[i]));
			}
		}
		members = groupList.toArray(new User[groupList.size()]);
		return members;
	}

	/**
	 * Returns users and groups in the order the OSGi group gives them; members of any other role
	 * type are left out.
	 */
	GroupMember[] getBasicMembers(final UserGroup group) {
		GroupMember[] members;
		final Role[] rawMembers = group.getOsgiGroup().getMembers();
		if (rawMembers == null) {
			return null;
		}

		final ArrayList<GroupMember> groupList = new ArrayList<GroupMember>(rawMembers.length);
		for (int i = 0; i < rawMembers.length; i++) {
			if (rawMembers[i].getType() == Role.USER) {
				groupList.add(new User((org.osgi.service.useradmin.User) rawMembers[i]));
			} else if (rawMembers[i].getType() == Role.GROUP) {
				UserGroup userGroup = groupCache.get(rawMembers[i].getName());
				if (userGroup == null) {
					userGroup = new UserGroup((Group) rawMembers[i]);
					groupCache.put(userGroup.getName(), userGroup);
				}
				groupList.add(userGroup);
			}
		}
		members = groupList.toArray(new GroupMember[groupList.size()]);
		return members;
	}

	/**
	 * Scans every group from getAllGroups and keeps those that list the user directly, so policies
	 * and nested membership are not counted; it returns null when the user has no OSGi user.
	 */
	public UserGroup[] getParents(final User user) {
		UserGroup[] groups = null;
		if (user.getOsgiUser() != null) {
			final ArrayList<UserGroup> parents = new ArrayList<UserGroup>();
			final UserGroup[] allGroups = getAllGroups();
			for (int i = 0; i < allGroups.length; i++) {
				if (isDirectMemberOfGroup(user, allGroups[i])) {
					parents.add(allGroups[i]);
				}
			}
			groups = parents.toArray(new UserGroup[parents.size()]);
		}
		return groups;
	}

	/**
	 * Compares with equals, so whether a user is found depends on how User and UserGroup define
	 * equality.
	 */
	private boolean isDirectMemberOfGroup(final User user, final UserGroup group) {
		boolean isMember = false;
		final GroupMember[] members = group.getMembers();
		for (int i = 0; i < members.length; i++) {
			if (members[i].equals(user)) {
				isMember = true;
				break;
			}
		}
		return isMember;

	}

	/**
	 * Builds the list as all users, then all groups, then the user.anyone role appended last.
	 */
	public GroupMember[] getAllGroupMembers() {
		GroupMember[] allUsers = null;
		final ArrayList<GroupMember> allMembers = new ArrayList<GroupMember>();
		final User[] users = getAllUsers();
		final UserGroup[] groups = getAllGroups();

		for (int i = 0; i < users.length; i++) {
			allMembers.add(users[i]);
		}

		for (int i = 0; i < groups.length; i++) {
			allMembers.add(groups[i]);
		}

		allMembers.add(getUserAnyone());

		if (allMembers.size() > 0) {
			allUsers = allMembers.toArray(new GroupMember[allMembers.size()]);
		}
		return allUsers;
	}

	/**
	 * Fetches the user.anyone role on the first call and casts it to an OSGi User; later calls
	 * return the same wrapper.
	 */
	private User getUserAnyone() {
		if (anyone == null) {
			final Role role = getUserAdmin().getRole("user.anyone");
			anyone = new User((org.osgi.service.useradmin.User) role);
		}
		return anyone;
	}

	/**
	 * Drops one wrapper so that the next lookup by that name builds a new one from the OSGi group.
	 */
	void removeFromCache(final UserGroup group) {
		groupCache.remove(group.getName());
	}

	/**
	 * Uses the same filtering and caching as the UserGroup overload, but reads the members of the
	 * policy's backing group.
	 */
	UserGroup[] getBasicGroupMembers(final Policy policy) {
		UserGroup[] members;
		final Role[] rawMembers = policy.getOsgiGroup().getMembers();
		if (rawMembers == null) {
			return null;
		}
		final ArrayList<UserGroup> groupList = new ArrayList<UserGroup>(rawMembers.length);
		for (int i = 0; i < rawMembers.length; i++) {
			if (rawMembers[i].getType() == Role.GROUP) {
				UserGroup userGroup = groupCache.get(rawMembers[i].getName());
				if (userGroup == null) {
					userGroup = new UserGroup((Group) rawMembers[i]);
					groupCache.put(userGroup.getName(), userGroup);
				}
				groupList.add(userGroup);
			}
		}
		members = groupList.toArray(new UserGroup[groupList.size()]);
		return members;
	}

	/**
	 * Policies with SUBTYPE 1 are wrapped anew on each call; unlike groups, they are not cached.
	 */
	Policy[] getAllPolicies() {
		Policy[] allPolicies = null;
		try {
			final Role[] roles = getUserAdmin().getRoles("(&(TYPE=2)(SUBTYPE=1))");
			if (roles == null) {
				// return an array of Policy with 0 entries
				allPolicies = new Policy[0];
			} else {
				allPolicies = new Policy[roles.length];
				for (int i = 0; i < roles.length; i++) {
					allPolicies[i] = new Policy((Group) roles[i]);
				}
			}
		} catch (final InvalidSyntaxException e) {
			throw new SecurityException(e);
		}
		return allPolicies;
	}

	User[] getBasicUserMembers(final Policy policy) {
		User[] members;
		final Role[] rawMembers = policy.getOsgiGroup().getMembers();
		if (rawMembers == null) {
			return null;
		}
		final ArrayList<User> groupList = new ArrayList<User>(rawMembers.length);
		for (int i = 0; i < rawMembers.length; i++) {
			if (rawMembers[i].getType() == Role.USER) {
				groupList.add(new User((org.osgi.service.useradmin.User) rawMembers[i]));
			}
		}
		members = groupList.toArray(new User[groupList.size()]);
		return members;
	}

	GroupMember[] getBasicMembers(final Policy policy) {
		GroupMember[] members;
		final Role[] rawMembers = policy.getOsgiGroup().getMembers();
		if (rawMembers == null) {
			return null;
		}

		final ArrayList<GroupMember> groupList = new ArrayList<GroupMember>(rawMembers.length);
		for (int i = 0; i < rawMembers.length; i++) {
			if (rawMembers[i].getType() == Role.USER) {
				groupList.add(new User((org.osgi.service.useradmin.User) rawMembers[i]));
			} else if (rawMembers[i].getType() == Role.GROUP) {
				UserGroup userGroup = groupCache.get(rawMembers[i].getName());
				if (userGroup == null) {
					userGroup = new UserGroup((Group) rawMembers[i]);
					groupCache.put(userGroup.getName(), userGroup);
				}
				groupList.add(userGroup);
			}
		}
		members = groupList.toArray(new GroupMember[groupList.size()]);
		return members;
	}

	/**
	 * Policy.validateRequiredMembers checks a new member against every entry returned here; it
	 * returns null when the backing group has no required members.
	 */
	public GroupMember[] getRequiredMembers(final Policy policy) {
		GroupMember[] members;
		final Role[] rawMembers = policy.getOsgiGroup().getRequiredMembers();
		if (rawMembers == null) {
			return null;
		}

		final ArrayList<GroupMember> groupList = new ArrayList<GroupMember>(rawMembers.length);
		for (int i = 0; i < rawMembers.length; i++) {
			if (rawMembers[i].getType() == Role.USER) {
				groupList.add(new User((org.osgi.service.useradmin.User) rawMembers[i]));
			} else if (rawMembers[i].getType() == Role.GROUP) {
				UserGroup userGroup = groupCache.get(rawMembers[i].getName());
				if (userGroup == null) {
					userGroup = new UserGroup((Group) rawMembers[i]);
					groupCache.put(userGroup.getName(), userGroup);
				}
				groupList.add(userGroup);
			}
		}
		members = groupList.toArray(new GroupMember[groupList.size()]);
		return members;

	}

	/**
	 * Returns whoever the last logon set, or null after a failed logon or logout.
	 */
	public User getLoggedInUser() {
		return loggedInUser;
	}

	public void logout() {
		loggedInUser = null;

	}

}
