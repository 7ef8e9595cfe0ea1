/*
 * Line document for patient labels whose name and XML text are both the fixed string "Patient
 * Label". main just creates one and builds that text.
 */
package za.co.galdafen.patient.ui;

import za.co.galdafen.printing.linedocument.LineDocument;

/**
 * Patient implementation of the line document.
 */
public final class PatientLineDocument extends LineDocument {

	@Override
	public String getDocumentName() {
		return "Patient Label";
	}

	public String createXML() {
		return "Patient Label";
	}

	/**
	 * main method.
	 * 
	 * @param argc
	 */
	public static void main(String[] argc) {
		PatientLineDocument lineDocument = new PatientLineDocument();
		@SuppressWarnings("unused")
		String xml = lineDocument.createXML();
	}

}
