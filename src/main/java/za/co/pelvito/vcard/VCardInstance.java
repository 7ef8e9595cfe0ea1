/*
 * Stores a card on a Node as an array of vCard 2.1 property lines under one atom, and builds a new
 * VCard from that array on each read, so changes to a returned card are kept only through
 * setVCard.
 */
package za.co.pelvito.vcard;

import java.util.List;

import za.co.pelvito.Node;

public class VCardInstance extends Node {
  public static final String SET_CONTACT_METHOD = "za.co.pelvito.SET_CONTACT_METHOD";
  
  public IVCard getVCard() {
    return new VCard(((String[]) getValue(getFace().getAtom(VCardInstance.SET_CONTACT_METHOD))));
  }
  
  public void setVCard(IVCard vCard) {
    List<String> encodedVCardProperties = vCard.getEncodedProperties(VCard.VERSION_VCARD21_INT);
    for (String encodedProperty : encodedVCardProperties) {
      // Only the first VERSION line is removed; breaking right away also keeps the loop from
      // stepping on after the list has changed.
      if (encodedProperty.startsWith("VERSION")) {
        encodedVCardProperties.remove(encodedProperty);
        break;
      }
    }
    // An empty property list is stored as null instead of an empty array.
    if (encodedVCardProperties.isEmpty()) {
      setValue(getFace().getAtom(VCardInstance.SET_CONTACT_METHOD), null);
    } else {
      setValue(getFace().getAtom(VCardInstance.SET_CONTACT_METHOD), encodedVCardProperties.toArray(new String[encodedVCardProperties.size()]));
    }
  }  
}
