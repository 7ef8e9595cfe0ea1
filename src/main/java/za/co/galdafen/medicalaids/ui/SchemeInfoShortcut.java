/*
 * When performed, this action shows the option given at construction in a plain modal message
 * dialog over the main frame, using a FullOptionInfoPanel. If that option is null, it reports an
 * error instead.
 */
package za.co.galdafen.medicalaids.ui;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JOptionPane;

import za.co.galdafen.medicalaids.Option;
import za.co.galdafen.oaf.UIShortcut;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.utils.Copyright;

@Copyright("2007 Sample Vendor Co. All rights reserved")
public class SchemeInfoShortcut extends UIShortcut {

	private Option medicalAidOption;
	
	public SchemeInfoShortcut(Option medicalAidOption) {
		this.medicalAidOption = medicalAidOption;
        // The action name carries bold markup around the words Scheme Information.
        this.putValue(Action.NAME, "View <b>Scheme Information</b>");
	}

	@Override
	public String getActionKey() {
		return "Scheme.ShowInfo";
	}

	@Override
	protected UIStep getUIStep() {
		return null;
	}

	public void actionPerformed(ActionEvent ev) {
		 if (this.medicalAidOption != null) {
			 // A fresh panel is built on each invocation, so nothing carries over between dialogs.
			 FullOptionInfoPanel  schemeInfo = new FullOptionInfoPanel();
		     schemeInfo.setOption(this.medicalAidOption);
	            JOptionPane.showMessageDialog(GaldaFen.getMainFrame(), schemeInfo, "Scheme Details",
	                    JOptionPane.PLAIN_MESSAGE);
	       } else {
            GaldaFen.showError("No Scheme selected");
	       }
	}
	
}
