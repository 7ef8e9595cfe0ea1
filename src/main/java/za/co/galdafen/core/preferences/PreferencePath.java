/*
 * Splits a dot-separated preference path into its node names and offers slices of it, which
 * Preferences.node uses to walk the tree one component at a time. Instances are built only through
 * getPath or getParentPath.
 */
package za.co.galdafen.core.preferences;

import java.util.Arrays;
import java.util.StringTokenizer;

import za.co.galdafen.utils.Copyright;

@Copyright("2008 Example Vendor. All rights reserved")
final class PreferencePath {

	private String pathName;
	private String lastPathComponent;
	private String[] nodeNames;
	private String firstPathComponent;

	private PreferencePath(String pathname) {
		pathName = pathname;
	}

	public static PreferencePath getPath(String pathname) {
		PreferencePath r = new PreferencePath(pathname);
		// build nodeNames
		StringTokenizer tkz = new StringTokenizer(pathname, ".");
		int count = tkz.countTokens();
		r.nodeNames = new String[count];
		int i = 0;
		while (tkz.hasMoreTokens()) {
			r.nodeNames[i++] = tkz.nextToken();
		}
		if (count > 0) {
			r.firstPathComponent = r.nodeNames[0];
			r.lastPathComponent = r.nodeNames[count - 1];
		}
		return r;
	}

	public String getLastPathComponent() {
		return lastPathComponent;
	}

	public String getFirstPathComponent() {
		return firstPathComponent;
	}

	public String[] getNodeNames() {
		return Arrays.copyOf(nodeNames, nodeNames.length);
	}

	public String getPathName() {
		return pathName;
	}

	/**
	 * Joins names 0 to nodeIndx, each followed by a dot: for "a.b.c" and index 1 the result is
	 * "a.b.".
	 */
	public String getPathNameAt(final int nodeIndx) {
		StringBuilder rbuff = new StringBuilder();
		for (int i = 0; i <= nodeIndx; i++) {
			rbuff.append(nodeNames[i]).append('.');
		}
		return rbuff.toString();
	}

	/**
	 * For "a.b.c" and index 1 this gives "b.c."; the trailing dot vanishes when the result is
	 * tokenized again.
	 */
	public String getRelativePathNameFrom(final int nodeIndx) {
		StringBuilder rbuff = new StringBuilder();
		for (int i = nodeIndx; i < nodeNames.length; i++) {
			rbuff.append(nodeNames[i]).append('.');
		}
		return rbuff.toString();
	}

	/**
	 * A single-component path has no parent; otherwise the last name is dropped, so "a.b.c"
	 * becomes "a.b.".
	 */
	public PreferencePath getParentPath() {
		if (nodeNames.length == 1)
			return null;
		String pathName2 = getPathNameAt(nodeNames.length - 2);
		PreferencePath r = new PreferencePath(pathName2);
		r.nodeNames = new String[nodeNames.length - 1];
		for (int i = 0; i < r.nodeNames.length; i++) {
			r.nodeNames[i] = nodeNames[i];
		}
		if (r.nodeNames.length > 0) {
			r.lastPathComponent = r.nodeNames[r.nodeNames.length - 1];
			r.firstPathComponent = r.nodeNames[0];
		}
		return r;
	}

	public int getComponentCount() {
		return nodeNames.length;
	}

}
