/*
 * Supplies the document name "Medicine Label"; everything else is inherited from LineDocument.
 */
package za.co.galdafen.administration;

import za.co.galdafen.printing.linedocument.LineDocument;

public final class MedicineLineDocument extends LineDocument {
    @Override
    public String getDocumentName() {
        return "Medicine Label";
    }
}
