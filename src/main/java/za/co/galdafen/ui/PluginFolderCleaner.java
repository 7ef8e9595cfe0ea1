/*
 * Removes a folder and everything it holds when run, and logs a warning if the folder itself is
 * still there afterwards.
 */
package za.co.galdafen.ui;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Shutdown task that removes a run's shadow plugin folder and everything in it.
 */
public class PluginFolderCleaner implements Runnable {

	private static final Logger logger = Logger.getLogger(PluginFolderCleaner.class.getPackage().getName());

	private final File folder;

	public PluginFolderCleaner(File folder) {
		this.folder = folder;
	}

	public void run() {
		if (folder != null && folder.exists() && !delete(folder)) {
			logger.log(Level.WARNING, "Could not remove plugin folder " + folder.getAbsolutePath());
		}
	}

	/**
	 * For a plain file listFiles gives null, so the recursion stops there. A child that fails to
	 * delete is not reported directly, but it makes the parent's delete fail, which is the result
	 * run checks.
	 */
	private static boolean delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		return file.delete();
	}
}
