/*
 * Line document whose name is Account Label; the label shortcut prints with it.
 */
package za.co.galdafen.account.ui;

import za.co.galdafen.printing.linedocument.LineDocument;

public final class AccountLineDocument extends LineDocument {

    @Override
    public String getDocumentName() {
        return "Account Label"; //$NON-NLS-1$
    }

}
