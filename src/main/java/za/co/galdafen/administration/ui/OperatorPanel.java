/*
 * Shows the operators in a table under a header and title bar, and lets the user add, change or
 * remove them. The constructor builds the header and the scroll pane, then loads all operators
 * through refreshModel. Add and Change each hand an Operator to a new ChangeOperatorStep, which
 * becomes the application's UI step. Remove deletes the operator through the cache connection
 * after the user confirms, then reloads the table. Each component and action is created once by
 * its getter and kept in a field, so the title bar and the table share the same action objects.
 */
package za.co.galdafen.administration.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.table.DefaultTableCellRenderer;

import org.jdesktop.swingx.JXHeader;

import za.co.galdafen.administration.ChangeOperatorStep;
import za.co.galdafen.billing.Operator;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.oaf.components.MaintenanceTable;
import za.co.galdafen.oaf.components.TitleBar;
import za.co.galdafen.oaf.layout.VerticalLayout;

public class OperatorPanel extends JPanel
{
	private static final long serialVersionUID = 1L;
	private JScrollPane scrollPane;
	private MaintenanceTable operatorTable;
	private OperatorTableModel tableModel;
	private JPanel headerPanel;
	private JXHeader jXHeader;
	private TitleBar titleBar;

	/**
	 * Opens a ChangeOperatorStep for the operator in the selected row; the table holds it as its
	 * change action, with Enter as the accelerator.
	 */
	private final class ChangeAction extends AbstractAction 
	{
		private static final long serialVersionUID = 1L;

		public ChangeAction()
		{
			putValue(NAME, "Change Operator");
			putValue(SHORT_DESCRIPTION, "Change the details of a operator");
			putValue(SMALL_ICON, Application.getInstance().getTinyIcon("blank.png"));
			putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));			
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			// getSelectedRow gives -1 when no row is selected, hence the row >= 0 check. The
			// model's trailing empty row yields a null operator, so selecting that row does
			// nothing.
			int row = getTable().getSelectedRow();

			if (row >= 0)
			{
				Operator application = getTableModel().getOperator(row);
				if (application != null)
				{
					// The new step receives the current step's title and the current step itself,
					// along with the operator to edit.
					UIStep crtStep = Application.getInstance().getCurrentStep();
					Application.getInstance().setUiStep(
							new ChangeOperatorStep(crtStep.getTitle(), "Change Operator", null, crtStep, application));
				}
			}
		}
	}
	
	/**
	 * Starts the same ChangeOperatorStep on a fresh Operator, so adding and changing differ only
	 * in the caption and in the object passed.
	 */
	private final class AddAction extends AbstractAction 
	{
		public AddAction()
		{
			putValue(NAME, "Add Operator");
			putValue(SHORT_DESCRIPTION, "Add a New Operator");
			putValue(SMALL_ICON, Application.getInstance().getTinyIcon("list-add.png"));
			putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, 0));
			
		}

		public void actionPerformed(ActionEvent e)
		{
			UIStep crtStep = Application.getInstance().getCurrentStep();
			Operator operator = new Operator();
			Application.getInstance().setUiStep(
					new ChangeOperatorStep(crtStep.getTitle(), "Add Operator", null, crtStep, operator));
		}
	}
	
	private final class RemoveAction extends AbstractAction 
	{
		private static final long serialVersionUID = 1L;

		public RemoveAction()
		{
			putValue(NAME, "Remove Operator");
			putValue(SHORT_DESCRIPTION, "Remove the Operator");
			putValue(SMALL_ICON, Application.getInstance().getTinyIcon("list-remove.png"));
			putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
			
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			int row = getTable().getSelectedRow();

			if (row >= 0)
			{
				Operator operator = getTableModel().getOperator(row);
				if (operator != null)
				{
					int answer = Application.showConfirmation(
							"Are you sure you want to delete this ?", "Operator");

					if (answer == JOptionPane.YES_OPTION)
					{
						// delete returns false when the operator cannot be removed, and the
						// message shown names use on bills as the cause. The table is reloaded in
						// either case.
						if (!operator.delete(CacheManager.getConnection()))
						{
							Application.showInformation(
									"Cannot delete operators that have been used on bills",
									"Operator in use");
						}
						refreshModel();
					}
				}
			}
		}
	}

	/**
	 * Each getter creates its action on first request. The add and remove instances go to both the
	 * title bar and the table, so enabling one of them affects both places.
	 */
	private RemoveAction removeAction = null;
	private ChangeAction changeAction = null;
	private AddAction addAction = null;

	public OperatorPanel()
	{
		super();
		this.setLayout(new BorderLayout());
		// getScrollPane creates the table, and the table creates the model, and refreshModel reads
		// both fields directly. These adds must therefore run before refreshModel.
		this.add(getHeader(), BorderLayout.NORTH);
		this.add(getScrollPane(), BorderLayout.CENTER);
		refreshModel();
	}

	/**
	 * This method initializes headerPanel
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getHeader()
	{
		if (headerPanel == null)
		{
			headerPanel = new JPanel();
			headerPanel.setLayout(new VerticalLayout(0));
			jXHeader = new JXHeader();
			jXHeader.setTitle("Operators");
			String description = new String("<html>Operators can be added / changed here. <br>" +
					"Only unreferenced Operators can be deleted<b><html>");

			jXHeader.setDescription(description);
			headerPanel.add(jXHeader);
			headerPanel.add(getTitleBar());
		}
		return headerPanel;
	}

	/**
	 * This method initializes titleBar 
	 * 
	 * @return za.co.galdafen.oaf.components.TitleBar
	 */
	private TitleBar getTitleBar()
	{
		if (titleBar == null)
		{
			titleBar = new TitleBar();
			titleBar.setTitle("Operators");
			titleBar.addTool(getAddAction());
			titleBar.addTool(getRemoveAction());
		}
		return titleBar;
	}

	/**
	 * This method initializes scrollPane
	 *
	 * @return javax.swing.JScrollPane
	 */
	private JScrollPane getScrollPane()
	{
		if (scrollPane == null)
		{
			scrollPane = new JScrollPane();
			scrollPane.setViewportView(getTable());
		}
		return scrollPane;
	}

	/**
	 * This method initializes operatorTable
	 *
	 * @return za.co.galdafen.oaf.components.MaintenanceTable
	 */
	private MaintenanceTable getTable()
	{
		if (operatorTable == null)
		{
			operatorTable = new MaintenanceTable();
			operatorTable.setModel(getTableModel());
			operatorTable.setAddAction(getAddAction());
			operatorTable.setRemoveAction(getRemoveAction());
			operatorTable.setChangeAction(getChangeAction());
			operatorTable.getTableHeader().setReorderingAllowed(false);
			
			// getColumnClass returns String for every column, so this plain renderer covers every
			// cell except the Active column, which gets the centered renderer below.
			operatorTable.setDefaultRenderer(String.class, new DefaultTableCellRenderer()); 
			DefaultTableCellRenderer centerRenderer =  new DefaultTableCellRenderer(){
				public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
				boolean hasFocus, int row, int column) { 
					// The alignment is set on each call before delegating, so every Active cell is
					// centered.
					setHorizontalAlignment( JLabel.CENTER );
					return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column); } };
					
			operatorTable.getColumnModel().getColumn(OperatorTableModel.COLUMN_ACTIVE).setCellRenderer(centerRenderer);
			// A preferred width of 30 keeps the Y/N column narrow.
			operatorTable.getColumnModel().getColumn(OperatorTableModel.COLUMN_ACTIVE).setPreferredWidth(30);
		}

		return operatorTable;
	}


	/**
	 * This method initializes removeAction
	 *
	 * @return RemoveAction
	 */
	private RemoveAction getRemoveAction()
	{
		if (removeAction == null)
		{
			removeAction = new RemoveAction();
			// Remove starts disabled, unlike add and change.
			removeAction.setEnabled(false);
		}
		return removeAction;
	}

	/**
	 * This method initializes addAction
	 *
	 * @return AddAction
	 */
	private AddAction getAddAction()
	{
		if (addAction == null)
		{
			addAction = new AddAction();
		}
		return addAction;
	}

	/**
	 * This method initializes changeAction
	 *
	 * @return ChangeAction
	 */
	private ChangeAction getChangeAction()
	{
		if (changeAction == null)
		{
			changeAction = new ChangeAction();
		}
		return changeAction;
	}

	/**
	 * This method initializes tableModel
	 *
	 * @return OperatorTableModel
	 */
	private OperatorTableModel getTableModel()
	{
		if (tableModel == null)
		{
			tableModel = new OperatorTableModel();
		}
		return tableModel;
	}

	/**
	 * Replaces the model's data with every operator from Operator.getAllOperators and moves focus
	 * back to the table.
	 */
	public void refreshModel()
	{
		tableModel.setOperators(loadOperators());
		operatorTable.requestFocus();
	}

	private Operator[] loadOperators()
	{
		return Operator.getAllOperators();
	}

}
