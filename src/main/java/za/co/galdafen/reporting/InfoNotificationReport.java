/*
 * Turns one InfoNotification into a single-page report. It fills the parameter map with the
 * practice name, title, run time and the notification's description, priority and date, plus the
 * caller's extra details.
 */
package za.co.galdafen.reporting;

import java.io.FileNotFoundException;
import java.util.Date;
import java.util.HashMap;

import net.sf.jasperreports.engine.JRException;

import za.co.galdafen.notifications.InfoNotification;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.reports.JasperDocument;

public class InfoNotificationReport extends JasperDocument {

	public InfoNotificationReport(InfoNotification notification, String extraDetails) {
		super("Info Notification","reports/InfoNotificationReport.jasper");
		
		// Any map set by the parent is replaced, so only the parameters listed here reach the
		// template.
		parms = new HashMap<String, Object>();
		parms.put("practiceName", Practice.getInstance().getName());
		parms.put("title", "Info Notification");
		parms.put("reportDate", new Date());
		
		parms.put("description", notification.getDescription());
		parms.put("extraDetails", extraDetails);
		parms.put("priority", notification.getPriority());
		parms.put("infoDate", notification.getDate());
	}

	/**
	 * Only delegates to the parent, so building behaves exactly as in JasperDocument.
	 */
	@Override
	public void buildReport() throws JRException, FileNotFoundException {
		super.buildReport();
	}
}
