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
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.RootPaneContainer;

import za.co.galdafen.utils.Utils;

/**
 * Shows validation icons on the layered pane above components whose message key has a result, and
 * rebuilds them whenever the result or the pane size changes.
 */
public final class RootPaneFeedbackDecorator extends ComponentAdapter implements
		PropertyChangeListener
{
	/** The layer of the layered pane that shows the feedback components */
	private static final int FEEDBACK_LAYER = 1;

	private static final Integer FEEDBACK_LAYER_CONSTRAINT = Integer
			.valueOf(FEEDBACK_LAYER);

	private ValidationResultModel model;
	private RootPaneContainer rootPaneContainer;

	/**
	 * Constructs a <code>RootPaneFeedbackDecorator</code> for the specified
	 * <code>RootPaneContainer</code>.
	 * 
	 * @param rootPaneContainer
	 *            The <code>RootPaneContainer</code> for which the decorator
	 *            will be constructed
	 */
	public RootPaneFeedbackDecorator(RootPaneContainer rootPaneContainer)
	{
		this(rootPaneContainer, null);
	}

	/**
	 * Constructs a <code>RootPaneFeedbackDecorator</code> for the specified
	 * <code>RootPaneContainer</code> and <code>ValidationResultModel</code>.
	 * 
	 * @param rootPaneContainer
	 *            The <code>RootPaneContainer</code> for which the decorator
	 *            will be constructed
	 * @param model
	 *            the <code>ValidationResultModel</code> to be used by the
	 *            decorator
	 */
	public RootPaneFeedbackDecorator(RootPaneContainer rootPaneContainer,
			ValidationResultModel model)
	{
		this.rootPaneContainer = rootPaneContainer;
		this.setModel(model);
		// Resizing moves the decorated components, so the icons are rebuilt to follow them.
		rootPaneContainer.getLayeredPane().addComponentListener(this);
	}

	/**
	 * Sets the Validation Model to be used by the decorator. Updates the
	 * decorator to use the specified <code>ValidationResultModel</code>
	 * 
	 * @param model
	 *            the new <code>ValidationResultModel</code>
	 */
	public void setModel(ValidationResultModel model)
	{
		if (this.model != null)
		{
			// Unregisters before switching so an old model no longer triggers updates.
			this.model.removePropertyChangeListener(this);
		}
		this.model = model;
		if (this.model != null)
		{
			// Listens only to the result property, so other model changes do not rebuild the
			// icons.
			this.model.addPropertyChangeListener(ValidationResultModel.PROPERTYNAME_RESULT, this);
		}
	}

	/**
	 * Create a feedback component for the given result.
	 * 
	 * @param result
	 *            the <code>ValidationResult</code> to be shown on the feedback
	 *            component
	 * @return the Feedback component
	 */
	private JComponent createFeedbackComponent(ValidationResult result)
	{
		Icon icon = ValidationResultViewFactory.getSmallIcon(result.getSeverity());
		JLabel label = new JLabel(icon);
		label.setToolTipText(Utils.textToHtml(result.getMessagesText()));
		label.setSize(label.getPreferredSize());
		return label;
	}

	/**
	 * Compute the origin for the given feedback component, located above the
	 * specified component. This implementation places the icon at the lower
	 * left corner of the component.
	 * 
	 * @param feedbackComponent
	 *            the created feedback component
	 * @param component
	 *            the component to be decorated
	 * @return the origin of the Feedback component
	 */
	private Point getFeedbackComponentOrigin(JComponent feedbackComponent,
			Component component)
	{
		// Puts the icon 3 pixels left of the component and 2 pixels below its bottom edge, e.g. a
		// component at (10, 20) 25 high with a 16-pixel icon gives (7, 31).
		int x = component.getX() - 3;
		int y = 2 + component.getY() + component.getHeight()
				- feedbackComponent.getHeight();
		return new Point(x, y);
	}

	// Updating the Feedback Layer ********************************************

	/**
	 * Updates the feedback components. Is called whenever the result changes.
	 * 
	 * @param evt
	 *            the PropertyChangeEvent
	 * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
	 */
	@Override
	public void propertyChange(PropertyChangeEvent evt)
	{
		updateFeedBackLayer();
	}

	/**
	 * Updates the Feedback Layer based on the model.
	 */
	private void updateFeedBackLayer()
	{
		// Old icons must go first, or each update would stack new icons on top of the previous
		// ones.
		clearFeedbackLayer();
		// With no model set, the layer is only cleared and no icons are added.
		this.addFeedbackComponents(rootPaneContainer.getLayeredPane(), model == null ? null
				: model.getResult().keyMap(), 0, 0);
		rootPaneContainer.getLayeredPane().repaint();
	}

	/**
	 * Adds Validation feedback components for the all components matching the
	 * messageMap in the given container and all child containers.
	 * 
	 * @param parent
	 *            the parent <code>Container</code>
	 * @param messageMap
	 *            used to locate validation components
	 * @param offsetX
	 *            the x offset of the parent component
	 * @param offsetY
	 *            the y offset of the parent component
	 */
	private void addFeedbackComponents(Container parent,
			Map<Object, ValidationResult> messageMap, int offsetX, int offsetY)
	{
		if (parent == null)
		{
			return;
		}
		// Holds the tree lock so the child count stays valid while the children are read.
		synchronized (parent.getTreeLock())
		{
			int count = parent.getComponentCount();
			for (int i = 0; i < count; i++)
			{
				Component child = parent.getComponent(i);
				if (child.isVisible() && child instanceof JComponent)
				{
					JComponent comp = (JComponent) child;
					// A component with a message key is not searched further, so its children
					// never get icons of their own.
					if (!addFeedbackComponent(comp, messageMap, offsetX, offsetY))
					{
						// Offsets add up along the path so icons are placed in layered pane
						// coordinates rather than each parent's coordinates.
						this.addFeedbackComponents((Container) child, messageMap, offsetX
								+ child.getX(), offsetY + child.getY());
					}
				}

			}
		}
	}

	/**
	 * Creates a validation feedback component based on the results (if any) in
	 * the given result map the given key.
	 * 
	 * @param comp
	 *            the component whose location the feedback should be based on
	 * @param messageMap
	 *            the <code>ValidationMessage</code>'s
	 * @param offsetX
	 *            the x offset of the parent component
	 * @param offsetY
	 *            the y offset of the parent component
	 * @return true if the given component has a key set
	 */
	private boolean addFeedbackComponent(JComponent comp,
			Map<Object, ValidationResult> messageMap, int offsetX, int offsetY)
	{
		Object key = OafUtils.getMessageKey(comp);
		if (key != null)
		{
			ValidationResult result = getValidationResult(comp, messageMap, key);
			// Compared by identity with the EMPTY constant, which getValidationResult returns for
			// a missing map or key.
			if (result != ValidationResult.EMPTY)
			{
				JComponent feedbackComponent = createFeedbackComponent(result);
				if (feedbackComponent != null)
				{
					rootPaneContainer.getLayeredPane().add(feedbackComponent,
							FEEDBACK_LAYER_CONSTRAINT);
					Point origin = getFeedbackComponentOrigin(feedbackComponent,
							comp);
					origin.translate(offsetX, offsetY);
					feedbackComponent.setLocation(origin);
				}
			}
			// True means the component has a message key, whether or not an icon was added.
			return true;
		}
		return false;
	}

	private ValidationResult getValidationResult(JComponent comp,
			Map<Object, ValidationResult> messageMap, Object key)
	{
		if (messageMap == null)
		{
			return ValidationResult.EMPTY;
		}
		ValidationResult result = messageMap.get(key);
		return result == null ? ValidationResult.EMPTY : result;
	}

	/**
	 * Removes all validation feedback components from the validation feedback
	 * layer.
	 */
	private void clearFeedbackLayer()
	{
		JLayeredPane layeredPane = rootPaneContainer.getLayeredPane();
		synchronized (layeredPane.getTreeLock())
		{
			// Goes backwards so removing a component does not shift the indexes still to be
			// checked.
			for (int i = layeredPane.getComponentCount() - 1; i >= 0; i--)
			{
				if (layeredPane.getLayer(layeredPane.getComponent(i)) == FEEDBACK_LAYER)
				{
					layeredPane.remove(i);
				}
			}
		}
	}

	public ValidationResultModel getModel()
	{
		return model;
	}

	/*
	 * (non-JavaDoc)
	 * 
	 * @see java.awt.event.ComponentAdapter#componentResized(java.awt.event.ComponentEvent)
	 */
	@Override
	public void componentResized(ComponentEvent e)
	{
		this.updateFeedBackLayer();
	}

}
