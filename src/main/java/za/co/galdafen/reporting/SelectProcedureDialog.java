/*
 * A modal dialog that shows procedures in a two-column table and lets the user pick one. The
 * caller passes rows whose index 0 is the description and index 1 is the source list. The user
 * confirms with Ok, Enter or Space, which run tableItemChosen; Cancel or closing the window just
 * disposes the dialog. After the dialog closes, the caller reads cancelled() and the two getters,
 * which stay null unless a row was confirmed.
 */
package za.co.galdafen.reporting;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import za.co.galdafen.oaf.components.table.DateCellRenderer;
import za.co.galdafen.oaf.layout.ButtonAreaLayout;
import za.co.galdafen.ui.GaldaFen;

public final class SelectProcedureDialog extends JDialog {
	
	private final static String CHOOSE_ROW_ACTION = "chooseRow";
	
	/**
	 * Preferred and minimum widths in pixels for the Description and Proc List columns, in that
	 * order.
	 */
	private final static int[] colWidths = new int[] {250, 60};
	
	private JTable table;
	private ProcedureTableModel tableModel;
	
	private String selectedSourceList = null;
	private String selectedDescription = null;
	/**
	 * Starts true, so closing the window with its close button reads as cancelled; only
	 * tableItemChosen sets it to false.
	 */
	private boolean cancelled = true;

	public SelectProcedureDialog(Object[][] procedures) {
		super(GaldaFen.getMainFrame(), true);
		setTitle("Choose a Procedure");
		setResizable(false);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		getContentPane().setLayout(new BorderLayout(3, 3));
		((JPanel)getContentPane()).setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		table = new JTable(tableModel = new ProcedureTableModel(procedures));
		table.setPreferredScrollableViewportSize(new Dimension(550, 100));
		table.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// Enter with no modifier keys moves focus out of the table; the listener does not
				// consume the event, so the key bindings below still see it.
				if (e.getKeyCode() == KeyEvent.VK_ENTER && e.getModifiers() == 0) table.transferFocus();
			}
		});
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				// When the table gains focus with rows but no selection, row 0 is selected so that
				// Enter, Space or Ok picks a row instead of showing the validation error.
				if (tableModel.getRowCount() > 0 && 
					table.getSelectionModel().getLeadSelectionIndex() < 0)
					table.getSelectionModel().setSelectionInterval(0, 0);
			}
		});
		
		setTableColumnWidths();
		
		table.setDefaultRenderer(Date.class, new DateCellRenderer("dd/MM/yyyy"));
		// Enter and Space are mapped to this action in the ancestor-of-focused-component input
		// map, which replaces the table's own Enter binding there.
		table.getActionMap().put(CHOOSE_ROW_ACTION, new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				tableItemChosen();
			}
		});
		InputMap inputMap = table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), CHOOSE_ROW_ACTION);
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), CHOOSE_ROW_ACTION);
		JScrollPane scrollPane = new JScrollPane(table);
		getContentPane().add(scrollPane, BorderLayout.CENTER);
		JPanel buttonP = new JPanel();
		buttonP.setLayout(new ButtonAreaLayout());
		JButton button = new JButton("Ok"); 
		button.setMnemonic('o');
		button.setDefaultCapable(true);
		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				tableItemChosen();
			}
		});
		// Ok is the root pane default button, so Enter pressed while another component has focus
		// also confirms the selection.
		getRootPane().setDefaultButton(button);
		buttonP.add(button);
		button = new JButton("Cancel"); 
		button.setMnemonic('c');
		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				cancelled = true;
				SelectProcedureDialog.this.dispose();
			}
		});
		buttonP.add(button);
		getContentPane().add(buttonP, BorderLayout.SOUTH);

		// Sizing comes from pack(), based on the table's 550x100 viewport, because the dialog
		// cannot be resized.
		pack();
		setLocationRelativeTo(GaldaFen.getMainFrame());
	}

	/**
	 * Relies on the model having at least as many columns as colWidths has entries;
	 * ProcedureTableModel has two.
	 */
	private void setTableColumnWidths() {
		TableColumnModel colModel = table.getColumnModel();
		for (int i = 0; i < colWidths.length; i++) {
			TableColumn col = colModel.getColumn(i);
			col.setPreferredWidth(colWidths[i]);
			col.setMinWidth(colWidths[i]);
			if (i > 2) col.setMaxWidth(colWidths[i]);
		}	
	}

	/**
	 * Uses the lead selection index, which is -1 when nothing is selected; in that case an error
	 * is shown and the dialog stays open.
	 */
	protected void tableItemChosen() {
		int row = table.getSelectionModel().getLeadSelectionIndex();
		if (row < 0) {
			GaldaFen.showValidationError("Please select a Procedure from the list.");
			return;
		}
		
		selectedSourceList = tableModel.getSourceList(row);
		selectedDescription = tableModel.getDescription(row);

		cancelled = false;
		dispose();
	}

	public String getSelectedDescription() {
		return selectedDescription;
	}

	public String getSelectedSourceList() {
		return selectedSourceList;
	}

	/**
	 * Read-only model over the caller's array; a null array gives an empty table.
	 */
	private static final class ProcedureTableModel extends AbstractTableModel {
		private Object[][] procedures;
		private final static String[] colNames = new String[] {"Description", "Proc List"};
		
		public ProcedureTableModel(Object[][] procedures) {
			this.procedures = procedures;
		}

		@Override
		public Class< ? > getColumnClass(int columnIndex) {
			return super.getColumnClass(columnIndex);
		}
		
		protected String getSourceList(int row) {
			if (procedures == null || row < 0) return null;
			// Unlike getValueAt, this calls toString without a null check, so a null cell throws
			// NullPointerException.
			return procedures[row][1].toString();
		}
		
		protected String getDescription(int row) {
			if (procedures == null || row < 0) return null;
			return procedures[row][0].toString();
		}
				
		@Override
		public int getColumnCount() {
			return colNames.length;
		}

		@Override
		public int getRowCount() {
			return procedures == null ? 0 : procedures.length;
		}

		@Override
		public Object getValueAt(int rowIndex, int colIndex) {
			switch (colIndex) {
				case 0 :
					return procedures[rowIndex][0] == null ? null : procedures[rowIndex][0].toString();
				case 1 :
					return procedures[rowIndex][1] == null ? null : procedures[rowIndex][1].toString();
			}
			return null;
		}

		@Override
		public String getColumnName(int column) {
			return colNames[column];
		}
	}

	/**
	 * True after Cancel, after closing the window, or if no row was ever confirmed.
	 */
	public boolean cancelled() {
		return cancelled;
	}
}
