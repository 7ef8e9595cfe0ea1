/*
 * Wizard step that shows one charge rate in a RateEditorPanel and, on accept, validates it and
 * stores it through ChargeRate.write. Only user-defined rates get the Accept, Discard and Copy
 * Values actions. The copy action stays disabled until the panel fires a "copy" property change
 * with true; when run, it opens CopySystemRateDialog and feeds the chosen parent rate and markups
 * into the panel. getUI builds the panel from the rate field, and accept validates that panel and
 * then reads values from the same rate object, so getUI must have run before accept.
 */
package za.co.galdafen.administration.ui;

import com.jgoodies.validation.ValidationResult;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;

import za.co.galdafen.billing.ChargeRate;
import za.co.galdafen.medicalaids.PlaceOfService;
import za.co.galdafen.oaf.ActionGroup;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.Task;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.oaf.actions.AcceptStepAction;
import za.co.galdafen.oaf.actions.DiscardStepAction;
import za.co.galdafen.ui.AbstractUIStep;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.validation.ValidationException;

public class EditRateStep extends AbstractUIStep 
{
	private RateEditorPanel ui;
	private ChargeRate rate;
	/**
	 * Created disabled in the constructor; after that, only the panel's "copy" property changes
	 * its enabled state.
	 */
	private CopyRateAction copyAction;
	
	
	private class CopyRateAction extends AbstractAction
	{
		public CopyRateAction()
		{
			super("<html><b><u>C</u>opy</b> Values</html>");
			putValue(Action.MNEMONIC_KEY, KeyEvent.VK_C);
		}
		
		/**
		 * bring up dialog to ask which values to copy and what the increase must be.
		 */
		
		public void actionPerformed(ActionEvent ea)
		{
			// Uses the step's panel, building it if needed, both as the dialog's source of parent
			// codes and as the target of update.
			RateEditorPanel ui = (RateEditorPanel) getUI();
			CopySystemRateDialog copyDialog = new CopySystemRateDialog(ui);
			// Blocks until the modal dialog is disposed by Ok or Cancel.
			copyDialog.setVisible(true);
			if (!copyDialog.isCancelled())
			{
				// Blank markup fields read as 0, so a copy with no markups entered passes 0, 0 and
				// 0.
				ui.update(copyDialog.getParentChargeRate(), 
						copyDialog.getMarkupPercent(PlaceOfService.ROOMS.ordinal()), 
						copyDialog.getMarkupPercent(PlaceOfService.HOSPITAL.ordinal()),
						copyDialog.getMarkupPercent(PlaceOfService.DAY_CLINIC.ordinal()));
			}

		}
		
		public void setEnabled(boolean b)
		{
			super.setEnabled(b);
		}

		
	}
	
	public EditRateStep(Task task, UIStep parentStep,  ChargeRate rate) {
		// The third argument is null for a new rate or a user-defined one, and parentStep only for
		// an existing rate that is not user-defined; the last argument is always parentStep.
		super("View / Edit Rates", task, (rate == null) ? null : rate.isUserDefined() ? null : parentStep, parentStep);
		
		// A null rate is replaced by ChargeRate.createRate(null, true), so this.rate is never null
		// after this line.
		this.rate = (rate == null) ? ChargeRate.createRate(null, true) : rate;
		this.copyAction = new CopyRateAction();
		this.copyAction.setEnabled(false);
		
		// Rates that are not user-defined get no action group, so this step offers them no accept,
		// discard or copy.
		if (this.rate.isUserDefined())
		{
			ActionGroup acg = new ActionGroup();
			acg.addAction(new AcceptStepAction(this));
			acg.addAction(new DiscardStepAction(this));
			acg.addAction(copyAction);
			addActionGroup(acg);
		}
	}
	
	@Override
	public JComponent getUI() {
		if (ui == null)
		{
			ui = new RateEditorPanel();
			// The listener is attached before setChargeRate, so any "copy" change the panel fires
			// while loading the rate reaches copyAction.
			ui.addPropertyChangeListener("copy", new PropertyChangeListener()
												 {
														public void propertyChange(PropertyChangeEvent evt)
														{
															// The event's new value must be a Boolean; a null
															// would fail on unboxing.
															copyAction.setEnabled((Boolean) evt.getNewValue());
														}
												 }
									  );
			ui.setChargeRate(rate);
			
		}
		
		return ui;
	}

	@Override
	public boolean accept() throws ValidationException, IOException {
		// Relies on getUI having created ui; validation runs on the panel, not on rate directly.
		ValidationResult result = ui.validateModel();
		if (result.hasMessages())
		{
			// Messages are shown first, and any return other than 0 from the message display
			// aborts the accept, even when there are no errors.
			if (0 != Application.showValidationMessages(result, true))
				return false;
		}
		
		// Errors block saving whatever the user answered to the messages.
		if (result.hasErrors())
			return false;
			
		// When the three markups match, for example 10, 10 and 10, a single rate is written; 10,
		// 15 and 10 takes the else branch and writes three rates.
		if ((rate.getHospitalMarkup() == rate.getRoomsMarkup()) &&
			(rate.getHospitalMarkup() == rate.getDayClinicMarkup()))
		{
			// A fresh ChargeRate is filled from rate field by field, with dates passed through
			// Utils.cloneDate, and that copy is written instead of rate itself.
			ChargeRate writeRate =  ChargeRate.createRate(rate.getChargeRateCode(), rate.isUserDefined());
			writeRate.setMarkup(rate.getRoomsMarkup());
			writeRate.setProcList(rate.getProcList());
			writeRate.setChargeRateCode(rate.getChargeRateCode());
			writeRate.setDescription(rate.getDescription());
			writeRate.setDiscDate(Utils.cloneDate(rate.getDiscDate()));
			writeRate.setEffDate(Utils.cloneDate(rate.getEffDate()));
			writeRate.setHospitalMarkup(rate.getHospitalMarkup());
			writeRate.setParent(rate.getParent());
			writeRate.setParentCode(rate.getParentCode());
			// pos is null for the single combined rate, while the else branch sets it to each
			// place of service's ordinal.
			writeRate.setPos(null);
			
			writeRate.setRoomsMarkup(rate.getRoomsMarkup());
			writeRate.setDayClinicMarkup(rate.getDayClinicMarkup());
            // Each unit map is shallow-copied with clone before iteration; entries must have
            // String keys and Double values, or the casts below throw ClassCastException.
            HashMap roomsUnits = (HashMap) rate.getUnitValues(PlaceOfService.ROOMS).clone();
            HashMap hospitalUnits = (HashMap) rate.getUnitValues(PlaceOfService.HOSPITAL).clone();            
            HashMap dayClinicUnits = (HashMap) rate.getUnitValues(PlaceOfService.DAY_CLINIC).clone();
          
            Iterator roomsIter = roomsUnits.entrySet().iterator();
            Iterator hospitalIter = hospitalUnits.entrySet().iterator();
            Iterator dayClinicIter=  dayClinicUnits.entrySet().iterator();
            
            while (roomsIter.hasNext())
            {
            	 Map.Entry i = (Map.Entry) roomsIter.next();
            	 // The ordinal argument chooses which place of service's unit map the value goes
            	 // into, which keeps the three maps apart on the written rate.
            	 writeRate.setUnitValue((String) i.getKey(), (Double) i.getValue(), PlaceOfService.ROOMS.ordinal());
            }
            
            while(hospitalIter.hasNext())
            {
            	Map.Entry i =  (Map.Entry) hospitalIter.next();
            	writeRate.setUnitValue((String) i.getKey(), (Double) i.getValue(), PlaceOfService.HOSPITAL.ordinal());
            }
            
            while (dayClinicIter.hasNext())
            {
            	Map.Entry i = (Map.Entry) dayClinicIter.next();
            	writeRate.setUnitValue((String) i.getKey(), (Double) i.getValue(), PlaceOfService.DAY_CLINIC.ordinal());
            }
            
            writeRate.write();
		}
		else
		{
			// markups differ, so write a separate rate for each place of service
			ChargeRate roomsRate =  ChargeRate.createRate(rate.getChargeRateCode(), rate.isUserDefined());
			// The same setup is repeated for each of the three rates; only setMarkup and setPos
			// differ, with setMarkup taking that place of service's own markup.
			roomsRate.setMarkup(rate.getRoomsMarkup());
			roomsRate.setProcList(rate.getProcList());
			roomsRate.setChargeRateCode(rate.getChargeRateCode());
			roomsRate.setDescription(rate.getDescription());
			roomsRate.setDiscDate(Utils.cloneDate(rate.getDiscDate()));
			roomsRate.setEffDate(Utils.cloneDate(rate.getEffDate()));
			roomsRate.setHospitalMarkup(rate.getHospitalMarkup());
			roomsRate.setParent(rate.getParent());
			roomsRate.setParentCode(rate.getParentCode());
			roomsRate.setPos(PlaceOfService.ROOMS.ordinal());
			
			roomsRate.setRoomsMarkup(rate.getRoomsMarkup());
			roomsRate.setDayClinicMarkup(rate.getDayClinicMarkup());
		
			ChargeRate hospRate =  ChargeRate.createRate(rate.getChargeRateCode(), rate.isUserDefined());
			hospRate.setMarkup(rate.getHospitalMarkup());
			hospRate.setProcList(rate.getProcList());
			hospRate.setChargeRateCode(rate.getChargeRateCode());
			hospRate.setDescription(rate.getDescription());
			hospRate.setDiscDate(Utils.cloneDate(rate.getDiscDate()));
			hospRate.setEffDate(Utils.cloneDate(rate.getEffDate()));
			hospRate.setHospitalMarkup(rate.getHospitalMarkup());
			hospRate.setParent(rate.getParent());
			hospRate.setParentCode(rate.getParentCode());
			hospRate.setPos(PlaceOfService.HOSPITAL.ordinal());
			
			hospRate.setRoomsMarkup(rate.getRoomsMarkup());
			hospRate.setDayClinicMarkup(rate.getDayClinicMarkup());
		
			ChargeRate dayClinicRate =  ChargeRate.createRate(rate.getChargeRateCode(), rate.isUserDefined());
			dayClinicRate.setMarkup(rate.getDayClinicMarkup());
			dayClinicRate.setProcList(rate.getProcList());
			dayClinicRate.setChargeRateCode(rate.getChargeRateCode());
			dayClinicRate.setDescription(rate.getDescription());
			dayClinicRate.setDiscDate(Utils.cloneDate(rate.getDiscDate()));
			dayClinicRate.setEffDate(Utils.cloneDate(rate.getEffDate()));
			dayClinicRate.setHospitalMarkup(rate.getHospitalMarkup());
			dayClinicRate.setParent(rate.getParent());
			dayClinicRate.setParentCode(rate.getParentCode());
			dayClinicRate.setPos(PlaceOfService.DAY_CLINIC.ordinal());
			
			dayClinicRate.setRoomsMarkup(rate.getRoomsMarkup());
			dayClinicRate.setDayClinicMarkup(rate.getDayClinicMarkup());
			
            // Unlike the single-rate branch, each of the three rates receives all three unit maps,
            // so every stored copy carries the full set of unit values.
            HashMap roomsUnits = (HashMap) rate.getUnitValues(PlaceOfService.ROOMS).clone();
            HashMap hospitalUnits = (HashMap) rate.getUnitValues(PlaceOfService.HOSPITAL).clone();            
            HashMap dayClinicUnits = (HashMap) rate.getUnitValues(PlaceOfService.DAY_CLINIC).clone();
          
            Iterator roomsIter = roomsUnits.entrySet().iterator();
            Iterator hospitalIter = hospitalUnits.entrySet().iterator();
            Iterator dayClinicIter=  dayClinicUnits.entrySet().iterator();
            
            while (roomsIter.hasNext())
            {
            	 Map.Entry i = (Map.Entry) roomsIter.next();
            	 roomsRate.setUnitValue((String) i.getKey(), (Double) i.getValue(), PlaceOfService.ROOMS.ordinal());
            	 hospRate.setUnitValue((String) i.getKey(), (Double) i.getValue(), PlaceOfService.ROOMS.ordinal());
            	 dayClinicRate.setUnitValue((String) i.getKey(), (Double) i.getValue(), PlaceOfService.ROOMS.ordinal());
            }
            
            while(hospitalIter.hasNext())
            {
            	Map.Entry i =  (Map.Entry) hospitalIter.next();
            	roomsRate.setUnitValue((String) i.getKey(), (Double) i.getValue(), PlaceOfService.HOSPITAL.ordinal());
            	hospRate.setUnitValue((String) i.getKey(), (Double) i.getValue(), PlaceOfService.HOSPITAL.ordinal());
            	dayClinicRate.setUnitValue((String) i.getKey(), (Double) i.getValue(), PlaceOfService.HOSPITAL.ordinal());
            }
            
            while (dayClinicIter.hasNext())
            {
            	Map.Entry i = (Map.Entry) dayClinicIter.next();
            	roomsRate.setUnitValue((String) i.getKey(), (Double) i.getValue(), PlaceOfService.DAY_CLINIC.ordinal());
            	hospRate.setUnitValue((String) i.getKey(), (Double) i.getValue(), PlaceOfService.DAY_CLINIC.ordinal());
            	dayClinicRate.setUnitValue((String) i.getKey(), (Double) i.getValue(), PlaceOfService.DAY_CLINIC.ordinal());
            }
            
            // Written in rooms, hospital, day clinic order; if a write throws, the later writes
            // are skipped and the step stays where it is, because navigation happens only after
            // all three.
            roomsRate.write();
            hospRate.write();
            dayClinicRate.write();
		}
		
		// Returns to the parent step only after a successful save.
		getMainFrame().setUiStep(getParentStep());
		return true;
		
		
	}

}
