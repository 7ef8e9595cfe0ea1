/*
 * Draws validation and information icons over the contents of a LayeredPanel. A change of the
 * observed result, a resize of the panel, or a new list of info entries each run
 * updateFeedBackLayer. That method removes every component in the feedback layer, then walks the
 * visible component tree of the content pane. A component with a message key gets a severity icon,
 * with its messages as tooltip, near its lower left corner; for a table with per-entity keys, the
 * icon goes at that entity's row and column. Components without a key are descended into, and
 * their offsets are summed into content-pane coordinates.
 */
package za.co.galdafen.oaf.components;

import za.co.galdafen.oaf.OafUtils;
import com.jgoodies.validation.ValidationResult;
import com.jgoodies.validation.ValidationResultModel;
import com.jgoodies.validation.view.ValidationComponentUtils;
import com.jgoodies.validation.view.ValidationResultViewFactory;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import org.jdesktop.swingx.JXCollapsiblePane;

import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.components.table.ValidatingTableModel;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.validation.EntityValidationMessage;

/**
 * A decorator that listens to a <code>ValidationResultModel</code> and shows
 * validation feedback icons on top of its {@code LayeredPanel}'s contents.
 */
public final class ValidatingPanelFeedbackDecorator
    extends ComponentAdapter
    implements PropertyChangeListener {

    /**
     * Layer that holds only the icons; the tree walk skips components in it, and the clear step
     * removes exactly these.
     */
    private static final int FEEDBACK_LAYER = 1;
    /**
     * The boxed layer number, passed as the constraint whenever an icon is added to the layered
     * pane.
     */
    private static final Integer FEEDBACK_LAYER_CONSTRAINT = FEEDBACK_LAYER;
    /**
     * Optional information entries; when null, no info icons are drawn.
     */
    private ArrayList<InfoComponent> infoComps;
    private ValidationResultModel model;
    /**
     * Receives all icons; its content pane is the root of the tree walk.
     */
    private LayeredPanel layeredPane;

    /**
     * Constructs a ValidatingPanelFeedbackDecorator for the specified layered panel.
     * @param panel the layered panel that shows the feedback icons
     * @throws NullPointerException if panel is null
     */
    public ValidatingPanelFeedbackDecorator(LayeredPanel panel) {
        this(panel, null);
    }

    /**
     * Constructs a ValidatingPanelFeedbackDecorator for the specified layered panel.
     * @param panel the layered panel that shows the feedback icons
     * @param model the validation result model to observe
     * @throws NullPointerException if panel is null
     */
    public ValidatingPanelFeedbackDecorator(LayeredPanel panel,
        ValidationResultModel model) {
        // The panel must be assigned before setModel, and before the listener is added, because a
        // later resize event calls updateFeedBackLayer, which reads it.
        layeredPane = panel;
        setModel(model);
        // Positions depend on component geometry, so every resize of the panel rebuilds the icons.
        panel.addComponentListener(this);
    }

    /** Sets the model for adding feedback components. */
    public void setModel(ValidationResultModel model) {
        // Detach from the previous model so that its later changes no longer redraw this panel.
        if (this.model != null) {
            this.model.removePropertyChangeListener(this);
        }

        this.model = model;

        if (model != null) {
            // Only changes of the result property trigger a redraw.
            model.addPropertyChangeListener(ValidationResultModel.PROPERTYNAME_RESULT, this);
        }
    }

    public void setInfoComps(ArrayList<InfoComponent> infoComps) {
        this.infoComps = infoComps;
        // Redraws at once, so the new entries show without waiting for a model change.
        updateFeedBackLayer();
    }

    private JComponent createFeedbackComponent(ValidationResult result) {
        Icon icon = ValidationResultViewFactory.getSmallIcon(result.getSeverity());
        JLabel feedbackLabel = new JLabel(icon);
        feedbackLabel.setToolTipText(Utils.textToHtmlWithCheck(result.getMessagesText()));
        // The size is set explicitly because the origin calculation subtracts getHeight(), which
        // would otherwise be zero.
        feedbackLabel.setSize(feedbackLabel.getPreferredSize());

        return feedbackLabel;
    }

    private JComponent createFeedbackComponent(InfoComponent result) {
        // Info entries always use the same tiny information icon, whatever their content.
        Icon icon = Application.getInstance().getTinyIcon("inform.png");
        JLabel feedbackLabel = new JLabel(icon);
        feedbackLabel.setToolTipText(Utils.textToHtmlWithCheck(result.getMessage()));
        feedbackLabel.setSize(feedbackLabel.getPreferredSize());

        return feedbackLabel;
    }

    /**
     * Answers the feedback icon's location: the lower left corner of the
     * validating component, slightly offset outwards.
     */
    private Point getFeedbackComponentOrigin(JComponent feedbackComponent,
        Component validatingComponent) {
        // Places the icon 2 pixels left of the component and 2 pixels below its bottom edge. For
        // example, a component at (10,20) with height 30 and a 16-pixel icon gives (8, 20+30-16+2)
        // = (8,36).
        int x = validatingComponent.getX() - 2;
        int y =
            (validatingComponent.getY() +
            validatingComponent.getHeight()) -
            feedbackComponent.getHeight() + 2;

        return new Point(x, y);
    }

    private Point getFeedbackComponentOrigin(JComponent feedbackComponent,
        Component validatingComponent, Object key, Object entity) {
        // For a table, the icon is placed at a single cell rather than at the table's corner.
        if (validatingComponent instanceof JTable) {
            JTable table = (JTable) validatingComponent;
            TableModel model = table.getModel();
            int xTransform = 0, iIndex = -1, jIndex;

            if (model instanceof ValidatingTableModel) {
                ValidatingTableModel valModel = (ValidatingTableModel) model;
                // Finds the model row of the entity, then converts it to the view row, so sorting
                // and filtering are followed.
                iIndex = valModel.getIndexOf(entity);
                iIndex = table.convertRowIndexToView(iIndex);

                // The key string is expected as prefix, then a dot, then the column name, then the
                // entity's decimal hash code. For example, "item.price12345" with hash code 12345
                // keeps index 5 up to length minus 5, which is "price".
                String keyStr = key.toString();
                jIndex = table.convertColumnIndexToView(valModel.getColumnIndex(
                            keyStr.substring(keyStr.indexOf(".") + 1,
                                keyStr.length() -
                                Integer.toString(entity.hashCode()).length())));

                TableColumnModel colModel = table.getColumnModel();

                // Summing the widths of the view columns before jIndex gives the cell's left edge
                // within the table.
                for (int i = 0; i < jIndex; i++) {
                    xTransform += colModel.getColumn(i).getWidth();
                }
            }

            int yTransform = 0;

            // Rows 0 through iIndex inclusive are summed, so the offset reaches the bottom of the
            // entity's row. When the model is not a ValidatingTableModel, iIndex stays -1 and the
            // sum is 0.
            for (int i = 0; i <= iIndex; i++) {
                yTransform += table.getRowHeight(i);
            }

            if (table.getParent() instanceof JViewport) {
                JViewport viewport = (JViewport) table.getParent();
                Point position = viewport.getViewPosition();

                int x = xTransform + validatingComponent.getX() - 2;
                int y = (validatingComponent.getY() + yTransform)
                        - feedbackComponent.getHeight() + 2;

                // Returns null when the icon would fall above the scrolled viewport position or
                // below the viewport's height; the caller then leaves the location unset.
                if ((validatingComponent.getY() + y) < (0 - position.y)) {
                    return null;
                }

                if ((y + feedbackComponent.getHeight()) > viewport.getHeight()) {
                    return null;
                }

                return new Point(x, y);
            }
        }

        // Not a table, or a table outside a viewport: the same corner rule as the two-argument
        // overload is used.
        int x = validatingComponent.getX() - 2;
        int y =
            (validatingComponent.getY() +
            validatingComponent.getHeight()) -
            feedbackComponent.getHeight() + 2;

        return new Point(x, y);
    }

    /** Update the feedback icons in the decorator's layered pane. */
    public void propertyChange(PropertyChangeEvent evt) {
        updateFeedBackLayer();
    }

    /** Update the feedback icons in the decorator's layered pane. */
    public void updateFeedBackLayer() {
        // Root pane checking stays off while icons are removed and added, and is switched back on
        // before the repaint.
        layeredPane.setRootPaneCheckingEnabled(false);

        clearFeedbackLayer();

        // With no model set, the layer is only cleared and no result icons are added.
        Map<Object, ValidationResult> messageMap = model == null ? null : model.getResult().keyMap();
        // The walk starts at offset (0,0) because child positions are relative to the content
        // pane.
        addFeedbackComponents(layeredPane.getContentPane(), messageMap, 0, 0);
        layeredPane.setRootPaneCheckingEnabled(true);
        layeredPane.repaint();
    }

    /**
     * @param validatingComponent
     *            the top-level component to descend
     */
    private void addFeedbackComponents(final Container validatingComponent,
        final Map<Object, ValidationResult> messageMap, int x, int y) {
        // Null containers end the recursion.
        if (validatingComponent == null) {
            return;
        }

        // Children of a collapsed pane are hidden, so they get no icons.
        if (validatingComponent instanceof JXCollapsiblePane) {
            if (((JXCollapsiblePane) validatingComponent).isCollapsed()) {
                return;
            }
        }

        // The tree lock keeps the child list stable while it is indexed.
        synchronized (validatingComponent.getTreeLock()) {
            int nComponents = validatingComponent.getComponentCount();

            for (int i = 0; i < nComponents; i++) {
                Component comp = validatingComponent.getComponent(i);

                if (!comp.isVisible() || !(comp instanceof JComponent)) {
                    continue;
                }

                // Icons themselves are skipped, so they are never decorated.
                if (layeredPane.getLayer(comp) != FEEDBACK_LAYER) {
                    // A component with a message key is handled as a unit; only keyless components
                    // are descended into, with their own position added to the offset.
                    if (!addFeedbackComponent((JComponent) comp, messageMap,
                                x, y)) {
                        addFeedbackComponents((Container) comp, messageMap,
                            x + comp.getX(), y + comp.getY());
                    }

                    // Info icons are checked for every visited component, whether or not it had a
                    // validation key.
                    if (infoComps != null) {
                        addInfoFeedbackComponent((JComponent) comp, x, y);
                    }
                }
            } // for i
        }
    }

    private boolean addFeedbackComponent(JComponent validatingComponent,
        Map<Object, ValidationResult> messageMap, int x, int y) {
        // An array key means a component, such as a table, with one key per entity field.
        Object key = OafUtils.getMessageKey(validatingComponent);

        if (key instanceof Object[]) {
            Object[] keys = (Object[]) key;

            for (Object object : keys) {
                addFeedbackComponent(validatingComponent, messageMap, object, x, y);
            }
        }

        if (key != null) {
            ValidationResult result = getValidationResult(validatingComponent,
                    messageMap, key);

            // getValidationResult returns the shared EMPTY instance for absent keys, so an
            // identity check is enough here.
            if (result != ValidationResult.EMPTY) {
                JComponent feedbackComponent = createFeedbackComponent(result);

                if (feedbackComponent != null) {
                    layeredPane.add(feedbackComponent, FEEDBACK_LAYER_CONSTRAINT);

                    Point origin = getFeedbackComponentOrigin(feedbackComponent,
                            validatingComponent);

                    if (origin != null) {
                        origin.translate(x, y);
                        feedbackComponent.setLocation(origin);
                    }
                }
            }

            // True tells the caller that the component had a key, even when no icon was added,
            // which stops descent into its children.
            return true;
        } else {
            return false;
        }
    }

    private boolean addFeedbackComponent(JComponent validatingComponent,
        Map<Object, ValidationResult> messageMap, Object key, int x, int y) {
        if (key != null) {
            ValidationResult results = getValidationResult(validatingComponent,
                    messageMap, key);

            if (results != ValidationResult.EMPTY) {
                JComponent feedbackComponent = createFeedbackComponent(results);

                // Only entity messages carry an item from which a table cell can be located.
                for (Object result : results.getMessages()) {
                    if (result instanceof EntityValidationMessage) {
                        EntityValidationMessage message = (EntityValidationMessage) result;

                        if (feedbackComponent != null) {
                            layeredPane.add(feedbackComponent,
                                FEEDBACK_LAYER_CONSTRAINT);

                            Point origin = getFeedbackComponentOrigin(feedbackComponent,
                                    validatingComponent, key, message.getItem());

                            if (origin != null) {
                                origin.translate(x, y);
                                feedbackComponent.setLocation(origin);
                            }
                        }
                    }
                }
            }

            return true;
        } else {
            return false;
        }
    }

    private ValidationResult getValidationResult(JComponent feedbackComponent,
        Map<Object, ValidationResult> messageMap, Object key) {
        // A null map, which occurs when no model is set, yields the empty result, so nothing is
        // drawn.
        if (messageMap == null) {
            return ValidationResult.EMPTY;
        }

        ValidationResult result = messageMap.get(key);

        return (result == null) ? ValidationResult.EMPTY : result;
    }

    private void clearFeedbackLayer() {
        synchronized (layeredPane.getTreeLock()) {
            // Iterating from the end keeps the indices still to be visited valid after each
            // removal.
            for (int i = layeredPane.getComponentCount() - 1; i >= 0; i--) {
                Component comp = layeredPane.getComponent(i);

                if (layeredPane.getLayer(comp) == FEEDBACK_LAYER) {
                    layeredPane.remove(i);
                }
            }
        }
    }

    /** Answers the model of this decorator. */
    public ValidationResultModel getModel() {
        return model;
    }

    /**
     * Only resizing is handled; the other ComponentAdapter callbacks keep their empty defaults.
     */
    public void componentResized(ComponentEvent e) {
        updateFeedBackLayer();
    }

    private boolean addInfoFeedbackComponent(JComponent validatingComponent,
        int x, int y) {
        Object key = OafUtils.getMessageKey(validatingComponent);

        // Only array keys, one per entity field, can be matched with info entries.
        if ((key != null) && (key instanceof Object[])) {
            Object[] keys = (Object[]) key;

            for (Object object : keys) {
                for (InfoComponent comp : infoComps) {
                    // An entry matches when the key string ends with the decimal hash code of the
                    // entry's object.
                    if (object.toString().endsWith(Integer.toString(comp.getObject().hashCode()))) {
                        JComponent feedbackComponent = createFeedbackComponent(comp);

                        if (feedbackComponent != null) {
                            Point point = getInfoFeedbackComponentOrigin(feedbackComponent,
                                    validatingComponent, comp);

                            // The icon is added only when it has a visible position; otherwise it
                            // is dropped.
                            if (point != null) {
                                point.translate(x, y);
                                feedbackComponent.setLocation(point);
                                layeredPane.add(feedbackComponent,
                                    FEEDBACK_LAYER_CONSTRAINT);
                            }
                        }
                    }
                }
            }
        }

        // Always returns true; the result does not depend on whether any icon was added.
        return true;
    }

    private Point getInfoFeedbackComponentOrigin(JComponent feedbackComponent,
        Component validatingComponent, InfoComponent comp) {
        if (validatingComponent instanceof JTable) {
            JTable table = (JTable) validatingComponent;
            TableModel model = table.getModel();
            int xTransform = 0, iIndex = -1, jIndex;

            if (model instanceof ValidatingTableModel) {
                ValidatingTableModel valModel = (ValidatingTableModel) model;
                // Locates the entry's object in the model and converts its row and the entry's key
                // column to view indices, as the validation overload does.
                iIndex = valModel.getIndexOf(comp.getObject());
                iIndex = table.convertRowIndexToView(iIndex);
                jIndex = table.convertColumnIndexToView(valModel.getColumnIndex(
                            comp.getKey()));

                TableColumnModel colModel = table.getColumnModel();

                for (int i = 0; i < jIndex; i++) {
                    xTransform += colModel.getColumn(i).getWidth();
                }
            }

            int yTransform = 0;

            for (int i = 0; i <= iIndex; i++) {
                yTransform += table.getRowHeight(i);
            }

            if (table.getParent() instanceof JViewport) {
                JViewport viewport = (JViewport) table.getParent();
                Point position = viewport.getViewPosition();
                int x = xTransform + validatingComponent.getX() - 2;
                int y = (validatingComponent.getY() + yTransform) -
                        feedbackComponent.getHeight() + 2;

                // The same viewport bounds test as for validation icons: null hides icons that
                // have scrolled out of view.
                if ((validatingComponent.getY() + y) < (0 - position.y)) {
                    return null;
                }

                if ((y + feedbackComponent.getHeight()) > viewport.getHeight()) {
                    return null;
                }

                return new Point(x, y);
            }
        }

        int x = validatingComponent.getX() - 2;
        int y =
            (validatingComponent.getY() +
            validatingComponent.getHeight()) -
            feedbackComponent.getHeight() + 2;

        return new Point(x, y);
    }
}
