/*
 * Table that starts editing whenever a cell is selected or the table gains focus, and that skips
 * non-editable cells when a selection moves without extending. changeSelection scans from the
 * requested cell in the direction of travel from the anchor. When that scan runs off the table, it
 * hands focus to the next or previous component. switchingFocus is set during that hand-off and
 * cleared by a task queued on the event thread, and it keeps editCellAt and processFocusEvent from
 * starting an edit in the meantime.
 */
package za.co.galdafen.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.EventObject;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

public class MesTable extends JTable {

	private static final Dimension prefViewSize = new Dimension( 100, 50 );
	/**
	 * Set when changeSelection hands focus away, and cleared only when runnable runs.
	 */
	private boolean switchingFocus;
	/**
	 * When false, changeSelection does no skipping and acts as the plain table does.
	 */
	private boolean skipNonEditable = true;
	public MesTable() {
		init();
	}
	public MesTable(int numRows, int numColumns) {
		super(numRows, numColumns);
		init();
	}
	
	public MesTable(Object[][] rowData, Object[] columnNames) {
		super(rowData, columnNames);
		init();
	}
	
	public MesTable(TableModel dm) {
		super(dm);
		init();
	}
	
	public MesTable(TableModel dm, TableColumnModel cm) {
		super(dm, cm);
		init();
	}
	
	public MesTable(TableModel dm, TableColumnModel cm,
			ListSelectionModel sm) {
		super(dm, cm, sm);
		init();
	}
	
	@SuppressWarnings("rawtypes")
	public MesTable(Vector rowData, Vector columnNames) {
		super(rowData, columnNames);
		init();
	}

	/**
	 * Queued with invokeLater, so the flag is cleared only after the events already waiting on the
	 * queue have been handled.
	 */
	private final Runnable runnable = new Runnable() {
		public void run() { switchingFocus = false; }
	};
	
	/**
	 * Starts editing through the superclass. Then, unless a focus hand-off is under way, it gives
	 * the editor focus and attaches a listener that removes itself on the editor's first focus
	 * loss, so listeners never pile up on a reused editor.
	 */
	public boolean editCellAt( int row, int column, EventObject event ) {
		if( !super.editCellAt( row, column, event ) )
			return false;
		
		if( switchingFocus ) {
			return false;	// Don't eat the change request
		}
		final Component editor = getEditorComponent();
		if ( editor != null ) {
			editor.requestFocus();
			editor.addFocusListener( new FocusAdapter() {
				// Stop editing when focus moves elsewhere within the window, then detach
				public void focusLost( FocusEvent event ) {
					Component editorComponent = event.getComponent();
					// Editing stops only for a lasting focus loss to a component inside this root
					// pane, other than the table itself.
					if( event.getOppositeComponent() != MesTable.this ) {
						if( !event.isTemporary() ) { // Not a virtual focus event
							if( getRootPane() != null ) {
								if( getRootPane().isAncestorOf( event.getOppositeComponent() ) ) {
									TableCellEditor editor = getCellEditor();
									if( isEditing() && editor != null ) {
										editor.stopCellEditing();
									}
								}
							}
						}
					}
					editorComponent.removeFocusListener( this );
				}
			});
		}
		return true;
	}
	
	private void init() {
		setSurrendersFocusOnKeystroke( true );	// Activate component when a key is pressed
        setPreferredScrollableViewportSize(prefViewSize);
	}

	public void changeSelection( int row, int column, boolean toggle, boolean extend ) {
		if( !extend && skipNonEditable ) {
		    
			int anchorRow = getSelectionModel().getAnchorSelectionIndex();
			int anchorColumn = getColumnModel().getSelectionModel().getAnchorSelectionIndex();
			
			// Row and column directions, each -1, 0 or 1 against the anchor. For example, anchor
			// (2,3) and target (3,0) give dX 1 and dY -1, and dY then becomes 1.
			int dX = anchorRow > row ? -1 : anchorRow==row?0:1;
			int dY = anchorColumn > column?-1:anchorColumn==column?0:1;
			
			// Determine the direction based on the original selection
			if( dX > 0 )
				dY = 1;
			else if( dX < 0 )
				dY = -1;
			
			boolean loop = true;
			boolean edit = isCellEditable( row, column );
			
			// With a column step the scan walks across cells and wraps rows, so in a 3-column
			// table (1,2) stepping forward goes to (2,0). A pure vertical move walks the same
			// column. With no step at all, the requested cell is kept even if it is not editable.
			while( !edit && loop ) {
				if( dY != 0 ) {
					column += dY;
					if( column < 0 ) {
						column = getColumnCount() - 1;
						if( --row < 0 )
							break;
					}
					else if( column >= getColumnCount() ) {
						column = 0;
						if( ++row >= getRowCount() )
							break;
					}
					edit = isCellEditable(row, column);
				}
				else if( dX != 0 ) {
					row += dX;
					if( row < 0 )
						loop = false;
					else if( row >= getRowCount() )
						loop = false;
					else
						edit = isCellEditable(row, column);
				}
				else {
					loop = false;
				}
			}
			
			if( row < 0 ) {
			    switchingFocus = true;
				// A negative column step means the scan moved backwards.
				if( dY < 0 )
					transferFocusBackward();
				else
					transferFocus();
				EventQueue.invokeLater(runnable);
			}
			else if( row >= getRowCount() ) {
			     switchingFocus = true;
	             transferFocus();
	             EventQueue.invokeLater(runnable);
			}
			else {
				// Selects the editable cell that was found, or the requested cell when no step
				// applied, and starts editing it.
				super.changeSelection(row, column, toggle, extend);
				editCellAt( row, column );
			}
		}
		else {
			super.changeSelection(row, column, toggle, extend);
			switchingFocus = false;
		}
	}

	/**
	 * On gaining focus, starts editing the anchor cell. An anchor index of -1 means there is no
	 * selection, so nothing is edited.
	 */
	protected void processFocusEvent( FocusEvent event ) {
		super.processFocusEvent( event );
		
		if( switchingFocus )
		    return;
		
		if( event.getID() == FocusEvent.FOCUS_GAINED ) { // Start edit mode
			if( !isEditing() ) {
				int anchorRow = getSelectionModel().getAnchorSelectionIndex();
				int anchorColumn = getColumnModel().getSelectionModel().getAnchorSelectionIndex();
				if( anchorRow >= 0 && anchorColumn >= 0 )
					editCellAt( anchorRow, anchorColumn );
			}
		}
	}

	/**
	 * Width becomes both the minimum and the preferred width, so the column can grow but cannot
	 * shrink below it.
	 */
	public void setColumnWidth(int index, int width) {
		TableColumn col = getColumnModel().getColumn( index);
		col.setMinWidth(width);
		col.setPreferredWidth(width);
	}

	public void setMaxColumnWidth(int index, int width) {
		TableColumn col = getColumnModel().getColumn( index);
		col.setMaxWidth(width);
		col.setPreferredWidth(width);
	}
	public void setEnabled(boolean b) {
		JTableHeader header = getTableHeader();
		if( header != null )
			header.setEnabled( b );
		super.setEnabled( b );
	}
    /**
     * @return Returns skipNonEditable.
     */
    public boolean getSkipNonEditable() {
        return skipNonEditable;
    }
    
    /**
     * @param skipNonEditable The skipNonEditable to set.
     */
    public void setSkipNonEditable(boolean skipNonEditable) {
        this.skipNonEditable = skipNonEditable;
    }
}
