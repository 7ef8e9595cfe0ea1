/*
 * Builds the application's main window. At construction it sets the title and three icon sizes,
 * installs a glass pane with a large busy indicator that swallows input, and, when a background
 * monitor service resolves, adds a small busy label to the status bar. That label listens to the
 * service, shows itself while tasks run and opens a table of tasks when clicked. setCurrentStep
 * routes through setUiStep, which validates the new step before it deactivates the old one and
 * hands over to the superclass. Place actions are loaded from plugin extensions the first time
 * they are requested.
 */
package za.co.galdafen.ui;

import com.jgoodies.validation.Severity;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.RoundRectangle2D;
import java.net.URL;
import java.util.ArrayList;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.EventListenerList;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableCellRenderer;

import org.java.plugin.PluginClassLoader;
import org.java.plugin.PluginManager;
import org.java.plugin.registry.Extension;
import org.java.plugin.registry.ExtensionPoint;
import org.jdesktop.swingx.JXBusyLabel;
import org.jdesktop.swingx.JXPanel;
import org.jdesktop.swingx.icon.EmptyIcon;
import org.jdesktop.swingx.painter.BusyPainter;

import za.co.galdafen.ioc.IObjectContainer;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.oaf.components.alert.AlerterPane;
import za.co.galdafen.oaf.progress.BackgroundMonitorService;
import za.co.galdafen.plaf.MesBorders;
import za.co.galdafen.practice.User;
import za.co.galdafen.ui.concurrency.BackgroundTaskCellEditor;
import za.co.galdafen.ui.concurrency.BackgroundTaskMonitor;
import za.co.galdafen.ui.concurrency.BackgroundTaskTableModel;
import za.co.galdafen.utils.logging.LogUtils;

public class MainFrame extends GaldaFenFrame {

	/**
	 * The panel installed as the glass pane; it holds busyLabel centred and consumes input sent to
	 * it.
	 */
	private JComponent glassComponent;
	/**
	 * Large spinner on the glass pane; setBusy changes its text, size and animation, so it relies
	 * on createGlassPane having run during construction.
	 */
	private JXBusyLabel busyLabel;
	private EventListenerList listenerList = new EventListenerList();
	/**
	 * Current workflow step, null until one is set or after setUiStep(null).
	 */
	private UIStep uiStep;
	/**
	 * Cached result of loadPlaceActions; null until a load reaches its final assignment.
	 */
	private Action[] placeActions;
	
	public MainFrame() {
		initialize();
	}
	
	protected void createListeners() {
		super.createListeners();
	}

	private void initialize() {
		setTitle(GaldaFen.getInstance().getTitle());
		ArrayList<Image> icons = new ArrayList<Image>(3);
		icons.add(loadAppIcon("images/galdafen16.png"));
		icons.add(loadAppIcon("images/galdafen32.png"));
		icons.add(loadAppIcon("images/galdafen48.png"));
		setIconImages(icons);
		createGlassPane();
		// The user name is null when nobody is logged on.
		getTitleBar().setUserName(User.getCurrentUser() == null ? null :
			User.getCurrentUser().getUserName());
		JComponent backgroundTaskMonitor = getBackgroundTaskMonitor();
		if (backgroundTaskMonitor != null) {
			// Inserts ahead of the status bar's last two components; with five components present
			// it goes in at index 3.
			getStatusBar().add(backgroundTaskMonitor, getStatusBar().getComponentCount() - 2);
		}
	}

	private JComponent getBackgroundTaskMonitor() {

		// Returns null when no container is registered, when the service does not resolve, or when
		// any exception is thrown while wiring it up (that exception is logged).
		IObjectContainer container = Application.getInstance().getManager(IObjectContainer.class);
		if (container != null) {
			try {
				final BackgroundMonitorService monitorService = container.resolve(BackgroundMonitorService.class);
				if (monitorService == null)
					return null;
				final JXBusyLabel taskBusyLabel = new JXBusyLabel(new Dimension(16, 16));
				// Stays hidden until the listener below sees a task added.
				taskBusyLabel.setVisible(false);
				
				monitorService.addMonitorListener(new BackgroundMonitorService.Listener() {
					
					@Override
					public void taskRemoved(BackgroundMonitorService.Task<?> task) {
						updateTaskMonitor(monitorService, taskBusyLabel);
					}
					
					public void taskMessage(BackgroundMonitorService.Task<?> task, Severity severity, String msg, Throwable ex) {
						// Messages with a throwable go to the application's throwable dialog;
						// plain messages appear as an alert over the work area, with the task's
						// text passed along.
						if (ex != null) {
							Application.showThrowable(null, msg, ex);
						}
						else {
							AlerterPane.showMessage(getWorkArea(), msg, task.getText(), getMessageType(severity));
						}
					}
					
					private int getMessageType(Severity severity) {
						if (Severity.ERROR.equals(severity)) {
							return 0;
						}
						else if (Severity.WARNING.equals(severity)) {
							return 2;
						}
						else {
							return 1;
						}
					}
					
					@Override
					public void taskAdded(BackgroundMonitorService.Task<?> task) {
						updateTaskMonitor(monitorService, taskBusyLabel);
					}

					/**
					 * Shows the busy indicator only while background tasks are running.
					 */
					protected void updateTaskMonitor(
							BackgroundMonitorService monitorService,
							JXBusyLabel taskBusyLabel) {
						
						// Visibility and animation follow the live task count, so a task added and
						// then removed leaves the label hidden and stopped; invalidate lets the
						// status bar re-lay out around it.
						boolean hasTasks = monitorService.getTaskCount() > 0;
						taskBusyLabel.setVisible(hasTasks);
						taskBusyLabel.setBusy(hasTasks);
						getStatusBar().invalidate();
					}
				});
				
				taskBusyLabel.addMouseListener(new MouseAdapter() {
					
					private Popup popup;

					@Override
					public void mouseClicked(MouseEvent e) {
						// Clicks toggle the popup: a click while it is open only hides it.
						if (popup != null) {
							popup.hide();
							popup = null;
							return;
						}
						
						int taskCount = monitorService.getTaskCount();
						// With no tasks there is nothing to list, so no popup is created.
						if (taskCount == 0)
							return;
						
						JComponent taskMonitor = createTaskMonitorPopup(monitorService);
						Dimension prefSize = taskMonitor.getPreferredSize();
						// Aligns the popup's right edge with the label's right edge and its bottom
						// with the label's top; for a 16-pixel label and a 360 by 110 popup the
						// offset is (-344, -110) before conversion to screen coordinates.
						Point location = new Point(taskBusyLabel.getWidth() 
								- (prefSize.width), -prefSize.height);
						SwingUtilities.convertPointToScreen(location, taskBusyLabel);
						popup = PopupFactory.getSharedInstance().getPopup(taskBusyLabel, taskMonitor, location.x, location.y);
						popup.show();
						
						// Hides the open popup once the last task is removed; a new listener is
						// registered on each click that opens a popup.
						monitorService.addMonitorListener(new BackgroundMonitorService.Listener() {
							
							@Override
							public void taskRemoved(BackgroundMonitorService.Task<?> task) {
								if (monitorService.getTaskCount() == 0 && popup != null) {
									popup.hide();
									popup = null;
								}
							}
							
							public void taskMessage(BackgroundMonitorService.Task<?> task, Severity severity, String msg, Throwable ex) {
							}
							
							@Override
							public void taskAdded(BackgroundMonitorService.Task<?> task) {
							}
						});
					}
				});
				return taskBusyLabel;
			}
			catch (Exception ex) {
				LogUtils.logException(ex);
			}
		}
		return null;
	}

	private static Image loadAppIcon(String imageName) {
		// Returns null when the resource cannot be found, so the icon list may hold null entries.
		URL url = GaldaFen.getResource(imageName);
		Image image = null;
		if (url != null) {
			image = (new ImageIcon(url)).getImage();
		}
		return image;
	}
	
	
	@Override
	public void setUiStep(UIStep value) {
		// The finally block restores the default cursor on every exit, including the early
		// returns.
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		try {
			// Setting the same step again does nothing.
			if (value == uiStep)
				return;
			if (value != null && !value.preValidate())
				return;
			if (uiStep != null) {
				// The old step is deactivated only after the new step's preValidate passes, so a
				// refused step leaves the old step current and active.
				uiStep.deactivate();
			}
			// Kept so the step-changed event can report both the old and the new step.
			UIStep oldWorkflowStep = uiStep;
			uiStep = value;
			// Clearing the step only deactivates the old one; title, user name and navigation keep
			// their previous state.
			if (value == null) {
				return;
			}
			getTitleBar().setTitle(value.getTitle());
			getTitleBar().setUserName(User.getCurrentUser() == null ? null :
				User.getCurrentUser().getUserName());
			updateNavBar(oldWorkflowStep, value);
			super.setCurrentStep(value);
			// Activation is skipped when the step has no UI or the frame is not yet displayable.
			if (value.getUI() != null && isDisplayable()) {
				value.activate();
			}
		}
		finally {
			setCursor(Cursor.getDefaultCursor());
		}
	}

	private void updateNavBar(UIStep oldWorkflowStep, UIStep value) {
		GaldaFen.getInstance().fireCurrentStepChanged(value, oldWorkflowStep);
	}

	@Override
	public void setBusy(boolean busy) {
		setBusy(busy, null);
	}

	@Override
	public void setBusy(boolean busy, String message) {
		if (busy) {
			blockInput();
		}
		else {
			allowInput();
		}
		// A null message clears the text but keeps the preferred size set for the last non-null
		// message.
		busyLabel.setText(message);
		if (message != null) {
			FontMetrics metrics = busyLabel.getFontMetrics(busyLabel.getFont());
			// Width grows with the message: a message 120 pixels wide gives a 220 by 84 label.
			busyLabel.setPreferredSize(new Dimension(100 + metrics.stringWidth(message), 84));
		}
		busyLabel.setBusy(busy);
	}

	private void createGlassPane() {
		busyLabel = new JXBusyLabel(new Dimension(82, 84));
		// Rounded bars are laid out around a 59-pixel circle inside the 84-pixel label, with 14
		// points and a trail length of six.
		BusyPainter painter = new BusyPainter(new RoundRectangle2D.Float(0.0f, 0.0f, 17.0f, 5.3f, 10.0f, 10.0f), new Ellipse2D.Float(12.5f, 12.5f, 59.0f, 59.0f));
		painter.setTrailLength(6);
		painter.setPoints(14);
		painter.setFrame(1);
		painter.setBaseColor(new Color(220, 220, 255, 128));
		painter.setHighlightColor(new Color(0, 0, 128));
		busyLabel.setPreferredSize(new Dimension(84, 84));
		busyLabel.setIcon(new EmptyIcon(84, 84));
		busyLabel.setBusyPainter(painter);
		busyLabel.setHorizontalAlignment(JLabel.CENTER);
		busyLabel.setForeground(UIManager.getColor("disabledText"));
		busyLabel.setFont(busyLabel.getFont().deriveFont(18.0f));
		JXPanel panel = new JXPanel();
		panel.setLayout(new GridBagLayout());
		panel.add(busyLabel, new GridBagConstraints());
		panel.setOpaque(false);
		glassComponent = panel;
		// Consuming presses keeps clicks from reaching the components under the glass pane while
		// it is shown.
		glassComponent.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent me) {
				me.consume();
			}
		});
		glassComponent.requestFocus();
		// Takes focus back whenever it loses it, so key events keep reaching the key listener
		// below.
		glassComponent.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e) {
				glassComponent.requestFocus();
			}
		});
		glassComponent.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				switch (e.getKeyCode()) {
				// Escape asks the main frame to close and shuts the application down only if the
				// close succeeds; every other key press is consumed.
				case KeyEvent.VK_ESCAPE:
					if (GaldaFen.getMainFrame().close()) {
						GaldaFen.getInstance().shutdown();
					}
					break;
				default:
					e.consume();
				}
			}
		});
		setGlassPane(glassComponent);
	}

	public UIStep getUiStep() {
		return uiStep;
	}

	@Override
	public void setCurrentStep(UIStep UIStep) {
		setUiStep(UIStep);
	}

	protected boolean isLoggedOn(UIStep step) {
		// Any non-null step counts as logged on.
		return step != null;
	}
	
	protected Action[] getPlaceActions() {
		// Without a plugin manager nothing is loaded and the field is returned as it is, null
		// unless a load already completed.
		if (GaldaFen.getInstance().getPluginManager() != null) {
			if (placeActions == null) {
				loadPlaceActions();
			}
		}
	
		return placeActions;
	}

	private void loadPlaceActions() {
		ArrayList<Action> actions = new ArrayList<Action>();
		try {
			PluginManager pluginManager = GaldaFen.getInstance().getPluginManager();
			ExtensionPoint pa = pluginManager.getRegistry().getExtensionPoint("za.co.galdafen.plugin.core", "placeAction");
			// A missing extension point returns before placeActions is assigned, so it stays null
			// and the next call tries again.
			if (pa == null)
				return;
			for (Extension extension : pa.getConnectedExtensions()) {
				Extension.Parameter classParam = extension.getParameter("class");
				Action cls = null;
				// Extensions with no class parameter are skipped.
				if (classParam != null) {
					PluginClassLoader classLoader = pluginManager.getPluginClassLoader(extension.getDeclaringPluginDescriptor());
					try {
						// Each class is loaded through its declaring plugin's class loader and
						// built with its no-argument constructor; a failure is logged and only
						// that extension is dropped.
						cls = (Action) classLoader.loadClass(classParam.valueAsString()).newInstance();
						if (cls != null) {
							actions.add(cls);
						}
					}
					catch (Exception e) {
						LogUtils.logException(e);
					}
				}
			}
		}
		catch (Exception e) {
			LogUtils.logException(e);
		}
		// Also reached after an outer exception, caching whatever actions were collected before
		// it.
		placeActions = actions.toArray(new Action[actions.size()]);
	}

	protected JComponent createTaskMonitorPopup(final BackgroundMonitorService monitorService) {

		final JTable table = new JTable();
		table.setPreferredScrollableViewportSize(new java.awt.Dimension(350, 100));
		table.setFillsViewportHeight(true);
		BackgroundTaskTableModel model = new BackgroundTaskTableModel();
		model.addTableModelListener(new TableModelListener() {
			
			@Override
			public void tableChanged(TableModelEvent e) {
				// Deferred to the event queue so heights are measured after the table has handled
				// the model change.
				EventQueue.invokeLater(new Runnable() {
					
					@Override
					public void run() {
						// size each row to the tallest rendered cell
						if (table.getRowCount() > 0) {
							for (int i = 0; i < table.getRowCount(); i++) {
								int h = 0;
								for (int c = 0; c < table.getColumnCount(); c++) {
									TableCellRenderer renderer = table.getCellRenderer(i, c);
									h = Math.max(h, table.prepareRenderer(renderer, i, c).getPreferredSize().height);
								}
								// A row whose cells all report zero height falls back to the
								// table's default row height.
								table.setRowHeight(i, h > 0 ? h : table.getRowHeight());
							}
						}
					}
				});
			}
		});
		model.setMonitorService(monitorService);
		final BackgroundTaskMonitor monitor = new BackgroundTaskMonitor();
		// The default row height is the monitor component's own preferred height.
		table.setRowHeight(monitor.getPreferredSize().height);
		table.setDefaultRenderer(Object.class, new TableCellRenderer() {
			
			@Override
			public Component getTableCellRendererComponent(JTable table, Object value,
					boolean isSelected, boolean hasFocus, int row, int column) {
				// One monitor component serves every cell: it is loaded with the cell's task and
				// returned, so every cell value must be a task.
				monitor.setTask((BackgroundMonitorService.Task<?>) value);
				return monitor;
			}
		});
		table.setModel(model);
		// Without a header only the task rows show, and horizontal scrolling is turned off below.
		table.setTableHeader(null);
		table.setDefaultEditor(Object.class, new BackgroundTaskCellEditor());
		JScrollPane scroller = new JScrollPane();
		scroller.setViewportView(table);
		scroller.setBorder(MesBorders.getPopupBorder());
		scroller.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		return scroller;
	}

}
