/*
 * Builds the palette beside the label designer: a draggable "Text" item for static text above a
 * scrolling tree of data fields. This panel is the drag source for both. dragGestureRecognized
 * starts a drag carrying a TransferableStaticText or, for a leaf field, a TransferableTreePath,
 * and notifies labelDesignerPanel; dragDropEnd notifies it again when the drag ends.
 * CDropTargetListener instances on the tree and on labelDesignerPanel accept only drags that carry
 * a tree path. Where the platform cannot show a drag image, they paint the ghost image themselves,
 * using the imgGhost and ptOffset values set when the drag started. setTreeModel swaps in a field
 * model on the event thread.
 */
package za.co.galdafen.printing.labeldesigner;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.dnd.InvalidDnDOperationException;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.jdesktop.swingx.VerticalLayout;

import za.co.galdafen.oaf.components.TitleBar;
import za.co.galdafen.oaf.components.border.TitleBorder;
import za.co.galdafen.ui.MetaDataTreeModel;
import za.co.galdafen.ui.MetaNodeTreeNode;

public class TreeTablePanel extends JPanel implements DragSourceListener, DragGestureListener, TreeModelListener {

    private JTree tree;

    private JPanel staticTextPanel;

    /**
     * Created by getStaticTextLabel; it is both the palette's Text item and the component the
     * static-text drag recognizer watches.
     */
    private LabelItem staticTextItem;

    private JScrollPane scrollPane;

    private MetaDataTreeModel treeModel;

    /**
     * Ghost image of the last dragged tree field, sized to its row. dragOver draws it when the
     * platform has no drag image support. Static-text drags reuse whatever it holds, which is null
     * until a field has been dragged.
     */
    private java.awt.image.BufferedImage imgGhost;

    /**
     * Offset set when a field drag starts; dragOver subtracts it from the cursor position to place
     * the ghost.
     */
    private Point ptOffset = new Point();

    /**
     * Its labelName gates every drag, its zoom and gridCPI style the ghost, and it receives a drop
     * target plus drag start and end callbacks.
     */
    private LabelDesignerPanel labelDesignerPanel;

    /**
     * Create a new TreeTablePanel
     * 
     * @param labelDesignerPanel the labelDesignerPanel for the drop target
     */
    public TreeTablePanel(LabelDesignerPanel labelDesignerPanel) {
        this.labelDesignerPanel = labelDesignerPanel;

        initialize();
    }

    /**
     * Initialise the panel, creating the layout and adding GUI widgets
     */
    private void initialize() {
        setLayout(new BorderLayout(2, 2));
        setOpaque(false);

        add(getStaticTextPanel(), BorderLayout.NORTH);

        JPanel data = new JPanel();
        data.setLayout(new BorderLayout());
        data.add(new TitleBar("Fields"), BorderLayout.NORTH);
        data.add(getScrollPanel(), BorderLayout.CENTER);

        add(data, BorderLayout.CENTER);

        setPreferredSize(new Dimension(200, 200));
    }

    /**
     * Get the static text panel
     * 
     * @return static text panel
     */
    private JPanel getStaticTextPanel() {
        if (staticTextPanel == null) {
            staticTextPanel = new JPanel();
            staticTextPanel.setLayout(new VerticalLayout(3));
            staticTextPanel.setBorder(new TitleBorder("Static Text"));

            // Calling getStaticTextLabel here creates staticTextItem, which the recognizer below
            // reads straight from the field, so this add must come first.
            staticTextPanel.add(getStaticTextLabel(), BorderLayout.CENTER);

            DragSource
                    .getDefaultDragSource()
                    .createDefaultDragGestureRecognizer(

                    staticTextItem, DnDConstants.ACTION_COPY_OR_MOVE, this);
        }

        return staticTextPanel;
    }

    /**
     * @return the static text label.
     */
    public LabelItem getStaticTextLabel() {
        if (staticTextItem == null) {
            String s = "Text";
            staticTextItem = new LabelItem(s);

            staticTextItem.setType(LabelItem.TYPE_STATIC_TEXT);
            staticTextItem.setMenuItem(true);
            staticTextItem.setSelectable(true);
            staticTextItem.setPreferredSize(new Dimension(120, 12));
            staticTextItem
                    .setToolTipText("<html>To <b>add</b> <i>fixed</i> <b>text</b> to this label:-<br><br>"
                            + "1. Drag this onto the label.<br>" + "2. Type the required wording into <br> "
                            + "the field on the <b>tool bar</b></html>");
            
        }
        return staticTextItem;
    }

    /**
     * Get the scrollpanel containing the fields tree
     * 
     * @return data scroll panel
     */
    private JScrollPane getScrollPanel() {
        if (scrollPane == null) {
            scrollPane = new JScrollPane();
            scrollPane.setViewportView(getTree());
            
            scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
            scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
        }
        return scrollPane;
    }

    /**
     * Get the tree displaying the available fields
     * 
     * @return fields tree
     */
    private JTree getTree() {
        if (tree == null) {
            tree = new JTree();
            tree.setModel(getTreeModel());
            tree.setEditable(false);

            // Swing's built-in tree drag stays off, so drags start only through the recognizer
            // registered below.
            tree.setDragEnabled(false);
            tree.setRootVisible(false);
            tree.setShowsRootHandles(true);
            tree.getToolTipText();

            //Drag Souces
            DragSource.getDefaultDragSource()
                    .createDefaultDragGestureRecognizer(
                            // component where drag will take place
                            tree,
                            // action to cause drag operation to start
                            DnDConstants.ACTION_COPY_OR_MOVE,
                            // drag gesture recognizer to respond to action
                            this);

            // Drop Targets
            new DropTarget(tree, new CDropTargetListener());

            // The designer panel's drop target is installed here, as part of building the tree.
            // Each target has its own CDropTargetListener and therefore its own ghost state.
            DropTarget droptarget = new DropTarget(labelDesignerPanel, new CDropTargetListener());
            droptarget.setDefaultActions(DnDConstants.ACTION_COPY_OR_MOVE);
        }

        return tree;

    }

    /**
     * Create an empty tree model
     * 
     * @return empty tree model
     */
    private TreeModel getTreeModel() {
        if (treeModel == null) {

            treeModel = new MetaDataTreeModel((MetaNodeTreeNode) null);
        }
        return treeModel;

    }

    /**
     * Set the tree model, attaching the treemodel to the tree and expanding the
     * first three nodes
     * 
     * @param treeModel the data tree model
     */
    public void setTreeModel(final MetaDataTreeModel treeModel) {
        // The field changes at once, but the tree only receives the model later on the event
        // thread.
        this.treeModel = treeModel;
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                tree.setModel(treeModel);
                // With the root hidden, row 0 is the first top-level node. Once it is open, row 1
                // is its first child, if it has one. The three calls therefore open rows counted
                // down the growing display, and JTree ignores any row number past the current row
                // count.
                tree.expandRow(0);
                tree.expandRow(1);
                tree.expandRow(2);
            }
        });
    }

    /**
     * When a drag is started for a label tiem or a leaf on the tree
     */
    public void dragGestureRecognized(DragGestureEvent dge) {
        // No drag starts until the designer has a non-blank label name; until then the gesture is
        // ignored.
        if (labelDesignerPanel.labelName == null || labelDesignerPanel.labelName.trim().length() < 1) {
            return;
        }

        if (dge.getComponent() instanceof LabelItem) {

            LabelItem staticTextLabel = getStaticTextLabel();
            staticTextLabel.setType(LabelItem.TYPE_STATIC_TEXT);

            Transferable transferable = new TransferableStaticText(staticTextLabel);
            try {
                // Uses whatever imgGhost currently holds. InvalidDnDOperationException is
                // swallowed, so the designer is told of the drag below even if none started.
                dge.startDrag(new Cursor(Cursor.HAND_CURSOR), imgGhost, new Point(-5, -5), transferable, this);

            } catch (InvalidDnDOperationException idoe) {
            }

            labelDesignerPanel.paletteDragRecognised(dge);

        } else {

            Point ptDragOrigin = dge.getDragOrigin();
            TreePath path = tree.getPathForLocation(ptDragOrigin.x, ptDragOrigin.y);
            if (path == null) {
                return;
            }

            if (isRootPath(path)) {
                return;
            }

            // Get the node under this point
            MetaNodeTreeNode selNode = (MetaNodeTreeNode) path.getLastPathComponent();
            // Only leaf fields can be dragged; a branch node ends the gesture here.
            if (!selNode.isLeaf()) {
                return;
            }

            java.awt.Rectangle raPath = tree.getPathBounds(path);
            Rectangle parentBounds = getParent().getBounds();
            // Offset from the row's corner to the cursor, moved 10 left and shifted by the
            // parent's y and 19 down. For example, origin (50,40), row at (20,30) and parent y 100
            // give (20,-71).
            ptOffset.setLocation(ptDragOrigin.x - raPath.x - 10, ptDragOrigin.y - raPath.y - parentBounds.y + 19);

            // A temporary LabelItem for the field, sized to its tree row and set to the designer's
            // zoom and CPI, is painted in its drag-selected look into the ghost image; the flag is
            // then cleared.
            LabelItem item = LabelDesignerPanel.createLabelItemFromMetaNode(selNode);
            item.setSize((int) raPath.getWidth(), (int) raPath.getHeight());
            item.setDragSel(true);
            item.setZoom(labelDesignerPanel.zoom);
            item.setCpi((float) labelDesignerPanel.gridCPI);

            imgGhost = new java.awt.image.BufferedImage((int) raPath.getWidth(), (int) raPath.getHeight(),
                    java.awt.image.BufferedImage.TYPE_INT_ARGB_PRE);
            
            item.paint(imgGhost.createGraphics());
            item.setDragSel(false);

            tree.setSelectionPath(path);

            // Carries the tree path, which is the flavor that isDragAcceptable on the drop targets
            // requires.
            TransferableTreePath transferable = new TransferableTreePath(path);

            dge.startDrag(new Cursor(Cursor.HAND_CURSOR), imgGhost, new Point(0, 0), transferable, this);

            labelDesignerPanel.paletteDragRecognised(dge);
        }
    }

    public void dragEnter(DragSourceDragEvent dsde) {

    }

    public void dragOver(DragSourceDragEvent dsde) {

    }

    public void dragExit(DragSourceEvent dse) {

    }

    public void dropActionChanged(DragSourceDragEvent dsde) {

    }

    /**
     * Called whenever the drag ends, whether or not it was dropped.
     */
    public void dragDropEnd(DragSourceDropEvent dsde) {
        repaint();

        labelDesignerPanel.paletteDropEnd();
    }

    /**
     * Drop listener used for both the tree and the designer panel. Its repaint, getGraphics and
     * paintImmediately calls go to the enclosing TreeTablePanel, so a hand-drawn ghost is painted
     * on this panel at the target's event coordinates.
     */
    class CDropTargetListener implements DropTargetListener {

        private TreePath pathLast = null;

        private Rectangle2D raGhost = new Rectangle2D.Float();

        private Point ptLast = new Point();

        public CDropTargetListener() {

        }

        public void dragEnter(DropTargetDragEvent dtde) {
            if (!isDragAcceptable(dtde)) {
                dtde.rejectDrag();
            } else {
                dtde.acceptDrag(dtde.getDropAction());
            }
        }

        public void dragExit(DropTargetEvent dte) {
            // Determine if we are using a drag image
            if (!DragSource.isDragImageSupported()) {
                // Erases the last hand-drawn ghost; when the platform shows drag images, nothing
                // was drawn.
                repaint(raGhost.getBounds());
            }
        }

        public void dragOver(DropTargetDragEvent dtde) {
            Point pt = dtde.getLocation();

            // dragOver keeps firing while the cursor rests, and an unchanged point skips the erase
            // and redraw.
            if (pt.equals(ptLast)) {
                return;
            }
            ptLast = pt;

            Graphics2D g2 = (Graphics2D) getGraphics();
            if (!DragSource.isDragImageSupported()) {
                // Erase old ghost
                if (raGhost != null) {
                    // Restores the old area at once so the previous ghost is gone before the new
                    // one is drawn directly onto the graphics.
                    paintImmediately(raGhost.getBounds());
                }

                // Draw new ghost
                if (raGhost != null && imgGhost != null) {
                    raGhost.setRect(pt.x - ptOffset.x, pt.y - ptOffset.y, imgGhost.getWidth(null), imgGhost
                            .getHeight(null));
                    g2.drawImage(imgGhost, AffineTransform.getTranslateInstance(raGhost.getX(), raGhost.getY()), null);

                }
            }

            // Remember the nearest path for this location
            TreePath path = tree.getClosestPathForLocation(pt.x, pt.y);
            if (path != pathLast) {
                pathLast = path;
            }
        }

        public void dropActionChanged(DropTargetDragEvent dtde) {
            if (!isDragAcceptable(dtde)) {
                dtde.rejectDrag();
            } else {
                dtde.acceptDrag(dtde.getDropAction());
            }
        }

        public void drop(DropTargetDropEvent dtde) {
            // No data is read here. The drop is accepted with the proposed action and reported
            // complete; the only follow-up in this class is dragDropEnd calling paletteDropEnd.
            dtde.acceptDrop(dtde.getDropAction());
            dtde.dropComplete(true);
        }

        public boolean isDragAcceptable(DropTargetDragEvent dtde) {
            // Requires the copy or move bit. ACTION_COPY (1) & ACTION_COPY_OR_MOVE (3) gives 1 and
            // passes, while ACTION_LINK shares no bit with it and fails.
            if ((dtde.getDropAction() & DnDConstants.ACTION_COPY_OR_MOVE) == 0) {
                return false;
            }

            // Static-text drags offer only STATICTEXT_FLAVOR, so these listeners reject them.
            if (!dtde.isDataFlavorSupported(TransferableTreePath.TREEPATH_FLAVOR)) {
                return false;
            }
            return true;
        }

        public boolean isDropAcceptable(DropTargetDropEvent dtde) {
            return false;
        }
    }

    public void treeNodesChanged(TreeModelEvent tme) {

    }

    /**
     * When nodes are inserted, select the node copied over
     */
    public void treeNodesInserted(TreeModelEvent tme) {
        // Select new child

        int indices[] = tme.getChildIndices();
        // Only the first inserted child is selected; its path is the event's parent path plus that
        // child.
        int childpos = indices[0];
        TreePath path = tme.getTreePath();

        tree.setSelectionPath(getChildPath(path, childpos));
    }

    public void treeNodesRemoved(TreeModelEvent tme) {

    }

    public void treeStructureChanged(TreeModelEvent tme) {

    }

    /**
     * @param path the tree path
     * @param childIndex the index of the child
     * @return the path to the child
     */
    private TreePath getChildPath(TreePath path, int childIndex) {
        // Asks the tree's current model for the child at that index under the path's last node and
        // appends it to the path.
        Object child = tree.getModel().getChild(path.getLastPathComponent(), childIndex);

        return path.pathByAddingChild(child);
    }


    /*
     * Return true if the object in the given TreePath is the root.
     */
    private boolean isRootPath(TreePath path) {
        // getTree hides the root and nothing in this class shows it again, so this returns false
        // for every path here.
        return (tree.isRootVisible() && tree.getRowForPath(path) == 0);
    }
}
