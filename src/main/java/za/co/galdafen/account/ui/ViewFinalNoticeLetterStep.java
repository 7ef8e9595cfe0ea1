package za.co.galdafen.account.ui;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.JComponent;

import za.co.galdafen.account.Account;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.oaf.ActionGroup;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.Task;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.oaf.printing.JasperDocumentBuilder;
import za.co.galdafen.oaf.printing.JasperDocumentPrinter;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.practice.User;
import za.co.galdafen.printing.PrintPreviewPanel;
import za.co.galdafen.reporting.ClientEventHistory;
import za.co.galdafen.reports.JasperDocument;
import za.co.galdafen.services.history.EventHistory;
import za.co.galdafen.ui.AbstractUIStep;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.utils.validation.ValidationException;

/**
 * Task wizard step that displays a print-preview panel for a final
 * notice letter for a patient account.
 * 
 */
public class ViewFinalNoticeLetterStep extends AbstractUIStep {
    private PrintPreviewPanel ui;
    private JasperDocument report;
    private Account account;
    private Date periodDate;

    private class PrintDocumentAction extends AbstractAction {
        public PrintDocumentAction() {
            putValue(NAME, "<html><body align=\"center\"><b><u>P</u>rint</b></body></html>");
            putValue(MNEMONIC_KEY, KeyEvent.VK_P);
        }
        
        /**
         * @see java.awt.event.ActionListener#actionPerformed(ActionEvent)
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            // The document is printed before any balance is worked out, so a failure in the
            // balance lookup below never stops the letter from printing.
            JasperDocumentPrinter.printDocument(report);
          
            // Calculate the balance on printing
            Double balance = new Double(0);
            
            // With no period chosen, the liable balance is logged; with a period, only the amount
            // overdue within that period is logged.
            if (periodDate == null) {                
                balance = account.getBalanceLiable(true);
            } else {
               // Overdue balance from the epoch up to the selected period
               Calendar calendar = java.util.Calendar.getInstance();
               // Time 0 is the start of the Java epoch, so the overdue range runs from 1 January
               // 1970 up to periodDate and covers every earlier charge.
               calendar.setTimeInMillis(0);
               Date noPeriodDate = calendar.getTime();
               try {                   
                   balance = account.getOverdueBalanceForPeriod(noPeriodDate, periodDate).amount;
               } catch (CacheException ce) {
                   // On a cache error the balance stays 0 and the history entry below is still
                   // written with that zero.
                   Application.showException(ce);
               }
            }
            
            // Add a history item to this account.
            EventHistory eh = new ClientEventHistory();
            // The history entry records the balance at the moment of printing, keyed by account
            // id, practice and current user.
            eh.addEventHistory(CacheManager.getConnection(), "print", "account.finalnotice",
                    "account", account.getId(), 
                    null, balance, null, Practice.getInstance().getId(), User.getCurrentUser().getUserId(), null); 

            // Let the user mark the status of the account
            MarkAccountDialog markAccount = new MarkAccountDialog(GaldaFen.getMainFrame());
            // The dialog is shown modally, so getStatus is read only after the user has closed it.
            markAccount.setVisible(true);
            // A status of 0 means the user chose no new status, and the account is left unwritten.
            if (markAccount.getStatus() != 0) {   
                short accountStatus = markAccount.getStatus();
                account.setStatus(accountStatus);
                try {
                    // Validation and I/O failures are shown to the user; the printed letter and
                    // history entry stay as they are.
                    account.write();
                } catch (ValidationException ve) {
                    Application.showException(ve);
                } catch (IOException ioe) {
                    Application.showException(ioe);
                }
            }  
        }
    }

        
    /**
     * @param task
     * @param previous
     * @param parent
     * @param account
     * @param printDate The date the patient must have paid by.
     * @param periodDate The period the overdue balance is calculated for, or null.
     * @return The step, or null if the letter could not be built.
     */
    public static final ViewFinalNoticeLetterStep createFinalNoticeLetterStep(Task task, UIStep previous,
            UIStep parent, Account account, Date printDate, Date periodDate) {
        ViewFinalNoticeLetterStep step = new ViewFinalNoticeLetterStep(task, previous, parent, account, periodDate);
        // The constructor receives periodDate and account but does not store them, so they are set
        // here before the step is used.
        step.periodDate = periodDate;
        step.account = account;

        // Build the final notice letter document
        step.report = new FinalNoticeLetter(account, printDate, periodDate);     
        JasperDocumentBuilder docBuilder = new JasperDocumentBuilder(step.report);
        // Callers must handle a null result, which means the report could not be built and the
        // step must not be shown.
        return (docBuilder.buildDocument()) ? step : null;
    }

    private ViewFinalNoticeLetterStep(Task task, UIStep previous, UIStep parent, Account account, 
            Date periodDate) {
        super("Final Notice Letter", task, previous, parent);
        
        ActionGroup actions = new ActionGroup();
        actions.addAction(new PrintDocumentAction());
        addActionGroup(actions);
    }

    /**
     * @see za.co.galdafen.oaf.UIStep#accept()
     */
    @Override
    public boolean accept() throws ValidationException, IOException {       
        // Returning false keeps the wizard on this preview; it has no data to accept.
        return false;
    }

    /**
     * @see za.co.galdafen.oaf.UIStep#getUI()
     */
    @Override
    public JComponent getUI() {
        if (ui == null) {
            // The panel is built lazily, which relies on report being set by the factory before
            // the UI is first asked for.
            ui = new PrintPreviewPanel(report);
        }

        return ui;
    }
}
