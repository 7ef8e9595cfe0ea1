/*
 * Swing panel that lists venues in a table under a header and lets the user add, change or
 * de-activate them. The constructor builds the header and the scroll pane. Building the scroll
 * pane creates the table, and with it the shared model, the three actions and the highlighters,
 * each made lazily and once. Each action works on the model row for the table's selection and then
 * calls refreshModel, which reloads venues according to the filter flag and pushes them into the
 * model.
 */
package za.co.galdafen.administration.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;

import org.jdesktop.swingx.JXHeader;
import org.jdesktop.swingx.decorator.ColorHighlighter;
import org.jdesktop.swingx.decorator.ComponentAdapter;
import org.jdesktop.swingx.decorator.HighlightPredicate;

import za.co.galdafen.billing.Venue;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.components.MaintenanceTable;
import za.co.galdafen.oaf.components.TitleBar;
import za.co.galdafen.oaf.components.table.FontHighlighter;
import za.co.galdafen.oaf.components.table.IconCellRenderer;
import za.co.galdafen.oaf.layout.VerticalLayout;
import za.co.galdafen.plaf.MesGraphicsUtils;

public class VenuePanel extends JPanel {
  
  private static final long serialVersionUID = 1L;
  private JScrollPane scrollPane;
  private MaintenanceTable venueTable;
  private VenueTableModel tableModel;
  private JPanel headerPanel;
  private JXHeader jXHeader;
  private TitleBar titleBar;
  /**
   * Opens the edit dialog for the selected venue, with Enter as its accelerator. Selecting nothing
   * (row -1) or the model's trailing empty row, for which getVenue returns null, does nothing.
   */
  private final class ChangeAction extends AbstractAction {
    private static final long serialVersionUID = 1L;

    public ChangeAction() {
        super();
        putValue(NAME, "Change Venue");
        putValue(SHORT_DESCRIPTION, "Change the details of a venue");
        putValue(SMALL_ICON, Application.getInstance().getTinyIcon("blank.png"));
        putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
    }

    public void actionPerformed(ActionEvent e) {
        int row = getTable().getSelectedRow();
        if (row >= 0) {
            Venue selected = getTableModel().getVenue(row);
            if (selected != null) {
                alterVenue(selected);
            }
        }
    }
}

/**
 * Opens the same dialog as Change, but on a fresh Venue, so adding and changing share alterVenue.
 * Insert is its accelerator.
 */
private final class AddAction extends AbstractAction {

    public AddAction() {
        super();
        putValue(NAME, "Add Venue");
        putValue(SHORT_DESCRIPTION, "Add a New Venue");
        putValue(SMALL_ICON, Application.getInstance().getTinyIcon("list-add.png"));
        putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, 0));
    }

    public void actionPerformed(ActionEvent e) {
        Venue newVenue = new Venue();
        alterVenue(newVenue);
    }
}

/**
 * Marks the venue inactive and writes it back rather than deleting it, so it still shows, greyed
 * out, when all venues are listed. System venues are refused before any confirmation is asked.
 */
private final class RemoveAction extends AbstractAction {

    public RemoveAction() {
        super();
        putValue(NAME, "De-Activate Venue");
        putValue(SHORT_DESCRIPTION, "De-Activate Venue");
        putValue(SMALL_ICON, Application.getInstance().getTinyIcon("list-remove.png"));
        putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
    }

    public void actionPerformed(ActionEvent e) {
        int row = getTable().getSelectedRow();
        if (row >= 0) {
            Venue selected = getTableModel().getVenue(row);
            if (selected != null) {
                if (selected.isSystemVenue()) {
                    Application.showValidationError("System default venue's cannot be modified");
                } else {
                    int option = Application.showConfirmation("Are you sure you want to de-activate this ?", "Venue");
                    if (option == JOptionPane.OK_OPTION) {
                        selected.setActive(false);
                        // The change is written before refreshModel reloads the list.
                        selected.write(CacheManager.getConnection());
                        refreshModel();
                    }
                }
            }
        }
    }
}

private ChangeAction changeAction = null;
private AddAction addAction = null;
private RemoveAction removeAction = null;
/**
 * True loads through Venue.getActiveVenues(false) and false through Venue.getAllVenues. Only
 * refresh changes it.
 */
private boolean filter = true;

/**
 * The scroll pane must be added before refreshModel runs, because building it is what creates the
 * table and model that refreshModel reads directly.
 */
public VenuePanel() {
    super();
    setLayout(new BorderLayout());
    add(getHeader(), BorderLayout.NORTH);
    add(getScrollPane(), BorderLayout.CENTER);
    refreshModel();
}



private JPanel getHeader() {
   if (headerPanel == null) {
      headerPanel = new JPanel();
      headerPanel.setLayout(new VerticalLayout(0));
      jXHeader = new JXHeader();
      jXHeader.setTitle("Venues");
      String description = new String("<html>Venues can be added / changed here.<html>");
      jXHeader.setDescription(description);
      headerPanel.add(jXHeader);
      headerPanel.add(getTitleBar());
   }
   return headerPanel;
}

/**
 * Only Add and Remove sit on the title bar. Change is reached through the table's change action.
 */
private TitleBar getTitleBar() {
    if(titleBar == null) {
        titleBar = new TitleBar();
        titleBar.setTitle("Venues");
        titleBar.addTool(getAddAction());
        titleBar.addTool(getRemoveAction());
    }
    return titleBar;
}



private JScrollPane getScrollPane() {
    if (scrollPane == null) {
        scrollPane = new JScrollPane();
        scrollPane.setViewportView(getTable());
    }

    return scrollPane;
}

/**
 * Builds the table once and hands it all three actions. Column reordering is off so the view
 * columns stay in model order, and the icon column is capped at 30 pixels.
 */
private MaintenanceTable getTable() {
    if (venueTable == null) {
        venueTable = new MaintenanceTable();
        venueTable.setModel(getTableModel());
        venueTable.setAddAction(getAddAction());
        venueTable.setChangeAction(getChangeAction());
        venueTable.setRemoveAction(getRemoveAction());
        venueTable.getTableHeader().setReorderingAllowed(false);
        venueTable.setEditable(true);
        venueTable.setEnabled(true);
        venueTable.setDefaultRenderer(String.class, new DefaultTableCellRenderer());
        venueTable.setDefaultRenderer(JLabel.class, new IconCellRenderer());
        venueTable.getColumnModel().getColumn(VenueTableModel.COLUMN_ICON).setMaxWidth(30);
        addHiglighters();
    }
    return venueTable;
}

/**
 * Both highlighters share one predicate, so a row gets the grey foreground and the italic font
 * together. The predicate maps the rendered view row to the model row before asking the model, so
 * the right rows stay marked if the table's rows are sorted or filtered.
 */
private void addHiglighters () {
    // Inactive venues are greyed out and shown in italics
    HighlightPredicate predicate = new HighlightPredicate() {
        public boolean isHighlighted(Component renderer, ComponentAdapter adapter) {
          return tableModel.isInactive(venueTable.convertRowIndexToModel(adapter.row));
        }
      };
      // The background is left null so only the foreground changes, to grey at alpha 205 of 255.
      ColorHighlighter greyedOut = new ColorHighlighter(predicate, null, MesGraphicsUtils
            .makeTranslucent(Color.GRAY, 205));
      FontHighlighter font = new FontHighlighter (predicate, UIManager.getFont ("Table.font").deriveFont(Font.ITALIC));
      venueTable.addHighlighter(greyedOut);
      venueTable.addHighlighter(font);    
}

private AddAction getAddAction() {
    if (addAction == null) {
        addAction = new AddAction();
    }
    return addAction;
}

private ChangeAction getChangeAction() {
    if (changeAction == null) {
        changeAction = new ChangeAction();
    }
    return changeAction;
}

private RemoveAction getRemoveAction() {
    if (removeAction == null) {
        removeAction = new RemoveAction();
    }
    return removeAction;
}



private VenueTableModel getTableModel() {
    if (tableModel == null) {
        tableModel = new VenueTableModel();
    }
    return tableModel;
}

/**
 * Reads the tableModel and venueTable fields directly, so it must not run before getTable has
 * built them. The constructor ensures that order. Focus moves back to the table after each reload.
 */
public void refreshModel() {
        tableModel.setVenues(loadVenues());
        venueTable.requestFocus();
    }

private Venue[] loadVenues() {
    if (filter) {
        return Venue.getActiveVenues(false);
    } else {
        return Venue.getAllVenues();
    }
}

/**
 * true shows only active venues, and false shows all of them, with inactive ones greyed. The list
 * reloads at once.
 */
public void refresh(boolean flag) {
    filter = flag;
    refreshModel();
}

/**
 * Shared by add and change. The list is reloaded only if the dialog does not report cancellation
 * once setVisible returns, so a cancelled edit leaves the table as it was.
 */
protected void alterVenue (final Venue venue) {
    ChangeVenueDialog dialog = new ChangeVenueDialog(
          Application.getInstance().getApplicationFrame(), venue);
    dialog.setVisible(true);
    if (!dialog.isCancelled()) {
        refreshModel();
    }
}
}
