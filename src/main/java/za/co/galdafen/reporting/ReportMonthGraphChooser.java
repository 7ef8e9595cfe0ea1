/*
 * A modal dialog for the month end graph report: showing it blocks until OK or Cancel disposes it,
 * after which the caller reads the getters. OK stores midnight on the first of the chosen month;
 * Cancel, or closing the window before any OK, leaves the date null.
 */
package za.co.galdafen.reporting;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Calendar;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;

/**
 * Asks for the month of a month end graph report, whether the graphs are shown and whether the
 * figures are split by doctor. getReportDate is null when the dialog was cancelled.
 */
public class ReportMonthGraphChooser extends JDialog {
	private static final long serialVersionUID = 1L;

	private final JSpinner monthSpinner = new JSpinner(new SpinnerDateModel());
	private final JCheckBox showGraphsCheck = new JCheckBox("Show Graphs", true);
	private final JCheckBox byDoctorCheck = new JCheckBox("By Doctor");
	private Date reportDate = null;

	public ReportMonthGraphChooser(Frame owner) {
		super(owner, "Month End Graphs", true);
		// Only month and year are shown, so the day and time the model still holds are cut off by
		// firstDayOfMonth when OK is pressed.
		monthSpinner.setEditor(new JSpinner.DateEditor(monthSpinner, "MMMM yyyy"));

		JPanel fields = new JPanel(new GridLayout(0, 2, 6, 4));
		fields.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		fields.add(new JLabel("Month:"));
		fields.add(monthSpinner);
		// The blank label fills the left column, so each check box sits under the spinner in the
		// two-column grid.
		fields.add(new JLabel());
		fields.add(showGraphsCheck);
		fields.add(new JLabel());
		fields.add(byDoctorCheck);

		JButton ok = new JButton("OK");
		ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				reportDate = firstDayOfMonth((Date) monthSpinner.getValue());
				dispose();
			}
		});
		JButton cancel = new JButton("Cancel");
		cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Cancel clears any date an earlier OK set, so a reused dialog still reports
				// cancellation.
				reportDate = null;
				dispose();
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(ok);
		buttons.add(cancel);
		getContentPane().add(fields, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		getRootPane().setDefaultButton(ok);
		pack();
		setLocationRelativeTo(owner);
	}

	/**
	 * Works in the default time zone; a value on day 17 at 14:30 becomes day 1 at 00:00:00.000 of
	 * that month.
	 */
	static Date firstDayOfMonth(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.set(Calendar.DAY_OF_MONTH, 1);
		// HOUR_OF_DAY rather than HOUR, so an afternoon time goes to midnight and not to noon.
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTime();
	}

	/**
	 * The first day of the chosen month, or null when cancelled.
	 */
	public Date getReportDate() {
		return reportDate;
	}

	public boolean getShowGraphs() {
		return showGraphsCheck.isSelected();
	}

	public boolean getByDoctor() {
		return byDoctorCheck.isSelected();
	}
}
