/*
 * Makes Swing's option-pane button row layout public, defaulting to equal button widths and a
 * padding of 3.
 */
package za.co.galdafen.oaf.layout;

import javax.swing.plaf.basic.BasicOptionPaneUI;

public class ButtonAreaLayout extends BasicOptionPaneUI.ButtonAreaLayout
	{
	public ButtonAreaLayout()
		{
		this(true, 3);
		}

	public ButtonAreaLayout(boolean syncAllWidths, int padding)
		{
		super(syncAllWidths, padding);
		}
	}
