/*
 * Clicks both grouping buttons on a new panel and checks that the settings it reports group by
 * doctor first, in the order the panel shows. A recursive helper finds a button anywhere in the
 * component tree by its exact text.
 */
package za.co.galdafen.reporting;

import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;

import javax.swing.AbstractButton;

import org.junit.Test;

import za.co.galdafen.reports.common.AgeAnalysisSettings;

public class PatientAgeAnalysisPanelTest {

	@Test
	public void bothGroupingsOnAFreshPanelGroupByDoctorFirstAsShown() {
		PatientAgeAnalysisPanel panel = new PatientAgeAnalysisPanel();
		panel.setSubReportPanel(new SubReportPanel());
		button(panel, "<html>by Doctor</html>").doClick();
		button(panel, "<html>by Status</html>").doClick();

		AgeAnalysisSettings settings = new AgeAnalysisSettings();
		panel.getAgeAnalysisSettings(settings);
		// Both groupings are now on; the order shown puts doctor ahead of status.
		assertTrue(settings.isGroupByDoctorFirst());
	}

	/**
	 * Depth-first search that returns the first match, or null if there is none. A null makes the
	 * caller's doClick throw.
	 */
	private static AbstractButton button(Container parent, String text) {
		for (Component c : parent.getComponents()) {
			// The text must match exactly, including the html tags.
			if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())) {
				return (AbstractButton) c;
			}
			AbstractButton found = c instanceof Container ? button((Container) c, text) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
