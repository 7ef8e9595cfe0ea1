/*
 * Joins a reactor session with its reactor context and answers key and node lookups for GaldaFen
 * objects. Each lookup resolves the interface name to the session's face and hands the session,
 * face and id to ReactorMirror. root() builds an instance from the two objects held in the
 * application's root node, so those entries must be set before it is called.
 */
package za.co.galdafen.reactor.ui;

import za.co.galdafen.oaf.Application;
import za.co.galdafen.reactor.ReactorMirror;
import za.co.pelvito.IKey;
import za.co.pelvito.INode;
import za.co.pelvito.ISession;

/**
 * {@link IReactorSession} over a reactor session and the contexts the application registers at
 * logon (root node entries "galdafen.reactor.session" and "galdafen.reactor.reactorContext").
 */
public class ReactorSession implements IReactorSession {

	private final ISession session;
	private final IKey.IContext context;

	public ReactorSession(ISession session, IKey.IContext context) {
		this.session = session;
		this.context = context;
	}

	/** The application's main reactor session. */
	public static IReactorSession root() {
		// A new wrapper is built on each call; nothing is cached here.
		Application app = Application.getInstance();
		return new ReactorSession((ISession) app.getRootNode().get("galdafen.reactor.session"),
		    (IKey.IContext) app.getRootNode().get("galdafen.reactor.reactorContext"));
	}

	public ISession session() {
		return session;
	}

	public IKey.IContext reactorContext() {
		return context;
	}

	public IKey getReactorKey(String interfaceName, long id) throws Exception {
		return ReactorMirror.getReactorKey(session, session.face(interfaceName), id);
	}

	public INode getReactorNode(String interfaceName, long id) throws Exception {
		return ReactorMirror.getReactorNode(session, session.face(interfaceName), id);
	}
}
