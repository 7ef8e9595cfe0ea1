package za.co.galdafen.actor;

import java.util.List;

import za.co.galdafen.utils.concurrent.BackgroundTask;

/**
 * The party a long-running job turns to for decisions and reports: confirmations, errors, log
 * lines, notices, retries and monitoring of background tasks.
 */
public interface Actor {

	boolean confirm(String message, boolean yesNo) throws Exception;

	<T> boolean confirmAll(String message, Class<T> clazz, List<T> candidates) throws Exception;

	/** The candidates confirmed one by one. */
	<T> List<T> confirmEach(String message, Class<T> clazz, List<T> candidates) throws Exception;

	/**
	 * Three forms: with an object and reference, a reference only, or an exception only.
	 */
	void handleError(String object, String ref, Throwable ex);

	void handleError(String ref);

	void handleError(Throwable ex);

	void log(String message);

	void notify(String title);

	boolean isSilentOverwrite();

	/**
	 * One retry form takes a message and the other the exception that failed; both may throw.
	 */
	boolean retry(int count, String message) throws Exception;

	boolean retry(int count, Throwable ex) throws Exception;

	<T> void monitorTask(BackgroundTask<T> task);
}
