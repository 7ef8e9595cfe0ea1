/*
 * Lets the user set the conditions of a medical aid statement run, shows each condition in an
 * AccountStatementRunPanel editor inside a scroll pane, and turns them into a
 * MedAidStatementQuery. The conditions array fixes the order, and the index-based getters and the
 * settings code depend on it. Settings go to the GaldaFen repositories over the cache connection.
 * They are keyed by each condition's simple class name plus a few named values, and
 * refreshSettings reads back the same keys that saveSettings writes.
 */
package za.co.galdafen.reporting;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import za.co.galdafen.account.Account;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.medicalaids.Scheme;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.components.text.UppercaseDocument;
import za.co.galdafen.oaf.layout.VerticalLayout;
import za.co.galdafen.plaf.MesBorders;
import za.co.galdafen.reports.common.ReportSettingDetails;
import za.co.galdafen.reports.common.Settings;
import za.co.galdafen.ui.FieldLabel;
import za.co.galdafen.utils.SQLUtils;
import za.co.galdafen.utils.logging.LogUtils;

/**
 * The conditions of a medical aid statement run, in the order the run summary reads them: 0 the
 * aging, 1 the scheme and account range, 2 the account status, 3 the outstanding bills and 4 the
 * unsupported medical aids. The aging, status and outstanding bills conditions are those of the
 * account statement run.
 */
class MedAidStatementRunPanel extends JPanel {

	/**
	 * Keeps the accounts from (scheme, account) to (scheme, account), ordered by scheme name and
	 * then account number. A blank bound leaves that end open; a scheme without an account number
	 * takes in all of that scheme's accounts.
	 */
	static final class SchemeAccountCondition extends AbstractQueryCondition {

		/**
		 * The editor is built lazily on the first call. setAction then re-applies the current
		 * action, so the new fields start enabled or disabled to match it.
		 */
		public JComponent getEditor() {
			if (editor == null) {
				editor = new JPanel(new BorderLayout(2, 2));
				panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));
				panel.add(new FieldLabel("From Scheme"));
				panel.add(fromSchemeField = textField(15));
				panel.add(new FieldLabel("Account"));
				panel.add(fromAccountField = textField(8));
				panel.add(new FieldLabel("To Scheme"));
				panel.add(toSchemeField = textField(15));
				panel.add(new FieldLabel("Account"));
				panel.add(toAccountField = textField(8));
				editor.add(panel, BorderLayout.CENTER);
				setAction(action);
			}
			return editor;
		}

		private static JTextField textField(int columns) {
			JTextField field = new JTextField(columns);
			field.setDocument(new UppercaseDocument());
			return field;
		}

		/**
		 * getEditor runs first so that panel exists. Only the labels and fields inside it are
		 * toggled, not the outer editor panel.
		 */
		private void enableEditor(boolean enabled) {
			getEditor();
			for (Component c : panel.getComponents())
				c.setEnabled(enabled);
		}

		/**
		 * This condition yields no SQL filter; the range is tested per account in accept.
		 */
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
		 * Ignore lets every account through. Include keeps the accounts inside the range, and any
		 * other action keeps those outside it. getEditor makes sure the fields exist even if
		 * accept runs before the editor was shown.
		 */
		public boolean accept(Scheme scheme, Account account) {
			if (action == ACTION_IGNORE)
				return true;
			getEditor();
			boolean inRange = inRange(scheme.getName(), account.getNumber(), fromSchemeField.getText(),
					fromAccountField.getText(), toSchemeField.getText(), toAccountField.getText());
			return action == ACTION_INCLUDE ? inRange : !inRange;
		}

		/**
		 * Scheme names are trimmed and upper-cased, then compared lexically; a null name becomes
		 * empty and so fails any non-blank from-scheme. An account bound applies only when the
		 * name equals that bound's scheme. Example, with from ACME 100 and to BETA blank: ACME 50
		 * fails, ACME 150 passes, any BETA account passes, and BRAVO fails because it sorts after
		 * BETA.
		 */
		static boolean inRange(String schemeName, long accountNo, String fromScheme, String fromAccount,
				String toScheme, String toAccount) {
			String name = schemeName == null ? "" : schemeName.trim().toUpperCase();
			if (!isBlank(fromScheme)) {
				int c = name.compareTo(fromScheme.trim().toUpperCase());
				if (c < 0 || (c == 0 && !isBlank(fromAccount) && accountNo < SQLUtils.fieldToLong(fromAccount.trim())))
					return false;
			}
			if (!isBlank(toScheme)) {
				int c = name.compareTo(toScheme.trim().toUpperCase());
				if (c > 0 || (c == 0 && !isBlank(toAccount) && accountNo > SQLUtils.fieldToLong(toAccount.trim())))
					return false;
			}
			return true;
		}

		private static boolean isBlank(String s) {
			return s == null || s.trim().length() == 0;
		}

		public String getDataString() {
			return null;
		}

		/**
		 * Starts at ignore, so an untouched range keeps every account.
		 */
		private int action = ACTION_IGNORE;
		private JPanel editor;
		private JPanel panel;
		/**
		 * These fields are package-private so that saveSettings and refreshSettings in the outer
		 * panel can read and restore the four bounds.
		 */
		JTextField fromSchemeField;
		JTextField fromAccountField;
		JTextField toSchemeField;
		JTextField toAccountField;
	}

	/**
	 * Only a switch: the run itself keeps the claims of unsupported medical aids when it is on.
	 */
	static final class UnsupportedClaimsCondition implements QueryCondition {

		/**
		 * Built lazily like the range editor. setAction calls getEditor so that the label exists
		 * before its enabled state is set.
		 */
		public JComponent getEditor() {
			if (editor == null) {
				editor = new JPanel(new BorderLayout(2, 2));
				label = new FieldLabel("Unsupported Medical Aids");
				editor.add(label);
			}
			return editor;
		}

		public String getSQLFilter(String where) {
			return null;
		}

		public void setAction(int action) {
			this.action = action;
			getEditor();
			label.setEnabled(action != ACTION_IGNORE);
		}

		public int getAction() {
			return action;
		}

		public int[] getAvailableActions() {
			return availableActions;
		}

		/**
		 * Accepts every account. The switch takes effect only through the outer panel's
		 * getOnlyUnsupportedClaims.
		 */
		public boolean accept(Scheme scheme, Account account) {
			return true;
		}

		public String getDataString() {
			return null;
		}

		private int action = ACTION_IGNORE;
		private JPanel editor;
		private FieldLabel label;
		/**
		 * Only ignore and include are offered, so the switch is either off or on.
		 */
		private static final int[] availableActions = { ACTION_IGNORE, ACTION_INCLUDE };
	}

	private JScrollPane optionsScroll = null;
	private JPanel optionsPanel;

	/**
	 * The order matters: index 0 is cast to the aging condition, 1 to the scheme range, 2 to the
	 * status condition, 3 is read as outstanding bills and 4 as unsupported medical aids.
	 */
	private QueryCondition[] conditions = { new AccountStatementRunPanel.AgingCondition(),
			new SchemeAccountCondition(),
			new AccountStatementRunPanel.AccountStatusCondition(),
			new AccountStatementRunPanel.OutstandingBillsCondition(),
			new UnsupportedClaimsCondition() };

	public MedAidStatementRunPanel() {
		super();
		setLayout(new BorderLayout(3, 3));
		add(getOptionsScroll(), BorderLayout.CENTER);
	}

	/**
	 * The 100 by 100 preferred size stops the pane from asking for the full height of the options.
	 * The unit increment of 25 makes each scroll step larger.
	 */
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

	private JPanel getOptionsPanel() {
		if (optionsPanel == null) {
			optionsPanel = new JPanel();
			optionsPanel.setLayout(new VerticalLayout(0));
			// There is one ConditionEditor per condition, in array order, followed by an empty
			// label. refreshSettings finds the editors again by their type among these children,
			// so it skips the label.
			for (int i = 0; i < conditions.length; i++)
				optionsPanel.add(new AccountStatementRunPanel.ConditionEditor(conditions[i]));
			optionsPanel.add(new JLabel());
		}
		return optionsPanel;
	}

	/**
	 * Every condition is added, including those left at ignore.
	 */
	public MedAidStatementQuery getQuery() {
		MedAidStatementQuery query = new MedAidStatementQuery();
		for (int i = 0; i < conditions.length; i++)
			query.addCondition(conditions[i]);
		return query;
	}

	/**
	 * True only when the outstanding bills condition at index 3 is set to include.
	 */
	public boolean getOutstandingBills() {
		return conditions[3].getAction() == QueryCondition.ACTION_INCLUDE;
	}

	public boolean getOnlyUnsupportedClaims() {
		return conditions[4].getAction() == QueryCondition.ACTION_INCLUDE;
	}

	/**
	 * Null details, or no stored settings, leave the editors as they are. optionsPanel is read
	 * directly here, which works because the constructor always builds it.
	 */
	public void refreshSettings(ReportSettingDetails details) {
		if (details == null)
			return;
		try {
			Settings settings = new GaldaFenSettingsRepository().getSettings(CacheManager.getConnection(), details);
			if (settings == null)
				return;
			for (Component c : optionsPanel.getComponents()) {
				if (c instanceof AccountStatementRunPanel.ConditionEditor) {
					AccountStatementRunPanel.ConditionEditor ce = (AccountStatementRunPanel.ConditionEditor) c;
					// The action stored under the condition's simple class name is applied as the
					// index of the editor's action combo.
					ce.actionCombo.setSelectedIndex(settings.getInt(ce.condition.getClass().getSimpleName()));
				}
			}

			((AccountStatementRunPanel.AgingCondition) conditions[0]).ageCombo.setSelectedIndex(settings.getInt("AgingConditionCombo"));

			SchemeAccountCondition range = (SchemeAccountCondition) conditions[1];
			range.fromSchemeField.setText(settings.getString("fromScheme"));
			range.fromAccountField.setText(settings.getString("fromAccount"));
			range.toSchemeField.setText(settings.getString("toScheme"));
			range.toAccountField.setText(settings.getString("toAccount"));

			AccountStatementRunPanel.AccountStatusCondition status = (AccountStatementRunPanel.AccountStatusCondition) conditions[2];
			// Row i of the status table gets the i-th stored value as a boolean in column 0. One
			// fireTableDataChanged then refreshes the table after all rows are set.
			ArrayList<?> arr = settings.getArrayList("states");
			for (int i = 0; i < arr.size(); i++)
				status.tableModel.setValueAt(SQLUtils.fieldToBoolean(arr.get(i)), i, 0);
			status.tableModel.fireTableDataChanged();
		}
		catch (CacheException e) {
			Application.showException(e);
			LogUtils.logException(e);
		}
	}

	/**
	 * Collects each condition's action, the aging combo index, the four range bounds and the
	 * status column. The status values are stored as strings and turned back into booleans by
	 * refreshSettings.
	 */
	public void saveSettings(ReportSettingDetails details) {
		Settings settings = new Settings();
		for (int i = 0; i < conditions.length; i++)
			settings.setInt(conditions[i].getClass().getSimpleName(), conditions[i].getAction());

		settings.setInt("AgingConditionCombo", ((AccountStatementRunPanel.AgingCondition) conditions[0]).ageCombo.getSelectedIndex());

		SchemeAccountCondition range = (SchemeAccountCondition) conditions[1];
		settings.setString("fromScheme", range.fromSchemeField.getText());
		settings.setString("fromAccount", range.fromAccountField.getText());
		settings.setString("toScheme", range.toSchemeField.getText());
		settings.setString("toAccount", range.toAccountField.getText());

		AccountStatementRunPanel.AccountStatusCondition status = (AccountStatementRunPanel.AccountStatusCondition) conditions[2];
		String[] states = new String[status.tableModel.getRowCount()];
		for (int i = 0; i < states.length; i++)
			states[i] = SQLUtils.fieldToString(status.tableModel.getValueAt(i, 0));
		settings.setArray("states", states);

		try {
			// The details are written first and then the settings under them. A cache error in
			// either write is shown to the user and logged, not thrown.
			new GaldaFenSettingDetailsRepository().write(CacheManager.getConnection(), details);
			new GaldaFenSettingsRepository().write(CacheManager.getConnection(), details, settings);
		}
		catch (CacheException e) {
			Application.showException(e);
			LogUtils.logException(e);
		}
	}
}
