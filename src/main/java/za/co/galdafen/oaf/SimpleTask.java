package za.co.galdafen.oaf;

/**
 * A task that is nothing more than its display title.
 */
public class SimpleTask implements Task {
	/**
	 * The title may be null; toString then returns null as well.
	 */
	private final String title;

	public SimpleTask(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	@Override
	public String toString() {
		return title;
	}
}
