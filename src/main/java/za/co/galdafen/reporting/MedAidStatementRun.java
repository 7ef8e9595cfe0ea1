package za.co.galdafen.reporting;

import java.awt.FlowLayout;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.prefs.Preferences;

import javax.print.PrintService;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import net.sf.jasperreports.engine.JRException;

import za.co.galdafen.account.Account;
import za.co.galdafen.billing.AdditionalBillDetails;
import za.co.galdafen.billing.Bill;
import za.co.galdafen.billing.Employer;
import za.co.galdafen.billing.WCABillDetails;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.medicalaids.Scheme;
import za.co.galdafen.oaf.printing.JasperDocumentPrinter;
import za.co.galdafen.oaf.progress.ProgressDialog;
import za.co.galdafen.oaf.progress.ProgressWorker;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.practice.User;
import za.co.galdafen.reporting.accounts.MedAidStatementRunSummary;
import za.co.galdafen.reports.JasperDocument;
import za.co.galdafen.services.history.EventHistory;
import za.co.galdafen.ui.LogoLabel;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.Parameters;
import za.co.galdafen.utils.logging.LogUtils;

/*
 * Prints medical aid and WCA statements for the accounts selected by a MedAidStatementQuery,
 * showing the progress in a progress dialog
 * 
 */
class MedAidStatementRun {

	/**
	 * Worker is the Medical Aid Statement Run
	 * 
	 *
	 */
	private static final class Worker extends ProgressWorker {
		
		/**
		 * The query that selects the schemes and accounts to print
		 * 
		 */
		private MedAidStatementQuery query;
		
		/**
		 * Cleared when the run is interrupted or fails
		 * 
		 */
		private volatile boolean ok = true;
		
		/**
		 * The panel shown in the progress dialog
		 * 
		 */
		private JPanel component;
		
		/**
		 * The directory test statements are saved to
		 * 
		 */
		private File directory;
		
		/**
		 * The file name prefix and file type of saved statements
		 * 
		 */
		private static final String FILE_NAME = "MAStmt";
		private static final String PDF_FILE_TYPE = ".pdf";
	
		/**
		 * Options for the Medical Aid Statements
		 * 
		 */
		private boolean outstanding;
		private boolean unSupportedClaimsOnly;
	
		/**
		 * A scheme together with one of its accounts
		 * 
		 *
		 */
		private static class SchemeAccount {
			private Scheme scheme;
			private Account account;
		}
		private SchemeAccount[] sortedSchemes;
		private ArrayList<SchemeAccount> accountList;
		
		/**
		 * Creates the worker for the statement run
		 * 
		 * @param query selects the schemes and accounts to print
		 * @param outstanding print Outstanding bills only
		 * @param unSupportedClaimsOnly include Medical Aid Not Supported bills only
		 */
		public Worker( MedAidStatementQuery query, boolean outstanding, boolean unSupportedClaimsOnly ) {
			this.query = query;
			this.outstanding = outstanding;
			this.unSupportedClaimsOnly = unSupportedClaimsOnly;
		}
		
		/**
		 * @return the statement description
		 */
		public String getDescription() {
			return "Medical Aid Statement Run";
		}
		
		/**
		 * Initialise the process to print a Medical Aid Statement that either
		 * is WCA and/or normal medical aid statements.
		 */
		public void run() {
			fireProgressUpdated( 0.0, "Building Query" );
			String sql = query.getSQL();
			// The flag is checked between the long steps so an interrupt set from the dialog stops
			// the run before it moves on.
			if ( !ok ) return;
			try {			
				fireProgressUpdated( 1.0, "Loading Schemes & Accounts" );
				Object[][] rows = CacheManager.executeQuery(sql);
				if ( !ok ) return;
				fireProgressUpdated( 5.0, "Printing Statements" );
				// The remaining 95 percent is split between two passes over the rows: checking,
				// then printing. An empty result makes this step infinite, but the loops below do
				// not run.
				double step = ( (double)95 / (double)( rows.length * 2 ) );
				PrintService printService = null;
				directory = null;
				accountList = new ArrayList<SchemeAccount>(rows.length);
				for ( int i = 0; i < rows.length; i++ ) {
					String accountName = SQLUtils.fieldToString(rows[i][0]);
					String schemeName = SQLUtils.fieldToString(rows[i][1]);
					long accountId = SQLUtils.fieldToLong(rows[i][2]);
					Scheme scheme = Scheme.getScheme(schemeName);
					Account account = Account.getAccount(accountId);
					// Progress counts every row, including rows later left out by the conditions.
					fireProgressUpdated( 5 + (int) ( step * i ), "Checking & Sorting " + accountName );
					if (query.shouldPrint( scheme, account ) ) {
						SchemeAccount a = new SchemeAccount();
						a.account = account;
						a.scheme = scheme;
						accountList.add(a);
					}
				}
				sortedSchemes = new SchemeAccount[accountList.size()];
				accountList.toArray(sortedSchemes);
				// Sort by scheme name; WCA accounts of the same scheme are further sorted by employer
				Arrays.sort(sortedSchemes, new Comparator<SchemeAccount>(){
					public int compare(SchemeAccount a1, SchemeAccount a2) {

						// Schemes are compared by name, so accounts of one scheme print together.
						int result = a1.scheme.getName().compareTo(a2.scheme.getName());
						// Only WCA accounts of the same scheme are compared by the employer on
						// their first outstanding WCA bill. An account with an employer sorts
						// after one without, and accounts with no employer keep the scheme order.
						if (result == 0 && a1.scheme.isWorkmansComp()){

							Employer e1 = null;
							Employer e2 = null;
							try{
								Bill[] bills = a1.account.getOutstandingBills();
								for (int i = 0; i < bills.length; i++){
									AdditionalBillDetails abd = bills[i].getAdditionalDetails();
									if (abd instanceof WCABillDetails){
										e1 = ((WCABillDetails)abd).getClaim().getEmployer();
										break;
									}
								}
								bills = a2.account.getOutstandingBills();
								for (int i = 0; i < bills.length; i++){
									AdditionalBillDetails abd = bills[i].getAdditionalDetails();
									if (abd instanceof WCABillDetails){
										e2 = ((WCABillDetails)abd).getClaim().getEmployer();
										break;
									}
								}
								if (e1 != null && e2 != null){
									return e1.getEmployerName().compareTo( e2.getEmployerName() );
								}else if (e1 != null){
									return 1;
								}else if (e2 != null){
									return -1;
								}else{
									return result;
								}
							}catch(IOException e){
								LogUtils.logException(e);
							}
						}
						return result;
					}
				});
				ArrayList<Account> printedAccounts = new ArrayList<Account>();
				ArrayList<Scheme> printedSchemes = new ArrayList<Scheme>();
				// Printing starts where the checking pass ended, about 52 percent for any
				// non-empty result, and the printing pass uses up the rest of the range up to 100.
				int startMark = 5 + (int)( rows.length * step );
				step = ( 100.0 - startMark ) / sortedSchemes.length;
				for ( int i = 0; i < sortedSchemes.length && ok; i++ ) {
					fireProgressUpdated( startMark + (int) ( step * i ), "Printing " + sortedSchemes[i].scheme.getName() );
					JasperDocument document = null;
					if (sortedSchemes[i].scheme.isWorkmansComp()){
						document = new WCAStatement( sortedSchemes[i].scheme, sortedSchemes[i].account, outstanding );
					}else{
						document = new MedAidStatement( sortedSchemes[i].scheme, sortedSchemes[i].account, outstanding, unSupportedClaimsOnly );
					}
					// The print service is chosen once, from the first document, and reused for
					// every later statement and the summary. Cancelling that choice ends the whole
					// run.
					if (printService == null){
						printService = JasperDocumentPrinter.getPrintService(document, null);
						if (printService == null){
							ok = false;
							return;
						}
					}
					document.buildReport();
					int rowCount = 0;
					if (document instanceof WCAStatement){
						rowCount = ((WCAStatement)document).getRowCount();
					}else if (document instanceof MedAidStatement){
						rowCount = ((MedAidStatement)document).getRowCount();
					}
					// Statements with no rows are neither printed nor recorded in history or the
					// summary.
					if (rowCount > 0){
						// In test mode statements are written to PDF files. The directory is asked
						// for once per run, starting from the directory this practice last used.
						if (Parameters.getString("Practice.TestStatements") != null && Parameters.getString("Practice.TestStatements").startsWith("true")){
							if (directory == null){
								directory = getDefaultDir();
								selectDirectory();
								setDefaultDir(directory);
							}
							// The file name joins the prefix, the scheme name and the account
							// number, in the chosen directory.
							JasperDocumentPrinter.printToFile( document, new File(directory, FILE_NAME + sortedSchemes[i].scheme.getName() + sortedSchemes[i].account.getNumber() + PDF_FILE_TYPE).getPath() );
						}else{
							JasperDocumentPrinter.printDocument(document, printService, false);
						}
						Account account = sortedSchemes[i].account;
						printedAccounts.add(account);
						printedSchemes.add(sortedSchemes[i].scheme);
						// A history event with the balance on claim is recorded for each account
						// that was printed.
						EventHistory eh = new ClientEventHistory();
						eh.addEventHistory(
							CacheManager.getConnection(),
							"print", "account.medaidstatement",
							"account", account.getId(), null,
							account.getBalanceOnClaim(false),null,
							Practice.getInstance().getId(), User.getCurrentUser().getUserId(), null);
					}
				}
				if (printedAccounts.size() > 0){
					if (GaldaFen.showConfirmation("Do you want to print a Statement Run Summary ", "Print Summary") == JOptionPane.OK_OPTION){
						try {

							MedAidStatementRunSummary document = new MedAidStatementRunSummary( printedAccounts, printedSchemes, query.getConditions() );

							document.buildReport();
							if (Parameters.getString("Practice.TestStatements") != null && Parameters.getString("Practice.TestStatements").startsWith("true")){
								// In test mode the summary is written to the directory chosen for
								// the statements; that directory is always set here, because at
								// least one statement was saved.
								JasperDocumentPrinter.printToFile( document, new File(directory, "Summary" + PDF_FILE_TYPE).getPath() );
							}else{
								JasperDocumentPrinter.printDocument(document, printService, false);
							}

						} catch (FileNotFoundException e) {
							LogUtils.logException(e);
						} catch (JRException e) {
							LogUtils.logException(e);
						}
					}
				}
			} catch ( Exception e ) {
				GaldaFen.showException( "Statement Run Failed", e );
				ok = false;
			}
		}
		
		/**
		 * Stops the statement run
		 */
		public void interupt() {
			ok = false;
		}
		
		/**
		 * The run can be interrupted
		 * 
		 * @return is true 
		 */
		public boolean isInteruptable() {
			return true;
		}
		
		/**
		 * To set up the panel to be displayed while the run is in progress
		 */
		public JComponent getComponent() {
			if ( component == null ) {
				component = new JPanel();
				component.setLayout( new FlowLayout( FlowLayout.CENTER ) );
				component.add( new LogoLabel( "pc.gif" ) );
				component.add( new LogoLabel( "uploadarrow.gif" ) );
				component.add( new LogoLabel( "printer.gif" ) );
			}
			return component;
		}
		
		/**
		 * @return the priority
		 */
		public int getPriority() {
			return super.getPriority();
		}

		/**
		 * To allow the selection of the directory 
		 * To save statements to desired destinations
		 */
		private void selectDirectory() {
			JFileChooser directoryChooser = new JFileChooser();
			directoryChooser.setAcceptAllFileFilterUsed( false );
			directoryChooser.setCurrentDirectory( directory );
			directoryChooser.setFileSelectionMode( JFileChooser.DIRECTORIES_ONLY );
			if ( directoryChooser.showDialog( GaldaFen.getMainFrame(), "Select Directory" ) != JFileChooser.CANCEL_OPTION && directoryChooser.getSelectedFile() != null ) {					
				String dirName = directoryChooser.getSelectedFile().getAbsolutePath();
				directory = new File( dirName );
			}
		}

		/**
		 * Stores the directory as the default directory for test statements
		 * of the current practice
		 * 
		 * @param directory the directory to store
		 */
		private void setDefaultDir(File directory) {
			Preferences preferences = Preferences.userNodeForPackage( getClass() );
			// The preference key is scoped by practice id, so each practice keeps its own test
			// directory.
			preferences.put(SQLUtils.valueToParam( Practice.getInstance().getId() ) + "/TestMedStmt", directory.getAbsolutePath() );
		}
		
		/**
		 * Loads the default directory for test statements of the current practice,
		 * falling back to the user's home directory
		 * 
		 * @return the default directory
		 */
		private File getDefaultDir() {
			Preferences preferences = Preferences.userNodeForPackage( getClass() );
			// Falls back to the user's home directory when this practice has no saved directory.
			// Also sets the directory field as a side effect.
			String path = preferences.get(SQLUtils.valueToParam( Practice.getInstance().getId() ) + "/TestMedStmt", System.getProperty("user.home"));
			directory = new File( path );
			return directory;
		}
	}
	
	/**
	 * Runs the medical aid statement run in a progress dialog
	 * 
	 * @param query selects the schemes and accounts to print
	 * @param outstanding print Outstanding bills only
	 * @param unSupportedClaimsOnly include Medical Aid Not Supported bills only
	 */
	public static void print( MedAidStatementQuery query, boolean outstanding, boolean unSupportedClaimsOnly ) {
		new ProgressDialog( new Worker( query, outstanding, unSupportedClaimsOnly ) ).doWork();
	}
	
}
