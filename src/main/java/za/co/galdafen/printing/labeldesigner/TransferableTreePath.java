package za.co.galdafen.printing.labeldesigner;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

import javax.swing.tree.TreePath;

/**
 * Transferable object for a path of the metadata tree dragged onto the label. The path is offered
 * under a JVM-local flavour, so a drag within the program hands it over as it is (its nodes are not
 * serializable).
 */
class TransferableTreePath implements Transferable {

    /**
     * Receivers must ask for this exact flavour; equals compares the MIME type and representation
     * class, so a flavour built for another class does not match.
     */
    public static final DataFlavor TREEPATH_FLAVOR = new DataFlavor(
            DataFlavor.javaJVMLocalObjectMimeType + ";class=" + TreePath.class.getName(), "Tree Path");

    private final TreePath path;

    public TransferableTreePath(TreePath path) {
        this.path = path;
    }

    public DataFlavor[] getTransferDataFlavors() {
        return new DataFlavor[] { TREEPATH_FLAVOR };
    }

    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return TREEPATH_FLAVOR.equals(flavor);
    }

    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
        if (!isDataFlavorSupported(flavor)) {
            throw new UnsupportedFlavorException(flavor);
        }
        // Returns the same TreePath instance passed to the constructor.
        return path;
    }
}
