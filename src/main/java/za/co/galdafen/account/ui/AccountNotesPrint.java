package za.co.galdafen.account.ui;

import java.io.FileNotFoundException;
import java.util.Date;
import java.util.HashMap;

import net.sf.jasperreports.engine.JRException;

import za.co.galdafen.account.Account;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.reports.JasperDocument;

/**
 * This class is a JasperDocument implementation that is used to print the notes for an account.
 *
 * @see AccountNotesDialog
 */
public class AccountNotesPrint extends JasperDocument {
  
  /**
   * Notes text
   */
  private String notes;
  
  /**
   * Account for the notes
   */
  private Account account;
  
  /**
   * Create a new instance of this class.
   *
   * @param account Account
   * @param notes String notes
   */
  public AccountNotesPrint(final Account account, final String notes) {
    super("Notes", "reports/AccountNotes.jasper");
    this.notes = notes;
    this.account = account;
    // Holds the practice name, the current date and the title handed to the report.
    parms = new HashMap<String, Object>(2);
    Practice practice = Practice.getInstance();
    parms.put("practiceName", practice.getName());
    parms.put("date", new Date());
    parms.put("title", "Notes");
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public void buildReport() throws JRException, FileNotFoundException {
    // The data source is built once, so later builds print the notes given at construction.
    if (dataSource == null) {
      dataSource = new AccountNotesDataSource(account, notes);
      ((AccountNotesDataSource)dataSource).build();
    }
    super.buildReport();
  }
}
