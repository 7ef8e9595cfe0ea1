/*
 * Contract for a vCard. It gives access to the underlying VNode and to text encoding, either of
 * the whole card or of each property, optionally for a given version. It has getters and setters
 * for address, telephone and email fields, and generic property lookup, replacement, addition and
 * removal keyed by property name and a set of parameter types. Each Set-based method has a varargs
 * overload.
 */
package za.co.pelvito.vcard;

import java.util.List;
import java.util.Set;

public interface IVCard {

    VNode getVCardNode();

    String getEncodedVCard();

    /**
     * Takes a version constant such as VCard.VERSION_VCARD30_INT.
     */
    String getEncodedVCard(int version);

    List<String> getEncodedProperties();

    List<String> getEncodedProperties(int version);

    int getVersion();

    String getEncoding();

    String getAdrHome();

    void setAdrHome(String value);

    String getAdrWork();

    void setAdrWork(String value);

    String getAdrPostal();

    void setAdrPostal(String value);

    String getTelFax();

    void setTelFax(String value);
    
    String getTelCell();

    void setTelCell(String value);

    String getTelHome();

    void setTelHome(String value);

    String getTelWork();

    void setTelWork(String value);
    
    String getEMail();

    void setEmail(String value);

    IVProperty getProperty(String prop, Set<String> paramTypes);

    /**
     * Varargs form of the Set-based lookup above.
     */
    IVProperty getProperty(String prop, String... paramTypes);

    IVProperty setProperty(String prop, Set<String> paramTypes, String paramValue, List<String> values);

    List<IVProperty> getProperties(String prop, Set<String> paramTypes);

    List<IVProperty> getProperties(String prop, String... paramTypes);

    IVProperty addProperty(String prop, Set<String> paramTypes, String paramValue, List<String> values);

    List<IVProperty> addProperties(IVProperty... properties);

    List<IVProperty> addProperties(List<IVProperty> properties);

    void removeProperties(IVProperty... properties);

    void removeProperties(List<IVProperty> properties);

}
