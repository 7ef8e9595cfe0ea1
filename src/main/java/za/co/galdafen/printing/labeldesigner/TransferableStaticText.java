/*
 * Wraps a single LabelItem for drag and drop under the one STATICTEXT_FLAVOR and hands back that
 * same item reference.
 */
package za.co.galdafen.printing.labeldesigner;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.util.Arrays;

/**
 * Transferable object for the LabelItems that appear on the palette
 */
class TransferableStaticText implements Transferable {

    public static final DataFlavor STATICTEXT_FLAVOR = new DataFlavor (LabelItem.class, "Label Item");

    private LabelItem item;
    private DataFlavor[] flavors = { STATICTEXT_FLAVOR };

    public TransferableStaticText (LabelItem item) {
        this.item = item;
    }

    public DataFlavor[] getTransferDataFlavors () {
        return flavors;
    }

    public boolean isDataFlavorSupported (DataFlavor flavor) {
        return Arrays.asList(flavors).contains(flavor);
    }

    public synchronized Object getTransferData (DataFlavor flavor)
            throws UnsupportedFlavorException {
        // Compares MIME types rather than using DataFlavor.equals as isDataFlavorSupported does,
        // so any flavor with the same MIME type receives the item; all other flavors throw.
        if (flavor.isMimeTypeEqual(STATICTEXT_FLAVOR.getMimeType())) {
            return item;
        } else {
            throw new UnsupportedFlavorException (flavor);
        }
    }

}
