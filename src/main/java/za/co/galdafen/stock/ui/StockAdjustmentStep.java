/*
 * A UI step where stock adjustments are entered in a StockAdjustmentPanel and saved. The
 * constructor adds Accept and Discard actions. getUI creates the panel lazily, and accept and
 * activate use that field without a null check, so getUI must run before either of them. accept
 * validates the input, commits the panel's changes on one connection and then returns to the
 * parent step.
 */
package za.co.galdafen.stock.ui;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import javax.swing.Action;
import javax.swing.JComponent;

import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.oaf.ActionGroup;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.Task;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.oaf.actions.AcceptStepAction;
import za.co.galdafen.oaf.actions.DiscardStepAction;
import za.co.galdafen.ui.AbstractUIStep;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.galdafen.utils.validation.ValidationException;

public class StockAdjustmentStep extends AbstractUIStep {

	private StockAdjustmentPanel ui;
	
	public StockAdjustmentStep(Task task, UIStep parent) {
		super("Stock Adjustment", task, null, parent);
		
	    ActionGroup group = new ActionGroup();

	    AcceptStepAction action = new AcceptStepAction(this);
		action.putValue(Action.NAME,"<html><body align=\"center\"><b><u>A</u>ccept</b></body></html>");
	    group.addAction(action);
		group.addAction(new DiscardStepAction(this));

		addActionGroup(group);
	}

	public JComponent getUI() {
		if (this.ui==null) {
			this.ui=new StockAdjustmentPanel();
		}
		return this.ui;
	}

	/**
	 * Commits the adjustments in a single transaction and returns to the parent step.
	 */
	public boolean accept() throws ValidationException, IOException {
		// If validation fails, nothing is written, the step stays current and false is returned.
		if (this.ui.validateAll(true)) {
			Connection conn = null;
			try {
				conn=CacheManager.createConnection();
				// With auto-commit off, all of the panel's writes are committed together by the
				// commit below or undone together by the rollback.
				conn.setAutoCommit(false);
				this.ui.commitChanges(conn);
				conn.commit();

			} catch (Exception e) {
				if (conn!=null) 
					try {
						conn.rollback();
					} catch (SQLException e1) {
						LogUtils.logException(e1);
					}
				Application.showException(e);
			} finally {
				// Closing happens in finally, so the connection is released after both a commit
				// and a rollback.
				if (conn!=null) 
					try {
						conn.close();
					} catch (SQLException e) {
						LogUtils.logException(e);
					}
			}

			// This is reached whether or not the commit succeeded, because errors are caught
			// above, so the step always returns to its parent after a valid form.
			GaldaFen.getMainFrame().setUiStep(this.getParentStep());

			return true;
		}
		return false;
	}

	@Override
	public void activate() {
		this.ui.activate();
	}

	
	
}
