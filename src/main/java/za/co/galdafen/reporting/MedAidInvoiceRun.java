/*
 * Prints medical aid invoices on a progress dialog. print hands a Worker to ProgressDialog. Its
 * run executes the query's SQL, resolves each returned row to a scheme and account, and gathers
 * the matching bills into a list without duplicates, using outstanding bills or the full bill
 * history. Each gathered bill becomes a WCAInvoice when its scheme is workman's compensation, or
 * an Invoice otherwise. It is then either sent to a printer chosen once at the first bill, or,
 * when the Practice.TestStatements parameter starts with "true", written as a PDF into a directory
 * remembered in user preferences. The volatile ok flag is checked between stages and before each
 * bill, and clearing it stops the run.
 */
package za.co.galdafen.reporting;

import java.awt.FlowLayout;
import java.io.File;
import java.util.ArrayList;
import java.util.prefs.Preferences;

import javax.print.PrintService;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JPanel;

import za.co.galdafen.account.Account;
import za.co.galdafen.billing.Bill;
import za.co.galdafen.billing.ui.Invoice;
import za.co.galdafen.billing.ui.WCAInvoice;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.medicalaids.Scheme;
import za.co.galdafen.oaf.printing.JasperDocumentPrinter;
import za.co.galdafen.oaf.progress.ProgressDialog;
import za.co.galdafen.oaf.progress.ProgressWorker;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.practice.User;
import za.co.galdafen.reports.JasperDocument;
import za.co.galdafen.services.history.EventHistory;
import za.co.galdafen.ui.LogoLabel;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.Parameters;
import za.co.galdafen.utils.SQLUtils;
import za.co.galdafen.utils.Utils;

/**
 * MedAidInvoiceRun provides only one method - print.  This method will get all
 * invoices to be printed & print them one by one.
 */
public class MedAidInvoiceRun
{
	/** Worker does the actual work. */
	private static final class Worker extends ProgressWorker
	{
		private MedAidStatementQuery query;
		/**
		 * Cleared by interupt, by a missing printer or by an exception; volatile so a clear made
		 * from another thread is seen by the print loop in run.
		 */
		private volatile boolean ok = true;
		private JPanel component;

		/**
		 * Reset to null at the start of each run, so the directory chooser is shown at most once
		 * per run and every later PDF goes to the same folder.
		 */
		private File directory;
		private static final String FILE_NAME = "Inv";
		private static final String PDF_FILE_TYPE = ".pdf";
		private boolean outstanding;
		private Bill [] bills;


		/** Creates a new instance; sets worker parameters.*/
		public Worker(MedAidStatementQuery query, boolean outstanding)
		{
			this.query = query;
			this.outstanding = outstanding;
		}


		/** @see za.co.galdafen.oaf.progress.ProgressWorker#getDescription() */
		@Override
		public String getDescription()
		{
			return "Invoice Run";
		}


		/**
		 * @see java.lang.Runnable#run()
		 */
		@Override
		public void run()
		{
			this.fireProgressUpdated(0, "Building Query");
			String sql = query.getSQL();
			if (!ok) {
				return;
			}

			try {
				this.fireProgressUpdated(1.0, "Loading Schemes & Accounts");
				Object [][] os = CacheManager.executeQuery(sql);
				if (!ok) {
					return;
				}
				this.fireProgressUpdated(5.0, "Printing Statements");
				// The 95% left after the first 5% is split over twice the row count, so gathering
				// bills uses half of it; e.g. 10 rows give 4.75 per row.
				double progress = 95.0 / (os.length * 2);
				PrintService printer = null;
				Account account;
				Scheme scheme;
				String name;
				String code;
				long number;
				directory = null;
				ArrayList list = new ArrayList();
				for (int i = 0; i < os.length; i++) {
					name = SQLUtils.fieldToString(os[i][0]);
					code = SQLUtils.fieldToString(os[i][1]);
					number = SQLUtils.fieldToLong(os[i][2]);
					scheme = Scheme.getScheme(code);
					account = Account.getAccount(number);
					this.fireProgressUpdated(5 + (int) (progress * i), "Getting Bills " + name);
					// The account is filtered first with the row's scheme, then each bill again
					// with its own scheme, or null when it has no medical aid option.
					if (query.shouldPrint(scheme, account)) {
						if (outstanding) {
							Bill[] bs = account.getOutstandingBills();
							for (Bill b : bs) {
								scheme = null;
								if (b.getMedicalAidOption() != null) {
									scheme = b.getMedicalAidOption().getPlan().getScheme();
								}
								if (query.shouldPrint(scheme, account)) {
									// A bill reached through more than one row, e.g. an account
									// returned under two schemes, is kept once; contains compares
									// with equals.
									if(!list.contains(b)) {
										list.add(b);
									}
								}
							}
						} else {
							Bill[] bs = account.getBillHistory(true);
							for(int j=0; j< bs.length; j++) {
								scheme = null;
								if(bs[j].getMedicalAidOption() != null) {
									scheme = bs[j].getMedicalAidOption().getPlan().getScheme();
								}
								if(query.shouldPrint(scheme, account)) {
									if(!list.contains(bs[j])) {
										list.add(bs[j]);
									}
								}
							}
						}
					}
				}
				bills = new Bill[list.size()];
				list.toArray(bills);
				// The print phase starts where gathering ended, truncated: 10 rows at 4.75 give 5
				// + 47 = 52, and step spreads the remaining 48 over the bills.
				progress = 5 + (int) (os.length * progress);
				double step = (100 - progress) / bills.length;
				for (int i = 0; i < bills.length && ok; i++) {
					if (bills[i].getMedicalAidOption() != null) {
						this.fireProgressUpdated(progress + (int) (step * i), "Printing " + bills[i].getMedicalAidOption().getPlan().getScheme().getName());
					}
					JasperDocument invoice;
					if (bills[i].getMedicalAidOption() != null && bills[i].getMedicalAidOption().getPlan().getScheme().isWorkmansComp()) {
						invoice = new WCAInvoice(bills[i], null);
					} else {
						invoice = new Invoice(bills[i], null);
					}
					// The print service is looked up once, for the first bill; if none is returned
					// the run ends before anything is printed or filed.
					if (printer == null) {
						printer = JasperDocumentPrinter.getPrintService(invoice, null);
						if (printer == null) {
							ok = false;
							return;
						}
					}
					invoice.buildReport();
					if(Parameters.getString("Practice.TestStatements") != null 
							&& Parameters.getString("Practice.TestStatements").startsWith("true")) {
						// On the first filed bill the saved default is loaded, the user may pick
						// another folder, and the result is saved for next time.
						if (directory == null) {
							directory = getDefaultDir();
							selectDirectory();
							setDefaultDir(directory);
						} 
						// Each PDF is named from its bill number, e.g. bill 1234 gives
						// Inv1234.pdf.
						JasperDocumentPrinter.printToFile(invoice, new File(directory, FILE_NAME 
								+ bills[i].getBillNumber() + PDF_FILE_TYPE).getPath());
						insertHistory("file", bills[i].getAccount());
					} else {
						JasperDocumentPrinter.printDocument(invoice, printer, false);
						insertHistory("print", bills[i].getAccount());
					}
				}
			} catch(Exception e) {
				// Any exception ends the whole run, and the remaining bills are not printed.
				GaldaFen.showException("Statement Run Failed", e);
				ok = false;
			}
		}


		/**
		 * Interupt method; used to interupt the worker class.
		 * @see za.co.galdafen.oaf.progress.ProgressWorker#interupt()
		 */
		@Override
		public void interupt()
		{
			ok = false;
		}


		/** @see za.co.galdafen.oaf.progress.ProgressWorker#isInteruptable() */
		@Override
		public boolean isInteruptable()
		{
			return true;
		}


		/** @see za.co.galdafen.oaf.progress.ProgressWorker#getComponent() */
		@Override
		public JComponent getComponent()
		{
			if(component == null) {
				component = new JPanel();
				component.setLayout(new FlowLayout(FlowLayout.CENTER));

				component.add(new LogoLabel("pc.gif"));
				component.add(new LogoLabel("uploadarrow.gif"));
				component.add(new LogoLabel("printer.gif"));
			}
			return component;
		}
		
		/** @see za.co.galdafen.oaf.progress.ProgressWorker#getPriority() */
		public int getPriority() {
			return super.getPriority();
		}

		private void selectDirectory() {
			JFileChooser chooser = new JFileChooser();
			chooser.setAcceptAllFileFilterUsed(false);
			chooser.setCurrentDirectory(directory);
			chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			// Cancel or no selection leaves directory as the saved default loaded just before.
			if(chooser.showDialog(GaldaFen.getMainFrame(), "Select Directory") == 
				JFileChooser.CANCEL_OPTION || chooser.getSelectedFile() == null) {
				return;
			}
			String selectedString = chooser.getSelectedFile().getAbsolutePath();
			directory = new File(selectedString);
		}
		
		private void setDefaultDir(File dir) {
			Preferences prefs = Preferences.userNodeForPackage(this.getClass());
			// The preference key includes the practice id, so each practice keeps its own folder.
			prefs.put(SQLUtils.valueToParam(Practice.getInstance().getId())+"/TestMedStmt", dir.getAbsolutePath());
		}

		private File getDefaultDir() {
			Preferences prefs = Preferences.userNodeForPackage(this.getClass());
			// Falls back to the user's home folder, and a stored relative path is resolved against
			// the application folder.
			String defaultDir = prefs.get(SQLUtils.valueToParam(Practice.getInstance().getId())+"/TestMedStmt"
					, System.getProperty("user.home"));
			directory = new File(defaultDir);
			if(!directory.isAbsolute()) {
				directory = new File(Utils.getApplicationFolder(), defaultDir);
			}
			return directory;
		}
		
		/**
		 * Records a "print" or "file" event for the account under "account.invoice", with its
		 * account number, liable balance, the practice and the current user.
		 */
		private static void insertHistory(String type, Account account) {
			EventHistory eventHist = new ClientEventHistory();
			eventHist.addEventHistory(
				CacheManager.getConnection(),
				type,
				"account.invoice", 
				"account", 
				account.getNumber(), 
				null, 
				account.getBalanceLiable(false), 
				null, 
				Practice.getInstance().getId(), 
				User.getCurrentUser().getUserId(), 
				null
			);
		}
	}


	/**
	 * Prints all documents associated with the provided query.  If printing
	 * was cancelled the method gracefully stops.
	 * @param query MedAidStatementQuery containing which medical aids/accounts printed.
	 * @param outstanding boolean true if only outstanding bills are printed.
	 */
	public static void print(MedAidStatementQuery query, boolean outstanding)
	{
		new ProgressDialog(new Worker(query, outstanding)).doWork();
	}
}
