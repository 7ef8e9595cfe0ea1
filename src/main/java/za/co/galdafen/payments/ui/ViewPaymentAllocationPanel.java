package za.co.galdafen.payments.ui;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;

import org.jdesktop.jxlayer.JXLayer;
import org.jdesktop.jxlayer.plaf.AbstractLayerUI;
import org.jdesktop.swingx.JXTable;

import za.co.galdafen.account.ui.AccountHeaderForm;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.data.Allocation;
import za.co.galdafen.data.Transaction;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.actions.AbstractRemoveAction;
import za.co.galdafen.oaf.components.MaintenanceTable;
import za.co.galdafen.oaf.components.TitleBar;
import za.co.galdafen.oaf.components.table.DecimalCellRenderer;
import za.co.galdafen.oaf.components.table.PersistingTableColumnModel;
import za.co.galdafen.oaf.layout.VerticalLayout;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.ObjectSelectionEvent;
import za.co.galdafen.ui.ObjectSelectionListener;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;

/**
 * Displays a payment and its allocations
 * 
 * 
 */
public class ViewPaymentAllocationPanel extends JPanel {

	private static final String CHOOSE_ROW_ACTION = "chooseRow";

	private static final String DELETE_ROW_ACTION = "deleteRow";

	/** The model for the payment's allocations. */
	private AllocationsTableModel tableModel;

	/** The payment in display */
	private Transaction payment;

	/** De-allocates the selected allocation */
	private RemoveAllocationAction removeAllocationAction;

	/**
	 * Paints a "Reversed" stamp over the allocations of a reversed payment
	 *
	 */
	private final class ReversalStampLayerUI extends AbstractLayerUI<JScrollPane> {

		private Dimension lastSize;
		
		private BufferedImage stampImage;
		
		public ReversalStampLayerUI() {
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see org.jdesktop.jxlayer.plaf.AbstractLayerUI#paintLayer(java.awt.Graphics2D, org.jdesktop.jxlayer.JXLayer)
		 */
		@Override
		protected void paintLayer(Graphics2D g2, JXLayer<? extends JScrollPane> l) {
			super.paintLayer(g2, l);
			Dimension size = l.getSize();
			// Rebuilt before the cancelled test, so the cached image keeps matching the layer size
			// even for payments that are not reversed.
			if (!Utils.equals(size, lastSize)) {
				stampImage = createStampImage(size);
			}
			// The stamp is painted only when a payment is set and it is reversed.
			if (payment != null && payment.isCancelled()) {
				g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.25f));
				// Centres the stamp; it is square with a side equal to the smaller dimension of
				// the layer.
				int x = l.getWidth() / 2 - stampImage.getWidth() / 2;
				int y = l.getHeight() / 2 - stampImage.getHeight() / 2;
				g2.drawImage(stampImage , x, y, stampImage.getWidth(), stampImage.getHeight(), l);
			}
		}
		
		private BufferedImage createStampImage(Dimension size) {
			// The stamp is drawn on a 300 by 300 grid and scaled to fit; a 600 by 400 layer gives
			// a 400 pixel image at scale 1.33.
			int s = Math.min(size.width, size.height);
			BufferedImage image = new BufferedImage(s, s, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g2 = image.createGraphics();
			double scale = s / 300d;
			g2.scale(scale, scale);
			// Turns the text a quarter turn counter-clockwise about the centre of the 300 grid.
			g2.rotate(Math.toRadians(-45), 300d/2, 300d/2);
			g2.setColor(new Color(140, 0, 0));
			g2.setFont(UIManager.getFont("Label.font").deriveFont(32f));
			Rectangle2D stringBounds = g2.getFontMetrics().getStringBounds("Reversed", g2);
			// Subtracting the bounds y, which is negative above the baseline, centres the text
			// vertically around 150.
			g2.drawString("Reversed", (int) Math.ceil(300d/2 - stringBounds.getWidth() / 2), (int) Math.ceil(300d/2 - stringBounds.getHeight() / 2 - stringBounds.getY()));
			g2.setStroke(new BasicStroke(4f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
			// The box spans 15 to 285 across and 128 to 174 down, framing the text about the
			// centre line.
			g2.drawRoundRect(15, 128, 270, 46, 6, 6);
			g2.dispose();
			// Remembered so paintLayer skips rebuilding while the size stays the same.
			lastSize = size;
			return image;
		}
	}

	private PaymentHeaderPanel paymentHeaderPanel = null;

	private JPanel allocationsPanel = null;

	private JScrollPane scrollPane = null;

	private MaintenanceTable table = null;

	/** Has the user entered a valid code to be promoted to super user */
	private boolean superUser = false;

	/** The action for entering the super user code */
	private static final String EXPERT_MODE = "expert";

	private AccountHeaderForm accountHeaderPanel;

	/**
	 * The default constructor
	 */
	public ViewPaymentAllocationPanel() {
		initialize();
	}

	/**
	 * Initialises this instance to display the given payment.
	 * 
	 * @param payment The payment
	 */
	public ViewPaymentAllocationPanel(Transaction payment) {
		initialize();
		setPayment(payment);
	}

	/**
	 * Sets the payment to display
	 * 
	 * @param payment The payment
	 */
	private final void setPayment(Transaction payment) {
		this.payment = payment;
		getTableModel().setPayment(payment);
		// A reversed payment cannot have allocations removed, so the table loses its remove
		// action.
		if (payment.isCancelled()) {
			table.setRemoveAction(null);
		} else {
			table.setRemoveAction(getRemoveAllocationAction());
		}
	}

	/**
	 * Initialises this instance.
	 */
	private void initialize() {
		setLayout(new VerticalLayout());
		this.setSize(300, 208);
		this.add(getAccountHeaderPanel());
		this.add(getPaymentHeaderPanel());
		this.add(getAllocationsPanel());
		// Bind the SuperUser key
		KeyStroke superUserKey = KeyStroke.getKeyStroke(KeyEvent.VK_ADD, InputEvent.CTRL_DOWN_MASK | InputEvent.ALT_DOWN_MASK);
		if (superUserKey != null) {
			Action superUserAction = new AbstractAction("Expert Configuration") {

				/*
				 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
				 */
				@Override
				public void actionPerformed(ActionEvent e) {
					boolean go = true;
					// Cleared first so a cancelled or wrong entry leaves super user mode off.
					superUser = false;
					// Keeps asking until a matching code is entered or the prompt is cancelled or
					// left empty.
					while (go) {
						String code = JOptionPane.showInputDialog(GaldaFen.getMainFrame(), "Please enter the SuperUser code",
								"Enter Code", JOptionPane.PLAIN_MESSAGE);
						if (code != null && code.length() != 0) {
							// Compared without regard to case.
							if (code.equalsIgnoreCase(Utils.generateAdminCode())) {
								go = false;
								superUser = true;
								// Refresh the enabled state of the current actions
								Application.getInstance().getCurrentStep().updateActions();
							} else {
								GaldaFen.showError("The Code you have entered is not valid.\nPlease phone GaldaFen support for the valid code");
							}
						} else {
							go = false;
						}
					}
				}
			};
			getActionMap().put(EXPERT_MODE, superUserAction);
			getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(superUserKey, EXPERT_MODE);
		}
	}

	/**
	 * This method initialises accountHeaderPanel
	 * 
	 * @return A panel which will show the account's details.
	 */
	private AccountHeaderForm getAccountHeaderPanel() {
		if (accountHeaderPanel == null) {
			accountHeaderPanel = new AccountHeaderForm();
		}
		return accountHeaderPanel;
	}

	/**
	 * @return the paymentHeaderPanel
	 */
	private PaymentHeaderPanel getPaymentHeaderPanel() {
		if (paymentHeaderPanel == null) {
			// Created with no payment; setPayment on the header is called from refresh.
			paymentHeaderPanel = new PaymentHeaderPanel(null);
		}
		return paymentHeaderPanel;
	}

	/**
	 * This method initialises allocationsPanel
	 * 
	 * @return JPanel
	 */
	private JPanel getAllocationsPanel() {
		if (allocationsPanel == null) {
			allocationsPanel = new JPanel();
			allocationsPanel.setLayout(new BorderLayout());
			allocationsPanel.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
			TitleBar titleBar = new TitleBar();
			titleBar.setTitle("Allocations");
			titleBar.addTool(getRemoveAllocationAction());
			allocationsPanel.add(titleBar, BorderLayout.NORTH);
			allocationsPanel.add(new JXLayer<JScrollPane>(getScrollPane(), new ReversalStampLayerUI()), BorderLayout.CENTER);
		}
		return allocationsPanel;
	}

	/**
	 * @return javax.swing.JScrollPane
	 */
	private JScrollPane getScrollPane() {
		if (scrollPane == null) {
			scrollPane = new JScrollPane();
			scrollPane.setViewportView(getTable());
		}
		return scrollPane;
	}

	/**
	 * This method initialises table
	 * 
	 * @return javax.swing.JTable
	 */
	private JXTable getTable() {
		if (table == null) {
			table = new MaintenanceTable();
			table.setModel(getTableModel());
			// The table does not stretch to the viewport, leaving blank area below the rows.
			table.setFillsViewportHeight(false);
			// Column widths and visible columns are stored under the key payment.allocations.
			PersistingTableColumnModel columnModel = createColumnModel();
			columnModel.setDefaultVisibleColumns(getDefaultVisibleColumns());
			table.setColumnControlVisible(true);
			table.setPreferredScrollableViewportSize(new Dimension(100, 100));
			table.setDefaultRenderer(Double.class, new DecimalCellRenderer());
			// Long values use the default renderer instead of the table's own Long renderer.
			table.setDefaultRenderer(Long.class, new DefaultTableCellRenderer());
			// Get rid of the enter/space key switch to the next column.
			table.getActionMap().put(CHOOSE_ROW_ACTION, new AbstractAction() {

				@Override
				public void actionPerformed(ActionEvent e) {
					tableItemChosen();
				}
			});
			table.addMouseListener(new MouseAdapter() {

				@Override
				public void mouseClicked(MouseEvent e) {
					if (e.getClickCount() > 1) {
						tableItemChosen();
					}
				}
			});
			InputMap inputMap = table.getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), CHOOSE_ROW_ACTION);
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), CHOOSE_ROW_ACTION);
		}
		return table;
	}

	/**
	 * @return the removeAllocationAction
	 */
	private RemoveAllocationAction getRemoveAllocationAction() {
		if (removeAllocationAction == null) {
			removeAllocationAction = new RemoveAllocationAction();
		}
		return removeAllocationAction;
	}

	/**
	 * An action to de-allocate the selected allocation
	 * 
	 * 
	 */
	private final class RemoveAllocationAction extends AbstractRemoveAction {

		/**
		 * The default constructor
		 */
		public RemoveAllocationAction() {
			super("Allocation");
			this.putValue(ACTION_COMMAND_KEY, DELETE_ROW_ACTION);
			this.putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			if (payment != null && payment.isCancelled()) {
				return;
			}
			if (Application.showConfirmation("Are you sure you want to de-allocate the selected line?", "De-Allocate") == JOptionPane.YES_OPTION) {
				doRemove();
			}
		}

		protected void doRemove() {
			tableItemDeleted();
		}
	}

	/**
	 * Creates the columns model for the table
	 * 
	 * @return The column model
	 */
	private PersistingTableColumnModel createColumnModel() {
		return new PersistingTableColumnModel(table, "payment.allocations", colWidths);
	}

	private static int[] getDefaultVisibleColumns() {
		// Model column indexes shown by default; the others can be shown through the column
		// control.
		return new int[] { 0, 1, 2, 3, 4, 7, 8 };
	}

	/**
	 * Gets the tableModel of this component.
	 * 
	 * @return TableModel the tableModel
	 */
	private AllocationsTableModel getTableModel() {
		if (tableModel == null) {
			// Called from initialize before any payment is set, so the model starts with a null
			// payment.
			tableModel = new AllocationsTableModel(payment);
		}
		return tableModel;
	}

	/**
	 * Behaviour for when the user chooses an item from the list of allocations which is displayed in this component.
	 */
	private final void tableItemChosen() {
		// Uses the anchor of the selection, which is a view index and is converted before use.
		int row = table.getSelectionModel().getAnchorSelectionIndex();
		if (row > -1 && row < table.getRowCount()) {
			Allocation a = tableModel.getAllocationAt(table.convertRowIndexToModel(row));
			if (a != null) {
				try {
					// Fires the allocated bill, while tableItemDeleted fires the allocation
					// itself, so listeners tell the two apart by type.
					fireObjectSelected(a.getBill());
				} catch (CacheException e) {
					Application.showException(e);
				}
			}
		}
	}

	/**
	 * Behaviour for when the user de-allocates an allocated amount
	 */
	private void tableItemDeleted() {
		// Fires the allocation to listeners; any removal is done by them, not by this panel.
		int row = table.getSelectedRow();
		if (row > -1) {
			Allocation a = tableModel.getAllocationAt(table.convertRowIndexToModel(row));
			if (a != null) {
				try {
					fireObjectSelected(a);
				} catch (CacheException e) {
					Application.showException(e);
				}
			}
		}
	}

	/**
	 * Adds the specified listener to receive object selection events from this panel.
	 * 
	 * @param l the listener
	 */
	public void addObjectSelectionListener(ObjectSelectionListener l) {
		listenerList.add(ObjectSelectionListener.class, l);
	}

	/**
	 * Removes the specified listener from the list of {@link ObjectSelectionListener}s for this panel.
	 * 
	 * @param l the listener
	 */
	public void removeObjectSelectionListener(ObjectSelectionListener l) {
		listenerList.remove(ObjectSelectionListener.class, l);
	}

	/**
	 * Causes objectSelected to be fired on any listeners who are registered.
	 * 
	 * @param toSelect the object to select
	 */
	private void fireObjectSelected(Object toSelect) {
		Object[] listeners = listenerList.getListenerList();
		ObjectSelectionEvent e = null;
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == ObjectSelectionListener.class) {
				if (e == null) {
					e = new ObjectSelectionEvent(this, toSelect);
				}
				((ObjectSelectionListener) listeners[i + 1]).objectSelected(e);
			}
		}
	}

	/**
	 * @return the superUser
	 */
	public boolean isSuperUser() {
		return superUser;
	}

	/**
	 * Reloads the allocations and the account and payment headers.
	 */
	public void refresh() {
		// tableModel always exists after initialize; headers update only when a payment is set.
		tableModel.refresh();
		if (payment != null) {
			try {
				if (payment.getAccount() != null) {
					accountHeaderPanel.setAccount(payment.getAccount());
				}
			} catch (CacheException e) {
				LogUtils.logException(e);
			}
			paymentHeaderPanel.setPayment(payment);
		}
		repaint();
	}
	/**
	 * Makes the panel active.
	 */
	public void activate() {
		// Send the focus to the table by default.
		table.requestFocus();
	}

	/**
	 * Default widths per model column, passed to the persisting column model.
	 */
	private static final int[] colWidths = new int[] { 50, 50, 120, 20, 150, 50, 50, 50, 50};
}
