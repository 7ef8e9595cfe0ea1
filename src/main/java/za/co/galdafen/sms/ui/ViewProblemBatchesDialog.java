/*
 * Shows a modal dialog listing the SMS batches that SmsBatch.getUnsentSMSBatches returns from the
 * cache connection, in a table backed by SMSBatchTableModel where only the first column, a
 * checkbox, can be edited. The user ticks rows, then chooses Delete, which removes each ticked
 * batch, or Resend, which sends each ticked batch through a SendMessageWorker; both close the
 * dialog afterwards. If nothing is ticked, an information message appears and the dialog stays
 * open. Components are built lazily by getter methods on their first call, which starts from
 * initialize in the constructor. noProblembatches queries the batches separately from the table,
 * so a caller can use it to decide whether to show the dialog at all.
 */
package za.co.galdafen.sms.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.VerticalLayout;
import org.jdesktop.swingx.renderer.CellContext;
import org.jdesktop.swingx.renderer.CheckBoxProvider;
import org.jdesktop.swingx.renderer.DefaultTableRenderer;

import za.co.galdafen.account.Account;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.ioc.IObjectContainer;
import za.co.galdafen.messaging.AccountContactProvider;
import za.co.galdafen.messaging.ClientMessagingServiceHelper;
import za.co.galdafen.messaging.SmsBatch;
import za.co.galdafen.messaging.ui.SendMessageWorker;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.components.table.DateCellRenderer;
import za.co.galdafen.oaf.layout.ButtonAreaLayout;
import za.co.galdafen.oaf.progress.WorkerPane;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.practice.SMSSettings;
import za.co.galdafen.services.messaging.MessageBuilder;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.utils.logging.LogUtils;

public class ViewProblemBatchesDialog extends JDialog 
   {

   private JPanel mainPanel;
   private JXTable table;
   private SMSBatchTableModel tableModel;
   private JScrollPane scrollPane;
   /**
    * Preferred pixel widths, indexed like SMSBatchTableModel's five columns; the loop in
    * getSMSBatchTable reads every entry, so the array must not be longer than the model's column
    * count.
    */
   private static final int[] colWidths = new int[]
      {
      20,
      100,
      370,
      40,
      40
      };
   private SMSSettings smsSettings = Practice.getInstance().getSMSSettings();
   private JPanel buttonPanel;
   /**
    * Set only by the Cancel button; closing by Delete, Resend or the window's close box leaves it
    * false.
    */
   private boolean cancelled;

   /**
    * Main constructor.
    */
   public ViewProblemBatchesDialog (Frame owner) 
      {
      // The dialog is modal, so making it visible blocks the caller until dispose is reached.
      super(owner, "Unsent SMS Batches", true);
      initialize();
      // Packing after initialize lets the layout use the preferred sizes set there, such as the
      // 600 by 80 table viewport.
      pack();
      setLocationRelativeTo(owner);
      }


   private void initialize() 
      {
      setDefaultCloseOperation(DISPOSE_ON_CLOSE);
      setResizable(false);
      setContentPane(getMainPanel());
      }


   private JPanel getMainPanel() 
      {
      if (mainPanel == null)
         {
         mainPanel = new JPanel();
         mainPanel.setLayout(new VerticalLayout());
         mainPanel.setBorder(new EmptyBorder(3, 5, 3, 5));
         mainPanel.add(getSMSBatchPanel());
         mainPanel.add(getButtonPanel());
         }
      return mainPanel;
      }


   private JPanel getButtonPanel() 
      {
      if (buttonPanel == null)
         {
         buttonPanel = new JPanel();
         buttonPanel.setLayout(new ButtonAreaLayout());
         JButton b = new JButton("Cancel");
         b.setMnemonic('c');
         b.addActionListener(new ActionListener()
         {
         public void actionPerformed(ActionEvent e) 
            {
            cancelButtonActionPerformed();
            }
         });
         buttonPanel.add(b);
         b = new JButton("Delete Selected Batches");
         b.setMnemonic('d');
         b.addActionListener(new ActionListener()
         {
         public void actionPerformed(ActionEvent e) 
            {
            deleteButtonnActionPerformed();
            }
         });
         buttonPanel.add(b);
         b = new JButton("Resend Selected Batches");
         b.setMnemonic('r');
         b.addActionListener(new ActionListener()
         {
         public void actionPerformed(ActionEvent e) 
            {
            resendButtonnActionPerformed();
            }
         });
         buttonPanel.add(b);
         }
      return buttonPanel;
      }


   /**
    * Each ticked batch is removed through the cache connection, which is fetched again on every
    * iteration. The dialog closes only after the loop has finished.
    */
   private void deleteButtonnActionPerformed() 
      {
      SmsBatch[] b = getSMSBatchTableModel().getSelectedBatches();
      if (b == null || b.length <= 0)
         {
         Application.showMessage("No SMS Batches selected.", "No Selections", JOptionPane.INFORMATION_MESSAGE);
         }
      else
         {
         for (SmsBatch s:b)
            {
            s.remove(CacheManager.getConnection());
            }
         dispose();
         }
      }


   /**
    * Batches are sent one after another, and each sendSMS call shows its own progress pane and
    * result message before the next one starts.
    */
   private void resendButtonnActionPerformed() 
      {
      SmsBatch[] b = getSMSBatchTableModel().getSelectedBatches();
      if (b == null || b.length <= 0)
         {
         Application.showMessage("No SMS Batches selected.", "No Selections", JOptionPane.INFORMATION_MESSAGE);
         }
      else
         {
         for (SmsBatch s:b)
            {
            sendSMS(s);
            }
         dispose();
         }
      }


   private void cancelButtonActionPerformed() 
      {
      cancelled = true;
      dispose();
      }


   private JScrollPane getSMSBatchPanel() 
      {
      if (scrollPane == null)
         {
         scrollPane = new JScrollPane(getSMSBatchTable());
         scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
         scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
         }
      return scrollPane;
      }


   private JXTable getSMSBatchTable() 
      {
      if (table == null)
         {
         table = new JXTable(getSMSBatchTableModel());
         table.setPreferredScrollableViewportSize(new Dimension(600, 80));
         table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
         table.setColumnSelectionAllowed(false);
         table.setRowSelectionAllowed(true);
         // The model reports java.sql.Date for column 1. JTable finds a default renderer by
         // walking up the class hierarchy, so this java.util.Date renderer is the one that draws
         // it.
         table.setDefaultRenderer(Date.class, new DateCellRenderer("dd MMM yy HH:mm"));
         // Widths are applied by column position, so this assumes the column model already holds
         // at least colWidths.length columns.
         for (int i = 0; i < colWidths.length; i++)
            {
            table.getColumnModel().getColumn(i).setPreferredWidth(colWidths[i]);
            }
         // Check boxes are only enabled for editable cells.
         table.setDefaultRenderer(Boolean.class, new DefaultTableRenderer(new CheckBoxProvider()
            {
            @Override
            protected void format(CellContext context) 
               {
               super.format(context);
               // context.isEditable reflects the model's isCellEditable, which is true only for
               // column 0, the only Boolean column.
               rendererComponent.setEnabled(context.isEditable());
               }
            }));

         DefaultTableCellRenderer rendererCenter = new DefaultTableCellRenderer()
         {
         public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) 
            {
            // The alignment is set again on every call. The same instance is shared by the Message
            // and Size columns.
            super.setHorizontalAlignment(SwingConstants.CENTER);
            return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            }
         };

         table.getColumnModel().getColumn(2).setCellRenderer(rendererCenter);
         table.getColumnModel().getColumn(3).setCellRenderer(rendererCenter);
         }
      return table;
      }


   private SMSBatchTableModel getSMSBatchTableModel() 
      {
      if (tableModel == null)
         {
         // Batches are loaded once, on first access. Delete and Resend both read this same model
         // and never reload it.
         tableModel = new SMSBatchTableModel(SmsBatch.getUnsentSMSBatches(CacheManager.getConnection()));
         }
      return tableModel;
      }


   private void sendSMS(SmsBatch sms) 
      {
      try
         {

         // Obtain the accounts associated with the batch.
         Account a[] = sms.getAccounts();
         // A batch with no accounts skips the send, but the processed message below is still shown
         // for it.
         if (a.length > 0)
            {
            ClientMessagingServiceHelper messageHelper;
            // The helper is the ClientMessagingServiceHelper that is registered under the name
            // "sms" in the application's object container.
            messageHelper = Application.getInstance().getManager(IObjectContainer.class)
                                                           .resolve(ClientMessagingServiceHelper.class, "sms");
            // Create an SMS message
            MessageBuilder mb = new MessageBuilder();
            // Only the batch text is placed in the message, as its summary. The event type is
            // passed to the worker separately.
            mb.setSummary(sms.getMessage());
            WorkerPane.showDialog(this,
                                  "Sending UnsentBatches Messages...",
                                  new SendMessageWorker(messageHelper,
                                                        Application.getInstance().getCurrentNode(),
                                                        sms.getEventType(), mb.toMessage(),
                                                        new AccountContactProvider(),
                                                        a));
            }
         Application.showMessage("Processed SMS's for " + sms.getBatchSize() + " accounts", "SMS Processed", JOptionPane.INFORMATION_MESSAGE);
         }
      catch (Exception e)
         {
         // Any failure, including from getAccounts or from resolving the helper, is reported here.
         // The caller's loop then goes on to the next batch.
         Application.showException(e);
         }
      }


   /**
    * Used to work out if there are any unsent batches.
    * @return true if there are no unsent batches or they could not be loaded,
    * false otherwise.
    */
   public boolean noProblembatches() 
      {
      try
         {
         // The batches are fetched here only to be counted and are then discarded; the table model
         // loads its own copy when the table is built.
         if (SmsBatch.getUnsentSMSBatches(CacheManager.getConnection()).length > 0)
            {
            return false;
            }
         return true;
         }
      catch (CacheException ex)
         {
         // After the error is shown and logged, control falls through to return true.
         GaldaFen.showException(ex);
         LogUtils.logException(ex);
         }
      return true;
      }


   public boolean cancelled() 
      {
      return cancelled;
      }
   }
