/*
 * Creates and saves one Remittance node inside a batch, as a test that can be run on its own.
 * initialize loads the era metadata and keeps the first legacy base and the first peer base found
 * in the reactor's compound base. testBatch then sets the node's values between startBatch and
 * endBatch on a writable session that does not autocommit, and saves it.
 */
package za.co.pelvito.test;

import java.util.Date;

import za.co.pelvito.IBase;
import za.co.pelvito.INode;
import za.co.pelvito.IReactor;
import za.co.pelvito.ISession;
import za.co.pelvito.base.CompoundBase;
import za.co.pelvito.base.legacy.LegacyBase;
import za.co.pelvito.base.peer.PeerBase;

public class TestBatch extends AbstractTest
{
	private final static String REMITTANCE_CLASS = "za.co.galdafen.era.Remittance";

	LegacyBase  legacybase = null;
	PeerBase    peerbase = null;

	public static void main(String args[])
  {
    try
    {
    	TestBatch executor = new TestBatch();
    	executor.setUp();
    	executor.testBatch(args);
    }
    catch(
    	Exception exception)
    {
      exception.printStackTrace();
    }
  }

	@Override
	public void initialize(
		IReactor reactor) throws Exception
	{
		reactor.metabase().addMetaURI("za.co.galdafen.era/xml/era.xml");
		// The cast assumes reactor.base() is a CompoundBase and throws ClassCastException
		// otherwise. The null checks keep the first base of each kind when several are present.
		for(IBase base : ((CompoundBase)reactor.base()).getBases())
		{
			if(base instanceof LegacyBase
			&& legacybase == null)
			{
				legacybase = (LegacyBase)base;
			}
			else
			if(base instanceof PeerBase
			&& peerbase == null)
			{
				peerbase = (PeerBase)base;
			}
		}
	}

	public void testBatch(String args[]) throws Exception
	{
  	ISession session = reactor.session().newSession();
 		session.setReadOnly(false);
 		// With autocommit off, the node is persisted only by the save call at the end.
 		session.setAutoCommit(false);
 		session.startBatch();
 		INode node = session.newNode(REMITTANCE_CLASS);
 		node.setValue("number", "test");
 		node.setValue("date", new Date());
 		node.setValue("processDate", new Date());
 		// The batch is closed before save, so the three values are set inside it and then
 		// persisted together.
 		session.endBatch();
 		session.save();
	}
}
