/*
 * Shows an account header above a scrolling, editable table of payment batch items, with a totals
 * footer below the table. The table model is built lazily and shared by the table, the footer and
 * the public methods. Every model change runs validateModel and refresh. The remittance and
 * account passed in go to the model, and the account also goes to the header. setFilter hides rows
 * by asking a ListFilter about each model item, and validateAll and getRemittanceItems both leave
 * out the model's last row.
 */
package za.co.galdafen.payments.ui;

import com.jgoodies.validation.ValidationResult;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.RowFilter;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableColumn;

import za.co.galdafen.account.Account;
import za.co.galdafen.account.ui.AccountHeaderForm;
import za.co.galdafen.account.ui.ListFilter;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.components.EditingTable;
import za.co.galdafen.oaf.components.TableFooter;
import za.co.galdafen.oaf.components.ValidatingPanel;
import za.co.galdafen.oaf.components.table.DecimalCellEditor;
import za.co.galdafen.oaf.components.table.DecimalCellRenderer;
import za.co.galdafen.payments.PaymentBatch;
import za.co.galdafen.payments.PaymentBatchItem;
import za.co.galdafen.ui.DecimalTotalRenderer;
import za.co.galdafen.ui.TableFocusSetter;
import za.co.galdafen.ui.UppercaseTextCellEditor;

public class AddPaymentPanel extends ValidatingPanel {
	
	private AddAccountPaymentItemTableModel tableModel;
	private EditingTable paymentsTable;
	private JScrollPane scrollPane;
	private TableFooter tableFooter=null;
	private AccountHeaderForm accountHeader;
	/**
	 * Read only when the header is first built; the constructor builds the header before any
	 * account is set, so it starts with null until setAccount is called.
	 */
	private Account account;
	
	public AddPaymentPanel() {
		super();
		initialize();
	}
	
	private void initialize() {
		this.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
		BorderLayout mainLayout = new BorderLayout();
		mainLayout.setVgap(3);
		setLayout(mainLayout);
		add(getAccountHeader(),BorderLayout.NORTH);
		add(getScrollPane(),BorderLayout.CENTER);
		// The scroll pane has already built the table at this point, so the footer binds to that
		// same lazily created instance rather than a new one.
		add(getTableFooter(),BorderLayout.SOUTH);
	}
	
	private AccountHeaderForm getAccountHeader() {
		if(accountHeader==null) {
			accountHeader = new AccountHeaderForm();
			accountHeader.setAccount(account);
		}
		return accountHeader;
	}
	
	/**
	 * This method initializes scrollPane
	 *
	 * @return JScrollPane
	 */
	private JScrollPane getScrollPane() {
		if (scrollPane == null) {
			scrollPane = new JScrollPane();
			scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
			scrollPane.setViewportView(getPaymentsTable());
		}
		return scrollPane;
	}
	
	private JTable getPaymentsTable() {
		if(paymentsTable == null) {
			paymentsTable = new EditingTable();
			paymentsTable.setPreferredScrollableViewportSize(new Dimension(450,100));
			paymentsTable.setModel(getTableModel());
			paymentsTable.setRowSelectionAllowed(false);
			paymentsTable.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
			// A local editor class whose instances each build a DescriptionLookup over the
			// inherited editor field, with the bounds 0, 0, 350, 100.
			class DescriptionCellEditor extends UppercaseTextCellEditor {
				DescriptionLookup descriptionLookup = 
					new DescriptionLookup(editor,0,0,350,100);
				
			}
			DescriptionCellEditor descriptionEditor = new DescriptionCellEditor();
			DecimalCellEditor decimalEditor = new DecimalCellEditor(999999.0,0.0);
			// Editors and the renderer are chosen by column class, so every String column uses the
			// description editor and every Double column uses the decimal editor and renderer.
			paymentsTable.setDefaultEditor(String.class,descriptionEditor);
			paymentsTable.setDefaultEditor(Double.class,decimalEditor);
			paymentsTable.setDefaultRenderer(Double.class, new DecimalCellRenderer());
			// Column 1 is the column validateAll focuses for an amount error, and the model needs
			// at least two columns for this call to work.
			TableColumn column = paymentsTable.getColumnModel().getColumn(1);
			column.setPreferredWidth(100);
			column.setMaxWidth(200);
		}
		return paymentsTable;
	}
	
	private AddAccountPaymentItemTableModel getTableModel() {
		if(tableModel == null) {
			tableModel = new AddAccountPaymentItemTableModel();
			tableModel.addTableModelListener(new TableModelListener() {
				public void tableChanged(TableModelEvent event) {
					// Every change to the model re-shows validateModel, which here always yields
					// an empty result, and then refreshes the panel.
					showValidationResult(validateModel());
					refresh();
				}
			});
		}
		return tableModel;
	}		
		
    private TableFooter getTableFooter() {
    
    		if(tableFooter==null) {
    			 tableFooter = new TableFooter();
			 tableFooter.setTable(getPaymentsTable());
			 // Footer cells for Double columns are drawn with the total renderer, while the table
			 // body uses DecimalCellRenderer.
			 tableFooter.setDefaultRenderer(Double.class, new DecimalTotalRenderer());
    		}
		
		return tableFooter;
	}
    
    /**
     * A null filter clears row filtering; otherwise each row is kept only if the filter accepts
     * the model item at that row. It relies on the constructor having built both the table and the
     * model.
     */
    public void setFilter(final ListFilter<PaymentBatchItem> filter) {
    		if(filter==null) {
    			paymentsTable.setRowFilter(null);
    		} else {
    			paymentsTable.setRowFilter(new RowFilter<Object,Integer>() {
    				public boolean include(RowFilter.Entry<? extends Object, ? extends Integer> entry) {
    					// The entry identifier is the model row index, so the filter is given
    					// model items whatever the current view order.
    					return filter.accept(tableModel.getRemittanceItemAt(entry.getIdentifier()));
    				};
    			});
    		}
    }
	
    public void setRemittance(PaymentBatch batch) {
    		getTableModel().setRemittance(batch);
    }
    
	public void setAccount(Account account) {
		this.account = account;
		accountHeader.setAccount(account);
		getTableModel().setAccount(account);
	}

	public ValidationResult validateModel() {
		return ValidationResult.EMPTY;
	}
	
	public boolean validateAll() {
		// Stops before the last model row; with 4 rows, for example, it checks rows 0 to 2. The
		// first bad row wins, its description is checked before its amount, and the offending cell
		// gets the focus.
		for(int i=0;i<getTableModel().getRowCount()-1;i++) {
			PaymentBatchItem item = getTableModel().getRemittanceItemAt(i);
			if(item.getDescription()==null || item.getDescription().trim().length()==0) {
				Application.showError("The Description cannot be blank");
				TableFocusSetter.setTableFocus(paymentsTable,i,0);
				return false;
			}
			// A null amount or one of exactly 0 is rejected, while negative amounts pass this
			// check.
			if(item.getAmount()==null || item.getAmount()==0) {
				Application.showError("The Amount cannot be zero");
				TableFocusSetter.setTableFocus(paymentsTable,i,1);
				return false;
			}
		}
		return true;
	}

	public void updateModelFromFields() {
	}

	protected void updateFieldsFromModel() {
	}
	
	public PaymentBatchItem[] getRemittanceItems() {
		// Leaves out the model's last row, so a model with 3 rows yields 2 items, in model order.
		PaymentBatchItem items[] = new PaymentBatchItem[getTableModel().getRowCount()-1];
		for(int i=0;i<getTableModel().getRowCount()-1;i++) {
			items[i] = getTableModel().getRemittanceItemAt(i);
		}
		return items;
	}
}
