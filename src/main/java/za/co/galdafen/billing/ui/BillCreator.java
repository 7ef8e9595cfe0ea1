/*
 * Turns a patient, doctor, optional date of service, medical aid option and venue into a new Bill,
 * then hands it to the UI step that matches the bill's option. createBill first runs the inherited
 * validate() and builds the bill. It then asks about a missing medical aid option, a missing
 * dependant number and a bill already made today, returning false whenever the user is sent
 * elsewhere or declines. The fields come from CreatorValidator and are set by the constructor or
 * setters before createBill is called.
 */
package za.co.galdafen.billing.ui;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.prefs.Preferences;

import javax.swing.JOptionPane;

import za.co.galdafen.billing.Bill;
import za.co.galdafen.billing.RoadAccidentFundClaim;
import za.co.galdafen.billing.Venue;
import za.co.galdafen.billing.WorkmansCompAClaim;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.medicalaids.Option;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.patient.MedicalAidMembership;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.patient.ui.ChangeMedicalAidDetailsStep;
import za.co.galdafen.practice.Doctor;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.Parameters;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.galdafen.utils.validation.ValidationUtils;

/**
 * This class has responsibility for basic validation before a bill is created.
 */
public class BillCreator extends
		CreatorValidator {
	
	public BillCreator(Patient patient, Doctor doctor, Date dateOfService, Option medicalAidOption, Venue venue) {
		super(patient, doctor, dateOfService, medicalAidOption, venue);
	}
	
	
	public Venue getVenue() {
		return venue;
	}
	public void setVenue(Venue venue) {
		this.venue = venue;
	}


	public Patient getPatient() {
		return patient;
	}


	public void setPatient(Patient patient) {
		this.patient = patient;
	}


	public Doctor getDoctor() {
		return doctor;
	}


	public void setDoctor(Doctor doctor) {
		this.doctor = doctor;
	}


	public Date getDateOfService() {
		return dateOfService;
	}


	public void setDateOfService(Date dateOfService) {
		this.dateOfService = dateOfService;
	}


	public Option getMedicalAidOption() {
		return medicalAidOption;
	}


	public void setMedicalAidOption(Option medicalAidOption) {
		this.medicalAidOption = medicalAidOption;
	}

	
	/**
	 * Returns true once routing has run and false on any early stop. The order matters: the
	 * capitation switch and the date are applied before the null-option check, and that check runs
	 * before the option is dereferenced in the routing at the end.
	 */
	public boolean createBill() {
		if(!validate()) {
			return false;
		}
		
		Bill bill = Bill.createBill(patient);
		bill.setMedicalAidOption(medicalAidOption);
		bill.setDoctor(doctor);
		// A null venue falls back to DefaultVenueProvider, so the bill gets a venue either way.
		if(venue != null) {
			bill.setVenue(venue);
		}
		else {
			DefaultVenueProvider venueProvider = new DefaultVenueProvider();
			bill.setVenue(venueProvider.getDefaultVenue());
		}
		// All four conditions must hold: the practice setting is on, the caller gave no option,
		// the patient has a membership, and its scheme is a capitation scheme. Answering no leaves
		// the option null, so the check below then prompts for medical aid details.
		if(Practice.getInstance().billCapitationAsPrivate() && (medicalAidOption == null) && (bill.getPatient().getMedicalAidMembership() != null) && (bill.getPatient().getMedicalAidMembership().getScheme().isCapitationScheme())) {
			int result = GaldaFen.showConfirmation("This is a Captiation scheme. \n\n Your Practice Details show Capitation schemes should be billed as private. "+
			"\n\n Do you wish to bill this patient as private ?", "Bill Capitation As Private");
			if(result == JOptionPane.YES_OPTION) {
				bill.setMedicalAidOption(Option.getPrivateOption());
			}
		}
		setBillingDate(bill);
		
		// Creation stops here whatever the user answers; a yes only opens the medical aid details
		// step in front of the current one.
		if(bill.getMedicalAidOption() == null) {
			int confirm;
			confirm = Application.showConfirmation("The <b>Medical Aid Details</b> have not been set properly."+
			" <br><br> If the Medical Aid Details are correct "+
			"<br> You may just need to press the <b><u>A</u>ccept</b> button. "+
			" <br><br>Do you want to set the Medical Aid Details now ?", "Confirmation");
			if(confirm == JOptionPane.YES_OPTION) {
				ChangeMedicalAidDetailsStep medicalAidDetailsStep = new ChangeMedicalAidDetailsStep(GaldaFen.getMainFrame().getUiStep().getCurrentTask(), 
						GaldaFen.getMainFrame().getUiStep(), patient);
				GaldaFen.getMainFrame().setUiStep(medicalAidDetailsStep);
			}
			return false;
		}
		
		// The dependant number is checked only for bills that can be submitted. A blank value or
		// the "??" marker counts as unset.
		if(bill.canSubmit()) {
			MedicalAidMembership membership = patient.getMedicalAidMembership();
			if(membership != null) {
				String depNo = membership.getDependantNumber(patient);
				if(ValidationUtils.isBlank(depNo) || "??".equals(depNo)) {
					int confirm;
					confirm = Application.showConfirmation("There is no <b>Dep No</b> set for this patient"+
					"<br><br>Do you want to set the <b>Dep No</b> now ?", "Confirmation");
					if(confirm == JOptionPane.YES_OPTION) {
						ChangeMedicalAidDetailsStep medicalAidDetailsStep = new ChangeMedicalAidDetailsStep(GaldaFen.getMainFrame().getUiStep().getCurrentTask(), 
								GaldaFen.getMainFrame().getUiStep(), patient);
						GaldaFen.getMainFrame().setUiStep(medicalAidDetailsStep);
					}
					return false;
				}
			}
		}
		try {
			// Compares each existing bill's date of service with today's date, not with this
			// bill's date, and asks once at the first exact match. A cache failure is reported,
			// but creation goes on.
			Bill[] bills = Bill.getBillsForPatient(patient);
			int confirm;
			for (int i = 0; i < bills.length; i++) {
				if(bills[i].getDateOfService().compareTo(Utils.getTodaysDate()) == 0) {
					confirm = Application.showConfirmation("<HTML>This patient has already been billed today."+
							"<br>Do you wish to continue ?</HTML>", "Duplicate Bill Date");
					if(confirm != JOptionPane.YES_OPTION) {
						return false;
					}
					break;
				}
			}
		} catch (CacheException e) {
			Application.showException(e);
		}
		UIStep currentStep = GaldaFen.getInstance().getCurrentStep();
		// Option kinds are tested in this order, so an option flagged as more than one kind takes
		// the first matching branch. Any other option opens the ordinary bill details step.
		if(bill.getMedicalAidOption().isWorkmansComp()) {
			showWCAClaims(bill);
		} else if(bill.getMedicalAidOption().isCompany()) {
			GaldaFen.getMainFrame().setUiStep(new NewCompanyDetailsStep(currentStep.getCurrentTask(), currentStep, bill));
		} else if(bill.getMedicalAidOption().isInsuranceMedical()) {
			GaldaFen.getMainFrame().setUiStep(new NewInsuranceMedicalStep(currentStep.getCurrentTask(), currentStep, bill));
		} else {
			if(bill.getMedicalAidOption().isRoadAccidentFund()) {
				showRAFClaims(bill);
			} else {
				GaldaFen.getMainFrame().setUiStep(new NewBillDetailsStep(currentStep.getCurrentTask(), currentStep, bill));
			}
		}
		
		// Removes the one-off billDate parameter so the next bill does not reuse it. This also
		// runs when a claim dialog closed with no choice, so true does not prove that a step was
		// shown.
		GaldaFen.getInstance().getParameters().remove("billDate");
		Application.getInstance().getCurrentNode().put("procedure", null);
		
		return true;
	}
	
	/**
	 * Takes the date from the first source present: the dateOfService field, then the billDate
	 * parameter, then the stored LastBillingDate when Billing.StoreDate is on. If none applies,
	 * the bill keeps whatever date Bill.createBill gave it.
	 */
	private void setBillingDate(Bill bill) {
		if(dateOfService != null) {
			bill.setDateOfService(dateOfService);
		}
		else {
			String dateParam = (String) GaldaFen.getInstance().getParameters().get("billDate");
			if(dateParam != null) {
				try {
					// The parameter must be a year, month and day written as yyyyMMdd. A parse
					// failure is only logged and leaves the date unset.
					DateFormat format = new SimpleDateFormat("yyyyMMdd");
					Date parsedDate = format.parse(dateParam);
					bill.setDateOfService(parsedDate);
				} catch (ParseException e) {
					LogUtils.logException(e);
				}
			}
			else {
				if(Parameters.getBoolean("Billing.StoreDate", Boolean.FALSE)) {
					Preferences prefs = Preferences.userNodeForPackage(getClass());
					// -1 is returned when nothing was stored, and the time > 0 test keeps that
					// value, or any other non-positive one, from becoming a date.
					long time = prefs.getLong("LastBillingDate", -1);
					if(time > 0) {
						bill.setDateOfService(new Date(time));
					}
				}
			}
		}
	}
	
	/**
	 * With no claims, a step for a new empty claim opens. Otherwise the user's choice is read once
	 * setVisible returns, and a null choice shows no step.
	 */
	private void showWCAClaims(Bill bill) {
		try {
			WorkmansCompAClaim[] claims = WorkmansCompAClaim.getClaimsFromPatient(patient);
			UIStep currentStep = GaldaFen.getInstance().getCurrentStep();
			if(claims == null || claims.length == 0) {
				GaldaFen.getMainFrame().setUiStep(new WorkmansCompStep(currentStep.getCurrentTask(), currentStep, patient, bill, new WorkmansCompAClaim()));
			} else {
				ChooseWorkmansCompDialog dlg = new ChooseWorkmansCompDialog(patient);
				dlg.setVisible(true);
				WorkmansCompAClaim claim = dlg.getSelectedWorkmansComp(); 
				if(claim != null) {
					GaldaFen.getMainFrame().setUiStep(new WorkmansCompStep(currentStep.getCurrentTask(), currentStep, patient, bill, claim));
				}
			}
		} catch (CacheException e) {
			GaldaFen.showException(e);
		}
	}
	
	/**
	 * Follows the same flow as showWCAClaims, for Road Accident Fund claims.
	 */
	private void showRAFClaims(Bill bill) {
		try {
			RoadAccidentFundClaim[] claims = RoadAccidentFundClaim.getClaimsFromPatient(patient);
			UIStep currentStep = GaldaFen.getInstance().getCurrentStep();
			if(claims == null || claims.length == 0) {
				GaldaFen.getMainFrame().setUiStep(new RoadAccidentFundStep(currentStep.getCurrentTask(), currentStep, patient, bill, new RoadAccidentFundClaim()));
			} else {
				ChooseRoadAccidentFundClaimDialog dlg = new ChooseRoadAccidentFundClaimDialog(patient);
				dlg.setVisible(true);
				RoadAccidentFundClaim claim = dlg.getSelectedRoadAccidentFundClaim(); 
				if(claim != null) {
					GaldaFen.getMainFrame().setUiStep(new RoadAccidentFundStep(currentStep.getCurrentTask(), currentStep, patient, bill, claim));
				}
			}
		} catch (CacheException e) {
			GaldaFen.showException(e);
		}
	}

	
}
