/*
 * Shows a menu of seven report choices, each added as its own one-action group. Choosing one
 * builds the matching sub-step, with the current task's title and this step as its parent, and
 * hands it to the main frame's setUiStep. The screen itself is a logo label, made on first request
 * and then reused. accept() always returns false.
 */
package za.co.galdafen.reporting;

import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;

import za.co.galdafen.oaf.ActionGroup;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.ui.AbstractUIStep;
import za.co.galdafen.ui.LogoLabel;

/**
 * The Reports menu of the main menu: the day, week, month and year end reports, the statistical
 * reports and the account and medical aid statement runs, each in its own group.
 */
public final class ReportsStep extends AbstractUIStep {

	private LogoLabel ui;

	public ReportsStep(String task, UIStep parent) {
		super("Reports", task, parent);
		addMenu("<html><body align=\"center\"><b><u>D</u>ay End</b><br>Reports</body></html>", 'D', 0);
		addMenu("<html><body align=\"center\"><b><u>W</u>eek End</b><br>Reports</body></html>", 'W', 1);
		addMenu("<html><body align=\"center\"><b><u>M</u>onth End</b><br>Reports</body></html>", 'M', 2);
		addMenu("<html><body align=\"center\"><b><u>Y</u>ear End</b><br>Reports</body></html>", 'Y', 3);
		addMenu("<html><body align=\"center\"><b><u>S</u>tatistical</b><br>Reports</body></html>", 'S', 4);
		addMenu("<html><body align=\"center\"><b><u>A</u>ccount</b><br>Statement Run</body></html>", 'A', 5);
		addMenu("<html><body align=\"center\"><b>M<u>e</u>dical Aid</b><br>Statement Run</body></html>", 'E', 6);
	}

	/**
	 * menu is final so the anonymous action can capture it. It must match a case in createStep: 0
	 * to 5 pick their own step, and any other number falls through to the medical aid statement
	 * run.
	 */
	private void addMenu(String name, char mnemonic, final int menu) {
		Action action = new AbstractAction(name) {
			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent e) {
				// A new sub-step is built on every click, so no state carries over from an earlier
				// visit.
				getMainFrame().setUiStep(createStep(menu));
			}
		};
		// The char is boxed as its code, so 'D' becomes 68, the same value as KeyEvent.VK_D. Only
		// upper-case letters line up with key codes this way.
		action.putValue(Action.MNEMONIC_KEY, Integer.valueOf(mnemonic));
		ActionGroup group = new ActionGroup();
		group.addAction(action);
		addActionGroup(group);
	}

	private UIStep createStep(int menu) {
		// The title is read when the menu is clicked, not when it is added.
		String task = getCurrentTask().getTitle();
		switch (menu) {
		case 0:
			return new DayEndReportsStep(task, this);
		case 1:
			return new WeekEndReportsStep(task, this);
		case 2:
			return new MonthEndReportsStep(task, this);
		case 3:
			return new YearEndReportsStep(task, this);
		case 4:
			return new StatisticalReportsStep(task, this);
		case 5:
			return new AccountStatementRunStep(task, this);
		default:
			return new MedAidStatementRunStep(task, this);
		}
	}

	public JComponent getUI() {
		// Made lazily and kept, so repeated calls return the same component.
		if (ui == null) {
			ui = new LogoLabel("mesdim.gif");
		}
		return ui;
	}

	/**
	 * This step only offers navigation.
	 */
	public boolean accept() throws IOException {
		return false;
	}
}
