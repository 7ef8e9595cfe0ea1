/*
 * Builds a printable patient label document from the stored patient_label definition. When the
 * definition carries a UI, it first collects extra input through a dialog. buildLabel loads the
 * definition and shows any dialog. It then hands the patient, the practice and the dialog panel to
 * the document's data source through an interaction node. setPatient must be called first, because
 * the patient is used by both the extras panel and the data source.
 */
package za.co.galdafen.reporting;

import java.io.IOException;

import javax.swing.JPanel;

import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.usecase.InteractionNode;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.patient.ui.PatientLineDocument;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.printing.LabelManager;
import za.co.galdafen.printing.labeldesigner.LabelExtrasDialog;
import za.co.galdafen.printing.labeldesigner.LabelExtrasUIProvider;
import za.co.galdafen.printing.linedocument.LabelDataSource;
import za.co.galdafen.printing.linedocument.LineDocument;
import za.co.galdafen.printing.linedocument.LineDocumentDefinition;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.galdafen.utils.validation.ValidationUtils;

public class DefaultLabelManager implements LabelManager {

	/**
	 * No member here changes copies, so getCopies always returns 1.
	 */
	private int copies = 1;	
	private Patient patient;
	private JPanel panel = null;
	
			
	@Override
	public LineDocument buildLabel() {
		LineDocument document = new PatientLineDocument();
		LineDocumentDefinition ld = new LineDocumentDefinition("patient_label", 0, 0, 0, 0);
		try {
			ld.load();
		} catch (IOException e) {
			Application.showException(e);
			LogUtils.logException(e);
		}
		String ui = ld.getUI();
		// The extras dialog appears only when the definition carries a UI (a definition without
		// one loads it as ""), and panel keeps its previous value otherwise.
		if (!ValidationUtils.isBlank(ui)) {
			LabelExtrasUIProvider provider = new LabelExtrasUIProvider();
			provider.getPanel(ui, patient);
			LabelExtrasDialog dialog = new LabelExtrasDialog(provider);
			dialog.setVisible(true);
			panel = dialog.getPanel();
		}
		// The node carries the attributes the data source reads. It is taken off the root again
		// once the document is set up.
		InteractionNode node = Application.getInstance().getRootNode().getNode("label_mananger");
		node.putAttribute("patient", patient);
		node.putAttribute("practice", Practice.getInstance());
		node.putAttribute("radiology", panel);
		document.setLabelDataSource(new LabelDataSource(node, "za.co.galdafen.patient_view"));
		document.setLabelDefinition(ld);
		Application.getInstance().getRootNode().remove(node);
		return document;
	}

	@Override
	public void setPatient(Patient patient) {
		this.patient = patient;
	}

	@Override
	public int getCopies() {
		return copies;
	}

}
