/*
 * Keeps one eagerly created instance holding a list of client sessions and a single active
 * session. Closing a session removes it from the list and, if it was the active one, clears the
 * active session.
 */
package za.co.galdafen.oaf.session;

import java.util.Vector;

import za.co.galdafen.session.ClientSession;

public class SessionManager
{
	private Vector<ClientSession> sessions=new Vector<ClientSession>();
	
	private ClientSession activeSession;
	
	private static SessionManager instance=new SessionManager();
	public final static SessionManager getInstance()
	{
		return instance;
	}

	private SessionManager()
	{
		super();
	}

	public void closeClientSession(ClientSession session)
	{
		sessions.remove(session);
		// Compared by identity, not equals.
		if (session == activeSession)
		{
			setActiveSession(null);
		}
	}
		
	public ClientSession getActiveSession()
	{
		return activeSession;
	}

	public void setActiveSession(ClientSession activeSession)
	{
		this.activeSession=activeSession;
	}
}
