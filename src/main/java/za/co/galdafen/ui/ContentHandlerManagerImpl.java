/*
 * Keeps one shared list of content handlers, built on the first getInstance call from the
 * contentHandler extensions of the core plugin. Callers fetch the handlers whose type equals a
 * given string. The list is loaded once, so extensions connected later are not seen.
 */
package za.co.galdafen.ui;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.java.plugin.PluginClassLoader;
import org.java.plugin.PluginManager;
import org.java.plugin.registry.Extension;
import org.java.plugin.registry.Extension.Parameter;
import org.java.plugin.registry.ExtensionPoint;

import za.co.galdafen.utils.logging.LogUtils;

public class ContentHandlerManagerImpl implements ContentHandlerManager {

	private static ContentHandlerManagerImpl instance;
	private ArrayList<ContentHandler> contentHandlers = new ArrayList<ContentHandler>();
	
	private ContentHandlerManagerImpl() {
		super();
	}
	
	/**
	 * Synchronized so that concurrent first calls create one instance and load the plugins once;
	 * the loaded list replaces the field's initial empty list.
	 */
	public static synchronized ContentHandlerManagerImpl getInstance() {
		if (instance == null) {
			instance = new ContentHandlerManagerImpl();
			instance.contentHandlers = loadPluginServices();
		}
		
		return instance;
	}

	/**
	 * For each extension with a class parameter, the class is loaded through its declaring
	 * plugin's class loader, and the first declared method named getInstance is invoked with no
	 * target and no arguments, so only a static getInstance yields a handler. A failure in one
	 * extension is logged and skips only that handler; a failure outside the loop is logged, and
	 * the handlers gathered so far are returned.
	 */
	private static ArrayList<ContentHandler> loadPluginServices() {
		ArrayList<ContentHandler> result = new ArrayList<ContentHandler>();
		try {
			PluginManager manager = GaldaFen.getInstance().getPluginManager();
			ExtensionPoint pluginExPoint = manager.getRegistry().getExtensionPoint("za.co.galdafen.plugin.core", "contentHandler"); //$NON-NLS-1$ //$NON-NLS-2$
			Extension extension;
			Parameter classParam;
			Parameter nameParam;
			Parameter descriptionParam;
			Parameter iconParam;
			Collection<Extension> connectedExtensions = pluginExPoint.getConnectedExtensions();
			for (Iterator<Extension> iter = connectedExtensions.iterator(); iter.hasNext(); ) {
				extension = iter.next();
				classParam = extension.getParameter("class"); //$NON-NLS-1$
				nameParam = extension.getParameter("name"); //$NON-NLS-1$
				descriptionParam = extension.getParameter("description"); //$NON-NLS-1$
				iconParam = extension.getParameter("icon"); //$NON-NLS-1$
				ContentHandler handler = null;
				if (classParam != null) {
					PluginClassLoader loader = manager.getPluginClassLoader(extension.getDeclaringPluginDescriptor());
					
					Class<?> handlerClass;
					try {
						handlerClass = loader.loadClass(classParam.valueAsString());
						Method[] methods = handlerClass.getDeclaredMethods();
						for (Method method : methods) {
							if (!method.getName().equals("getInstance")) { //$NON-NLS-1$
								continue;
							}
							handler = (ContentHandler) method.invoke(null, (Object[]) null);
							// The description is read whenever a name is given; the icon is
							// optional.
							if (nameParam != null) {
								handler.setName(nameParam.valueAsString());
								handler.setDescription(descriptionParam.valueAsString());
								if (iconParam != null) {
									handler.setIconName(iconParam.valueAsString());
								}
							}
							break;
						}
						if (handler != null) {
							result.add(handler);
						}
					} catch (Exception e) {
						LogUtils.logException(e);
					} 
				}
			}
		} catch (Exception e) {
			LogUtils.logException(e);
		}
		return result;
	}

	/**
	 * Returns a new list, which is empty for a null type; matching on getType is exact and
	 * case-sensitive.
	 */
	public ArrayList<ContentHandler> getContentHandlersForType(String type) {
		ArrayList<ContentHandler> list = new ArrayList<ContentHandler>();
		if (contentHandlers != null && type != null) {
			for (ContentHandler handler : contentHandlers) {
				if (handler != null && handler.getType().equals(type)) {
					list.add(handler);
				}
			}
		}
		return list;
	}
}
