/*
 * Holds the print settings for one grid line: line number, lines per inch, characters per inch and
 * a size code. The right margin is fixed at 95 columns and has no setter.
 */
package za.co.galdafen.printing.labeldesigner;

public class GridLine
{
	int    	lineNo			   = 0;
	double 	lpi				   = 0;
	double 	cpi				   = 0;
    double  rightMarginCols    = 95;
	int		size 			   = 0;
	
    /**
     * Size codes 0 to 3 for 20, 17, 12 and 10 characters per inch; `size` starts at 0.
     */
    protected static final int SIZE_20_CPI                 = 0;
    protected static final int SIZE_17_CPI                 = 1;
    protected static final int SIZE_12_CPI                 = 2;
    protected static final int SIZE_10_CPI                 = 3;

	public GridLine(int lineNo)
	{
		this.lineNo = lineNo;
	}
	
	public double getLPI()
	{
		return lpi;
	}

	public void setLPI(double lpi)
	{
		this.lpi = lpi;
	}

	public double getCPI()
	{
		return cpi;
	}

	public void setCPI(double cpi)
	{
		this.cpi = cpi;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public int getLineNo()
	{
		return lineNo;
	}
	
	public void setLineNo(int lineNo)
	{
		this.lineNo = lineNo;
	}
	
	public double getRightMarginCols()
	{
		return rightMarginCols;
	}	
}
