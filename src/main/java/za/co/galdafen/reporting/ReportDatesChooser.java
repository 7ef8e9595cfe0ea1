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

import za.co.galdafen.ui.GaldaFen;

/**
 * Asks for the first and last day a report covers, and for the report options the caller offers.
 * Each flag of the constructor shows one option; the options with a getter here are the detailed
 * report (flag 4), the practice details (flag 12), ordering by transaction date (flag 13) and
 * the reversals (flag 14). The other flags name options of reports that have no getter here, and
 * callers pass false for them. getReportDate is null when the dialog was cancelled;
 * getReportEndDate is the day after the last day chosen, as the reports query up to it.
 */
public class ReportDatesChooser extends JDialog {
	private static final long serialVersionUID = 1L;

	private final JSpinner fromSpinner = dateSpinner();
	private final JSpinner toSpinner = dateSpinner();
	private final JCheckBox detailedCheck = new JCheckBox("Detailed");
	private final JCheckBox practiceDetailsCheck = new JCheckBox("Show Practice Details");
	private final JCheckBox byTranDateCheck = new JCheckBox("By Transaction Date");
	private final JCheckBox reversalsCheck = new JCheckBox("Show Reversals");
	private Date reportDate = null;
	private Date reportEndDate = null;

	/**
	 * Only showDetailed, showPracticeDetails, showByTranDate and showReversals change this dialog.
	 * The optionN flags are ignored.
	 */
	public ReportDatesChooser(Frame owner, String reportName, boolean option1, boolean option2, boolean option3,
			boolean showDetailed, boolean option5, boolean option6, boolean option7, boolean option8,
			boolean option9, boolean option10, boolean option11, boolean showPracticeDetails,
			boolean showByTranDate, boolean showReversals) {
		super(owner, reportName, true);

		// From starts on the first of the current month and To on today. Their times of day are
		// dropped by getRange.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.DAY_OF_MONTH, 1);
		fromSpinner.setValue(c.getTime());

		JPanel fields = new JPanel(new GridLayout(0, 2, 6, 4));
		fields.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		fields.add(new JLabel("From:"));
		fields.add(fromSpinner);
		fields.add(new JLabel("To:"));
		fields.add(toSpinner);
		addOption(fields, detailedCheck, showDetailed);
		addOption(fields, practiceDetailsCheck, showPracticeDetails);
		addOption(fields, byTranDateCheck, showByTranDate);
		addOption(fields, reversalsCheck, showReversals);

		JButton ok = new JButton("OK");
		ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Example: 1/03 to 31/03 gives 1 March 00:00 up to 1 April 00:00, so the last day
				// is covered in full.
				Date[] range = getRange((Date) fromSpinner.getValue(), (Date) toSpinner.getValue());
				if (range == null) {
					GaldaFen.showValidationError("The end date may not be before the start date.");
					return;
				}
				reportDate = range[0];
				reportEndDate = range[1];
				// The dialog is modal, so dispose returns control to the caller of setVisible.
				dispose();
			}
		});
		JButton cancel = new JButton("Cancel");
		cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Closing the window leaves both dates as they were, which is null unless OK went
				// through before.
				reportDate = null;
				reportEndDate = null;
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

	private static void addOption(JPanel fields, JCheckBox check, boolean shown) {
		if (shown) {
			fields.add(new JLabel());
			fields.add(check);
		}
	}

	private static JSpinner dateSpinner() {
		JSpinner spinner = new JSpinner(new SpinnerDateModel());
		spinner.setEditor(new JSpinner.DateEditor(spinner, "dd/MM/yyyy"));
		return spinner;
	}

	/**
	 * The start of the first day and the start of the day after the last one, or null when the
	 * last day is before the first.
	 */
	static Date[] getRange(Date first, Date last) {
		Date[] range = ReportOptionsChooserAction.getRange(-1, first, last);
		// If both dates are the same day, one day is reported. Example of a refusal: from the 5th
		// to the 4th gives an end of the 5th 00:00, which is not after the start, so null is
		// returned.
		return range[1].after(range[0]) ? range : null;
	}

	public Date getReportDate() {
		return reportDate;
	}

	public Date getReportEndDate() {
		return reportEndDate;
	}

	public boolean getDetailed() {
		return detailedCheck.isSelected();
	}

	public boolean getShowPracticeDetails() {
		return practiceDetailsCheck.isSelected();
	}

	public boolean getByTranDate() {
		return byTranDateCheck.isSelected();
	}

	public boolean getShowReversals() {
		return reversalsCheck.isSelected();
	}
}
