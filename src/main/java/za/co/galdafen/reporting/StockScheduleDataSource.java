/*
 * Supplies rows for the scheduled drugs report. The constructor stores the heading values in the
 * parameters, and build runs the query from getQueryString through CacheManager into records.
 * getFieldValue answers each report field from the current record and looks up the row's patient
 * for the name and address. The query is bounded by the start and end dates plus the StartSchedule
 * and EndSchedule parameters, both converted to integers.
 */
package za.co.galdafen.reporting;

import java.io.IOException;
import java.util.Date;
import java.util.Map;
import java.util.logging.Logger;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.common.Address;
import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.patient.ContactDetails;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.utils.logging.LogUtils;

public class StockScheduleDataSource extends za.co.galdafen.reports.ReportDataSource {

    private Date startDate;
    private Date endDate;

    protected StockScheduleDataSource(
            final Date startDate,
            final Date endDate,
                    Map<String, Object> reportParameters) {
        super(reportParameters);

        this.startDate = startDate;
        this.endDate   = endDate;

        // The heading combines the English and Afrikaans prefixes with the period and the date
        // range. If "period" is present but not an Integer, the cast throws ClassCastException.
        FormatReportHeading formatReportHeading =
            new FormatReportHeading(
                    "Schedule Drugs Report for ", // NON-NLS
                    "\n Skedule Medikasie Verslag vir ", // NON-NLS
                    (Integer)reportParameters.get("period"), startDate, endDate);

        parameters.put("title", formatReportHeading.getTitle());
        parameters.put("Incomplete", formatReportHeading.getIncomplete());
        parameters.put("practiceName", Practice.getInstance().getName());
    }

    protected String getQueryString() {
        // Template arguments in order are practice id, start date, end date, start schedule and
        // end schedule, each passed through SQLUtils.valueToParam.
        return za.co.galdafen.data.Strings.formatString("ScheduleStockReport.GetQueryString",
                SQLUtils.valueToParam
                    (Long.valueOf(Practice.getInstance().getId())),
                SQLUtils.valueToParam(this.startDate),
                SQLUtils.valueToParam(this.endDate),
                SQLUtils.valueToParam
                    (Integer.valueOf(SQLUtils.fieldToInt(parameters.get("StartSchedule")))),
                SQLUtils.valueToParam
                    (Integer.valueOf(SQLUtils.fieldToInt(parameters.get("EndSchedule")))));
    }

    public Object getFieldValue(final JRField field) throws JRException {
        // records and row belong to the superclass; records must already be filled and row must
        // point at the row being printed.
        final Object[] record = super.records[super.row];

        Patient patient = null;

        // Column 5 holds the patient id. The patient is fetched on every field request for a row
        // that has one, and a lookup IOException is rethrown wrapped in a JRException.
        if (record[5] != null) {
            try {
                patient =
                    Patient.getPatient
                        (SQLUtils.fieldToLong(record[5]));
            } catch (IOException exception) {
                throw new JRException(exception);
            }
        }

        if (field.getName().equals("practiceName")) // NON-NLS
            return Practice.getInstance().getName();
        else if (field.getName().equals("itemType")) { // NON-NLS
            // Column 1 is the item type, with null treated as 0: 0 gives "Materials " and anything
            // else "Medicines ". A true column 0 appends "Reversed", so type 2 reversed gives
            // "Medicines Reversed" and unreversed gives "Medicines ".
            final String itemType =
                (SQLUtils.fieldToInt
                     (record[1] == null ? 0 : record[1]) == 0
                         ?  "Materials " // NON-NLS
                         :  "Medicines "); // NON-NLS

            return itemType +
                   (SQLUtils.fieldToBoolean(record[0]) ? "Reversed" : ""); // NON-NLS
        } else if (field.getName().equals("item"))  // NON-NLS
            return record[2];
        else if (field.getName().equals("itemDesc")) // NON-NLS
            return record[3];
        else if (field.getName().equals("qty")) // NON-NLS
            return Double.valueOf(SQLUtils.fieldToDouble(record[4]));
        else if (field.getName().equals("patient")) { // NON-NLS
            if (patient == null)
                return null;

            return patient.getShortDisplayName();
        } else if (field.getName().equals("address")) { // NON-NLS
            if (patient == null)
                return null;

            Address address = null;

            // The address falls back in order: the residential address first, then the postal
            // address if the residential one is missing or empty, then the account address if both
            // are missing or empty; the result is null when nothing is found.
            ContactDetails contactDetails =
                patient.getContactDetails();

            if (contactDetails != null) {
                address = contactDetails.getResidentialAddress();

                if (address == null || address.isEmpty())
                    address = contactDetails.getPostalAddress();
            }

            if (address == null || address.isEmpty())
                if (patient.getAccount() != null)
                    address = patient.getAccount().getAddress();

            return address == null ? null : address.toString();
        } else if (field.getName().equals("createdate")) // NON-NLS
            return record[6];
        else if (field.getName().equals("billdate")) // NON-NLS
            return record[7];
        else if (field.getName().equals("schedule")) // NON-NLS
            return record[8];
        else
            return null;
    }

    public void build() {
        try {
            // On a CacheException the error is logged and records keeps its previous value instead
            // of the exception propagating.
            super.records = CacheManager.executeQuery(getQueryString());
        } catch (CacheException exception) {
            Logger.getLogger(getClass().getName()).severe(exception.getLocalizedMessage());
            LogUtils.logException(exception);
        }
    }

}
