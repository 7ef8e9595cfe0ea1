/*
 * Shows the open remittance batches in a table with a title bar and a footer, and lets the user
 * edit or delete the selected batch. Plugin action handlers are loaded first, then the components
 * are built lazily, then the batches are loaded into the table model. Editing offers the batch to
 * the plugin handlers and falls back to RecordRemittanceStep when none takes it. Deleting asks for
 * confirmation, refuses system generated batches, removes the batch in its own transaction and
 * reloads the list.
 */
package za.co.galdafen.payments.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;

import org.java.plugin.PluginClassLoader;
import org.java.plugin.PluginManager;
import org.java.plugin.registry.Extension;
import org.java.plugin.registry.Extension.Parameter;

import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.oaf.actions.ActionHandler;
import za.co.galdafen.oaf.components.MaintenanceTable;
import za.co.galdafen.oaf.components.TableFooter;
import za.co.galdafen.oaf.components.TitleBar;
import za.co.galdafen.oaf.components.table.DecimalCellRenderer;
import za.co.galdafen.oaf.components.table.PersistingTableColumnModel;
import za.co.galdafen.oaf.components.table.TableDecorator;
import za.co.galdafen.oaf.layout.VerticalLayout;
import za.co.galdafen.payments.PaymentBatch;
import za.co.galdafen.ui.DecimalTotalRenderer;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.utils.SQLUtils;
import za.co.galdafen.utils.logging.LogUtils;

class RecordPaymentsPanel extends JPanel {
	/**
	 * Reached through Enter as the table's change action.
	 */
	private final class ChangePaymentBatchAction extends AbstractAction {
		public ChangePaymentBatchAction() {
			super();
			
			putValue(Action.NAME, "Edit Remittance");
			putValue(Action.SHORT_DESCRIPTION, "Edit the selected Remittance");
			putValue(Action.SMALL_ICON, Application.getInstance().getTinyIcon("blank.png"));
			putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
		}

		public void actionPerformed(ActionEvent event) {
			int rowIndex = RecordPaymentsPanel.this.getBatchTable().getSelectedRow();
			
			// With no selection the row index is -1 and nothing happens.
			if(rowIndex >= 0) {
				PaymentBatch paymentBatch = RecordPaymentsPanel.this.getTableModel().getItemAt(rowIndex);				
				UIStep uiStep = Application.getInstance().getCurrentStep();
				
				// Only REMITTANCE batches are handled; other types do nothing.
				switch (paymentBatch.getType()) {
					case REMITTANCE:
						// The request offered to the handlers is action "edit" plus the batch id
						// converted to a string.
						Hashtable h = new Hashtable();
						h.put("action", "edit");
						h.put("paymentBatchId", SQLUtils.fieldToString(paymentBatch.getId()));

						if (!performHandlerAction(h)) Application.getInstance().setUiStep(new RecordRemittanceStep(uiStep.getCurrentTask(), uiStep, paymentBatch));
						
						break;
				}				
			}
		}		
	}

	/**
	 * Reached through Delete and the title bar tool. It asks for confirmation before checking
	 * whether the batch is system generated.
	 */
	private final class RemovePaymentBatchAction extends AbstractAction {
		public RemovePaymentBatchAction() {
			super();
			
			putValue(Action.NAME, "Remove Remittance");
			putValue(Action.SHORT_DESCRIPTION, "Remove the selected Remittance");
			putValue(Action.SMALL_ICON, Application.getInstance().getTinyIcon("list-remove.png"));
			putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
		}

		public void actionPerformed(ActionEvent event) {
			int rowIndex = RecordPaymentsPanel.this.getBatchTable().getSelectedRow();
			
			if(rowIndex >= 0) {
				if(Application.showConfirmation("The Remittance will <b>permanently</b> be removed if you continue.<p>Are you <b>sure</b> you want to delete the selected Remittance?", "Delete Remittance") == JOptionPane.YES_OPTION) {
					PaymentBatch paymentBatch = RecordPaymentsPanel.this.getTableModel().getItemAt(rowIndex);
					Connection connection = null;
					
					if(paymentBatch != null && paymentBatch.isSystemGenerated()) {
						Application.showError("System generated Remittances cannot be deleted!");
						return;
					}
					
					// Removal and commit run on a dedicated connection. The table reloads only
					// after a successful commit, while an SQLException rolls back and leaves the
					// rows as they were.
					if(paymentBatch != null) {
						try {
							connection = CacheManager.createConnection();
							connection.setAutoCommit(false);					
							paymentBatch.remove(connection);
							connection.commit();
							loadPaymentBatches();
						}
						catch(SQLException e) {
							if(connection != null) {
								try {
									connection.rollback();
								}
								catch(SQLException _e) {
									LogUtils.logException(_e);
								}							
							}
						}
						finally {
							if(connection != null) {
								try {
									connection.close();
								}
								catch(SQLException e) {
									LogUtils.logException(e);
								}							
							}
						}						
					}
				}
			}
		}		
	}

	private ChangePaymentBatchAction changeAction = null;
	private RemovePaymentBatchAction removeAction = null;
	private TitleBar titleBar = null;
	private JScrollPane scrollPane = null;
	private MaintenanceTable batchTable = null;
	private PaymentBatchTableModel	tableModel = null;
	private TableFooter tableFooter = null;
	private JPanel standardPanel = null;
	/**
	 * Filled once during initialize and consulted in load order by performHandlerAction.
	 */
	private List<ActionHandler> actionHandlers = new ArrayList<ActionHandler>();

	/**
	 * Seven starting column widths handed to the persisting column model together with its key.
	 */
	private static final int[] paymentsColWidths = {10, 30, 30, 30, 30, 30, 30};

	public RecordPaymentsPanel() {
		super();
	
		// Components and handlers exist before the first load fills the model.
		initialize();
		
		loadPaymentBatches();
	}

	/**
	 * Handlers are loaded before any component is built, so they are ready before the edit action
	 * can fire.
	 */
	private void initialize() {
		loadPluginActionHandlers();
		
		this.setLayout(new VerticalLayout(true));
		this.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
		this.add(getStandardPanel());
	}

	private JPanel getStandardPanel() {
		if(this.standardPanel == null) {
			this.standardPanel = new JPanel();
			this.standardPanel.setLayout(new BorderLayout());
			this.standardPanel.add(getTitleBar(), BorderLayout.NORTH);
			this.standardPanel.add(getScrollPane(), BorderLayout.CENTER);
			this.standardPanel.add(getTableFooter(), BorderLayout.SOUTH);
		}
		return this.standardPanel;
	}

	private TitleBar getTitleBar() {
		if(this.titleBar == null) {
			this.titleBar = new TitleBar();
			this.titleBar.setTitle("Open Remittances");
			this.titleBar.addTool(getRemoveAction());			
		}
		return this.titleBar;
	}

	private JScrollPane getScrollPane() {
		if(this.scrollPane == null) {
			this.scrollPane = new JScrollPane();
			this.scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
			this.scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
			this.scrollPane.setViewportView(getBatchTable());
		}
		return this.scrollPane;
	}

	/**
	 * The field is assigned before loadTableDecorators runs, because that method writes renderers
	 * straight into batchTable. Decorators replace only the Object renderer, so Double cells keep
	 * the decimal renderer.
	 */
	private MaintenanceTable getBatchTable() {
		if(this.batchTable == null) {
			this.batchTable = new MaintenanceTable();
			this.batchTable.setPreferredScrollableViewportSize(new Dimension(400, 250));
			this.batchTable.setColumnModel(new PersistingTableColumnModel(this.batchTable, "orca.accountant.payments.paymentlist", paymentsColWidths));
			this.batchTable.setModel(getTableModel());
			this.batchTable.setDefaultRenderer(Double.class, new DecimalCellRenderer());
			this.batchTable.setRemoveAction(getRemoveAction());
			this.batchTable.setChangeAction(getChangeAction());
			
			loadTableDecorators();
		}
		return this.batchTable;
	}

	private PaymentBatchTableModel getTableModel() {
		if(this.tableModel == null) {
			this.tableModel = new PaymentBatchTableModel();
		}
		return this.tableModel;
	}

	private RemovePaymentBatchAction getRemoveAction() {
		if(this.removeAction == null) {
			this.removeAction = new RemovePaymentBatchAction();
		}
		return this.removeAction;
	}

	private ChangePaymentBatchAction getChangeAction() {
		if(this.changeAction == null) {
			this.changeAction = new ChangePaymentBatchAction();			
		}
		return this.changeAction;
	}

	/**
	 * A null result leaves the current rows in place, and any exception is shown to the user.
	 */
	public void loadPaymentBatches() {
		try {
			PaymentBatch[] paymentBatches = PaymentBatch.getOpenBatches();

			if(paymentBatches != null) {
				getTableModel().setPaymentBatches(paymentBatches);
			}
		} 
		catch(Exception e) {
			Application.showException(e);
		}
	}

	/**
	 * The footer is bound to the same table and renders its Double columns with
	 * DecimalTotalRenderer.
	 */
	private TableFooter getTableFooter() {
		if(this.tableFooter == null) {
			this.tableFooter = new TableFooter();			
			this.tableFooter.setTable(getBatchTable());			
			this.tableFooter.setDefaultRenderer(Double.class, new DecimalTotalRenderer());
		}
		return this.tableFooter;
	}

	/**
	 * Each connected tableDecorator extension that names a class is instantiated through its own
	 * plugin's class loader. Every one sets the Object renderer, so the last one loaded wins. A
	 * failing extension is logged and skipped.
	 */
	private void loadTableDecorators() {
		try {
			PluginManager manager = GaldaFen.getInstance().getPluginManager();
			
			for(Extension decorator : (Collection<Extension>) (Collection) manager.getRegistry().getExtensionPoint("za.co.galdafen.plugin.core", "tableDecorator").getConnectedExtensions()) {
				Parameter classParameter = decorator.getParameter("class");
				TableDecorator tableDecorator = null;
				
				if(classParameter != null) {
					PluginClassLoader loader = manager.getPluginClassLoader(decorator.getDeclaringPluginDescriptor());
					
					try {
						Class<?> decoratorClass = loader.loadClass(classParameter.valueAsString());
						tableDecorator = (TableDecorator)decoratorClass.newInstance();
						
						if(tableDecorator != null) {
							batchTable.setDefaultRenderer(Object.class, tableDecorator.getTableRenderer());
						}
					} 
					catch(Exception e) {
						LogUtils.logException(e);
					} 
				}
			}
		} 
		catch(Exception e) {
			LogUtils.logException(e);
		}		
	}

	/**
	 * Uses the same discovery for actionHandler extensions. A class that fails to load or
	 * instantiate is logged and left out of the list.
	 */
	private void loadPluginActionHandlers() {
		try {
			PluginManager manager = GaldaFen.getInstance().getPluginManager();
			
			for(Extension handler : (Collection<Extension>) (Collection) manager.getRegistry().getExtensionPoint("za.co.galdafen.plugin.core", "actionHandler").getConnectedExtensions()) {
				Parameter classParameter = handler.getParameter("class");
				ActionHandler actionHandler = null; 
				
				if(classParameter != null) {
					PluginClassLoader loader = manager.getPluginClassLoader(handler.getDeclaringPluginDescriptor());
					
					try {
						Class<?> handlerClass = loader.loadClass(classParameter.valueAsString());
						actionHandler = (ActionHandler)handlerClass.newInstance();
					} 
					catch(Exception e) {
						LogUtils.logException(e);
					} 
					
					if(actionHandler != null) {
						actionHandlers.add(actionHandler);
					}
				}
			}
		} 
		catch(Exception e) {
			LogUtils.logException(e);
		}		
	}

	/**
	 * Returns true at the first handler that reports handling the request, so earlier-loaded
	 * handlers take precedence. Returns false when no handler takes it or none are loaded.
	 */
	public boolean performHandlerAction(Dictionary<String, String> dictonary) {
		for(ActionHandler actionHandler : actionHandlers) {
			if(actionHandler.handle(dictonary)) {
				return true;
			}
		}
		return false;
	}

}
