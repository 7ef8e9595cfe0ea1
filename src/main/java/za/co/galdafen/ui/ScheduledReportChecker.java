package za.co.galdafen.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.reports.common.ReportSettingDetails;
import za.co.galdafen.reports.common.Settings;
import za.co.galdafen.services.TaskService;
import za.co.galdafen.utils.SQLUtils;
import za.co.galdafen.utils.Utils;

/**
 * Handles scheduled report processing at the client end.<br>
 * While scheduled reports for the current month have not completed, input to
 * the main window is blocked and the check is repeated every 20 seconds. Once
 * all have completed, the next check is scheduled for the start of the next
 * month.
 * 
 */
public class ScheduledReportChecker {
	/**
	 * Only set by the checker; the field itself carries no behaviour.
	 */
	private static final Logger LOG = Logger.getLogger(ScheduledReportChecker.class.getName());

	private TaskService taskService;

	private Date startedDate = new Date();

	/*
	 * Keep the original glass pane.
	 */
	private Component oldGlassPane;

	public void setTaskService(TaskService taskService) {
		this.taskService = taskService;
	}

	/**
	 * Checks the scheduled reports of the practice and shows those that have
	 * not completed.
	 */
	private final class CheckScheduledReportsWorker extends SwingWorker<Object[][], Void> {

		/**
		 * Fetches the scheduled reports that have not completed, if the
		 * practice waits for scheduled reports.
		 */
		@Override
		protected Object[][] doInBackground() throws Exception {
			if (!Practice.getInstance().isWaitForScheduledReports())
				return new Object[0][0];
			return getMissedReports();
		}

		/**
		 * Checks if the list of missed reports is empty. If not the list of
		 * missed reports is displayed in the glass pane. In either case a new
		 * scheduled reports worker is dispatched.
		 */
		protected void done() {
			try {
				Object[][] missedReports = get();
				if (missedReports.length > 0) {
					StringBuilder sb = new StringBuilder();
					sb.append("<html><h1>Waiting for Scheduled reports</h1>");
					sb.append("<table width='100%' cellpadding='0' cellspacing='0'>");
					SimpleDateFormat dateFormatter = new SimpleDateFormat("d MMM yy");
					for (int i = 0; i < missedReports.length; i++) {
						sb.append("<tr valign='middle'><td align='right'><h3>").append(missedReports[i][0])
								.append("</h3></td><td style='padding-left:10;' align='left'><p>")
								.append("<span color='#606060'>last run:</span>&nbsp;")
								.append(missedReports[i][1] == null ? "Never"
										: dateFormatter.format(missedReports[i][1]))
								.append("</p></td></tr>");
					}
					sb.append("</table></html>");
					JPanel pane = new JPanel();
					pane.setOpaque(true);
					pane.setLayout(new BorderLayout());
					JLabel label = new JLabel(sb.toString());
					label.setHorizontalAlignment(SwingUtilities.CENTER);
					pane.add(label);
					// Kept only from the first block, so repeated 20-second checks that replace
					// our own pane still restore the frame's real glass pane.
					if (oldGlassPane == null) {
						oldGlassPane = GaldaFen.getMainFrame().getGlassPane();
					}
					// The glass pane covers the frame while input is blocked, so the waiting list
					// stays visible above the main window.
					GaldaFen.getMainFrame().setGlassPane(pane);
					GaldaFen.getMainFrame().blockInput();
					GaldaFen.getMainFrame().validate();
					LOG.warning(missedReports.length + " scheduled reports have not completed");
					// Wait 20 seconds and check again
					taskService.schedule(new CheckScheduledReportsWorker(), 20, TimeUnit.SECONDS);
				} else {
					if (LOG.isLoggable(Level.FINEST))
						LOG.finest("All scheduled reports completed");
					// No more scheduled reports, check again start of next
					// month
					allowInput();
					// Delay in milliseconds until the first instant of next month; if the clock
					// has already passed it, the value is zero or negative and the check runs at
					// once.
					long waitFor = Utils.getStartOfNextMonth().getTime() - System.currentTimeMillis();
					taskService.schedule(new CheckScheduledReportsWorker(), waitFor, TimeUnit.MILLISECONDS);
				}
			} catch (InterruptedException ie) {
				// On interrupt or failure input is unblocked and no further check is scheduled, so
				// checking stops until start is called again.
				allowInput();
			} catch (ExecutionException ex) {
				allowInput();
				Application.showThrowable(null, ex.getMessage(), ex.getCause());
			}
		}
	}

	private class ReportSettings {
		ReportSettingDetails settingDetails;
		Settings settings;
	}
	
	/**
	 * Each row holds the report description in column 0 and its last run date, or null if it never
	 * ran, in column 1.
	 */
	public Object[][] getMissedReports() {
		// 0=Report Description, 1=Last Run Date
		return CacheManager.executeQuery(za.co.galdafen.data.Strings.formatString("ScheduledReports.GetMissed",
				SQLUtils.valueToParam(Practice.getInstance().getId()), SQLUtils
						.valueToParam(Utils.getStartOfMonth())));
	}

	/**
	 * Starts checking the scheduled reports.
	 */
	public void start() {
		// The first check runs at once; every later check is scheduled on the task service, which
		// must be set before done is reached.
		new CheckScheduledReportsWorker().execute();
	}

	/**
	 * Restores the original glass pane and unblocks input.
	 */
	protected void allowInput() {
		// With no replaced pane, only input is unblocked and the current glass pane stays.
		if (oldGlassPane != null)
			GaldaFen.getMainFrame().setGlassPane(oldGlassPane);
		GaldaFen.getMainFrame().allowInput();
	}
}
