/*
 * Holds a postal address made of two lines, a city and a post code. It records whether a setter
 * changed it and produces a one-line display form, a pipe-separated stored form and a validation
 * result. Every field starts as an empty string, so a new instance is empty. validate has a strict
 * mode and a lenient mode. The strict mode requires line1, city and a post code of at least four
 * characters. The lenient mode asks for a field only when another field is filled. line2 is never
 * validated.
 */
package za.co.galdafen.common;

import com.jgoodies.validation.ValidationResult;

import za.co.galdafen.utils.validation.EntityValidationSupport;
import za.co.galdafen.utils.validation.ValidationUtils;

public final class Address {
  private String line1 = "";
  private String line2 = "";
  private String city = "";
  private String postCode = "";

  protected boolean loaded = false;
  /**
   * Set by the setters. copy does not carry this flag over, so a copy starts out not dirty.
   */
  protected boolean dirty = false;

  public void write() {
  }

  public String getCity() {
    return city;
  }

  public String getPostCode() {
    return postCode;
  }

  public String getLine2() {
    return line2;
  }

  public String getLine1() {
    return line1;
  }

  public void setCity(String city) {
    // Only setCity compares against the current value. The other setters mark the address dirty
    // even when the value is unchanged.
    if (this.city != null)
      if (this.city.equals(city)) return; // unchanged, so not marked dirty

    dirty = true;
    this.city = city;
  }

  public void setPostCode(String postCode) {
    this.postCode = postCode;
    dirty = true;
  }

  public void setLine2(String line2) {
    dirty = true;
    this.line2 = line2;
  }

  public void setLine1(String line1) {
    dirty = true;
    this.line1 = line1;
  }


  public String toString() {
    StringBuffer buff = new StringBuffer(128);

    buff.append(getLine1());

    // An empty line2 adds no extra space. The final trim removes leading spaces. For example, an
    // empty line1 with city Durban and code 4001 gives "Durban 4001".
    if (line2 != null && line2.length() > 0) {
      buff.append(' ');
      buff.append(line2);
    }

    buff.append(' ');
    buff.append(city);
    buff.append(' ');
    buff.append(postCode);

    return buff.toString().trim();
  }

  public boolean isEmpty() {
    return (line1.length() == 0 && line2.length() == 0 && city.length() == 0 && postCode.length() == 0);
  }

  public Address copy() {
    final Address address = new Address();
    address.line1 = this.line1;
    address.line2 = this.line2;
    address.city = this.city;
    address.postCode = this.postCode;

    return address;
  }

  /**
   * Fields are always separated by three pipes, even when they are blank, so each keeps a fixed
   * position. For example, "1 Main Rd||Durban|4001". Only outer whitespace is trimmed.
   */
  public String writeToString() {
    final StringBuffer buf = new StringBuffer();
    buf.append(getLine1());
    buf.append('|');
    buf.append(line2);
    buf.append('|');
    buf.append(city);
    buf.append('|');
    buf.append(postCode);

    return buf.toString().trim();
  }

  public final boolean isDirty() {
    return dirty;
  }

  public ValidationResult validate(boolean validateOnly) {
    EntityValidationSupport support = new EntityValidationSupport(this, "address");

    if(validateOnly) {
      // every field must be filled
      if(ValidationUtils.isBlank(this.line1)) {
        support.addError("line1", "The <b>P.O.Box / Street</b> is empty");
      }

      if(ValidationUtils.isBlank(this.city)) {
        support.addError("city", "The <b>City</b> is empty");
      }

      if(ValidationUtils.isBlank(this.postCode)) {
        support.addError("postCode", "The <b>Post Code</b> is empty");
      } else if (this.postCode.length() < 4) {
        support.addError("postCode", "The <b>Post Code</b> is invalid");
      }
    } else {
      // fields are only required once any other field is filled
      if(ValidationUtils.isBlank(this.line1) && (!ValidationUtils.isBlank(this.city) || !ValidationUtils.isBlank(this.postCode))) {
        support.addError("line1", "The <b>P.O.Box / Street</b> is empty");
      }

      if(ValidationUtils.isBlank(this.city) && (!ValidationUtils.isBlank(this.line1) || !ValidationUtils.isBlank(this.postCode))) {
        support.addError("city", "The <b>City</b> is empty");
      }

      if(ValidationUtils.isBlank(this.postCode) && (!ValidationUtils.isBlank(this.line1) || !ValidationUtils.isBlank(this.city))) {
        support.addError("postCode", "The <b>Post Code</b> is empty");
      } else if (this.postCode.length() < 4  && (!ValidationUtils.isBlank(this.line1) || !ValidationUtils.isBlank(this.city)) ) {
        support.addError("postCode", "The <b>Post Code</b> is invalid");
      }
    }

    return support.getResult();
  }


}
