package za.co.galdafen.reporting;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerDateModel;
import javax.swing.SpinnerNumberModel;

import za.co.galdafen.account.Account;
import za.co.galdafen.billing.SearchGroup;
import za.co.galdafen.data.Procedure;
import za.co.galdafen.oaf.ActionGroup;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.printing.PrintPreviewStep;
import za.co.galdafen.reports.JasperDocument;
import za.co.galdafen.stock.Supplier;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.utils.logging.LogUtils;

/**
 * An action that asks the user for a report's options and previews the report its subclass makes
 * from them. The options are set as action values:
 * <ul>
 * <li>"reportName": the dialog's title;</li>
 * <li>"period": 0 a day, 1 a week, 2 a month, 3 a year, other values a range of dates;</li>
 * <li>"groups": the names the report can be grouped by, chosen per group level, each level with a
 * new-page ("GRPCB&lt;level&gt;1") and a totals ("GRPCB&lt;level&gt;2") check box;</li>
 * <li>"checkBoxes": rows of options; an option written "[!name]label" or "[name]label" is one of
 * the radio buttons of group name, the first of a group chosen at the start; an empty option
 * leaves its place blank;</li>
 * <li>"parms": extra values to ask for, by key, each with the text shown for it (Account, Medicine, Diagnosis, ProcedureOrGroup,
 * Venue, StartSchedule, EndSchedule, TranType, Supplier, Transfer, "Last x Months"); a "Required"
 * entry makes them compulsory; a procedure code or procedure group (ProcedureOrGroup) is handed on
 * as group, name, ProcedureCode and sourceList;</li>
 * <li>"extraActions": action groups added to the preview.</li>
 * </ul>
 * The report gets the start date and the end date (the day after the last day reported on), and
 * its parameters hold reportDate (also as ReportDate), reportEndDate, period and the values asked for.
 */
public abstract class ReportOptionsChooserAction extends AbstractAction {
	private static final long serialVersionUID = 1L;

	private static final int MAX_GROUP_LEVELS = 4;

	private final UIStep step;

	public ReportOptionsChooserAction(UIStep step) {
		this.step = step;
	}

	/**
	 * Makes the report for the options chosen.
	 *
	 * @param from the first day reported on
	 * @param to the day after the last day reported on
	 * @param groups the groups chosen, outer level first
	 * @param checkBoxes the options ticked, with the group levels' "GRPCB" codes
	 * @param parms the report parameters
	 * @return the report, or null to show nothing
	 */
	protected abstract JasperDocument getReport(Date from, Date to, String[] groups, String[] checkBoxes,
			Map<String, Object> parms);

	/**
	 * Nothing happens unless the dialog was accepted, and no preview opens when the report fails
	 * or is null.
	 */
	public void actionPerformed(ActionEvent e) {
		OptionsDialog dialog = new OptionsDialog();
		dialog.setVisible(true);
		if (!dialog.accepted) {
			return;
		}
		// For the periods 0 to 3 the To date is ignored and the range comes from the From date
		// alone.
		Date[] range = getRange(getPeriod(), dialog.fromDate(), dialog.toDate());
		// This is a copy of the dialog's values, so the dates put into it do not change the
		// dialog.
		Map<String, Object> parms = dialog.parameters();
		parms.put("reportDate", range[0]);
		// the bill reversal, pricing variance and audit data sources read the start as ReportDate
		parms.put("ReportDate", range[0]);
		parms.put("reportEndDate", range[1]);
		// and the pricing variance and audit data sources the end as ReportEndDate
		parms.put("ReportEndDate", range[1]);
		// the report headings (FormatReportHeading) title a range of dates as period 4
		parms.put("period", Integer.valueOf(Math.min(getPeriod(), 4)));

		JasperDocument doc;
		// Only runtime exceptions are caught. They are logged and shown, and no preview opens.
		try {
			doc = getReport(range[0], range[1], dialog.selectedGroups(), dialog.selectedCheckBoxes(), parms);
		} catch (RuntimeException ex) {
			LogUtils.logException(ex);
			GaldaFen.showException(ex);
			return;
		}
		if (doc == null) {
			return;
		}
		PrintPreviewStep preview = PrintPreviewStep.createJasperPreview(doc, step.getCurrentTask(), step);
		Object extra = getValue("extraActions");
		// Any value other than an ActionGroup array is ignored.
		if (extra instanceof ActionGroup[]) {
			preview.addExtraActions((ActionGroup[]) extra);
		}
		GaldaFen.getMainFrame().setUiStep(preview);
	}

	/**
	 * A missing or non-number period counts as 4, a range of dates. Negative periods are ranges as
	 * well, but they reach the parameters unchanged, because only values above 4 are capped.
	 */
	private int getPeriod() {
		Object period = getValue("period");
		return period instanceof Number ? ((Number) period).intValue() : 4;
	}

	/**
	 * The first day reported on and the day after the last one, for a period: the day, the week
	 * (Monday to Sunday), the month or the year holding the first date, or the dates from the
	 * first to the second.
	 */
	static Date[] getRange(int period, Date first, Date last) {
		Calendar from = Calendar.getInstance();
		from.setTime(first);
		from.set(Calendar.HOUR_OF_DAY, 0);
		from.set(Calendar.MINUTE, 0);
		from.set(Calendar.SECOND, 0);
		from.set(Calendar.MILLISECOND, 0);
		// The end is a clone so that it keeps the start's midnight time.
		Calendar to = (Calendar) from.clone();
		switch (period) {
		case 0:
			to.add(Calendar.DAY_OF_MONTH, 1);
			break;
		case 1:
			// DAY_OF_WEEK runs from Sunday 1 to Saturday 7, so (d + 5) % 7 counts the days since
			// Monday. Monday 2 gives 0, Wednesday 4 gives 2 and Sunday 1 gives 6.
			from.add(Calendar.DAY_OF_MONTH, -((from.get(Calendar.DAY_OF_WEEK) + 5) % 7));
			to = (Calendar) from.clone();
			to.add(Calendar.DAY_OF_MONTH, 7);
			break;
		case 2:
			// Example: 17 March gives 1 March up to 1 April.
			from.set(Calendar.DAY_OF_MONTH, 1);
			to = (Calendar) from.clone();
			to.add(Calendar.MONTH, 1);
			break;
		case 3:
			from.set(Calendar.DAY_OF_YEAR, 1);
			to = (Calendar) from.clone();
			to.add(Calendar.YEAR, 1);
			break;
		default:
			// An end before the start is not checked here. ReportDatesChooser.getRange and
			// datesInOrder refuse it.
			to.setTime(last);
			to.set(Calendar.HOUR_OF_DAY, 0);
			to.set(Calendar.MINUTE, 0);
			to.set(Calendar.SECOND, 0);
			to.set(Calendar.MILLISECOND, 0);
			to.add(Calendar.DAY_OF_MONTH, 1);
			break;
		}
		return new Date[] { from.getTime(), to.getTime() };
	}

	/**
	 * The options dialog.
	 */
	private final class OptionsDialog extends JDialog {
		private static final long serialVersionUID = 1L;

		boolean accepted = false;
		private final JSpinner fromSpinner = dateSpinner();
		private final JSpinner toSpinner = dateSpinner();
		private final List<JComboBox> groupBoxes = new ArrayList<JComboBox>();
		private final List<JCheckBox> groupOptions = new ArrayList<JCheckBox>();
		private final List<AbstractButton> options = new ArrayList<AbstractButton>();
		private final Map<String, JComponent> parmFields = new LinkedHashMap<String, JComponent>();
		private final Map<String, Object> parmValues = new HashMap<String, Object>();
		/** The text shown for each extra value: the value of its "parms" entry. */
		private final Map<String, String> parmCaptions = new HashMap<String, String>();

		OptionsDialog() {
			super(GaldaFen.getMainFrame(), String.valueOf(getValue("reportName")), true);
			JPanel fields = new JPanel(new GridLayout(0, 2, 6, 4));
			fields.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

			int period = getPeriod();
			String[] dateLabels = { "Date:", "Any day of the week:", "Any day of the month:", "Any day of the year:" };
			// Only periods outside 0 to 3 get a To field.
			fields.add(new JLabel(period >= 0 && period < 4 ? dateLabels[period] : "From:"));
			fields.add(fromSpinner);
			if (period < 0 || period > 3) {
				fields.add(new JLabel("To:"));
				fields.add(toSpinner);
			}

			Object groups = getValue("groups");
			if (groups instanceof String[] && ((String[]) groups).length > 0) {
				String[] names = (String[]) groups;
				// At most four levels are shown, even when more names are given. Every level lists
				// all the names, after an empty item that means no group.
				for (int level = 0; level < Math.min(MAX_GROUP_LEVELS, names.length); level++) {
					JComboBox box = new JComboBox();
					box.addItem("");
					for (String name : names) {
						box.addItem(name);
					}
					groupBoxes.add(box);
					JCheckBox newPage = new JCheckBox("New page");
					// Example: level 0 gives "GRPCB01" for a new page and "GRPCB02" for totals.
					newPage.setActionCommand("GRPCB" + level + "1");
					JCheckBox totals = new JCheckBox("Totals");
					totals.setActionCommand("GRPCB" + level + "2");
					groupOptions.add(newPage);
					groupOptions.add(totals);
					JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));
					row.add(box);
					row.add(newPage);
					row.add(totals);
					fields.add(new JLabel("Group " + (level + 1) + ":"));
					fields.add(row);
				}
			}

			Object checkBoxes = getValue("checkBoxes");
			if (checkBoxes instanceof String[][]) {
				// A radio group is named across all rows, so buttons with the same name in
				// different rows exclude each other.
				Map<String, ButtonGroup> radioGroups = new HashMap<String, ButtonGroup>();
				for (String[] row : (String[][]) checkBoxes) {
					if (row == null) {
						continue;
					}
					for (String label : row) {
						if (label == null || label.length() == 0) {
							continue;
						}
						AbstractButton button;
						// "[!name]" and "[name]" both join group name. The "!" is only stripped
						// and has no other effect here.
						if (label.startsWith("[") && label.indexOf(']') > 0) {
							String group = label.substring(label.startsWith("[!") ? 2 : 1, label.indexOf(']'));
							button = new JRadioButton(label.substring(label.indexOf(']') + 1));
							if (!radioGroups.containsKey(group)) {
								radioGroups.put(group, new ButtonGroup());
								button.setSelected(true);
							}
							radioGroups.get(group).add(button);
						} else {
							button = new JCheckBox(label);
						}
						// selectedCheckBoxes reports a button by its text, so two options with the
						// same label cannot be told apart.
						options.add(button);
						fields.add(new JLabel());
						fields.add(button);
					}
				}
			}

			Object parms = getValue("parms");
			if (parms instanceof Map) {
				for (Object entry : ((Map<?, ?>) parms).entrySet()) {
					Map.Entry<?, ?> e = (Map.Entry<?, ?>) entry;
					String key = String.valueOf(e.getKey());
					// The Required value is passed on to the report too. Only Boolean.TRUE makes
					// the values compulsory.
					if ("Required".equals(key)) {
						parmValues.put(key, e.getValue());
						continue;
					}
					JComponent field;
					if ("StartSchedule".equals(key) || "EndSchedule".equals(key)) {
						// StartSchedule starts at 0 and EndSchedule at 7. Both range from 0 to 8.
						field = new JSpinner(new SpinnerNumberModel("StartSchedule".equals(key) ? 0 : 7, 0, 8, 1));
					} else if ("Last x Months".equals(key)) {
						field = new JSpinner(new SpinnerNumberModel(12, 1, 120, 1));
					} else {
						field = new JTextField(15);
					}
					parmFields.put(key, field);
					parmCaptions.put(key, String.valueOf(e.getValue()));
					fields.add(new JLabel(parmCaptions.get(key) + ":"));
					fields.add(field);
				}
			}

			JButton ok = new JButton("OK");
			ok.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Dates are checked first, so a bad range shows only the date message.
					if (datesInOrder() && readParameters()) {
						accepted = true;
						dispose();
					}
				}
			});
			JButton cancel = new JButton("Cancel");
			cancel.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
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
			setLocationRelativeTo(getOwner());
		}

		private JSpinner dateSpinner() {
			JSpinner spinner = new JSpinner(new SpinnerDateModel());
			spinner.setEditor(new JSpinner.DateEditor(spinner, "dd/MM/yyyy"));
			return spinner;
		}

		Date fromDate() {
			return (Date) fromSpinner.getValue();
		}

		Date toDate() {
			return (Date) toSpinner.getValue();
		}

		/**
		 * False (with a message) when the end date of a range of dates is before its start date,
		 * as ReportDatesChooser refuses it.
		 */
		private boolean datesInOrder() {
			int period = getPeriod();
			if ((period < 0 || period > 3) && ReportDatesChooser.getRange(fromDate(), toDate()) == null) {
				GaldaFen.showValidationError("The end date may not be before the start date.");
				return false;
			}
			return true;
		}

		/**
		 * Reads the extra values into parmValues; false (with a message) when one is not valid.
		 */
		private boolean readParameters() {
			// Account, Supplier and Transfer must always be entered, whatever Required says.
			boolean required = Boolean.TRUE.equals(parmValues.get("Required"));
			for (Map.Entry<String, JComponent> entry : parmFields.entrySet()) {
				String key = entry.getKey();
				JComponent field = entry.getValue();
				if (field instanceof JSpinner) {
					parmValues.put(key, ((JSpinner) field).getValue());
					continue;
				}
				String text = ((JTextField) field).getText().trim();
				if (text.length() == 0) {
					if (required || "Account".equals(key) || "Supplier".equals(key) || "Transfer".equals(key)) {
						GaldaFen.showValidationError("Please enter the " + parmCaptions.get(key) + ".");
						return false;
					}
					// An empty optional value stays as a key holding null.
					parmValues.put(key, null);
					continue;
				}
				try {
					if ("Account".equals(key)) {
						// Text that is not a number lands in the catch below. Its message names
						// the key, not the caption.
						Account account = Account.getAccount(Long.parseLong(text));
						if (account == null) {
							GaldaFen.showValidationError("There is no account " + text + ".");
							return false;
						}
						parmValues.put(key, account);
					} else if ("Supplier".equals(key)) {
						Supplier supplier = Supplier.getSupplier(text);
						if (supplier == null) {
							GaldaFen.showValidationError("There is no supplier " + text + ".");
							return false;
						}
						parmValues.put(key, supplier);
					} else if ("Transfer".equals(key)) {
						parmValues.put(key, Long.valueOf(text));
					} else if ("ProcedureOrGroup".equals(key)) {
						if (!readProcedureOrGroup(text)) {
							return false;
						}
					} else if ("TranType".equals(key)) {
						parmValues.put(key, Integer.valueOf(text));
					} else {
						parmValues.put(key, text);
					}
				} catch (NumberFormatException ex) {
					GaldaFen.showValidationError(key + " must be a number.");
					return false;
				}
			}
			return true;
		}

		/**
		 * The procedure code report's values: a procedure group of that name as group (with its
		 * procedure list), or else a code of the practice's procedure list as ProcedureCode and its
		 * name.
		 */
		private boolean readProcedureOrGroup(String text) {
			// The group name is matched without regard to case. Among groups with the same name,
			// the last one using the practice's procedure list wins, or else the first one found.
			String list = Practice.getInstance().getType().getProcedureList();
			SearchGroup found = null;
			SearchGroup[] groups = SearchGroup.getAll();
			for (int i = 0; groups != null && i < groups.length; i++) {
				if (text.equalsIgnoreCase(groups[i].getName())
						&& (found == null || groups[i].getProcList() != null && groups[i].getProcList().equals(list))) {
					found = groups[i];
				}
			}
			if (found != null) {
				parmValues.put("group", found.getName());
				parmValues.put("name", "");
				parmValues.put("ProcedureCode", "");
				parmValues.put("sourceList", found.getProcList());
				return true;
			}
			Procedure procedure = Procedure.getProcedure(text, list, "STANDARD*", null, null, "STANDARD");
			if (procedure == null) {
				GaldaFen.showValidationError("There is no procedure code or procedure group " + text + ".");
				return false;
			}
			parmValues.put("group", "");
			parmValues.put("name", procedure.getName());
			parmValues.put("ProcedureCode", procedure.getCode());
			parmValues.put("sourceList", list);
			return true;
		}

		Map<String, Object> parameters() {
			return new HashMap<String, Object>(parmValues);
		}

		String[] selectedGroups() {
			List<String> groups = new ArrayList<String>();
			for (JComboBox box : groupBoxes) {
				// Levels left empty are skipped, so later groups move up. Choosing only level 2
				// gives a one-element array.
				String group = String.valueOf(box.getSelectedItem());
				if (group.length() > 0) {
					groups.add(group);
				}
			}
			return groups.toArray(new String[groups.size()]);
		}

		String[] selectedCheckBoxes() {
			List<String> selected = new ArrayList<String>();
			for (AbstractButton button : options) {
				if (button.isSelected()) {
					selected.add(button.getText());
				}
			}
			// The group levels' codes follow the ticked option labels.
			for (JCheckBox option : groupOptions) {
				if (option.isSelected()) {
					selected.add(option.getActionCommand());
				}
			}
			return selected.toArray(new String[selected.size()]);
		}
	}
}
