/*
 * Base panel for the tabs of a bill. It holds the Bill shown and stacks its children with a
 * vertical layout. Subclasses use it to build a header strip of labels and separators, to fix
 * table column widths, and to show a totals row whose figures come from the bill. It also offers
 * to save a script item's dosage instructions as the default for that medicine's generic.
 */
package za.co.galdafen.billing.ui;

import java.awt.Rectangle;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.TableColumn;

import za.co.galdafen.billing.Bill;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.data.Strings;
import za.co.galdafen.dispensing.ScriptItem;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.components.DefaultValidatingPanel;
import za.co.galdafen.oaf.layout.VerticalLayout;
import za.co.galdafen.ui.TitleLabel;
import za.co.galdafen.ui.TotalPanel;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.galdafen.utils.validation.ValidationUtils;

/**
 * Panel to display data in a Tab of an Invoice
 * 
 */
public class AbstractBillDetailPanel extends DefaultValidatingPanel
{
	protected Bill bill;
	protected BillTotalLinePanel billTotalPanel;
	protected JPanel titlePanel;

	/**
	 * Leaves the bill null, so setBill must be called before the totals row asks for figures,
	 * because getTotal reads from bill.
	 */
	protected AbstractBillDetailPanel()
	{
		this(null);
	}

	public AbstractBillDetailPanel(Bill bill)
	{
		super();
		this.bill = bill;
		setLayout(new VerticalLayout(2));
	}

	/**
	 * Format and add a label to be used a header;
	 * 
	 * @param text
	 * @param alignment
	 * @param location
	 * @return the added label
	 */
	protected TitleLabel addColumnHeader(String text, int alignment,
			Rectangle location)
	{
		// Needs titlePanel to be assigned first, because the label and separator are added to it.
		TitleLabel label = new TitleLabel(text);
		label.setHorizontalAlignment(alignment);
		label.setBounds(location);
		label.setOpaque(true);
		titlePanel.add(label);

		// A 3-pixel vertical separator sits just right of the label, and location.x is then moved
		// past it. With x=0 and width=100, the separator is at x=100 and the next header starts at
		// x=103. The caller's Rectangle is changed in place, so one Rectangle can be passed along
		// a row of headers.
		JSeparator s = new JSeparator();
		s.setOrientation(SwingConstants.VERTICAL);
		s.setForeground(UIManager.getColor("Table.gridColor"));
		s.setBounds(location.x + location.width, 1, 3, location.height - 1);
		titlePanel.add(s);
		location.x += location.width + 3;

		return label;
	}

	/**
	 * Set the Preferred and Minimum column widths for a given Table.
	 * 
	 * @param table
	 *            The table to affect
	 * @param column
	 *            The column whos Column width is to be adjusted.
	 * @param width
	 *            The width to assign to the column.
	 */
	protected static final void setTableColumnProperties(JTable table,
			int column, int width)
	{
		TableColumn col = table.getColumnModel().getColumn(column);
		// Setting the minimum width equal to the preferred width stops the column from shrinking
		// below the given width.
		col.setPreferredWidth(width);
		col.setMinWidth(width);
	}

	public Bill getBill()
	{
		return bill;
	}

	protected void setBill(Bill bill)
	{
		this.bill = bill;
	}

	// <editor-fold defaultstate="collapsed" desc="Inner TotalPanel Class">
	/**
	 * Panel to display a table of totals;
	 */
	protected class BillTotalLinePanel extends TotalPanel
	{
		public BillTotalLinePanel(String title, JTable parentComponent)
		{
			this(title, parentComponent, true);
		}

		public BillTotalLinePanel(String title, JTable parentComponent,
				boolean setupHighlights)
		{
			super(title, parentComponent);
			setCols(parentComponent, setupHighlights);
		}

		protected void setCols(JTable parentTable,
				boolean highlighting)
		{
			// Each table column index is paired with its weight, and the first column gets double
			// weight.
			final int[] cols =
				{ 0, 2, 3, 4, 5, 6, 7, 8 };
			final int[] colWeights =
				{ 2, 1, 1, 1, 1, 1, 1, 1 };

			int cItem = 0;
			// The loop stops at the first listed column the table lacks. For a 6-column table,
			// columns 0, 2, 3, 4 and 5 are added, cItem ends at 5, and the fifth total gets
			// highlight 2.
			for (cItem = 0; cItem < cols.length
					&& cols[cItem] < parentTable.getColumnCount(); cItem++)
			{
				addTotal(cols[cItem], colWeights[cItem]);
				if (highlighting)
				{
					setColumnHighlight(cItem, 1);
				}
			}
			setColumnHighlight(cItem - 1, 2);
		}

		@Override
		protected void calcTotals()
		{
		}

		@Override
		protected double getTotal(int index)
		{
			// Indexes 0, 1, 2 and 4 give NaN, while 3 and 5 to 8 read bill totals. The medical aid
			// discount is negated, and any other index gives 0.
			switch (index)
			{
			case 0:
				return Double.NaN;
			case 1:
				return Double.NaN;
			case 2:
				return Double.NaN;
			case 3:
				return bill.getTotalPrice();
			case 4:
				return Double.NaN;
			case 5:
				return bill.getTotalLevies(false);
			case 6:
				return -bill.getTotalMedAidDiscount();
			case 7:
				return bill.getTotalMedAidContribution();
			case 8:
				return bill.getTotalPatientDue();
			default:
				return 0;
			}
		}

	}
	// </editor-fold>

	/**
	 * trim a string variable or return null
	 * 
	 * @param s
	 * @return the trimmed string, or null
	 */
	private static String trim(String s)
	{
		return s == null ? null : s.trim();
	}

	/**
	 * Save the default dosage instructions
	 * 
	 * @param item
	 */
	public void setDosageLabel(ScriptItem item)
	{
		// Both strings are trimmed before comparing, so whitespace alone does not count as a
		// change. A null stays null.
		final String s1 = trim(item.getDosageInstructions());
		final String s2 = trim(item.getMedicine().getLastDosageLabel());
		if (s2 == null || !s2.trim().equals(s1))
		{
			// The user is asked only when the new instructions are not blank and the medicine has
			// a generic id, since the default is stored by generic.
			if (s1 != null && s1.length() > 0
					&& ValidationUtils.isNotBlank(item.getMedicine()
							.getGenericId()))
			{
				int op;
				if ("AS DIRECTED".equals(s2)
						&& "AS DIRECTED".equals(s1))
				{
					op = JOptionPane.NO_OPTION;
				}
				else
				{
					op = promptUser(item);
				}

				if (op == JOptionPane.YES_OPTION)
				{
					if (s1 != null && s1.length() > 0)
					{
						try
						{
							// The update query is used if a LASTDOSAGE row already exists for this
							// GEN_ID, otherwise the insert query, so each generic keeps one stored
							// label.
							final String query = CacheManager.exists(
									"LASTDOSAGE", "GEN_ID",
									SQLUtils.valueToParam(item.getMedicine()
											.getGenericId())) ? "Medicine.UpdateLastDosageLabel"
									: "Medicine.InsertLastDosageLabel";

							CacheManager.executeCommand(Strings.formatString(
									query, SQLUtils.valueToParam(item
											.getMedicine().getGenericId()),
									SQLUtils.valueToParam(s1)));
						}
						catch (CacheException e)
						{
							Application.showException(e);
							LogUtils.logException(e);
						}
					}
				}
			}
		}
		// This runs whether or not the user agreed or the save failed. It stores the untrimmed
		// instructions, so the next call compares against what was entered now.
		item.getMedicine().setLastDosageLabel(item.getDosageInstructions());
	}

	private int promptUser(ScriptItem item)
	{
		// No is the default button, so closing the dialog or accepting the default does not save.
		return JOptionPane
				.showOptionDialog(
						this,
						"<html>Save these instructions for <b>"
								+ item.getMedicine().getName() + "</b></html>",
						"Default Instructions Changed",
						JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
						null, new String[] { "Yes", "No" }, "No");
	}

}
