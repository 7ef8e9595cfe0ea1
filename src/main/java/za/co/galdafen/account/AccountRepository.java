/*
 * Looks up per-practice account information in the reactor graph and reads its status and
 * patient-liable amount. The constructor resolves the practice key once, from the Practice
 * interface and the practice id, and every getAccountInfo call filters on that key.
 */
package za.co.galdafen.account;

import za.co.galdafen.practice.Practice;
import za.co.pelvito.IKey;
import za.co.pelvito.INode;
import za.co.pelvito.IReactor;
import za.co.pelvito.base.IKeySet;
import za.co.pelvito.base.legacy.LegacyBase;

public class AccountRepository {

	IReactor ireactor;
	LegacyBase legacyBase;
	IKey practice;

	public AccountRepository(IReactor ireactor, LegacyBase legacyBase, Practice practice){
		this.ireactor = ireactor;
		this.legacyBase = legacyBase;
		this.practice = this.legacyBase.getReactorKey(ireactor.meta().getInterface("za.co.galdafen.Practice"),practice.getId());
	}
	
	public INode getAccountInfo(INode account) {
		if (account != null){
			// Only accountInfo edges that end at this practice's key count, and there must be
			// exactly one: zero or several matches give null, as does a null account.
			IKeySet edges = account.keySet().edges("za.co.galdafen.Account.accountInfo").endWith(new IKey[]{practice});
			if (edges.size() == 1){
				return edges.getNode();
			}	
		}
		return null;
	}

	public boolean isFlagged(INode accountInfo) {
		return !((Object) ireactor.meta().getValue("za.co.galdafen.AccountStatus.NORMAL")).equals(accountInfo.getValue("status"));
		
	}

	public Double getPatientLiable(INode accountInfo) {
		return accountInfo.getDouble("patientLiable");
	}
	
}
