package za.co.galdafen.security;

import com.jgoodies.validation.ValidationResult;
import com.jgoodies.validation.Validator;

import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.Dictionary;

import org.osgi.service.useradmin.Authorization;

import za.co.galdafen.core.preferences.Preferences;
import za.co.galdafen.core.preferences.PreferencesService;
import za.co.galdafen.utils.Encryptor;
import za.co.galdafen.utils.SQLUtils;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.validation.EntityValidationSupport;
import za.co.galdafen.utils.validation.ValidationException;
import za.co.galdafen.utils.validation.ValidationUtils;

/**
 * Wraps an OSGi User role. Fields are read from its properties at construction and written back
 * only by write().
 */
public class User implements GroupMember {

	/**
	 * Long.MIN_VALUE means never persisted (see isNew).
	 */
	private long id = Long.MIN_VALUE;
	private String name = null;
	private String fullName = null;
	private String language  = null;
	private boolean active = true;
	private boolean systemUser = false;
	private boolean hasLoggedOn = false;
	private String uuid = null;
	private byte[] pwdBytes = null;
	private byte[] pwdConfirmBytes = null;
	private org.osgi.service.useradmin.User osgiUser = null;
	private Authorization authorisation = null;
	private UserValidator validator = null;
	
	private User() {
		super();
	}
	
	/**
	 * HAS_LOGGED_ON set on the role after this point is not reflected in this instance.
	 */
	protected User(org.osgi.service.useradmin.User u) {
		osgiUser = u;
		id = SQLUtils.fieldToLong(u.getProperties().get("ID"));
		name = (String) u.getProperties().get("NAME");
		fullName = (String)u.getProperties().get("FULLNAME");
		active = SQLUtils.fieldToBoolean(u.getProperties().get("ACTIVE"));
		language = SQLUtils.fieldToString(u.getProperties().get("LANGUAGE"));
		hasLoggedOn = SQLUtils.fieldToBoolean(u.getProperties().get("HAS_LOGGED_ON"));
		uuid = SQLUtils.fieldToString(u.getProperties().get("UUID"));
		systemUser = SQLUtils.fieldToBoolean(u.getProperties().get("SYSTEM"));
	}
	
	public static final User createUser() {
		return new User();
	}

	/**
	 * @return the full name
	 */
	@Override
	public String getFullName() {
		return fullName;
	}

	/**
	 * @param name the full name to set
	 */
	public void setFullName(String name) {
		this.fullName = name;
	}

	/**
	 * @return the userid
	 */
	@Override
	public String getName() {
		return name;
	}
	
	public String getDisplayName() {
		// A null, empty or whitespace-only full name falls back to the login name.
		if (fullName == null || fullName.trim().length() < 1) {
			return name;
		}
		return fullName;
	}

	/**
	 * @param userid the userid to set
	 */
	public void setName(String userid) {
		this.name = userid;
	}


	/**
	 * @param active the active to set
	 */
	public void setActive(boolean active) {
		this.active = active;
	}

	/**
	 * @return the active
	 */
	public boolean isActive() {
		return active;
	}

	/**
	 * @return the hasLoggedOn
	 */
	public boolean hasLoggedOn() {
		return hasLoggedOn;
	}

	/**
	 * @param hasLoggedOn the hasLoggedOn to set
	 */
	public void setHasLoggedOn(boolean hasLoggedOn) {
		this.hasLoggedOn = hasLoggedOn;
	}

	/**
	 * @return the language
	 */
	public String getLanguage() {
		return language;
	}

	/**
	 * @param language the language to set
	 */
	public void setLanguage(String language) {
		this.language = language;
	}
	
	/**
	 * @return the osgiUser
	 */
	org.osgi.service.useradmin.User getOsgiUser() {
		return osgiUser;
	}

	@Override
	public String getUUID() {
		return uuid == null ? null : uuid;
	}

	/**
	 * @param pwd the pwd to set
	 */
	public void setPassword(char[] pwd) throws SecurityException {
		try {
			// Only the MD5 hash is kept. The given char array is not stored by this class.
			this.pwdBytes = Encryptor.hashBytes(Utils.toByteArray(pwd), "MD5");
		} catch (NoSuchAlgorithmException nsae) {
			throw new SecurityException("Failed to set the Password for this user", 
					nsae);			
		}
	}

	/**
	 * @param pwdConfirm the pwdConfirm to set
	 */
	public void setConfirmPassword(char[] pwdConfirm) throws SecurityException {
		try {
			this.pwdConfirmBytes = Encryptor.hashBytes(Utils.toByteArray(pwdConfirm), "MD5");
		} catch (NoSuchAlgorithmException nsae) {
			throw new SecurityException("Failed to set the Confirmation Password for this user", 
					nsae);			
		}
	}
	
	/**
	 * Validates first. The role is created on first write under the login name, and a taken name
	 * gives a SecurityException.
	 */
	public void write() throws SecurityException, ValidationException {
		ValidationResult result = validate();
		if (result.hasErrors()) {
			throw new ValidationException(result); 
		}
		if (osgiUser == null) {
			osgiUser = AuthenticationManager.getInstance().createOsgiUser(name);
			if (osgiUser == null) {
				throw new SecurityException(String.format("Failed to Create user %s", name));
			} else {
				id = SQLUtils.fieldToLong(osgiUser.getProperties().get("ID"));
			}
		}
		// FULLNAME and LANGUAGE are removed when null, so the role holds no stale value.
		Dictionary p = osgiUser.getProperties();
		p.put("ID", Long.toString(id));
		p.put("NAME", name);
		if (fullName == null) {
			p.remove("FULLNAME");
		} else {
			p.put("FULLNAME", fullName);
		}
		p.put("ACTIVE", Boolean.toString(active));
		p.put("SUBTYPE", Integer.toString(0));
		if (language == null) {
			p.remove("LANGUAGE");
		} else {
			p.put("LANGUAGE", language);
		}
		p.put("HAS_LOGGED_ON", Boolean.toString(hasLoggedOn));
		// The credential is replaced only when a new password was set, so saving without one keeps
		// the old password.
		if (pwdBytes != null) {
			osgiUser.getCredentials().put("PASSWORD", pwdBytes);
		}
	}

	/**
	 * @return the authorisation
	 */
	Authorization getAuthorization() {
		// Fetched once. Later role changes are not seen by this instance.
		if (osgiUser != null) {
			if (authorisation == null) {
				authorisation = AuthenticationManager.getInstance().getAuthorisation(osgiUser);
			}
		}
		return authorisation;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// System and persisted users hash by id only. Example for id 7: 1 + (31*1 + 7) = 39.
		if ((systemUser == false) && (id < 0) && (name != null)) {
			result += name.hashCode();
		}
		result = result + (prime * result + (int) (id ^ (id >>> 32)));
		return result;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		} else if (o == null) {
			return false;
		} else if (this.getClass() != o.getClass()) {
			return false;
		}
		User obj = (User) o;
		if (id != obj.id) {
			return false;
		}
		
		// Unpersisted non-system users also need equal, non-null names. Only this object's
		// systemUser flag is consulted.
		if ((systemUser == false) && (id < 0) && ((name == null) || (name.equals(obj.name) == false))) {
			return false;
		}
		return true;
	}

	public ValidationResult validate() {
		return getValidator().validate();
	}

	public UserValidator getValidator() {
		if (validator == null) {
			validator = new UserValidator(this);
		}
		return validator;
	}
	
	public static User[] getAllUsers() {
		return AuthenticationManager.getInstance().getAllUsers();
	}
	
	public static boolean deleteUser(User u) {
		return AuthenticationManager.getInstance().removeUser(u);
	}

	@Override
	public String getDescription() {
		return getFullName();
	}

	@Override
	public int getMemberType() {
		// Policy.validateRequiredMembers switches on this value to decide whether to cast to User.
		return 0;
	}

	public UserGroup[] getParentGroups() {
		return AuthenticationManager.getInstance().getParents(this);
	}

	public User copy() {
		// Password hashes go into new arrays, so the copy's pending password is independent. The
		// role and cached authorisation are shared.
		User u = new User();
		u.id = id;
		u.name = this.name;
		u.active = this.active;
		u.language = this.language;
		u.hasLoggedOn = this.hasLoggedOn;
		u.fullName = this.fullName;
		u.authorisation = this.authorisation;
		u.osgiUser = this.osgiUser;
		if (pwdBytes != null) {
			u.pwdBytes = new byte[pwdBytes.length];
			for (int i = 0; i < pwdBytes.length; i++) {
				u.pwdBytes[i] = pwdBytes[i];
			}
		}
		if (pwdConfirmBytes != null) {
			u.pwdConfirmBytes = new byte[pwdConfirmBytes.length];
			for (int i = 0; i < pwdConfirmBytes.length; i++) {
				u.pwdConfirmBytes[i] = pwdConfirmBytes[i];
			}
		}
		return u;
	}
	
	public boolean isSystemUser() {
		return systemUser;		
	}

	public boolean isNew() {
		// Only Long.MIN_VALUE counts as new, while the validator requires a password for any
		// negative id.
		if (id == Long.MIN_VALUE) {
			return true;
		}
		return false;
	}
	
	public static User getSystemUser() {
		return AuthenticationManager.getInstance().getSystemUser();
	}
	
	/**
	 * Returns the root user Preferences for this specific user.
	 * @throws SQLException 
	 */
	public Preferences getPreferences() throws SQLException {
		return PreferencesService.getInstance().getUserRoot(getName());
	}
	
	public static final class UserValidator implements Validator {

		private User user = null;
		
		public UserValidator(User currentUser) {
			user = currentUser;
		}
		
		public ValidationResult validate(Object target) { return validate(); } // Validator 2.x entry
		public ValidationResult validate() {
			EntityValidationSupport supp = new EntityValidationSupport(user, "User");
			if (ValidationUtils.isBlank(user.name)) {
				supp.addError("Name", "Name is a mandatory field");
			}
			// A password is required only for users not yet persisted. Existing users can be saved
			// without retyping it.
			if ((user.id < 0) && (user.pwdBytes == null)) {
				supp.addError("Password", "Password must be set");
			}
			// Once a password is set, its confirmation must hash to the same bytes.
			if (user.pwdBytes != null) {
				if ((user.pwdConfirmBytes == null) || (confirmPasword() == false)) {
					supp.addError("Confirm Password", "Confirmed Password and User Password do not match");
				}
			}
			return supp.getResult();
		}
		
		private boolean confirmPasword() {
			// Both arrays are non-null here because validate() checks pwdConfirmBytes first.
			if (user.pwdBytes.length != user.pwdConfirmBytes.length) {
				return false;
			}
			for (int i = 0; i < user.pwdBytes.length; i++) {
				if (user.pwdBytes[i] != user.pwdConfirmBytes[i]) {
					return false;
				}
			}
			return true;			
		}
	}

	public boolean hasRole(String role) {
		return AuthenticationManager.getInstance().hasRole(this, role);
	}
	
	/**
	 * Returns the User instance corresponding to the currently logged in
	 * user, as reported by the AuthenticationManager.
	 * 
	 * @return the currently logged in User instance
	 * @deprecated Use the AuthenticationManager directly if you really
	 * 			   have to - but rather not
	 */
	@Deprecated
	public static User getCurrentUser() {
		return AuthenticationManager.getInstance().getLoggedInUser();
	}
	
	/**
	 * Determines if the user instance has an Administrator role assigned. This
	 * method delegates the call to {@code hasRole("Administrator")} and is 
	 * supplied for convenience.
	 * 
	 * @return {@code true} if the user is an Administrator and {@code false} if
	 * otherwise
	 * 
	 * @see #hasRole(String)
	 */
	public boolean isAdministrator() {
		return hasRole("Administrator");
	}
	
	/**
	 * Returns the user's id as stored in the backing OSGi user's properties.
	 * 
	 * @return the Id for this user
	 */
	public Long getId() {
		// Reads the role rather than the id field. Must only be called on a user that has a
		// backing role, otherwise osgiUser is null.
		return Long.valueOf((String) osgiUser.getProperties().get("ID"));
	}

	/**
	 * Returns the User instance for the user corresponding to the 
	 * Id of the user as persisted in the database
	 * 
	 * @param userId the database Id for the User
	 * 
	 * @return the instance requested
	 */
	public static User getUser(long userId) {
		return AuthenticationManager.getInstance().getUser(userId);
	}
}
