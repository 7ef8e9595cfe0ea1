/*
 * Turns a textual filter expression such as and(key(a), class(b)) into a tree of filter objects.
 * It recurses with a new Script for each nested expression and resolves atom, interface and key
 * names through the supplied meta object. The leading word picks the filter kind, and the text
 * between the first '(' and the last ')' is its argument list.
 */
package za.co.pelvito.query;

import za.co.pelvito.IAtom;
import za.co.pelvito.IKey;
import za.co.pelvito.IMeta;
import za.co.pelvito.Interface;
import za.co.pelvito.iquery.IFilter;

public class Script {

  String script;
  IMeta imeta;

  public Script(String script, IMeta imeta) {
    // Line breaks are removed so an expression may span several lines.
    this.script = script==null? null : script.replace("\r\n", "").replace("\n", "");
    this.imeta = imeta;
  }

  public IFilter parse() throws Exception {
    IFilter result= null;
    String script= this.script;
    if (script != null) {
      String arguments = script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')).trim();
      // The prefixes start and end would also match startsWith and endsWith, so the longer words
      // are tested first; an unrecognised word leaves the result null.
      if (script.startsWith("atom")) result= buildAtomFilter(arguments);
      else if (script.startsWith("class")) result= buildCIDFilter(arguments);
      else if (script.startsWith("key")) result= buildKeyFilter(arguments);
      else if (script.startsWith("startsWith")) result= new Adjacent().startsWith(new Script(arguments, this.imeta).parse());
      else if (script.startsWith("endsWith")) result= new Adjacent().endsWith(new Script(arguments, this.imeta).parse());
      else if (script.startsWith("hasSuper")) result= new Adjacent().hasSuper(new Script(arguments, this.imeta).parse());
      else if (script.startsWith("start")) result= new Adjacent(new Script(arguments, this.imeta).parse()).start();
      else if (script.startsWith("end")) result= new Adjacent(new Script(arguments, this.imeta).parse()).end();
      else if (script.startsWith("super")) result= new Adjacent(new Script(arguments, this.imeta).parse()).supers();
      else {
        Composite composite= null;
        if (script.startsWith("and")) composite= new And();
        else if (script.startsWith("or")) composite= new Or();
        if (composite != null) {
          String phrase;
          // Each pass peels off one balanced phrase and the comma after it; for example, key(a),
          // or(key(b), key(c)) yields key(a) and then or(key(b), key(c)).
          while ((phrase= nextPhrase(arguments)) != null) {
            composite.add(new Script(phrase, this.imeta).parse());
            arguments= arguments.substring(phrase.length()).trim();
            if (arguments.startsWith(",")) arguments= arguments.substring(1).trim();
          }
        }
        result= composite;
      }
    }
    return result;
  }

  /**
   * Returns the leading phrase up to the parenthesis that closes its first one, or the whole
   * trimmed text when there is none; unbalanced or empty text gives null.
   */
  private String nextPhrase(String remainder) {
    int index= remainder.indexOf('(');
    int length= remainder.length();
    if (index == -1) index= length;
    int group= 0;
    while (index < length) {
      if (remainder.charAt(index) == '(') group++;
      if (remainder.charAt(index) == ')') group--;
      index++;
      if (group == 0) break;
    }
    if (group != 0) return null;
    remainder = remainder.substring(0, index).trim();
    return remainder.length() == 0 ? null : remainder;
  }

  private AtomFilter buildAtomFilter(String arguments) throws Exception {
    // The atom name ends at the first comma, and the rest, trimmed, becomes the raw argument text;
    // without a comma, substring throws.
    String name = arguments.substring(0, arguments.indexOf(","));
    IAtom atom = this.imeta.assertedAtom(name.trim());
    AtomFilter filter = new AtomFilter(atom);
    filter.setArgument(arguments.substring(arguments.indexOf(",") + 1).trim());
    return filter;
  }

  private ClassFilter buildCIDFilter(String arguments) throws Exception {
    ClassFilter filter = new ClassFilter();
    String[] names = arguments.split(",");
    Interface[] faces= new Interface[names.length];
    for (int i=0;i < names.length;i++) faces[i] = this.imeta.assertedInterface(names[i].trim());
    filter.setFaces(faces);
    return filter;
  }

  private KeyFilter buildKeyFilter(String arguments) throws Exception {
    String[] names = arguments.split(",");
    IKey[] keys = new IKey[names.length];
    for (int i=0;i < names.length;i++) keys[i] = this.imeta.getMetaBase().getINet().getKey(names[i].trim());
    return new KeyFilter(keys);
  }

}
