/*
 * Screen step for outstanding accounts that builds an OutstandingAccountsPanel on demand and
 * offers two action groups: a forwarding button and a print-blank-final-notice action. The
 * forwarding button passes clicks to whichever action the panel currently publishes. It picks that
 * action up through the panel's action property or when the step is activated.
 */
package za.co.galdafen.account.ui;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;

import za.co.galdafen.oaf.ActionGroup;
import za.co.galdafen.oaf.Task;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.ui.AbstractUIStep;
import za.co.galdafen.utils.validation.ValidationException;

public class OutstandingAccountsStep extends AbstractUIStep {

	private OutstandingAccountsPanel ui;
	private ProcessRequestAction processRequest;
	private int defaultSelection;
	private boolean val;
	private PrintBlankFinalNoticeAction printBlankFinalNoticeAction;

	/**
	 * Forwards to the action currently offered by the panel.
	 */
	@SuppressWarnings("serial")
	private static class ProcessRequestAction extends AbstractAction {

		/**
		 * Null until the panel publishes an action; until then clicks do nothing and the button
		 * reads View All.
		 */
		private Action delegate;

		public ProcessRequestAction() {
			super("View All");
			putValue(MNEMONIC_KEY, KeyEvent.VK_P);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			if (delegate != null) {
				delegate.actionPerformed(e);
			}
		}

		public void setDelegate(Action delegate) {
			this.delegate = delegate;
			// The button label becomes the delegate's name, wrapped in centered HTML.
			putValue(NAME, "<html><body align=\"center\">" + delegate.getValue(NAME) + "</body></html>");
		}
	}

	public OutstandingAccountsStep(Task task, UIStep previous, int defaultSelection, boolean val) {
		super("Outstanding Accounts", task, previous);
		this.defaultSelection = defaultSelection;
		this.val = val;
		this.processRequest = new ProcessRequestAction();
		ActionGroup actionGroup = new ActionGroup();
		actionGroup.addAction(processRequest);
		addActionGroup(actionGroup);

		actionGroup = new ActionGroup();
		actionGroup.addAction(printBlankFinalNoticeAction = new PrintBlankFinalNoticeAction());
		addActionGroup(actionGroup);
	}

	/**
	 * Not processable
	 */
	public boolean accept() throws ValidationException, IOException {
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see za.co.galdafen.oaf.UIStep#getUI()
	 */
	@Override
	public JComponent getUI() {
		// The panel is created once, with the default selection and flag given to this step's
		// constructor.
		if (ui == null) {
			ui = new OutstandingAccountsPanel(this, defaultSelection, val);
		}
		ui.addPropertyChangeListener("action", new PropertyChangeListener() {

			public void propertyChange(PropertyChangeEvent evt) {
				processRequest.setDelegate((Action) evt.getNewValue());
			}
		});
		return ui;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see za.co.galdafen.oaf.UIStep#activate()
	 */
	@Override
	public void activate() {
		// Uses ui directly, so getUI must already have run. The forwarding button is then synced
		// with the panel's current action, if it has one.
		ui.activate();
		if(((OutstandingAccountsPanel)getUI()).getUIAction() != null){
			processRequest.setDelegate(((OutstandingAccountsPanel)getUI()).getUIAction()); 
		}
	}
}
