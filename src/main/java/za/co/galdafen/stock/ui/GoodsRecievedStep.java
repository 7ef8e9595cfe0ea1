/*
 * Runs the screen step that takes a goods received note into stock, wiring a panel to accept,
 * save-for-later, discard and supplier maintenance actions. Accepting goes through validation,
 * confirmations for warnings and for an existing note number, an item check, one database
 * transaction that writes the note, and printing of the note's report before control returns to
 * the parent step. Saving for later validates more loosely and hands the work to the panel's own
 * save. The panel is created lazily by getUI or setGRN and read without null checks elsewhere, so
 * one of them must run first.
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
import za.co.galdafen.oaf.Task;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.oaf.actions.AcceptStepAction;
import za.co.galdafen.oaf.actions.DiscardStepAction;
import za.co.galdafen.oaf.printing.JasperDocumentBuilder;
import za.co.galdafen.oaf.printing.JasperDocumentPrinter;
import za.co.galdafen.stock.GoodsRecievedNote;
import za.co.galdafen.stock.Supplier;
import za.co.galdafen.ui.AbstractUIStep;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.galdafen.utils.validation.ValidationException;

public class GoodsRecievedStep extends AbstractUIStep {
    private GoodsRecievedPanel ui;

    public GoodsRecievedStep(Task task, UIStep parentStep) {
        super("Receive into Stock", task, null, parentStep);
        // Accept, save-for-later and discard share the first action group; supplier maintenance is
        // kept in a separate second group.
        final ActionGroup acceptGroup = new ActionGroup();
        final // Accept Action
                AcceptStepAction acceptStepAction = new AcceptStepAction(this);
        acceptStepAction.putValue(Action.NAME, "<html><body align=\"center\"><b><u>A</u>ccept</b></body></html>");
        acceptGroup.addAction(acceptStepAction);
        acceptGroup.addAction(new SaveStepAction());
        acceptGroup.addAction(new DiscardStepAction(this));
        addActionGroup(acceptGroup);
        final ActionGroup maintenanceGroup = new ActionGroup();
        maintenanceGroup.addAction(new SupplierStepAction());
        addActionGroup(maintenanceGroup);
    }

    public JComponent getUI() {
        if (ui == null) {
            ui = new GoodsRecievedPanel();
        }
        return ui;
    }

    public boolean accept() throws ValidationException, IOException {
        //Validate the data frst
        final ValidationResult validationResult = ui.validateModel(true);
        // Errors always stop the accept; warnings alone stop it unless the user answers Yes.
        if (validationResult.hasErrors() || validationResult.hasWarnings()) {
            Application.showValidationMessages(validationResult);
            if (validationResult.hasErrors()) return false;
            if (Application.showConfirmation("Accept these warnings  ?", "Warnings") !=
                    JOptionPane.YES_OPTION) return false;
        }
        //check the consignment number isn't already on file
        if (ui.getGoodsRecievedNote().checkGrnExists() && Application.showConfirmation(
                "A <b>Goods Recieved Note</b> already <b>exists</b> with this G.R.N. No. <br><br> Do you want to <b>add</b> these items to it ?",
                "GRN Exists") != JOptionPane.YES_OPTION) return false;
        //validate the items returned by this consignment with existing orders items if the consignement number exists
        if (!ui.validateNewItems()) return false;
        //create a transaction around this task
        Connection conn = null;
        try {
            conn = CacheManager.createConnection();
            // Autocommit off puts every write of the note in one transaction, so a failure part
            // way leaves nothing behind after the rollback.
            conn.setAutoCommit(false);
            ui.getGoodsRecievedNote().write(conn);
            conn.commit();
        } catch (Exception e) {
            // Any exception rolls back; a rollback failure is only logged so the original error is
            // the one shown.
            if (conn != null) {
                try {
                    conn.rollback();
                } catch (SQLException e1) {
                    LogUtils.logException(e1);
                }
            }
            // The error is shown and the step stays open: no report is printed when the write
            // failed.
            Application.showException(e);
            return false;
        } finally {
            // The connection is closed on success too, before the report is built.
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {
                    LogUtils.logException(e);
                }
            }
        }
        //print the Good Received Note out
        final GRNReport grnReport = new GRNReport(ui.getGoodsRecievedNote().getGrnNumber(), null);
        new JasperDocumentBuilder(grnReport).buildDocument();
        JasperDocumentPrinter.printDocument(grnReport);
        //activate the parent
        getParentStep().activate();
        GaldaFen.getMainFrame().setUiStep(getParentStep());
        return true;
    }

    public void activate() {
        ui.activate();
    }

    private final class SaveStepAction extends AbstractAction {
        public SaveStepAction() {
            putValue(NAME, "<html><body align=\"center\"> <b>Sa<u>v</u>e</b><br>for <b>Later</b></body></html>");
            putValue(MNEMONIC_KEY, new Integer('V'));
        }

        public void actionPerformed(ActionEvent e) {
            //Validate the data frst
            final ValidationResult validationResult = ui.validateModel(true);
            // Unlike accept, warnings are shown but never asked about, so a save goes ahead with
            // warnings present.
            if (validationResult.hasErrors() || validationResult.hasWarnings()) {
                Application.showValidationMessages(validationResult);
                if (validationResult.hasErrors()) return;
            }
            try {
                // If checking for an existing number throws, the failure is logged and the save
                // goes on without asking.
                if (ui.getGoodsRecievedNote().checkGrnExists() && Application.showConfirmation(
                        "A <b>Goods Recieved Note</b> already <b>exists</b> with this G.R.N. No. <br><br> Do you want to <b>add</b> these items to it ?",
                        "GRN Exists") != JOptionPane.YES_OPTION) return;
            } catch (ValidationException e1) {
                LogUtils.logException(e1);
            } catch (IOException e1) {
                LogUtils.logException(e1);
            }
            // Only a successful panel save leaves the step, and the parent is shown without the
            // activate call that accept makes.
            if (ui.save()) GaldaFen.getMainFrame().setUiStep(getParentStep());
        }
    }


    private final class SupplierStepAction extends AbstractAction {
        public SupplierStepAction() {
            putValue(NAME, "<html><body align=\"center\"> <b><u>S</u>upplier</b><br>Maintenance</body></html>");
            putValue(MNEMONIC_KEY, new Integer('S'));
        }

        public void actionPerformed(ActionEvent e) {
            GaldaFen.getMainFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            // Edits the panel's current supplier, or a new one when there is none, then copies the
            // dialog's supplier back and refreshes and revalidates the fields.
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


    /**
     * This method sets the GoodsRecievedNote
     */
    protected void setGRN(GoodsRecievedNote grn) {
        // getUI creates the panel if needed, so the null check after it always passes.
        getUI();
        if (ui != null) {
            ui.setGRN(grn);
        }
    }
}
