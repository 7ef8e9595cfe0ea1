/*
 * Side panel that shows the current step's title, its action buttons and tools, plus fixed Back
 * and Exit buttons. init lays out a title label at the top, a centre area holding a vertical
 * ButtonBar over a grid toolbar, and the Back and Exit buttons at the bottom. On each navigation
 * event the button bar and toolbar are emptied, then rebuilt from the step's action groups and
 * tools. The Back button is rebound to a BackAction for the previous step, or hidden when there is
 * none. NavBarButton reads four extra action keys for colour, visibility and input verification.
 */
package za.co.galdafen.oaf;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.plaf.DimensionUIResource;
import javax.swing.plaf.basic.BasicHTML;

import za.co.galdafen.oaf.actions.ExitAction;
import za.co.galdafen.oaf.components.MinSizeLabel;
import za.co.galdafen.oaf.events.ApplicationNavigationEvent;
import za.co.galdafen.oaf.events.ApplicationNavigationListener;
import za.co.galdafen.oaf.layout.VerticalLayout;

/**
 * Navigation bar for the application step display tasks, functions and steps.
 *
 */
public class NavBar extends JPanel implements ApplicationNavigationListener {

	/**
	 * Extra Action value keys honoured by NavBarButton: colours are Color objects; visible and
	 * verifyInput are Booleans.
	 */
	public static final String ACTIONKEY_BACKGROUND = "background"; //$NON-NLS-1$
	public static final String ACTIONKEY_FOREGROUND = "foreground"; //$NON-NLS-1$
	public static final String ACTIONKEY_VERIFY_INPUT = "verifyInput"; //$NON-NLS-1$
	public static final String ACTIONKEY_VISIBLE = "visible"; //$NON-NLS-1$

	static class NavBarButton extends JButton {

		@Override
		protected void actionPropertyChanged(Action a, String propertyName) {
			// A change to the visible value shows or hides the button; with no action the button
			// is shown.
			if (ACTIONKEY_VISIBLE.equals(propertyName)) {
				setVisible((a != null) ? ((Boolean) a.getValue(ACTIONKEY_VISIBLE)).booleanValue() : true);
			}
			super.actionPropertyChanged(a, propertyName);
		}

		@SuppressWarnings("nls")
		@Override
		protected void configurePropertiesFromAction(Action a) {
			super.configurePropertiesFromAction(a);
			if (a != null) {
				String s = (String) a.getValue(Action.NAME);
				// Plain names are wrapped in centred HTML so long names wrap across lines; names
				// that are already HTML are left untouched.
				if (s != null && !BasicHTML.isHTMLString(s)) {
					setText("<html><body align=\"center\">" + s + "</body></html>"); //$NON-NLS-1$ //$NON-NLS-2$
				}
				if (a.getValue(ACTIONKEY_BACKGROUND) != null) {
					setBackground((Color) a.getValue(ACTIONKEY_BACKGROUND));
				}
				if (a.getValue(ACTIONKEY_FOREGROUND) != null) {
					setForeground((Color) a.getValue(ACTIONKEY_FOREGROUND));
				}
				if (a.getValue(ACTIONKEY_VISIBLE) != null) {
					setVisible((Boolean) a.getValue(ACTIONKEY_VISIBLE));
				}
				if (a.getValue(ACTIONKEY_VERIFY_INPUT) != null) {
					setVerifyInputWhenFocusTarget((Boolean) a.getValue(ACTIONKEY_VERIFY_INPUT));
				}
			}
		}

		public NavBarButton() {
			super();
		}

		public NavBarButton(Action a) {
			super(a);
		}

		@Override
		public void updateUI() {
			// Always installs NavBarButtonUI whatever the look and feel; JButton calls updateUI
			// during construction, so every NavBarButton gets it from the start.
			setUI(new NavBarButtonUI());
		}
	}

	public NavBar() {
		super();
		init();
	}

	@Override
	public void updateUI() {
		setUI(new NavBarUI());
	}

	private JPanel titlePanel;
	private ButtonBar buttonBar;
	private JToolBar toolPanel;
	private JPanel bottomPanel;
	private JButton exitButton;
	private JButton backButton;
	private JLabel titleLabel;

	private void init() {
		// Installs NavBarUI before the layout and children are set up.
		updateUI();
		setLayout(new BorderLayout(2, 2));
		add(getTitlePanel(), BorderLayout.NORTH);
		JPanel centerPanel = new JPanel(new BorderLayout());
		centerPanel.setOpaque(false);
		centerPanel.setBackground(getBackground());
		add(centerPanel, BorderLayout.CENTER);

		buttonBar = new ButtonBar();
		centerPanel.add(buttonBar, BorderLayout.NORTH);

		JPanel toolPanelHolder = new JPanel();
		toolPanelHolder.setOpaque(false);
		toolPanelHolder.setLayout(new FlowLayout(FlowLayout.CENTER, 1, 0));
		centerPanel.add(toolPanelHolder, BorderLayout.CENTER);
		toolPanel = new JToolBar();
		toolPanel.setOpaque(false);
		// Zero rows lets the grid grow downward; the column count is reset as each tool is added.
		toolPanel.setLayout(new java.awt.GridLayout(0, 1, 3, 3));
		toolPanel.setBorder(null);
		toolPanelHolder.add(toolPanel);
		add(getBottomPanel(), BorderLayout.SOUTH);
	}

	private JPanel getBottomPanel() {
		if (bottomPanel == null) {
			bottomPanel = new JPanel(new VerticalLayout(1));
			bottomPanel.setOpaque(false);
			bottomPanel.add(getBackButton());
			bottomPanel.add(getExitButton());
		}
		return bottomPanel;
	}

	private JButton getBackButton() {
		if (backButton == null) {
			backButton = new NavBarButton();
			// False here means clicking Back or Exit does not first run the focused field's input
			// verifier, so a user can leave even with invalid input.
			backButton.setVerifyInputWhenFocusTarget(false);
		}
		return backButton;
	}

	private JButton getExitButton() {
		if (exitButton == null) {
			exitButton = new NavBarButton(new ExitAction());
			exitButton.setVerifyInputWhenFocusTarget(false);
		}
		return exitButton;
	}

	/**
	 * Only the step-specific buttons and tools are removed; the title and the Back and Exit
	 * buttons stay in place.
	 */
	protected void clear() {
		buttonBar.removeAll();
		toolPanel.removeAll();
	}

	private JButton addAction(Action a) {
		return buttonBar.add(a);
	}

	private static class BackAction extends AbstractAction {
		/**
		 * The step that Back returns to; it is fixed when the action is built for the current
		 * step.
		 */
		UIStep previousStep;

		public BackAction(UIStep previousStep) {
			super();
			this.previousStep = previousStep;
			putValue(AbstractAction.NAME, Messages.getString("NavBar.Back")); //$NON-NLS-1$
			putValue(AbstractAction.MNEMONIC_KEY, (int) 'B');
			putValue(AbstractAction.SMALL_ICON, Application.getInstance().getSmallIcon("go-previous.png")); //$NON-NLS-1$
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// The current step must agree to discard its state; when discard() returns false the
			// user stays on the current step.
			if (Application.getInstance().getCurrentStep().discard()) {
				Application.getInstance().setUiStep(previousStep);
			}
		}
	}

	/**
	 * A button panel that stacks its buttons vertically.
	 */
	private final static class ButtonBar extends JPanel {
		private static final Insets buttonInsets = new Insets(2, 2, 2, 2);

		public ButtonBar() {
			setLayout(new VerticalLayout(1));
			setOpaque(false);
			setDoubleBuffered(true);
		}

		/**
		 * Creates the button and adds it to this panel. The text is set again here after
		 * setAction, so the name is wrapped in centred HTML even when it was already HTML.
		 */
		public NavBarButton add(Action a) {
			NavBarButton button = new NavBarButton();
			button.setAction(a);
			button.setText("<html><body align=\"center\">" + a.getValue("Name") + "</body></html>"); //$NON-NLS-1$ //$NON-NLS-2$
			button.setHorizontalAlignment(SwingConstants.CENTER);
			button.setHorizontalTextPosition(SwingConstants.RIGHT);
			button.setVerticalTextPosition(SwingConstants.CENTER);
			button.setMargin(buttonInsets);
			button.setIconTextGap(3);
			button.setEnabled(a.isEnabled());
			add(button);
			return button;
		}

		private void addSeparator() {
			add(new JSeparator(JSeparator.HORIZONTAL));
		}

		@SuppressWarnings("nls")
		public void requestFocusOnAction(Action a) {
			// Holds the tree lock so the child list cannot change during the scan. Actions are
			// compared by identity, and only the first matching button gets focus.
			synchronized (getTreeLock()) {
				Component[] c = getComponents();
				for (int i = 0; i < c.length; i++) {
					if (c[i] instanceof AbstractButton && ((AbstractButton) c[i]).getAction() == a) {
						c[i].requestFocus();
						break;
					}
				}
			}
		}
	}

	private final static class ToolButton extends JButton {
		/**
		 * A fixed 32×32 preferred size keeps every tool cell in the grid the same size.
		 */
		private static final Dimension toolSize = new DimensionUIResource(32, 32);

		@SuppressWarnings("boxing")
		public ToolButton(Action a) {
			super(a);
			setPreferredSize(toolSize);
			setFocusable(false);
			setRolloverEnabled(true);
		}

		/**
		 * Copies properties from the Action into the JButton.
		 */
		@SuppressWarnings({ "boxing", "nls" })
		@Override
		protected void configurePropertiesFromAction(Action a) {
			if (a == null) {
				return;
			}
			// Copies only the mnemonic, tooltip, icon, command, enabled state and visibility, so
			// tool buttons never show the action's name as text. Visibility defaults to true when
			// the action has no visible value.
			Integer mnemonic = (Integer) a.getValue(Action.MNEMONIC_KEY);
			if (mnemonic != null) {
				setMnemonic(mnemonic);
			}
			setToolTipText((String) a.getValue(Action.SHORT_DESCRIPTION));
			setIcon((Icon) a.getValue(Action.SMALL_ICON));
			setActionCommand((String) a.getValue(Action.ACTION_COMMAND_KEY));
			setEnabled(a.isEnabled());
			setVisible(a.getValue("visible") == null ? true : ((Boolean) a.getValue("visible")).booleanValue());
		}
	}

	private final static class ToggleToolButton extends JToggleButton {
		private static final Dimension toolSize = new Dimension(32, 32);

		@SuppressWarnings("boxing")
		public ToggleToolButton(Action a) {
			super(a);
			setPreferredSize(toolSize);
			setFocusable(false);
		}

		/**
		 * Copies properties from the Action into the JButton.
		 */
		@SuppressWarnings({ "boxing", "nls" })
		@Override
		protected void configurePropertiesFromAction(Action a) {
			if (a == null) {
				return;
			}
			Integer mnemonic = (Integer) a.getValue(Action.MNEMONIC_KEY);
			if (mnemonic != null) {
				setMnemonic(mnemonic);
			}
			setToolTipText((String) a.getValue(Action.SHORT_DESCRIPTION));
			setIcon((Icon) a.getValue(Action.SMALL_ICON));
			setActionCommand((String) a.getValue(Action.ACTION_COMMAND_KEY));
			setEnabled(a.isEnabled());
			// Selection follows the action's SELECTED_KEY, and counts as unselected when the value
			// is absent.
			Boolean cur = (Boolean) a.getValue(Action.SELECTED_KEY);
			setSelected(cur == null ? false : cur.booleanValue());
		}
	}

	/**
	 * Focuses the first focusable, enabled component in the button bar; when none qualifies, focus
	 * goes to the Back button.
	 */
	public void activate() {
		Component[] children = buttonBar.getComponents();
		boolean done = false;
		for (int i = 0; !done && i < children.length; i++) {
			if (children[i].isFocusable() && children[i].isEnabled()) {
				children[i].requestFocus();
				done = true;
			}
		}

		if (!done && getBackButton() != null) {
			getBackButton().requestFocus();
		}

	}

	public void requestFocusOnAction(Action a) {
		buttonBar.requestFocusOnAction(a);
	}

	public void transferFocusOut() {
		// Moves focus to the component after the Exit button, which is the last button in this
		// panel.
		exitButton.transferFocus();
	}

	private void addTool(Action a) {
		toolPanel.add(new ToolButton(a));
		// Columns grow with the tool count up to four, e.g. 2 tools give 2 columns, and 6 tools
		// give 4 columns over 2 rows.
		int cols = Math.max(1, Math.min(toolPanel.getComponentCount(), 4));
		((GridLayout) toolPanel.getLayout()).setColumns(cols);
		toolPanel.doLayout();
	}

	private void addToggleTool(Action a) {
		toolPanel.add(new ToggleToolButton(a));
		int cols = Math.max(1, Math.min(toolPanel.getComponentCount(), 4));
		((GridLayout) toolPanel.getLayout()).setColumns(cols);
		toolPanel.doLayout();
	}

	/**
	 * Every group, including the last, is followed by a horizontal separator.
	 */
	private final void addActionGroup(ActionGroup ag) {
		Action[] a = ag.getActions();
		for (int i = 0; i < a.length; i++) {
			addAction(a[i]);
		}
		buttonBar.addSeparator();
	}

	public JButton getButtonForAction(Action a) {
		JButton button = null;
		Component[] components = buttonBar.getComponents();
		for (Component c : components) {
			// Separators are skipped because they are not JButtons; matching uses equals on the
			// button's action.
			if (c instanceof JButton && ((JButton) c).getAction().equals(a)) {
				button = (JButton) c;
				break;
			}
		}
		return button;
	}

	private JPanel getTitlePanel() {
		if (titlePanel == null) {
			titlePanel = new JPanel();
			titlePanel.setOpaque(false);
			titlePanel.setLayout(new BorderLayout());
			titlePanel.setBorder(BorderFactory.createEmptyBorder(1, 2, 1, 2));
			titlePanel.add(getTitleLabel(), BorderLayout.CENTER);
		}
		return titlePanel;
	}

	private JLabel getTitleLabel() {
		if (titleLabel == null) {
			// JLabel's constructor calls updateUI, so secondaryText is applied first and then
			// replaced by primaryText below. Any later look-and-feel update switches the label
			// back to secondaryText.
			titleLabel = new MinSizeLabel(130, 30) {

				/*
				 * (non-Javadoc)
				 * @see javax.swing.JLabel#updateUI()
				 */
				@Override
				public void updateUI() {
					super.updateUI();
					setForeground(UIManager.getColor("secondaryText"));
				}
			};
			titleLabel.setHorizontalAlignment(SwingConstants.CENTER);
			titleLabel.setForeground(UIManager.getColor("primaryText"));
		}
		return titleLabel;
	}

	/*
	 * (non-Javadoc)
	 * @see za.co.galdafen.oaf.events.ApplicationNavigationListener#currentStepChanged(za.co.galdafen.oaf.events.ApplicationNavigationEvent)
	 */
	@Override
	public void currentStepChanged(ApplicationNavigationEvent evt) {
		// Old buttons are removed before rebuilding, and invalidate plus repaint make the panel
		// lay out and draw the new set.
		clear();
		setCurrentStep(evt.getCurrentStep());
		invalidate();
		repaint();
	}

	@SuppressWarnings("nls")
	protected void setCurrentStep(UIStep currentStep) {
		// A null step only blanks the title; the Back and Exit buttons keep whatever state they
		// had.
		if (currentStep == null) {
			setTitle("");
		} else {
			buildChildrenFromStep(currentStep);

			// Without a current task the panel's own component name is used; a null title leaves
			// the label empty instead of showing bold HTML.
			String title = currentStep.getCurrentTask() == null ? getName() : currentStep.getCurrentTask().getTitle();
			setTitle(title == null ? "" : "<html><body align=\"center\"><b>" + title + "</b></body></html>");
		}
	}

	protected void setTitle(String title) {
		getTitleLabel().setText(title);
	}

	private void buildChildrenFromStep(UIStep step) {
		ActionGroup[] actionGroups = step.getActionGroups();
		if (actionGroups != null) {
			for (int i = 0; i < actionGroups.length; i++) {
				addActionGroup(actionGroups[i]);
			}
		}

		Action[] tools = step.getTools();
		if (tools != null) {
			for (int i = 0; i < tools.length; i++) {
				// A tool whose "toggle" value is Boolean true becomes a ToggleToolButton; an
				// absent or false value gives a plain ToolButton.
				Boolean mbValue = (Boolean) tools[i].getValue("toggle");
				if (mbValue != null && mbValue.booleanValue()) {
					addToggleTool(tools[i]);
				} else {
					addTool(tools[i]);
				}
			}
		}

		// backButton is non-null here because init built the bottom panel, which created it.
		UIStep previousStep = step.getPreviousStep();
		if (previousStep == null) {
			backButton.setAction(null);
			backButton.setVisible(false);
		} else {
			backButton.setAction(new BackAction(previousStep));
			backButton.setVisible(true);
		}
	}
}
