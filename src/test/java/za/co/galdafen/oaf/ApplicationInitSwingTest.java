/*
 * Each test calls initSwing on an anonymous Application that has no startup step, then inspects
 * the global UIManager. remember and restore bracket every test, so the look and feel installed
 * here does not leak into other tests in the same JVM.
 */
package za.co.galdafen.oaf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;
import javax.swing.table.JTableHeader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import za.co.galdafen.plaf.MesButtonUI;
import za.co.galdafen.plaf.MesComboBoxUI;
import za.co.galdafen.plaf.MesLabelUI;
import za.co.galdafen.plaf.MesLookAndFeel;
import za.co.galdafen.plaf.MesTableHeaderUI;

/**
 * The application's Swing start-up installs the look and feel, whose colours and delegates the
 * framework's components rely on.
 */
public class ApplicationInitSwingTest {
	/**
	 * UIManager state is global to the JVM, so the look and feel that was active before the test
	 * is kept here.
	 */
	private LookAndFeel previous;

	@Before
	public void remember() {
		previous = UIManager.getLookAndFeel();
	}

	@After
	public void restore() throws Exception {
		UIManager.setLookAndFeel(previous);
	}

	@Test
	public void initSwingInstallsTheLookAndFeel() {
		// The subclass is needed only to supply getStartupStep. It returns null because only
		// initSwing is run.
		new Application("test") {
			@Override
			protected UIStep getStartupStep() {
				return null;
			}
		}.initSwing();

		assertTrue(UIManager.getLookAndFeel() instanceof MesLookAndFeel);
		// The key is passed as the assertion message, so a failure names the missing colour.
		for (String key : new String[] { "primary", "secondary", "tertiary", "primaryText", "secondaryText",
				"background", "focus" })
			assertNotNull(key, UIManager.getColor(key));
		assertNotNull(UIManager.getFont("boldFont"));
		// A new component takes its UI delegate from the installed look and feel, so these classes
		// show which look and feel is in use.
		assertEquals(MesButtonUI.class, new JButton().getUI().getClass());
		assertEquals(MesLabelUI.class, new JLabel().getUI().getClass());
		assertEquals(MesComboBoxUI.class, new JComboBox().getUI().getClass());
		assertEquals(MesTableHeaderUI.class, new JTableHeader().getUI().getClass());
	}

	/** The alert panels fade the look and feel's close icon, which they take as an image (AlerterPanel). */
	@Test
	public void closeIconIsAnImage() {
		new Application("test") {
			@Override
			protected UIStep getStartupStep() {
				return null;
			}
		}.initSwing();

		// The width check makes sure the icon holds a real image and not an empty one.
		assertTrue(UIManager.getIcon("InternalFrame.closeIcon") instanceof ImageIcon);
		assertTrue(UIManager.getIcon("InternalFrame.closeIcon").getIconWidth() > 0);
	}
}
