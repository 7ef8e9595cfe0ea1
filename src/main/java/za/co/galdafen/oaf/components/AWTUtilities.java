package za.co.galdafen.oaf.components;

import java.awt.Shape;
import java.awt.Window;
import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

import za.co.galdafen.utils.logging.LogUtils;

/**
 * A convenience class to work with transparency, shaped and translucent windows
 */
public final class AWTUtilities {
	private static final Logger LOG = Logger.getLogger(AWTUtilities.class.getName());
	/**
	 * This stays null when the class is absent, and every public method then does nothing.
	 */
	private static Class<?> awtUtils;
	/**
	 * Methods are looked up lazily on first use and cached. Lookups are not synchronised, so
	 * concurrent first calls may each perform the lookup.
	 */
	private static Method mSetWindowOpacity = null;
	private static Method mSetWindowShape;

	private AWTUtilities() {
	}

	static {
		// "com.sun.awt.AWTUtilities" is not available on every runtime
		try {
			awtUtils = Class.forName("com.sun.awt.AWTUtilities"); //$NON-NLS-1$
		} catch (ClassNotFoundException ex) { // no harm, the window effects are simply skipped
			LOG.warning(ex.toString());
		}
	}

	/**
	 * @see com.sun.awt.AWTUtilities#setWindowOpacity(java.awt.Window, float)
	 */
	public static void setWindowOpacity(Window window, float opacity) {
		if (awtUtils != null) { // Must always call with reflection here or will fail if the class doesn't exist
			if (mSetWindowOpacity == null) {
				try {
					mSetWindowOpacity = awtUtils.getMethod("setWindowOpacity", Window.class, float.class); //$NON-NLS-1$
				} catch (Exception ex) {
					LogUtils.logThrowable(Level.WARNING, ex);
					// If the lookup fails, the call returns without effect and retries the lookup
					// next time, because the cache stays null.
					return;
				}
			}
			try {
				// Static method, so the receiver is null. Invocation errors are logged at warning
				// level and otherwise ignored.
				mSetWindowOpacity.invoke(null, window, opacity);
			} catch (Exception ex) {
				LogUtils.logThrowable(Level.WARNING, ex);
			}
		}
	}

	/**
	 * @see com.sun.awt.AWTUtilities#setWindowShape(java.awt.Window, java.awt.Shape)
	 */
	public static void setWindowShape(Window window, Shape shape) {
		if (awtUtils != null) { // Must always call with reflection here or will fail if the class doesn't exist
			if (mSetWindowShape == null) {
				try {
					mSetWindowShape = awtUtils.getMethod("setWindowShape", Window.class, Shape.class); //$NON-NLS-1$
				} catch (Exception ex) {
					LogUtils.logThrowable(Level.WARNING, ex);
					// If the lookup fails, the call returns without effect and retries on the next
					// call.
					return;
				}
			}
			try {
				mSetWindowShape.invoke(null, window, shape);
			} catch (Exception ex) {
				LogUtils.logThrowable(Level.WARNING, ex);
			}
		}
	}
}
