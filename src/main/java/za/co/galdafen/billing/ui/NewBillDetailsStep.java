/*
 * Runs the bill-details step of a billing task. It shows a BillDetailsPanel and lets the user open
 * sub-steps for materials, procedures, medicines and anaesthetics, each with this step as parent.
 * On acceptance it commits the panel, then writeBill saves the bill, its ledger transactions and
 * plugin triggers in one database transaction. It then either creates a MedicalAidClaim or marks
 * the bill claimed, and runs commit-bill actions. addActions picks whether acceptance goes through
 * accept() or through SubmitBillAction. activate and deactivate swap the application's current
 * node and a key dispatcher, so they are paired.
 */
package za.co.galdafen.billing.ui;

import com.jgoodies.validation.ValidationResult;

import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JOptionPane;

import org.java.plugin.PluginManager;
import org.java.plugin.registry.Extension;
import org.java.plugin.registry.ExtensionPoint;

import za.co.galdafen.account.Account;
import za.co.galdafen.account.ui.AccountNotesAction;
import za.co.galdafen.anaesthetic.ui.BillAnaestheticsStep;
import za.co.galdafen.billing.Bill;
import za.co.galdafen.billing.BillItem;
import za.co.galdafen.billing.Macro;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.claims.MedicalAidClaim;
import za.co.galdafen.claims.ui.MedicalAidClaimSender;
import za.co.galdafen.data.Allocation;
import za.co.galdafen.data.Transaction;
import za.co.galdafen.data.Trigger;
import za.co.galdafen.dispensing.ui.BillMedicinesStep;
import za.co.galdafen.dispensing.ui.LabelPrinter;
import za.co.galdafen.medicalaids.Option;
import za.co.galdafen.notifications.AwaitingPaymentNotification;
import za.co.galdafen.notifications.NotificationController;
import za.co.galdafen.oaf.ActionGroup;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.Task;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.oaf.actions.AcceptStepAction;
import za.co.galdafen.oaf.actions.DiscardStepAction;
import za.co.galdafen.oaf.usecase.InteractionNode;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.practice.User;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.Parameters;
import za.co.galdafen.ui.Strings;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.galdafen.utils.validation.ValidationException;

@SuppressWarnings("deprecation")
public class NewBillDetailsStep extends BillUIStep {

	/**
	 * Application node that was current when this step was first activated. The step works under
	 * its "bill" child, and deactivate makes this node current again.
	 */
	private InteractionNode prevNode=null;
	/**
	 * Created lazily by getUI. accept, validate and activate use this field directly, so they
	 * depend on the panel already existing.
	 */
	protected BillDetailsPanel ui;

	/**
	 * Set by each sub-step action just before it switches steps. When it is non-null, activate
	 * puts nav-bar focus back on that action instead of activating the panel.
	 */
	private Action lastAction;

	/**
	 * Actions registered through addCommitAction. acceptDone runs them in order, before any
	 * plugin-supplied commit actions.
	 */
	private List<Action> commitActions=new ArrayList<Action>();

	/**
	 * Both flags are passed to the BillDetailsPanel constructor when getUI builds the panel. Only
	 * the longer constructors change them from true.
	 */
	private boolean linkMacro=true;
	private boolean createDefaultConsultation=true;

	public NewBillDetailsStep(Task task, UIStep ancestor, Bill bill) {
		super(Strings.getString("BillDetails"), task, null, ancestor, bill); //$NON-NLS-1$
		addTools(bill);
	}

	/**
	 * @param name
	 * @param task
	 * @param parentStep
	 * @param bill
	 * @param linkMacro whether a macro template is linked to the bill
	 */
	public NewBillDetailsStep(String name, Task task,
			UIStep parentStep, Bill bill, boolean linkMacro) {
		super(name, task, null, parentStep, bill);
		this.linkMacro=linkMacro;
		addTools(bill);
	}

	/**
	 * @param name
	 * @param task
	 * @param parentStep
	 * @param bill
	 * @param linkMacro whether a macro template is linked to the bill
	 * @param createDefaultConsultation
	 */
	public NewBillDetailsStep(String name, Task task,
			UIStep parentStep, Bill bill, boolean linkMacro, boolean createDefaultConsultation) {
		super(name, task, null, parentStep, bill);
		this.linkMacro=linkMacro;
		this.createDefaultConsultation=createDefaultConsultation;
		addTools(bill);
	}

	/**
	 * @param bill
	 */
	private void addTools(Bill bill) {
		// Tools are added only when the "Cutdown" parameter is absent or starts with "false", so a
		// value such as "true" leaves the step without them. recordMacroAction and playMacroAction
		// are not declared in this class.
		if(Parameters.getString("Cutdown")==null || Parameters.getString("Cutdown").startsWith("false")){
			addTool(recordMacroAction=new RecordMacroAction(Macro.TYPE_All));
			addTool(playMacroAction=new PlayMacroAction());
			addTool(new AccountNotesAction(bill.getAccount()));
			addTool(new BillCommentsAction(bill));
		}
	}

	/**
	 * @return the ui
	 */
	@Override
	public JComponent getUI() {
		// Built once; every later call returns the same panel, so edits persist across sub-steps.
		if (ui == null){
			ui = new BillDetailsPanel(bill, linkMacro, createDefaultConsultation);
		}
		return ui;
	}

	/**
	 * @throws ValidationException
	 * @see za.co.galdafen.oaf.UIStep#accept()
	 */
	@Override
	public boolean accept() throws ValidationException {
		MedicalAidClaim claim;

		// If the panel rejects its changes, nothing is written and the step stays open.
		if (ui.commitChanges()) {
			if(writeBill()){
				// The bill and its transactions are already committed by writeBill at this point,
				// so returning false here leaves them saved.
				if (!ui.writeAdditionalBillFields())
					return false;
				claim = null;
				// Private, company and insurance-medical bills get no claim. writeBill has just
				// set the status to unclaimed, so a successful write is followed by a move to
				// claimed.
				if (bill.getMedicalAidOption().isPrivate()
						|| bill.getMedicalAidOption().isCompany()|| bill.getMedicalAidOption().isInsuranceMedical()) {
					if(bill.getStatus()==Bill.STATUS_UNCLAIMED){
						bill.setStatus(Bill.STATUS_CLAIMED);
						try {
							// Uses CacheManager.getConnection(), not the connection writeBill
							// opened and closed. A failure is shown and acceptance carries on.
							bill.updateStatus(CacheManager.getConnection());
						} catch (CacheException e) {
							GaldaFen.showException(e);
						}
					}
				} else {

					boolean uploadClaim;
					// Three cases: submission disabled means no claim; a contribution of zero or
					// less asks the user; anything else creates a claim. For example, a
					// contribution of 0.00 with "No" chosen leaves uploadClaim false, and the bill
					// is marked claimed below.
					if (Practice.getInstance().isClaimSubmissionDisabled())
						uploadClaim = false;
					else if (bill.getTotalMedAidContribution() <= 0.) {
						String msg = "The Medical Aid Contribution for this Bill has been calculated as 0.00\n"
								+ "Do you want to send the Claim anyway?";
						uploadClaim = (GaldaFen.showConfirmation(msg,
								"Confirm Submit") == JOptionPane.YES_OPTION);
					} else
						uploadClaim = true;

					if (uploadClaim) {
						// On this path the claim is only written, never sent. A bill that cannot
						// be submitted still gets a stored claim with the recipient-not-supported
						// status.
						claim = new MedicalAidClaim(bill);
						claim.setAmount(bill.getTotalMedAidContribution());

						if(!bill.canSubmit()){
							claim.setStatus(MedicalAidClaim.STATUS_RECIPIENT_NOT_SUPPORTED);
						}

						try {
							claim.write(CacheManager.getConnection());
						} catch (IOException e2) {
							// A failed claim write is shown, but printing and the remaining steps
							// still run.
							GaldaFen.showException(e2);
						}
					}else {
						if(bill.getStatus()==Bill.STATUS_UNCLAIMED){
							bill.setStatus(Bill.STATUS_CLAIMED);
							try {
								bill.updateStatus(CacheManager.getConnection());
							} catch (CacheException e) {
								GaldaFen.showException(e);
							}
						}
					}

				}

				// claim is null for private, company and insurance-medical bills, and when the
				// upload was declined or disabled.
				printBillDocuments(claim);
				//only create the reminder if the bill amount is greater than R1.00
				if (bill.getTotalPatientDue() > 1 && Practice.getInstance().createPaymentNotifications())
					firePaymentNotification();
				// Commit actions run after printing and before control returns to the parent step.
				acceptDone();
				GaldaFen.getMainFrame().setUiStep(getParentStep());
				return true;
			}
		}
		return false;
	}


	/**
	 * Registers an action to run after a bill is committed. It receives an ActionEvent whose
	 * source is the bill.
	 */
	public void addCommitAction(Action action) {
		commitActions.add(action);
	}

	/**
	 * @param claim
	 */
	private void printBillDocuments(MedicalAidClaim claim) {
		// The dialog runs before printing so the user can choose the documents. Medicine labels
		// print only when the practice's dispensing-label setting is on.
		BillPrinting billPrinting = new BillPrinting(bill);
		billPrinting.showPrintDocumentDialog();
		billPrinting.printDocuments(claim);
		if(Practice.getInstance().isDispensingPrintLabels()){
			LabelPrinter.printLabels(bill, true);
		}
	}

	@SuppressWarnings("unused")
	protected void acceptDone() {
		// Without a plugin manager this returns at once, so even actions registered through
		// addCommitAction do not run.
		PluginManager manager = GaldaFen.getInstance().getPluginManager();
		if (manager == null)
			return;
		ArrayList<Action> actions=new ArrayList<Action>();
		actions.addAll(commitActions);
		// Each connected extension that has a "class" parameter is instantiated through its own
		// plugin's class loader, using the no-argument constructor. A loading failure is shown and
		// that extension is skipped.
		ExtensionPoint point = manager.getRegistry().getExtensionPoint(
				"za.co.galdafen.plugin.core", "commitBillAction");
		for (Iterator<Extension> iter = point.getConnectedExtensions()
				.iterator(); iter.hasNext();) {
			Extension extension = iter.next();
			Action action=null;
			try {
				Extension.Parameter param = extension
				.getParameter("class");
				if (param != null){
					ClassLoader pluginClassLoader = manager
							.getPluginClassLoader(extension
									.getDeclaringPluginDescriptor());
					Class commitBillActionClass = pluginClassLoader.loadClass(param
							.valueAsString());
					action = (Action) commitBillActionClass.newInstance();
				}
			} catch (Exception e) {
				GaldaFen.showException(e);
			}
			if (action != null)
				actions.add(action);
		}
		if(actions.size()>0){
			// The same event, whose source is the bill and whose command is "commitBill", goes to
			// every action. An exception from one action is shown and the remaining actions still
			// run.
			ActionEvent e = new ActionEvent(bill, ActionEvent.ACTION_PERFORMED, "commitBill");
			for(Action a:actions){
				try{
					a.actionPerformed(e);
				}catch (Exception ex) {
					Application.showThrowable(getUI(), ex.getMessage(), ex);
				}
			}

		}

	}

	@SuppressWarnings("unused")
	private void firePaymentNotification() {
		// Gated by the same "Cutdown" rule as addTools. The notification is written before it is
		// broadcast, so a write IOException means no broadcast.
		if(Parameters.getString("Cutdown")==null || Parameters.getString("Cutdown").startsWith("false")){
			AwaitingPaymentNotification paymentNotification = new AwaitingPaymentNotification(bill);
			try {
				paymentNotification.write();
				NotificationController.getInstance().fireNewNotification(paymentNotification);
			} catch (IOException e) {
				GaldaFen.showException(e);
			}
		}


	}

	@Override
	public boolean preValidate() {
		// Clearing the Option cache makes medical-aid options load afresh. A default venue is
		// filled in only when the bill has none. getUI creates the panel if needed before it is
		// refreshed. Always returns true.
		DefaultVenueProvider patientEventProvider = new DefaultVenueProvider();
		Option.clearCache();
		if(bill!=null){
			if(bill.getVenue()==null)
				bill.setVenue(patientEventProvider.getDefaultVenue());
			((BillDetailsPanel) getUI()).refresh();
		}
		return true;
	}

	@Override
	public void activate() {
		// Does nothing until getUI has created the panel; the later getUI call then just returns
		// it.
		if (ui == null)
			return;
		getUI();
		// prevNode is captured only once, so every activation, including those after a sub-step
		// returns, works under the same parent node.
		if(prevNode==null)
			prevNode=Application.getInstance().getCurrentNode();
		Application.getInstance().setCurrentNode(prevNode.getNode("bill")); //$NON-NLS-1$
		Application.getInstance().getCurrentNode().put("showAllergies", null); //$NON-NLS-1$
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(keyDispatch);
		// After returning from a sub-step, focus goes back to the action that opened it. On first
		// entry the patient is published in the node and the panel is activated.
		if(lastAction!=null){
			getMainFrame().getNavBar().requestFocusOnAction(lastAction);
		}
		else{
			Application.getInstance().getCurrentNode().put("patient",bill.getPatient()); //$NON-NLS-1$
			ui.activate();
		}
	}

	@Override
	public void deactivate() {
		// Removes the dispatcher added in activate and restores the node that was current before
		// this step.
		super.deactivate();
		KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(keyDispatch);
		Application.getInstance().setCurrentNode(prevNode);
	}

	/**
	 * Used instead of the plain accept action when the bill can be submitted electronically.
	 * Unlike accept(), it validates first and can send the claim. It prints and returns to the
	 * parent only when no claim is sent.
	 */
	private class SubmitBillAction extends AcceptStepAction {
		public SubmitBillAction() {
			super(NewBillDetailsStep.this);
			putValue(NAME, Strings.getString("NewBillDetailsStep.SubmitBill")); //$NON-NLS-1$
			putValue(MNEMONIC_KEY, KeyEvent.VK_S);
		}

		/**
		 * @param actionEvent
		 * @see za.co.galdafen.oaf.actions.AcceptStepAction#actionPerformed(java.awt.event.ActionEvent)
		 */
		@Override
		public void actionPerformed(ActionEvent actionEvent) {

			MedicalAidClaim claim;
			ValidationResult result;
			
			//check if the bill has any claimable items
			if(bill.getClaimableItems().size() == 0){
				// A bill without claimable items falls back to the inherited AcceptStepAction
				// handling.
				super.actionPerformed(actionEvent);
				return;
			}

			// Results are shown in every case, but only errors stop the action, before anything is
			// committed.
			result = validate();
			showResult(result);
			if (result != null && result.hasErrors())
				return;

			if (ui.commitChanges()) {
				if(writeBill()){
					if (!ui.writeAdditionalBillFields())
						return;	

					boolean uploadClaim;

					// Only submittable bills trigger the zero-contribution prompt. Others keep
					// uploadClaim true until the check below clears it.
					if (bill.canSubmit() && bill.getTotalMedAidContribution() <= 0.) {
						String msg = "The Medical Aid Contribution for this Bill has been calculated as 0.00\n"
								+ "Do you want to send the Claim anyway?";
						uploadClaim = (GaldaFen.showConfirmation(msg,
								"Confirm Submit") == JOptionPane.YES_OPTION);
					} else
						uploadClaim = true;

					claim = null;
					if (uploadClaim) {
						claim = new MedicalAidClaim(bill);
						claim.setAmount(bill.getTotalMedAidContribution());
						if(!bill.canSubmit()){
							claim.setStatus(MedicalAidClaim.STATUS_RECIPIENT_NOT_SUPPORTED);
							// The claim is still written with this status but is not sent, so the
							// bill takes the claimed path.
							uploadClaim = false;
						}

						try {
							claim.write(CacheManager.getConnection());
						} catch (IOException e2) {
							GaldaFen.showException(e2);
							// A failed write also cancels sending.
							uploadClaim = false;
						}
					}

					if (uploadClaim)
						MedicalAidClaimSender.sendClaim(claim);
					else {
						// Unlike accept(), the status is set to claimed without first checking for
						// unclaimed. claim may be null here if the user declined the
						// zero-contribution prompt.
						bill.setStatus(Bill.STATUS_CLAIMED);
						try {
							bill.updateStatus(CacheManager.getConnection());
						} catch (CacheException e) {
							GaldaFen.showException(e);
						}
						printBillDocuments(claim);
						GaldaFen.getMainFrame().setUiStep(getParentStep());

					}
					//only create the reminder if the bill amount is greater than R1.00
					if (bill.getTotalPatientDue(true) > 1 && Practice.getInstance().createPaymentNotifications())
						firePaymentNotification();

					// Runs on both the send and the no-send paths.
					acceptDone();
				}
			}
		}

	}



	@SuppressWarnings("resource")
	private boolean writeBill() {
		ArrayList<Trigger> triggers = getTriggers();
		Connection connection = null;


		// Totals are recalculated first, because createTransactions reads them.
		bill.calculateTotals();

		try {

			connection = CacheManager.createConnection();
			connection.setAutoCommit(false);
			// A referring doctor is kept only when it has a non-empty MP number; otherwise it is
			// removed from the bill. Its write() takes no connection, so it is not part of this
			// transaction.
			if(bill.getReferringDoctor() != null && bill.getReferringDoctor().getMpNumber() != null && bill.getReferringDoctor().getMpNumber().length() > 0){
				bill.getReferringDoctor().write();
			}else{
				bill.setReferringDoctor(null);
			}
			bill.write(connection);
			// Every successful write leaves the bill unclaimed; the callers then move it on.
			bill.setStatus(Bill.STATUS_UNCLAIMED);
			bill.updateStatus(connection);
			createTransactions(connection);
			// tell each trigger about the insert
			for (Trigger trigger : triggers) {
				// Triggers receive CacheManager.getConnection(), not the transaction's connection.
				trigger.beforeCommit(bill, Trigger.Action.INSERT, CacheManager.getConnection());
			}
			connection.commit();
			// tell each trigger that we committed
			for (Trigger trigger : triggers) {
				trigger.afterCommit(bill, Trigger.Action.INSERT, CacheManager.getConnection());
			}
		} catch (Exception e) {
			GaldaFen.showException(e);
			return false;
		}
		finally {
			// After a commit the rollback has nothing left to undo; after a failure it discards
			// the partial writes. Auto-commit is restored before closing, and errors here are only
			// logged.
			if (connection != null) {
				try {
					connection.rollback();
					connection.clearWarnings();
					connection.setAutoCommit(true);
				} catch (Exception e) {
					LogUtils.logException(e);
				}
				try {
					connection.close();
				} catch (SQLException e) {
					LogUtils.logException(e);
				}
				connection = null;
			}

		}
		return true;
	}

	/**
	 * Builds fresh trigger instances on every call from the "billing.trigger.bill" extension
	 * point. Load failures are only logged and that trigger is skipped.
	 */
	private static ArrayList<Trigger> getTriggers() {
		ArrayList<Trigger> triggers = new ArrayList<Trigger>();
		PluginManager manager = GaldaFen.getInstance().getPluginManager();
		ExtensionPoint point = manager.getRegistry().getExtensionPoint(
				"za.co.galdafen.plugin.core", "billing.trigger.bill");
		for (Iterator<Extension> iter = point.getConnectedExtensions()
				.iterator(); iter.hasNext();) {
			Extension extension = iter.next();
			try {
				Extension.Parameter param = extension
				.getParameter("class");
				if (param != null) {
					ClassLoader loader = manager
					.getPluginClassLoader(extension
							.getDeclaringPluginDescriptor());
					Class<?> triggerClass = loader.loadClass(param
							.valueAsString());
					triggers.add ((Trigger) triggerClass.newInstance());
				}
			} catch (Exception e) {
				LogUtils.logException(e);
			}
		}
		return triggers;
	}

	/**
	 * @param connection
	 * @throws ValidationException
	 * @throws IOException
	 */
	private void createTransactions(Connection connection)
	throws ValidationException, IOException {
		// Books the bill as one transaction allocated over its items, plus a write-off transaction
		// when there are medical-aid discounts.
		Account account = bill.getAccount();

		/**************************************************
		 *       Bill Transaction
		 **************************************************/
		Transaction billTransaction = bill.getBillTransaction();
		// An existing bill transaction is reused after its allocations are removed under the
		// current user's id, so re-saving does not allocate twice.
		if(billTransaction==null){
			billTransaction = new Transaction(account);
			billTransaction.setType(Transaction.TYPE_BILL);
			billTransaction.setSubType(Transaction.BILL);
		}
		else{
			// remove any existing allocations on the bill transaction
			// before we update it
			billTransaction.deallocate(connection, User.getCurrentUser().getId());
		}

		billTransaction.setAmount(bill.getTotalPrice());
		billTransaction.setVat(Utils.getVAT(bill.getTotalPrice(), 3));

		// The medical-aid side covers both discount and contribution. For example, a discount of
		// 50 and a contribution of 300 give 350.
		double medAidAllocation = bill.getTotalMedAidDiscount() + bill.getTotalMedAidContribution();
		billTransaction.setMedicalAidAmount(medAidAllocation);
		billTransaction.setPatientAmount(bill.getTotalPatientDue());

		billTransaction.setDate(new Date());
		billTransaction.write(connection);

		List allBillItems = bill.getAllBillItems();
		Iterator iter = allBillItems.iterator();
		while (iter.hasNext()) {
			BillItem billItem = (BillItem) iter.next();
			// Each item is allocated its amount, the practice VAT on it, contribution plus
			// discount as medical aid, and its patient due.
			billTransaction.allocateToBillItem(
					connection,
					billItem ,
					billItem.getAmount() ,
					Practice.getInstance().getVat(billItem.getAmount()),
					billItem.getMedicalAidContribution() + billItem.getDiscount(),
					billItem.getPatientDue(),

					Allocation.AllocationRefType.TYPE_BILL);
		}

		/**************************************************
		 *       Discount Transaction
		 **************************************************/
		// discounts reduce the amount that we are billing
		double discountAllocation = bill.getTotalMedAidDiscount();
		// A write-off is created only for a positive total discount. Its negative amounts reduce
		// what is billed, and all of it is put on the medical-aid side.
		if (discountAllocation > 0) {
			Transaction discountTransaction = new Transaction(account);
			discountTransaction.setType(Transaction.TYPE_WRITEOFF);
			discountTransaction.setSubType(Transaction.WRITEOFF_MEDICAL_AID_DISCOUNT);
			discountTransaction.setAmount(-discountAllocation);

			discountTransaction.setDate(new Date());
			discountTransaction.setVat(-Utils.getVAT(discountAllocation, 3));

			// Bill with Medical Aid first
			discountTransaction.setMedicalAidAmount(-discountAllocation);
			discountTransaction.write(connection);

			// All discounts will be allocated to bill items at this level,
			// so that we can report on items discounted easily later
			iter = allBillItems.iterator();
			while (iter.hasNext()) {
				BillItem billItem = (BillItem) iter.next();
				double itemDiscount = billItem.getDiscount();
				if (itemDiscount > 0) {

					// All discounts that reach here must first take out any
					// medical aid contribution with them and then the patient
					// due. There will be no patient due involved.
					double itemMedAidDisc = Math.min(itemDiscount,
							itemDiscount + billItem.getMedicalAidContribution());
					discountTransaction.allocateToBillItem(connection,
							billItem, // bill item
							-itemDiscount, // amount
							Practice.getInstance().getVat(-itemDiscount), // vat
							-itemMedAidDisc, // medical aid
							-(itemDiscount - itemMedAidDisc),
							Allocation.AllocationRefType.TYPE_TRANSACTION );
				}
			}
		}
	}


	/**
	 * Opens a sub-step and records itself in lastAction first, so activate refocuses this action
	 * on return. The four sibling actions below follow the same pattern.
	 */
	protected class BillMaterialsAction extends AbstractAction {

		public BillMaterialsAction() {
			super(Strings.getString("NewBillDetailsStep.MaterialsUsed")); //$NON-NLS-1$
			putValue(MNEMONIC_KEY, KeyEvent.VK_T);
		}

		/**
		 * @param e
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			UIStep materialsStep = createMaterialsStep();
			lastAction=this;
			GaldaFen.getMainFrame().setUiStep(materialsStep);
		}

		/**
		 * @return
		 */
		private UIStep createMaterialsStep() {
			return new BillMaterialsStep(task, NewBillDetailsStep.this, bill);
		}
	}

	protected class BillProceduresAction extends AbstractAction {

		public BillProceduresAction() {
			super(Strings.getString("NewBillDetailsStep.ProceduresPerformed")); //$NON-NLS-1$
			putValue(MNEMONIC_KEY, KeyEvent.VK_O);
		}

		/**
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			UIStep uiStep = new BillProceduresStep(task, NewBillDetailsStep.this, bill);
			lastAction=this;
			GaldaFen.getMainFrame().setUiStep(uiStep);
		}
	}


	protected class BillAnaestheticsAction extends AbstractAction {

		public BillAnaestheticsAction() {
			super(Strings.getString("AnaestheticProcedure")); //$NON-NLS-1$
			putValue(MNEMONIC_KEY, KeyEvent.VK_E);
		}

		/**
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			UIStep uiStep = new BillAnaestheticsStep(task, NewBillDetailsStep.this, bill);
			lastAction=this;
			GaldaFen.getMainFrame().setUiStep(uiStep);
		}
	}


	protected class BillChronicMedicinesAction extends AbstractAction {

		public BillChronicMedicinesAction() {
			super(Strings.getString("ScriptDispenseChronicMedicines")); //$NON-NLS-1$
			putValue(MNEMONIC_KEY, KeyEvent.VK_C);
		}

		/**
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			UIStep materialsStep = new BillMedicinesStep(task, NewBillDetailsStep.this, bill, 1);
			lastAction=this;
			GaldaFen.getMainFrame().setUiStep(materialsStep);
		}
	}

	protected class BillAcuteMedicinesAction extends AbstractAction {

		public BillAcuteMedicinesAction() {
			super(Strings.getString("ScriptDispenseAcuteMedicines")); //$NON-NLS-1$
			putValue(MNEMONIC_KEY, KeyEvent.VK_M);
		}

		/**
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			UIStep materialsStep = new BillMedicinesStep(task, NewBillDetailsStep.this, bill, 0);
			lastAction=this;
			GaldaFen.getMainFrame().setUiStep(materialsStep);
		}
	}

	/**
	 * @see za.co.galdafen.oaf.UIStep#addActions()
	 */
	@Override
	protected void addActions() {
		// Materials, procedures and both medicine actions are always offered. Anaesthetics appears
		// only when the practice type has a non-empty anaesthetic modifier code.
		ActionGroup mainActionGroup = new ActionGroup();
		mainActionGroup.addAction(new BillMaterialsAction());
		mainActionGroup.addAction(new BillProceduresAction());
		mainActionGroup.addAction(new BillAcuteMedicinesAction());
		mainActionGroup.addAction(new BillChronicMedicinesAction());
		String anaestheticModifierCode = Practice.getInstance().getType().getAnaestheticModifierCode();
		if ((anaestheticModifierCode != null)
				&& (anaestheticModifierCode.length() > 0)) {
			mainActionGroup.addAction(new BillAnaestheticsAction());
		}
		addActionGroup(mainActionGroup);


		ActionGroup actionGroup = new ActionGroup();
		// Plain accept is used in batch mode, for bills that cannot be submitted, or when
		// submission is disabled; otherwise SubmitBillAction is used. Discard is always offered.
		if (Practice.getInstance().isInBatchMode()
				|| (!bill.canSubmit()) || Practice.getInstance().isClaimSubmissionDisabled())
			actionGroup.addAction(new AcceptStepAction(this));
		else
			actionGroup.addAction(new SubmitBillAction());
		actionGroup.addAction(new DiscardStepAction(this));
		addActionGroup(actionGroup);
	}

	@Override
	protected void refreshUI() {
		// Before getUI has run there is no panel, so there is nothing to refresh.
		if (ui != null)
			ui.refresh();
	}

	@Override
	public ValidationResult validate() {
		// Requires the panel to exist; validation is delegated to its model.
		return ui.validateModel();
	}

}
