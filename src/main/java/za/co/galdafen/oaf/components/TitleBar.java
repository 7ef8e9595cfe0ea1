package za.co.galdafen.oaf.components;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

/**
 * Title bar component.  Supports an optional toolbar along the east edge.
 * 
 */
public class TitleBar extends JComponent {

	private JLabel titleLabel = null;
	private String title;
	private MToolbar toolBar;

	/**
	 * Constructs an empty title bar.
	 */
	public TitleBar() {
		this(null);
	}
	
	/**
	 * Constructs a  title bar with the supplied text.
	 * 
	 * @param title
	 */
	public TitleBar(String title) {
		super();
		setLayout(new BorderLayout());
		setBorder(BorderFactory.createEmptyBorder(0,10,0,3));
		setFocusable(false);
		setOpaque(false);
		// Safe before the label is added because getTitleLabel creates it on demand.
		if(title != null) 
			setTitle(title);
		
		add(getTitleLabel(), BorderLayout.CENTER);
		toolBar = new MToolbar();
		toolBar.setFloatable(false);
		toolBar.setOpaque(false);
		// The toolbar and its buttons are not focusable, so clicking a tool does not take focus
		// from the content below.
		toolBar.setFocusable(false);
		toolBar.setBorder(null);
		add(toolBar, BorderLayout.EAST);
	}

	/**
	 * Returns the title label.
	 * 
	 * @return the title label
	 */
	protected JLabel getTitleLabel() {
		if (titleLabel == null) {
			// updateUI is overridden so the colour and font are read again whenever the look and
			// feel changes.
			titleLabel = new MinSizeLabel(100,19) {

				@Override
				public void updateUI() {
					super.updateUI();
					setForeground(UIManager.getColor("secondaryText"));
					setFont(UIManager.getFont("TaskPane.titleFont"));
				}
			};
			titleLabel.setHorizontalAlignment(SwingConstants.LEFT);
			titleLabel.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 2));
			titleLabel.setFont(UIManager.getFont("TaskPane.titleFont"));
		}
		return titleLabel;
	}
	
	/**
	 * Sets the horizontal alignment of the title.  The default is left.
	 * @param horizontalAlignment
	 */
	public void setHorizontalAlignment(int horizontalAlignment) {
		// Relies on the label that the constructor always creates.
		titleLabel.setHorizontalAlignment(horizontalAlignment);
	}

	/**
	 * Gets the title.
	 * 
	 * @return the title
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * Set the title text.
	 * 
	 * @param title
	 */
	public void setTitle(String title) {
		this.title = title;
		
		getTitleLabel().setText(title);
	}

	@Override
	protected void paintComponent(Graphics g) {
		Graphics2D g2d = (Graphics2D) g;

		Paint old = g2d.getPaint();

		// The colours swap for right-to-left orientation, so getColor1 is always at the leading
		// edge.
		GradientPaint p = new GradientPaint(0, getWidth() / 2f,
				getComponentOrientation().isLeftToRight() ? getColor1() : getColor2(),
				getWidth(), getHeight(),
				getComponentOrientation().isLeftToRight() ? getColor2() : getColor1());

        g2d.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING,
                             RenderingHints.VALUE_COLOR_RENDER_QUALITY);
        g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                             RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g2d.setRenderingHint(RenderingHints.KEY_RENDERING,
                             RenderingHints.VALUE_RENDER_QUALITY);
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                             RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setPaint(p);
		// The round rectangle is twice the corner size tall, and the fillRect below overlaps its
		// lower half, so only the top corners are rounded. With a height of 20, the arc covers 0
		// to 6 and the rectangle covers 3 to 20.
		g.fillRoundRect(0, 0, getWidth(), (getRoundHeight()) *2, getRoundHeight(), getRoundHeight());
		g.fillRect(0, getRoundHeight(), getWidth(), getHeight() - getRoundHeight());
		

		g2d.setPaint(old);
	}

	/**
	 * Returns the height of the rounded corners.
	 *
	 * @return the corner diameter
	 */
	private int getRoundHeight() {
		// Used as both arc width and arc height.
		return 3;
	}
	
	/**
	 *  Returns the first color of the gradient.
	 *   
	 *  @return the gradient color 1
	 */
	protected Color getColor1() {
		return UIManager.getColor("secondary");
	}
	
	/**
	 *  Returns the second color of the gradient.
	 *   
	 *  @return the gradient color 2
	 */
	protected Color getColor2() {
		return UIManager.getColor("primary");
	}

	/**
	 * Add a toolbar button for the action.
	 * 
	 * @param action
	 * @return the created button
	 */
	public AbstractButton addTool(Action action) {
		return addTool(action, false);
	}
	
	/**
	 * Adds a toolbar separator. 
	 */
	public void addSeparator() {
		toolBar.addSeparator();
	}
		
	/**
	 * Adds a tool for the action. A toggle button is used whenever the
	 * {@link Action#SELECTED_KEY} value is set; the toggle flag is ignored.
	 * 
	 * @param action
	 * @param toggle flag indicating whether to use a toggle or not
	 * @return the created button
	 */
	public AbstractButton addTool(Action action, boolean toggle) {
		AbstractButton btn = null;
		
		// Any non-null selected value, including FALSE, produces a toggle button.
		if(action.getValue(Action.SELECTED_KEY) == null)
			btn = toolBar.add(action);
		else 
			btn = toolBar.addToggle(action);
		
		btn.setFocusable(false);
		return btn;
	}
}
