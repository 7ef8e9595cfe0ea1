/*
 * Dispatches stock-module navigation actions. It reads the action and stockCode parameters and
 * builds the matching movement or min/max step, passing the current step and its task. It then
 * makes that step the active UI step. An unknown action, or a viewMovement whose date fails to
 * parse, leaves the current step in place.
 */
package za.co.galdafen.stock.ui;

import java.io.IOException;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.Dictionary;

import za.co.galdafen.oaf.AbstractUIStep;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.navigation.NavigationServlet;
import za.co.galdafen.utils.SQLUtils;

/**
 * Handles actions specific to the stock module.
 *
 */
public class StockNavigationServlet implements NavigationServlet
{
    public void execute(Dictionary<String, String> params)
    throws IOException
    {
        AbstractUIStep nextStep = null;

        UIStep currentStep = GaldaFen.getInstance().getCurrentStep();

        String action = params.get("action");
        String stockCode = params.get("stockCode");

        if ("viewMovement".equals(action))
        {
            try
            {
                // The date parameter is parsed from database string form, and the range runs from
                // that date to the end of its month.
                Date monthStart = SQLUtils.dbStringToDate(params.get("date"));
                Calendar today = Calendar.getInstance();
                today.setTime(monthStart);

                Date firstDay = today.getTime();
                today.add(Calendar.MONTH, 1);
                // A lenient Calendar treats day 0 as the last day of the previous month, so adding
                // a month and then setting day 0 lands on the last day of the parsed date's month;
                // for example, a date in February ends the range on February's last day.
                today.set(Calendar.DAY_OF_MONTH, 0);
                Date lastDay = today.getTime();

                nextStep = StockReportsStep.createViewMovementStep(stockCode, firstDay, lastDay, currentStep.getCurrentTask(), currentStep);
            }
            catch(ParseException pe)
            {
                GaldaFen.showError(pe.getMessage());
            }
        }
        else if ("changeMin".equals(action))
        {
            nextStep = StockControlStep.createChangeMinStep(
                stockCode, currentStep.getCurrentTask(), currentStep);
        }
        else if ("changeMax".equals(action))
        {
            nextStep = StockControlStep.createChangeMaxStep(
                stockCode, currentStep.getCurrentTask(), currentStep);
        }

        if(nextStep != null)
        {
            GaldaFen.getInstance().setUiStep(nextStep);
        }
    }
}
