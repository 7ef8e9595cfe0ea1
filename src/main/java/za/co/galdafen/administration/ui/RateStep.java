/*
 * Charge-rate administration step that shows a RatePanel and offers two action groups, one to
 * create a rate or compare rates and one to import or export rate settings. The panel is created
 * on first request, reloaded each time the step hands out its UI, and reloaded again after an
 * import. Export builds one table of rows from the user-defined rates and passes it to an
 * ExporterUI for the user to choose a destination. Accepting the step only returns to the previous
 * step.
 */
package za.co.galdafen.administration.ui;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JComponent;

import za.co.galdafen.administration.ChargeRatesExport;
import za.co.galdafen.administration.ChargeRatesImporter;
import za.co.galdafen.administration.ExporterUI;
import za.co.galdafen.administration.ImporterUI;
import za.co.galdafen.billing.ChargeRate;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.medicalaids.PlaceOfService;
import za.co.galdafen.oaf.ActionGroup;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.Task;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.ui.AbstractUIStep;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.validation.ValidationException;

public class RateStep
        extends AbstractUIStep
{
    /**
     * Created by getUI; ImportAction is an inner class because it reloads this panel after an
     * import.
     */
    private RatePanel ui;

    private static class NewChargeRateAction
            extends AbstractAction
    {
        public NewChargeRateAction()
        {
            // HTML label gives a bold two-line button caption with the mnemonic letter underlined.
            super("<html><body align=\"center\"><b><u>N</u>ew</b><br>Chargerate</body></html>");
            this.putValue(MNEMONIC_KEY, KeyEvent.VK_N);
        }

        public void actionPerformed(ActionEvent e)
        {
            GaldaFen.getMainFrame().setUiStep(new EditRateStep(GaldaFen.getMainFrame().getUiStep().getCurrentTask(),
                    GaldaFen.getMainFrame().getUiStep(), null));
        }
    }

    private static class CompareRatesAction
            extends AbstractAction
    {
        public CompareRatesAction()
        {
            super("<html><body align=\"center\"><b><u>C</u>ompare</b><br>Chargerates</body></html>");
            this.putValue(MNEMONIC_KEY, KeyEvent.VK_C);
        }

        public void actionPerformed(ActionEvent e)
        {
            GaldaFen.getMainFrame().setUiStep(new CompareRatesStep("Compare Rates", "Rates",
                    GaldaFen.getMainFrame().getUiStep(), null));
        }
    }

    private class ImportAction
            extends AbstractAction
    {
        public ImportAction()
        {
            super("<b><u>I</u>mport Settings</b>");
            this.putValue(MNEMONIC_KEY, KeyEvent.VK_I);
        }

        public void actionPerformed(ActionEvent e)
        {
            ChargeRatesImporter importer = new ChargeRatesImporter();
            // The panel is reloaded once choose returns, so the table shows the rates as they then
            // stand.
            new ImporterUI(importer).choose();
            ui.reloadRates();
        }
    }

    private static class ExportAction
            extends AbstractAction
    {
        public ExportAction()
        {
            super("<b><u>E</u>xport Settings</b>");
            this.putValue(MNEMONIC_KEY, KeyEvent.VK_E);
        }

        public void actionPerformed(ActionEvent e)
        {
            ChargeRatesExport exporter = new ChargeRatesExport();
            String rates[];
            try
            {
                rates = ChargeRate.getUserDefinedRates();
                // When getUserDefinedRates returns null nothing is exported and no dialog appears.
                if (rates != null)
                {
                    List<Object[]> rows = new ArrayList<Object[]>();

                    for (String rateCode : rates)
                    {
                        ChargeRate rate = ChargeRate.getRate(rateCode);

                        // Unit-value rows are written only for a rate with no parent whose parent
                        // code equals its own code; each carries code, description, then the
                        // hospital, rooms and day clinic values, ahead of the rate's own row.
                        if (!rate.hasParent() && rate.getChargeRateCode().equals(rate.getParentCode()))
                        {
                            for (String[] unite : ChargeRate.getAllUnitValueCodes())
                            {
                                String code = unite[0];
                                rows.add(new Object[]{"UNIT VALUE", code, unite[1],
                                        rate.getUnitValue(code, PlaceOfService.HOSPITAL.ordinal()),
                                        rate.getUnitValue(code, PlaceOfService.ROOMS.ordinal()),
                                        rate.getUnitValue(code, PlaceOfService.DAY_CLINIC.ordinal())});
                            }
                        }
                        // Every user-defined rate adds one RATE row of eleven values, with its
                        // three markups passed through Utils.roundDecimalValue.
                        rows.add(new Object[]{"RATE", rateCode, rate.getEffDate(), rate.getDiscDate(),
                                rate.getParentCode(), Utils.roundDecimalValue(rate.getRoomsMarkup()),
                                Utils.roundDecimalValue(rate.getHospitalMarkup()),
                                Utils.roundDecimalValue(rate.getDayClinicMarkup()),
                                rate.getDescription(), rate.getProcList(), rate.getPos()});
                    }
                    // toArray stores each row array itself into o, so rows keep their own lengths:
                    // six for unit values, eleven for rates.
                    Object[][] o = new Object[rows.size()][8];
                    rows.toArray(o);
                    exporter.setData(o);
                    new ExporterUI(exporter).choose();
                }
            }
            catch (CacheException e1)
            {
                // A cache failure while reading rates shows its message and abandons the export.
                Application.showError(e1.getMessage());
            }
        }
    }

    /**
     * Two separate groups keep new and compare apart from import and export.
     */
    public RateStep(Task owner, UIStep parent)
    {
        super("Charge Rates", owner, parent);
        ActionGroup actionGroup = new ActionGroup();

        actionGroup.addAction(new NewChargeRateAction());
        actionGroup.addAction(new CompareRatesAction());

        addActionGroup(actionGroup);
        actionGroup = new ActionGroup();

        actionGroup.addAction(new ImportAction());
        actionGroup.addAction(new ExportAction());

        addActionGroup(actionGroup);
    }
    public JComponent getUI()
    {
        if (ui == null)
        {
            ui = new RatePanel();
        }
        // Reloaded on every call, not just the first, so returning to this step shows current
        // rates.
        ui.reloadRates();
        return ui;
    }

    public boolean accept() throws ValidationException, IOException
    {

        // Accepting navigates back to the previous step and returns false.
        getMainFrame().setUiStep(getPreviousStep());
        return false;
    }
}
