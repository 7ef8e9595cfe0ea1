package za.co.galdafen.common;

/**
 * Read-only access to a contact's phone, cell, email and fax values.
 */
public interface ContactDetails {
  public String getTel1();

  public String getTel2();

  public String getCellNumber();

  public String getEmail();

  public String getFaxNumber();

}
