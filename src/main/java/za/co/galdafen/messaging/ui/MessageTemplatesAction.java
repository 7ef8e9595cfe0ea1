/*
 * Action labelled "Message Templates" that switches the application to a new
 * MaintainMessageTemplatesStep, passing the current step to its constructor.
 */
package za.co.galdafen.messaging.ui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import za.co.galdafen.oaf.Application;

public class MessageTemplatesAction extends AbstractAction {

	public MessageTemplatesAction() {
		putValue(NAME, "Message Templates");
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		
		
		Application.getInstance().setUiStep(new MaintainMessageTemplatesStep(Application.getInstance().getCurrentStep()));
	}

}
