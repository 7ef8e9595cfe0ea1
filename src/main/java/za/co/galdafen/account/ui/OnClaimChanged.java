/*
 * Records a claim change by running one command built from the ClaimChanged.Insert template, using
 * the account id, the current time, the original claim and the current user's id. write returns
 * true when the command runs, and false after logging when it throws CacheException.
 */
package za.co.galdafen.account.ui;

import java.util.Date;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.data.Strings;
import za.co.galdafen.practice.User;
import za.co.galdafen.utils.logging.LogUtils;

public class OnClaimChanged {

	private long accountId;
	private double originalClaim;

	public OnClaimChanged() {
		super();
	}
	
	public boolean write(){
		String sql = Strings.formatString("ClaimChanged.Insert",
				SQLUtils.valueToParam(accountId),
				SQLUtils.valueToParam(new Date()),
				SQLUtils.valueToParam(originalClaim),
				SQLUtils.valueToParam(User.getCurrentUser().getId()));
		try{
			CacheManager.executeCommand(sql);
			return true;
		}catch(CacheException ce){
			LogUtils.logException(ce);
			return false;
		}
	}

	public void setAccountId(long accountId) {
		this.accountId = accountId;
	}

	/**
	 * Must not be null, since unboxing a null Double throws NullPointerException.
	 */
	public void setOriginalClaim(Double originalClaim) {
		this.originalClaim = originalClaim.doubleValue();
	}
}
