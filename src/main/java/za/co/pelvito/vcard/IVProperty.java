/*
 * Contract for one vCard property: a name, a set of parameter types, one or more values, and
 * matching against a name plus types.
 */
package za.co.pelvito.vcard;

import java.util.List;
import java.util.Set;

public interface IVProperty {

    String getName();

    Set<String> getTypes();

    void setTypes(Set<String> types);

    void setTypes(String... types);

    String getValue();

    void setValue(String sValue);

    List<String> getValues();

    void setValues(List<String> values);

    void setValues(String... values);

    boolean match(String name, String... types);

    boolean match(String name, Set<String> types);

}
