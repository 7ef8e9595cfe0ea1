/*
 * Lists the claims and reversals that have not been sent, in one table sorted by date and then
 * claim number, and uploads them in that order on request. The inner table model loads both kinds,
 * wraps each in an UnsentItem and keeps per-row status and exception arrays aligned with the
 * sorted item array. An upload worker runs through a progress dialog and walks the items. It
 * validates and reloads claims, submits each item and writes the outcome back into the model by
 * row index, counting successes and failures for the totals bar. Selecting a row shows its
 * exception below the table, and double-clicking sends the row's bill to registered selection
 * listeners.
 */
package za.co.galdafen.claims.ui;

import com.jgoodies.validation.ValidationResult;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

import za.co.galdafen.account.Account;
import za.co.galdafen.billing.Bill;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.claims.Claim;
import za.co.galdafen.claims.ClaimValidator;
import za.co.galdafen.claims.Reversal;
import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.components.table.DateCellRenderer;
import za.co.galdafen.oaf.components.table.DecimalCellRenderer;
import za.co.galdafen.oaf.components.table.LabelCellRenderer;
import za.co.galdafen.oaf.progress.ProgressDialog;
import za.co.galdafen.oaf.progress.ProgressWorker;
import za.co.galdafen.practice.Doctor;
import za.co.galdafen.ui.LogoLabel;
import za.co.galdafen.ui.ObjectSelectionEvent;
import za.co.galdafen.ui.ObjectSelectionListener;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.galdafen.utils.validation.ValidationException;

public class UnsentClaimsPanel extends JPanel {
   private UnsentClaimsTableModel tableModel;
   private JTable claimTable;
   private JPanel messagesPanel;
   private JPanel totalsPanel;
   /**
    * Holds the message of the selected row's exception, or empty text when that row has none.
    */
   private JLabel resultLabel = new JLabel("");
   private JLabel okLabel, failLabel, totalLabel;
   private JButton exceptionButton;

   /**
    * These codes are stored in the model's processedStatus array, where 0 means the row has not
    * been processed in this session, and they choose the row's status icon.
    */
   private static final int STATUS_SUCCESS = 1;
   private static final int STATUS_EXCEPTION = 2;
   private static final int STATUS_VALIDATION_EXCEPTION = 3;

   // Column Widths
   private int[] widths = new int[] { 200, 40, 30, 70, 100, 200, 50};

   /**
    * Reset to zero at the start of each upload run and on refresh, then shown by refreshLabels on
    * the ok and fail labels.
    */
   private int okCount = 0;
   private int failCount = 0;
   /**
    * Exception of the most recently selected row, kept so the Show Details button can display it
    * later.
    */
   private Exception exception;

   /**
    * The messages panel must be built before the total text is set, because totalLabel is only
    * created inside getTotalsPanel; setting it earlier would dereference a null label.
    */
   public UnsentClaimsPanel() {
      setLayout(new BorderLayout());
      tableModel = new UnsentClaimsTableModel();
      claimTable = new JTable(this.tableModel);
      JScrollPane tableScrollPane = new JScrollPane(claimTable);

      // Setup table column widths
      for (int i = 0; i < widths.length; i++) {
         // One width per model column; the array has seven entries for the seven column names, and
         // a longer array would make getColumn fail.
         claimTable.getColumnModel().getColumn(i).setMinWidth(widths[i]);
         claimTable.getColumnModel().getColumn(i).setPreferredWidth(widths[i]);
      }

      // Renderers are chosen by the class that getColumnClass reports, so the status column
      // renders as a JLabel, the value column as a decimal and the date column with
      // day/month/year.
      claimTable.setDefaultRenderer(JLabel.class, new LabelCellRenderer());
      claimTable.setDefaultRenderer(Double.class, new DecimalCellRenderer());
      claimTable.setDefaultRenderer(Date.class, new DateCellRenderer("dd/MM/yyyy"));
      claimTable.setPreferredScrollableViewportSize(new Dimension(100, 100));

      claimTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
        public void valueChanged(ListSelectionEvent event) {
            // Intermediate events fired while a selection is still being dragged are skipped, so
            // the message area is updated once per final selection.
            if(!event.getValueIsAdjusting())
               refreshSouthPanel();
        }
      });
      
      claimTable.addMouseListener(new MouseAdapter() {
         // A single click only selects, and the message area follows through the selection
         // listener; a double click also publishes the row's bill.
         public void mouseClicked(MouseEvent evt) {
            if (evt.getClickCount() > 1)
               claimItemSelected();
         }
      });

      add(tableScrollPane, BorderLayout.CENTER);
      add(getMessagesPanel(), BorderLayout.SOUTH);
      
      // The total is the sum of the value column over all rows loaded by the model's constructor.
      totalLabel.setText("<html><b>Total  <i>" + SQLUtils.fieldToDecimal(tableModel.getTotalAmount()) + "</i></b></htmml>");
      totalLabel.setVerticalAlignment(SwingConstants.TOP);
   }

   /**
    * This method initializes totalsPanel
    */
   private JPanel getTotalsPanel() {
        // Built once on first call; the ok, fail and total labels exist only after this runs, and
        // later code writes to them directly.
        if (totalsPanel == null) {
            totalsPanel = new JPanel();
            totalsPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
            
            okLabel = new JLabel();
            okLabel.setIcon(Application.getInstance().getTinyIcon("ok.png"));
            // Counts start at zero and are rewritten by refreshLabels as items are processed.
            okLabel.setText("0");
            failLabel = new JLabel();
            failLabel.setIcon(Application.getInstance().getTinyIcon("excludebox.png"));
            failLabel.setText("0");
            totalLabel = new JLabel();
           
            totalsPanel.add(okLabel);
            totalsPanel.add(failLabel);
            totalsPanel.add(totalLabel);
            totalsPanel.setPreferredSize(new Dimension(300, 22));
        }
        return totalsPanel;
    }

    /**
     * Places the details button left of the message, with the totals row below both; built once
     * and reused.
     */
    private JPanel getMessagesPanel() { 
        if (messagesPanel == null) {
            messagesPanel = new JPanel();
            messagesPanel.setLayout(new BorderLayout());
            messagesPanel.add(getExceptionButton(), BorderLayout.WEST);
            messagesPanel.add(resultLabel, BorderLayout.CENTER);
            messagesPanel.add(getTotalsPanel(),  BorderLayout.SOUTH);
            messagesPanel.setPreferredSize(new Dimension(300, 44));
        }
        return messagesPanel;
    }

   private JButton getExceptionButton() {
      if (exceptionButton == null) {
         exceptionButton = new JButton("Show Details");
         // Hidden until a selected row carries an exception.
         exceptionButton.setVisible(false);
         exceptionButton.setVerifyInputWhenFocusTarget(true);

         exceptionButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
               // Shows whatever exception refreshSouthPanel last stored for the selected row.
               Application.showException(messagesPanel, " ", exception, false);
            }
         });
      }

      return exceptionButton;
   }

   private void refreshLabels() {
      failLabel.setText("" + failCount);
      okLabel.setText("" + okCount);
   }

   private void claimItemSelected() {
      // getSelectedRow returns -1 when nothing is selected, in which case no event is fired.
      int selected = claimTable.getSelectedRow();

      if(selected > -1) {
         Bill selectedObject = selected < 0 ? null : tableModel.getBillAt(selected);
         // The bill may be null for a reversal whose claim is missing; listeners then receive a
         // null object.
         fireObjectSelected(selectedObject);
      }
   }

   private void refreshSouthPanel() {
      if(claimTable.getSelectedRow() > -1) {
         // Out-of-range rows return null from getException, which hides the button and clears the
         // text.
         this.exception = tableModel.getException(claimTable.getSelectedRow());
   
         if(this.exception != null) {
            resultLabel.setText(" " + this.exception.getMessage());
            exceptionButton.setVisible(true);
         }
         else {
            resultLabel.setText("");
            exceptionButton.setVisible(false);
         }
      }
   }

   /**
    * Wraps exactly one claim or one reversal, depending on which constructor was used, so the two
    * kinds can be sorted and submitted through one array.
    */
   private final static class UnsentItem implements Comparable<UnsentItem> {
      private Claim claim;
      private Reversal reversal;

      public UnsentItem(Claim claim) {
         this.claim = claim;
      }

      public UnsentItem(Reversal reversal) {
         this.reversal = reversal;
      }

      /**
       * Orders by timestamp when both sides have one, then by claim number on a tie or a missing
       * date; for example two claims dated the same day with numbers 9 and 5 sort as 5 then 9.
       */
      public int compareTo(UnsentItem item) {
         int comparison = 0;
         Date itemDate = item.getTimestamp();
         Long itemClaimNumber = item.getClaimNo();
         
         // First Compare on timestamp if we have one
         if(getTimestamp() != null && itemDate != null)
            comparison = getTimestamp().compareTo(itemDate);
         
         // Then if there no difference in timestamp compare on Claim Number
         if(comparison == 0)
            comparison = getClaimNo().compareTo(itemClaimNumber);
         
         return comparison;
      }

      /**
       * A claim supplies its claim date and a reversal its reversal date.
       */
      private Date getTimestamp() {
         if(claim != null)
            return claim.getClaimDate();

         return (this.reversal == null ? null : this.reversal.getReversalDate());
      }

      /**
       * A reversal is numbered by the claim it reverses, so it sorts next to that claim when the
       * dates match.
       */
      private Long getClaimNo() {
         if(claim != null)
            return claim.getNumber();

         return (this.reversal == null ? null : this.reversal.getClaim().getNumber());        
      }

      public Claim getClaim() {
         return claim;
      }

      public Reversal getReversal() {
         return reversal;
      }

      /**
       * Used as the progress text; returns an empty string when the patient cannot be reached
       * through the bill.
       */
      public String getDescription() {
         if (claim != null && claim.getBill() != null && claim.getBill().getPatient() != null)
            return "Claim for " + claim.getBill().getPatient().getShortDisplayName();
         else if (reversal != null && reversal.getClaim() != null && reversal.getClaim().getBill() != null && reversal.getClaim().getBill().getPatient() != null)
            return "Reversal for " + reversal.getClaim().getBill().getPatient().getShortDisplayName();

         return "";
      }

      /**
       * Claims delegate to their own submit; reversals are reversed and written inside one
       * database transaction.
       */
      public void submit(boolean sendAsRegistration) throws ValidationException, IOException {
         if (claim != null)
            claim.submit(sendAsRegistration);
         else if (reversal != null) {
            // Keeps the status held before the attempt so it can be put back if anything fails
            // before the write completes.
            int target = reversal.getStatus();
            Connection conn = null;
            
            try {
               conn = CacheManager.createConnection();
               // Auto-commit is off so that the reversal and the status write are committed
               // together or not at all.
               conn.setAutoCommit(false);
               
               reversal.getMedicalAidClaim().reverse(conn, true, false);
               reversal.setStatus(1);
               reversal.write(conn);
               // Reached only after a successful write, so the finally block then keeps the new
               // status instead of the old one.
               target = reversal.getStatus();
               
               conn.commit();
            }
            catch (SQLException e) {
               // Database failures surface as IOException, which the upload loop records as an
               // ordinary item failure.
               throw new IOException(e);
            }
            finally {
               // Restores the in-memory status to target, which is the original value unless the
               // write step was reached.
               reversal.setStatus(target);
               
               if(conn != null) {
                  try {
                     // Rollback and close each log their own failure, so a cleanup error neither
                     // hides the first exception nor stops the connection being closed.
                     conn.rollback();
                  }
                  catch(SQLException e) {
                     LogUtils.logException(e);
                  }
                  try {
                     conn.close();
                  }
                  catch(SQLException e) {
                     LogUtils.logException(e);
                  }
                  conn = null;
               }
            }
         }
      }

      /**
       * Equality and hash use both wrapped fields, so two items are equal only when they wrap the
       * same claim or the same reversal.
       */
      @Override
      public int hashCode() {
         final int prime = 31;
         int result = 1;
         result = prime * result + ((claim == null) ? 0 : claim.hashCode());
         result = prime * result + ((reversal == null) ? 0 : reversal.hashCode());
         return result;
      }

      @Override
      public boolean equals(Object obj) {
         if (this == obj)
            return true;
         if (obj == null)
            return false;
         if (getClass() != obj.getClass())
            return false;
         UnsentItem other = (UnsentItem) obj;
         if (claim == null) {
            if (other.claim != null)
               return false;
         }
         else if (!claim.equals(other.claim))
            return false;
         if (reversal == null) {
            if (other.reversal != null)
               return false;
         }
         else if (!reversal.equals(other.reversal))
            return false;
         
         return true;
      }
      
   }

   /**
    * Keeps four arrays indexed by sorted row: the items, their processing status, their exceptions
    * and the raw loaded arrays used to build them.
    */
   private static class UnsentClaimsTableModel extends AbstractTableModel {
      private UnsentItem[] items;
      /**
       * Row status code: 0 for not yet processed, otherwise one of the STATUS constants.
       */
      private Integer[] processedStatus;

      private Claim[] claims;
      private Reversal[] reversals;

      private Exception[] exceptions;
      private final static String[] colNames = new String[] { "Status", "Type", "Date", "Acc No", "Dr.", "Patient / Account Holder", "Value" };

      public UnsentClaimsTableModel() {
         refresh();
      }

      /**
       * Returns null for indexes outside the table, including -1 when no row is selected.
       */
      public Exception getException(int index) {
         if (index > -1 && index < exceptions.length)
            return exceptions[index];

         return null;
      }

      /**
       * A claim row gives its own bill; a reversal row gives the bill of the claim it reverses, or
       * null if that claim is missing.
       */
      public Bill getBillAt(int index) {
         if (index > -1 && index < items.length) {
            if (items[index].claim != null)
               return items[index].getClaim().getBill();
            else if (items[index].reversal != null && items[index].getReversal().getClaim() != null)
               return items[index].getReversal().getClaim().getBill();
         }

         return null;
      }

      /**
       * Rebuilds every array from the data source, so statuses and exceptions from any earlier
       * upload are cleared.
       */
      final void refresh() {
         try {
            this.claims = Claim.getUnsentClaims();
            this.reversals = Reversal.getUnreversedClaims();
            // Claims fill the first part of the item array and reversals the rest, before sorting
            // mixes them.
            this.items = new UnsentItem[claims.length + reversals.length];
            this.exceptions = new Exception[claims.length + reversals.length];
            this.processedStatus = new Integer[claims.length + reversals.length];

            // Integer arrays start as nulls, so every slot is set to 0 here; getStatusLabel
            // switches on the unboxed value.
            for (int i = 0; i < this.processedStatus.length; i++)
               this.processedStatus[i] = 0;

            for (int i = 0; i < claims.length; i++)
               this.items[i] = new UnsentItem(claims[i]);

            for (int j = 0; j < reversals.length; j++)
               this.items[claims.length + j] = new UnsentItem(reversals[j]);

            // Sorting reorders only items; the status and exception arrays are all fresh at this
            // point, so their indexes still line up.
            Arrays.sort(this.items);
            fireTableDataChanged();
         }
         catch (CacheException e) {
            Application.showException(e);
         }
      }

      /**
       * Leaves any stored exception for the row unchanged.
       */
      final void itemRefresh(int rowIndex, int processedStatus) {
         this.processedStatus[rowIndex] = processedStatus;
         fireTableRowsUpdated(rowIndex, rowIndex);
      }

      /**
       * Records both the outcome and its exception, then repaints only that row.
       */
      final void itemRefresh(int rowIndex, int processedStatus, Exception e) {
         this.processedStatus[rowIndex] = processedStatus;
         this.exceptions[rowIndex] = e;
         fireTableRowsUpdated(rowIndex, rowIndex);
      }

      public int getColumnCount() {
         return colNames.length;
      }

      public int getRowCount() {
         return this.items == null ? 0 : this.items.length;
      }

      /**
       * Reversal rows display the data of the claim being reversed, so their date and value are
       * those of the original claim.
       */
      public Object getValueAt(int rowIndex, int columnIndex) {
         if (this.items[rowIndex].getClaim() != null) {
            Claim claim = this.items[rowIndex].getClaim();

            switch (columnIndex) {
            case 0:
               return getStatusLabel(rowIndex, claim);
            case 1:
               return "Claim";
            case 2:
               return claim.getClaimDate();
            case 3:
               return claim.getAccount() == null ? null : claim.getAccount().getNumber();
            case 4:
               return getDrName(claim);
            case 5:
               return getPatientName(claim);
            case 6:
               return new Double(claim.getAmount());
            default:
               return null;
            }
         }
         else if (this.items[rowIndex].getReversal() != null) {
            Claim claim = this.items[rowIndex].getReversal().getClaim();

            switch (columnIndex) {
            case 0:
               return getStatusLabel(rowIndex, claim);
            case 1:
               return "Reversal";
            case 2:
               return claim.getClaimDate();
            case 3:
               return claim.getAccount() == null ? null : claim.getAccount().getNumber();
            case 4:
               return getDrName(claim);
            case 5:
               return getPatientName(claim);
            case 6:
               return new Double(claim.getAmount());
            default:
               return null;
            }
         }
         else
            return null;
      }

      /**
       * The text joins the claim's status description with the exception message when one exists;
       * the icon follows the processing status code.
       */
      private JLabel getStatusLabel(int rowIndex, Claim claim) {
         JLabel statusLabel = new JLabel();
         Exception exception = exceptions[rowIndex];
         String status = "";

         if (claim != null)
            status = claim.getStatusDescription();

         if (exception != null)
            statusLabel.setText(status + " " + exception.getMessage());
         else
            statusLabel.setText(status);

         // Code 0 leaves the label without an icon.
         switch (processedStatus[rowIndex]) {
         case 0:
            break;
         case STATUS_SUCCESS:
            statusLabel.setIcon(Application.getInstance().getTinyIcon("ok.png"));
            break;
         case STATUS_EXCEPTION:
            statusLabel.setIcon(Application.getInstance().getTinyIcon("excludebox.png"));
            break;
         case STATUS_VALIDATION_EXCEPTION:
            statusLabel.setIcon(Application.getInstance().getTinyIcon("img_icon_offline.png"));
         }

         return statusLabel;
      }

      /**
       * Prefers the patient on the claim's bill and falls back to the account holder's name when
       * there is no bill.
       */
      private String getPatientName(Claim claim) {
         if (claim != null && claim.getBill() != null)
            return claim.getBill().getPatient().getShortDisplayName();
            
         Account claimAccount = claim == null ? null : claim.getAccount();
         
         return claimAccount == null ? null : claimAccount.getName();
      }

      /**
       * Returns an empty string rather than null when any link in the chain is missing.
       */
      private String getDrName(Claim claim) {
         Bill bill = claim == null ? null : claim.getBill();
         Doctor doctor = bill == null ? null : bill.getDoctor();

         return doctor == null ? "" : doctor.getName();
      }

      @Override
      public String getColumnName(int column) {
         return colNames[column];
      }

      /**
       * Columns 4 and 5 fall through to the base class and use the default renderer.
       */
      @Override
      public Class<?> getColumnClass(int columnIndex) {
         switch (columnIndex) {
         case 0:
            return JLabel.class;
         case 1:
            return String.class;
         case 2:
            return Date.class;
         case 3:
            return Long.class;
         case 6:
            return Double.class;
         default:
            return super.getColumnClass(columnIndex);
         }
      }

      public UnsentItem[] getUnsentItems() {
         return this.items;
      }

      /**
       * Sums the value column through getValueAt, so each reversal adds the amount of its original
       * claim; an empty table totals 0.
       */
      public Double getTotalAmount() {
         double total = 0;
         
         for(int i = 0; i < getRowCount(); i++) {
            total += SQLUtils.fieldToDouble(getValueAt(i, 6));
         }
         
         return total;
      }
   }

   /**
    * Performs the upload on behalf of the progress dialog, reporting progress and recording each
    * result in the table model.
    */
   private class UploadWorker extends ProgressWorker {
      private boolean failed = false;
      private JPanel component;

      public UploadWorker() {
         super();
      }

      public String getDescription() {
         return "Uploading Unsent Items";
      }

      public void run() {
         // Uses the model's current sorted array, so row index i in the loop is also the model row
         // that gets updated.
         UnsentItem[] unsentItems = tableModel.getUnsentItems();
         ArrayList<Long> failedClaimBills = new ArrayList<Long>();

         if(unsentItems == null)
            return;

         okCount = 0;
         failCount = 0;

         try {
            for (int i = 0; i < unsentItems.length; i++) {
               // Progress is the share of items already handled; item 3 of 12 reports 25 percent.
               this.fireProgressUpdated((int) (((double) i / (double) unsentItems.length) * 100), unsentItems[i].getDescription());
               long claimBillNo = -1;

               // Validate the claim and reload it before sending
               if(unsentItems[i] != null && unsentItems[i].getClaim() != null) {
                  Claim claim = unsentItems[i].getClaim();

                  if(claim != null) {
                     // A claim with validation errors is marked failed and skipped, and its bill
                     // number is recorded so later claims on the same bill are held back.
                     ValidationResult validationResult = ClaimValidator.validateClaim(claim);
                     if (validationResult.hasErrors()) {
                        if(claim.getBill() != null)
                           failedClaimBills.add(claim.getBill().getBillNumber());

                        Exception exception = new Exception(validationResult.getMessagesText());
                        tableModel.itemRefresh(i, STATUS_EXCEPTION, exception);
                        failCount++;
                        continue;
                     }
                     else {
                        // The claim is fetched again by number and replaces the one in the item,
                        // so the submission uses current data rather than what was loaded with the
                        // table.
                        Claim reloadedClaim = Claim.getClaim(claim.getNumber());

                        if(reloadedClaim != null) {
                        	unsentItems[i].claim = reloadedClaim;
                        	
                           // Reload the bill linked to the claim and skip it if it is past status 1
                           Bill bill = reloadedClaim.getBill();
                           
                           if(bill != null) {
                        	   bill.reload();
                              claimBillNo = bill.getBillNumber();
                              
                              // Bills past status 1 are skipped without marking the row, so it
                              // keeps its unprocessed status.
                              if(bill.getStatus() > 1)
                                 continue;
                           }
                        }
                     }
                  }
               }

               // Claims always reach this point; reversals are submitted only while their status
               // is 0 or below.
               if(unsentItems[i] == null || unsentItems[i].getReversal() == null  || 
                   unsentItems[i].getReversal().getStatus() <= 0) {
                  // Submit the claim or reversal
                  try {
                     sendClaim(unsentItems[i], failedClaimBills, i, claimBillNo);
                  }
                  catch (IOException e) {
                     // claimBillNo is -1 for reversals and for claims with no bill. Such a failure
                     // is not recorded, so it blocks no later item.
                     if(claimBillNo != -1)
                        failedClaimBills.add(claimBillNo);
                     tableModel.itemRefresh(i, STATUS_EXCEPTION, e);
                     failCount++;
                     refreshLabels();
                  }
                  catch (ValidationException e) {
                     // Validation failures during submission get their own icon and are not added
                     // to the blocked bill list.
                     tableModel.itemRefresh(i, STATUS_VALIDATION_EXCEPTION, e);
                     failCount++;
                     refreshLabels();
                  }
               }
            }
         }
         catch (Exception e) {
            // Only an exception not handled for a single item ends the loop and marks the whole
            // run as failed.
            Application.showException(e);
            this.failed = true;
         }
      }

      /**
       * Either blocks the item because its bill failed earlier in this run or submits it, updating
       * the row and counters in both cases. A bill number of -1 is never added to the list, so
       * claims without a bill and reversals are never blocked.
       */
      private void sendClaim(UnsentItem unsentItem, ArrayList<Long> failedClaimBills, int i, long claimBillNo) throws ValidationException, IOException {
         // A bill number that failed earlier in this run blocks every later item with the same
         // bill number. Items are sorted by date and then claim number, so earlier claims on a
         // bill are always tried first.
         if(failedClaimBills.contains(claimBillNo)) {
            Exception exception = new Exception("Cannot process until previous earlier claims using this bill have been sucessful");
            tableModel.itemRefresh(i, STATUS_EXCEPTION, exception);
            failCount++;
            refreshLabels();
         }
         else {
            unsentItem.submit(false);
            tableModel.itemRefresh(i, STATUS_SUCCESS);
            okCount++;
            refreshLabels();
         }
      }

      /**
       * True only when the loop stopped on an unexpected exception; per-item failures do not set
       * it.
       */
      public boolean failed() {
         return this.failed;
      }

      /**
       * Built once and reused as the picture shown in the progress dialog.
       */
      public JComponent getComponent() {
         if (this.component == null) {
            this.component = new JPanel();
            this.component.setLayout(new FlowLayout(FlowLayout.CENTER));
            this.component.add(new LogoLabel("pc.gif"));
            this.component.add(new LogoLabel("uploadarrow.gif"));
            this.component.add(new LogoLabel("world.gif"));
         }

         return this.component;
      }
   }

   /**
    * Send all unsent items.
    */
   public boolean sendClaims() {
      // The dialog runs the worker; the result reports whether the run ended early, not whether
      // every item succeeded.
      UploadWorker result = new UploadWorker();
      new ProgressDialog(result).doWork();

      return !result.failed();
   }

   /**
    * Refreshes the contents of the claims table.
    */
   final void refresh() {
      // Reloading the model clears per-row statuses, so the counters are reset to match before the
      // labels are redrawn.
      this.tableModel.refresh();

      okCount = 0;
      failCount = 0;
      totalLabel.setText("<html><b>Total  <i>" + SQLUtils.fieldToDecimal(tableModel.getTotalAmount()) + "</i></b></htmml>");
      refreshLabels();
   }

   /**
    * Listeners are kept in the component's shared listener list under the ObjectSelectionListener
    * key.
    */
   public void addObjectSelectionListener(ObjectSelectionListener listener) {
      listenerList.add(ObjectSelectionListener.class, listener);
   }

   public void removeObjectSelectionListener(ObjectSelectionListener listener) {
      listenerList.remove(ObjectSelectionListener.class, listener);
   }

   private void fireObjectSelected(Object selectedObject) {
      Object[] listeners = listenerList.getListenerList();
      ObjectSelectionEvent e = null;

      // The listener list stores class and listener in pairs, so the loop steps by two from the
      // last pair and builds the event only when a matching listener exists.
      for (int i = listeners.length - 2; i >= 0; i -= 2) {
         if (listeners[i] == ObjectSelectionListener.class) {
            if (e == null)
               e = new ObjectSelectionEvent(this, selectedObject);

            ((ObjectSelectionListener) listeners[i + 1]).objectSelected(e);
         }
      }
   }
}
