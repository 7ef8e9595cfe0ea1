/*
 * Shows a modal, read-only table of client event records, one row per array element, over the main
 * frame with a single Close button. The constructor builds a five-column table on the nested model
 * and fixes its column widths. It adds renderers keyed by the classes the model reports for each
 * column, so the Date and Double columns are formatted by the shared cell renderers.
 */
package za.co.galdafen.account.ui;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import za.co.galdafen.oaf.components.table.DateCellRenderer;
import za.co.galdafen.oaf.components.table.DecimalCellRenderer;
import za.co.galdafen.oaf.layout.ButtonAreaLayout;
import za.co.galdafen.practice.User;
import za.co.galdafen.reporting.ClientEventHistory;
import za.co.galdafen.ui.GaldaFen;

public class ViewPrintedHistoryDialog extends JDialog
{

	/**
	 * Preferred and minimum pixel widths for the five columns, in model column order; only the
	 * last one, Amount, is also used as a maximum.
	 */
	private static final int[] colWidths = new int[] { 110, 80, 115, 115, 80 };

	private JTable table;

	// constructors ===========================================================
	/**
	 * Displays a dialog showing the printing and actions which have occurred.
	 */
	public ViewPrintedHistoryDialog(ClientEventHistory[] printedHistory)
	{
		super(GaldaFen.getMainFrame(), true);
		setTitle("Print History");
		setResizable(true);
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

		Container c = getContentPane();
		c.setLayout(new BorderLayout(3, 3));
		// The cast gives the content pane a border; it relies on the default content pane of a
		// JDialog being a JPanel.
		JPanel panel = (JPanel) c;
		panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

		table = new JTable(new PrintedHistoryTableModel(printedHistory));
		table.setPreferredScrollableViewportSize(new Dimension(520, 100));
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.setColumnSelectionAllowed(false);
		// With both row and column selection off, clicks select nothing, so the table is
		// view-only.
		table.setRowSelectionAllowed(false);

		// Runs after the table has its model, because the column model is built from the model's
		// five columns.
		setTableColumnWidths();

		// These renderers take effect because getColumnClass reports Date for column 2 and Double
		// for column 4.
		table.setDefaultRenderer(Date.class, new DateCellRenderer("dd MMM yyyy @ HH:mm"));
		table.setDefaultRenderer(Double.class, new DecimalCellRenderer());

		JScrollPane sp = new JScrollPane(table);
		c.add(sp, BorderLayout.CENTER);

		// Create the layout for the button panel
		panel = new JPanel();
		panel.setLayout(new ButtonAreaLayout());

		JButton closeBtn = new JButton("Close");
		closeBtn.setMnemonic('C');
		closeBtn.setDefaultCapable(true);

		closeBtn.addActionListener(new ActionListener()
			{
			public void actionPerformed(ActionEvent e)
			{
				dispose();
			}
		});

		// As the root pane's default button, Close also responds to Enter.
		getRootPane().setDefaultButton(closeBtn);
		panel.add(closeBtn);

		c.add(panel, BorderLayout.SOUTH);

		pack();
		setLocationRelativeTo(GaldaFen.getMainFrame());
	}

	private void setTableColumnWidths()
	{
		TableColumnModel columnModel = table.getColumnModel();
		for (int col = 0; col < colWidths.length; col++)
		{
			TableColumn column = columnModel.getColumn(col);
			column.setPreferredWidth(colWidths[col]);
			column.setMinWidth(colWidths[col]);
			// Only index 4 passes, so Amount stays at exactly 80 pixels while the other four
			// columns can grow when the dialog is resized.
			if (col > 3)
				column.setMaxWidth(colWidths[col]);
		}
	}

	private static final class PrintedHistoryTableModel extends AbstractTableModel
	{
		private ClientEventHistory[] printedHistory;

		public PrintedHistoryTableModel(ClientEventHistory[] printedHistory)
		{
			this.printedHistory = printedHistory;
		}

		//  Names of the columns ---------------------------------------------------
		private static final String[] colNames = new String[] { "Type", "Action", "Date ", "Actioned By",
			"Amount" };

		/**
		 * Any index past 4 falls back to the default Object class.
		 */
		public Class<?> getColumnClass(int col)
		{
			switch (col)
			{
				case 0:
					return String.class;
				case 1:
					return String.class;
				case 2:
					return Date.class;
				case 3:
					return String.class;
				case 4:
					return Double.class;
				default:
					return super.getColumnClass(col);
			}
		}

		public int getColumnCount()
		{
			return colNames.length;
		}

		public int getRowCount()
		{
			// One row per array element; an empty array gives an empty table.
			return printedHistory.length;
		}

		public Object getValueAt(int row, int col)
		{
			switch (col)
			{
				case 0:
					return printedHistory[row].getEventTypeDescription();
				case 1:
					return printedHistory[row].getActionDescription();
				case 2:
					return printedHistory[row].getEventDate();
				case 3:
					// A record with no user shows an empty Actioned By cell.
					User user = printedHistory[row].getUser();
					return user == null ? null : user.getUserName();
				case 4:
					return printedHistory[row].getAmount();
				default:
					return null;
			}
		}

		public String getColumnName(int col)
		{
			return colNames[col];
		}


	}

}
