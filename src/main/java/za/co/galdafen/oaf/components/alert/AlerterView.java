/*
 * Sets the title and positions a pop-up container against a parent.
 */
package za.co.galdafen.oaf.components.alert;

import javax.swing.JComponent;

interface AlerterView {
	void setTitle(String title);

	void layout(JComponent parent);
}
