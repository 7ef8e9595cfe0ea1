/*
 * Static factories that build a SimpleLookup or CachedLookup for a text editor and attach a
 * LookupController to it. Shorter overloads pass 0 for the offsets and size. A width of 0 means
 * the editor's preferred width, while the height is passed through unchanged.
 */
package za.co.galdafen.ui;

import java.awt.Dimension;

import javax.swing.text.JTextComponent;

public final class Lookups
{
   public static final SimpleLookup attachSimpleLookup(String lookupName, JTextComponent editor)
   {
      return attachSimpleLookup(lookupName, editor, 0, 0, 0, 0);
   }
   
   public static final SimpleLookup attachSimpleLookup(String lookupName, JTextComponent editor, int offsetX, int offsetY)
   {
      return attachSimpleLookup(lookupName, editor, offsetX, offsetY, 0, 0);
   }
   
   public static final SimpleLookup attachSimpleLookup(String lookupName, JTextComponent editor, int offsetX, int offsetY, int width, int height)
   {
      SimpleLookup simpleLookup = getSimpleLookup(lookupName, editor, width, height);
      // Only the simple lookup keeps a reference to its controller; for cached lookups the
      // controller is reached only through the listeners it registers on the editor and lookup.
      simpleLookup.controller = new LookupController(editor, simpleLookup, offsetX, offsetY);
      
      return simpleLookup;
   }
   
   public static final Lookup attachCachedLookup(String lookupName, JTextComponent editor, int keyColumn)
   {
      return attachCachedLookup(lookupName, editor, keyColumn, 0, 0);
   }
   
   public static final Lookup attachCachedLookup(String lookupName, JTextComponent editor, int keyColumn, int offsetX, int offsetY)
   {
      return attachCachedLookup(lookupName, editor, keyColumn, offsetX, offsetY, 0, 0);
   }
   
   public static final Lookup attachCachedLookup(String lookupName, JTextComponent editor, int keyColumn, int offsetX, int offsetY, int width, int height)
   {
      CachedLookup cachedLookup = getCachedLookup(lookupName, editor, keyColumn, width, height);
      new LookupController(editor, cachedLookup, offsetX, offsetY);
      
      return cachedLookup;
   }
   
   /**
    * Same as the overload above, but also passes lookupKey to the CachedLookup constructor.
    */
   public static final Lookup attachCachedLookup(String lookupName, JTextComponent editor, String lookupKey, int keyColumn, int offsetX, int offsetY, int width, int height)
   {
      CachedLookup cachedLookup = getCachedLookup(lookupName, editor, lookupKey, keyColumn, width, height);
      new LookupController(editor, cachedLookup, offsetX, offsetY);
      
      return cachedLookup;
   }

   private static final SimpleLookup getSimpleLookup(String lookupName, JTextComponent editor, int width, int height)
   {
      // With width 0 and an editor preferring 180 pixels, the lookup gets a dimension of 180 by
      // height. The preferred width is read once here, so later resizing of the editor does not
      // change it.
      Dimension d = new Dimension(width == 0 ? editor.getPreferredSize().width : width, height);
      
      return new SimpleLookup(lookupName, d);
   }
   
   private static final CachedLookup getCachedLookup(String lookupName, JTextComponent editor, int keyColumn, int width, int height)
   {
      Dimension d = new Dimension(width == 0 ? editor.getPreferredSize().width : width, height);
      
      return new CachedLookup(lookupName, keyColumn, d);
   }
   
   private static final CachedLookup getCachedLookup(String lookupName, JTextComponent editor, String lookupKey, int keyColumn, int width, int height)
   {
      Dimension d = new Dimension(width == 0 ? editor.getPreferredSize().width : width, height);
      
      return new CachedLookup(lookupName, lookupKey, keyColumn, d);
   }
}
