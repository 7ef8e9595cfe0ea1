/*
 * A modal Swing dialog that lists the saved report settings of one type in a single-column table.
 * The user can take one with Ok, leave with Cancel, or delete the selected entry if they added it.
 * A caller builds it with a frame, calls setType to load the rows through the settings repository
 * on the cache connection, and shows it. Afterwards the caller reads isCancelled and getSettings.
 * The panels, scroll pane, table and buttons are each built once by lazy getters, which initialize
 * sets off through getMainPanel during construction.
 */
package za.co.galdafen.reporting;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.KeyEvent;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.table.AbstractTableModel;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.layout.ButtonAreaLayout;
import za.co.galdafen.practice.User;
import za.co.galdafen.reports.common.ReportSettingDetails;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.utils.logging.LogUtils;

public class LoadSettingsDialog extends JDialog
{
  /**
   * Table model over a list of ReportSettingDetails with one column that shows each setting's
   * description. The whole list is replaced by setType rather than edited in place.
   */
  private static final class SettingsTableModel extends AbstractTableModel
  {
    private static final String[] colNames = { "Settings Description" };

    private static final int COLUMN_DESCRIPTION = 0;

    /**
     * Starts empty, so the table shows zero rows until setType loads a type.
     */
    private ArrayList<ReportSettingDetails> settings = new ArrayList<ReportSettingDetails>();

    public ReportSettingDetails getDetails(int row)
    {
      // No row sorter is installed on the table, so the selected view row can be used directly as
      // an index into this list.
      return settings.get(row);
    }

    public SettingsTableModel()
    {
    }

    public int getColumnCount()
    {
      return colNames.length;
    }

    public String getColumnName(int col)
    {
      return colNames[col];
    }

    @Override
    public Class<?> getColumnClass(int column)
    {
      return String.class;
    }

    public int getRowCount()
    {
      return settings.size();
    }

    public Object getValueAt(int row, int column)
    {
      // An out-of-range row yields null instead of an IndexOutOfBoundsException, for example if a
      // shorter list replaced the old one before the table repainted.
      ReportSettingDetails details = row < settings.size() ? settings.get(row) : null;

      if (details != null)
      {
        switch (column)
        {
          // Only column 0 has a value; any other column index falls through to null.
          case COLUMN_DESCRIPTION:
            return details.getDescription();
        }
      }
      return null;
    }

    /**
     * Reloads the settings of the given report type.
     */
    public void setType(String type)
    {
      // Swaps in a fresh list loaded from the repository for the given type. The model fires no
      // change event itself; deleteButtonActionPerformed calls fireTableDataChanged after using
      // this.
      settings = new GaldaFenSettingDetailsRepository().getForType(CacheManager.getConnection(), type);
    }
  }

  /**
   * Defaults to true, so closing the window with its close button counts as cancelled. Only the Ok
   * path sets it to false.
   */
  private boolean cancelled = true;

  private JPanel mainPanel = null;
  private JPanel centerPanel = null;
  private JPanel buttonPanel = null;
  private JScrollPane scrollPane = null;

  private JTable table;

  private SettingsTableModel tableModel;

  private JButton okButton = null;
  private JButton cancelButton = null;
  private JButton deleteButton = null;

  public LoadSettingsDialog(JFrame frame)
  {
    super(frame);
    this.initialize();
  }

  private void initialize()
  {
    this.setResizable(true);
    // Modal, so showing the dialog blocks the caller until it is disposed; the caller then reads
    // isCancelled and getSettings.
    this.setModal(true);
    this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    this.add(getMainPanel());
    // Sets the preferred size before pack, so pack sizes the dialog to 400 by 200.
    this.setPreferredSize(new Dimension(400, 200));
    this.pack();

    // Centred over the application's main frame, not the frame passed to the constructor.
    setLocationRelativeTo(GaldaFen.getMainFrame());
  }

  /**
   * This method initializes mainPanel
   * @return javax.swing.JPanel
   */
  private JPanel getMainPanel()
  {
    if (mainPanel == null)
    {
      mainPanel = new JPanel();
      mainPanel.setLayout(new BorderLayout(1, 1));
      mainPanel.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
      mainPanel.add(getCenterPanel(), BorderLayout.CENTER);
      mainPanel.add(getButtonPanel(), BorderLayout.SOUTH);

    }
    return mainPanel;
  }

  protected Component getCenterPanel()
  {
    if (centerPanel == null)
    {
      centerPanel = new JPanel();
      centerPanel.setLayout(new BorderLayout());
      centerPanel.add(getScrollPane(), BorderLayout.CENTER);
    }
    return centerPanel;
  }

  /**
   * This method initializes scrollPane
   * @return javax.swing.JScrollPane
   */
  JScrollPane getScrollPane()
  {
    if (scrollPane == null)
    {
      scrollPane = new JScrollPane();
      // The vertical scrollbar is always shown, even when all rows fit.
      scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
      scrollPane.setViewportView(getTable());
    }
    return scrollPane;
  }

  private JTable getTable()
  {
    if (table == null)
    {
      table = new JTable();
      // The inline assignment sets the tableModel field at the same moment the table gets it.
      // Because getTable runs from the constructor, tableModel is set before any caller can reach
      // setType.
      table.setModel(tableModel = new SettingsTableModel());
      table.getTableHeader().setReorderingAllowed(false);
      // Single selection means getSettings and delete work on at most one row.
      table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      table.setRowSelectionAllowed(true);
      table.setColumnSelectionAllowed(false);
      table.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
      table.setEnabled(true);
    }
    return table;
  }

  /**
   * This method initializes buttonPanel
   * @return javax.swing.JPanel
   */
  private JPanel getButtonPanel()
  {
    if (buttonPanel == null)
    {
      buttonPanel = new JPanel();
      buttonPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
      // ButtonAreaLayout receives the buttons in the order Ok, Cancel, Delete.
      buttonPanel.setLayout(new ButtonAreaLayout());
      buttonPanel.add(getOkButton(), null);
      buttonPanel.add(getCancelButton(), null);
      buttonPanel.add(getDeleteButton(), null);
    }
    return buttonPanel;
  }

  /**
   * This method initializes okButton
   * @return javax.swing.JButton
   */
  private JButton getOkButton()
  {
    if (okButton == null)
    {
      okButton = new JButton();
      okButton.setText("Ok");
      // Mnemonics: Alt+O for Ok, Alt+C for Cancel and Alt+D for Delete.
      okButton.setMnemonic(KeyEvent.VK_O);
      okButton.addActionListener(new java.awt.event.ActionListener()
      {
        public void actionPerformed(java.awt.event.ActionEvent e)
        {
          LoadSettingsDialog.this.okButtonActionPerformed(e);
        }
      });
    }
    return okButton;
  }

  /**
   * This method initializes cancelButton
   * @return javax.swing.JButton
   */
  private JButton getCancelButton()
  {
    if (cancelButton == null)
    {
      cancelButton = new JButton();
      cancelButton.setText("Cancel");
      cancelButton.setMnemonic(KeyEvent.VK_C);
      cancelButton.addActionListener(new java.awt.event.ActionListener()
      {
        public void actionPerformed(java.awt.event.ActionEvent e)
        {
          LoadSettingsDialog.this.cancelButtonActionPerformed(e);
        }
      });
    }
    return cancelButton;
  }

  /**
   * This method initializes deleteButton
   * @return javax.swing.JButton
   */
  private JButton getDeleteButton()
  {
    if (deleteButton == null)
    {
      deleteButton = new JButton();
      deleteButton.setText("Delete");
      deleteButton.setMnemonic(KeyEvent.VK_D);
      deleteButton.addActionListener(new java.awt.event.ActionListener()
      {
        public void actionPerformed(java.awt.event.ActionEvent e)
        {
          LoadSettingsDialog.this.deleteButtonActionPerformed(e);
        }
      });
    }
    return deleteButton;
  }

  /**
   * Deletes the selected settings, only allowed for the user who added them.
   */
  private void deleteButtonActionPerformed(java.awt.event.ActionEvent e)
  {
    // With no selection the row is -1 and the method does nothing.
    if (table.getSelectedRow() > -1)
    {
      ReportSettingDetails details = tableModel.getDetails(table.getSelectedRow());
      // The type is saved before deleting so the list of that same type can be reloaded
      // afterwards.
      String type = details.getType();

      // Ownership check: a setting whose user id differs from the current user's is refused with a
      // validation message, and nothing is deleted or reloaded.
      if (details.getUserId() != User.getCurrentUser().getId())
      {
        User user = User.getUser(details.getUserId());

        // Falls back to a message without a name when the owner cannot be found or has an empty
        // user name.
        if (user == null || user.getUserName().length() <= 0)
        {
          GaldaFen.showValidationError("Only the user who added a setting can delete it.");
        }
        else
        {
          GaldaFen.showValidationError("Only the user (" + user.getUserName() + ") who added a setting can delete it.");
        }
        return;
      }
      try
      {
        // Any answer other than Yes returns before the delete and before the reload.
        if (GaldaFen.showConfirmation("<HTML>Are you sure you want to <b>delete</b> these settings ?</HTML>",
            "Delete Settings") != JOptionPane.YES_OPTION)
        {
          return;
        }
        // Deletes through a new repository on the shared cache connection.
        new GaldaFenSettingDetailsRepository().delete(CacheManager.getConnection(), details);
      }
      catch (CacheException ce)
      {
        // A CacheException is shown and logged, and execution still goes on to the reload, so the
        // list shows whatever the store now holds.
        GaldaFen.showException(ce);
        LogUtils.logException(ce);
      }
      // Reloads the list and then fires a data change so the table repaints with the new rows.
      this.tableModel.setType(type);
      this.tableModel.fireTableDataChanged();
    }
  }

  protected void okButtonActionPerformed(java.awt.event.ActionEvent event)
  {
    // Without a selection the user gets a validation message and the dialog stays open.
    if (getSettings() == null)
      Application.showValidationError("Please select an item from the list");
    else
    {
      // The flag is cleared before dispose so the caller, once unblocked, sees an accepted result.
      cancelled = false;
      dispose();
    }
  }

  void cancelButtonActionPerformed(java.awt.event.ActionEvent event)
  {
    cancelled = true;
    setVisible(false);
    dispose();
  }

  public boolean isCancelled()
  {
    return cancelled;
  }

  /**
   * Returns the details of the selected row, or null when nothing is selected.
   */
  public ReportSettingDetails getSettings()
  {
    if (table.getSelectedRow() > -1)
    {
      return tableModel.getDetails(table.getSelectedRow());
    }
    return null;
  }

  /**
   * Delegates to the model.
   */
  public void setType(String type)
  {
    this.tableModel.setType(type);
  }
}
