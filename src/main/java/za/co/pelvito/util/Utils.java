package za.co.pelvito.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.lang.reflect.Array;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.RepaintManager;

public class Utils
{
	/** Return the number of characters from within a specified character set
	 * occur within a string
	 * 
	 * @param search
	 *            the string to search within
	 * @param charset
	 *            the character set to search for
	 * @return the number of occurrences of any characters in the character set
	 *         within the searched string
	 */
	public static int Count(String search, String charset)
	{
		int instances = 0;
		
		// Counts every matching character, duplicates included: Count("a,b,,c", ",") gives 3. A
		// null search throws.
		for (int i = 0; i < search.length(); i++)
			instances += charset.indexOf(search.charAt(i)) != -1 ? 1 : 0;
		
		return instances;
	}

	/**
	 * Return the index of an instance of 'value' in 'array'
	 * 
	 * @param array
	 * @param value
	 * @return
	 */
	public static int Index(Object[] array, Object value)
	{
		int index = -1;

		for (int i = 0; array!= null && i < array.length; i++)
			if (array[i].equals(value))
			{
				index = i;
				break;
			}
		return index;
	}

	/**
	 * Return a new instance of the input array, with the addition of the 'value'
	 * at its end
	 * 
	 * @param array
	 * @param value
	 * @return
	 */
	public static int[] Add(int[] array, int value)
	{
		int[] newarray = new int[array.length + 1];
		System.arraycopy(array, 0, newarray, 0, array.length);
		newarray[newarray.length - 1] = value;
		return newarray;
	}

	/**
	 * Return a new instance of the input array, with the addition of the 'value'
	 * at its end
	 * 
	 * @param array
	 * @param value
	 * @return
	 */
	public static Object[] Add(Object[] array, Object value)
	{
		Object[] newarray = new Object[array.length + 1];
		System.arraycopy(array, 0, newarray, 0, array.length);
		newarray[newarray.length - 1] = value;
		return newarray;
	}

	/**
	 * Return whether any member of 'array' is equivalent (by equals()) to
	 * 'value'
	 * 
	 * @param array
	 * @param value
	 */
	public static boolean Contains(Object[] array, Object value)
	{
		boolean contains = false;

		// A null value always gives false, even when the array holds nulls.
		for (int i = 0; array != null && value != null && i < array.length; i++)
			if (AreEqual(array[i], value))
			{
				contains = true;
				break;
			}
		return contains;
	}

	/**
	 * Return whether any member of 'array1' is equivalent (by ==) to any
	 * member of 'array2'
	 * 
	 * @param array1
	 * @param array2 
	 */
	public static boolean Intersect(int[] array1, int[] array2)
	{
		boolean contains = false;

		for (int i = 0; array1 != null && array2 != null && i < array1.length; i++)
		{
			for (int j = 0; j < array2.length; j++)
			{
				// The break exits only the inner loop; the result is still correct, but later rows
				// of array1 are still scanned.
				if (array1[i] == array2[j])
				{
					contains = true;
					break;
				}
			}
		}
		return contains;
	}

	/**
	 * Return whether any member of 'array1' is equivalent (by equals) to any
	 * member of 'array2'
	 * 
	 * @param array1
	 * @param array2 
	 */
	public static boolean Intersect(Object[] array1, Object[] array2)
	{
		boolean contains = false;

		for (int i = 0; array1 != null && array2 != null && i < array1.length; i++)
		{
			for (int j = 0; j < array2.length; j++)
			{
				if (AreEqual(array1[i],array2[j]))
				{
					contains = true;
					break;
				}
			}
		}
		return contains;
	}
	
	public static String Join(Iterable<?> list, CharSequence delimeter) {
	    StringBuilder sb = new StringBuilder();
	    Iterator<?> iter = list.iterator();
	    if (iter.hasNext()) {
	        // The first element uses toString() explicitly, so a null first element throws, while
	        // later nulls append as "null".
	        sb.append(iter.next().toString());
	    }
	    while (iter.hasNext()) {
	        sb.append(delimeter).append(iter.next());
	    }
	    return sb.toString();
	}

	/**
	 * Parse a string into it's tokens, and return each token as a member of the
	 * returned array
	 * 
	 * @param string
	 * @param delimiters
	 * @return
	 */
	public static String[] ToStringArray(String string, String delimiters)
	{
		// Empty or null input gives null rather than an empty array.
		if (string == null || string.length() <=0)
			return null;
		StringTokenizer tokens = new StringTokenizer(string, delimiters);
		String[] stringArray = new String[tokens.countTokens()];
		int i = 0;
		while (tokens.hasMoreTokens())
			stringArray[i++] = tokens.nextToken();
		return stringArray;
	}

	/**
	 * Return the replaced character string Target with Replacement in Original
	 * 
	 * @param original
	 * @param target
	 * @param replacement
	 * @return
	 */
	public static String Replace(String original, String target, String replacement)
	{
		StringBuilder out = new StringBuilder(original);

		int sourceLength = 0;
		int targetLength = target.length();
		int replacementLength = replacement.length();
		int startPos = 0;
		int matches = 0;

		// An empty target would match at every position, so it leaves the text unchanged. Matches
		// do not overlap.
		while (targetLength > 0 && (sourceLength = original.indexOf(target, startPos)) >= 0)
		{
			// Offsets in original are shifted by the length change of earlier replacements:
			// replacing "a" with "xyz" moves the third match right by 2*2=4.
			out.replace(sourceLength + matches * (replacementLength - targetLength), sourceLength + matches * (replacementLength - targetLength)
					+ targetLength, replacement);
			startPos = sourceLength + targetLength;
			matches++;
		}
		return out.toString();
	}

	public static String Concat(String delimiter, String... array)
	{
		// Leading empty or null parts are dropped along with their delimiter, but later empty
		// parts still add one. An empty varargs array throws.
		String dst = array[0];

		for (int i = 1; i < array.length; i++)
		{
			if (dst == null || dst.length() == 0)
				dst = array[i];
			else
				dst = dst + delimiter + array[i];
		}

		return dst;
	}

	private static ImageIcon NullIcon = null;

	public static ImageIcon GetNullIcon()
	{
		if (Utils.NullIcon == null)
		{
			Utils.NullIcon = new ImageIcon();
			// Built once on first use and then cached. Creation is not synchronized.
			BufferedImage image = new BufferedImage(18, 18, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = (Graphics2D) image.getGraphics();
			g.setBackground(new Color(255, 255, 255, 0));
			g.clearRect(0, 0, 18, 18);
			g.setColor(new Color(104, 111, 158));
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.fillRect(3, 4, 2, 2);
			g.fillRect(13, 4, 2, 2);
			g.fillRect(8, 7, 2, 3);
			g.drawArc(3, 13, 12, 6, 10, 160);
			Utils.NullIcon.setImage(image);
		}
		return Utils.NullIcon;
	}

	public static ImageIcon GetIcon(Class<?> cls, String name)
	{
		return GetIcon(cls, name, true);
	}
	
	private static final String RES_IMAGE_BASE = "/images/";
	private static String RES_ACTION_ICON_BASE = RES_IMAGE_BASE + "20x20/";
	
	public static void setDefaultActionIconSize(int dimensions)
	{
		RES_ACTION_ICON_BASE = RES_IMAGE_BASE+dimensions+"x"+dimensions+"/";
	}

	public static ImageIcon GetIcon(Class<?> cls, String name, boolean warn)
	{
		ImageIcon icon = null;

		try
		{
			// A name with a leading slash is a full resource path; any other name is looked up
			// under the action-icon size folder, and then under the image root.
			if (name.startsWith("/"))
				icon = new ImageIcon(cls.getResource(name));
			else
				icon = new ImageIcon(cls.getResource(RES_ACTION_ICON_BASE + name));
		}
		catch (Exception e)
		{
			try
			{
				icon = new ImageIcon(cls.getResource(RES_IMAGE_BASE + name));
			}				catch (Exception e2)
				{
					// With warn false, a missing icon returns null instead of the placeholder.
					if (warn)
					{
						Log.Error("Cannot locate icon resource: " + name + ". You should see an annoyed little ascii dude in its place");
						icon = Utils.GetNullIcon();
					}
				}
		}
		return icon;
	}

	public static int[] BitsToArray(int value)
	{
		int bits = 0;
		int[] array = null;

		// Zero and negative values give null, because bit 31 set makes the value negative.
		if (value > 0)
		{
			for (int i = 0; i < 32; i++)
			{
				// Each set bit becomes its own power of two in ascending order: 10 gives {2, 8}.
				if ((value & (1 << i)) == (1 << i))
					bits++;
			}

			array = new int[bits];
			bits = 0;
			for (int i = 0; i < 32; i++)
			{
				if ((value & (1 << i)) == (1 << i))
					array[bits++] = (1 << i);
			}
		}
		return array;
	}

	/**
	 * Set the bits specified by all bits high in 'mask' with those bits found in
	 * 'bits'
	 * 
	 * @param value
	 * @param mask
	 * @param bits
	 * @return
	 */
	public static long Bit(long value, long mask, long bits)
	{
		// Clears the masked bits and then ORs in bits. Bits outside mask are not filtered out:
		// Bit(0b1111, 0b0011, 0b0100) is 0b1100.
		return (value - (value & mask)) | bits;
	}

	/**
	 * Return the singular form of 'in' (a trailing "ies" becomes "y", or a trailing "s" is dropped) when
	 * 'quantity' is 1 or -1, otherwise return 'in' unchanged
	 * 
	 * @param in
	 * @param quantity
	 * @return
	 */
	public static String Quantify(String in, int quantity)
	{
		String dst = in;

		if (Math.abs(quantity) == 1)
		{
			// "ies" is replaced by "y", so "categories" becomes "category".
			if (in.endsWith("ies"))
				dst = in.substring(0, in.length() - 3) + "y";
			else if (in.endsWith("s"))
				dst = in.substring(0, in.length() - 1);
		}
		return dst;

	}

	/**
	 * Given a String, return the String with the first letter capitalised, with
	 * the remaining character converted to lower case
	 * 
	 * @param value
	 * @return
	 */
	public static String Capitalise(String value)
	{
		// An empty string throws.
		return value.substring(0, 1).toUpperCase() + value.substring(1).toLowerCase();
	}
	
	
	/**
	 * Given a String, return the String with every non-alphanumeric character replaced by 'match'
	 * 
	 * @param text
	 * @param match
	 * @return
	 */
	public static String AlphaNumeric(String text, String match)
	{
		return text.replaceAll("[^A-Za-z0-9]", match);
	}

	/**
	 * Given a comma delimited string of R,G,B,A values, return an equivalent java.awt.Paint instance
	 * 
	 * @param attribute
	 * @return
	 */
	public static Paint GetPaint(String attribute)
	{
		int index = 0;
		int aindex = 0;
		Color colour = null;
		
		if ((index = attribute.indexOf(","))!= -1)
		{
			int r = Integer.parseInt(attribute.substring(0, index));
			aindex = index+1;
			// Needs exactly four comma-separated parts; the alpha is a 0..1 float scaled to
			// 0..255, so "255,0,0,0.5" gives alpha 127.
			int g = Integer.parseInt(attribute.substring(aindex,(index=attribute.indexOf(",",aindex))));
			aindex = index + 1;
			int b = Integer.parseInt(attribute.substring(aindex,(index=attribute.indexOf(",",aindex))));
			colour = new Color(r,g,b,(int)(Float.parseFloat(attribute.substring(index+1))*255));
		}
		return colour;

	}
	
	/**
	 * Return a modified instance of a specified 'color' with its saturation scaled by 'amount'
	 * 
	 * @param color
	 * @param amount The factor to scale the saturation by
	 * @return A modified Color instance
	 */
	public static Color Brighter(Color color, float amount)
	{
		float[] rgb = color.getRGBColorComponents(null);
		float[] hsb = Color.RGBtoHSB((int) (rgb[0] * 0xFF), (int) (rgb[1] * 0xFF), (int) (rgb[2] * 0xFF), null);
		// Only saturation is scaled, despite the name. A result above 1 is passed on unchanged to
		// getHSBColor.
		hsb[1] = amount * hsb[1];
		return Color.getHSBColor(hsb[0], hsb[1], hsb[2]);
	}

	/**
	 * Return true if this a non-null owner frame for new Dialog instances
	 * 
	 * @return True if there is a non-null parent frame)
	 */
	public static boolean HasMainFrame()
	{
		return (Config.GetMainFrame() != null || (Frame.getFrames() != null  && Frame.getFrames().length > 0));
	}

	/**
	 * Returns the main frame of the client application
	 * 
	 * @return
	 */
	public static Frame GetMainFrame()
	{
		// A configured main frame takes precedence over the first open AWT frame.
		return HasMainFrame() ? Config.GetMainFrame() != null ? Config.GetMainFrame() : Frame.getFrames()[0] : null;
	}

	/**
	 * Repaint this instance immediately (flush pending component paint tasks)
	 */
	public static void RepaintNow()
	{
		if (GetMainFrame() instanceof JFrame && ((JFrame)GetMainFrame()).getContentPane() instanceof JComponent)
		{
			// Marks the whole content pane dirty and paints it synchronously, so this must be
			// called on the event dispatch thread.
			RepaintManager.currentManager(((JFrame)GetMainFrame()).getContentPane()).markCompletelyDirty((JComponent)((JFrame)GetMainFrame()).getContentPane());
			RepaintManager.currentManager(((JFrame)GetMainFrame()).getContentPane()).paintDirtyRegions();
		}
	}

	/**
	 * Return the first child Component found which is of the specified class
	 * 
	 * @param c
	 * @param parent
	 * @return Component The child Component which is an c, or null if not found 
	 */
	public static Component GetDescendantOfClass(Class<?> c, Component parent, boolean onlyVisible)
	{
		Component child = null;

		// Search is depth-first and includes parent itself. With onlyVisible, an invisible match
		// is skipped, but its children are still searched.
		if (c.isInstance(parent) && (!onlyVisible || parent.isVisible()))
		{
			child = parent;
		}
		else if (parent instanceof Container)
		{
			for (int i = 0; child == null && i < ((Container) parent).getComponentCount(); i++)
			{
				child = GetDescendantOfClass(c, ((Container) parent).getComponent(i), onlyVisible);
			}
		}
		
		return child;
	}
	
	/**
	 * Returns a new instance of the type of the input array with the member 'value' added at 'index', 
	 * copying existing values into appropriate members (i.e. to the left of 'index').  Note that if 
	 * 'index' is -1, add to the end of the array
	 * 
	 * @param array
	 * @param index
	 * @param value
	 * @param type
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static <T> T[] ArrayAdd(Object[] array, int index, Object value, Class<?> type)
	{
		// An Object[] value is spliced in element by element; any other value is inserted as a
		// single element.
		Object[] newarray = (Object[])Array.newInstance(type,(array == null ? 0 : array.length) + (value instanceof Object[] ? ((Object[]) value).length : 1));
		// When array is null, index must be 0 or -1.
		index = index == -1 ? array == null ? 0 : array.length : index;
		if (value instanceof Object[])
			System.arraycopy(((Object[]) value), 0, newarray, index, ((Object[]) value).length);
		else
			newarray[index] = value;
		if(array != null)
		{
			System.arraycopy(array, 0, newarray, 0, index);
			if(index < array.length)
				System.arraycopy(array, index, newarray, index+(newarray.length-array.length), array.length-index);
		}

		return (T[]) newarray;
	}
	
	/**
	 * Returns a new instance of the type of the input array with the member at 'index' removed, 
	 * copying existing values into appropriate members (i.e. to the left of 'index')
	 * 
	 * @param array
	 * @param index
	 * @param type
	 * @return
	 */
	public static Object[] ArrayDel(Object[] array, int index, Class<?> type)
	{
		// index must lie within 0..length-1, otherwise arraycopy throws.
		Object[] newarray = (Object[])Array.newInstance(type,array.length-1);

		System.arraycopy(array, 0, newarray, 0, index);
		System.arraycopy(array, index+1, newarray, index, newarray.length-index);

		return newarray;
	}
	
	public static boolean AreEqual(Object value1, Object value2)
	{
		// Two nulls count as equal.
		if(value1 != null)
			return value1.equals(value2);
		else if(value2 != null)
			return value2.equals(value1);
		else
			return true;
	}
	
	public static boolean WasCausedBy(Throwable t, Class<?> value)
	{
		if(t == null)
			return false;
		else if(value.isInstance(t))
			return true;
		else {
			// Throwables that are also Iterable, such as SQLException chains, have the cause of
			// each contained throwable checked, not the contained throwable itself.
			if(t instanceof Iterable<?>) {
				for(Object throwable : (Iterable<?>) t) {
					if(throwable instanceof Throwable && Utils.WasCausedBy(((Throwable)throwable).getCause(),value))
						return true;
				}
			}
			return Utils.WasCausedBy(t.getCause(),value);
		}
	}
	
}
