package za.co.galdafen.ui;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;

import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.ResourceLibrary;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.galdafen.utils.validation.ValidationUtils;

public class StandardResourceLibrary implements ResourceLibrary {
	private static final Logger LOG = Logger.getLogger(StandardResourceLibrary.class.getName());
	
	/**
	 * The platform file separator in a form usable as a regular expression.
	 */
	private static final String ESCAPE_REGEX = Utils.escapeRegex(System.getProperty("file.separator"));
	
	private String path;
	
	public StandardResourceLibrary(String path) {
		this.path = path;
	}

	public List<URL> getResources() {
		try {
			String[] names = getResourceListing(path);
			ArrayList<URL> urls = new ArrayList<URL>(names.length);
			for (int i = 0; i < names.length; i++) {
				urls.add(Application.getInstance().getResourceUrl(names[i]));
			}
			return urls;
		} catch (Exception ex) {
			LogUtils.logException(LOG, Level.WARNING, ex);
		}
		// Both list methods return null rather than an empty list when listing fails.
		return null;
	}

	@Override
	public List<String> getResourceNames() {
		try {
			return Arrays.asList(getResourceListing(path));
		} catch (Exception ex) {
			LogUtils.logException(LOG, Level.WARNING, ex);
		}
		return null;
	}

	@Override
	public URL getResourceUrl(String name) {
		return Application.getInstance().getResourceUrl(name);
	}
	
	/**
	   * List directory contents for a resource folder relative to the application class. Not recursive.
	   * Works for regular files and also JARs.
	   * 
	   * @param path The resource folder; a trailing "/" is added if missing.
	   * @return The name of each member item prefixed with the folder path.
	   * @throws URISyntaxException 
	   * @throws IOException 
	   */
	  public static String[] getResourceListing(String path) throws URISyntaxException, IOException {
		  return getResourceListing(Application.getInstance().getClass(), path);
	  }

	  /**
	   * List directory contents for a resource folder. Not recursive.
	   * Works for regular files and also JARs.
	   * 
	   * @param clazz Any java class that lives in the same place as the resources you want.
	   * @param path Should not start with "/"; a trailing "/" is added if missing.
	   * @return The name of each member item prefixed with the folder path.
	   * @throws URISyntaxException 
	   * @throws IOException 
	   */
	  public static String[] getResourceListing(Class<?> clazz, String path) throws URISyntaxException, IOException {
	    if (LOG.isLoggable(Level.FINEST)) {
	    	LOG.finest("Loading resource list for " + path);
	    }
	    String pathCopy = path.endsWith("/") ? path : path + "/";
	    URL dirURL = clazz.getResource(pathCopy);
	    // A folder not found on the class path is taken as a path relative to the working
	    // directory.
	    if (dirURL == null) {
	    	// Try relative to root
	    	dirURL = new File(pathCopy).toURI().toURL();
	    }
	    if (ValidationUtils.isBlank(dirURL.getProtocol()) || dirURL.getProtocol().equals("file")) {
	      /* A file path: easy enough */
	      File[] files = new File(dirURL.toURI()).listFiles();
	      String[] ret = new String[files.length];
	      for (int i = 0; i < files.length; i++) 
	    	  ret[i] = pathCopy + files[i].getName();
	      return ret;
	    } 

	    if (dirURL.getProtocol().equals("jar")) {
	      /* A JAR path */
	      String jarPath = clazz.getPackage().getName().replaceAll("\\.", "/") + "/" + pathCopy;
	      // A JAR URL path looks like "file:/x/app.jar!/pkg/"; skipping 5 characters drops "file:"
	      // and the cut at "!" keeps only the JAR file path.
	      String jarUrlStr = dirURL.getPath().substring(5, dirURL.getPath().indexOf("!")); // strip out only the JAR file
	      // URL paths are percent-encoded, so spaces and similar characters must be decoded before
	      // the file can be opened.
	      JarFile jar = new JarFile(URLDecoder.decode(jarUrlStr, "UTF-8"));
	      Enumeration<JarEntry> entries = jar.entries(); //gives ALL entries in jar
	      Set<String> result = new HashSet<String>(); //avoid duplicates
	      while (entries.hasMoreElements()) {
	        JarEntry entry = entries.nextElement();
	        String name = entry.getName();
	        if (name.startsWith(jarPath)) { 
	          String entryName = name.substring(jarPath.length());
	          // Directories and entries whose remaining name begins with "/" are skipped; entries
	          // in subfolders are still included.
	          if (!entry.isDirectory() && entryName.indexOf("/") != 0) {
	            String fullName = pathCopy + entryName;
	            result.add(fullName);
	            if (LOG.isLoggable(Level.FINEST)) {
	            	LOG.finest(fullName);
	            }
	          }
	        } 
	      }
	      jar.close();
	      return result.toArray(new String[result.size()]);
	    } 
	    
	    throw new UnsupportedOperationException("Cannot list files for URL " + dirURL);
	  }

	  public static void main(String[] args) {
		    new Application("test") {
				{
					setInstance(this);
				}
				@Override
				protected UIStep getStartupStep() {
					return null;
				}
				
		      };
		  StandardResourceLibrary lib = new StandardResourceLibrary("images/");
		  for (URL url: lib.getResources()) {
			  System.out.println(url);
		  }
		  for (String s: lib.getResourceNames()) {
			  System.out.println(s);
		  }

		  }
}
