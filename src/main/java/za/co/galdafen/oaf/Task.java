/*
 * Contract for an item that exposes only a title string.
 */
package za.co.galdafen.oaf;

public interface Task {
    public abstract String getTitle();
}
