/*
 * Displays a label's printing grid as a row of horizontal text lines, each with its own line
 * height and column width, scaled by zoom, and turns mouse points into grid cells. The GridLine
 * list holds the geometry, and the painting, snapping, column and sizing methods all walk it from
 * the top, adding up each line's LPI value times zoom to find a line's y position. The snap
 * lookups store their result in snapLine, which getLineAtPoint and getSnapLine read back. A font
 * size change moves the label items on the changed line and on later lines, copies the new sizes
 * to the linked fontSizeChangeLines grid, and passes an undoable edit to the listener.
 */
package za.co.galdafen.printing.labeldesigner;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.geom.Area;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.border.AbstractBorder;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import za.co.galdafen.plaf.MesGraphicsUtils;

public class GridLines extends JComponent
{

    private int gridWidth = 377;
    private int gridHeight = 377;
    /**
     * One entry per text row, in order: index i holds the line numbered i, which setGridLIne and
     * getLine depend on.
     */
    private ArrayList<GridLine> lines;
    /**
     * The line chosen by the last getSnapPosition call; null after a point lookup that lands below
     * every line.
     */
    private GridLine snapLine;
    private boolean showLines = true;
    private boolean showBackground = true;
    private boolean backgroundSelected = false;
    private boolean dummyLabel = false;
    /**
     * Column count after which the vertical grid ticks are drawn in red.
     */
    private int marginRight;
    Rectangle currentRect = null;
    Rectangle rectToDraw = null;
    Rectangle newRect = new Rectangle(0, 0, 100, 100);
    /**
     * Scale factor applied to every LPI and CPI distance when converting grid units to pixels.
     */
    double zoom = 1;
    double lpi = 0.0;
    double cpi = 0.0;
    double marginLeft = 20;
    private BufferedImage image;
    private BackgroundItem backgroundItem;


    /**
     * Undo support for label design panel.
     */
    private transient UndoableEditListener listener;
    public static final String ACTION_CHANGE_FONTSIZE = "ACTION_CHANGE_FONTSIZE";
    /**
     * Second grid kept in step with this one; every font size change is copied to the line with
     * the same number there, so it must be set before any change is fired.
     */
    private GridLines fontSizeChangeLines;
    /**
     * Label items dropped by the last changeGridSize call; cleared at the start of each call.
     */
    private ArrayList<LabelItem> removedItems = new ArrayList<LabelItem>();

    /**
     * Creates lineCount lines at size 0 that all use the given LPI and CPI, so the grid starts out
     * uniform.
     */
    public GridLines(int lineCount, double lpi, double cpi)
    {
        super();
        this.lpi = lpi;
        this.cpi = cpi;

        setLayout(null);
        setBackground(Color.white);
        setForeground(Color.darkGray);
        lines = new ArrayList<GridLine>(lineCount);
        for (int i = 0; i < lineCount; i++)
        {
            GridLine line = new GridLine(i);
            line.setSize(0);
            line.setCPI(cpi);
            line.setLPI(lpi);
            lines.add(line);
        }
        setSize(gridWidth, 60);

        // The rounded border draws the outline, and paintComponent fills the same rounded shape.
        setBorder(new RoundedBorder());
    }

    /**
     * Draws a one pixel rounded outline with a corner arc of 10 around the whole component. For a
     * dummy label, the stroke is a vertical gradient from the foreground colour to a translucent
     * version of it, so the outline fades toward the bottom.
     */
    static final class RoundedBorder extends AbstractBorder
    {
        @Override
        public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
        {
            Graphics2D g2 = (Graphics2D) g;
            RoundRectangle2D rect = new RoundRectangle2D.Double(0, 0, c.getWidth() - 1, c.getHeight() - 1, 10, 10);
            Paint paint = null;
            if (((GridLines) c).isDummyLabel())
            {
                Color color1 = c.getForeground();
                Color color2 = MesGraphicsUtils.makeTranslucent(color1, 0);
                paint = new GradientPaint(0f, 0f, color1, 0f, c.getHeight(), color2);
                g2.setPaint(paint);
            }
            else
            {
                g.setColor(c.getForeground());
            }
            g2.draw(rect);
        }

        public Insets getBorderInsets()
        {
            return new Insets(0, 0, 0, 0);
        }
    }

    @Override
    public Dimension getPreferredSize()
    {
        return new Dimension(gridWidth, gridHeight);
    }

    /**
     * Fills the rounded grid area, draws the background image, then clips to the rounded shape
     * while it draws the grid so lines don't cross the corners. When there is a background item,
     * the image goes into that item's bounds, scaled by zoom. A selected background also gets a
     * green outline.
     */
    @Override
    public void paintComponent(Graphics g)
    {
        Graphics2D g2 = (Graphics2D) g;
        Rectangle r = this.getBounds();
        // Without a background item, the image is placed at the grid's height; with one, the
        // item's bounds replace this rectangle.
        r.y = gridHeight;
        if (backgroundItem != null)
        {
            r = backgroundItem.getBounds();
        }

        Paint paint = null;
        RoundRectangle2D rect = new RoundRectangle2D.Double(0, 0, getWidth() - 1, gridHeight - 1, 10, 10);
        if (dummyLabel)
        {
            Color color1 = getBackground();
            Color color2 = MesGraphicsUtils.makeTranslucent(color1, 0);
            // Dummy labels fade from the background colour to transparent down the component,
            // which is why setDummyLabel turns opacity off.
            paint = new GradientPaint(0f, 0f, color1, 0f, getHeight(), color2);
            g2.setPaint(paint);
        }
        else
        {
            g2.setColor(getBackground());
        }
        g2.fill(rect);

        if (showBackground && !backgroundSelected)
        {
            g2.drawImage(image, (int) (r.x * zoom), (int) (r.y * zoom), (int) (r.width * zoom), (int) (r.height * zoom), null);
        }
        else if (showBackground && backgroundItem != null && backgroundItem.isSelected())
        {
            g2.drawImage(image, (int) (r.x * zoom), (int) (r.y * zoom), (int) (r.width * zoom), (int) (r.height * zoom), null);
            g2.setColor(Color.GREEN);
            g2.drawRect((int) (r.x * zoom), (int) (r.y * zoom), (int) (r.width * zoom) - 2, (int) (r.height * zoom) - 2);
        }

        // The old clip is kept and put back at the end, so children and the border paint with the
        // clip Swing set.
        Shape oldClip = g2.getClip();
        Area area = new Area(rect);
        area.intersect(new Area(oldClip));
        g2.setClip(area);

        if (!dummyLabel && showLines)
        {
            double y = 0;
            paint = null;
            if (dummyLabel)
            {
                Color color1 = Color.lightGray;
                Color color2 = MesGraphicsUtils.makeTranslucent(color1, 0);
                paint = new GradientPaint(0f, 0f, color1, 0f, getHeight(), color2);
            }
            else
            {
                paint = Color.lightGray;
            }
            for (GridLine line : lines)
            {
                g2.setPaint(paint);
                // Each line's rule sits at its bottom edge: y adds this line's height before
                // drawing, so the first rule is one line height below the top.
                y += line.getLPI() * zoom;

                g2.drawLine(0, (int) y, gridWidth, (int) y);

                double x = 0;
                int col = 1;
                double cpiIncrement = line.cpi * zoom;
                // Vertical ticks run from the bottom of this line to its top, one per column at
                // cpi times zoom apart. The 0.5 rounds to the nearest pixel, and columns past
                // marginRight turn red.
                while (x < gridWidth)
                {
                    if (!dummyLabel && col > marginRight)
                    {
                        g2.setPaint(Color.RED);
                    }
                    else
                    {
                        g2.setPaint(paint);
                    }
                    g2.drawLine((int) (x + .5), (int) y, (int) (x + .5), (int) (y - (line.getLPI() * zoom) + .5));
                    x += cpiIncrement;
                    col++;
                }
            }
        }

        g2.setClip(oldClip);
    }

    /**
     * Sets the grid size and works out the line count as the height divided by the scaled LPI,
     * rounded. For example, a height of 120 with lpi 12 and zoom 1 gives 10.5, which becomes 10
     * lines. Added lines take the grid's default LPI and CPI. When lines are dropped, any label
     * item whose row matches a dropped line is taken off the component and recorded in
     * removedItems, so the caller can see what was lost.
     */
    public void changeGridSize(int height, int width)
    {
        gridWidth = width;
        gridHeight = height;
        int numberOfLines = (int) ((height / (lpi * zoom)) + .5);
        removedItems.clear();

        if (numberOfLines > lines.size())
        {
            for (int i = lines.size(); i < numberOfLines; i++)
            {
                GridLine line = new GridLine(i);
                line.setSize(0);
                line.setLPI(lpi);
                line.setCPI(cpi);
                lines.add(line);
            }
        }
        else if (numberOfLines < lines.size())
        {
            // Walks backward from the last line, so the removal of index i never shifts the lines
            // still to be checked.
            for (int i = lines.size() - 1; i > numberOfLines; i--)
            {
                Component[] comps = getComponents();
                for (Component comp : comps)
                {
                    if (comp instanceof LabelItem)
                    {
                        LabelItem item = (LabelItem) comp;
                        GridLine line = lines.get(i);
                        if (item.getRow() == line.lineNo)
                        {
                            removedItems.add(item);
                            remove(item);
                        }
                    }
                }
                lines.remove(i);
            }
        }
        this.invalidate();
        this.repaint();
    }

    /**
     * Returns the removedItems.
     *
     * @return the removedItems
     */
    public ArrayList<LabelItem> getRemovedItems()
    {
        return removedItems;
    }

    public Point getSnapPosition(int lineNo, int colNo)
    {
        double column = 0;
        double line = 0;

        if (lineNo < lines.size())
        {
            snapLine = lines.get(lineNo);
        }
        else
        {
            snapLine = lines.get(lines.size() - 1);
        }

        for (int i = 0; i < lineNo; i++)
        {
            GridLine gLine = lines.get(i);
            line += gLine.getLPI() * zoom;
        }

        double cpiIncrement = snapLine.getCPI() * zoom;
        for (int i = 0; i < colNo; i++)
        {
            column += cpiIncrement;
        }
        return new Point((int) (column + .5), (int) (line + .5));
    }

    public Point getSnapPosition(Point point)
    {
        double column = 0;
        double line = 0;

        snapLine = null;
        for (int i = 0; i < lines.size(); i++)
        {
            GridLine gLine = lines.get(i);
            if (gLine == null || point == null)
            {
                return point;
            }
            double yValue = (line) + (gLine.getLPI() * zoom + .5);
            if (yValue > point.y + 5 * zoom)
            {
                snapLine = gLine;
                break;
            }
            line += gLine.getLPI() * zoom;
        }

        if (snapLine == null)
        {
            return null;
        }

        // The column step is rounded to whole pixels, unlike the other methods here that use the
        // exact CPI times zoom.
        double cpiIncrement = (int) ((snapLine.getCPI() * zoom) + .5);
        // gridWidth only caps the number of steps; the break ends the loop once the next column
        // start passes the point.
        for (int i = 0; i < gridWidth; i++)
        {
            if (column + cpiIncrement > point.x + 4 * zoom)
            {
                break;
            }
            column += cpiIncrement;
        }

        return new Point((int) (column + .5), (int) (line + .5));
    }

    /**
     * Counts how many whole columns of this line fit left of the item's x position. For example,
     * with x 30 and a scaled CPI of 7, the walk stops at 28, and 28 / 7 gives column 4.
     */
    public int getColumnOffset(GridLine line, LabelItem item)
    {
        double column = 0;
        Point point = item.getLocation();

        double cpiIncrement = line.getCPI() * zoom;
        for (int i = 0; i < gridWidth; i++)
        {
            if (column + cpiIncrement > point.x)
            {
                break;
            }
            column += cpiIncrement;
        }

        return (int) ((column / cpiIncrement) + .5);
    }

    /**
     * Depends on getSnapPosition setting snapLine as a side effect; the result is null when the
     * point is below the last line.
     */
    public GridLine getLineAtPoint(Point point)
    {
        getSnapPosition(point);
        return snapLine;
    }

    /**
     * Returns the line with the given number, appending a new line if it is past the end.
     */
    public GridLine getLine(int lineNo)
    {
        if (lineNo >= lines.size())
        {
            GridLine line = new GridLine(lineNo);
            lines.add(line);
        }
        return lines.get(lineNo);
    }

    /**
     * Replaces by the line's own number, so that number must already be an index in the list.
     */
    public void setGridLIne(GridLine line)
    {
        lines.set(line.getLineNo(), line);
    }

    /**
     * @return the numberOfLines
     */
    public int getNumberOfLines()
    {
        return lines.size();
    }

    /**
     * Uses the unzoomed CPI and truncates, so 377 / 7 = 53.86 gives 53 columns.
     */
    public int getGridWidthInCols()
    {
        return (int) (gridWidth / cpi);
    }

    /**
     * @return the snapLine
     */
    public GridLine getSnapLine()
    {
        if (snapLine == null)
        {
            snapLine = lines.get(0);
        }
        return snapLine;
    }

    public void showGridLines(boolean show)
    {
        showLines = show;
    }

    public void setZoom(double zoom)
    {
        this.zoom = zoom;
    }

    /**
     * @return the lpi
     */
    public double getLpi()
    {
        return lpi;
    }

    /**
     * @param lpi the lpi to set
     */
    public void setLpi(double lpi)
    {
        this.lpi = lpi;
    }

    /**
     * @return the cpi
     */
    public double getCpi()
    {
        return cpi;
    }

    /**
     * @param cpi the cpi to set
     */
    public void setCpi(double cpi)
    {
        this.cpi = cpi;
    }

    /**
     * @return the lineCount
     */
    public int getLineCount()
    {
        return lines.size();
    }

    /**
     * @return the dummyLabel
     */
    public boolean isDummyLabel()
    {
        return dummyLabel;
    }

    /**
     * @param dummyLabel the dummyLabel to set
     */
    public void setDummyLabel(boolean dummyLabel)
    {
        this.dummyLabel = dummyLabel;
        this.setOpaque(!dummyLabel);
    }

    /**
     * @param image the image to set
     */
    public void setImage(BufferedImage image)
    {
        this.image = image;
    }

    public void setBackgroundItem(BackgroundItem backgroundItem)
    {
        this.backgroundItem = backgroundItem;
    }

    public BackgroundItem getBackgroundItem()
    {
        return backgroundItem;
    }

    public void showBackground(boolean b)
    {
        showBackground = b;
    }

    /**
     * A selected background item is added as a child component so it can be interacted with, and
     * it is removed again when deselected. While it is selected, paintComponent draws the image
     * only if the item reports itself selected.
     */
    public void selectBackground(boolean b)
    {
        backgroundSelected = b;
        if (b && backgroundItem != null)
        {
            backgroundItem.setSelected(b);
            this.add(backgroundItem);
            backgroundItem.repaint();
        }
        else
        {
            if (backgroundItem != null)
            {
                this.remove(backgroundItem);
            }
        }
        this.invalidate();
        this.repaint();
    }

    /**
     * Returns the backgroundSelected.
     *
     * @return the backgroundSelected
     */
    public boolean isBackgroundSelected()
    {
        return backgroundSelected;
    }

    /**
     * Returns the marginRight.
     *
     * @return the marginRight
     */
    public int getMarginRight()
    {
        return marginRight;
    }

    /**
     * Sets the marginRight.
     *
     * @param marginRight the marginRight to set
     */
    public void setMarginRight(int marginRight)
    {
        this.marginRight = marginRight;
    }

    public void setFontSizeLines(GridLines lines)
    {
        this.fontSizeChangeLines = lines;
    }

    public void addUndoableEditListener(LabelDesignerPanel.SimpleUEListener l)
    {
        listener = l;
    }

    public void removeUndoableEditListener(UndoableEditListener l)
    {
        listener = null;
    }

    /**
     * Only ACTION_CHANGE_FONTSIZE events are handled, and their source must be the GridLine to
     * change. Building the edit applies the change at once, and then the listener receives it for
     * the undo history.
     */
    public void fireActionPerformed(ActionEvent e)
    {
        if (listener != null && e.getActionCommand() != null)
        {
            if (e.getActionCommand().equals(ACTION_CHANGE_FONTSIZE))
            {
                listener.undoableEditHappened(
                        new UndoableEditEvent(this, new UndoableFontSizeEdit((GridLine) e.getSource())));
            }
        }
    }

    /**
     * An undoable step in the line size cycle. Creating it applies the change, redo applies one
     * more forward step, and undo moves the size back two places in the cycle before the forward
     * step, for a net step back: a line that went from 1 to 2 is set to 0 and then advanced back
     * to 1.
     */
    class UndoableFontSizeEdit extends AbstractUndoableEdit
    {
        private GridLine gl;

        public UndoableFontSizeEdit(GridLine line)
        {
            super();
            gl = line;
            changeLineFontSize(gl);
        }

        @Override
        public String getPresentationName()
        {
            return "";
        }

        @Override
        public void redo() throws CannotRedoException
        {
            super.redo();
            changeLineFontSize(gl);
        }

        @Override
        public void undo() throws CannotUndoException
        {
            super.undo();
            if (gl.size == 0)
            {
                gl.setSize(2);
            }
            else if (gl.size == 1)
            {
                gl.setSize(3);
            }
            else if (gl.size == 2)
            {
                gl.setSize(0);
            }
            else if (gl.size == 3)
            {
                gl.setSize(1);
            }
            changeLineFontSize(gl);
        }
    }

    /**
     * Moves the line one step along the size cycle 0, 1, 2, 3, 0, setting the matching LPI and CPI
     * constants on both this line and the same-numbered line in fontSizeChangeLines. The change in
     * line height is passed on, so items on the changed line are placed again and items on later
     * lines shift by that difference.
     */
    private void changeLineFontSize(GridLine gl)
    {
        double oldLPI = gl.getLPI();
        GridLine pLine = fontSizeChangeLines.getLine(gl.lineNo);
        if (gl.size == 0)
        {
            gl.setSize(1);
            gl.setLPI(LabelDesignerPanel.LPI6);
            gl.setCPI(LabelDesignerPanel.CPI17);

            pLine.setLPI(LabelDesignerPanel.LPI6);
            pLine.setCPI(LabelDesignerPanel.CPI17);
        }
        else if (gl.size == 1)
        {
            gl.setSize(2);
            gl.setLPI(LabelDesignerPanel.LPI8);
            gl.setCPI(LabelDesignerPanel.CPI12);

            pLine.setLPI(LabelDesignerPanel.LPI8);
            pLine.setCPI(LabelDesignerPanel.CPI12);
        }
        else if (gl.size == 2)
        {
            gl.setSize(3);
            gl.setLPI(LabelDesignerPanel.LPI6);
            gl.setCPI(LabelDesignerPanel.CPI10);

            pLine.setLPI(LabelDesignerPanel.LPI6);
            pLine.setCPI(LabelDesignerPanel.CPI10);
        }
        else if (gl.size == 3)
        {
            gl.setSize(0);
            gl.setLPI(LabelDesignerPanel.LPI8);
            gl.setCPI(LabelDesignerPanel.CPI20);

            pLine.setLPI(LabelDesignerPanel.LPI8);
            pLine.setCPI(LabelDesignerPanel.CPI20);
        }

        // Worked out after the new LPI is set, so it is positive when the line gets taller, and
        // later items then move down by that amount times zoom.
        double yDelta = gl.getLPI() - oldLPI;
        moveAffectedLineItems(gl.lineNo, yDelta, gl.getCPI(), gl.getLPI());
        this.setGridLIne(gl);
        repaint();

        fontSizeChangeLines.setGridLIne(pLine);
        fontSizeChangeLines.repaint();
    }

    /**
     * Children are read under the AWT tree lock so the component list can't change mid-walk. Items
     * on lineNo keep their column index but get their x position recomputed as column times the
     * new CPI times zoom, and take the new CPI and LPI. Items on later lines move down by yDelta
     * times zoom, rounded, and pick up their own line's CPI and LPI.
     */
    public void moveAffectedLineItems(int lineNo, double yDelta, double xCpi, double lPI)
    {
        synchronized (getTreeLock())
        {
            Component[] comps = getComponents();

            for (Component comp : comps)
            {
                if (comp instanceof LabelItem)
                {
                    LabelItem item = (LabelItem) comp;
                    // getLine may append a line when an item's row is beyond the current list.
                    GridLine line = getLine(item.getRow());
                    if (line != null)
                    {
                        if (line.lineNo == lineNo)
                        {
                            Point pt = item.getLocation();
                            double column = 0;
                            // A CPI below 1 means no new width was given, so the item keeps its
                            // own CPI for placing.
                            if (xCpi < 1)
                            {
                                xCpi = item.cpi;
                            }
                            double cpiIncrement = xCpi * zoom;
                            for (int c = 0; c < item.getCol(); c++)
                            {
                                column += cpiIncrement;
                            }

                            pt.x = (int) column;
                            item.setLocation(pt.x, pt.y);

                            if (xCpi > 0)
                            {
                                item.setCpi((float) xCpi);
                            }
                            if (lPI > 0)
                            {
                                item.setFontSize((float) lPI);
                            }
                            item.paintComponent(item.getGraphics());
                        }
                        else if (line.lineNo > lineNo)
                        {
                            Point pt = item.getLocation();
                            pt.y = (int) (pt.y + yDelta * zoom + .5);
                            item.setLocation(pt.x, pt.y);
                            item.setCpi((float) line.getCPI());
                            item.setFontSize((float) line.getLPI());
                            item.paintComponent(item.getGraphics());
                        }
                    }
                }
            }
        }
    }

    /**
     * Uses the same line count formula as changeGridSize but changes nothing; it returns false
     * when any label item sits on a line that changeGridSize would drop.
     */
    public boolean checkChangeGridSize(int height)
    {
        int numberOfLines = (int) ((height / (lpi * zoom)) + .5);
        if (numberOfLines < lines.size())
        {
            for (int i = lines.size() - 1; i > numberOfLines; i--)
            {
                Component[] comps = getComponents();
                for (Component comp : comps)
                {
                    if (comp instanceof LabelItem)
                    {
                        LabelItem item = (LabelItem) comp;
                        GridLine line = lines.get(i);
                        if (item.getRow() == line.lineNo)
                        {
                            // item out of range cannot shrink
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }
}
