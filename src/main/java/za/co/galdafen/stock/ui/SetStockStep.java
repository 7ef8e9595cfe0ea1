/*
 * A "Set Stock Levels" step that shows a SetStockPanel with Accept and Discard actions. Accept
 * validates the panel and stops on errors or on warnings the user declines. It then commits the
 * panel's changes on a fresh connection with auto-commit off, rolls back on failure, closes the
 * connection in every case, and on success returns to the parent step. activate forwards the stock
 * code and column to the panel.
 */
package za.co.galdafen.stock.ui;

import com.jgoodies.validation.ValidationResult;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JOptionPane;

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

public class SetStockStep extends AbstractUIStep {

	/**
	 * Created lazily in getUI; accept and activate use it directly, so getUI must have run first.
	 */
	private SetStockPanel ui;
	private String stockCode;
	private int col;

	public SetStockStep(Task task, UIStep parent, String stockCode, int col) {
		super( "Set Stock Levels", task, null, parent );

		this.stockCode = stockCode;
		this.col = col;
		ActionGroup actionGroup = new ActionGroup();
		AcceptStepAction accept = new AcceptStepAction( this );
		accept.putValue(Action.NAME, "<html><body align=\"center\"><b><u>A</u>ccept</b></body></html>");
		actionGroup.addAction( accept );
		actionGroup.addAction( new DiscardStepAction( this ) );
		addActionGroup( actionGroup );
	}

	@Override
	public JComponent getUI() {
		if( ui == null ) {
			ui = new SetStockPanel();
		}
		return ui;
	}

	@Override
	public boolean accept() throws ValidationException, IOException {
		ValidationResult validation = ui.validateModel();
		if (validation.hasErrors() || validation.hasWarnings()) {
			Application.showValidationMessages(validation);
			// Errors always block acceptance; warnings pass only if the user answers Yes.
			if (validation.hasErrors() || 
					Application.showConfirmation(
							"Accept these warnings  ?", 
							"Warnings") != JOptionPane.YES_OPTION) {
				return false;
			}
		}
		Connection conn = null;
		try {
			conn = CacheManager.createConnection();
			// With auto-commit off, writes wait for an explicit commit, and commitChanges also
			// commits after each row.
			conn.setAutoCommit(false);
			ui.commitChanges(conn);
			conn.commit();
		} catch(Exception e) {
			// Rollback undoes only work that has not been committed; a rollback failure is just
			// logged, so the original exception is still shown.
			if(conn != null) {
				try {
					conn.rollback();
				} catch (SQLException e1) {
					LogUtils.logException(e1);
				}
			}
			Application.showException(e);
			return false;
		} finally {
			if(conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
					LogUtils.logException(e);
				}
			}
		}
		// Goes back to the parent step only after a successful commit.
		GaldaFen.getMainFrame().setUiStep( getParentStep() );
		return true;
	}

	@Override
	public void activate() {
		ui.activate(stockCode, col);
	}

}
