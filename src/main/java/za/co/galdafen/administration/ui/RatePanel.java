/*
 * Shows every charge rate in a single-selection table under a title bar with add and remove tools,
 * and sends add and edit to an EditRateStep in the main frame. The table and its RateTableModel
 * are built during init, which must run before reloadRates because that call goes to the model.
 * Edit and remove read the selected row through convertRowIndexToModel, so they pick the right
 * rate when the view order differs from the model. Removal deletes the rate and reloads the whole
 * model.
 */
package za.co.galdafen.administration.ui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;

import za.co.galdafen.billing.ChargeRate;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.actions.AbstractAddAction;
import za.co.galdafen.oaf.actions.AbstractRemoveAction;
import za.co.galdafen.oaf.components.MaintenanceTable;
import za.co.galdafen.oaf.components.TitleBar;
import za.co.galdafen.ui.GaldaFen;

public class RatePanel
        extends JPanel
{
    private JScrollPane scrollPane;
    private TitleBar titleBar;
    private AddChargeRateAction addAction;
    private RemoveChargeRateAction removeAction;
    private MaintenanceTable table;
    private RateTableModel tableModel;
    /**
     * Widths for the first four columns only (code, description, parent, proclist); the markup
     * columns keep their default width.
     */
    private static final int[] colWidths = { 100, 250, 80, 50 };

    public RatePanel()
    {
        // init creates tableModel by way of getScrollPane, so it has to run before reloadRates.
        init();
        reloadRates();
    }
    
    public void reloadRates()
    {
        tableModel.reloadRates();
    }

    private void init()
    {
        setLayout(new BorderLayout());
        add(getTitleBar(), BorderLayout.NORTH);
        add(getScrollPane(), BorderLayout.CENTER);
    }

    private TitleBar getTitleBar()
    {
        if (titleBar == null)
        {
            titleBar = new TitleBar();
            titleBar.setTitle("Charge Rate Details");
            titleBar.addTool(getAddAction());
            titleBar.addTool(getRemoveAction());
        }
        return titleBar;
    }

    private JScrollPane getScrollPane()
    {
        if (scrollPane == null)
        {
            scrollPane = new JScrollPane();
            scrollPane.setViewportView(getTableModel());
        }
        return scrollPane;
    }

    /**
     * Builds and returns the table rather than a model; it is also the only place tableModel is
     * assigned.
     */
    private MaintenanceTable getTableModel()
    {
        if (table == null)
        {
            table = new MaintenanceTable();
            tableModel = new RateTableModel();

            table.setModel(tableModel);

            table.setFillsViewportHeight(false);
            table.getTableHeader().setReorderingAllowed(true);
            table.setRowSelectionAllowed(true);
            table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            table.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
            // The table gets the same add and remove action instances as the title bar, so both
            // trigger identical behaviour.
            table.setChangeAction(new EditRateAction());
            table.setRemoveAction(getRemoveAction());
            table.setAddAction(getAddAction());
            // Sets both the current and the preferred width of each listed column.
            for (int i = 0; i < colWidths.length; i++)
            {
                table.getColumn(i).setWidth(colWidths[i]);
                table.getColumnModel().getColumn(i).setPreferredWidth(colWidths[i]);
            }

        }

        return table;
    }


    /**
     * Opens the selected rate in an EditRateStep, bound to the Enter key; the new step keeps the
     * current task and takes the current step as its parent.
     */
    private final class EditRateAction
            extends AbstractAction
    {
        public EditRateAction()
        {
            super("Accounts");
            this.putValue(ACTION_COMMAND_KEY, "edit");
            this.putValue(NAME, "View Edit Charge Rate");
            this.putValue(SHORT_DESCRIPTION, "View Edit Charge Rate");
            this.putValue(SMALL_ICON, Application.getInstance().getTinyIcon("edit-note.png"));
            this.putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
        }

        public void actionPerformed(ActionEvent e)
        {
            // Converts the selected view row to a model row before looking up the rate.
            ChargeRate chargeRate = tableModel.getSelectedRate(table.convertRowIndexToModel(table.getSelectedRow()));
            GaldaFen.getMainFrame().setUiStep(new EditRateStep(GaldaFen.getMainFrame().getUiStep().getCurrentTask(),
                    GaldaFen.getMainFrame().getUiStep(), chargeRate));
        }

    }

    /**
     * Created once and shared, so enabling or disabling it affects the title bar and the table
     * together.
     */
    private Action getAddAction()
    {
        if (addAction == null)
        {
            addAction = new AddChargeRateAction();
            addAction.setEnabled(true);
        }
        return addAction;
    }

    private Action getRemoveAction()
    {
        if (removeAction == null)
        {
            removeAction = new RemoveChargeRateAction();
            removeAction.setEnabled(true);
        }
        return removeAction;
    }

    /**
     * Deletes the selected rate only when it is user-defined; system rates are refused with an
     * error message.
     */
    private final class RemoveChargeRateAction
            extends AbstractRemoveAction
    {
        public RemoveChargeRateAction()
        {
            super("Charge Rate");
        }

        protected void doRemove()
        {
            int viewIndex = table.getSelectedRow();
            ChargeRate chargeRate = null;
            // With nothing selected getSelectedRow gives -1, chargeRate stays null and nothing
            // happens.
            if (viewIndex > -1)
            {
                int modelIndex = table.convertRowIndexToModel(viewIndex);
                chargeRate = tableModel.getSelectedRate(modelIndex);
            }
            if (chargeRate != null)
            {
                if (chargeRate.isUserDefined())
                {
                    try
                    {
                        // A rate with dependants needs confirmation because deleting it also
                        // removes them; any answer other than Yes leaves everything as it was.
                        if (chargeRate.hasChildren())
                        {
                            if (Application.showConfirmation("This charge rate has other rates which depend on it\n" +
                                    " Removing this rate will also remove any dependants\n" +
                                    " Do you want to continue ?", "Delete Rate") == JOptionPane.YES_OPTION)
                            {
                                chargeRate.delete();
                                tableModel.reloadRates();
                            }
                        }
                        else
                        {
                            chargeRate.delete();

                            tableModel.reloadRates();
                        }
                    }
                    catch (Exception ex)
                    {
                        // Any failure from delete or reload is shown to the user instead of
                        // propagating out of the action.
                        Application.showException(ex);
                    }
                }
                else
                {
                    Application.showMessage("Cannot delete a System rate", "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        }
    }

    /**
     * Opens EditRateStep with a null rate, the same call RateStep's New Chargerate action makes.
     */
    private static final class AddChargeRateAction
            extends AbstractAddAction
    {
        public AddChargeRateAction()
        {
            super("Charge Rate");
            this.putValue(SMALL_ICON, Application.getInstance().getTinyIcon("list-add.png"));
        }

        public void actionPerformed(ActionEvent e)
        {
            GaldaFen.getMainFrame().setUiStep(new EditRateStep(GaldaFen.getMainFrame().getUiStep().getCurrentTask(),
                    GaldaFen.getMainFrame().getUiStep(), null));
        }
    }
}
