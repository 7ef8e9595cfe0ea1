/*
 * Base for billing screens: it holds the bill being edited and supplies the actions those screens
 * share, all of which read and change that one bill. Macro playback runs through the static apply
 * method, which turns selected macro items into procedure, anaesthetic and modifier entries,
 * opening dialogs for durations and modifier parameters, before Macro.applyMacro merges them into
 * the bill. The script actions load a patient's earlier chronic or acute bills and let the user
 * pick one. They then copy diagnoses into empty slots and add the chosen medicines that the
 * current script lacks; the repeat actions also carry repeat counts forward. After a script action
 * or a played macro changes the bill, the subclass's refreshUI runs and checkStock then warns
 * about items whose stock on hand is below the billed quantity.
 */
package za.co.galdafen.billing.ui;

import com.jgoodies.validation.ValidationResult;

import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.KeyStroke;

import za.co.galdafen.anaesthetic.AnaestheticBillItem;
import za.co.galdafen.anaesthetic.AnaestheticModifierFactory;
import za.co.galdafen.anaesthetic.AnaestheticProcedure;
import za.co.galdafen.anaesthetic.AssistantAnaesthetic;
import za.co.galdafen.billing.Bill;
import za.co.galdafen.billing.Macro;
import za.co.galdafen.billing.MacroItem;
import za.co.galdafen.billing.MaterialBillItem;
import za.co.galdafen.billing.Modifier;
import za.co.galdafen.billing.ModifierBillItem;
import za.co.galdafen.billing.ProcedureBillItem;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.data.Medicine;
import za.co.galdafen.data.Procedure;
import za.co.galdafen.data.Strings;
import za.co.galdafen.dispensing.AcuteScriptBillItem;
import za.co.galdafen.dispensing.ChronicScriptBillItem;
import za.co.galdafen.dispensing.Script;
import za.co.galdafen.dispensing.ScriptItem;
import za.co.galdafen.dispensing.ui.PreviousAcuteScriptDialog;
import za.co.galdafen.dispensing.ui.PreviousScriptDialog;
import za.co.galdafen.medicalaids.PlaceOfService;
import za.co.galdafen.oaf.ActionGroup;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.Task;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.patient.ui.PatientBillHistoryStep;
import za.co.galdafen.patient.ui.PatientNotesStep;
import za.co.galdafen.patient.ui.PatientUIShortcut;
import za.co.galdafen.practice.User;
import za.co.galdafen.reminders.ui.RecordReminderShortcut;
import za.co.galdafen.stock.StockItem;
import za.co.galdafen.ui.AbstractUIStep;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.Parameters;
import za.co.galdafen.ui.UIShortcut;
import za.co.galdafen.utils.SQLUtils;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.galdafen.utils.validation.EntityValidationSupport;

/**
 * <p>Description:Abstract UI step class for all billing steps.<br></p>
 */
public abstract class BillUIStep extends AbstractUIStep
{
	/**
	 * The bill every action in this step reads and changes; the macro, script and stock code all
	 * work on this one instance.
	 */
	protected Bill bill;
	/**
	 * Null unless a subclass assigns it; keyDispatch ignores F7 while it is null.
	 */
	protected RecordMacroAction recordMacroAction;
	/**
	 * Null unless a subclass assigns it; keyDispatch ignores F8 while it is null.
	 */
	protected PlayMacroAction playMacroAction;
	/**
	 * Built on the first call to getShortcuts and reused after that.
	 */
	private PatientUIShortcut[] shortcuts;

	public BillUIStep(String id, Task task, UIStep stepBack, Bill _bill)
	{
		// Delegates with no next step.
		this(id, task, stepBack, null, _bill);
	}

	public BillUIStep(String id, Task task, UIStep stepBack, UIStep nextStep, Bill _bill)
	{
		super(id, task, stepBack, nextStep);
		bill = _bill;
		// addActions runs inside this constructor, so a subclass override runs before the
		// subclass's own field initializers and constructor body; it can rely on bill, which is
		// set just above.
		addActions();
		ActionGroup group = new ActionGroup();
		// The history action is left out only when the "Cutdown" parameter is present and does not
		// start with "false": "true" hides it, while an absent value or "false" keeps it. The
		// notes action is added in every case.
		if ((Parameters.getString("Cutdown") == null) || Parameters.getString("Cutdown").startsWith("false")) group.addAction(getPatientHistoryAction());
		group.addAction(getPatientNotesAction());
		addActionGroup(group);
	}

	/**
	 * Creates the notes action on first use and returns the same instance afterwards.
	 */
	private PatientNotesAction getPatientNotesAction()
	{
		if (patientNotesAction == null)
		{
			patientNotesAction = new PatientNotesAction();
		}

		return patientNotesAction;
	}

	/**
	 * Created on first use; the no-argument constructor passes a null patient, so the bill's
	 * patient is set on it straight after creation.
	 */
	private ViewPatientHistoryAction getPatientHistoryAction()
	{
		if (viewPatientHistoryAction == null)
		{
			viewPatientHistoryAction = new ViewPatientHistoryAction();
			viewPatientHistoryAction.setPatient(bill.getPatient());
		}

		return viewPatientHistoryAction;
	}

	private ViewPatientHistoryAction viewPatientHistoryAction;

	private PatientNotesAction patientNotesAction;

	/**
	 * Hook for subclasses to add their own actions; called from the constructor before the shared
	 * patient group is added.
	 */
	protected abstract void addActions();

	/**
	 * Handles F7 and F8 as record and play shortcuts, but only while the main frame has focus.
	 * Consuming the event and returning true stops further dispatch, while returning false lets
	 * the key travel on as normal.
	 */
	protected KeyEventDispatcher keyDispatch = new KeyEventDispatcher()
	{
		public boolean dispatchKeyEvent(KeyEvent e)
		{
			KeyboardFocusManager focusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
			// Keys pressed in dialogs or other windows pass through untouched.
			if (focusManager.getFocusedWindow() != getMainFrame()) return false;

			//	 Only plain key presses without modifier keys are handled.
			if ((e.getID() == KeyEvent.KEY_PRESSED) && (e.getModifiers() == 0))
			{
				// F7 records a macro when recordMacroAction exists; otherwise control falls
				// through to return false.
				if (e.getKeyCode() == KeyEvent.VK_F7)
				{
					if (recordMacroAction != null)
					{
						recordMacroAction.actionPerformed(new ActionEvent(this, e.getID(), null));
						e.consume();
						return true;
					}
				}
				else if (e.getKeyCode() == KeyEvent.VK_F8)
				{
					if (playMacroAction != null)
					{
						playMacroAction.actionPerformed(new ActionEvent(this, e.getID(), null));
						e.consume();
						return true;
					}
				}

			}
			return false;
		}
	};

	/**
	 * Plays the macro linked to a bill item description and item type. Returns true only when the
	 * user ends up with a macro that has items, does not cancel, and selects at least one item;
	 * every other path, including a cache failure, returns false.
	 */
	public static boolean applyLinkedMacro(Bill _bill, String linkDescription, MacroItem.Type itemType)
	{
		try
		{
			Macro[] linkedMacros = Macro.getMacrosByLink(linkDescription, itemType);
			Macro macro = null;
			if (linkedMacros.length > 0)
			{

				// A single linked macro is used directly; with several, the user chooses, and a
				// null selection ends the call.
				macro = linkedMacros[0];
				if (linkedMacros.length > 1)
				{
					ChooseLinkedMacroDialog playMacroDialog = new ChooseLinkedMacroDialog(linkedMacros);
					playMacroDialog.setVisible(true);
					macro = playMacroDialog.getSelection();
				}

				if (macro != null)
				{
					// A macro with no items is skipped without showing a dialog.
					if (macro.getItemCount() > 0)
					{
						PlayLinkedMacroDialog playMacroDialog = new PlayLinkedMacroDialog(macro, _bill);
						playMacroDialog.setVisible(true);
						if (!playMacroDialog.isCancelled())
						{
							MacroItem[] items = playMacroDialog.getSelectedMacroItems();
							if ((items != null) && (items.length > 0))
							{
								// Shared between apply and applyMacro: apply collects
								// plain-procedure modifiers grouped by sibling id here, and
								// applyMacro then places them on the bill.
								HashMap modifierGroupMap = new HashMap(3);
								ProcedureBillItem[] newItems = apply(_bill, items, linkDescription, itemType, macro, playMacroDialog.overWrite, modifierGroupMap);
								Macro.applyMacro(_bill, newItems, playMacroDialog.overWrite, linkDescription, itemType, modifierGroupMap);

								return true;
							}
						}
					}
				}
			}
		}
		catch (CacheException e)
		{
			// Lookup failures are logged and shown, and the method falls through to return false.
			LogUtils.logException(e);
			Application.showException(e);
		}

		return false;
	}

	/**
	 * Turns macro items into bill items in order. Plain and anaesthetic procedures are created and
	 * collected for the return value, except an anaesthetic procedure that matches the linked
	 * description. Modifiers attach to whichever kind of procedure came last, tracked in ap as 'P'
	 * or 'A'. Returns null as soon as the user cancels any dialog it opens, dropping the items
	 * built so far.
	 */
	private static ProcedureBillItem[] apply(Bill _bill, MacroItem[] items, String linkDescription, MacroItem.Type itemType, Macro macro,
		boolean overWrite, HashMap modifierGroupMap)
	{
		ArrayList newItems = new ArrayList();
		ProcedureBillItem procedureItem = null;
		AnaestheticBillItem anaestheticItem = null;
		// Starts as 'P', so a modifier that comes before any procedure is treated as a
		// plain-procedure modifier.
		char ap = 'P';
		for (int i = 0; i < items.length; i++)
		{
			MacroItem item = items[i];
			if (item.getType() == MacroItem.Type.PROCEDURE)
			{
				// Only plain procedures remap the price list. A default rate of "CPT4" becomes
				// "F_RVU" when the place of service is HOSPITAL and "NF_RVU" otherwise, and any
				// other rate is used unchanged; for example, CPT4 outside hospital gives NF_RVU.
				String priceList = _bill.getDefaultChargeRate();
				if (priceList.equals("CPT4"))
				{
					if (_bill.getPlaceOfService().equals(PlaceOfService.HOSPITAL))
						priceList = "F_RVU";
					else
						priceList = "NF_RVU";
				}

				Procedure p = Procedure.getProcedure(item.getCode(), _bill.getProcedureSourceList(), priceList, _bill.getDateOfService(),
					_bill.getPlaceOfService(), _bill.getProcedureUnitList());

				procedureItem = new ProcedureBillItem(_bill);
				procedureItem.setProcedure(p);
				procedureItem.setDescription(item.getDescription());
				procedureItem.setQuantity(item.getQuantity());
				// Resets ap so that following modifiers group with this procedure.
				ap = 'P';

				newItems.add(procedureItem);
			}

			// This if is separate from the one above, so a PROCEDURE item also reaches the else
			// branch below and, not being a modifier, is passed to Macro.applyItemToBill as well.
			if (item.getType() == MacroItem.Type.ANAESTHETIC_PROCEDURE)
			{
				// Anaesthetic procedures take the bill's default charge rate without the CPT4
				// remapping, and the lookup also receives the bill.
				AnaestheticProcedure p = AnaestheticProcedure.getAnaestheticProcedure(item.getCode(), _bill.getProcedureSourceList(),
					_bill.getDefaultChargeRate(), _bill.getDateOfService(), _bill.getPlaceOfService(), _bill.getProcedureUnitList(), _bill);

				ap = 'A';
				anaestheticItem = new AnaestheticBillItem(_bill);
				// Errors while setting the procedure, description or quantity are shown, and the
				// item is still used below.
				try
				{
					anaestheticItem.setProcedure(p);
					anaestheticItem.setDescription(item.getDescription());
					anaestheticItem.setQuantity(item.getQuantity());
				}
				catch (Exception e)
				{
					Application.showException(e);
				}

				// Example: a macro linked to anaesthetic code X that itself contains X leaves X
				// out of the returned items, yet X still gets its duration dialog and still takes
				// the modifiers that follow it.
				boolean add = !((itemType == MacroItem.Type.ANAESTHETIC_PROCEDURE) && linkDescription.equals(item.getCode()));
				// the anaesthetic procedure the macro is linked to is not added again
				if (add)
				{
					newItems.add(anaestheticItem);
				}

				// Every anaesthetic item, including one that was not re-added, asks for its
				// duration; cancelling abandons the whole apply.
				ProcedureDurationDialog dialog = new ProcedureDurationDialog(anaestheticItem);
				dialog.setVisible(true);
				if (dialog.isCancelled()) return null;
			}
			else
			{
				if (item.getType() == MacroItem.Type.MODIFIER)
				{
					if (ap == 'A') // Modifiers following an anaesthetic procedure are applied to that procedure directly
					{
						// Copies the anaesthetic item's current price modifiers; only the
						// assistant modifier path below uses this list.
						ArrayList modifiersToAdd = new ArrayList();
						ModifierBillItem[] priceModifiers = anaestheticItem.getPriceModifiers();
						for (int j = 0; j < priceModifiers.length; j++)
						{
							modifiersToAdd.add(priceModifiers[j]);
						}

						anaestheticItem.getBillableModifiers();

						Modifier modifier = null;
						try
						{
							// Anaesthetic modifiers come from AnaestheticModifierFactory rather
							// than Modifier.getModifier. A lookup failure is shown and leaves
							// modifier null, so nothing is applied for this item.
							modifier = AnaestheticModifierFactory.getModifier(_bill.getMedicalAidOption(), _bill.getDateOfService(), item.getCode(),
								_bill.getProcedureSourceList());
						}
						catch (CacheException e1)
						{
							Application.showException(e1);
						}
						ProcedureBillItem[] modifiableItems = new ProcedureBillItem[] { anaestheticItem };
						Modifier.ParameterMap parameters = null;

						if (modifier != null)
						{
							// Third-party, duration and body-mass-index modifiers need user input
							// from ApplyModifierDialog; all others get an empty parameter map.
							if (modifier.isThirdPartyModifier() || modifier.hasDuration() || modifier.isBodyMassIndex())
							{
								ApplyModifierDialog dialog = new ApplyModifierDialog(modifier, _bill, modifiableItems);
								dialog.setVisible(true);
								if (dialog.cancelled()) return null;
								parameters = dialog.getParameters();
							}

							if (parameters == null)
							{
								parameters = new Modifier.ParameterMap();
							}

							// Modifier code "0029" is applied through the assistant modifier,
							// which receives the copied price modifiers, and every other code
							// applies itself. Both paths use the bill's nextSiblingId and then
							// advance it, so each applied modifier gets its own id.
							if (modifier.getCode().equals("0029"))
							{
								try
								{
									AssistantAnaesthetic aa = (AssistantAnaesthetic) AnaestheticModifierFactory.getAssistantModifier(_bill.getDateOfService(),
										_bill.getProcedureSourceList());

									aa.setModifiersToAdd(modifiersToAdd);
									aa.apply(_bill.nextSiblingId++, new ProcedureBillItem[] { anaestheticItem }, parameters);
								}
								catch (CacheException e)
								{
									GaldaFen.showException(e);
								}
							}
							else
							{
								modifier.apply(_bill.nextSiblingId++, modifiableItems, parameters);
							}
						}

					}
					else
					{
						// Plain-procedure modifiers are not applied here but collected by sibling
						// id. The first item with a given id creates the group and looks up the
						// modifier using ap; later items with the same id only add the latest
						// procedureItem to that group.
						Bill.ModifierGroup modifierGroup = (Bill.ModifierGroup) modifierGroupMap.get(item.getSiblingId());
						if (modifierGroup == null)
						{
							modifierGroup = new Bill.ModifierGroup();
							try
							{
								modifierGroup.modifier = Modifier.getModifier(_bill.getMedicalAidOption(), _bill.getDateOfService(), item.getCode(),
									_bill.getProcedureSourceList(), ap);
							}
							catch (CacheException e)
							{
								Application.showException(e);
							}
							modifierGroup.siblingId = item.getSiblingId();
							modifierGroup.procedureItems.add(procedureItem);

							ProcedureBillItem[] modifiableItems = new ProcedureBillItem[modifierGroup.procedureItems.size()];
							modifierGroup.procedureItems.toArray(modifiableItems);
							Modifier modifier = modifierGroup.modifier;

							// The group holds just one procedure at this point, so the dialog
							// opens when the modifier requires parameters. Its parameter map is
							// stored on the group for Macro.applyMacro, and cancelling returns
							// null.
							if (modifier != null && (modifiableItems.length > 1 || modifier.requiresParameters()))
							{
								ApplyModifierDialog dialog = new ApplyModifierDialog(modifier, _bill, modifiableItems);
								dialog.setVisible(true);
								if (dialog.cancelled()) return null;
								modifierGroup.parameterMap = dialog.getParameters();
							}
						}
						else
						{
							modifierGroup.procedureItems.add(procedureItem);
						}
						// An existing group is stored back under its own key, and a new group is
						// stored for the first time.
						modifierGroupMap.put(item.getSiblingId(), modifierGroup);
					}

				}
				else
				{
					// Every remaining item type, including plain procedures and nested macro
					// entries, goes to Macro.applyItemToBill along with the macro and the
					// overwrite flag.
					Modifier.ParameterMap parameters = null;
					ProcedureBillItem[] modifiableItems = null;
					Modifier modifier = null;
					if (item.getType() == MacroItem.Type.MODIFIER)
					{
						try
						{
							modifier = Modifier.getModifier(_bill.getMedicalAidOption(), _bill.getDateOfService(), item.getCode(),
								_bill.getProcedureSourceList(), 'P');
							if (modifier != null)
							{
								modifiableItems = modifier.getModifiableItems(_bill);
							}

							boolean itemChosen = false;
							if (modifiableItems != null && modifiableItems.length > 1)
							{
								itemChosen = true;
							}
							else if (modifier.isThirdPartyModifier() || modifier.hasDuration() || modifier.isBodyMassIndex())
							{
								itemChosen = true;
							}

							if (itemChosen)
							{
								ApplyModifierDialog dialog = new ApplyModifierDialog(modifier, _bill, modifiableItems);
								dialog.setVisible(true);
								modifiableItems = dialog.getSelection();
								parameters = dialog.getParameters();
							}
						}
						catch (CacheException e)
						{
							Application.showException(e);
						}
					}
					Macro.applyItemToBill(_bill, item, macro, overWrite, modifier, modifiableItems, parameters);

				}
			}

		}

		// Only plain and anaesthetic procedures are returned; modifiers either travel in
		// modifierGroupMap or were already applied directly.
		ProcedureBillItem[] newProcedureItems = new ProcedureBillItem[newItems.size()];
		newItems.toArray(newProcedureItems);
		return newProcedureItems;
	}

	/**
	 * Returns null here; subclasses may override it.
	 */
	protected MacroItem.Type getMacroItemType()
	{
		return null;
	}

	/**
	 * Saves the current bill's items as a new macro. The macro type given to the constructor is
	 * kept in the action's "Type" value and read back on each use.
	 */
	protected final class RecordMacroAction extends AbstractAction
	{
		public RecordMacroAction(int macroType)
		{
			this.putValue(Action.NAME, "Record Macro");
			this.putValue("Type", macroType);
			this.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_R);
			this.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_R, InputEvent.CTRL_DOWN_MASK));
			URL iconURL = GaldaFen.getResource("images/rec.png");
			if (iconURL != null)
			{
				this.putValue(Action.SMALL_ICON, new ImageIcon(iconURL));
			}
		}

		/**
		 * Starts from a macro built from the bill and lets the user edit it in RecordMacroDialog.
		 * The macro is written only when the dialog was not cancelled; a write failure is shown
		 * and nothing else changes.
		 */
		public void actionPerformed(ActionEvent actionEvent)
		{
			Macro macro = Macro.createNewMacroFromBill(bill);
			int macroType = SQLUtils.fieldToInt(getValue("Type"));

			RecordMacroDialog pmd = new RecordMacroDialog(macro, macroType);
			pmd.setVisible(true);
			if (!pmd.isCancelled)
			{
				Macro newMacro = pmd.getMacro();

				try
				{
					newMacro.write();
				}
				catch (CacheException e)
				{
					Application.showException(e);
				}
			}

		}
	}

	/**
	 * Plays a macro chosen by the user onto bill.
	 */
	protected final class PlayMacroAction extends AbstractAction
	{
		public PlayMacroAction()
		{
			this.putValue(Action.NAME, "Play Macro");
			this.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_P);
			this.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_P, InputEvent.CTRL_DOWN_MASK));
			URL iconURL = GaldaFen.getResource("images/play.png");
			if (iconURL != null)
			{
				this.putValue(Action.SMALL_ICON, new ImageIcon(iconURL));
			}
		}

		/**
		 * Applies the selected items first, then plays the macro behind each MACRO-type item,
		 * looked up by the item's description, through its own dialog while reusing the same
		 * modifierGroupMap. After a non-cancelled dialog the bill is recalculated and the view and
		 * stock warnings are refreshed, even when no item was selected.
		 */
		public void actionPerformed(ActionEvent actionEvent)
		{
			PlayMacroDialog playMacroDialog = new PlayMacroDialog(bill);
			playMacroDialog.setVisible(true);
			if (!playMacroDialog.isCancelled())
			{
				MacroItem[] items = playMacroDialog.getSelectedMacroItems();
				if (items != null && items.length > 0)
				{
					HashMap modifierGroupMap = new HashMap(3);
					// There is no link description and the type is UNKNOWN, so apply never skips
					// an anaesthetic item as the linked one.
					ProcedureBillItem[] newItems = apply(bill, items, null, MacroItem.Type.UNKNOWN, playMacroDialog.getMacro(), playMacroDialog.overWrite,
						modifierGroupMap);
					Macro.applyMacro(bill, newItems, playMacroDialog.overWrite, null, MacroItem.Type.UNKNOWN, modifierGroupMap);
					for (int i = 0; i < items.length; i++)
					{
						MacroItem macroItem = items[i];
						if (macroItem.getType() == MacroItem.Type.MACRO)
						{
							try
							{
								// A cache failure for one nested macro is logged and shown, and
								// the loop goes on with the next item.
								Macro macro = Macro.getMacro(macroItem.getDescription());
								PlayLinkedMacroDialog linkedMacroDialog = new PlayLinkedMacroDialog(macro, bill);
								linkedMacroDialog.setVisible(true);
								if (!linkedMacroDialog.isCancelled())
								{
									MacroItem[] linkedItems = linkedMacroDialog.getSelectedMacroItems();
									if (linkedItems != null && linkedItems.length > 0)
									{
										newItems = apply(bill, linkedItems, null, MacroItem.Type.UNKNOWN, macro, playMacroDialog.overWrite, modifierGroupMap);
										Macro.applyMacro(bill, newItems, playMacroDialog.overWrite, null, MacroItem.Type.UNKNOWN, modifierGroupMap);
									}
								}

							}
							catch (CacheException ex)
							{
								LogUtils.logException(ex);
								GaldaFen.showException(ex);
							}
						}
					}

				}

				bill.recalculate();
				refreshUI();
				checkStock();
			}
		}
	}

	/**
	 * Shortcut that opens the notes step for the bill's patient.
	 */
	private final class PatientNotesAction extends PatientUIShortcut
	{
		public PatientNotesAction()
		{
			super(BillUIStep.this, bill.getPatient());
			this.putValue(Action.NAME, "<html><body align=\"center\"><u>V</u>iew / Add<br><b>Patient Notes</b></body></html>");
			this.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_V);
		}

		@Override
		public String getActionKey()
		{
			// Key under which this action is identified; the history action uses
			// "Patient.ViewHistory".
			return "Patient.ViewNotes";
		}

		/**
		 * Returns null after showing the error when the step cannot be created.
		 */
		protected UIStep getUIStep()
		{
			PatientNotesStep step = null;
			try
			{
				step = PatientNotesStep.create(task, BillUIStep.this, bill.getPatient());
			}
			catch (CacheException exc)
			{
				GaldaFen.showException(exc);
			}

			return step;
		}
	}

	/**
	 * Shortcut that opens the bill history; getUIStep always uses the bill's patient, whatever
	 * patient was passed to the constructor.
	 */
	private final class ViewPatientHistoryAction extends PatientUIShortcut
	{
		public ViewPatientHistoryAction()
		{
			// Passes a null patient; getPatientHistoryAction sets the patient afterwards.
			this(BillUIStep.this, null);
		}

		public ViewPatientHistoryAction(UIStep relatedStep, Patient patient)
		{
			super(relatedStep, patient);
			this.putValue(Action.NAME, "<html><body align=\"center\">View<br><b>Patient <u>H</u>istory</b></body></html>");
			this.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_H);
		}

		@Override
		public String getActionKey()
		{
			return "Patient.ViewHistory";
		}

		protected UIStep getUIStep()
		{
			PatientBillHistoryStep step = null;
			try
			{
				step = PatientBillHistoryStep.create(task, BillUIStep.this, bill.getPatient());
			}
			catch (CacheException exc)
			{
				Application.showException(exc);
			}

			return step;
		}
	}

	/**
	 * Builds the reminder and history shortcuts once for the bill's patient and returns the same
	 * array on later calls.
	 */
	public UIShortcut[] getShortcuts()
	{
		if (shortcuts == null)
		{
			shortcuts = new PatientUIShortcut[] { new RecordReminderShortcut(this, bill.getPatient()), new ViewPatientHistoryAction(this, bill.getPatient()) };
		}

		return shortcuts;
	}

	/**
	 * Called after script copies, repeats and macro playback so that the subclass redraws the
	 * changed bill.
	 */
	protected abstract void refreshUI();

	/**
	 * Empty hook run at the end of both repeat actions, after items are added and before
	 * refreshUI.
	 */
	protected void setRepeatScript()
	{

	}

	/**
	 * Copies medicines from one of the patient's earlier chronic bills into this bill's chronic
	 * script.
	 */
	protected class CopyScriptStepAction extends AbstractAction
	{
		public CopyScriptStepAction()
		{
			super("<html><body align=\"center\"><u>C</u>opy<br><b>Previous Script</b></body></html>");

			this.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_C);
		}

		/**
		 * Loads the patient's chronic bills, one Bill per result row, and shows them; when none
		 * are found, only an information message appears. On a selection, empty diagnosis slots
		 * are filled and a chronic script item and script are created if missing. Each selected
		 * medicine not already on the script is then added with its quantity, dosage, repeats and
		 * diagnosis. Cache failures are only logged.
		 */
		public void actionPerformed(ActionEvent actionEvent)
		{
			ChronicScriptBillItem scriptItem = bill.getChronicScriptItem();

			String query = Strings.formatString("Bill.GetChronicBillsForPatient", new Object[] { za.co.galdafen.core.old.SQLUtils.valueToParam(bill.getPatient().getNumber()) });
			try
			{
				Object[][] rs = CacheManager.executeQuery(query);
				if (rs.length < 1)
				{
					GaldaFen.showInformation("No Chronic Scripts found for this customer", "Dispense Chronic Medicines");
				}
				else
				{
					Bill[] scripts = new Bill[rs.length];
					for (int i = 0; i < rs.length; i++)
					{
						Object[] row = rs[i];
						Bill script = Bill.createFromArray(row);
						scripts[i] = script;
					}

					PreviousScriptDialog dlg = new PreviousScriptDialog(scripts);
					dlg.setVisible(true);

					Bill selectedScript = dlg.getSelectedBill();
					if (selectedScript != null)
					{
						setDiagnoses(selectedScript);
						ScriptItem[] items = dlg.getSelectedScriptItems();
						if (scriptItem == null)
						{
							scriptItem = new ChronicScriptBillItem(bill);
							bill.setChronicScriptItem(scriptItem);
						}

						if (scriptItem.getScript() == null)
						{
							scriptItem.setScript(Script.createChronicScript());
						}

						if (items != null)
						{
							// Medicines are matched by code. Example: the script already holds A,
							// and selecting A, B and B adds only the first B, because it is
							// already on the script when the second is checked.
							for (int i = 0; i < items.length; i++)
							{
								ScriptItem sourceItem = items[i];
								Enumeration enumeration = scriptItem.getScript().getItems();
								boolean exists = false;
								while (!exists && enumeration.hasMoreElements())
								{
									ScriptItem old = (ScriptItem) enumeration.nextElement();
									if (old.getMedicine() != null && old.getMedicine().getCode().equals(sourceItem.getMedicine().getCode())) exists = true;
								}

								if (!exists)
								{
									try
									{
										// The medicine is reloaded by code, and the new item takes
										// the medical aid option's acute dispensing rule. A
										// failure drops only this item.
										Medicine medicine = Medicine.getMedicine(sourceItem.getMedicine().getCode());
										ScriptItem newItem = new ScriptItem(scriptItem.getScript(), medicine);
										newItem.setDispensingRule(bill.getMedicalAidOption().getAcuteDispensingRule());

										newItem.setQuantity(sourceItem.getQuantity());
										newItem.setDosageInstructions(sourceItem.getDosageInstructions());
										newItem.setPrice(newItem.getPrice());
										newItem.setDosageDuration(sourceItem.getDosageDuration());
										newItem.setRepeats(sourceItem.getRepeats());
										newItem.setOfRepeats(sourceItem.getOfRepeats());
										newItem.setDiagnosis(sourceItem.getDiagnosis());
										scriptItem.getScript().addItem(newItem);
									}
									catch (CacheException e)
									{
										LogUtils.logException(e);
									}
								}
							}

							// The authorisation number is taken from the dialog only when the
							// dialog returned selected items.
							scriptItem.setAuthorisationNumber(dlg.getSelectedAuthorisationNumber());
						}

						refreshUI();
						checkStock();
					}
				}
			}
			catch (CacheException e)
			{
				LogUtils.logException(e);
			}
		}
	}

	/**
	 * Repeats an earlier chronic script; it works like the copy action, but it carries repeat
	 * counts forward and warns when the repeat comes too soon.
	 */
	protected class RepeatScriptStepAction extends AbstractAction
	{
		public RepeatScriptStepAction()
		{
			super("<html><body align=\"center\">Repeat<br><b><u>P</u>revious Script</b></body></html>");

			this.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_P);
		}

		public void actionPerformed(ActionEvent actionEvent)
		{
			ChronicScriptBillItem scriptItem = bill.getChronicScriptItem();
			// Refuses to run when the current chronic script already has items; this expects an
			// existing script item to have a script.
			if (scriptItem != null && (scriptItem.getScript().getItemCount()) > 0)
			{
				Application.showValidationError("This script already has "+scriptItem.getScript().getItemCount()+" Items");
				return;
			}

			String query = Strings.formatString("Bill.GetRepeatBillsForPatient", new Object[] { za.co.galdafen.core.old.SQLUtils.valueToParam(bill.getPatient().getNumber()) });
			try
			{
				Object[][] rs = CacheManager.executeQuery(query);
				if (rs.length < 1)
				{
					GaldaFen.showInformation("No Repeatable Chronic Scripts found for this customer", "Dispense Chronic Medicines");
				}
				else
				{
					Bill[] scripts = new Bill[rs.length];
					for (int i = 0; i < rs.length; i++)
					{
						Object[] row = rs[i];
						Bill script = Bill.createFromArray(row);
						scripts[i] = script;
					}

					PreviousScriptDialog dlg = new PreviousScriptDialog(scripts);
					dlg.setVisible(true);
					boolean anyMissingDiagnoses = false;
					Bill selectedScript = dlg.getSelectedBill();
					if (selectedScript != null )
					{
						setDiagnoses(selectedScript);
						ChronicScriptBillItem selectedScriptItem = selectedScript.getChronicScriptItem();
						ScriptItem[] items = dlg.getSelectedScriptItems();
						if (scriptItem == null)
						{
							scriptItem = new ChronicScriptBillItem(bill);
							bill.setChronicScriptItem(scriptItem);
						}

						if (scriptItem.getScript() == null)
						{
							scriptItem.setScript(Script.createChronicScript());
						}

						// Reads the selected script's repeat details: column 0 holds the repeat
						// number, 1 the maximum repeats, 2 the frequency in days and 3 the script
						// date. Null numbers count as 0.
						String sql = Strings.formatString("RepeatScriptItem.GetRepeatDetails", za.co.galdafen.core.old.SQLUtils.valueToParam(selectedScriptItem.getScriptNO()));
						Object[][] repeatDetails = CacheManager.executeQuery(sql);
						int repeatNo = 0;
						int ofrepeats = 0;
						int frequency = 0;
						Date scriptDate = null;
						if ((repeatDetails != null) && (repeatDetails.length > 0))
						{
							repeatNo = za.co.galdafen.core.old.SQLUtils.fieldToInt(repeatDetails[0][0] == null ? 0 : repeatDetails[0][0]);
							ofrepeats = za.co.galdafen.core.old.SQLUtils.fieldToInt(repeatDetails[0][1] == null ? 0 : repeatDetails[0][1]);
							frequency = za.co.galdafen.core.old.SQLUtils.fieldToInt(repeatDetails[0][2] == null ? 0 : repeatDetails[0][2]);
							scriptDate = za.co.galdafen.core.old.SQLUtils.fieldToDate(repeatDetails[0][3]);
							
							// The earliest repeat date is the script date plus frequency days, or
							// now plus frequency when the date is missing. Example: with a
							// frequency of 30 and a script dated 20 days ago, the repeat date is
							// 10 days ahead, so the warning shows, but the repeat still goes
							// ahead.
							Calendar repeatDate = Calendar.getInstance();
							if (scriptDate != null)
							{
								repeatDate.setTime(scriptDate);
							}
							repeatDate.add(Calendar.DAY_OF_MONTH, frequency);
														
							Calendar today = Calendar.getInstance();
							if (repeatDate.after(today))
							{
								GaldaFen.showWarning("You are attempting to repeat a script twice within "+frequency+" Days");
							}
							
							scriptItem.setRepeatScriptNo(selectedScriptItem.getScriptNO());
							// Example: a stored repeat number of 2 makes this repeat number 3.
							// These values are set only when repeat details were found.
							scriptItem.setRepeatNumber(repeatNo + 1);
							scriptItem.setFrequency(frequency);
							scriptItem.setMaxRepeats(ofrepeats);
							scriptItem.setAuthorisationNumber(dlg.getSelectedAuthorisationNumber());
						}

						if (items != null)
						{
							for (int i = 0; i < items.length; i++)
							{
								ScriptItem sourceItem = items[i];
								Enumeration enumeration = scriptItem.getScript().getItems();
								boolean exists = false;
								while (!exists && enumeration.hasMoreElements())
								{
									ScriptItem old = (ScriptItem) enumeration.nextElement();
									if (old.getMedicine() != null && old.getMedicine().getCode().equals(sourceItem.getMedicine().getCode())) exists = true;
								}

								if (!exists)
								{
									try
									{
										Medicine medicine = Medicine.getMedicine(sourceItem.getMedicine().getCode());
										ScriptItem newItem = new ScriptItem(scriptItem.getScript(), medicine);
										newItem.setDispensingRule(bill.getMedicalAidOption().getAcuteDispensingRule());

										newItem.setQuantity(sourceItem.getQuantity());
										newItem.setDosageInstructions(sourceItem.getDosageInstructions());
										newItem.setPrice(newItem.getPrice());
										newItem.setDosageDuration(sourceItem.getDosageDuration());
										// Each copied item counts one repeat more than its source.
										// It also records the source script number and its index i
										// within the dialog's selection.
										newItem.setRepeats(sourceItem.getRepeats() + 1);
										newItem.setOfRepeats(sourceItem.getOfRepeats());
										newItem.setOriginalScriptNo(sourceItem.getScript().getNumber());
										newItem.setOriginalItemNo(i);
										// Set before the add test below, so a missing diagnosis
										// counts even for an item that is then not added.
										if (sourceItem.getDiagnosis() == null) anyMissingDiagnoses = true;
										newItem.setDiagnosis(sourceItem.getDiagnosis());
										// When the script item's repeat number is positive, every
										// item is added. Otherwise an item needs its incremented
										// count to stay within a positive maximum: a source at 2
										// of 3 becomes 3 of 3 and is added, 3 of 3 becomes 4 of 3
										// and is dropped, and any item with a maximum of 0 is
										// dropped.
										if (scriptItem.getRepeatNumber() > 0 || (newItem.getRepeats() <= newItem.getOfRepeats() && newItem.getOfRepeats() > 0))
										{
											scriptItem.getScript().addItem(newItem);
										}
									}
									catch (CacheException e)
									{
										LogUtils.logException(e);
									}
								}
							}

							// Changes stay allowed only when some copied item has no diagnosis, so
							// that it can be filled in; updateActions then refreshes the actions
							// for that state.
							if (anyMissingDiagnoses)
							{
								scriptItem.setAllowChanges(true);
							}
							else
							{
								scriptItem.setAllowChanges(false);
							}

							updateActions();
						}

						setRepeatScript();
						refreshUI();
						checkStock();
					}
				}
			}
			catch (CacheException e)
			{
				LogUtils.logException(e);
			}
		}
	}

	/**
	 * Fills only the empty diagnosis slots of bill from the selected script. The primary diagnosis
	 * uses dagger/asterisk slot 0, and secondaries 0 to 2 use slots 1 to 3. A dagger/asterisk is
	 * copied only when the source has one, while a diagnosis is copied even when the source's is
	 * null.
	 */
	private void setDiagnoses(Bill selectedScript)
	{
		if (bill.getPrimaryDiagnosis() == null)
		{
			if (selectedScript.getDaggerAsterisk(0) != null) bill.setDaggerAsterisk(selectedScript.getDaggerAsterisk(0), 0);
			bill.setPrimaryDiagnosis(selectedScript.getPrimaryDiagnosis());
		}

		if (bill.getSecondaryDiagnosis(0) == null)
		{
			if (selectedScript.getDaggerAsterisk(1) != null) bill.setDaggerAsterisk(selectedScript.getDaggerAsterisk(1), 1);
			bill.setSecondaryDiagnosis(selectedScript.getSecondaryDiagnosis(0), 0);
		}

		if (bill.getSecondaryDiagnosis(1) == null)
		{
			if (selectedScript.getDaggerAsterisk(2) != null) bill.setDaggerAsterisk(selectedScript.getDaggerAsterisk(2), 2);
			bill.setSecondaryDiagnosis(selectedScript.getSecondaryDiagnosis(1), 1);
		}

		if (bill.getSecondaryDiagnosis(2) == null)
		{
			if (selectedScript.getDaggerAsterisk(3) != null) bill.setDaggerAsterisk(selectedScript.getDaggerAsterisk(3), 3);
			bill.setSecondaryDiagnosis(selectedScript.getSecondaryDiagnosis(2), 2);
		}

	}

	/**
	 * Acute counterpart of CopyScriptStepAction, with the same matching by medicine code and the
	 * same field copying, applied to the bill's acute script.
	 */
	protected class CopyAcuteScriptStepAction extends AbstractAction
	{
		public CopyAcuteScriptStepAction()
		{
			super("<html><body align=\"center\"><u>C</u>opy<br><b>Previous Script</b></body></html>");

			this.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_C);
		}

		public void actionPerformed(ActionEvent actionEvent)
		{
			AcuteScriptBillItem scriptItem = bill.getAcuteScriptItem();

			String query = Strings.formatString("Bill.GetAcuteBillsForPatient", new Object[] { za.co.galdafen.core.old.SQLUtils.valueToParam(bill.getPatient().getNumber()) });
			try
			{
				Object[][] rs = CacheManager.executeQuery(query);
				if (rs.length < 1)
				{
					GaldaFen.showInformation("No Previous Acute Scripts found for this customer", "Dispense Acute Medicines");
				}
				else
				{
					Bill[] scripts = new Bill[rs.length];
					for (int i = 0; i < rs.length; i++)
					{
						Object[] row = rs[i];
						Bill script = Bill.createFromArray(row);
						scripts[i] = script;
					}

					PreviousAcuteScriptDialog dlg = new PreviousAcuteScriptDialog(scripts);
					dlg.setVisible(true);
					Bill selectedScript = dlg.getSelectedBill();
					if (selectedScript != null)
					{
						setDiagnoses(selectedScript);
						ScriptItem[] items = dlg.getSelectedScriptItems();
						if (scriptItem == null)
						{
							scriptItem = new AcuteScriptBillItem(bill);
							bill.setAcuteScriptItem(scriptItem);
						}

						if (scriptItem.getScript() == null)
						{
							scriptItem.setScript(Script.createAcuteScript());
						}

						if (items != null)
						{
							for (int i = 0; i < items.length; i++)
							{
								ScriptItem sourceItem = items[i];
								Enumeration enumeration = scriptItem.getScript().getItems();
								boolean exists = false;
								while (!exists && enumeration.hasMoreElements())
								{
									ScriptItem old = (ScriptItem) enumeration.nextElement();
									if (old.getMedicine() != null && old.getMedicine().getCode().equals(sourceItem.getMedicine().getCode())) exists = true;
								}

								if (!exists)
								{
									try
									{
										Medicine medicine = Medicine.getMedicine(sourceItem.getMedicine().getCode());
										ScriptItem newItem = new ScriptItem(scriptItem.getScript(), medicine);
										newItem.setDispensingRule(bill.getMedicalAidOption().getAcuteDispensingRule());

										newItem.setQuantity(sourceItem.getQuantity());
										newItem.setDosageInstructions(sourceItem.getDosageInstructions());

										newItem.setPrice(newItem.getPrice());
										newItem.setDosageDuration(sourceItem.getDosageDuration());
										newItem.setRepeats(sourceItem.getRepeats());
										newItem.setOfRepeats(sourceItem.getOfRepeats());
										newItem.setDiagnosis(sourceItem.getDiagnosis());

										scriptItem.getScript().addItem(newItem);
									}
									catch (CacheException e)
									{
										LogUtils.logException(e);
									}
								}
							}

							scriptItem.setAuthorisationNumber(dlg.getSelectedAuthorisationNumber());
						}

						refreshUI();
						checkStock();
					}
				}
			}
			catch (CacheException e)
			{
				LogUtils.logException(e);
			}
		}
	}

	/**
	 * Acute counterpart of RepeatScriptStepAction; besides the repeat details, it also copies the
	 * selected script item's diagnosis onto this bill's acute script item.
	 */
	protected class RepeatAcuteScriptStepAction extends AbstractAction
	{
		public RepeatAcuteScriptStepAction()
		{
			super("<html><body align=\"center\">Repeat<br><b><u>P</u>revious Script</b></body></html>");

			this.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_P);
		}

		public void actionPerformed(ActionEvent actionEvent)
		{
			AcuteScriptBillItem scriptItem = bill.getAcuteScriptItem();
			// Same guard as the chronic repeat: a script that already has items is left as it is.
			if (scriptItem != null && (scriptItem.getScript().getItemCount()) > 0)
			{
				Application.showValidationError("This script already has "+scriptItem.getScript().getItemCount()+" Items");
				return;
			}
			
			String query = Strings.formatString("Bill.GetRepeatAcuteBillsForPatient", new Object[] { za.co.galdafen.core.old.SQLUtils.valueToParam(bill.getPatient().getNumber()) });
			try
			{
				Object[][] rs = CacheManager.executeQuery(query);
				if (rs.length < 1)
				{
					GaldaFen.showInformation("No Repeatable Acute Scripts found for this customer", "Dispense Acute Medicines");
				}
				else
				{
					Bill[] scripts = new Bill[rs.length];
					for (int i = 0; i < rs.length; i++)
					{
						Object[] row = rs[i];
						Bill script = Bill.createFromArray(row);
						scripts[i] = script;
					}

					PreviousAcuteScriptDialog dlg = new PreviousAcuteScriptDialog(scripts);
					dlg.setVisible(true);
					Bill selectedScript = dlg.getSelectedBill();
					boolean anyMissingDiagnoses = false;

					if (selectedScript != null)
					{
						setDiagnoses(selectedScript);
						AcuteScriptBillItem selectedScriptItem = selectedScript.getAcuteScriptItem();
						ScriptItem[] items = dlg.getSelectedScriptItems();
						if (scriptItem == null)
						{
							scriptItem = new AcuteScriptBillItem(bill);
							bill.setAcuteScriptItem(scriptItem);
						}

						if (scriptItem.getScript() == null)
						{
							scriptItem.setScript(Script.createAcuteScript());
						}

						String sql = Strings.formatString("RepeatScriptItem.GetRepeatDetails", za.co.galdafen.core.old.SQLUtils.valueToParam(selectedScriptItem.getScriptNO()));
						Object[][] repeatDetails = CacheManager.executeQuery(sql);
						int repeatNo = 0;
						int ofrepeats = 0;
						int frequency = 0;
						Date scriptDate = null;
						if ((repeatDetails != null) && (repeatDetails.length > 0))
						{
							repeatNo = za.co.galdafen.core.old.SQLUtils.fieldToInt(repeatDetails[0][0] == null ? 0 : repeatDetails[0][0]);
							ofrepeats = za.co.galdafen.core.old.SQLUtils.fieldToInt(repeatDetails[0][1] == null ? 0 : repeatDetails[0][1]);
							frequency = za.co.galdafen.core.old.SQLUtils.fieldToInt(repeatDetails[0][2] == null ? 0 : repeatDetails[0][2]);
							scriptDate = za.co.galdafen.core.old.SQLUtils.fieldToDate(repeatDetails[0][3]);

							Calendar repeatDate = Calendar.getInstance();
							if (scriptDate != null)
							{
								repeatDate.setTime(scriptDate);
							}
							repeatDate.add(Calendar.DAY_OF_MONTH, frequency);
							Calendar today = Calendar.getInstance();
							if (repeatDate.after(today))
							{
								GaldaFen.showWarning("You are attempting to repeat a script twice within "+frequency+" Days");
							}
							
							scriptItem.setRepeatScriptNo(selectedScriptItem.getScriptNO());
							scriptItem.setRepeatNumber(repeatNo + 1);
							scriptItem.setFrequency(frequency);
							scriptItem.setMaxRepeats(ofrepeats);
							scriptItem.setAuthorisationNumber(dlg.getSelectedAuthorisationNumber());
							scriptItem.setDiagnosis(selectedScriptItem.getDiagnosis());
						}

						if (items != null)
						{
							for (int i = 0; i < items.length; i++)
							{
								ScriptItem sourceItem = items[i];
								Enumeration enumeration = scriptItem.getScript().getItems();
								boolean exists = false;
								while (!exists && enumeration.hasMoreElements())
								{
									ScriptItem old = (ScriptItem) enumeration.nextElement();
									if (old.getMedicine() != null && old.getMedicine().getCode().equals(sourceItem.getMedicine().getCode())) exists = true;
								}

								if (!exists)
								{
									try
									{
										Medicine medicine = Medicine.getMedicine(sourceItem.getMedicine().getCode());
										ScriptItem newItem = new ScriptItem(scriptItem.getScript(), medicine);
										newItem.setDispensingRule(bill.getMedicalAidOption().getAcuteDispensingRule());

										newItem.setQuantity(sourceItem.getQuantity());
										newItem.setDosageInstructions(sourceItem.getDosageInstructions());
										newItem.setPrice(newItem.getPrice());
										newItem.setDosageDuration(sourceItem.getDosageDuration());
										newItem.setRepeats(sourceItem.getRepeats() + 1);
										newItem.setOfRepeats(sourceItem.getOfRepeats());
										newItem.setOriginalScriptNo(sourceItem.getScript().getNumber());
										newItem.setOriginalItemNo(i);
										if (sourceItem.getDiagnosis() == null) anyMissingDiagnoses = true;
										newItem.setDiagnosis(sourceItem.getDiagnosis());
										// Same add test as the chronic repeat: a positive repeat
										// number adds every item, and otherwise the incremented
										// count must stay within a positive maximum.
										if (scriptItem.getRepeatNumber() > 0 || (newItem.getRepeats() <= newItem.getOfRepeats() && newItem.getOfRepeats() > 0))
											scriptItem.getScript().addItem(newItem);
									}
									catch (CacheException e)
									{
										// Unlike the chronic version, a failed item is shown to
										// the user as well as logged.
										Application.showException(e);
										LogUtils.logException(e);
									}
								}
							}

							if (anyMissingDiagnoses)
							{
								scriptItem.setAllowChanges(true);
							}
							else
							{
								scriptItem.setAllowChanges(false);
							}

							updateActions();
						}

						setRepeatScript();
						
						refreshUI();
						checkStock();
					}
				}
			}
			catch (CacheException e)
			{
				LogUtils.logException(e);
			}
		}
	}

	/**
	 * Returns null here; subclasses may override it.
	 */
	protected String getDefaultMacroName()
	{
		return null;
	}

	/**
	 * Module name reported by every billing step.
	 */
	public String getModule()
	{
		return "module.billing";
	}

	/**
	 * For users with stock control only, warns about every acute script item, chronic script item
	 * and material item whose stock on hand is below the billed quantity. Example: 2 on hand for a
	 * quantity of 5 adds a warning showing 2. Items without a medicine, a material or a stock
	 * record are skipped.
	 */
	private void checkStock()
	{
		if (!User.getCurrentUser().isStockControl()) return;

		EntityValidationSupport componentValidationSupport = new EntityValidationSupport(this, "stockWarnings");
		AcuteScriptBillItem scriptItem = bill.getAcuteScriptItem();
		if (scriptItem != null)
		{
			// Expects an existing acute script item to have a script.
			Enumeration items = scriptItem.getScript().getItems();
			if (items != null)
			{
				while (items.hasMoreElements())
				{
					ScriptItem item = (ScriptItem) items.nextElement();
					StockItem stockItem = null;
					if (item != null)
					{
						if (item.getMedicine() != null)
						{
							stockItem = StockItem.getStockItem(item.getMedicine().getCode());
						}
					}

					if (stockItem != null)
					{
						if (stockItem.getQuantityOnHand() < item.getQuantity())
						{
							componentValidationSupport.addWarning(MessageFormat.format("The Current Stock Level for "+item.getDescription()+" is <b>{0}</b>", Utils.doubleToString(stockItem
								.getQuantityOnHand())));
						}
					}
				}
			}
		}

		ChronicScriptBillItem chronicScriptItem = bill.getChronicScriptItem();
		if (chronicScriptItem != null)
		{
			Enumeration items = chronicScriptItem.getScript().getItems();
			if (items != null)
			{
				while (items.hasMoreElements())
				{
					ScriptItem item = (ScriptItem) items.nextElement();
					StockItem stockItem = null;
					if (item != null)
					{
						if (item.getMedicine() != null)
						{
							stockItem = StockItem.getStockItem(item.getMedicine().getCode());
						}
					}

					if (stockItem != null)
					{
						if (stockItem.getQuantityOnHand() < item.getQuantity())
						{
							componentValidationSupport.addWarning(MessageFormat.format("The Current Stock Level for "+item.getDescription()+" is <b>{0}</b>", Utils.doubleToString(stockItem
								.getQuantityOnHand())));
						}
					}
				}
			}
		}

		// Materials are checked in the same way, by their material code.
		MaterialBillItem[] materialItems = bill.getMaterialBillItems();
		for (int i = 0; i < materialItems.length; i++)
		{
			MaterialBillItem item = materialItems[i];
			StockItem stockItem = null;
			if (item.getMaterial() != null)
			{
				stockItem = StockItem.getStockItem(item.getMaterial().getCode());
			}

			if (stockItem != null)
			{
				if (stockItem.getQuantityOnHand() < item.getQuantity())
				{
					componentValidationSupport.addWarning(MessageFormat.format("The Current Stock Level for "+item.getDescription()+" is <b>{0}</b>", Utils.doubleToString(stockItem
						.getQuantityOnHand())));
				}
			}
		}

		ValidationResult result = componentValidationSupport.getResult();
		// Messages are shown only when at least one warning was gathered.
		if (result.hasErrors() || result.hasWarnings())
		{
			Application.showValidationMessages(result, false);
		}

	}

}
