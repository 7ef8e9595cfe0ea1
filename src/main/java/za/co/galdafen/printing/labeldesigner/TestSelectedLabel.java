/*
 * Prints one sample label for a chosen label layout so its design can be checked.
 * testSelectedLabel chooses one of four builders by label name. Each builder puts the attributes
 * its layout reads on the shared "labelPrint" interaction node and returns the matching
 * LineDocument, or shows an error and returns null. A non-null document then gets the loaded
 * definition and a LabelDataSource over the node, and one copy is printed. Any exception is shown
 * to the user, and the finally block removes the node from the root.
 */
package za.co.galdafen.printing.labeldesigner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;

import javax.swing.JPanel;

import za.co.galdafen.account.Account;
import za.co.galdafen.account.ui.AccountLineDocument;
import za.co.galdafen.administration.MedicineLabelData;
import za.co.galdafen.administration.MedicineLineDocument;
import za.co.galdafen.billing.Bill;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.data.Strings;
import za.co.galdafen.dispensing.ScriptItem;
import za.co.galdafen.dispensing.ui.DispensingLineDocument;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.usecase.InteractionNode;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.patient.ui.PatientLineDocument;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.printing.LabelPrinter;
import za.co.galdafen.printing.linedocument.LabelDataSource;
import za.co.galdafen.printing.linedocument.LineDocument;
import za.co.galdafen.printing.linedocument.LineDocumentDefinition;
import za.co.galdafen.utils.SQLUtils;
import za.co.galdafen.utils.validation.ValidationUtils;

public class TestSelectedLabel {

	private JPanel panel = null;

	public void testSelectedLabel(String selectedLabel) {
		InteractionNode node = Application.getInstance().getRootNode().getNode("labelPrint");

		if (selectedLabel == null) {
			Application.showError("No label has been selected");
			return;
		}

		LineDocument doc = null;
		// The definition is filled by load(); createPatientTestLabel loads it itself to read getUI().
		LineDocumentDefinition order = new LineDocumentDefinition(selectedLabel, 0, 0, 0, 0);

		try {

			// Any name other than these four leaves doc null, so nothing is printed.
			if (selectedLabel.equals("patient_label")) {
				doc = createPatientTestLabel(node, order);
			} else if (selectedLabel.equals("account_label")) {
				doc = createAccountTestLabel(node, order);
			} else if (selectedLabel.equals("dispensing_label")) {
				doc = createDispensingTestLabel(node, order);
			} else if (selectedLabel.equals("medicine_label")) {
				doc = createTestMedicineLabel(node, order);
			}
			
						
			if (doc != null) {
				order.load();
                doc.setLabelDefinition(order);
                // The data source is built from the node the builder filled and from the metadata
                // node of the definition loaded just above, which is why load must run first.
                doc.setLabelDataSource(new LabelDataSource(node, order.getMetaDataNode()));
                LabelPrinter.printLabels(1, doc);
			}
				
		} catch (Exception ex) {
			Application.showException(ex);

		} finally {
			Application.getInstance().getRootNode().remove(node);
		}
	}
	
	
	private LineDocument createDispensingTestLabel(InteractionNode node, LineDocumentDefinition order) {
		// Loads the bill whose number comes from the Bill.getBillNoForScriptItem query; if no bill
		// is found, an error is shown and null is returned.
		Bill bill = Bill.getBill(SQLUtils.fieldToLong(CacheManager.executeScalar(Strings.getString("Bill.getBillNoForScriptItem"))));
		if (bill != null) {

			// Collects the acute script's items first and then the chronic script's items; only
			// the first collected item is put on the node as scriptItem.
			ArrayList<ScriptItem> scriptItems = new ArrayList<ScriptItem>();

			if (bill.getAcuteScriptItem() != null) {
				Enumeration<ScriptItem> sI = bill.getAcuteScriptItem()
						.getScript().getItems();
				while (sI.hasMoreElements()) {
					scriptItems.add(sI.nextElement());
				}
			}

			if (bill.getChronicScriptItem() != null) {
				Enumeration<ScriptItem> sI = bill.getChronicScriptItem()
						.getScript().getItems();
				while (sI.hasMoreElements()) {
					scriptItems.add(sI.nextElement());
				}
			}

			ScriptItem[] i = new ScriptItem[scriptItems.size()];
			scriptItems.toArray(i);

			node.putAttribute("account", bill.getAccount());
			node.putAttribute("practice", Practice
					.getInstance());

			node.putAttribute("bill", bill);
			node.putAttribute("doctor", bill.getDoctor());
			node.putAttribute("scriptItem", i[0]);

			// The patient and contacts attributes are added only when the bill has a patient.
			Patient p = bill.getPatient();
			if (p != null) {
				node.putAttribute("patient", p);
				node.putAttribute("contacts", p.getContactDetails());
			}

			return new DispensingLineDocument();
		} else {
			Application.showError("Could not find a bill with script items to print test label for");
			return null;
		}
	}


	private LineDocument createAccountTestLabel(InteractionNode node, LineDocumentDefinition order) {
		// Loads the account whose id comes from the Account.getFirstAccount query.
		Account acc = Account.getAccount(SQLUtils.fieldToLong(CacheManager.executeScalar(Strings.getString("Account.getFirstAccount"))));
		if (acc != null) {
			node.putAttribute("account", acc);
			node.putAttribute("practice", Practice.getInstance());
			
			return new AccountLineDocument();
		} else {
			Application.showError("Could not find an account to print a test label for");
			return null;
		}
	}

	/**
	 * Apart from finding a patient, this is the only builder that can open a dialog. When the
	 * loaded definition names a UI, a LabelExtrasUIProvider builds a panel for that UI and
	 * patient, and LabelExtrasDialog shows it. The panel read back afterwards is stored as the
	 * radiology attribute.
	 */
	private LineDocument createPatientTestLabel(InteractionNode node, LineDocumentDefinition order) throws IOException {
		Patient p = Patient.getPatient(SQLUtils.fieldToLong(CacheManager.executeScalar(Strings.getString("Patient.getFirstPatient"))));
		if (p != null) {

			order.load();
			String ui = order.getUI();
			if (!ValidationUtils.isBlank(ui)) {
				LabelExtrasUIProvider uiProvider = new LabelExtrasUIProvider();
				uiProvider.getPanel(ui, p);
				
				LabelExtrasDialog dialog = new LabelExtrasDialog(
						uiProvider);
				dialog.setVisible(true);
				
				// panel is a field, so when ui is blank the radiology attribute gets whatever an
				// earlier call stored, or null if there was none.
				panel = dialog.getPanel();
			}
			
			node.putAttribute("patient", p);
			node.putAttribute("radiology", panel);
			
			return new PatientLineDocument();
		} else {
			Application.showError("Could not find a patient to print a test label for");
			return null;
		}
	}

	
	/**
	 * Uses no database query. It fills a MedicineLabelData with fixed placeholder text and sets
	 * today's date as the expiry date, so the medicine layout can be tested with its text fields
	 * filled.
	 */
	private LineDocument createTestMedicineLabel(InteractionNode node, LineDocumentDefinition order) {
        MedicineLabelData medLabel = new MedicineLabelData();
        medLabel.setInstructions1("FIRST LINE OF INSTRUCTIONS");
        medLabel.setInstructions2("SECOND LINE OF INSTRUCTIONS");
        medLabel.setInstructions3("THIRD LINE OF INSTRUCTIONS");
        medLabel.setMedicineName("TEST MEDICINE NAME");
        medLabel.setPatientName("Mr TEST PATIENT NAME");
        medLabel.setBatchNumber("ABC/DEFG/012-45");

        medLabel.setExpiryDate(new Date());
        
        node.putAttribute("medicinelabel", medLabel);
        node.putAttribute("practice", Practice.getInstance());
        
        return new MedicineLineDocument();
	}
}
