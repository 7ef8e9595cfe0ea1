/*
 * Runs the screen step that records a goods transfer, with a lazily created panel, accept and
 * discard actions, and a supplier maintenance action. Accepting validates the panel, writes the
 * transfer note in one database transaction, prints its transfer report and hands control back to
 * the parent step. It has no save-for-later action and none of the existing-number or item checks
 * of the receiving step.
 */
package za.co.galdafen.stock.ui;

import com.jgoodies.validation.ValidationResult;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JOptionPane;

import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.oaf.ActionGroup;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.oaf.actions.AcceptStepAction;
import za.co.galdafen.oaf.actions.DiscardStepAction;
import za.co.galdafen.oaf.printing.JasperDocumentBuilder;
import za.co.galdafen.oaf.printing.JasperDocumentPrinter;
import za.co.galdafen.stock.Supplier;
import za.co.galdafen.ui.AbstractUIStep;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.galdafen.utils.validation.ValidationException;

public class GoodsTransferStep extends AbstractUIStep {
    /**
     * Created on the first getUI call and read without null checks by accept, activate and the
     * supplier action.
     */
    private GoodsTransferedPanel ui;

    public GoodsTransferStep(String name, UIStep parentStep) {
        super("Goods Transfer", name, null, parentStep);
        final ActionGroup acceptGroup = new ActionGroup();
        final // Accept Action
                AcceptStepAction acceptStepAction = new AcceptStepAction(this);
        acceptStepAction.putValue(Action.NAME, "<html><body align=\"center\"><b><u>A</u>ccept</b></body></html>");
        acceptGroup.addAction(acceptStepAction);
        acceptGroup.addAction(new DiscardStepAction(this));
        addActionGroup(acceptGroup);
        final ActionGroup maintenanceGroup = new ActionGroup();
        maintenanceGroup.addAction(new SupplierStepAction());
        addActionGroup(maintenanceGroup);
    }

    public JComponent getUI() {
        if (ui == null) {
            ui = new GoodsTransferedPanel();
        }
        return ui;
    }

    public boolean accept() throws ValidationException, IOException {
        //Validate the data frst
        final ValidationResult validationResult = ui.validateModel();
        // Errors stop the accept outright; warnings stop it only when the user declines the
        // confirmation.
        if (validationResult.hasErrors() || validationResult.hasWarnings()) {
            Application.showValidationMessages(validationResult);
            if (validationResult.hasErrors()) return false;
            if (Application.showConfirmation("Accept these warnings  ?", "Warnings") !=
                    JOptionPane.YES_OPTION) return false;
        }
        //create a transaction around this task
        Connection conn = null;
        try {
            conn = CacheManager.createConnection();
            // Autocommit off writes the whole transfer note in one transaction, undone by the
            // rollback below on any failure.
            conn.setAutoCommit(false);
            ui.getGoodsTransferNote().write(conn);
            conn.commit();
        } catch (Exception e) {
            if (conn != null) {
                try {
                    // A rollback failure is only logged, so the original exception is the one
                    // shown.
                    conn.rollback();
                } catch (SQLException e1) {
                    LogUtils.logException(e1);
                }
            }
            // The error is shown and the step stays open, so nothing is printed for a failed write.
            Application.showException(e);
            return false;
        } finally {
            // The connection is closed on success as well, before the report is built.
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {
                    LogUtils.logException(e);
                }
            }
        }
        //print the transfer note out
        final TransferReport transReport = new TransferReport(ui.getGoodsTransferNote().getTransferNumber(), null);
        new JasperDocumentBuilder(transReport).buildDocument();
        JasperDocumentPrinter.printDocument(transReport);
        //activate the parent
        getParentStep().activate();
        GaldaFen.getMainFrame().setUiStep(getParentStep());
        return true;
    }

    public void activate() {
        ui.activate();
    }

    private final class SupplierStepAction extends AbstractAction {
        public SupplierStepAction() {
            putValue(NAME, "<html><body align=\"center\"> <b><u>S</u>upplier</b><br>Maintenance</body></html>");
            putValue(MNEMONIC_KEY, new Integer('S'));
        }

        public void actionPerformed(ActionEvent e) {
            GaldaFen.getMainFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            // Uses the panel's supplier, or a new one when there is none; after the dialog, its
            // supplier is copied back and the panel refreshes its fields and revalidates.
            Supplier supplier = ui.getSupplier();
            if (supplier == null) supplier = new Supplier();
            SupplierDetailsDialog dialog = new SupplierDetailsDialog(supplier, true);
            dialog.setVisible(true);
            ui.setSupplier(dialog.getSupplier());
            ui.updateFieldsFromModel();
            ui.validateModel();
            GaldaFen.getMainFrame().setCursor(Cursor.getDefaultCursor());
        }
    }

}
