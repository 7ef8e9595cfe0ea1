/*
 * Shows the message templates in a maintenance table under a title bar, with remove and change
 * actions that work on the selected row. TableModel adapts an ObservableList of row view models to
 * Swing by turning list add, remove, replace and property events into matching row events. A READ
 * auto binding copies the view model's "templates" property into the table model's "templates"
 * property. setViewModel unbinds the current binding, swaps the view model, fires a property
 * change and binds afresh. Both actions map the selected view row to a model index and pass the
 * template at that index to the view model.
 */
package za.co.galdafen.messaging.ui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.sql.SQLException;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

import org.jdesktop.beansbinding.AutoBinding;
import org.jdesktop.beansbinding.BeanProperty;
import org.jdesktop.beansbinding.Bindings;
import org.jdesktop.observablecollections.ObservableList;
import org.jdesktop.observablecollections.ObservableListListener;

import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.actions.AbstractChangeAction;
import za.co.galdafen.oaf.actions.AbstractRemoveAction;
import za.co.galdafen.oaf.components.MaintenanceTable;
import za.co.galdafen.oaf.components.TitleBar;

class MessageTemplatesPanel extends JPanel {

	/**
	 * Binding that currently links viewModel to tableModel. setViewModel unbinds it before a new
	 * one replaces it, so the old view model does not go on feeding lists into the table.
	 */
	private AutoBinding<MessageTemplatesViewModel, ObservableList<MessageTemplateViewModel>, MessageTemplatesPanel.TableModel, ObservableList<MessageTemplateViewModel>> listBinding;
	private MaintenanceTable maintenanceTable;
	private MessageTemplatesViewModel viewModel;
	private TableModel tableModel;

	/**
	 * Reads rows straight from the bound list and never copies it, so the row indices match the
	 * view model's getTemplates() list that the actions index into.
	 */
	protected static final class TableModel extends AbstractTableModel {

		private static final int COL_SERVICE = 0;
		private static final int COL_KEY = 1;

		public TableModel() {

		}


		private final String[] colNames = {"Service", "Template"};
		private ObservableList<MessageTemplateViewModel> templates;

		private ObservableListListener listListener = new ObservableListListener() {
			@Override
			public void listElementsRemoved(ObservableList list, int index, List oldElements) {
				// The event gives the first index and the removed elements. For example, index 3
				// with two old elements deletes rows 3 to 4.
				fireTableRowsDeleted(index, index + oldElements.size() - 1);
			}

			@Override
			public void listElementsAdded(ObservableList list, int index, int length) {
				// The event gives the first index and a count. For example, index 2 with length 3
				// inserts rows 2 to 4.
				fireTableRowsInserted(index, index + length - 1);
			}

			@Override
			public void listElementReplaced(ObservableList list, int index, Object oldElement) {
				fireTableRowsUpdated(index, index);
			}

			@Override
			public void listElementPropertyChanged(ObservableList list, int index) {
				fireTableRowsUpdated(index, index);
			}
		};


		@Override
		public int getRowCount() {
			// Before any list is bound the table shows zero rows, so the table can paint while it
			// is still empty.
			return templates == null ? 0 : templates.size();
		}

		@Override
		public int getColumnCount() {
			return colNames.length;
		}

		@Override
		public String getColumnName(int column) {
			return colNames[column];
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			// rowIndex must lie within the bound list. Column 0 gives the service name, column 1
			// the template key description, and any other column gives null.
			MessageTemplateViewModel model = templates.get(rowIndex);
			switch (columnIndex) {
				case COL_SERVICE:
					return model.getServiceName();
				case COL_KEY:
					return model.getTemplateKeyDescription();
			}
			return null;
		}

		public ObservableList<MessageTemplateViewModel> getTemplates() {
			return templates;
		}

		/**
		 * Detaching the listener from the previous list stops its later events from firing rows on
		 * this model. The new list's listener is added without a null check, so the argument must
		 * not be null. fireTableDataChanged then redraws every row.
		 */
		public void setTemplates(ObservableList<MessageTemplateViewModel> templates) {
			if (this.templates != null) {
				this.templates.removeObservableListListener(listListener);
			}
			this.templates = templates;
			templates.addObservableListListener(listListener);
			fireTableDataChanged();
		}

	}

	/**
	 * Create the panel.
	 */
	public MessageTemplatesPanel() {
		initialize();
	}

	private void initialize() {
		setLayout(new BorderLayout(0, 0));

		TitleBar titleBar = new TitleBar();
		titleBar.setTitle("Message Templates");
		add(titleBar, BorderLayout.NORTH);

		JScrollPane scrollPane = new JScrollPane();
		add(scrollPane, BorderLayout.CENTER);

		tableModel = new TableModel();
        maintenanceTable = new MaintenanceTable();
        maintenanceTable.setModel(new DefaultTableModel(
            new Object[][] {
                {null, null},
            },
            new String[] {
                "New column", "New column"
            }
        ));

		// The table's columns come from tableModel from here on: "Service" and "Template".
		maintenanceTable.setModel(tableModel);

        // The remove action goes on both the table and the title bar. The change action goes on
        // the table only.
        RemoveAction removeAction = new RemoveAction();
		maintenanceTable.setRemoveAction(removeAction);
        titleBar.addTool(removeAction);
        ChangeAction changeAction = new ChangeAction();
        maintenanceTable.setChangeAction(changeAction);

        // Fixes the Service column at 75 pixels. Both the preferred width and the current width
        // are set so the width applies at once.
        TableColumn column = maintenanceTable.getColumnModel().getColumn(0);
        column.setPreferredWidth(75);
        column.setWidth(75);

        scrollPane.setViewportView(maintenanceTable);

		// Runs last because tableModel, the binding target, has to exist first. At construction
		// viewModel is still null.
		initDataBindings();
	}


	private final class RemoveAction extends AbstractRemoveAction {

		public RemoveAction() {
			super("Message Template");
		}

		protected void doRemove() {
			// A negative row means nothing usable is selected, and the remove does nothing. A null
			// viewModel, before setViewModel has been called, is skipped the same way.
			int row = maintenanceTable.convertRowIndexToModel(maintenanceTable.getSelectedRow());
			if (viewModel != null && row >= 0) {
				try {
					// removeTemplate removes the row from the observable list, which fires
					// listElementsRemoved and drops the table row.
					viewModel.removeTemplate(viewModel.getTemplates().get(row));
				}
				catch (SQLException e) {
					Application.showException(MessageTemplatesPanel.this, e);
				}
			}
		}
	}


	private final class ChangeAction extends AbstractChangeAction {

		public ChangeAction() {
			super("Message Template");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// The edit runs on the calling thread. Any Exception is caught, because editTemplate
			// throws a plain Exception when no provider is registered for the row's service.
			int row = maintenanceTable.convertRowIndexToModel(maintenanceTable.getSelectedRow());
			if (viewModel != null && row >= 0) {
				try {
					viewModel.editTemplate(viewModel.getTemplates().get(row));
				}
				catch (Exception cause) {
					Application.showException(MessageTemplatesPanel.this, cause);
				}
			}
		}
	}


	/**
	 * Order matters: unbind the old binding, store the new view model, notify listeners, then bind
	 * so the table takes the new model's list.
	 */
	public void setViewModel(MessageTemplatesViewModel viewModel) {
	    listBinding.unbind();
	    MessageTemplatesViewModel old = this.viewModel;
	    this.viewModel = viewModel;
	    firePropertyChange("viewModel", old, viewModel);
	    initDataBindings();
    }


	public MessageTemplatesViewModel getViewModel() {
		return viewModel;
	}


	protected void initDataBindings() {
		// Both sides use the property name "templates": getTemplates() on the view model is the
		// source, and TableModel.setTemplates is the target.
		BeanProperty<MessageTemplatesViewModel, ObservableList<MessageTemplateViewModel>> messageTemplatesViewModelBeanProperty = BeanProperty.create("templates");
		BeanProperty<MessageTemplatesPanel.TableModel, ObservableList<MessageTemplateViewModel>> MessageTemplatePanelBeanProperty = BeanProperty.create("templates");
		listBinding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ, viewModel, messageTemplatesViewModelBeanProperty, tableModel, MessageTemplatePanelBeanProperty);
		listBinding.bind();
	}
}
