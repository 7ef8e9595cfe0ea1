/*
 * Builds queries from atom, key and class filters and Adjacent edge queries, combines them with
 * And and Or, and evaluates them into KeySets over the cache of one session. initialize loads the
 * era metadata and opens that session, which every method here shares, so it has to run before the
 * other methods. getPracticeNumber follows a remittance's provider edge to read a practice code.
 * createBillFilter turns that code into matching Practice keys and then into an Or of
 * Bill.practiceId atom filters.
 */
package za.co.pelvito.test;

import za.co.pelvito.IKey;
import za.co.pelvito.INode;
import za.co.pelvito.IReactor;
import za.co.pelvito.ISession;
import za.co.pelvito.Interface;
import za.co.pelvito.base.IKeySet;
import za.co.pelvito.base.KeySet;
import za.co.pelvito.iquery.IFilter;
import za.co.pelvito.query.Adjacent;
import za.co.pelvito.query.And;
import za.co.pelvito.query.AtomFilter;
import za.co.pelvito.query.Builder;
import za.co.pelvito.query.ClassFilter;
import za.co.pelvito.query.KeyFilter;
import za.co.pelvito.query.Or;

public class TestEra extends AbstractTest
{
	static class EraConstants
	{
		static String REMITTANCE_CLASS = "za.co.galdafen.era.Remittance";
	}

	ISession            session = null;

	public static void main(String args[])
	{
		try
		{
			TestEra testextract = new TestEra();
			testextract.setUp();
			testextract.testSQLFilters();
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}
	}

	@Override
	public void initialize(
		IReactor reactor) throws Exception
	{
		reactor.metabase().addMetaURI("za.co.galdafen.era/xml/era.xml");
		session = reactor.session().newSession();
	}

	private void testSQLFilters()
	{

		try
		{
			Long id1 = 1234l;
			Long id2 = 1234l;

			// Bills whose billId equals 1234 are resolved to keys. Those keys are fixed in a
			// KeyFilter that the edge queries below start from.
			AtomFilter filter = new AtomFilter(session.meta().assertedAtom("za.co.galdafen.Bill.billId"));
			filter.setArgument(id2);
			IKeySet keyset = new KeySet(session.cache(), new And(filter));
			KeyFilter filter1 = new KeyFilter(keyset.toArray(new IKey[keyset.size()]));

			AtomFilter filter2 = new AtomFilter(session.meta().assertedAtom("za.co.galdafen.MembershipDetails.number"));
			filter2.setArgument("1234");

			AtomFilter filter3 = new AtomFilter(session.meta().assertedAtom("za.co.galdafen.Claim.membershipNo"));
			filter3.setArgument("1234");

			AtomFilter filter4 = new AtomFilter(session.meta().assertedAtom("za.co.galdafen.Account.accountId"));
			filter4.setArgument("1234");

			// keyset is reassigned after each query below, so only the result of epsilon3 is
			// printed at the end.
			keyset = new KeySet(session.cache(), new Adjacent()
				.startsWith(filter1)
				.endsWith(new Or(filter3, filter4))
				.start());

			ClassFilter filter5 = new ClassFilter(new Interface[]{session.meta().assertedInterface("za.co.galdafen.Patient")});

			// epsilon is used as the end of epsilon1, so one edge query is nested inside another.
			Adjacent epsilon = new Adjacent()
				.startsWith(filter5)
				.endsWith(filter2)
				.start();

			Adjacent epsilon1 = new Adjacent()
				.startsWith(filter1)
				.endsWith(epsilon)
				.start();
			keyset = new KeySet(session.cache(), epsilon1);

			Adjacent epsilon2 = new Adjacent()
				.startsWith(filter1)
				.endsWith(filter3)
				.start();
			keyset = new KeySet(session.cache(), epsilon2);

			// This is the And of the two edge queries above. epsilon3 then uses their Or as the
			// end of another edge that starts from the same bills.
			keyset = new KeySet(session.cache(), new And(epsilon1, epsilon2));

			Adjacent epsilon3 = new Adjacent()
				.startsWith(filter1)
				.endsWith(new Or(epsilon1, epsilon2))
				.start();
			keyset = new KeySet(session.cache(), epsilon3);
			System.out.println("Bills returned: "+keyset.size());
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}
	}

	/**
	 * If no Practice has the number, the loop adds nothing and an empty Or is returned. Two
	 * matching practices give Or(atoms(p1), atoms(p2)), where p1 and p2 are practiceId values read
	 * from the cache for each Practice key.
	 */
	private IFilter createBillFilter(INode remittance)
	{
		Builder    builder = new Builder(session);
		String  practicenumber = getPracticeNumber(remittance);
		Object  filter = new AtomFilter(session.meta().assertedAtom("za.co.galdafen.Practice.number"));
		((AtomFilter)filter).setArgument(practicenumber);
		IKeySet keyset = new KeySet(session.cache(), (IFilter)filter);

		IFilter filter1 = new Or();
		for(IKey key1: keyset)
		{
			((Or)filter1).add(builder.atoms("za.co.galdafen.Bill.practiceId", session.cache().get(key1, session.atom("za.co.galdafen.Practice.practiceId"))));
		}
		return filter1;
	}

	protected String getPracticeNumber(INode remittance)
	{
		// Builds an edge query from the Remittance class to the given remittance's key, follows
		// its provider edge to the end node and returns that node's code. The cast throws
		// ClassCastException if code is not a String.
		Adjacent edge = new Adjacent()
			.startsWith(new ClassFilter(new Interface[]{session.meta().assertedInterface(EraConstants.REMITTANCE_CLASS)}))
			.endsWith(new KeyFilter(remittance.getKey()))
			.start();
		edge.setAlias("Adjacent.PracticeNumberFilter");
		return (String)new KeySet(session.cache(), edge)
			.edges("provider")
			.end()
			.getNode()
			.getValue("code");
	}
}
