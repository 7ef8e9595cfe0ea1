/*
 * A modal dialog, owned by the main frame, that lists practices already registered under a BHF
 * number in a single-selection table. Ok needs a selected row. A row with no PracticeData is
 * accepted at once, while a practice row first requires a SuperUser code matching
 * Utils.generateAdminCode, asked for again until it matches or the prompt is cancelled or left
 * empty. Once the dialog closes, callers read cancelled() and getSelection(). The panels and
 * controls are built by lazy getters, all reached from the constructor through initialize.
 */
package za.co.galdafen.practice.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumnModel;

import za.co.galdafen.comms.old.RegisterPracticeResponse;
import za.co.galdafen.oaf.layout.ButtonAreaLayout;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.utils.Utils;

/**
 * The dialog that's visible to the user, requeting them to choose a practice if the practice
 * recovery system is in operation
 */
class ChooseRegisteredPracticeDialog extends JDialog
{
   private JPanel mainPanel;

   private JScrollPane scrollPane;

   private JTable practiceTable;

   private PracticeTableModel tableModel;

   private JPanel buttonPanel;

   /** The ok button */
   private JButton okButton;

   /** The cancel button */
   private JButton cancelButton;

   /** The list of practices that the user is able to choose from */
   private RegisterPracticeResponse.PracticeData[] practices;

   /** The selection that the user has made */
   protected RegisterPracticeResponse.PracticeData selection = null;

   /** The cancelled status of the dialog */
   protected boolean cancelled = true;

   /** The column model for the viewed table */
   private DefaultTableColumnModel columnModel;

   /**
    * Create a new ChooseRegisteredPracticeDialog
    *
    * @param practices The list of practices from which the user will choose
    */
   public ChooseRegisteredPracticeDialog(RegisterPracticeResponse.PracticeData[] practices)
   {
      // Modal, so showing this dialog blocks the caller until it is disposed or closed.
      super(GaldaFen.getMainFrame(), "Choose a Practice", true);

      this.practices = practices;
      initialize();

      // pack runs after the content is built so the dialog sizes to it, and the centring then uses
      // that final size.
      pack();
      setLocationRelativeTo(getParent());
   }

   /**
    * Initialize instance
    */
   private void initialize()
   {
      setContentPane(getMainPanel());
   }

   /**
    * @return The main panel of the dialog
    */
   private JPanel getMainPanel()
   {
      if (mainPanel == null)
      {
         mainPanel = new JPanel();
         mainPanel.setLayout(new BorderLayout(3, 3));
         mainPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

         JLabel l = new JLabel();
         l.setText("<html><body align=\"center\"><table align=\"center\" border=\"0\" width=\"500\"><tr><td align=\"center\"><b>There are "
               + "one or more Practices already registered with this BHF number on the Practix "
               + "Central Server.</b><br><br></td></tr><tr><td>If you are <b>reinstalling</b> or "
               + "<b>recovering</b> a database and you wish to use the same Practice <u><b>ID"
               + "</b></u>, please select the appropriate practice from the list.</td></tr>"
               + "<tr><td>If you are registering a <u><i><b>new</b></i></u> Practice or "
               + "Database with the same <b>BHF Number</b>, please select the'"
               + "<i>Register a New Practice</i>' option.</tr></td></table></body></html>");

         mainPanel.add(l, BorderLayout.NORTH);
         mainPanel.add(getScrollPane(), BorderLayout.CENTER);
         mainPanel.add(getButtonPanel(), BorderLayout.SOUTH);
      }

      return mainPanel;
   }

   /**
    * @return the button panel for the dialog
    */
   private JPanel getButtonPanel()
   {
      if (buttonPanel == null)
      {
         buttonPanel = new JPanel();
         buttonPanel.setLayout(new ButtonAreaLayout());
         buttonPanel.add(getOkButton());
         buttonPanel.add(getCancelButton());
      }

      return buttonPanel;
   }

   /**
    * @return The scroll pane for records in the list
    */
   private JScrollPane getScrollPane()
   {
      if (scrollPane == null)
      {
         scrollPane = new JScrollPane();
         scrollPane.setViewportView(getPracticeTable());
      }

      return scrollPane;
   }

   /**
    * @return the cancel button
    */
   private JButton getCancelButton()
   {
      if (cancelButton == null)
      {
         cancelButton = new JButton();
         cancelButton.setText("Cancel");
         cancelButton.setMnemonic('c');
         cancelButton.addActionListener(new ActionListener()
         {
            /**
             * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
             */
            @Override
            public void actionPerformed(ActionEvent e)
            {
               cancelled = true;
               // dispose ends the modal wait. selection is left as it was, so callers must check
               // cancelled first.
               dispose();
            }
         });
      }

      return cancelButton;
   }

   /**
    * @return The ok button
    */
   private JButton getOkButton()
   {
      if (okButton == null)
      {
         okButton = new JButton("Ok");
         okButton.addActionListener(new ActionListener()
         {
            /** {@inheritDoc} */
            @Override
            public void actionPerformed(ActionEvent e)
            {
               // With no row selected this is -1, which is refused with a message and leaves the
               // dialog open.
               int row = practiceTable.getSelectedRow();
               if (row < 0)
               {
                  GaldaFen.showValidationError("Please select a practice from the list");
                  return;
               }

               boolean enterCode = true;
               boolean isValid = false;

               // A null entry from the table model marks a row that needs no code. It is accepted
               // at once, so a caller can see cancelled() false with a null getSelection().
               selection = tableModel.getPracticeData(row);
               if (selection == null)
               {
                  enterCode = false;
                  isValid = true;
               }

               while (enterCode)
               {
                  String code = JOptionPane.showInputDialog(GaldaFen.getMainFrame(),
                        "Please enter the SuperUser code", "Enter Code",
                        JOptionPane.PLAIN_MESSAGE);

                  // A cancelled prompt returns null. Either that or an empty entry abandons Ok and
                  // keeps the dialog open with cancelled unchanged.
                  if ((code == null) || (code.length() == 0)) return;

                  // Compared case-insensitively with the result of Utils.generateAdminCode, which
                  // is called again on each attempt. A wrong code shows an error and the loop asks
                  // again.
                  if (code.equalsIgnoreCase(Utils.generateAdminCode()))
                  {
                     isValid = true;
                     enterCode = false;
                     continue;
                  }

                  GaldaFen
                        .showError("The Code you have entered is not valid.\nPlease phone Practix support for the valid code");
               }

               if (isValid)
               {
                  selection = tableModel.getPracticeData(row);
                  cancelled = false;
                  dispose();
               }
            }
         });
      }

      return okButton;
   }

   /**
    * @return Whether the user cancelled from the dialog or not
    */
   public boolean cancelled()
   {
      return cancelled;
   }

   /**
    * @return The selected practice
    */
   public RegisterPracticeResponse.PracticeData getSelection()
   {
      return selection;
   }

   /**
    * @return The practice table object
    */
   private JTable getPracticeTable()
   {
      if (practiceTable == null)
      {
         practiceTable = new JTable();
         practiceTable.setModel(getTableModel());
         // Set after the model, so these columns replace any that JTable created automatically
         // from the model.
         practiceTable.setColumnModel(getTableColumnModel());
         practiceTable.setCellSelectionEnabled(false);
         practiceTable.setRowSelectionAllowed(true);
         practiceTable.setColumnSelectionAllowed(false);
         practiceTable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
         practiceTable.setPreferredScrollableViewportSize(new Dimension(500, 100));
         // Preselects the row at index practices.length, one past the last practice. With three
         // practices that is row 3, the fourth row, so this has a visible effect only when the
         // table model lists a row after the practices.
         practiceTable.getSelectionModel().setSelectionInterval(practices.length, practices.length);
      }

      return practiceTable;
   }

   /**
    * @return The table column model
    */
   private TableColumnModel getTableColumnModel()
   {
      if (columnModel == null)
      {
         columnModel = new DefaultTableColumnModel();
         // Columns come from the static PracticeTableModel.columns array rather than being
         // generated from the model.
         PracticeTableModel.Column[] columns = PracticeTableModel.columns;
         for (int i = 0; i < columns.length; i++)
            columnModel.addColumn(columns[i]);
      }

      return columnModel;
   }

   /**
    * @return The table model
    */
   private PracticeTableModel getTableModel()
   {
      if (tableModel == null)
      {
         tableModel = new PracticeTableModel(practices);
      }

      return tableModel;
   }
}
