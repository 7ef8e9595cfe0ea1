/*
 * UI step for editing an account's details through an AccountDetailsPanel, with accept and discard
 * actions. Accepting writes the panel's changes and the account in one transaction, and returns to
 * the parent step only when that succeeds.
 */
package za.co.galdafen.account.ui;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import javax.swing.JComponent;

import za.co.galdafen.account.Account;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.oaf.ActionGroup;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.Task;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.oaf.actions.AcceptStepAction;
import za.co.galdafen.oaf.actions.DiscardStepAction;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.galdafen.utils.validation.ValidationException;

public class ChangeAccountDetailsStep extends AccountUIStep {

	private AccountDetailsPanel ui;

	public ChangeAccountDetailsStep(Task parentTask, UIStep parentStep,
			Account account) {
		super("Change Account Details", parentTask, null, parentStep, account);
		ActionGroup g = new ActionGroup();
		g.addAction(new AcceptStepAction(this));
		g.addAction(new DiscardStepAction(this));
		addActionGroup(g);
	}

	@Override
	public boolean accept() throws ValidationException, IOException {
		Connection c = null;
		try {
			c = CacheManager.createConnection();
			// Auto-commit is off so the panel's changes and the account write commit together or
			// roll back together.
			c.setAutoCommit(false);
			// When the panel reports false, nothing is committed, the step stays open and false is
			// returned.
			if (ui.commitChanges(c)) {
				getAccount().write(c);
				c.commit();
				// Returns to the parent step only after the commit has succeeded.
				GaldaFen.getMainFrame().setUiStep(getParentStep());
				return true;
			}
		} catch (Exception e) {
			// Any failure, including a failed commit, rolls back what was written and shows the
			// error; false is then returned.
			try {
				if (c != null)
					c.rollback();
			} catch (SQLException e1) {
				LogUtils.logException(e1);
			}
			Application.showException(e);
		} finally {
			if (c != null) {
				try {
					c.close();
				} catch (SQLException e) {
					LogUtils.logException(e);
				}
			}
		}
		return false;
	}

	@Override
	public JComponent getUI() {
		if (ui == null) {
			ui = new AccountDetailsPanel(getAccount(), false);
		}
		return ui;
	}

	@Override
	public void activate() {
		// Relies on getUI having built the panel first; ui is null before that.
		ui.activate();
	}

	@Override
	public boolean discardChanges() {
		return false;
	}

}
