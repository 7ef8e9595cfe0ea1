/*
 * Builds the 0181H report. The title, dates and parameters go to Period0181_HReport, which
 * attaches the data source. The constructor then fills the parameter map with the heading from
 * FormatReportHeading, the report dates, and the practice's number, VAT number, phone, fax and
 * address details.
 */
package za.co.galdafen.reporting;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import za.co.galdafen.common.Address;
import za.co.galdafen.practice.Practice;

public class Period0181HReport extends Period0181_HReport {

    /**
     * Private, so instances come only from createInstance.
     */
    private Period0181HReport(Date startDate, Date endDate, int period, final Map<String, Object> parameters) {

        super("0181H Report", startDate, endDate, parameters);

        // createInstance passes null, and the superclass stores it as parms, so a new map is
        // created here; 15 is only the initial capacity.
        if (parms == null)
            parms = new HashMap<String, Object>(15);

        FormatReportHeading header = new FormatReportHeading("0181H Report for ", "\n  0181H Verslag vir ", period,
                startDate, endDate);
        parms.put("title", header.getTitle());
        parms.put("Incomplete", header.getIncomplete());
        // reportDate is when the report is built, while startDate and reportEndDate are the chosen
        // range.
        parms.put("reportDate", new Date());
        parms.put("reportEndDate", endDate);
        parms.put("startDate", startDate);
        Practice instance = Practice.getInstance();
        parms.put("practiceName", instance.getName());
        parms.put("practiceNo", instance.getNumber());
        parms.put("practiceVatNo", instance.getVatNumber());
        parms.put("practiceTel", instance.getTelNumber());
        parms.put("practiceFax", instance.getFax());
        parms.put("adminTel", instance.getAdminTelNumber());

        Address address = instance.getAddress();
        // The address entries are left out when the practice has no address.
        if (address != null) {
            parms.put("pracAddr1", address.getLine1());
            parms.put("pracAddr2", address.getLine2());
            parms.put("pracCity", address.getCity());
            parms.put("pracPostCode", address.getPostCode());
        }
    }

    public static final Period0181HReport createInstance(Date startDate, Date endDate, int period) {
        // The period is used only for the heading.
        return new Period0181HReport(startDate, endDate, period, null);
    }
}
