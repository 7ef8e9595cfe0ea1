package za.co.pelvito.vcard;

import java.util.List;

/**
 * Reading callback interface for VCardParser
 */
public interface VBuilder {

    /**
     * Called once before parsing starts, with end called once after it finishes.
     */
    public void start();

    public void end();
    
    // At the beginning of every vCard entry
    public void startRecord(String type);

    // At the end of every vCard entry.
    public void endRecord();

    /**
     * The group, name, parameter and value callbacks for one property all fall between
     * startProperty and endProperty.
     */
    public void startProperty();

    public void endProperty();

    // Must not be null.
    public void propertyGroup(String group);

    // Must not be null.
    public void propertyName(String name);

    // Must not be null.
    public void propertyParamType(String type);

    // Must not be null.
    public void propertyParamValue(String value);

    // Values may be empty but must not be null.
    public void propertyValues(List<String> valueList);

}
