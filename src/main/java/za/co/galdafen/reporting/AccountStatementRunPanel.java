/*
 * Builds the Swing panel where a statement run is set up: which accounts get a statement and how
 * the statements are laid out. Nine condition objects each supply an editor, an action (ignore,
 * include or exclude), an SQL fragment and a per-account accept test. ConditionEditor wraps each
 * condition with an action combo that pushes the chosen action into it. getQuery hands every
 * condition to an AccountStatementQuery, and the checkboxes below expose output options.
 * saveSettings and refreshSettings store and restore all of this by casting conditions at fixed
 * array positions, so the conditions array order and those indices must change together.
 */
package za.co.galdafen.reporting;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.InputVerifier;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.LineBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;

import za.co.galdafen.account.Account;
import za.co.galdafen.account.AccountTypes;
import za.co.galdafen.billing.Bill;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.medicalaids.Option;
import za.co.galdafen.medicalaids.Scheme;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.components.EnumComboModel;
import za.co.galdafen.oaf.components.EnumValue;
import za.co.galdafen.oaf.components.table.ValidatingTableModel;
import za.co.galdafen.oaf.components.text.DecimalDocument;
import za.co.galdafen.oaf.components.text.UppercaseDocument;
import za.co.galdafen.oaf.layout.ColumnLayout;
import za.co.galdafen.oaf.layout.VerticalLayout;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.plaf.MesBorders;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.reports.common.ReportSettingDetails;
import za.co.galdafen.reports.common.Settings;
import za.co.galdafen.ui.EnablingBooleanRenderer;
import za.co.galdafen.ui.EnablingRenderer;
import za.co.galdafen.ui.FieldLabel;
import za.co.galdafen.ui.MesTable;
import za.co.galdafen.ui.ValidatingCellEditor;
import za.co.galdafen.utils.SQLUtils;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.galdafen.utils.validation.ValidationException;

class AccountStatementRunPanel extends JPanel {

	/**
	 * Row shown for one condition: an action combo on the left and the condition's own editor in
	 * the centre; the combo is the only place the condition's action is set from the UI.
	 */
	static class ConditionEditor extends JPanel {
		
		/**
		 * updateCondition runs once here so the condition's action, and so the enabled state of
		 * its editor, matches the combo's initial selection.
		 */
		public ConditionEditor(QueryCondition condition) {
			super();
			this.condition = condition;
			initialize();
			updateCondition();
		}
		
		/**
		 * Read and set directly by refreshSettings, which restores the combo's selected index and
		 * relies on the combo listener to update the condition.
		 */
		protected JComboBox	actionCombo;
		protected QueryCondition	condition;

		private void initialize() {
			setLayout(new BorderLayout(2, 2));
			setBorder(BorderFactory.createCompoundBorder(new LineBorder(UIManager.getColor("Table.gridColor"), 1), BorderFactory.createEmptyBorder(2, 2, 2, 2)));
			JPanel	panel = new JPanel();
			panel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
			panel.add(getActionCombo());
			add(panel, BorderLayout.WEST);
			add(condition.getEditor(), BorderLayout.CENTER);
		}
		
		/**
		 * The combo lists only the actions the condition reports as available, in that order, so a
		 * given index means different actions for different conditions.
		 */
		private JComboBox getActionCombo() {
			if (actionCombo == null) {
				actionCombo = new JComboBox();
				EnumComboModel	model = new EnumComboModel();
				int[] availableActions = condition.getAvailableActions();
				for (int i = 0; i < availableActions.length; i++)
					model.addValue(getEnumValue(availableActions[i]));
				actionCombo.setModel(model);
				// Preselects the entry matching the condition's current action, taken from the
				// model that was just filled.
				model.setSelectedItem(model.getItem(condition.getAction()));
				actionCombo.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent ev) {
						updateCondition();
					}
				});
			}
			return actionCombo;
		}
		
		/**
		 * Maps an action key to the combo label; any key not matched falls back to the ignore
		 * action with an empty label.
		 */
		private static EnumValue getEnumValue(int i) {
			switch (i) {
			case QueryCondition.ACTION_INCLUDE :
				return new EnumValue(QueryCondition.ACTION_INCLUDE, "ONLY PRINT");
			case QueryCondition.ACTION_EXCLUDE :
				return new EnumValue(QueryCondition.ACTION_EXCLUDE, "DON'T PRINT");
			case QueryCondition.ACTION_ACC_NO :
				return new EnumValue(2, "ACCOUNT NO.");
			default :
				return new EnumValue(QueryCondition.ACTION_IGNORE, "");
			}
		}
		
		/**
		 * Anything that is not an EnumValue, including no selection, is treated as ignore before
		 * it is passed to setAction.
		 */
		private void updateCondition() {
			int	action = QueryCondition.ACTION_IGNORE;
			Object obj = actionCombo.getSelectedItem();
			if (obj != null && obj instanceof EnumValue)
				action = ((EnumValue)obj).getKey();
			condition.setAction(action);
		}
	}

	/**
	 * Keeps accounts by whether they have an overdue balance older than 30, 60, 90 or 120 days; it
	 * adds no SQL and filters only in accept.
	 */
	static final class AgingCondition extends AbstractQueryCondition {
		
		public JComponent getEditor() {
			// editor is assigned before setAction runs below; setAction calls enableEditor, which
			// calls getEditor again, and the non-null editor ends that call at once.
			if (editor == null) {
				editor = new JPanel();
				editor.setLayout(new FlowLayout(FlowLayout.LEFT, 2, 0));
				label = new FieldLabel("Statements which have been Outstanding for more than ");
		        label.setVerticalAlignment(SwingConstants.CENTER);
				editor.add(label);
				EnumComboModel model = new EnumComboModel();
				model.addValue(new EnumValue(AGE_30, "30 DAYS"));
				model.addValue(new EnumValue(AGE_60, "60 DAYS"));
				model.addValue(new EnumValue(AGE_90, "90 DAYS"));
				model.addValue(new EnumValue(AGE_120, "120 DAYS"));
				ageCombo = new JComboBox();
				ageCombo.setModel(model);
				// The first entry is selected and setAgingDate is called directly, because the
				// listener that would normally do it is attached only afterwards.
				ageCombo.setSelectedIndex(AGE_30);
				setAgingDate();
				ageCombo.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent ev) {
						setAgingDate();
						
					}
				});
				editor.add(ageCombo);
				setAction(action);
			}
			return editor;
		}
		
		/**
		 * Calls getEditor first so the combo and label exist even if setAction arrives before the
		 * editor has been requested.
		 */
		private void enableEditor(boolean enabled) {
			getEditor();
			ageCombo.setEnabled(enabled);
			label.setEnabled(enabled);
		}
		
		public String getSQLFilter(String where) {
			return null;
		}

		public void setAction(int action) {
			this.action = action;
			enableEditor(action != ACTION_IGNORE);
		}
		
		/**
		 * Overdue balance is measured from the epoch (time 0) up to agingDate, so it covers all
		 * older debt; include keeps accounts with a positive amount and exclude keeps those with
		 * none.
		 */
		public boolean accept(Scheme scheme, Account account) throws IOException {
			switch (action) {
			case ACTION_IGNORE :
				return true;
			case ACTION_INCLUDE :
				try {
					Calendar startDate = Calendar.getInstance();
					startDate.setTimeInMillis(0);
					if (account.getOverdueBalanceForPeriod(startDate.getTime(), agingDate).amount > 0)
						return true;
					else 
						return false;					
				}catch(CacheException bpe) {
					throw bpe;
				}
			case ACTION_EXCLUDE :
				try {
					 Calendar startDate = Calendar.getInstance();
					startDate.setTimeInMillis(0);
					if (account.getOverdueBalanceForPeriod(startDate.getTime(), agingDate).amount > 0)
						return false;
					else
						return true;				
				}catch(CacheException bpe) {
					throw bpe;
				}
			default :
				return true;
			}
		}
		
		/**
		 * Cut-off is tomorrow minus the chosen days; with 60 DAYS chosen and tomorrow being the
		 * 31st of a month, agingDate falls 60 days earlier. If nothing is selected, the cut-off
		 * stays at tomorrow.
		 */
		private void setAgingDate() {
			Calendar c = Calendar.getInstance();
			c.setTime(Utils.getTomorrowsDate());
			EnumValue obj = (EnumValue)ageCombo.getSelectedItem();
			if (obj != null) {
				switch (obj.getKey()) {
				case AGE_30 :
					c.add(Calendar.DAY_OF_YEAR, -30);
					break;
				case AGE_60 :
					c.add(Calendar.DAY_OF_YEAR, -60);
					break;
				case AGE_90 :
					c.add(Calendar.DAY_OF_YEAR, -90);
					break;
				case AGE_120 :
					c.add(Calendar.DAY_OF_YEAR, -120);
					break;
				}
			}
			agingDate = c.getTime();
		}
		
		public int getAction() {
			return action;
		}
		
		public String getDataString() {
			return null;
		}
		
		private int	action = ACTION_IGNORE;
		
		private JPanel	editor;
		/**
		 * Package visible so saveSettings and refreshSettings can read and restore its selected
		 * index.
		 */
		JComboBox	ageCombo;
		private FieldLabel	label;
		/**
		 * Recomputed only when the combo changes, so it reflects the date when the selection was
		 * last made.
		 */
		private Date agingDate;
		
		/**
		 * These keys also equal the combo positions, which is why setSelectedIndex(AGE_30) selects
		 * the 30-day entry.
		 */
		private static final int	AGE_30 = 0;
		private static final int	AGE_60 = 1;
		private static final int	AGE_90 = 2;
		private static final int	AGE_120 = 3;

	}

	/**
	 * Filters by account status in SQL only; accept passes every account.
	 */
	static final class AccountStatusCondition extends AbstractQueryCondition {

		public JComponent getEditor() {
			if (editor == null) {
				editor = new JPanel();
				editor.setLayout(new ColumnLayout());
				label = new FieldLabel("Accounts with a status of");
				editor.add(label);
		        selTable = new MesTable();
		        selTable.setModel(tableModel = new TableModel());
		        selTable.getColumnModel().getColumn(0).setPreferredWidth(18);
		        selTable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
				selTable.setRowSelectionAllowed(false);
				selTable.setColumnSelectionAllowed(false);
				selTable.setDefaultRenderer(Boolean.class, new EnablingBooleanRenderer());
				selTable.setDefaultRenderer(String.class, new EnablingRenderer());
				panel = new JPanel();
				panel.setLayout(new GridLayout());
				panel.setBorder(MesBorders.getScrollBorder());
				panel.add(selTable);
				editor.add(panel);
				// Unlike some conditions, this one applies its enabled state as soon as the editor
				// is built, using the default include action.
				enableEditor(action != ACTION_IGNORE);
			}
			return editor;
		}
		
		private void enableEditor(boolean enabled) {
			getEditor();
			label.setEnabled(enabled);
			panel.setEnabled(enabled);
			selTable.setEnabled(enabled);
		}
		
		/**
		 * With ticked NORMAL and BAD DEBT and the exclude action, this yields NOT IFNULL(I.STATUS,
		 * 0) IN (a, b), with each code formatted by SQLUtils.valueToParam. A null status counts as
		 * code 0, the NORMAL row. With no ticked rows, an empty string is returned rather than
		 * null.
		 */
		public String getSQLFilter(String where) {
			if (action == ACTION_IGNORE)
				return null;
			StringBuffer	s = new StringBuffer(256);
			short[] selectedStates = tableModel.getSelectedStates();
			if (selectedStates.length > 0) {
				if (action == ACTION_EXCLUDE)
					s.append("NOT ");
				s.append("IFNULL(I.STATUS, 0) IN (");
				s.append(SQLUtils.valueToParam(new Short(selectedStates[0])));
				for (int i = 1; i < selectedStates.length; i++) {
					s.append(',');
					s.append(SQLUtils.valueToParam(new Short(selectedStates[i])));
				}
				s.append(')');
			}
			return s.toString();
		}
		
		public void setAction(int action) {
			this.action = action;
			enableEditor(action != ACTION_IGNORE);
		}
		
		public boolean accept(Scheme scheme, Account account) {
			return true;
		}
		
		public int getAction() {
			return action;
		}
		
		/**
		 * Builds a readable list of the ticked descriptions, each followed by a space; for
		 * example, NORMAL and SUSPENDED give "NORMAL SUSPENDED ".
		 */
		public String getDataString() {
			String dataString = "";
			for (int i = 0; i < selTable.getRowCount(); i++) {
				if (SQLUtils.fieldToBoolean(selTable.getValueAt(i, 0))) {
					dataString += (SQLUtils.fieldToString(selTable.getValueAt(i, 1))) + " ";
				}
			}
			return dataString;
		}
		
		/**
		 * Each row holds a ticked flag, a description and a status code. Only the first two
		 * columns are shown, and only the flag can be edited.
		 */
		static final class TableModel extends AbstractTableModel {
			// selected flag, description, status code
			Object[][] states = { {true, "NORMAL", new Short((short) 0)},
				   	  	    			{false, "SUSPENDED", new Short((short) 3) },
				   	  	    			{false, "HANDED OVER", new Short((short) 2)},
				   	  	     		{false, "BAD DEBT", new Short((short) 1)} };
				   	  	   
			public int getRowCount() {
				return states.length;
			}
			
			public int getColumnCount() {
				return 2;
			}
			
			public Object getValueAt(int rowIndex, int columnIndex) {
				return states[rowIndex][columnIndex];
			}
			
			public boolean isCellEditable(int rowIndex, int columnIndex) {
				return columnIndex == 0;
			}
			
			public Class getColumnClass(int columnIndex) {
				return columnIndex == 0 ? Boolean.class : String.class;
			}
			
			/**
			 * Does not fire a table event, so code that calls it directly, such as
			 * refreshSettings, must fire fireTableDataChanged itself.
			 */
			public void setValueAt(Object obj, int rowIndex, int columnIndex) {
				if (columnIndex == 0) {
					states[rowIndex][0] = obj;
				}
			}
			
			/**
			 * Collects the codes of ticked rows in row order, so the SQL list follows the table
			 * order rather than the numeric order of the codes.
			 */
			public short[] getSelectedStates() {
				ArrayList<Short> selected = new ArrayList<Short>();
				for (int i = 0; i < states.length; i++) {
					if (((Boolean)states[i][0]).booleanValue() == true) {
						selected.add((Short)states[i][2]);
					}
				}
				short[] s = new short[selected.size()];
				for (int i = 0; i < s.length; i++)
					s[i] = selected.get(i).shortValue();
				return s;
			}
		}
		
		private JPanel	editor;
		private JTable	selTable;
		TableModel	tableModel;
		private FieldLabel	label;
		private JPanel panel;
		private int	action = ACTION_INCLUDE;

	}

	/**
	 * Keeps accounts by whether a statement was printed, filed or emailed within the last N days,
	 * judged from ClientEventHistory; it adds no SQL and filters only in accept.
	 */
	private static final class LastPrintedCondition extends AbstractQueryCondition {
		
		public LastPrintedCondition() {
		}
		
		public JComponent getEditor() {
			if (editor == null) {
				editor = new JPanel();
				editor.setLayout(new FlowLayout(FlowLayout.LEFT, 3, 0));
				label1 = new FieldLabel("Accounts which have been ");
				label1.setVerticalAlignment(SwingConstants.CENTER);
				editor.add(label1);
				
				editor.add(getPrintedCombo());
				label2 = new FieldLabel(" in the last ");
				editor.add(label2);
				noOfDays = new JSpinner();
				
				// The spinner allows 1 to 365 days in steps of 1, and the value is set to 30 once
				// the spinner is in place.
				noOfDays.setModel(spinnerModel = new SpinnerNumberModel(1, 1, 365, 1));
				editor.add(noOfDays);
				noOfDays.setValue(30);
				label3 = new FieldLabel(" days ");
				label3.setVerticalAlignment(SwingConstants.CENTER);
				editor.add(label3);
			}
			return editor;
		}
		
		private void enableEditor(boolean enabled) {
			getEditor();
			label1.setEnabled(enabled);
			label2.setEnabled(enabled);
			label3.setEnabled(enabled);
			noOfDays.setEnabled(enabled);
			printedCombo.setEnabled(enabled);
		}
		
		public String getSQLFilter(String where) {
			return "";
		}

		public void setAction(int action) {
			this.action = action;
			enableEditor(action != ACTION_IGNORE);
		}
		
		public int getAction() {
			return action;
		}
		
		/**
		 * For printed or emailed, any account.statement event counts. For printed only, the later
		 * of the print and file dates is used. If no date is found, include rejects the account
		 * and exclude keeps it. Otherwise the date is compared with getDate; with 30 days and a
		 * statement last printed 10 days ago, the date is after the cut-off, so include keeps the
		 * account and exclude drops it.
		 */
		public boolean accept(Scheme scheme, Account account) throws IOException {
			if (action == ACTION_IGNORE) 
				return true;
			
			Date lastPrinted = null;
			
			if (selectedCombo == ACTION_PRINTED_OR_EMAILED) {
				lastPrinted = ClientEventHistory.getLastEventDate(account, "account.statement");
			} else if (selectedCombo == ACTION_PRINTED_ONLY) {
				// filing a statement counts as printing it
				lastPrinted = ClientEventHistory.getLastEventDate(account, "account.statement", "print");
				Date filed = ClientEventHistory.getLastEventDate(account, "account.statement", "file");
				// Replaces the print date when there is no print date at all, or when the filing
				// happened later.
				if ((filed != null) && ((lastPrinted == null) || (filed.after(lastPrinted))))
					lastPrinted = filed;
			} else if (selectedCombo == ACTION_EMAILED_ONLY) {
				lastPrinted = ClientEventHistory.getLastEventDate(account, "account.statement", "email");
			}
				
			if (lastPrinted == null) {
				if (action == ACTION_INCLUDE)
					return false;
				else if (action == ACTION_EXCLUDE)
					return true;
			}
			// Starts at the current time and is overwritten only when a date was found, which is
			// always the case once the null branch above has returned for include or exclude.
			Calendar lastprinted = Calendar.getInstance();
			if (lastPrinted != null)
				lastprinted.setTime(lastPrinted);
			if (lastprinted.after(getDate())) {
				if (action == ACTION_INCLUDE)
					return true;
				else if (action == ACTION_EXCLUDE)
					return false;
			}
			else {
				if (action == ACTION_INCLUDE)
					return false;
				else if (action == ACTION_EXCLUDE)
					return true;
			}
			return true;
		}
		
		/**
		 * Cut-off is the current moment minus the spinner's day count, including the time of day,
		 * so a statement exactly N days old by date may fall on either side.
		 */
		public final Calendar getDate() {
			Calendar c = Calendar.getInstance();
			c.add(Calendar.DATE, -spinnerModel.getNumber().intValue());
			return c;
		}
		
		private JComboBox getPrintedCombo() {
			if (printedCombo == null) {
				printedCombo = new JComboBox();
				EnumComboModel model = new EnumComboModel();
				model.addValue(new EnumValue(ACTION_PRINTED_OR_EMAILED, "PRINTED OR EMAILED"));
				model.addValue(new EnumValue(ACTION_PRINTED_ONLY, "PRINTED"));
				model.addValue(new EnumValue(ACTION_EMAILED_ONLY, "EMAILED"));
				printedCombo.setModel(model);
				model.setSelectedItem(ACTION_PRINTED_OR_EMAILED);
				
				printedCombo.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent ev) {
						// selectedCombo changes only through this listener, so until the user or a
						// restore changes the combo, it keeps its initial value 0, the
						// printed-or-emailed choice.
						selectedCombo = ((EnumValue)printedCombo.getSelectedItem()).getKey();
					}
				});
			}
			return printedCombo;
		}
		
		public String getDataString() {
			return null;
		}
		
		private JPanel	editor;
		private FieldLabel label1;
		private FieldLabel label2;
		private FieldLabel label3;
		/**
		 * Default action is exclude, so a fresh panel leaves out accounts that already had a
		 * statement in the last 30 days.
		 */
		private int	action = ACTION_EXCLUDE;
		private JSpinner noOfDays;
		private SpinnerNumberModel spinnerModel;
		private JComboBox	printedCombo;
		private static final int ACTION_PRINTED_OR_EMAILED = 0;
		private static final int ACTION_PRINTED_ONLY = 1;
		private static final int ACTION_EMAILED_ONLY = 2;
		private int selectedCombo;

	}

	/**
	 * Keeps accounts whose patient-liable amount or total outstanding balance is above a minimum;
	 * it adds no SQL and filters only in accept.
	 */
	private static final class AmountCondition extends AbstractQueryCondition {

		public JComponent getEditor() {
			if (editor == null) {
				editor = new JPanel();
				editor.setLayout(new FlowLayout(FlowLayout.LEFT, 4, 3));
				labelA = new FieldLabel("Accounts with a ");
				labelA.setVerticalAlignment(SwingConstants.CENTER);
				editor.add(labelA);
				editor.add(getOutstandingCombo());
				labelB = new FieldLabel(" greater than ");
				labelB.setVerticalAlignment(SwingConstants.CENTER);
				editor.add(labelB);
				InputVerifier verifier = new MinAmountVerifier();
				minAmountText = new JTextField();
				minAmountText.setHorizontalAlignment(JTextField.RIGHT);
				minAmountText.setDocument(new DecimalDocument(9999999.99));
				// Prefilled with the practice's minimum statement balance. The leading spaces are
				// harmless because every reader trims the text before parsing.
				minAmountText.setText("     " + Utils.doubleToDecimalString(Double.valueOf(Practice.getInstance().getMinimumStatementBalance())));
				minAmountText.setInputVerifier(verifier);
				editor.add(minAmountText);
			}
			return editor;
		}
		
		private JComboBox getOutstandingCombo() {
			if (outstandingCombo == null) {
				outstandingCombo = new JComboBox();
				EnumComboModel model = new EnumComboModel();
				model.addValue(new EnumValue(ACTION_PATIENT_LIABLE, "Patient Liable Amount"));
				model.addValue(new EnumValue(ACTION_TOTAL_OUTSTANDING, "Total Outstanding Balance"));
				outstandingCombo.setModel(model);
				model.setSelectedItem(ACTION_PATIENT_LIABLE);
				
				outstandingCombo.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent ev) {
						selectedOption = ((EnumValue)outstandingCombo.getSelectedItem()).getKey();
					}
				});
			}
			return outstandingCombo;
		}
		
		private void enableEditor(boolean enabled) {
			getEditor();
			labelA.setEnabled(enabled);
			labelB.setEnabled(enabled);
			outstandingCombo.setEnabled(enabled);
			minAmountText.setEnabled(enabled);
		}
		
		public String getSQLFilter(String where) {
			return null;
		}

		public void setAction(int action) {
			this.action = action;
			enableEditor(action != ACTION_IGNORE);
		}
		
		public int getAction() {
			return action;
		}
		
		/**
		 * Include keeps accounts whose chosen balance is strictly greater than the minimum; with a
		 * minimum of 50.00, a balance of exactly 50.00 is dropped. Exclude is the mirror. If the
		 * text fails to parse, both branches log the error and keep the account.
		 */
		public boolean accept(Scheme scheme, Account account) throws IOException {
			if (action == ACTION_IGNORE)
				return true;
			if (action == ACTION_INCLUDE) {
				try {
					double minAmount = Utils.stringToDecimal(minAmountText.getText().trim());
					// Any option key other than patient-liable falls through to the total
					// outstanding balance test below.
					if (selectedOption == ACTION_PATIENT_LIABLE) {
						if (account.getBalanceLiable(true) <= minAmount)
							return false;
						return true;
					}
					if (account.getOutstandingBalance(true) <= minAmount)
						return false;
					return true;
				}
				catch (ParseException e) {
					LogUtils.logException(e);
					return true;
				}
			}
			if (action == ACTION_EXCLUDE) {
				try {
					double minAmount = Utils.stringToDecimal(minAmountText.getText().trim());
					if (selectedOption == ACTION_PATIENT_LIABLE) {
						if (account.getBalanceLiable(true) <= minAmount)
							return true;
						return false;
					}
					if (account.getOutstandingBalance(true) <= minAmount)
						return true;
					return false;
				}
				catch (ParseException e) {
					LogUtils.logException(e);
					return false;
				}
			}
			return true;
		}
		
		/**
		 * Normalises valid text to the decimal format of Utils. On bad text it shows an error and
		 * returns false, which under Swing's InputVerifier keeps focus in the field.
		 */
		private final class MinAmountVerifier extends InputVerifier {
			
			public boolean verify(JComponent c) {
				try {
					Double amount = Utils.stringToDecimal(minAmountText.getText().trim());
					minAmountText.setText(Utils.doubleToDecimalString(amount));
					return true;
				}
				catch (ParseException e) {
					Application.showValidationError("This must be a valid amount");
					return false;
				}
			}
		}
		
		public String getDataString() {
			return null;
		}

		private JPanel	editor;
		private FieldLabel labelA;
		private FieldLabel labelB;
		private JComboBox outstandingCombo;
		private JTextField minAmountText;
		private int	action = ACTION_INCLUDE;
		private static final int ACTION_PATIENT_LIABLE = 0;
		private static final int ACTION_TOTAL_OUTSTANDING = 1;
		private int selectedOption;

	}

	/**
	 * Selects accounts by a number range or a name range, together with an explicit list of
	 * accounts; it contributes both an SQL fragment and an accept test, and the two follow the
	 * same fields.
	 */
	static final class AccountCondition extends AbstractQueryCondition {
		
		// A non-numeric start account switches the range to account names
		private final class RangeVerifier extends InputVerifier {
			
			/**
			 * Only the two range fields use this verifier; any other component fails verification.
			 */
			public boolean verify(JComponent c) {
				if (c == accStartField)
					return validateStartAcc();
				else if (c == accEndField)
					return validateEndAcc();
				else
					return false;
			}
			
			/**
			 * Blank text means start from 0 in number mode. A number switches to number mode and,
			 * if the end held a name, resets the end to MAX_ACCNO. Any non-numeric text becomes a
			 * name start; the end field is then shown as eight Z's, though endAccName itself is
			 * set only when the end field is verified.
			 */
			private boolean validateStartAcc() {
				String s = accStartField.getText().trim();
				if (s.length() == 0) {
					accStartField.setText("0");
					startAcc = 0;
					startAccName = null;
				}
				else {
					try {
						startAcc = Long.parseLong(s);
						startAccName = null;
						if (endAccName != null && endAccName.trim().length() > 0) {
							endAccName = null;
							accEndField.setText("" + MAX_ACCNO);
							endAcc = MAX_ACCNO;
						}
					}
					catch (NumberFormatException e) {
						startAccName = s;
						startAcc = 0;
						if (endAccName == null || endAccName.trim().length() <= 0)
							accEndField.setText(MAX_ACC_NAME.substring(0, 8));
					}
				}
				return true;
			}
			
			/**
			 * Blank text resets the number end to MAX_ACCNO. A number end is refused while the
			 * start is a name, and a name end is refused while the start is a non-zero number. A
			 * name end leaves endAcc at MAX_ACCNO so the number bound does not limit it.
			 */
			private boolean validateEndAcc() {
				String s = accEndField.getText().trim();
				if (s.length() == 0) {
					accEndField.setText("" + MAX_ACCNO);
					endAcc = MAX_ACCNO;
					return true;
				}
				try {
					endAcc = Long.parseLong(s);
					if (startAccName != null && startAccName.trim().length() > 0) {
						Application.showValidationError("Start Account is Alpahbetic End Account must also be Alphabetic");
						return false;
					}
					endAccName = null;
				}
				catch (NumberFormatException e) {
					if (startAcc != 0) {
						Application.showValidationError("Start Account is using an account number the End Account must also use an account number.");
						return false;
					}
					endAccName = s;
					endAcc = MAX_ACCNO;
				}

				return true;
			}
			
		}

		/**
		 * Holds the explicit account list. The table always shows one extra empty row at the
		 * bottom where a new account number is typed.
		 */
		private static final class TableModel extends ValidatingTableModel {
			
			private static final String[] colNames = {"AccNo", "Account Name"};
			
			private ArrayList<Account> accounts = new ArrayList<Account>();
			
			public TableModel() {
				super();
			}
			
			/**
			 * Only the account number column accepts edits. A CacheException during lookup is
			 * shown to the user and reported as a failed edit.
			 */
			public boolean setCellValue(Object value, int rowIndex, int columnIndex) {
				Account account = rowIndex < accounts.size() ? accounts.get(rowIndex) : null;
				try {
					switch (columnIndex) {
					case COLUMN_ACCNO :
						return setAccountNumber(account, value, rowIndex);
					default :
						return false;
					}
				}
				catch (CacheException e) {
					Application.showException(e);
					return false;
				}
			}
			
			/**
			 * Clearing the number on an existing row deletes that row. A number that differs from
			 * the row's account is looked up; an unknown number shows an error and returns false.
			 * A known number replaces the row's account, or, on the trailing empty row, is
			 * appended in its place. Entering the same number again changes nothing.
			 */
			private boolean setAccountNumber(Account account, Object value, int rowIndex) throws CacheException {
				boolean	result = true;
				String s = value == null ? "" : String.valueOf(value).trim();
				Long accno = s.length() == 0 ? null : new Long(SQLUtils.fieldToLong(value));
				if (accno == null && account != null) {
					accounts.remove(rowIndex);
					fireTableRowsDeleted(rowIndex, rowIndex);
				}
				if (accno != null) {
					if (account == null || accno.longValue() != account.getNumber()) {
						Account a = Account.getAccount(accno);
						if (a == null) {
							Application.showValidationError("Account " + accno + " does not exist.");
							result = false;
						}
						else {
							if (account != null)
								accounts.remove(rowIndex);
							account = a;
							accounts.add(rowIndex, account);
							fireTableDataChanged();
						}
					}
				}
				return result;
			}
			
			public int getColumnCount() {
				return colNames.length;
			}
			
			public String getColumnName(int columnIndex) {
				return colNames[columnIndex];
			}
			
			public Class getColumnClass(int columnIndex) {
				switch (columnIndex) {
				case COLUMN_ACCNO :
					return String.class;
				case COLUMN_ACCNAME :
					return String.class;
				default :
					return super.getColumnClass(columnIndex);
				}
			}
			
			public int getRowCount() {
				// The extra row is the empty entry row; getValueAt returns null for it in every
				// column.
				return accounts.size() + 1;
			}

			public Object getValueAt(int rowIndex, int columnIndex) {
				Account account = rowIndex < accounts.size() ? accounts.get(rowIndex) : null;
				if (account != null) {
					switch (columnIndex) {
					case COLUMN_ACCNO :
						return new Long(account.getNumber());
					case COLUMN_ACCNAME :
						return account.getName();
					}
				}
				return null;
			}
			
			public boolean isCellEditable(int rowIndex, int columnIndex) {
				return columnIndex == COLUMN_ACCNO;
			}
			
			public Account[] getAccounts() {
				Account[] a = new Account[accounts.size()];
				accounts.toArray(a);
				return a;
			}
			
			public int getColumnIndex(String name) {
				if (name.equals("accno"))
					return COLUMN_ACCNO;
				else if (name.equals("accname"))
					return COLUMN_ACCNAME;
				else
					return -1;
			}
			
			/**
			 * Matching uses Account.equals, and a null argument is never found.
			 */
			public int getIndexOf(Object obj) {
				if (obj == null)
					return -1;
				int k = 0;
				for (Iterator<Account> i = accounts.iterator(); i.hasNext(); ) {
					Account a = i.next();
					if (obj.equals(a)) {
						return k;
					}
					k++;
				}
				return -1;
			}
		}
		
		public JComponent getEditor() {
			if (editor == null) {
				editor = new JPanel();
				editor.setLayout(new VerticalLayout(2));
				JPanel fields = new JPanel();
				fields.setLayout(new ColumnLayout(4, 2, 2));
				fromLabel = new FieldLabel("From Account");
				fields.add(fromLabel);
				InputVerifier verifier = new RangeVerifier();
				// Text is forced to upper case and limited to 15 characters by UppercaseDocument,
				// so name bounds are always compared in upper case.
				accStartField = new JTextField(8);
				accStartField.setDocument(new UppercaseDocument(15));
				accStartField.setText("0");
				accStartField.setInputVerifier(verifier);
				fields.add(accStartField);
				toLabel = new FieldLabel("To Account");
				fields.add(toLabel);
				accEndField = new JTextField(8);
				accEndField.setDocument(new UppercaseDocument(15));
				// Initial text equals MAX_ACCNO, matching the initial endAcc, so an untouched
				// range covers every account number.
				accEndField.setText("99999999");
				accEndField.setInputVerifier(verifier);
				fields.add(accEndField);
				editor.add(fields);
				selTable = new MesTable();
		        selTable.setPreferredScrollableViewportSize(new Dimension(250, 80));
		        selTable.setModel(accountTableModel = new TableModel());
				selTable.getTableHeader().setReorderingAllowed(false);
		        selTable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
				selTable.setRowSelectionAllowed(false);
				selTable.setColumnSelectionAllowed(false);
		        // Account numbers typed into the list are limited to 8 characters by the editor
		        // that ValidatingCellEditor supplies.
		        selTable.getColumnModel().getColumn(COLUMN_ACCNO).setCellEditor(new ValidatingCellEditor(accountTableModel){
		        	protected TableCellEditor getCellEditor(int rowIndex, int columnIndex) {
		        			numberCellEditor.setMaxLength(8);
		        			return numberCellEditor;
		        	}
		        });
		        ((MesTable)selTable).setColumnWidth(0, 40);
		        ((MesTable)selTable).setColumnWidth(1, 210);
		        scrollPane = new JScrollPane();
		        scrollPane.setViewportView(selTable);
		        JPanel panel = new JPanel();
		        panel.setLayout(new BorderLayout(2, 2));
		        listLabel = new FieldLabel("Account List   ");
		        listLabel.setVerticalAlignment(SwingConstants.TOP);
		        panel.add(listLabel, BorderLayout.WEST);
		        panel.add(scrollPane, BorderLayout.CENTER);
		        editor.add(panel);
			}
			return editor;
		}
		
		private void enableEditor(boolean enabled) {
			getEditor();
			fromLabel.setEnabled(enabled);
			accStartField.setEnabled(enabled);
			toLabel.setEnabled(enabled);
			accEndField.setEnabled(enabled);
			selTable.setEnabled(enabled);
			scrollPane.setEnabled(enabled);
			listLabel.setEnabled(enabled);
		}
		
		/**
		 * Include with list {101, 205}, start 100 and end 500 gives T.ACCOUNTID IN (101, 205) OR
		 * T.ACCOUNTID >= 100 AND T.ACCOUNTID <= 500, and SQL binds the AND first. Exclude with no
		 * list and the same range gives T.ACCOUNTID < 100 OR T.ACCOUNTID > 500. Values are
		 * formatted by SQLUtils.valueToParam. Ignore returns null, and an empty result means no
		 * restriction.
		 */
		public String getSQLFilter(String where) {
			if (action == ACTION_IGNORE)
				return null;
			StringBuffer buf = new StringBuffer(256); 
			Account[] accounts = accountTableModel.getAccounts();
			// When excluding a list while the range is at its full default, endAcc is set to 0.
			// That keeps the end bound out of the filter, and the value stays in the field for
			// later calls.
			if (action == ACTION_EXCLUDE && startAcc == 0 && endAcc == MAX_ACCNO && accounts.length > 0)
				endAcc = 0;
			if (accounts.length > 0) {
				if (action == ACTION_EXCLUDE)
					buf.append("NOT ");
				buf.append("T.ACCOUNTID IN (");
				buf.append(SQLUtils.valueToParam(new Long(accounts[0].getNumber())));
				for (int i = 1; i < accounts.length; i++) {
					buf.append(',');
					buf.append(SQLUtils.valueToParam(new Long(accounts[i].getNumber())));
				}
				buf.append(')');
			}
			if (startAcc > 0) {
				if (buf.length() > 0)
					if (accounts.length > 0)
						buf.append(" OR ");
					else
						buf.append(" AND ");
				buf.append("T.ACCOUNTID ");
				buf.append(action == ACTION_INCLUDE ? ">=" : "<");
				buf.append(' ');
				buf.append(SQLUtils.valueToParam(new Long(startAcc)));
			}
			// The end bound is written only when it actually narrows the range; at MAX_ACCNO it
			// would match every account anyway.
			if (endAcc > 0 && endAcc < MAX_ACCNO) {
				if (startAcc > 0) {
					if (action == ACTION_INCLUDE)
						buf.append(" AND ");
					else
						buf.append(" OR ");
				}
				else if (buf.length() > 0) {
					if (accounts.length > 0)
						buf.append(" OR ");
					else
						buf.append(" AND ");
				}
				buf.append("T.ACCOUNTID ");
				buf.append(action == ACTION_INCLUDE ? "<=" : ">");
				buf.append(' ');
				buf.append(SQLUtils.valueToParam(new Long(endAcc)));
			}
			if (startAccName != null && startAccName.trim().length() > 0) {
				if (buf.length() > 0)
					if (accounts.length > 0)
						buf.append(" OR ");
					else
						buf.append(" AND ");
				buf.append("A.ACCNAME ");
				buf.append(action == ACTION_INCLUDE ? ">=" : "<");
				buf.append(' ');
				buf.append(SQLUtils.valueToParam(startAccName));
			}
			// Only names that sort at or below the all-Z bound are written.
			if (endAccName != null && endAccName.trim().length() > 0 && endAccName.compareTo(MAX_ACC_NAME) < 1) {
				if (startAccName != null && startAccName.trim().length() > 0) {
					if (action == ACTION_INCLUDE)
						buf.append(" AND ");
					else
						buf.append(" OR ");
				}
				else if (buf.length() > 0) {
					if (accounts.length > 0)
						buf.append(" OR ");
					else
						buf.append(" AND ");
				}
				buf.append("A.ACCNAME ");
				buf.append(action == ACTION_INCLUDE ? "<=" : ">");
				buf.append(' ');
				buf.append(SQLUtils.valueToParam(endAccName));
			}
			return buf.toString();
		}
		
		public void setAction(int action) {
			this.action = action;
			enableEditor(action != ACTION_IGNORE);
		}
		
		public boolean accept(Scheme scheme, Account account) {
			if (action == ACTION_IGNORE)
				return true;
			boolean b = isInSelection(scheme, account);
			return action == ACTION_INCLUDE ? b : !b;
		}
		
		/**
		 * A listed account always counts as selected. Otherwise a name start is checked by name
		 * and a number start by number, and the end bound is checked the same way, independently
		 * of the start. Name comparison uses String.compareTo, so it is case sensitive.
		 */
		private boolean isInSelection(Scheme scheme, Account account) {
			Account[] accounts = accountTableModel.getAccounts();
			for (int i = 0; i < accounts.length; i++) {
				if (accounts[i].equals(account))
					return true;
			}
			if (startAccName != null && startAccName.trim().length() > 0) {
				if (account.getName().compareTo(startAccName) < 0)
					return false;
			}
			else if (account.getNumber() < startAcc)
				return false;
			if (endAccName != null && endAccName.trim().length() > 0) {
				if (account.getName().compareTo(endAccName) > 0)
					return false;
			}
			else if (account.getNumber() > endAcc)
				return false;
			return true;
		}
		
		public int getAction() {
			return action;
		}
		
		public String getDataString() {
			return null;
		}

		private int action = ACTION_IGNORE;
		private JPanel	editor;
		private FieldLabel	fromLabel;
		private JTextField accStartField;
		private FieldLabel toLabel;
		private JTextField accEndField;
		private JTable selTable;
		private JScrollPane scrollPane;
		private FieldLabel listLabel;
		
		/**
		 * startAcc and endAcc, along with the two name fields, are set by RangeVerifier, which is
		 * also run by refreshSettings so that these fields follow restored text.
		 */
		protected long startAcc;
		protected long endAcc = MAX_ACCNO;
		protected String startAccName;
		protected String endAccName;
		
		private TableModel accountTableModel;
		
		private static final int	MAX_ACCNO = 99999999;
		private static final String MAX_ACC_NAME = "ZZZZZZZZZZZZZZZZZZZZ";
		private static final int COLUMN_ACCNO = 0;
		private static final int COLUMN_ACCNAME = 1;

	}

	/**
	 * Include keeps accounts with at least one outstanding bill that has no medical aid option or
	 * a private one; exclude keeps the rest. No SQL is added.
	 */
	private static final class PrivateCondition extends AbstractQueryCondition {

		public JComponent getEditor() {
			if (editor == null) {
				editor = new JPanel();
				editor.setLayout(new BorderLayout(2, 2));
				label = new FieldLabel("Accounts with Private Bills");
				editor.add(label);
			}
			return editor;
		}
		
		private void enableEditor(boolean enabled) {
			getEditor();
			label.setEnabled(enabled);
		}
		
		public String getSQLFilter(String where) {
			return "";
		}

		public void setAction(int action) {
			this.action = action;
			enableEditor(action != ACTION_IGNORE);
		}
		
		public boolean accept(Scheme scheme, Account account){
			if (action != ACTION_INCLUDE && action != ACTION_EXCLUDE)
				return true;
			try {
				Bill[] bills = account.getOutstandingBills();
				for (int i = 0; i < bills.length; i++) {
					Option operationPlan= bills[i].getMedicalAidOption();
					// A bill with no medical aid option counts as private, so the first such bill
					// decides the result at once.
					if(operationPlan==null || operationPlan.isPrivate()) {
						return action == ACTION_INCLUDE;
					}
				}
			} catch (IOException BPE) {
				// If reading the bills fails, include drops the account and exclude keeps it, the
				// same outcome as finding no private bill.
				LogUtils.logException(BPE);
				return action != ACTION_INCLUDE;
			}
			
			return action != ACTION_INCLUDE;
		}
		
		public int getAction() {
			return action;
		}
		
		public String getDataString() {
			return null;
		}

		private int	action = ACTION_IGNORE;
		private JPanel	editor;
		private FieldLabel	label;
	
	}
	
	private static final class CompanyCondition extends AbstractQueryCondition {

		public JComponent getEditor() {
			if (editor == null) {
				editor = new JPanel();
				editor.setLayout(new FlowLayout(FlowLayout.LEFT, 4, 3));
				label = new FieldLabel("Company Accounts");
				editor.add(label);
			}
			return editor;
		}
		
		private void enableEditor(boolean enabled) {
			getEditor();
			label.setEnabled(enabled);
		}
		
		public String getSQLFilter(String where) {
			return "";
		}

		public void setAction(int action) {
			this.action = action;
			enableEditor(action != ACTION_IGNORE);
		}
		
		/**
		 * An account with no members cannot be judged and raises a ValidationException. Include
		 * keeps the account when the first member with a medical aid membership is on a company
		 * option, and raises if that membership's option cannot be loaded. Exclude looks only at
		 * the first member and keeps the account unless that member's option is a company option.
		 */
		public boolean accept(Scheme scheme, Account account) throws ValidationException{
			if (action != ACTION_INCLUDE && action != ACTION_EXCLUDE)
				return true;
			
			Patient[] patients = account.getMembers();
			if (patients == null || patients.length < 1)
				throw new ValidationException("Account "+account.getNumber()+" "+account.getName()+" missing details prevented checking if this is a company account");
			if (action == ACTION_INCLUDE) {
				if(patients.length>0) {
					// the first member with a medical aid decides
					for (Patient p : patients) {
						if(p.getMedicalAidMembership()!=null){
							if(p.getMedicalAidMembership().getOption()==null){
								throw new ValidationException("Account "+account.getNumber()+" "+account.getName()+": Cannot load Medical Aid Option. Please check your MedPrax updates.");
							}
							
							return p.getMedicalAidMembership()!=null && p.getMedicalAidMembership().getOption().isCompany();
						}
					}	
				}
				return false;
			}
			
			if (patients[0] == null || patients[0].getMedicalAidMembership() == null || !patients[0].getMedicalAidMembership().getOption().isCompany())
				return true;
			return false;
		}
		
		public int getAction() {
			return action;
		}
		
		public String getDataString() {
			return null;
		}

		private int	action = ACTION_IGNORE;
		private JPanel	editor;
		private FieldLabel	label;
	
	}

	/**
	 * Offers only ignore and include and never filters. getOutstandingBills reads its action from
	 * conditions[7] and reports it to the statement run.
	 */
	static final class OutstandingBillsCondition implements QueryCondition {

		public JComponent getEditor() {
			if (editor == null) {
				editor = new JPanel();
				editor.setLayout(new BorderLayout(2, 2));
				label = new FieldLabel("Outstanding Bills");
				editor.add(label);
			}
			return editor;
		}
		
		private void enableEditor(boolean enabled) {
			getEditor();
			label.setEnabled(enabled);
		}
		
		public String getSQLFilter(String where) {
			return "";
		}

		public void setAction(int action) {
			this.action = action;
			enableEditor(action != ACTION_IGNORE);
		}
		
		public boolean accept(Scheme scheme, Account account) {
			return true;
		}
		
    	public int[] getAvailableActions() {
    		return availableActions;
    	}

		public int getAction() {
			return action;
		}
		
		public String getDataString() {
			return null;
		}

		private int	action = ACTION_IGNORE;
		private JPanel	editor;
		private FieldLabel	label;
		private static final int[] availableActions = {ACTION_IGNORE, ACTION_INCLUDE};
	
	}
	
	/**
	 * Filters by account type in SQL only; the rows come from AccountTypes, and every type starts
	 * ticked.
	 */
	private static final class AccountTypeCondition extends AbstractQueryCondition {

		public JComponent getEditor() {
			if (editor == null) {
				editor = new JPanel();
				editor.setLayout(new ColumnLayout());
				label = new FieldLabel("Accounts with a type of");
				editor.add(label);
		        selTable = new MesTable();
		        selTable.setModel(tableModel = new TableModel());
		        selTable.getColumnModel().getColumn(0).setPreferredWidth(18);
		        selTable.getColumnModel().getColumn(1).setPreferredWidth(200);
		        selTable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
				selTable.setRowSelectionAllowed(false);
				selTable.setColumnSelectionAllowed(false);
				selTable.setDefaultRenderer(Boolean.class, new EnablingBooleanRenderer());
				selTable.setDefaultRenderer(String.class, new EnablingRenderer());
				selTable.setPreferredScrollableViewportSize(new Dimension(220, 50)); 
				panel = new JPanel();
				panel.setLayout(new GridLayout());
				panel.setBorder(MesBorders.getScrollBorder());
				selTable.setTableHeader(null); 
				JScrollPane scrollPane = new JScrollPane(selTable);
				panel.add(scrollPane);
				editor.add(panel);
				enableEditor(action != ACTION_IGNORE);
			}
			return editor;
		}
		
		private void enableEditor(boolean enabled) {
			getEditor();
			label.setEnabled(enabled);
			panel.setEnabled(enabled);
			selTable.setEnabled(enabled);
		}
		
		/**
		 * Follows the same pattern as the status filter but uses the I.TYPE column; with types 1
		 * and 4 ticked and the include action, it gives IFNULL(I.TYPE, 0) IN (1, 4). No ticked
		 * types gives an empty string.
		 */
		public String getSQLFilter(String where) {
			if (action == ACTION_IGNORE)
				return null;
			StringBuffer	s = new StringBuffer(256);
			int[] selectedStates = tableModel.getSelectedStates();
			if (selectedStates.length > 0) {
				if (action == ACTION_EXCLUDE)
					s.append("NOT ");
				s.append("IFNULL(I.TYPE, 0) IN (");
				s.append(SQLUtils.valueToParam(new Integer(selectedStates[0])));
				for (int i = 1; i < selectedStates.length; i++) {
					s.append(',');
					s.append(SQLUtils.valueToParam(new Integer(selectedStates[i])));
				}
				s.append(')');
			}
			return s.toString();
		}
		
		public void setAction(int action) {
			this.action = action;
			enableEditor(action != ACTION_IGNORE);
		}
		
		public boolean accept(Scheme scheme, Account account) {
			return true;
		}
		
		public int getAction() {
			return action;
		}
		
		public String getDataString() {
			return null;
		}

		private static final class TableModel extends AbstractTableModel {
			// loaded lazily from the account types on first use
			Object[][] states = null;
				   	  	   
			/**
			 * Loads the rows on the first getRowCount call; the code column is kept in the array
			 * but is not shown as a table column.
			 */
			public void setStates() {
				AccountTypes.Types[] typeList = AccountTypes.getTypes();
				states = new Object[typeList.length][3];
				for (int i = 0; i < typeList.length; i++) {
					states[i][0] = true;
					states[i][1] = typeList[i].description;
					states[i][2] = typeList[i].code;
				}
			}
			
			public int getRowCount() {
				if (states == null)
					setStates();
				return states.length;
			}
			
			public int getColumnCount() {
				return 2;
			}
			
			public Object getValueAt(int rowIndex, int columnIndex) {
				return states[rowIndex][columnIndex];
			}
			
			public boolean isCellEditable(int rowIndex, int columnIndex) {
				return columnIndex == 0;
			}
			
			public Class getColumnClass(int columnIndex) {
				return columnIndex == 0 ? Boolean.class : String.class;
			}
			
			/**
			 * Like the status model, this fires no event, so direct callers must refresh the table
			 * themselves.
			 */
			public void setValueAt(Object obj, int rowIndex, int columnIndex) {
				if (columnIndex == 0)
					states[rowIndex][0] = obj;
			}
			
			public int[] getSelectedStates() {
				ArrayList<Integer> selected = new ArrayList<Integer>();
				for (int i = 0; i < states.length; i++) {
					if (((Boolean)states[i][0]).booleanValue() == true)
						selected.add((Integer)states[i][2]);
				}
				int[] s = new int[selected.size()];
				for (int i = 0; i < s.length; i++)
					s[i] = selected.get(i).intValue();
				return s;
			}
		}
		
		private JPanel	editor;
		private JTable	selTable;
		private TableModel	tableModel;
		private FieldLabel	label;
		private JPanel panel;
		private int action = ACTION_IGNORE;

	}

	private JScrollPane optionsScroll = null;
	private JPanel optionsPanel;
	private JPanel settingsPanel;
	private JCheckBox orderCheckbox;
	private JCheckBox showFullBillDetailsCheckBox;
	private JCheckBox showFullPatientDetailsCheckBox;
	private JCheckBox showDiagCodesCheckBox;
	private JCheckBox companySummaryCheckbox;
	private JCheckBox printToPDFCheckbox;
	
	/**
	 * Positions are fixed: 0 aging, 1 last printed, 2 account, 3 status, 4 type, 5 private, 6
	 * company, 7 outstanding bills, 8 amount. saveSettings, refreshSettings and
	 * getOutstandingBills cast by these indices.
	 */
	private QueryCondition[] conditions = { new AgingCondition(), 
			new LastPrintedCondition(), 
			new AccountCondition(), 
			new AccountStatusCondition(),
			new AccountTypeCondition(),
			new PrivateCondition(), 
			new CompanyCondition(),	
			new OutstandingBillsCondition(),
			new AmountCondition() 
		};

	public AccountStatementRunPanel() {
		super();
		initialize();
	}
	
	/**
	 * Condition editors fill the scrolling centre, and the output checkboxes sit along the bottom.
	 */
	private void initialize() {
		BorderLayout bl = new BorderLayout();
		bl.setHgap(3);
		bl.setVgap(3);
		setLayout(bl);
		add(getOptionsScroll(), BorderLayout.CENTER);
		add(getSettingsPanel(), BorderLayout.SOUTH);
	}
	
	private JScrollPane getOptionsScroll() {
		if (optionsScroll == null) {
			optionsScroll = new JScrollPane();
			optionsScroll.setBorder(MesBorders.getScrollBorder());
			optionsScroll.setViewportView(getOptionsPanel()); 
			optionsScroll.setPreferredSize(new Dimension(100, 100));
			optionsScroll.getVerticalScrollBar().setUnitIncrement(25);
		}
		return optionsScroll;
	}
	
	/**
	 * Full bill details and full patient details start ticked; the other options start unticked.
	 */
	private JPanel getSettingsPanel() {
		if (settingsPanel == null) {
			settingsPanel = new JPanel();
			settingsPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 4, 3));
			settingsPanel.add(orderCheckbox = new JCheckBox("Order by Account Number"));
			showFullBillDetailsCheckBox = new JCheckBox("Show Full Bill Details");
			showFullBillDetailsCheckBox.setSelected(true);
			settingsPanel.add(showFullBillDetailsCheckBox);
			showFullPatientDetailsCheckBox = new JCheckBox("Show Full Patient Details");
			showFullPatientDetailsCheckBox.setSelected(true);
			settingsPanel.add(showFullPatientDetailsCheckBox);
			showDiagCodesCheckBox = new JCheckBox("Show Diagnosis Codes");
			settingsPanel.add(showDiagCodesCheckBox);
			settingsPanel.add(companySummaryCheckbox = new JCheckBox("Company Accounts Summary Only"));
			settingsPanel.add(printToPDFCheckbox = new JCheckBox("Create as PDFs"));
		}
		return settingsPanel;
	}
	
	/**
	 * Building the ConditionEditors here also builds each condition's editor and sets its initial
	 * action, so the conditions are ready before getQuery is called.
	 */
	private JPanel getOptionsPanel() {
		if (optionsPanel == null) {
			optionsPanel = new JPanel();
			optionsPanel.setLayout(new VerticalLayout(0));
			for (int i = 0; i < conditions.length; i++)
				optionsPanel.add(new ConditionEditor(conditions[i]));
			optionsPanel.add(new JLabel());
		}
		return optionsPanel;
	}
	
	/**
	 * The same condition objects are passed, not copies, so the query sees whatever the panel
	 * holds when it runs.
	 */
	public AccountStatementQuery getQuery() {
		AccountStatementQuery query = new AccountStatementQuery();
		for (int i = 0; i < conditions.length; i++)
			query.addCondition(conditions[i]);
		return query;
	}
	
	/**
	 * Only include returns true; ignore, exclude and any other value return false.
	 */
	public boolean getOutstandingBills() {
		switch (conditions[7].getAction()) {
		case QueryCondition.ACTION_IGNORE :
			return false;
		case QueryCondition.ACTION_INCLUDE :
			return true;
		case QueryCondition.ACTION_EXCLUDE :
			return false;
		default :
			return false;
		}
	}
	
	public boolean isNumberOrder() {
		return orderCheckbox.isSelected();
	}
	
	public boolean isShowFullBillDetails() {
		return showFullBillDetailsCheckBox.isSelected();
	}
	
	public boolean isShowFullPatientDetails() {
		return showFullPatientDetailsCheckBox.isSelected();
	}
	
	public boolean isHideDetailsOnCompanyAccounts() {
		return companySummaryCheckbox.isSelected();
	}
	
	public boolean isPrintToPDF() {
		return printToPDFCheckbox.isSelected();
	}
	
	public boolean isShowDiagCodes() {
		return showDiagCodesCheckBox.isSelected();
	}
	
	/**
	 * Does nothing when details is null or no settings are stored. Each condition's action is
	 * restored by setting its combo index, and the combo listener then updates the condition. A
	 * CacheException is shown and logged, and the rest of the restore is skipped.
	 */
	public void refreshSettings(ReportSettingDetails details) {
		if (details != null) {
			try {
				Settings settings = new GaldaFenSettingsRepository().getSettings(CacheManager.getConnection(), details);
			
				if (settings != null) {
					for (Component c : optionsPanel.getComponents()) {
						if (c instanceof ConditionEditor) {
							ConditionEditor ce = (ConditionEditor) c;
							// The key is the condition's simple class name, which must match the
							// literal keys written by saveSettings.
							ce.actionCombo.setSelectedIndex(settings.getInt("" + ce.condition.getClass().getSimpleName()));
						}
					}
				
					AgingCondition ageCondition = (AgingCondition)conditions[0];
					ageCondition.ageCombo.setSelectedIndex(settings.getInt("AgingConditionCombo"));
					
					LastPrintedCondition printCondition = (LastPrintedCondition)conditions[1];
					printCondition.printedCombo.setSelectedIndex(settings.getInt("LastPrintedConditionCombo"));
					printCondition.spinnerModel.setValue(settings.getInt("LastPrintedConditionSpinner"));
					
					AccountCondition accountCondition = (AccountCondition)conditions[2];
					// The start and end text is restored through RangeVerifier, so startAcc,
					// endAcc and the name fields follow the restored text.
					accountCondition.accStartField.setText(settings.getString("accStartField"));
					accountCondition.accStartField.getInputVerifier().verify(accountCondition.accStartField);
					accountCondition.accEndField.setText(settings.getString("accEndField"));
					accountCondition.accEndField.getInputVerifier().verify(accountCondition.accEndField);
					
					// Account numbers that no longer resolve to an account are dropped silently.
					ArrayList<?> arr = settings.getArrayList("accountIds");
					ArrayList<Account> accounts = new ArrayList<Account>(arr.size());
					for (Object obj : arr) {
						Account a = Account.getAccount(SQLUtils.fieldToLong(obj));
						if (a != null)
							accounts.add(a);
					}
					// Replaces the list directly, which bypasses the per-row lookup, so the table
					// is told to redraw straight after.
					accountCondition.accountTableModel.accounts = accounts;
					accountCondition.accountTableModel.fireTableDataChanged();

					AccountStatusCondition accountStatusCondition = (AccountStatusCondition)conditions[3];
					arr = settings.getArrayList("states");
					for (int i = 0; i < arr.size(); i++) {
						accountStatusCondition.tableModel.setValueAt(SQLUtils.fieldToBoolean(arr.get(i)), i, 0);
					}
					accountStatusCondition.tableModel.fireTableDataChanged();
					
					AccountTypeCondition accountTypeCondition = (AccountTypeCondition)conditions[4];
					arr = settings.getArrayList("accountTypes");
					for (int i = 0; i < arr.size(); i++) {
						accountTypeCondition.tableModel.setValueAt(SQLUtils.fieldToBoolean(arr.get(i)), i, 0);
					}
					accountTypeCondition.tableModel.fireTableDataChanged();
					
					AmountCondition amountCondition = (AmountCondition)conditions[8];
					// Restored without running MinAmountVerifier, so the text is reparsed only
					// when accept runs.
					amountCondition.minAmountText.setText(settings.getString("minAmountText"));
					// When the key is absent, the first entry, patient liable, is selected.
					amountCondition.outstandingCombo.setSelectedIndex(settings.keyExists("outstandingCombo") ? settings.getInt("outstandingCombo") : 0);
					
					orderCheckbox.setSelected(settings.getBoolean("orderCheckbox"));
					showFullBillDetailsCheckBox.setSelected(settings.getBoolean("showFullBillDetailsCheckBox"));
					showFullPatientDetailsCheckBox.setSelected(settings.getBoolean("showFullPatientDetailsCheckBox"));
					companySummaryCheckbox.setSelected(settings.getBoolean("companySummaryCheckbox"));
					// When the key is absent, the practice-wide statement.showDiagCodes setting
					// decides, with a default of true.
					if (settings.keyExists("showDiagCodesCheckBox"))
						showDiagCodesCheckBox.setSelected(settings.getBoolean("showDiagCodesCheckBox"));
					else
						showDiagCodesCheckBox.setSelected(Practice.getInstance().getSettings().getBoolean("statement.showDiagCodes", true));
					printToPDFCheckbox.setSelected(settings.getBoolean("printToPDFCheckbox"));
				}
			}
			catch (CacheException e) {
				Application.showException(e);
				LogUtils.logException(e);
			}
		}
	}
	
	/**
	 * Stores each condition's action, the checkboxes, the sub-options of the aging, last-printed,
	 * account, status, type and amount conditions, then writes the details and settings records. A
	 * CacheException is shown and logged, not thrown.
	 */
	public void saveSettings(ReportSettingDetails details) {
		Settings settings = new Settings();
		settings.setInt("AgingCondition", conditions[0].getAction());
		settings.setInt("LastPrintedCondition", conditions[1].getAction());
		settings.setInt("AccountCondition", conditions[2].getAction());
		settings.setInt("AccountStatusCondition", conditions[3].getAction());
		settings.setInt("AccountTypeCondition", conditions[4].getAction());
		settings.setInt("PrivateCondition", conditions[5].getAction());
		settings.setInt("CompanyCondition", conditions[6].getAction());
		settings.setInt("OutstandingBillsCondition", conditions[7].getAction());
		settings.setInt("AmountCondition", conditions[8].getAction());
			
		settings.setBoolean("orderCheckbox", orderCheckbox.isSelected());
		settings.setBoolean("showFullBillDetailsCheckBox", showFullBillDetailsCheckBox.isSelected());
		settings.setBoolean("showFullPatientDetailsCheckBox", showFullPatientDetailsCheckBox.isSelected());
		settings.setBoolean("companySummaryCheckbox", companySummaryCheckbox.isSelected());
		settings.setBoolean("printToPDFCheckbox", printToPDFCheckbox.isSelected());
		settings.setBoolean("showDiagCodesCheckBox", showDiagCodesCheckBox.isSelected());
		
		AgingCondition ageCondition = (AgingCondition)conditions[0];
		settings.setInt("AgingConditionCombo", ageCondition.ageCombo.getSelectedIndex());

		
		LastPrintedCondition printCondition = (LastPrintedCondition)conditions[1];
		settings.setInt("LastPrintedConditionCombo", printCondition.printedCombo.getSelectedIndex());
		settings.setInt("LastPrintedConditionSpinner", printCondition.spinnerModel.getNumber().intValue());
		
		AccountCondition accountCondition = (AccountCondition)conditions[2];
		// The raw field text is stored, not the parsed bounds; refreshSettings reruns the verifier
		// to rebuild startAcc, endAcc and the name bounds.
		settings.setString("accStartField", accountCondition.accStartField.getText());
		settings.setString("accEndField", accountCondition.accEndField.getText());
		
		Account[] accounts = accountCondition.accountTableModel.getAccounts();
		String[] s = new String[accounts.length];
		for (int i = 0; i < accounts.length; i++) {
			s[i]  = SQLUtils.fieldToString(accounts[i].getNumber());
		}
		settings.setArray("accountIds", s);

		AccountStatusCondition accountStatusCondition = (AccountStatusCondition)conditions[3];
		String[] status = new String[accountStatusCondition.tableModel.getRowCount()];
		for (int i = 0; i < accountStatusCondition.tableModel.getRowCount(); i++) {
			// Each row's ticked flag is stored as a string in row order and read back with
			// SQLUtils.fieldToBoolean at the same row index.
			status[i] = SQLUtils.fieldToString(accountStatusCondition.tableModel.getValueAt(i, 0));
		}
		settings.setArray("states", status);
		
		AccountTypeCondition accountTypeCondition = (AccountTypeCondition)conditions[4];
		String[] type = new String[accountTypeCondition.tableModel.getRowCount()];
		for (int i = 0; i < accountTypeCondition.tableModel.getRowCount(); i++) {
			type[i] = SQLUtils.fieldToString(accountTypeCondition.tableModel.getValueAt(i, 0));
		}
		settings.setArray("accountTypes", type);
		
		AmountCondition amountCondition = (AmountCondition)conditions[8];
		settings.setString("minAmountText", amountCondition.minAmountText.getText());
		settings.setInt("outstandingCombo", amountCondition.outstandingCombo.getSelectedIndex());

		try {
			// The details record is written before the settings that belong to it, both over the
			// connection from CacheManager.
			new GaldaFenSettingDetailsRepository().write(CacheManager.getConnection(), details);
			new GaldaFenSettingsRepository().write(CacheManager.getConnection(), details, settings);
		}
		catch (CacheException e) {
			Application.showException(e);
			LogUtils.logException(e);
		}
	}

}
