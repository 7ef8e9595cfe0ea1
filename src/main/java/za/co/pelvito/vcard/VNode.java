/*
 * Mutable holder of a card's name, ordered properties and parse status.
 */
package za.co.pelvito.vcard;

import java.util.ArrayList;

public class VNode {
  public String VName;
  public ArrayList<PropertyNode> propList = new ArrayList<PropertyNode>();
  public int parseStatus = 1;
}
