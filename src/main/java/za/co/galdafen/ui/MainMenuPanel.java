/*
 * Builds the main-menu panel: a notifications table above a row of plugin-supplied advert logos.
 * The table and its model are created lazily through getScrollPane during construction. Its
 * highlighters, renderers and key actions all look rows up in the shared tableModel after
 * converting view rows to model rows. Double-click, Enter or Space marks an actionable unread
 * notification read, Delete removes the selected one, and lastIndex remembers the last chosen row
 * so refresh can reselect it. Notification events come in through the listener methods and are
 * handed to Application.safeInvokeLater, which keeps the selection on a sensible row after the
 * model changes.
 */
package za.co.galdafen.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import org.java.plugin.PluginClassLoader;
import org.java.plugin.PluginManager;
import org.java.plugin.registry.Extension;
import org.java.plugin.registry.ExtensionPoint;
import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.ColorHighlighter;
import org.jdesktop.swingx.decorator.ComponentAdapter;
import org.jdesktop.swingx.decorator.HighlightPredicate;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.notifications.Notification;
import za.co.galdafen.notifications.NotificationEvent;
import za.co.galdafen.notifications.NotificationListener;
import za.co.galdafen.notifications.NotificationsTableModel;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.components.TitleBar;
import za.co.galdafen.oaf.components.table.DateCellRenderer;
import za.co.galdafen.oaf.components.table.FontHighlighter;
import za.co.galdafen.plaf.LafManager;
import za.co.galdafen.plaf.MesGraphicsUtils;
import za.co.galdafen.rss.RSSLogo;
import za.co.galdafen.utils.SQLUtils;
import za.co.galdafen.utils.logging.LogUtils;

/**
 * Panel showing the notifications table and the plugin advert links.
 * 
 */
final class MainMenuPanel extends JPanel implements NotificationListener {

	/**
	 * Instance logger, used to warn when the selected row cannot be mapped to a notification
	 * during delete.
	 */
	Logger LOG = Logger.getLogger(MainMenuPanel.class.getName());
	/**
	 * Keys shared by the action map and the input map in setTableActions; each key links a
	 * keystroke to its action.
	 */
	private static final String CHOOSE_ROW_ACTION = "chooseRow";
	private static final String DELETE_ROW_ACTION = "deleteRow";
	private static final String FOCUS_NEXT_ACTION = "focusNext";
	private static final String FOCUS_PREV_ACTION = "focusPrev";

	private JScrollPane scrollPane;

	private JXTable notificationsTable;

	private NotificationsTableModel tableModel;

	private JPanel adPanel;

	/**
	 * Pairs an advert component with its plugin-declared precedence so loadAdvertLinks can order
	 * the logos before adding them.
	 */
	private class Precedence implements Comparable<Precedence> {

		protected int precedence;
		protected JComponent label;

		public Precedence(JComponent label, int precedence) {
			super();
			this.label = label;
			this.precedence = precedence;
		}

		/**
		 * Returns 1 when the other entry has the higher precedence, so Collections.sort puts
		 * higher values first; for example, precedences 1, 5 and 3 end up ordered 5, 3, 1.
		 */
		public int compareTo(Precedence p) {
			// Swap compare params to sort descending
			return p.precedence > this.precedence ? 1 : -1;
		}
	}

	/**
	 * View index of the row last chosen in tableItemChosen; -1 means none yet, and refresh
	 * reselects only when it is above -1.
	 */
	private int lastIndex = -1;

	public MainMenuPanel() {
		super();
		setLayout(new BorderLayout());

		add(new TitleBar(Strings.getString("Notifications")), BorderLayout.NORTH);

		// Order matters: getScrollPane builds the table and assigns tableModel, and adPanel must
		// exist before loadAdvertLinks adds logos to it.
		add(getScrollPane(), BorderLayout.CENTER);
		adPanel = new JPanel();
		adPanel.setLayout(new GridLayout());
		add(adPanel, BorderLayout.SOUTH);
		loadAdvertLinks();
	}

	/**
	 * Builds a logo for each extension connected to the core plugin's advertLink point whose image
	 * loads, and adds the logos to adPanel sorted by precedence. Logos are added only after the
	 * loop and sort finish, so any failure caught by the outer try is logged and leaves adPanel
	 * empty.
	 */
	@SuppressWarnings("unchecked")
	private void loadAdvertLinks() {
		try {
			List<Precedence> labels = new ArrayList<Precedence>();

			PluginManager manager = GaldaFen.getInstance().getPluginManager();
			ExtensionPoint ep = manager.getRegistry().getExtensionPoint("za.co.galdafen.plugin.core", "advertLink");

			for (Extension extension : ep.getConnectedExtensions()) {
				Extension.Parameter imageParam = extension.getParameter("image");
				Extension.Parameter urlParam = extension.getParameter("url");
				Extension.Parameter precedenceParam = extension.getParameter("precedence");
				Extension.Parameter rssURL = extension.getParameter("rss");

				ImageIcon icon = null;
				String url = null;
				int precedence = -1;

				// The image path is resolved through the declaring plugin's own class loader, so
				// it is relative to that plugin.
				if (imageParam != null) {
					PluginClassLoader loader = manager.getPluginClassLoader(extension.getDeclaringPluginDescriptor());
					// The url and precedence are read before the icon is created. If either
					// parameter is missing, anything in this block throws, or the image resource
					// is not found, icon stays null and the extension is skipped below, after any
					// exception has been shown.
					try {
						url = urlParam.valueAsString();
						URL imageUrl = loader.getResource(imageParam.valueAsString());
						precedence = SQLUtils.fieldToInt(precedenceParam.valueAsString());
						if (imageUrl != null) {
							icon = new ImageIcon(imageUrl);
						}
					} catch (Exception e) {
						GaldaFen.showException(e);
					}
				}

				if (icon != null) {
					// A non-empty rss parameter wraps the logo in an RSSLogo, which gets the feed
					// address and the extension id, and its scheduled task is started here;
					// otherwise the bare LogoLabel is used.
					if (rssURL != null && rssURL.valueAsString() != null && rssURL.valueAsString().length() > 0) {
						RSSLogo logoPanel = new RSSLogo();
						logoPanel.add(new LogoLabel(icon, url));
						logoPanel.setUrl(rssURL.valueAsString());
						logoPanel.setId(extension.getId());
						logoPanel.startScheduledTask();

						labels.add(new Precedence(logoPanel, precedence));
					} else {
						LogoLabel label = new LogoLabel(icon, url);
						labels.add(new Precedence(label, precedence));
					}
				}
			}
			// Sort the list
			Collections.sort(labels);
			// The logos are added in sorted order, so the single-row GridLayout places them from
			// highest precedence onward.
			for (Precedence p : labels) {
				adPanel.add(p.label);
			}
		} catch (Exception e) {
			LogUtils.logException(e);
		}
	}

	/**
	 * Creates the scroll pane lazily, and through it the table on the first call.
	 */
	private JScrollPane getScrollPane() {
		if (scrollPane == null) {
			scrollPane = new JScrollPane(getNotificationsTable());
		}
		return scrollPane;
	}

	/**
	 * Creates the table once and assigns tableModel in the same expression; tableModel stays null
	 * until this runs, and every other method relies on it. Setup then runs as highlighters,
	 * column widths, renderers, listeners and key actions.
	 */
	private JXTable getNotificationsTable() {
		if (notificationsTable == null) {
			notificationsTable = new JXTable(tableModel = new NotificationsTableModel());
			// The preferred viewport is 615 by 100 pixels, while initColumns asks for 130 + 45 +
			// 500 = 675 in width; AUTO_RESIZE_LAST_COLUMN applies resize adjustments to the last
			// column only.
			notificationsTable.setPreferredScrollableViewportSize(new Dimension(615, 100));
			notificationsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			notificationsTable.setShowGrid(false, true);
			notificationsTable.setColumnSelectionAllowed(false);
			notificationsTable.setRowSelectionAllowed(true);
			notificationsTable.setFillsViewportHeight(false);
			addHiglighters();

			notificationsTable.putClientProperty("infotext", "MainMenuPanel.NotificationsTable.info");
			initColumns();
			setTableRenderers();
			setTableListeners();
			setTableActions();
		}
		return notificationsTable;
	}

	/**
	 * Odd view rows get a lightened shading background, unread notifications a bold font, and read
	 * ones a lightened foreground. The read and unread predicates convert the view row to a model
	 * row, so the style follows the notification after sorting; a null notification matches
	 * neither.
	 */
	private void addHiglighters() {
		HighlightPredicate oddPredicate = new HighlightPredicate() {
			public boolean isHighlighted(Component comp, ComponentAdapter adapter) {
				// Uses the view row directly, so rows 1, 3, 5 and so on stay banded whatever the
				// sort order.
				return adapter.row % 2 != 0;
			}
		};
		HighlightPredicate readPredicate = new HighlightPredicate() {
			public boolean isHighlighted(Component comp, ComponentAdapter adapter) {
				Notification n = tableModel.getNotification(notificationsTable.convertRowIndexToModel(adapter.row));
				return n != null && n.isRead();
			}
		};
		HighlightPredicate unreadPredicate = new HighlightPredicate() {
			public boolean isHighlighted(Component comp, ComponentAdapter adapter) {
				Notification n = tableModel.getNotification(notificationsTable.convertRowIndexToModel(adapter.row));
				return n != null && !n.isRead();
			}
		};
		// ColorHighlighter takes the background colour and then the foreground colour. Odd rows
		// set only the background and read rows only the foreground, so both can apply to the same
		// row.
		ColorHighlighter oddHiglighter = new ColorHighlighter(oddPredicate, MesGraphicsUtils.lighten(LafManager.getCellShadingColor(), 0.6f), null);
		ColorHighlighter readHighlighter = new ColorHighlighter(readPredicate, null, MesGraphicsUtils.lighten(UIManager.getColor("Table.foreground"),
				0.75f));
		FontHighlighter unreadHighlighter = new FontHighlighter(unreadPredicate, UIManager.getFont("boldFont"));
		notificationsTable.addHighlighter(oddHiglighter);
		notificationsTable.addHighlighter(unreadHighlighter);
		notificationsTable.addHighlighter(readHighlighter);

	}

	private void setTableListeners() {
		notificationsTable.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseClicked(MouseEvent e) {
				// Only left-button clicks with a count above one choose the row; a single click
				// just selects it.
				if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() > 1) {
					tableItemChosen();
				}
			}

		});
		notificationsTable.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				// When the table gains focus with rows but no lead selection, the first row and
				// column are selected, so the Enter, Space and Delete actions have a row to act
				// on.
				if (tableModel.getRowCount() > 0 && notificationsTable.getSelectionModel().getLeadSelectionIndex() < 0) {
					notificationsTable.getSelectionModel().setSelectionInterval(0, 0);
					notificationsTable.getColumnModel().getSelectionModel().setSelectionInterval(0, 0);
				}
			}
		});
	}

	/**
	 * Columns are found by their header text from Strings, so these keys must yield the names the
	 * table model uses; JTable.getColumn throws IllegalArgumentException when no column has that
	 * identifier. Dates show the day, short month name, four-digit year and 12-hour time with an
	 * AM/PM marker.
	 */
	private void setTableRenderers() {
		DateCellRenderer dateRenderer = new DateCellRenderer("d MMM yyyy h:mm a");
		dateRenderer.setHorizontalAlignment(SwingConstants.LEFT);
		PriorityCellRenderer priorityRenderer = new PriorityCellRenderer();
		notificationsTable.getColumn(Strings.getString("Date")).setCellRenderer(dateRenderer);
		notificationsTable.getColumn(Strings.getString("Priority")).setCellRenderer(priorityRenderer);
	}

	/**
	 * Sets widths by column position: 130 for column 0, 45 for column 1, and column 2 preferred at
	 * 500 but allowed to shrink to 30.
	 */
	private void initColumns() {
		notificationsTable.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
		TableColumn column = notificationsTable.getColumnModel().getColumn(0);
		column.setPreferredWidth(130);
		column.setMinWidth(130);

		column = notificationsTable.getColumnModel().getColumn(1);
		column.setPreferredWidth(45);
		column.setMinWidth(45);

		column = notificationsTable.getColumnModel().getColumn(2);
		column.setMinWidth(30);
		column.setPreferredWidth(500);

		// The header's default renderer is cast to JLabel and left-aligned. That renderer is
		// shared by every column without its own header renderer, so the change is not limited to
		// column 2.
		JLabel header = (JLabel) notificationsTable.getTableHeader().getDefaultRenderer();
		header.setHorizontalAlignment(SwingConstants.LEFT);
		column.setHeaderRenderer((TableCellRenderer) header);

	}

	private void setTableActions() {
		ActionMap actionMap = notificationsTable.getActionMap();
		actionMap.put(CHOOSE_ROW_ACTION, new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				tableItemChosen();
			}
		});
		actionMap.put(DELETE_ROW_ACTION, new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				deleteTableItem();
			}
		});
		actionMap.put(FOCUS_NEXT_ACTION, new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				notificationsTable.transferFocus();
			}
		});
		actionMap.put(FOCUS_PREV_ACTION, new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				notificationsTable.transferFocusBackward();
			}
		});

		// These keys are bound in the WHEN_ANCESTOR_OF_FOCUSED_COMPONENT map, so they work while
		// the table or a component inside it has focus. Enter and Space choose the row and Delete
		// deletes it.
		InputMap inputMap = notificationsTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), CHOOSE_ROW_ACTION);
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), CHOOSE_ROW_ACTION);
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), DELETE_ROW_ACTION);

		// These replace JTable's own Tab bindings, so Tab and Shift+Tab move focus out of the
		// table instead of stepping between its cells.
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0), FOCUS_NEXT_ACTION);
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, InputEvent.SHIFT_DOWN_MASK), FOCUS_PREV_ACTION);

	}

	/**
	 * Delete the value from the table.
	 * 
	 */
	protected void deleteTableItem() {
		// View index of the selected row, or -1 when nothing is selected. Both -1 and an index the
		// model cannot map leave notification null, which ends in a beep.
		final int selectedRow = notificationsTable.getSelectedRow();
		Notification notification = null;
		try {
			notification = selectedRow < 0 ? null : tableModel.getNotification(notificationsTable.convertRowIndexToModel(selectedRow));
		} catch (ArrayIndexOutOfBoundsException e) {
			LOG.warning("Could not delete notification for index : " + selectedRow);
		}

		if (notification != null) {
			// A notification that refuses deletion shows an error and stays in the table.
			if( !notification.canDelete() ) {
				GaldaFen.showError(Strings.getString("MainMenuPanel.CannotDeleteNotification"));
			} else {
				try {
					// The model row is dropped by local id once the delete call returns or its
					// CacheException has been shown.
					notification.delete();
				} catch (CacheException e) {
					GaldaFen.showException("Failed to delete Notification", e);
				}
				tableModel.removeNotification(notification.getLocalId());
				int newRow;
				// The same index now holds the next notification unless the deleted row was the
				// last. Example: with five rows and view row 4 deleted, four rows remain, 4 >= 4,
				// so row 3 is selected.
				if (selectedRow >= tableModel.getRowCount()) {
					newRow = selectedRow - 1;
				} else {
					newRow = selectedRow;
				}
				notificationsTable.requestFocus();
				notificationsTable.getSelectionModel().setSelectionInterval(newRow, newRow);
				notificationsTable.getColumnModel().getSelectionModel().setSelectionInterval(0, 0);
			}
		} else {
			Toolkit.getDefaultToolkit().beep();
		}

	}

	/**
	 * An item in the list has been chosen.
	 * 
	 */
	protected void tableItemChosen() {
		// View index of the selection; when it is -1 it is passed to the model as is, because
		// convertRowIndexToModel is called only for non-negative rows.
		final int selectedRow = notificationsTable.getSelectedRow();
		if (selectedRow > notificationsTable.getRowCount()) {
			return;
		}
		final int rowToUpdate = selectedRow < 0 ? selectedRow : notificationsTable.convertRowIndexToModel(selectedRow);
		// Remembered for refresh, which reselects this view row after reloading the model.
		lastIndex = selectedRow;
		Notification notification = tableModel.getNotification(rowToUpdate);
		// Only a notification whose action() returns true and that is still unread is marked read,
		// written and repainted; a failed write is reported as fatal.
		if (notification != null && notification.action()) {
			if( !notification.isRead() ) {
				notification.setRead(true);
				try {
					notification.write();
				} catch (IOException e) {
					GaldaFen.showFatalException("Failed to write Notification", e);
				}
				try {
					// rowToUpdate is a model index, as fireTableRowsUpdated expects; if the index
					// is out of range, the whole table is reported as changed instead.
					tableModel.fireTableRowsUpdated(rowToUpdate, rowToUpdate);
				} catch (IndexOutOfBoundsException e) {
					tableModel.fireTableDataChanged();
				}
				// Reselection is queued so it runs after the table has handled the model event
				// above; a full data change clears JTable's selection.
				EventQueue.invokeLater(new Runnable() {
					public void run() {
						notificationsTable.getSelectionModel().setSelectionInterval(selectedRow, selectedRow);
						notificationsTable.getColumnModel().getSelectionModel().setSelectionInterval(0, 0);
					}
				});
			}
		}
	}

	@Override
	public void newNotifications(NotificationEvent event) {
		Application.safeInvokeLater(new Runnable() {
			public void run() {
				// The notification under the selection is captured before refresh, so the same
				// notification can be found again after the model reloads.
				final int selectedRow = notificationsTable.getSelectedRow();
				// The view row is converted to a model row so the lookup stays right while the
				// view is sorted.
				Notification notification = tableModel.getNotification(selectedRow < 0 ? selectedRow : notificationsTable.convertRowIndexToModel(selectedRow));
				tableModel.refresh();
				// The fallback is the old view row clamped to the new last row. Example: row 7
				// selected with 5 rows left gives min(7, 4) = 4.
				int newRow = Math.min(selectedRow, notificationsTable.getRowCount() - 1);
				// if the notification is no longer visible, just leave the selection where it is
				if( notification != null ) {
					int index = tableModel.indexOf(notification);
					if( index >= 0 ) {
						// The result of indexOf is treated as a model index and converted back to
						// a view row, so the selection follows the notification under any sort.
						newRow = notificationsTable.convertRowIndexToView(index);
					}
				}
				notificationsTable.getSelectionModel().setSelectionInterval(newRow, newRow);
			}
		});
	}

	@Override
	public void notificationChanged(NotificationEvent evt) {
		Application.safeInvokeLater(new Runnable() {
			public void run() {
				switch (evt.getType()) {
				// Inserts and updates reload the whole model. A delete removes only the notified
				// id and keeps the selection on the same view row, clamped to the new last row;
				// for example, 3 rows with row 2 selected leave 2 rows, and row 1 is selected.
				case INSERT:
				case UPDATE:
					tableModel.refresh();
					break;
				case DELETE:
					final int selectedRow = notificationsTable.getSelectedRow();
					tableModel.removeNotification(evt.getNotificationId());
					int newRow = Math.min(notificationsTable.getRowCount() - 1, selectedRow);
					notificationsTable.getSelectionModel().setSelectionInterval(newRow, newRow);
					break;
				}
			}
		});
	}

	/**
	 * {@link DefaultTableCellRenderer} to display a priority icon for each notification.
	 * 
	 */
	private final class PriorityCellRenderer extends DefaultTableCellRenderer {

		/**
		 * Two cached high-priority icons: index 0 for read notifications and index 1 for unread.
		 */
		private Icon[] hiIcon = new Icon[2];
		private Icon medIcon;
		private Icon loIcon;
		private Icon infoIcon;

		/**
		 * Constructor
		 */
		public PriorityCellRenderer() {
			super();
		}

		/**
		 * Sets the icon matching the priority of the row's notification.
		 */
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			// The superclass sets the text, colours and border; the notification is then looked up
			// through the model row, so the icon matches after sorting.
			JLabel lbl = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			Notification notif = tableModel.getNotification(table.convertRowIndexToModel(row));
			if( notif != null ) {
				Icon icon = null;
				// Priorities 1 to 4 map to the high, medium, low and info icons. Any other value
				// sets a null icon, which clears an icon left on this reused label by an earlier
				// cell.
				switch (notif.getPriority()) {
				case 1:
					icon = getHighIcon(notif.isRead());
					break;
				case 2:
					icon = getMedIcon();
					break;
				case 3:
					icon = getLoIcon();
					break;
				case 4:
					icon = getInfoIcon();
					break;
				}

				lbl.setIcon(icon);
			}

			return lbl;
		}

		/**
		 * Loads each variant on first use from a path relative to this class's package and caches
		 * it; a missing resource leaves the slot null, so loading is tried again on the next call.
		 */
		private Icon getHighIcon(boolean read) {
			int index = read ? 0 : 1;
			if (hiIcon[index] == null) {
				String fileName = read ? "images/bredr.png" : "images/bred.png";
				URL icon = getClass().getResource(fileName);
				if (icon != null) {
					hiIcon[index] = new ImageIcon(icon);
				}
			}
			return hiIcon[index];
		}

		/**
		 * The medium, low and info icons are each loaded once from this class's package and reused
		 * for later cells.
		 */
		private Icon getMedIcon() {
			if (medIcon == null) {
				URL icon = getClass().getResource("images/byellow.png");
				medIcon = new ImageIcon(icon);
			}
			return medIcon;
		}

		private Icon getLoIcon() {
			if (loIcon == null) {
				URL icon = getClass().getResource("images/bgreen.png");
				loIcon = new ImageIcon(icon);
			}
			return loIcon;
		}

		private Icon getInfoIcon() {
			if (infoIcon == null) {
				URL icon = getClass().getResource("images/bblue.png");
				infoIcon = new ImageIcon(icon);
			}
			return infoIcon;
		}
	}

	/**
	 * Refresh the notifications in the table
	 */
	public void refresh() {
		// Reloads the model, then reselects the last chosen view row, if any; the focus request is
		// queued so it runs after the events already pending.
		tableModel.refresh();
		if (lastIndex > -1) {
			notificationsTable.getSelectionModel().setSelectionInterval(lastIndex, lastIndex);
			EventQueue.invokeLater(new Runnable() {
				public void run() {
					notificationsTable.requestFocus();
				}
			});
		}
	}
}
