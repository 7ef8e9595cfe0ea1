/*
 * Feeds the stock usage report, grouped by up to three of Practitioner, Venue and Operator. The
 * constructor reads the dates and period from the parameter map and stores the heading.
 * modifyDesign turns the selected groups into SQL column, join, group-by and order-by fragments
 * through setGrouping, turns the check boxes into page-break and totals flags, and applies them to
 * the design's groups. getQueryString splices those fragments into the query template, and
 * getFieldValue maps each row's columns to report fields. Only setGrouping changes the fragments,
 * so modifyDesign must run before getQueryString for grouping to reach the query.
 */
package za.co.galdafen.reporting;

import java.util.Date;
import java.util.Map;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JRGroup;
import net.sf.jasperreports.engine.design.JasperDesign;

import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.practice.Doctor;
import za.co.galdafen.practice.Practice;

class StockUsageDataSource extends ReportDataSource {

    private Date reportDate;
    private Date reportEndDate;

    private String[] selectedGroups;
    private String[] selectedCheckBoxes;

    /**
     * Labels of the selected groups in order, returned as the keyLabel fields; they stay null when
     * fewer groups are chosen.
     */
    private String keyLabel1;
    private String keyLabel2;
    private String keyLabel3;

    /**
     * The source each group level reads: 1 is the practitioner (doctor id in column 10), 2 the
     * venue (column 11), 3 the operator (column 12), and 0 means no grouping.
     */
    private int    keyValue1      =     0;
    private int    keyValue2      =     0;
    private int    keyValue3      =     0;

    /**
     * Set from the check boxes in modifyDesign: newPage makes the matching design group start a
     * new page, and showTotals goes to the report as a parameter.
     */
    private boolean    newPage1   = false;
    private boolean    newPage2   = false;
    private boolean    newPage3   = false;

    private boolean   showTotals1 = false;
    private boolean   showTotals2 = false;
    private boolean   showTotals3 = false;

    /**
     * The default select fragments put a NULL in each optional column, so the result keeps a
     * column in each place getFieldValue reads. setGrouping compares against ",NULL " to decide
     * which joins to add.
     */
    String pDrFieldSQL       = ",NULL ";
    String pVenueFieldSQL    = ",NULL ";
    String pOperaterFieldSQL = ",NULL ";

    /**
     * The join, group-by and order-by fragments start empty and only setGrouping fills them.
     */
    String pVenueTableSQL        = "";
    String pOperatorTableSQL     = "";
    String pBillInfoTableSQL     = "";

    String pOrderBySQL = "";
    String pGroupBySQL = "";

    protected StockUsageDataSource(
            final Map<String, Object>  parameters,
            final String[] selectedGroups,
            final String[] selectedCheckBoxes) {
        // The map is stored, not copied, so the heading entries and later the flags written by
        // modifyDesign land in the caller's map.
        this.parameters        = parameters;

        this.reportDate    = (Date)parameters.get("reportDate");
        this.reportEndDate = (Date)parameters.get("reportEndDate");

        this.selectedGroups    = selectedGroups;
        this.selectedCheckBoxes = selectedCheckBoxes;

        // "period" must be present as an Integer; unboxing a missing value throws
        // NullPointerException.
        final int period       = (Integer)parameters.get("period");

        String title = ""; // NON-NLS
        String titleAfrikaans = ""; // NON-NLS

        // Periods 0 to 3 select day, week, month or year end wording; any other value leaves both
        // prefixes empty.
        switch (period) {
            case 0:
                title = "Day End Stock Usage Report for "; // NON-NLS
                titleAfrikaans = "\n Dag Einde Voorraad Verbruik Verslag vir "; // NON-NLS
            break;
            case 1:
                title = "Week End Stock Usage Report for "; // NON-NLS
                titleAfrikaans = "\n Week Einde Voorraad Verbruik Verslag vir "; // NON-NLS
            break;
            case 2:
                title = "Month End Stock Usage Report for "; // NON-NLS
                titleAfrikaans = "\n Voorraad Verbruik Verslag vir "; // NON-NLS
            break;
            case 3:
                title = "Year End Stock Usage Report for "; // NON-NLS
                titleAfrikaans = "\n Jaar Einde Voorraad Verbruik Verslag vir "; // NON-NLS
            break;
            default:
            break;
        }

        final FormatReportHeading formatReportHeading =
            new FormatReportHeading(
                    title, titleAfrikaans, period, reportDate, reportEndDate);

        this.parameters.put("title", formatReportHeading.getTitle());
        this.parameters.put("Incomplete", formatReportHeading.getIncomplete());
        this.parameters.put("practiceName", Practice.getInstance().getName());
    }

    protected String getQueryString() {
        return za.co.galdafen.data.Strings.formatString("StockUsageReport.GetQueryString", // NON-NLS
                SQLUtils.valueToParam(Long.valueOf(Practice.getInstance().getId())),
                SQLUtils.valueToParam(this.reportDate),
                SQLUtils.valueToParam(this.reportEndDate),
                pDrFieldSQL,
                pVenueFieldSQL,
                pOperaterFieldSQL,
                pGroupBySQL,
                pOrderBySQL,
                pBillInfoTableSQL,
                pVenueTableSQL,
                pOperatorTableSQL);
    }

    public void modifyDesign(final JasperDesign design) {
        // Without selected groups no fragment changes, and the query keeps its NULL columns.
        if (selectedGroups != null)
            setGrouping();

        // The flags are reset first, so each call reflects only the current check boxes.
        this.showTotals1 = false;
        this.newPage1 = false;

        this.showTotals2 = false;
        this.newPage2 = false;

        this.showTotals3 = false;
        this.newPage3 = false;

        if (selectedCheckBoxes != null) {
            // Each check box id is GRPCB followed by the group index and an option: a final 1 asks
            // for a new page and a final 2 for totals. For example, "GRPCB12" turns on totals for
            // the second group. Unknown ids are ignored.
            for (final String checkBox : selectedCheckBoxes) {
                if (checkBox.equals("GRPCB02"))
                    this.showTotals1 = true;
                else if (checkBox.equals("GRPCB12"))
                    this.showTotals2 = true;
                else if (checkBox.equals("GRPCB22"))
                    this.showTotals3 = true;
                else if (checkBox.equals("GRPCB01"))
                    this.newPage1 = true;
                else if (checkBox.equals("GRPCB11"))
                    this.newPage2 = true;
                else if (checkBox.equals("GRPCB21"))
                    this.newPage3 = true;
             }
        }

        parameters.put("showTotals1", this.showTotals1); // NON-NLS
        parameters.put("showTotals2", this.showTotals2); // NON-NLS
        parameters.put("showTotals3", this.showTotals3); // NON-NLS
        // The fourth group level never gets totals or a page break. The summary band is forced
        // onto a new page in the design, while the summaryOnNewPage parameter is set to false.
        parameters.put("showTotals4", false); // NON-NLS
        parameters.put("newPage1", this.newPage1); // NON-NLS
        parameters.put("newPage2", this.newPage2); // NON-NLS
        parameters.put("newPage3", this.newPage3); // NON-NLS
        parameters.put("newPage4", false); // NON-NLS
        parameters.put("summaryOnNewPage", false); // NON-NLS
        design.setSummaryNewPage(true);

        // The design must define at least four groups, because indexes 0 to 3 are used without a
        // length check.
        final JRGroup[] groups = design.getGroups();

        // The flags make a round trip through parameters and SQLUtils.fieldToBoolean before they
        // are applied to the matching design group.
        if (SQLUtils.fieldToBoolean(parameters.get("newPage1"))) // NON-NLS
            groups[0].setStartNewPage(true);
        else
            groups[0].setStartNewPage(false);

        if (SQLUtils.fieldToBoolean(parameters.get("newPage2"))) // NON-NLS
            groups[1].setStartNewPage(true);
        else
            groups[1].setStartNewPage(false);

        if (SQLUtils.fieldToBoolean(parameters.get("newPage3"))) // NON-NLS
            groups[2].setStartNewPage(true);
        else
            groups[2].setStartNewPage(false);

        groups[3].setStartNewPage(false);
    }

    private void setGrouping() {
        // Each level fills the fragments for its chosen group; level 1 assigns the group-by and
        // order-by strings, and later levels append to them. For example, groups {"Venue",
        // "Practitioner"} give group-by "V.NAME,B.DOCTORID," and order-by "VENUE nulls first,DRID
        // nulls first,", with the venue and doctor columns selected.
        if (selectedGroups.length > 0 && selectedGroups[0] != null) {
            this.keyLabel1 = selectedGroups[0];

            if (keyLabel1.equals("Practitioner")) { // NON-NLS
                keyValue1 = 1;
                pDrFieldSQL = ", B.DOCTORID AS DRID"; // NON-NLS
                pGroupBySQL  = "B.DOCTORID,"; // NON-NLS
                pOrderBySQL = "DRID nulls first,"; // NON-NLS
            } else if (keyLabel1.equals("Venue")) { // NON-NLS
                keyValue1 = 2;
                pVenueFieldSQL = ",V.NAME AS VENUE "; // NON-NLS
                pGroupBySQL  = "V.NAME,"; // NON-NLS
                pOrderBySQL = "VENUE nulls first,"; // NON-NLS
            } else if (keyLabel1.equals("Operator")) { // NON-NLS
                keyValue1 = 3;
                pOperaterFieldSQL = ",OP.NAME AS OPERATOR "; // NON-NLS
                pGroupBySQL  = "OP.NAME,"; // NON-NLS
                pOrderBySQL = "OPERATOR nulls first,"; // NON-NLS
            }
        }

        // Appending rather than assigning keeps the earlier level first in grouping and sorting. A
        // null or unknown label at a level adds nothing.
        if (selectedGroups.length > 1 && selectedGroups[1] != null) {
            this.keyLabel2 = selectedGroups[1];

            if (keyLabel2.equals("Practitioner")) { // NON-NLS
                keyValue2 = 1;
                pDrFieldSQL = ", B.DOCTORID AS DRID"; // NON-NLS
                pGroupBySQL  += "B.DOCTORID,"; // NON-NLS
                pOrderBySQL += "DRID nulls first,"; // NON-NLS
            } else if (keyLabel2.equals("Venue")) { // NON-NLS
                keyValue2 = 2;
                pVenueFieldSQL = ",V.NAME AS VENUE "; // NON-NLS
                pGroupBySQL  += "V.NAME,"; // NON-NLS
                pOrderBySQL += "VENUE nulls first,"; // NON-NLS
            } else if (keyLabel2.equals("Operator")) { // NON-NLS
                keyValue2 = 3;
                pOperaterFieldSQL = ",OP.NAME AS OPERATOR "; // NON-NLS
                pGroupBySQL  += "OP.NAME,"; // NON-NLS
                pOrderBySQL += "OPERATOR nulls first,"; // NON-NLS
            }
        }

        if (selectedGroups.length > 2 && selectedGroups[2] != null) {
            this.keyLabel3 = selectedGroups[2];

            if (keyLabel3.equals("Practitioner")) { // NON-NLS
                keyValue3 = 1;
                pDrFieldSQL = ", B.DOCTORID AS DRID"; // NON-NLS
                pGroupBySQL  += "B.DOCTORID,"; // NON-NLS
                pOrderBySQL += "DRID nulls first,"; // NON-NLS
            } else if (keyLabel3.equals("Venue")) { // NON-NLS
                keyValue3 = 2;
                pVenueFieldSQL = ",V.NAME AS VENUE "; // NON-NLS
                pGroupBySQL  += "V.NAME,"; // NON-NLS
                pOrderBySQL += "VENUE nulls first,"; // NON-NLS
            } else if (keyLabel3.equals("Operator")) { // NON-NLS
                keyValue3 = 3;
                pOperaterFieldSQL = ",OP.NAME AS OPERATOR "; // NON-NLS
                pGroupBySQL  += "OP.NAME,"; // NON-NLS
                pOrderBySQL += "OPERATOR nulls first,"; // NON-NLS
            }
        }

        // Venue and operator names are reached through BILL_INFO, so either choice adds that join.
        // Both branches assign the same string, so the join appears once when both are selected.
        if (!pVenueFieldSQL.equals(",NULL ")) { // NON-NLS
            pBillInfoTableSQL = " LEFT OUTER JOIN BILL_INFO AS I ON I.BILLNO = B.BILLNO "; // NON-NLS
            pVenueTableSQL    = " LEFT OUTER JOIN VENUE AS V ON V.VENUE_ID = I.VENUE_ID "; // NON-NLS
        }

        if (!pOperaterFieldSQL.equals(",NULL ")) { // NON-NLS
            pBillInfoTableSQL = " LEFT OUTER JOIN BILL_INFO AS I ON I.BILLNO = B.BILLNO "; // NON-NLS
            pOperatorTableSQL = " LEFT OUTER JOIN OPERATOR AS OP ON OP.OPERATOR_ID = I.OPERATOR_ID "; // NON-NLS
        }
    }

    public Object getFieldValue(final JRField field) throws JRException {
        // records and row come from the superclass and must point at the row being filled.
        final Object[] record = super.records[super.row];

        if (field.getName().equals("itemType")) { // NON-NLS
            final String itemType =
                (SQLUtils.fieldToInt
                     (record[1] == null ? 0 : record[1]) == 0
                         ?  "Materials " // NON-NLS
                         :  "Medicines "); // NON-NLS

            // An unreversed row is labelled "Billed", as in "Materials Billed", whereas the
            // scheduled drugs report adds nothing.
            return itemType +
                   (SQLUtils.fieldToBoolean(record[0]) ? "Reversed" : "Billed"); // NON-NLS
        } else if (field.getName().equals("keyLabel1")) // NON-NLS
            return keyLabel1;
        else if (field.getName().equals("keyLabel2")) // NON-NLS
            return keyLabel2;
        else if (field.getName().equals("keyLabel3")) // NON-NLS
            return keyLabel3;
        else if (field.getName().equals("keyValue1")) { // NON-NLS
            // A practitioner level looks up the doctor by the id in column 10. It falls back to
            // "Practice" when the id is null or no doctor is returned; the other two levels repeat
            // this same switch.
            switch (keyValue1) {
                case 1:
                    if (records[row][10] != null) {
                        final Doctor doctor =
                            Doctor.getDoctor
                                (SQLUtils.fieldToLong(records[row][10]));

                        return doctor == null ? "Practice" : doctor.getName(); // NON-NLS
                    } else
                        return "Practice"; // NON-NLS
                case 2:
                    return records[row][11];
                case 3:
                    return records[row][12];
                default:
                    return null;
            }
        } else if (field.getName().equals("keyValue2")) { // NON-NLS
            switch (keyValue2) {
                case 1:
                    if (records[row][10] != null) {
                        final Doctor doctor =
                            Doctor.getDoctor
                                (SQLUtils.fieldToLong(records[row][10]));

                        return doctor == null ? "Practice" : doctor.getName(); // NON-NLS
                    } else
                        return "Practice"; // NON-NLS
                case 2:
                    return records[row][11];
                case 3:
                    return records[row][12];
                default:
                    return null;
            }
        } else if (field.getName().equals("keyValue3")) { // NON-NLS
            switch (keyValue3) {
                case 1:
                    if (records[row][10] != null) {
                        final Doctor doctor =
                            Doctor.getDoctor
                                (SQLUtils.fieldToLong(records[row][10]));

                        return doctor == null ? "Practice" : doctor.getName(); // NON-NLS
                    } else
                        return "Practice"; // NON-NLS
                case 2:
                    return records[row][11];
                case 3:
                    return records[row][12];
                default:
                    return null;
            }
        } else if (field.getName().equals("newPage1")) // NON-NLS
            return newPage1;
        else if (field.getName().equals("newPage2")) // NON-NLS
            return newPage2;
        else if (field.getName().equals("newPage3")) // NON-NLS
            return newPage3;
        else if (field.getName().equals("showTotals1")) // NON-NLS
            return showTotals1;
        else if (field.getName().equals("showTotals2")) // NON-NLS
            return showTotals2;
        else if (field.getName().equals("itemDesc")) // NON-NLS
            return record[3];
        else if (field.getName().equals("qty")) // NON-NLS
            return Double.valueOf(SQLUtils.fieldToDouble(record[4]));
        else if (field.getName().equals("charged")) // NON-NLS
            return record[5];
        else if (field.getName().equals("vat")) { // NON-NLS
            // VAT is returned as null when the converted column 6 value is NaN, and as a Double
            // otherwise.
            if (Double.isNaN(SQLUtils.nullableFieldToDouble(record[6])))
                return null;

           return Double.valueOf(
               SQLUtils.nullableFieldToDouble(record[6]));
        } else if (field.getName().equals("price")) { // NON-NLS
            // The price scales column 7 by quantity over column 8; for example, 120 / 4 * 2 gives
            // 60.0.
            return Double.valueOf(SQLUtils.fieldToDouble(record[7])/
                              SQLUtils.fieldToDouble(record[8]) *
                              SQLUtils.fieldToDouble(record[4]));
        } else if (field.getName().equals("disc")) { // NON-NLS
            // The discount is capped at the charged amount: a discount of 80 on a charge of 50
            // returns the charged value, 50.
            if (SQLUtils.fieldToDouble(record[9]) > SQLUtils.fieldToDouble(record[5]))
                return record[5];
            else
                return record[9];
        } else if (field.getName().equals("nett")) { // NON-NLS
            // Nett is the charge minus the capped discount: a charge of 50 with a discount of 20
            // gives 30, and a discount above the charge gives 0.
            if (SQLUtils.fieldToDouble(record[9]) > SQLUtils.fieldToDouble(record[5]))
                return SQLUtils.fieldToDouble(record[5])
                       - SQLUtils.fieldToDouble(record[5]);
            else
                return SQLUtils.fieldToDouble(record[5])
                       - SQLUtils.fieldToDouble(record[9]);
        }

        // Any field name not matched above yields null.
        return null;
    }

}
