/*
 * Line document whose name and createXML result are both the fixed text "Dispensing Label"; main
 * just builds one and calls createXML.
 */
package za.co.galdafen.dispensing.ui;

import za.co.galdafen.printing.linedocument.LineDocument;

public final class DispensingLineDocument extends LineDocument {

	@Override
	public String getDocumentName() {
		return "Dispensing Label";
	}

	public String createXML() {
		return "Dispensing Label";
	}

	public static void main(String[] args) {
		DispensingLineDocument lineDocument = new DispensingLineDocument();
		lineDocument.createXML();
	}
}
