/*
 * A row of total labels that TableMirrorLayout lines up with a JTable's columns. Subclasses
 * provide calcTotals and getTotal. refresh calls calcTotals, then shows the caption in the first
 * label and formatted totals in the rest, so addTotal must have added at least one label before
 * refresh is called.
 */
package za.co.galdafen.ui;

import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingConstants;

import za.co.galdafen.oaf.components.ValueLabel;
import za.co.galdafen.oaf.layout.TableMirrorLayout;
import za.co.galdafen.utils.Utils;

public abstract class TotalPanel extends JPanel
{
	private Vector<JComponent> totalLabels = new Vector<JComponent>();
	private ValueLabel valueLabel;
	private String text;
	
	public TotalPanel(String text, JTable table)
	{
		super();
		
		this.text = text;
		setLayout(new TableMirrorLayout(this, table));
	}
	
	protected abstract double getTotal(int col);
	protected abstract void calcTotals();
	
	public final void refresh()
	{
		calcTotals();
		ValueLabel label = (ValueLabel)totalLabels.get(0);
		label.setText(text);
		label.setHorizontalAlignment(SwingConstants.LEFT);
		for(int i = 1; i < totalLabels.size(); ++i)
		{
			ValueLabel l = (ValueLabel)totalLabels.get(i);
			// Label i shows getTotal(i + 1), and a NaN total leaves that label's previous text in
			// place.
			if(!Double.isNaN(getTotal(i + 1)))
				l.setText(Utils.doubleToDecimalString(getTotal(i + 1)));
		}
	}
	
	public void addTotal(int col, int span)
	{
		valueLabel = new ValueLabel();
		valueLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		valueLabel.setVerticalAlignment(SwingConstants.CENTER);
		valueLabel.setOpaque(true);
		// Places the label at table column col, spanning span columns.
		TableMirrorLayout.Constraint c = new TableMirrorLayout.Constraint();
		c.columnIndex = col;
		c.colSpan = span;
		add(valueLabel, c);
		totalLabels.add(valueLabel);
	}
	
	public void setColumnHighlight(int colNo, int highlight)
	{
		// colNo counts labels in the order addTotal created them, not table columns.
		ValueLabel l = (ValueLabel)totalLabels.get(colNo);
		l.setHighlight(highlight);
	}
	
	public void setHighlight(int highlight)
	{
		for(int i = 0; i < totalLabels.size() - 1; ++i)
		{
			valueLabel = (ValueLabel)totalLabels.get(i);
			valueLabel.setHighlight(highlight);
		}
	}
}
