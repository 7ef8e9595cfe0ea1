/*
 * A table cell editor that hands each edit to an editor the subclass picks for each cell, and
 * remembers the table, the starting value and that editor. stopCellEditing converts the editing
 * cell to model indices, turns a String into the model's column class and asks the model to accept
 * it. If the model refuses, editing stays open and focus is restored later on the event thread.
 * While a column is being dragged, a flag set by the column model listener and cleared by the
 * header listener skips that commit.
 */
package za.co.galdafen.ui;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.TableCellEditor;

import za.co.galdafen.oaf.components.table.DecimalCellEditor;
import za.co.galdafen.oaf.components.table.NumberCellEditor;
import za.co.galdafen.oaf.components.table.TextCellEditor;

public abstract class ValidatingCellEditor extends AbstractCellEditor implements TableCellEditor
{
	/**
	 * This model type comes from the oaf table package, not from this package's
	 * ValidatingTableModel. Its setCellValue result decides whether editing may stop.
	 */
	protected za.co.galdafen.oaf.components.table.ValidatingTableModel tableModel;
	
	protected TextCellEditor mixedCaseCellEditor = new TextCellEditor();
	protected TextCellEditor textCellEditor = new UppercaseTextCellEditor();
	protected TableCellEditor dateCellEditor = new DateCellEditor();
	protected DecimalCellEditor decimalCellEditor = new DecimalCellEditor();
	protected NumberCellEditor numberCellEditor = new NumberCellEditor();
	protected YesNoCellEditor booleanEditor = new YesNoCellEditor();
	
	protected TableCellEditor cellEditor;
	
	protected Object oldValue;
	
	private boolean  movingCol = false;
	
	private final MouseAdapter headerListener = new MouseAdapter()
	{
		public void mouseReleased(MouseEvent e)
		{
			movingCol = false;
		}
	};
	
	private final TableColumnModelListener columnModelListener = new TableColumnModelListener()
	{
		public void columnAdded(TableColumnModelEvent e){}
		public void columnRemoved(TableColumnModelEvent e){}
		public void columnMoved(TableColumnModelEvent e){ movingCol = true;}
		public void columnMarginChanged(ChangeEvent e){}
		public void columnSelectionChanged(ListSelectionEvent e){}
	};
	
	protected JTable	table;
	
	public ValidatingCellEditor(za.co.galdafen.oaf.components.table.ValidatingTableModel tableModel)
	{
		super();
		
		this.tableModel = tableModel;
	}
	
	public Component getTableCellEditorComponent(JTable table, Object oldValue,
			boolean isSelected, int rowIndex, int vColIndex)
	{
		// The editor is stored before delegating because getCellEditorValue and stopCellEditing
		// use it; until the first call it is null.
		cellEditor = getCellEditor(rowIndex, vColIndex);
		this.table = table;
		this.oldValue = oldValue;
		
		return cellEditor.getTableCellEditorComponent(table, oldValue, isSelected, rowIndex, vColIndex);
	}
	
	// Override to return the cellEditor to be used for the specified cell
	protected abstract TableCellEditor getCellEditor(int rowIndex, int vColIndex);
	
	public Object getCellEditorValue()
	{
		return cellEditor.getCellEditorValue();
	}
	
	public boolean stopCellEditing()
	{
		if(table != null)
		{
			// Both getters return -1 when no cell is being edited, and the clamp makes the
			// conversion use index 0 instead.
			int rowIndex = table.convertRowIndexToModel(Math.max(0, table.getEditingRow()));
			int colIndex = table.convertColumnIndexToModel(Math.max(0, table.getEditingColumn()));
			
			if(table.getTableHeader() != null)
			{
				// A single header listener and a single column model listener are kept registered;
				// they set or clear the flag that skips committing a value while a column is being
				// dragged.
				table.getTableHeader().removeMouseListener(headerListener);
				table.getTableHeader().addMouseListener(headerListener);
				
				table.getColumnModel().removeColumnModelListener(columnModelListener);
				table.getColumnModel().addColumnModelListener(columnModelListener);
			}
			
			// During a drag nothing is sent to the model, and editing just ends through
			// super.stopCellEditing.
			if(!movingCol)
			{
				Object newVal = getCellEditorValue();
				// A null value passes through unchanged. Example: an Integer column whose text
				// editor returns "42" gets Integer 42.
				if((newVal != null) && 
						(!newVal.getClass().equals(tableModel.getColumnClass(colIndex))))
				{	// Set the correct return type
					newVal = fixVal(newVal, tableModel.getColumnClass(colIndex));
				}
				// On a refusal, focus goes back to the editor component if one exists; otherwise
				// TableFocusSetter is given the editing row and column.
				if(!tableModel.setCellValue(newVal, rowIndex, colIndex))
				{	// Add runnable to view to set focus back on the editor
					if(table.getEditorComponent() != null)
						SwingUtilities.invokeLater(focusSetter);
					else
					{
						SwingUtilities.invokeLater(new TableFocusSetter(table, table.getEditingRow(), table.getEditingColumn()));
					}
					return false;	// Do not stop editing
				}
			}
		}
		return super.stopCellEditing();
	}
	
	/**
	 * Runs later on the event thread, so it checks the editor component again, since it may be
	 * gone by then.
	 */
	private final Runnable focusSetter = new Runnable(){
		public void run(){ 
			Component editorComp = table.getEditorComponent();
			if(editorComp != null)
			{
				editorComp.requestFocus();
			}
		}};
	
	/**
	 * For Double, Integer, Short and Long, text that does not parse throws NumberFormatException
	 * out of stopCellEditing. Boolean becomes true only for "true", ignoring case.
	 */
	private Object fixVal(Object newVal, Class<?> cls)
	{
		// Only non-empty strings are converted
		if(!(newVal instanceof String) || ((String)newVal).length() <= 0)
			return newVal;
		
		if(cls.equals(Double.class))
			return Double.valueOf((String)newVal);
		else if(cls.equals(Integer.class))
			return Integer.valueOf((String)newVal);
		else if(cls.equals(Boolean.class))
			return Boolean.valueOf((String)newVal);
		else if(cls.equals(Short.class))
			return Short.valueOf((String)newVal);
		else if(cls.equals(Long.class))
			return Long.valueOf((String)newVal);
		else return newVal;
	}
}
