package za.co.galdafen.dispensing.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.print.PrinterException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;

import za.co.galdafen.dispensing.Terminology;
import za.co.galdafen.ui.FieldLabel;
import za.co.galdafen.ui.GaldaFen;

/**
 * Non-modal dialog that lists every abbreviation for one language, with buttons to print the list
 * or close the dialog.
 */
public final class AbbreviationsListDialog extends JDialog {
	/**
	 * A specialised <code>TableModel</code> that lists <code>Terminology</code> abbreviations
	 * and their replacement text.
	 */
	private static final class AbbreviationTableModel extends AbstractTableModel {
		/**
		 * The <code>Terminology</code>s being displayed.
		 */
		private Terminology[] terms;
		
		/**
		 * Constructs an <code>AbbreviationTableModel</code>.
		 */
		public AbbreviationTableModel() {}
		
		/**
		 * Obtains the number of rows in the table.
		 * @return the number of rows in the table.
		 */
		public int getRowCount() {
			// A model with no terms set reports zero rows, so the table can be built before
			// refresh() supplies data.
			return terms == null ? 0 : terms.length;
		}

		/**
		 * Obtains the number of columns in the table.
		 * @return the number of columns in the table.
		 */
		public int getColumnCount() {return 2;}

		/**
		 * Obtains the value to dislay in a particular cell.
		 * @param rowIndex the row number.
		 * @param columnIndex the column number.
		 * @return the value to dislay in the <code>rowIndex</code>th row and in the
		 * <code>columnIndex</code>th column.
		 */
		public Object getValueAt(int rowIndex, int columnIndex) {
			// Any column other than 0 returns the description, so the model relies on
			// getColumnCount() staying at 2.
			if (terms != null)
				if (columnIndex == 0)
					return terms[rowIndex].getAbbreviation();
				else
					return terms[rowIndex].getDescription();
			else
				return null;
		}
		
		/**
		 * Obtains the name of a particular column header,
		 * @param columnIndex the index of the column.
		 * @return the name of the <code>columnIndex</code>th column.
		 */
		public String getColumnName(int columnIndex) {
			// Indexes colNames directly, so a column index above 1 throws rather than returning a
			// blank header.
			return colNames[columnIndex];
		}
		
		/**
		 * Sets the <code>Terminology</code>s that this <code>AbbreviationTableModel</code>
		 * will provide data for.
		 * @param terms the <code>Terminology</code>s that this <code>AbbreviationTableModel</code>
		 * will provide data for.
		 */
		public void setAbbreviations(Terminology[] terms) {
			// Keeps the given array without copying it and fires no table event, so rows only show
			// correctly if this runs before the table is painted.
			this.terms = terms;
		}
	}
	
	/**
	 * The names of the columns in the abbreviations table.
	 */
	protected final static String[] colNames = new String[] {
		"Abbreviation", //$NON-NLS-1$
		"Replacement Text" //$NON-NLS-1$
	};
	
	private JPanel mainPanel;
	private JPanel headerPanel;
	private JScrollPane scrollPane;
	private JTable table;
	private AbbreviationTableModel tableModel;
	private JPanel buttonPanel;
	private JButton printButton;
	private JButton closeButton;
	private String language;

	/**
	 * Constructs an <code>AbbreviationsListDialog</code>.
	 * @param frame the parent frame.
	 * @param language the language from which abbreviations are to be taken.
	 */
	public AbbreviationsListDialog(JFrame frame, String language) {
		// The false argument makes the dialog modeless, so the parent frame stays usable while the
		// list is open.
		super(frame, false);
		this.language = language;
		initialize();
		
		// Loads the terms after initialize() has built the table; because no change event is
		// fired, this relies on the table not having been displayed yet.
		refresh();
	}
	
	/**
	 * Initialize the dialog.
	 */
	private void initialize() {
		setTitle("Abbreviations"); //$NON-NLS-1$
		// Disposing on close lets a closed dialog be collected; a new instance is needed to show
		// the list again.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		
		setContentPane(getMainPanel());
		// pack() sizes the dialog from the table's preferred viewport of 350x300 plus the header
		// and button panels.
		pack();
		setLocationRelativeTo(getParent());
	}
	
	private JPanel getMainPanel() {
		if (mainPanel == null) {
			mainPanel = new JPanel();
			mainPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
			mainPanel.setLayout(new BorderLayout());
			mainPanel.add(getHeaderPanel(), BorderLayout.NORTH);
			mainPanel.add(getScrollPane(), BorderLayout.CENTER);
			mainPanel.add(getButtonPanel(), BorderLayout.SOUTH);
		}
		return mainPanel;
	}
	
	private JPanel getHeaderPanel() {
		if (headerPanel == null) {
			headerPanel = new JPanel();
			headerPanel.add(new FieldLabel("The following Abbreviations are supported by GaldaFen :")); //$NON-NLS-1$
		}
		return headerPanel;
	}
	
	private JScrollPane getScrollPane() {
		if (scrollPane == null) {
			scrollPane = new JScrollPane();
			scrollPane.setViewportView(getTable());
		}
		return scrollPane;
	}
	
	/**
	 * @return the table that is displayed in this dialog.
	 */
	protected JTable getTable() {
		if (table == null) {
			table = new JTable();
			table.setModel(getTableModel());
			// Preferred widths of 50 and 250 set a 1:5 ratio that AUTO_RESIZE_ALL_COLUMNS keeps
			// when the width changes.
			table.getColumnModel().getColumn(0).setPreferredWidth(50);
			table.getColumnModel().getColumn(1).setPreferredWidth(250);
			table.setPreferredScrollableViewportSize(new Dimension(350, 300));
			table.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
			table.setFocusable(false);
			
			table.setFont(table.getFont().deriveFont(11f));
			// A row height of 14 fits the 11-point font set above; changing one without the other
			// clips or spaces out the text.
			table.setRowHeight(14);
			table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			// Turning off row selection and focus makes the table read-only to look at, even
			// though a selection mode is set.
			table.setRowSelectionAllowed(false);
		}
		return table;
	}
	
	private AbbreviationTableModel getTableModel() {
		if (tableModel == null) {
			tableModel = new AbbreviationTableModel();
		}
		return tableModel;
	}
	
	private JPanel getButtonPanel() {
		if (buttonPanel == null) {
			buttonPanel = new JPanel();
			buttonPanel.add(getCloseButton());
			buttonPanel.add(getPrintButton());
		}
		return buttonPanel;
	}
	
	private JButton getPrintButton() {
		if (printButton == null) {
			printButton = new JButton("Print");
			printButton.setMnemonic('p');
			printButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Shrinks the font and row height just for printing (8pt on 11px rows), so
					// more rows fit on each page.
					int rowHeight = getTable().getRowHeight();
					getTable().setRowHeight(11);
					Font font = getTable().getFont();
					getTable().setFont(font.deriveFont(8f));
					try {
						getTable().print();
					} catch (PrinterException ex) {
						GaldaFen.showException(ex);
					} finally {
						// The finally block puts back the screen font and row height even when
						// printing fails or is cancelled.
						getTable().setFont(font);
						getTable().setRowHeight(rowHeight);
					}
				}
			});
		}
		return printButton;
	}
	
	private JButton getCloseButton() {
		if (closeButton == null) {
			closeButton = new JButton("Close"); //$NON-NLS-1$
			closeButton.setMnemonic('c');
			closeButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					dispose();
				}
			});
		}
		return closeButton;
	}
	
	private void refresh() {
		// The result goes to the model as is; a null array shows an empty table instead of
		// throwing.
		Terminology[] terms = Terminology.getAll(language);
		getTableModel().setAbbreviations(terms);
	}
}
