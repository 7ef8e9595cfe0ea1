/*
 * Holds the outgoing email configuration: sender details, message subject and body, SMTP server
 * and optional login. It also records whether any value has changed. Each setter compares the new
 * value with the stored one and sets the dirty flag only on a real change, so isDirty reports
 * edits rather than calls. Validation goes to a nested validator that getValidator creates on
 * first use; it reads this object's fields directly, so it checks the values current at the time
 * of the call. copy produces a separate instance with the same values, a clear dirty flag and no
 * validator yet.
 */
package za.co.galdafen.core.practice;

import com.jgoodies.validation.ValidationResult;
import com.jgoodies.validation.Validator;

import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.validation.EntityValidationSupport;
import za.co.galdafen.utils.validation.ValidationUtils;

public class EmailSettings
{
  private String displayName = null;
  private String subject = null;
  private String content = null;
  private String emailAddress = null;
  private String outgoingMailServer = null;
  private String userName = null;
  private String password = null;
  private boolean authenticationRequired = false;
  /**
   * Set by any setter whose value differs from the stored one; nothing in this class resets it,
   * and copy leaves it false on the new instance.
   */
  private boolean dirty = false;

  /**
   * Checks the settings it was built with. An address is optional but must be well formed when
   * present, and the SMTP server is always required. User name and password are required only
   * while authentication is switched on.
   */
  private static final class EmailSettingsValidator implements Validator
  {
    private EmailSettings settings = null;

    public EmailSettingsValidator(EmailSettings settings)
    {
      this.settings = settings;
    }

    /**
     * The target argument is ignored; the result always comes from the settings passed to the
     * constructor.
     */
    public ValidationResult validate(Object target) { return validate(); } // Validator 2.x entry
    public ValidationResult validate()
    {
      EntityValidationSupport support = new EntityValidationSupport(settings, "EmailSettings");

      // Blank addresses skip the format check, so an empty field produces no error.
      if (!ValidationUtils.isBlank(settings.emailAddress))
      {
        if (!ValidationUtils.isValidEmailAddress(settings.emailAddress))
          support.addError("Email Address", "Invalid Email Address");
      }

      if (ValidationUtils.isBlank(settings.outgoingMailServer))
        support.addError("SMTP Server", "SMTP Server is a mandatory field");
      
      // With authentication off, blank credentials are accepted; with it on, both fields are
      // checked and both errors can appear in one result.
      if(settings.authenticationRequired)
      {
        if(ValidationUtils.isBlank(settings.password))
          support.addError("Password", "Password is a mandatory field");
        
        if(ValidationUtils.isBlank(settings.userName))
          support.addError("User", "User is a mandatory field");
      }

      return support.getResult();
    }

  }
  private EmailSettingsValidator validator = null;

  /**
   * @return the displayName
   */
  public String getDisplayName()
  {
    return displayName;
  }

  /**
   * @param displayName the displayName to set
   */
  public void setDisplayName(String displayName)
  {
    // Utils.equals decides whether the value really changed, so assigning an equal value leaves
    // the dirty flag as it was.
    if (Utils.equals(this.displayName, displayName))
      return;
    this.displayName = displayName;
    dirty = true;
  }

  /**
   * @return the emailAddress
   */
  public String getEmailAddress()
  {
    return emailAddress;
  }

  /**
   * @param emailAddress the emailAddress to set
   */
  public void setEmailAddress(String emailAddress)
  {
    if (Utils.equals(this.emailAddress, emailAddress))
      return;
    this.emailAddress = emailAddress;
    dirty = true;
  }

  /**
   * @return the content
   */
  public String getContent()
  {
    return content;
  }

  /**
   * @param content the content to set
   */
  public void setContent(String content)
  {
    if (Utils.equals(this.content, content))
      return;
    this.content = content;
    dirty = true;
  }

  /**
   * @return the outgoingMailServer
   */
  public String getOutgoingMailServer()
  {
    return outgoingMailServer;
  }

  /**
   * @param outgoingMailServer the outgoingMailServer to set
   */
  public void setOutgoingMailServer(String outgoingMailServer)
  {
    if (Utils.equals(this.outgoingMailServer, outgoingMailServer))
      return;
    this.outgoingMailServer = outgoingMailServer;
    dirty = true;
  }

  /**
   * @return the password
   */
  public String getPassword()
  {
    return password;
  }

  /**
   * @param password the password to set
   */
  public void setPassword(String password)
  {
    if (Utils.equals(this.password, password))
      return;
    this.password = password;
    dirty = true;
  }

  /**
   * @return the authenticationRequired
   */
  public boolean isAuthenticationRequired()
  {
    return authenticationRequired;
  }

  /**
   * @param authenticationRequired the authenticationRequired to set
   */
  public void setAuthenticationRequired(boolean authenticationRequired)
  {
    // The booleans are boxed so the same Utils.equals comparison used by the string setters
    // applies here.
    if (Utils.equals(Boolean.valueOf(this.authenticationRequired), Boolean.valueOf(authenticationRequired)))
      return;
    this.authenticationRequired = authenticationRequired;
    dirty = true;
  }

  /**
   * @return the subject
   */
  public String getSubject()
  {
    return subject;
  }

  /**
   * @param subject the subject to set
   */
  public void setSubject(String subject)
  {
    if (Utils.equals(this.subject, subject))
      return;
    this.subject = subject;
    dirty = true;
  }

  /**
   * Copies every value field but neither dirty nor validator, so the copy reports isDirty false
   * and builds its own validator bound to itself instead of sharing the original's.
   */
  public EmailSettings copy()
  {
    EmailSettings settings = new EmailSettings();
    settings.content = this.content;
    settings.displayName = this.displayName;
    settings.emailAddress = this.emailAddress;
    settings.outgoingMailServer = this.outgoingMailServer;
    settings.password = this.password;
    settings.authenticationRequired = this.authenticationRequired;
    settings.subject = this.subject;
    settings.userName = this.userName;
    return settings;
  }

  public ValidationResult validate()
  {
    return getValidator().validate();
  }

  /**
   * Created once and cached; reuse stays correct after later setter calls because the validator
   * reads the fields at validation time.
   */
  public EmailSettingsValidator getValidator()
  {
    if (validator == null)
      validator = new EmailSettingsValidator(this);
    return validator;
  }

  /**
   * @return the userName
   */
  public String getUserName()
  {
    return userName;
  }

  /**
   * @param userName the userName to set
   */
  public void setUserName(String userName)
  {
    if (Utils.equals(this.userName, userName))
      return;
    this.userName = userName;
    dirty = true;
  }

  public boolean isDirty()
  {
    return dirty;
  }
}
