/*
 * Lets the user pick an account in a panel and then act on it: remove it with its members, change
 * the WCA scheme for its patients, open account-type or audit-trail steps, run an audit report, or
 * export accounts for bulk SMS to an .xls file. The panel's selection listener stores the chosen
 * account in the shared `account` field and calls updateActions. That method enables the actions
 * from the selection and caches the changeable patients in `patients` for the scheme action.
 * Removal deletes the members through a reactor session and the account on one connection with
 * auto-commit off, and the finally block always rolls back and closes that connection.
 */
package za.co.galdafen.administration;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.filechooser.FileFilter;

import za.co.galdafen.account.Account;
import za.co.galdafen.actor.Actor;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.data.Strings;
import za.co.galdafen.ioc.IObjectContainer;
import za.co.galdafen.medicalaids.ChangableWCAClaim;
import za.co.galdafen.oaf.ActionGroup;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.reactor.ui.ReactorSession;
import za.co.galdafen.reporting.AuditReportDataSource;
import za.co.galdafen.reporting.ReportOptionsChooserAction;
import za.co.galdafen.reports.JasperDocument;
import za.co.galdafen.ui.AbstractUIStep;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.ObjectSelectionEvent;
import za.co.galdafen.ui.ObjectSelectionListener;
import za.co.galdafen.ui.WaitDialog;
import za.co.galdafen.utils.concurrent.BackgroundTask;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.galdafen.utils.validation.ValidationException;
import za.co.pelvito.IReactor;
import za.co.pelvito.ISession;

final class ViewAccountStep extends AbstractUIStep{

	/**
	 * Created lazily by getUI; activate dereferences it, so getUI must run before activate.
	 */
	private ViewAccountPanel ui;
	/**
	 * Current selection set by the panel listener; null until something is chosen and again after
	 * a successful removal.
	 */
	private Account account;

	
	/**
	 * These four actions are kept in fields because updateActions toggles their enabled state; the
	 * two report and export actions are never toggled after construction.
	 */
	private RemoveAccountAction removeAction;
	private ChangeWCASchemeAction changeSchemeAction;
	private AccountTypesAction accountTypesAction;
	private ViewTransAction viewTransAction;
	/**
	 * Filled by updateActions from the current account and read later by ChangeWCASchemeAction, so
	 * the dialog gets the patients computed at the last selection.
	 */
	private Patient[] patients;
	
	private final class RemoveAccountAction extends AbstractAction{

		public RemoveAccountAction() {
			putValue(NAME, "Remove Account");
			putValue(MNEMONIC_KEY, Integer.valueOf('R'));

		}

		@Override
		public void actionPerformed(ActionEvent e) {

			// Uses the outer `account` field; updateActions enables this action only while that
			// field is non-null.
			removeAccount(account);

		}

	}

	private final class ChangeWCASchemeAction extends AbstractAction{
		
		public ChangeWCASchemeAction() {
			super("<html><body align=\"center\">Change <b><u>W</u>CA Scheme </b></body></html>");
			putValue(MNEMONIC_KEY, Integer.valueOf('W'));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			
			
			// Passes the patients cached at the last updateActions call rather than recomputing
			// them here.
			WCASchemeChangerDialog dialog = new WCASchemeChangerDialog( 
					getMainFrame()
				, null
				, patients);dialog.setVisible(true);
			
		
			// After the dialog, the screen moves to a fresh AdminUIStep instead of staying on this
			// step.
			AdminUIStep step = new AdminUIStep();
			getMainFrame().setUiStep(step);

		}

	}
	
	private final class AccountTypesAction extends AbstractAction{

		public AccountTypesAction() {
			super("<html><body align=\"center\">View / Amend<b><br><u>A</u>ccount Types </b></body></html>");
			putValue(MNEMONIC_KEY, Integer.valueOf('A'));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			
			// Passes this step as the previous step.
			AccountTypesStep step = new AccountTypesStep("View / Amend Account Types",ViewAccountStep.this);
			getMainFrame().setUiStep(step);

		}
	}

	private final class ViewTransAction extends ReportOptionsChooserAction{

		public ViewTransAction() {
			super(ViewAccountStep.this);
			putValue(NAME, "<html><body align=\"center\">View <b><br>Audit <u>T</u>rail </b></body></html>");
			putValue(MNEMONIC_KEY, Integer.valueOf('T'));
			putValue("reportName", "Audit Trail");
			
			putValue("groups", null);
			putValue("checkBoxes", null);
			putValue("period", 5);
			
			Map<String, Object> parms = new HashMap<String, Object>();
			parms.put("TranType", "TranType");

			putValue("parms", parms);

		}


		/**
		 * Builds no report: it switches the screen to an AccountTransStep for the selected account
		 * with the given parms and returns null instead of a document.
		 */
		@Override
		protected JasperDocument getReport(Date startDate, Date endDate,
				String[] groups, String[] checkBoxes, Map<String, Object> parms) {
			
			AccountTransStep auditReportStep = new AccountTransStep("View Audit Trail",ViewAccountStep.this,account,parms);
			getMainFrame().setUiStep(auditReportStep);
			return null;

		}


	}
	
	private final class ViewAllTransAction extends ReportOptionsChooserAction{

		public ViewAllTransAction() {
			super(ViewAccountStep.this);
			putValue(NAME, "<html><body align=\"center\"><b>A<u>u</u>dit Report</b></html>");
			putValue(MNEMONIC_KEY, Integer.valueOf('U'));
			putValue("reportName", "Transaction Audit Report");
			
			putValue("groups", null);
			putValue("checkBoxes", null);
			putValue("period", 5);
			
			Map<String, Object> parms = new HashMap<String, Object>();
			parms.put("TranType", "TranType");

			putValue("parms", parms);

		}


		@Override
		protected JasperDocument getReport(Date startDate, Date endDate,
				String[] groups, String[] checkBoxes, Map<String, Object> parms) {
			
			// Unlike ViewTransAction, this produces an actual Jasper report from
			// AuditReportDataSource, filtered by parms rather than by the selected account.
			return new JasperDocument("Audit Report","reports/AuditReport.jasper",new AuditReportDataSource(parms),parms);

		}


	}
	
	private final class AccountExportAction extends AbstractAction{

		public AccountExportAction() {
			super("<html><body align=\"center\">Export for<b><br>Bulk <u>S</u>MS </b></body></html>");
			putValue(MNEMONIC_KEY, Integer.valueOf('S'));
		}

		@Override
		public void actionPerformed(ActionEvent e) {

			JFileChooser fileChooser = new JFileChooser();
			fileChooser.setAcceptAllFileFilterUsed(false);
			fileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
			fileChooser.setAcceptAllFileFilterUsed(false);
			fileChooser.setFileFilter(new FileFilter() {

				@Override
				public boolean accept(File f) {
					// Case-insensitive match, so a file named "A.XLS" is listed too; directories
					// stay visible so the user can navigate.
					return (f.isDirectory() || f.getName().toLowerCase().endsWith(".xls"));
				}

				@Override
				public String getDescription() {
					return "XL Speadsheet Files (*.xls)";
				}
			});

			int result = fileChooser.showDialog(GaldaFen.getMainFrame(),"Select Directory");
			// Only CANCEL exits here; an error result falls through to the null-file check below.
			if (result==JFileChooser.CANCEL_OPTION) return;
			
			if (fileChooser.getSelectedFile()==null) return;

			String filename= fileChooser.getSelectedFile().getAbsolutePath();
			
			// A path without the suffix gets one, so picking directory /data/out yields
			// /data/out.xls.
			if (!filename.endsWith(".xls")) filename = filename + ".xls";

			
			SMSAccountExcelExport exporter;
			String sql;
			try {

				// The query runs on the calling thread before the wait dialog opens; only the
				// spreadsheet writing happens in the Worker.
				sql = Strings.getString("Account.GetForBulkSMS");
				
				exporter = new SMSAccountExcelExport(CacheManager.executeQuery(sql),filename);
				WaitDialog waitDialog = new WaitDialog(new Worker(exporter));
				
				waitDialog.doWork();
				
				
			} catch (CacheException ex) {
				// A query failure is only logged and the action ends without telling the user.
				LogUtils.logException(ex);
				return;
			} 

		}

	}
	
	
	/**
	 * Wraps the export so WaitDialog can run it; it is not interruptible, so the dialog stays
	 * until export() returns or throws.
	 */
	private static final class Worker extends WaitDialog.Worker{

		private JPanel component;
		SMSAccountExcelExport smsExcelExport;

		private Worker(SMSAccountExcelExport smsExcelExport) {
			this.smsExcelExport=smsExcelExport;
		}

		@Override
		public String getDescription() {
			return "Creating xls";
		}

		@Override
		public JComponent getComponent() {
			// Built once and reused; the panel is empty and only gives the dialog a centred area.
			if (component == null) {
				component = new JPanel();
				component.setLayout(new FlowLayout(FlowLayout.CENTER));
			}

			return component;
		}

		@Override
		public void run() {
			try {
				smsExcelExport.export();
			} catch (IOException e) {
				// An IOException while writing is logged and swallowed, so the dialog closes as if
				// the export had finished.
				LogUtils.logException(e);
			}
			
		}

		@Override
		public boolean isInteruptable() {
			return false;
		}

	}
	
	
	
	
	

	/**
	 * Actor whose only active callback is confirm, which shows a Yes/No dialog titled "Delete
	 * Account Members" over this step's UI; the error, log and notify callbacks do nothing,
	 * confirmAll and both retry methods return false, and confirmEach returns null.
	 */
	class DeleteAccountActor implements Actor{

		@Override
		public boolean confirm(String message, boolean yesNo) throws Exception {
			return showConfirmationDialog(message, yesNo);
		}

		private boolean showConfirmationDialog(String message, boolean yesNo)
		throws Exception {

			return Application.showConfirmation(getUI(),   message,
					"Delete Account Members") == JOptionPane.YES_OPTION;
		}

		public void handleError(String object, String ref, Throwable ex) {

		}

		public void handleError(String ref) {

		}

		public void handleError(Throwable ex) {

		}

		public void log(String message) {

		}

		public boolean isSilentOverwrite() {
			return false;
		}

		public void notify(String title) {

		}

		public <T> boolean confirmAll(String message, Class<T> clazz,
				List<T> candidates) throws Exception {
			return false;
		}

		public <T> List<T> confirmEach(String message, Class<T> clazz,
				List<T> candidates) throws Exception {
			return null;
		}

		public boolean retry(int count, String message)  throws Exception{
			return false;
		}

		public boolean retry(int count,Throwable ex)  throws Exception{
			return false;
		}

		public <T> void monitorTask(BackgroundTask<T> task) {
			return ;
		}

	}

	@SuppressWarnings("unchecked")
	private void removeAccount(final Account account) {


		// Only accounts with no transactions may be removed; otherwise an error message is shown
		// and nothing is touched.
		if (!account.isUnused()) {
			Application.showMessage("Cannot delete an account that has transactions", "Cannot Delete Account",JOptionPane.ERROR_MESSAGE);
			return;
		}

		Connection con = null;
		ISession session = null;
		try {
			con = CacheManager.createConnection();
			// Auto-commit is off so the member removal and the account delete commit together or
			// not at all.
			con.setAutoCommit(false);
			

			IReactor reactor;
				reactor = getReactor();


			
			 PatientRemover removalActor = 
					new PatientRemover(ReactorSession.root(), 
					account.getMembers());
			 
			 Actor actor = new DeletePatientActor();
			 
			 session = createNewSession(reactor);
			 
			 // If the remover reports failure, nothing is committed and the finally rollback
			 // discards any partial work.
			 boolean success = removalActor.execute(con, session, actor);
			 
			 
			 
				if (success) {
					account.delete(con);
					// The session is saved before the connection commits; an exception in either
					// leaves the commit undone and is shown to the user.
					session.save();
					con.commit();
					GaldaFen.showMessage("The Account and all its members have been deleted", "Delete Account",JOptionPane.INFORMATION_MESSAGE);
					// Clears both the panel and the field so no action can run against the deleted
					// account.
					ui.setAccount(null);
					this.account = null;
				}

				
		} catch (Exception ex) {

			Application.showException(ex);
		} finally {
			
			if (session!=null) {
				// Runs on success and failure alike, releasing the session whether or not it was
				// saved.
				session.clear();
				session.close();
			}
			

			// Undo anything left uncommitted before releasing the connection
			if (con != null) {
				try {
					// After a successful commit this rollback has nothing to undo; each of
					// rollback and close logs its own SQLException so close still runs if rollback
					// fails.
					con.rollback();
				} catch (SQLException e) {
					LogUtils.logException(e);
				}
				try {
					con.close();
				} catch (SQLException e) {
					LogUtils.logException(e);
				}
			}
		}


	}
	
	private ISession createNewSession(IReactor reactor) {
		// Writable and without auto-commit, so session changes persist only through the explicit
		// save() in removeAccount.
		ISession session = reactor.session().newSession();
		session.setReadOnly(false);
		session.setAutoCommit(false);
		return session;
	}

	/**
	 * Looks up the reactor registered under the name "galdafen" in the application's object
	 * container.
	 */
	private IReactor getReactor() throws Exception {
		IObjectContainer oc = Application.getInstance().getManager(IObjectContainer.class);
		return oc.resolve(IReactor.class,"galdafen");
	}



	protected ViewAccountStep(String title, UIStep previous) {
		super("Choose an Account", title, previous);

		// Each action sits in its own group of one.
		ActionGroup group1 = new ActionGroup();
		group1.addAction(removeAction = new RemoveAccountAction());
		this.addActionGroup(group1);

		ActionGroup group2 = new ActionGroup();
		group2.addAction(changeSchemeAction = new ChangeWCASchemeAction());
		this.addActionGroup(group2);
		
		ActionGroup group3 = new ActionGroup();
		group3.addAction(accountTypesAction = new AccountTypesAction());
		this.addActionGroup(group3);
		
		
		ActionGroup group4 = new ActionGroup();
		group4.addAction(viewTransAction = new ViewTransAction());
		this.addActionGroup(group4);
		
		ActionGroup group5 = new ActionGroup();
		group5.addAction(new ViewAllTransAction());
		this.addActionGroup(group5);
		
		ActionGroup group6 = new ActionGroup();
		group6.addAction(new AccountExportAction());
		this.addActionGroup(group6);
		

	}

	@Override
	public boolean accept() throws ValidationException, IOException {
		// Always returns false.
		return false;
	}

	@SuppressWarnings("unchecked")
	@Override
	public JComponent getUI() {
		if (ui == null){
			ui = new ViewAccountPanel();

			ui.addObjectSelectionListener(new ObjectSelectionListener(){

				@Override
				public void objectSelected(ObjectSelectionEvent event) {

					// The selection is cast to Account without a check, so the panel must only
					// publish Account objects.
					account = (Account)event.getSelection();
					updateActions();
				}

			});


		}
		return ui;
	}

	@Override
	public void updateActions() {
		removeAction.setEnabled(account != null);
		// Account types need no selection, so this stays enabled even when account is null.
		accountTypesAction.setEnabled(true);
		viewTransAction.setEnabled(account != null);
		
		 // Called even when account is null; the scheme action is enabled only when this returns a
		 // non-empty array.
		 patients = ChangableWCAClaim.getChangeablePatients(account);
		 
		 if (patients!=null && patients.length>0) {
			 changeSchemeAction.setEnabled(true);
		 } else {
			 changeSchemeAction.setEnabled(false);
		 }

	}

	@Override
	public void activate() {
		
		ui.activate();

	}
}
