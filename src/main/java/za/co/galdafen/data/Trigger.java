/*
 * Callbacks run before and after a commit, receiving the affected identity, kind of change and
 * connection.
 */
package za.co.galdafen.data;

import java.io.IOException;
import java.sql.Connection;

public interface Trigger{

	public void beforeCommit(Object identity,Action action,Connection con) throws IOException;

	public void afterCommit(Object identity,Action action,Connection con) throws IOException;

	public enum Action{INSERT,UPDATE,DELETE}

}
