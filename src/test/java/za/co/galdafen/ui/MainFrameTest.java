package za.co.galdafen.ui;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import javax.swing.JComponent;

import org.junit.Test;

import za.co.galdafen.oaf.AbstractUIStep;
import za.co.galdafen.oaf.Application;

/**
 * Checks that when MainFrame is asked to switch to a step whose preValidate refuses entry, the
 * current step is not deactivated. A minimal test step counts its deactivate calls and answers
 * preValidate with a fixed flag.
 */
public class MainFrameTest {

	/**
	 * A step with no UI that records how often the frame deactivates it.
	 */
	private static class Step extends AbstractUIStep {
		private final boolean enterable;
		/**
		 * Read by the test; 0 means the frame never left this step.
		 */
		int deactivated;

		Step(String title, boolean enterable) {
			super(null, title, null);
			this.enterable = enterable;
		}

		public boolean preValidate() {
			return enterable;
		}

		public void activate() {
		}

		public void deactivate() {
			deactivated++;
		}

		public JComponent getUI() {
			return null;
		}
	}

	/** A step that refuses entry leaves the current step current and still active. */
	@Test
	public void refusedStepLeavesCurrentStepActive() throws Exception {
		// setInstance is reached by reflection with access checks turned off, so the application
		// instance is current before the frame is built.
		Method instance = Application.class.getDeclaredMethod("setInstance", Application.class);
		instance.setAccessible(true);
		instance.invoke(null, GaldaFen.getInstance());
		MainFrame frame = new MainFrame();
		try {
			Step current = new Step("Current", true);
			frame.setUiStep(current);
			// preValidate returns false here, so the switch is refused.
			frame.setUiStep(new Step("Refused", false));
			assertEquals(0, current.deactivated);
		}
		finally {
			// Disposed in finally so the frame is released even when the assertion fails.
			frame.dispose();
		}
	}
}
