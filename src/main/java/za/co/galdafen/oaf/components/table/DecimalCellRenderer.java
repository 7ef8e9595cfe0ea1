package za.co.galdafen.oaf.components.table;

import java.awt.Component;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * A renderer that formats doubles according to a specified format.
 */
public class DecimalCellRenderer extends DefaultTableCellRenderer
{

	private DecimalFormat nf;

	public DecimalCellRenderer()
	{
		this(null);
	}

	/**
	 * Creates a new renderer using the specified number format.
	 * @param doubleFormat the number format in which to display numbers
	 */
	public DecimalCellRenderer(String doubleFormat)
	{
		super();

		if (doubleFormat == null)
		{
			// The default is two fixed decimals with grouping, e.g. 1234.5 shows as "1,234.50" in
			// an English locale.
			this.nf = new DecimalFormat();
			this.nf.setMinimumFractionDigits(2);
			this.nf.setMaximumFractionDigits(2);
			this.nf.setGroupingUsed(true);
			this.nf.setMinimumIntegerDigits(1);
			this.nf.setNegativePrefix("-");
			// NaN is printed as an empty cell instead of the NaN symbol.
			this.nf.setDecimalFormatSymbols(new DecimalFormatSymbols() {
				public java.lang.String getNaN() {
					return "";
				}
			});
		}
		else
		{
			this.nf = new DecimalFormat(doubleFormat);
		}
		setHorizontalAlignment(JLabel.RIGHT);
	}

	/**
	 * @see DefaultTableCellRenderer#setValue(java.lang.Object)
	 */
	protected void setValue(Object value)
	{
		String s = "";

		if (value != null)
		{
			try
			{
				// Formatting failures, such as a non-numeric value, leave the cell blank instead
				// of breaking the paint.
				s = this.nf.format(value);
			}
			catch (RuntimeException e)
			{
				e.printStackTrace();
			}
		}

		setText(s);
	}
	/**
	 * Returns the nf.
	 * @return DecimalFormat
	 */
	public DecimalFormat getNumberFormat()
	{
		return nf;
	}
	public Component getTableCellRendererComponent(JTable table,
			Object value, boolean isSelected, boolean hasFocus, int row,
			int column)
	{
		// The icon and right alignment are reset after the superclass call on every render, in
		// case a decorator changed the shared label.
		Component c = super.getTableCellRendererComponent(table, value,
				isSelected, hasFocus, row, column);

		((JLabel) c).setIcon(null);
		((JLabel) c).setHorizontalAlignment(RIGHT);

		return c;
	}

}
