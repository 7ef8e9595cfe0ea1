package za.co.galdafen.reporting;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.InputVerifier;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;
import javax.swing.table.TableCellEditor;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.medicalaids.Scheme;
import za.co.galdafen.medicalaids.ui.SchemeLookup;
import za.co.galdafen.oaf.components.table.ValidatingTableModel;
import za.co.galdafen.oaf.components.text.UppercaseDocument;
import za.co.galdafen.ui.FieldLabel;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.MesTable;
import za.co.galdafen.ui.ValidatingCellEditor;

/*
 * GUI window to display a list of schemes for the user to choose in order to print off medical aid statements
 *  
 */
public final class MedAidStatementFilterDialog extends AgeFilterDialog {
	
	/**
	 * Table Model for the table that contains the list of selected schemes
	 *
	 */
	private final static class TableModel extends ValidatingTableModel {
		
		/**
		 * The columns names
		 *
		 */
		private final static String[] colNames = { "Scheme Name" };
		
		/**
		 * The list to hold the selected schemes that the user has chosen from the table
		 */
		private ArrayList<Scheme> schemes = new ArrayList<Scheme>();
		
		
		/**
		 * Sets the value of a cell in the table
		 * 
		 * @param value is the cell value
		 * @param row is the row
		 * @param column is the colunm
		 * @return true if the value was accepted, else false
		 */
		public boolean setCellValue(Object value, int row, int column) {
			// Row indexes at or past the end of the list map to the blank entry row, so an edit
			// there appends rather than replaces.
			Scheme scheme = row < schemes.size() ? schemes.get(row) : null;
			switch ( column ) {
			case COLUMN_SCHEMENAME: return setSchemeName( scheme, value, row );
			}
			return false;
		}
		
		/**
		 * Allows setting of the scheme name field
		 * @param scheme is the scheme
		 * @param value is the cell value
		 * @param row is the the row
		 * @return false if the scheme could not be loaded or does not exist, else true
		 */
		private boolean setSchemeName( Scheme scheme, Object value, int row ) {
			boolean valid = true;			
			// A null or blank value is treated as an empty name, which means "remove this scheme"
			// on an existing row and "do nothing" on the blank row.
			String name = value == null ? "" : ((String)value).trim();
			// Clearing the name of a filled row deletes it outright; the blank last row never
			// holds a scheme, so clearing it changes nothing.
			if ( name.length() == 0 && scheme != null ) {
				schemes.remove( row );
				fireTableRowsDeleted( row, row );
			}
			// A lookup only happens when the name is new to the row, so re-committing an unchanged
			// name is accepted without touching the cache.
			if ( name.length() > 0 && ( scheme == null || !name.equals( scheme.getName() ) ) ) {
				Scheme scheme2 = null;
				try {
					scheme2 = Scheme.getSchemeByName( name );
				}
				catch ( CacheException e ) {
					GaldaFen.showException( e );
					return false;
				}
				// An unknown name is rejected but the row is left as it was; the same name can
				// also be added on several rows, since duplicates are not checked.
				if ( scheme2 == null ) {
					GaldaFen.showValidationError( "Scheme " + name + " does not exist.");
					valid = false;
				} else {
					// Replacing an existing row removes then inserts at the same index so the row
					// keeps its place; on the blank row the insert at index size() appends.
					if ( scheme != null ) {
						schemes.remove( row );
					}
					schemes.add( row, scheme2 );
					// A full data change is fired because the row count can grow by one when the
					// blank row is filled.
					fireTableDataChanged();
				}
			}
			return valid;
		}
		
		/**
		 * @return the number of columns in the table
		 */
		public int getColumnCount() {
			return colNames.length;
		}
		
		/**
		 * @return the column names
		 */
		public String getColumnName( int column ) {
			return colNames[column];
		}
		
		/**
		 * @return the class of the values in the column
		 */
		public Class<?> getColumnClass( int column ) {
			switch ( column ) {
			case COLUMN_SCHEMENAME: return String.class;
			default: return super.getColumnClass( column );
			}
		}

		/**
		 * @return the number of rows
		 */
		public int getRowCount() {
			// One extra row is always reported so the user has an empty row to type a new scheme
			// into; with no schemes the table shows a single blank row.
			return schemes.size() + 1;
		}
		
		/**
		 * @return the value of the cell, or null for the empty last row
		 */
		public Object getValueAt( int row, int column ) {
			// The blank last row reads as null in every column.
			Scheme scheme = row < schemes.size() ? schemes.get(row) : null;
			if ( scheme != null ) {
				switch ( column ) {
				case COLUMN_SCHEMENAME: return scheme.getName();
				}
			}
			return null;
		}
		
		/**
		 * To check whether or not the cell is editable
		 */
		public boolean isCellEditable( int row, int column ) {
			// Every row, including the blank one, is editable in the name column.
			return column == COLUMN_SCHEMENAME;
		}
		
		/**
		 * @return the list of schemes
		 */
		public Scheme[] getSchemes() {
			// Returns a fresh array so callers cannot alter the model's list; an empty selection
			// gives a zero-length array.
			Scheme[] schemes = new Scheme[this.schemes.size()];
			this.schemes.toArray( schemes );
			return schemes;
		}

		/**
		 * To return the index value of the column
		 */
		public int getColumnIndex(String name) {
			if ( name.equals( "name" ) ) return COLUMN_SCHEMENAME;
			return -1;
		}

		/**
		 * @return the index value of the records on the table
		 */
		public int getIndexOf(Object object) {
			// Matches by equals on the schemes in list order, returning the first hit, so a
			// duplicated scheme reports its earliest row.
			if ( object == null ) return -1;
			int index = 0;
			for ( Scheme scheme: schemes ) {
				if ( object.equals( scheme ) ) return index;
				index = index + 1;
			}
			return -1;
		}
		
	}
	
	/**
	 * Cell Editor on the table 
	 *
	 */
	private final static class CellEditor extends ValidatingCellEditor {
		
		/**
		 * Sets the first column to turn into a SchemeLookup when tapped
		 * @param model to handle validation
		 */
		private CellEditor( ValidatingTableModel model ) {
			super( model );
			// The lookup is bound to the scheme name column of the shared text editor, so typing
			// in a cell offers matching schemes.
			SchemeLookup.attachSchemeLookup( textCellEditor.getEditor(),  COLUMN_SCHEMENAME, 0, 250, 250 );			
		}
		
		/**
		 * To allows cell editing when tapped
		 */
		protected TableCellEditor getCellEditor(int row, int column) {
			// Every cell uses the same text editor that carries the scheme lookup.
			return textCellEditor;
		}
		
	}

	/**
	 * Center panel contains two sub-panels, myNorthPanel and mySouthPanel
	 * mySouthPanel contains the Scheme list 
	 * and a rangePanel
	 */
	private JPanel centerPanel;
	private JPanel myNorthPanel;
	private JPanel mySouthPanel;
	private JPanel rangePanel;
	
	/**
	 * The scroll pane for the table
	 * and the table
	 */
	private JScrollPane scrollPane;
	private MesTable table;
	
	/**
	 * Table model that handles table data
	 */
	private TableModel tableModel;
	
	/**
	 * Column value 
	 */
	private final static int COLUMN_SCHEMENAME = 0;
	
	/**
	 * To enter the range values 
	 */
	private JTextField fromText;
	private JTextField toText;
	
	/**
	 * The start of the range
	 * The end of the range
	 */
	private String rangeStart = null;
	private String rangeEnd = null;
	
	/*
	 * For the Medical Aid Not Supported only flag
	 */
	private JCheckBox medicalAidNotSupported;
	
	/**
	 * Creates the scheme selection dialog
	 */
	public MedAidStatementFilterDialog() {
		super( GaldaFen.getMainFrame() );
		setTitle( "Select a List of Schemes" );
	}
	

	/**
	 * Gets the panel that holds the northPanel and southPanel
	 */
	protected JPanel getCenterPanel() {
		if ( centerPanel == null ) {			
			centerPanel = new JPanel();
			centerPanel.setLayout( new BorderLayout( 3, 3 ) );
			// This empty border is replaced by the titled border on the next line, so only the
			// titled border is shown.
			centerPanel.setBorder( BorderFactory.createEmptyBorder( 5, 5, 5, 5 ) );
			centerPanel.setBorder( new TitledBorder( "" ) );
			centerPanel.add( getMyNorthPanel(), BorderLayout.NORTH );
			centerPanel.add( getMySouthPanel(), BorderLayout.CENTER );
		}		
		return centerPanel;
	}
	
	/**
	 * @return the north panel
	 */
	protected JPanel getMyNorthPanel() {
		if ( myNorthPanel == null ) {
			myNorthPanel = new JPanel();
			myNorthPanel.setLayout( new BorderLayout( 3, 3 ) );
			myNorthPanel.setBorder( BorderFactory.createEmptyBorder( 5, 5, 5, 5 ) );
			// The flow layout replaces the border layout set above, so the checkbox and its label
			// sit side by side.
			myNorthPanel.setLayout( new FlowLayout( FlowLayout.CENTER, 3, 0 ) );
			myNorthPanel.setBorder( new TitledBorder( "Medical Aid" ) );
			myNorthPanel.add( new FieldLabel("Medical Aid Not Supported Only") );		
			// The checkbox is created only here, so getMedicalAidNotSupported needs this panel
			// built first or it fails on null.
			myNorthPanel.add( medicalAidNotSupported = new JCheckBox() );
		}
		return myNorthPanel;
	}
	
	/**
	 * @return the south panel
	 */
	protected JPanel getMySouthPanel() {
		if ( mySouthPanel == null ) {						
			mySouthPanel = new JPanel();
			mySouthPanel.setLayout( new BorderLayout( 3, 3 ) );
			mySouthPanel.setBorder( BorderFactory.createEmptyBorder( 5, 5, 5, 5 ) );
			mySouthPanel.setBorder( new TitledBorder( "Schemes" ) );
			mySouthPanel.add( getRangePanel(), BorderLayout.NORTH );
			mySouthPanel.add( getScrollPane(), BorderLayout.CENTER );
		}
		return mySouthPanel;
	}
	
	/**
	 * @return the scrollPane
	 */
	private JScrollPane getScrollPane() {
		if ( scrollPane == null ) {
			scrollPane = new JScrollPane();
			scrollPane.setVerticalScrollBarPolicy( JScrollPane.VERTICAL_SCROLLBAR_ALWAYS );
			scrollPane.setViewportView( getTable() );
		}
		return scrollPane;
	}

	/**
	 * @return the table
	 */
	private MesTable getTable() {
		if ( table == null ) {
			table = new MesTable();
			table.setPreferredScrollableViewportSize( new Dimension( 275, 200 ) );
			// The model field is assigned here, so getSelection fails on null until the table has
			// been built.
			table.setModel( tableModel = new TableModel() );
			table.getTableHeader().setReorderingAllowed( false );
			table.getSelectionModel().setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
			// Row and column selection are off so clicks go to editing the cell and do not
			// highlight rows.
			table.setRowSelectionAllowed( false );
			table.setColumnSelectionAllowed( false );
			table.getColumnModel().getColumn( COLUMN_SCHEMENAME ).setCellEditor( new CellEditor( tableModel ) );
			table.setColumnWidth( COLUMN_SCHEMENAME, 250 );			
		}
		return table;
	}
	
	/**
	 * @return a list of schemes
	 */
	public Scheme[] getSelection() {
		// Only schemes actually entered are returned; the blank entry row is never included.
		return tableModel.getSchemes();
	}

	
	/**
	 * @return a panel that contains labels "From ..." and "To ..."
	 */
	private JPanel getRangePanel() {
		if ( rangePanel == null ) {
			rangePanel = new JPanel();
			rangePanel.setLayout(new FlowLayout(FlowLayout.CENTER, 3, 0 ));			
			rangePanel.add( new FieldLabel("From" ) );
			rangePanel.add( getFromText() );
			rangePanel.add( new FieldLabel("To" ) );
			rangePanel.add( getToText() );
		}
		return rangePanel;
	}
	
	/**
	 * @return true if medical aid not supported else false
	 */
	public boolean getMedicalAidNotSupported() {
		return medicalAidNotSupported.isSelected();
	}

	/**
	 * @return the end of the range
	 */
	public String getRangeEnd() {
		// Null when the field was left blank or has not yet lost focus.
		return rangeEnd;
	}

	/**
	 * @return the starting range
	 */
	public String getRangeStart() {
		return rangeStart;
	}

	/**
	 * @return the value & text field inserted to set the start of the range 
	 */
	private JTextField getFromText() {
		if ( fromText == null ) {
			fromText = new JTextField( 15 );
			fromText.setDocument( new UppercaseDocument() );
			fromText.setInputVerifier(new InputVerifier(){
				public boolean verify(JComponent component) {
					// The range is captured when focus leaves the field; text typed but never
					// tabbed out of is not recorded. Blank input becomes null so callers can treat
					// the bound as open.
					rangeStart = fromText.getText().trim();
					if(rangeStart.length()==0)
						rangeStart = null;
					// Always true, so focus is never held here; the verifier only stores the
					// value.
					return true;
				}
			});
		}
		return fromText;
	}

	/**
	 * @return the value & text field inserted to set the end of the range 
	 */
	private JTextField getToText() {
		if ( toText == null ) {
			toText = new JTextField( 15 );
			toText.setDocument(new UppercaseDocument());
			toText.setInputVerifier(new InputVerifier(){
				public boolean verify(JComponent component) {
					// Same rule as the start field: blank becomes null, and the value is only
					// taken when focus leaves.
					rangeEnd = toText.getText().trim();
					if(rangeEnd.length()==0)
						rangeEnd = null;
					return true;
				}
			});
		}
		return toText;
	}
	
}
