package za.co.galdafen.printing.labeldesigner;

import com.jgoodies.validation.view.ValidationResultViewFactory;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import za.co.galdafen.plaf.MesGraphicsUtils;

/**
 * A label item, that represents either a field or static text on a label.
 */
public class LabelItem extends JComponent implements Cloneable {

    /** Action that represents the value of a LabelItem element after a bold command has been made. */
    public static final String ACTION_BOLD = "ACTION_BOLD";
    
    /** Action that represents the value of a LabelItem element after an italic command has been made. */
    public static final String ACTION_ITALIC = "ACTION_ITALIC";
    
    /** Action that represents the value of a LabelItem field after a underline command has been made. */
    public static final String ACTION_UNDERLINE = "ACTION_UNDERLINE";
    
    /** Action that represents the value of a LabelItem field after a column size change command has been made. */
    protected static final String ACTION_CHANGE_COLSIZE = "ACTION_CHANGE_COLSIZE";
    
    /** Static text type. */
    static final int TYPE_STATIC_TEXT = 0;
    
    /** Field type. */
    public static final int TYPE_FIELD = 1;
    
    private long labelId; 
    
    /** Field contents. */
    private String text;
    
    private String altText = null;
    
    /** The original field contents, used to identify the field. */
    private String uniqueText;

    /** 
     * Item type, either a field or a static item. 
     * This field defaults to be static text. Static text is displayed on screen as grey.
     */
    private int type;
    
    private boolean bold;
    
    private boolean italic;
    
    private boolean underline;
    
    private boolean condensed;
    
    private boolean draft = true;
    
    private String format = null;
    
    /** Default font for this item. */
    private Font font = new Font("Courier New", Font.PLAIN, 12);

    /** Font size to use for this item. */
    protected float fontSize  = 12f;

    /** Characters per Inch to use when displaying this item. */
    protected float cpi = 11f;

    /** Zoom factor for this label item. */
    protected double zoom = 1;
    
    /** Row where this item is located on the label. */
    private int row;
    
    /** Column where this item is located on the label. */
    private int col;

    /** Number of columns this field takes up. */
    private int colSize = -1;

    /** Previous col value, used for undo functionality. */
    private int previousColSize = -1;
    
    /** Previous font value, used for undo functionality. */
    private Font previousFont;
    
    /** Current selection status of this item. */    
    private boolean selected;

    /** If set, this item is selected from the palette. */
    private boolean paletteItemSelected;
    
    /** If set, this item is a menu item. */
    private boolean menuItem;
    
    /** If set, this item is selectable when dragging. */
    private boolean selectable;

    /** Used to indicate that the label should use a special color for painting of dragging a selection over it. */
    private boolean dragSel;

    /** Flag, if set, then there is an error associated with the bounds of this label. */
    protected boolean labelBoundsError;
    
    /** Flag, if set, then there is an error associated with this label overlapping with other labels. */
    protected boolean overlapError;
    
    /** Flag, if set, then there is an error associated with the length of this label's text. */
    protected boolean lengthError;

    private transient UndoableEditListener listener;

    /** Rendering hints for label item. */
    public RenderingHints items;

    private static HashMap<Long, LabelItem> cache = new HashMap<Long, LabelItem>();

    /** Last id handed out to a new item. */
    private static long lastLabelId = 0;

    Rectangle droppedBounds;
    
    int droppedRow;
    
    int droppedCol;
    
    int draggedRow;
    
    int draggedCol;
    
    /** Location of the dragged object when the dragging starts. */
    Rectangle draggedBounds;
    
    /** If set, then the overlap validation is skipped. */
    private boolean ignoreValidation = false;

    /**
     * Create a new LabelItem. Place it in the cache.
     *
     * @param uniqueText the text of this item, may be null
     */
    public LabelItem(String uniqueText) {
        this.uniqueText = uniqueText;
        if (uniqueText != null) {
            this.text = uniqueText;
        }
        setOpaque(false);

        // Ids come from a counter that only increases, so a new item never takes the id of one
        // still cached.
        this.labelId = ++lastLabelId;
        // Every item registers itself here; getLabelItem, the overlap check and the bold, italic
        // and underline undo edits all find items only through this map.
        cache.put(labelId , this);
    }
    
    /**
     * Get a label item using its Id.
     * 
     * @param labelId 
     * 
     * @return LabelItem
     */
    public static LabelItem getLabelItem(long labelId) {
        return cache.get(labelId);
    }
    
    /**
     * Clear the LabelItem cache.
     */
    public static void clearCache(){
        cache.clear();
    }
    
    /**
     * The id of this item in the cache.
     * @return long
     */
    public long getId() {
        return this.labelId;
    }

    /**
     * The text of this item.
     *
     * @return String
     */
    public String getText() {
        return text;
    }
    
    /**
     * @return String
     */
    public String getUniqueText() {
        return uniqueText;
    }

    /**
     * Paint the LabelItem component on screen.
     * 
     * @see javax.swing.JComponent#paintComponent(java.awt.Graphics)
     */
    public void paintComponent(Graphics g){
        Graphics2D g2d = (Graphics2D)g;
        
        if (g2d == null) return;
        
        setFont(g2d);
        
        // if isMenuItem(), show only alternative text
        if (this.menuItem) {
            g2d.setFont(new Font("Tahoma", Font.PLAIN, 12));
            
            // The hint is restored right after being turned on, so antialiasing is never actually
            // changed for the drawing that follows.
            Object renderingHint = g2d.getRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING);
            g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, renderingHint);
            
            if (this.paletteItemSelected) {
                // set a hand cursor
                g2d.setColor(Color.ORANGE);
                g2d.setFont(new Font("Tahoma", Font.BOLD, 12));
                setCursor(new Cursor(Cursor.HAND_CURSOR));
            } else {
                g2d.setColor(isSelectable()?Color.BLUE:Color.LIGHT_GRAY);
            }
            
            // while dragging a selection, draw an outline around the item
            if(this.dragSel){
                // a menu item in dragsel mode is displayed in font courier new 12
                g2d.setFont(new Font("Courier New", Font.PLAIN, 12));
                // Menu items size themselves by the alternative text when there is one, otherwise
                // by the normal text.
                int chars = (this.altText == null ?getText().length():getAltText().length());
                
                // set the size to the font size
                setPreferredSize(new Dimension((int)(cpi*zoom*chars),(int)(fontSize*zoom)));
                setSize(new Dimension((int)(cpi*zoom*chars),(int)(fontSize*zoom)));
                Rectangle r = getBounds();
                g2d.setColor(Color.ORANGE);

                g2d.drawLine(0, (int)(fontSize*zoom) - 1, r.width, (int)(fontSize*zoom) - 1);
                g2d.drawLine(0, 0, r.width, 0);
                g2d.drawLine(0, 0, 0, r.height);
                g2d.drawLine(r.width - 1, 0, r.width - 1, r.height);
                
                g2d.setColor(MesGraphicsUtils.makeTranslucent(g2d.getColor(), 50));
                g2d.fillRect(0, 0, r.width, r.height);
                
                if (getType() == TYPE_FIELD){
                    // draw a square at the end of the label
                    g2d.setColor(Color.BLUE.darker());

                    // Same end marker as for a selected field in the main branch.
                    r.width += (int)(2 * zoom + .5);
                    this.setBounds(r);
                    g2d.fillRect((int)(r.width - 2 * zoom + .5), r.height/2 - (int)(((2 * zoom) + .5) / 2), (int)(2 * zoom + .5), (int)(2 * zoom + .5));
                }
            } 
            TextLayout tl = new TextLayout((this.altText == null ?getText():getAltText()), g2d.getFont(), g2d.getFontRenderContext());
            tl.draw(g2d, 0, 10);
        } else {
            // reset error flags
            setLabelBoundsError(false);
            setOverlapError(false);
            setLengthError(false);

            // As in the menu branch, the hint is turned on and restored straight away.
            Object renderingHint = g2d.getRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING);
            g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, renderingHint);
            
            // A null text is replaced by "err" before sizing, which also sets uniqueText through
            // setText.
            if(getText() == null){
                setText("err");
            }
            
            // if the alttext is set, then this will be used as the displayed text
            int chars = (this.altText == null ?getText().length():getAltText().length());
            
            // set the text to be the length of the assigned col size
            if (getType() == TYPE_FIELD) {
                // field item
                setPreferredSize(new Dimension((int)(cpi*zoom*getColSize()),(int)(fontSize*zoom)));
                setSize(new Dimension((int)(cpi*zoom*getColSize()),(int)(fontSize*zoom)));
            } else if (chars == 0 ) {
                // static item
                setPreferredSize(new Dimension((int)(cpi*zoom*1),(int)(fontSize*zoom)));
                setSize(new Dimension((int)(cpi*zoom*1),(int)(fontSize*zoom)));
            } else {
                // set the size to the font size
                setPreferredSize(new Dimension((int)(cpi*zoom*chars),(int)(fontSize*zoom)));
                setSize(new Dimension((int)(cpi*zoom*chars),(int)(fontSize*zoom)));
            }
            
            Rectangle r = getBounds();

            // This check runs before the bounds check and the length check, and all three must run
            // before the selection outline so its colour can show an error.
            if (!this.ignoreValidation) {
                checkOverLappingFields(r);
            }
            
            checkLabelBoundry(r);
            
            checkLengthError(chars);
            
	        // draw one character at a time
	        for (int i = 0; i < chars; i++) {
	            // Each character is drawn at its own column position i*cpi*zoom, so the spacing
	            // follows cpi and not the font's own advance widths.
	            String s = (this.altText==null?getText().substring(i,i+1):getAltText().substring(i,i+1));
	            
	            TextLayout tl = new TextLayout(s, g2d.getFont(), g2d.getFontRenderContext());
	            float x = (float)(i*(cpi*zoom));
	            // The baseline sits 3*zoom above the bottom of the line, rounded; at fontSize 12
	            // and zoom 1 this gives y = 12 - 3 = 9, and it is clamped at 0 for very small
	            // sizes.
	            int y = (int)((fontSize*zoom)) - (int)((3 * zoom) + .5);
	            if (y < 0) {
	                y = 0;
	            }
	            
	            if (this.type == TYPE_STATIC_TEXT) {
	                g2d.setColor(this.draft ? Color.GRAY : Color.DARK_GRAY);
	            } else if (this.type == TYPE_FIELD) {
                    g2d.setColor(this.draft ? Color.BLUE : Color.blue);
                }

	            tl.draw(g2d, x, y);
	        }
            if(selected){
                g2d.setColor(Color.ORANGE);
                
                if (this.lengthError || this.labelBoundsError || this.overlapError){
                    g2d.setColor(Color.RED);
                }
                g2d.drawLine(0, (int)(fontSize*zoom) - 1, r.width, (int)(fontSize*zoom) - 1);
                g2d.drawLine(0, 0, r.width, 0);
                g2d.drawLine(0, 0, 0, r.height);
                g2d.drawLine(r.width - 1, 0, r.width - 1, r.height);
                
                g2d.setColor(MesGraphicsUtils.makeTranslucent(g2d.getColor(), 50));
                g2d.fillRect(0, 0, r.width, r.height);
                
                if (getType() == TYPE_FIELD) {
                    // draw a square at the end of the label
                    g2d.setColor(Color.BLUE.darker());

                    // The item is made 2*zoom wider while it paints so the square marking a
                    // field's end fits; because it goes through setBounds, it changes the size
                    // used by the next overlap check.
                    r.width += (int)(2 * zoom + .5);
                    this.setBounds(r);
                    g2d.fillRect((int)(r.width - 2 * zoom + .5), r.height/2 - (int)(((2 * zoom) + .5) / 2), (int)(2 * zoom + .5), (int)(2 * zoom + .5));
                }
            } else { // if not selected, draw the component in a light blue or gray, depending on check result
                if (getType() == TYPE_FIELD) {
                    Color c = Color.BLUE;

                    if (this.lengthError || this.labelBoundsError || this.overlapError) {
                        ImageIcon errIcon = ValidationResultViewFactory.getSmallErrorIcon();
                        g2d.drawImage(errIcon.getImage(), 0, 0, this);

                        c = MesGraphicsUtils.makeTranslucent(Color.RED, 20);
                    } else {
                        c = MesGraphicsUtils.makeTranslucent(c, 15);
                    }

                    // let the initial grid screen show through
                    g2d.setColor(c);

                    g2d.drawLine(0, (int)(fontSize*zoom) - 1, r.width, (int)(fontSize*zoom) - 1);
                    g2d.drawLine(0, 0, r.width, 0);
                    g2d.drawLine(0, 0, 0, r.height);
                    g2d.drawLine(r.width - 1, 0, r.width - 1, r.height);
                    
                    g2d.fillRect(0, 0, r.width, r.height);
                } else if (getType() == TYPE_STATIC_TEXT) {
                    Color c = new Color(10,10,10);
                    
                    if (this.lengthError || this.labelBoundsError || this.overlapError) {
                        ImageIcon errIcon = ValidationResultViewFactory.getSmallErrorIcon();
                        g2d.drawImage(errIcon.getImage(), 0, 0, this);

                        c = MesGraphicsUtils.makeTranslucent(Color.WHITE, 1);
                    } else {
                        c = MesGraphicsUtils.makeTranslucent(c, 15);
                    }

                    // let the initial grid screen show through
                    g2d.setColor(c);
                    
                    g2d.fillRect(0, 0, r.width, r.height);
                }
            }
        }
        super.paintComponent(g);
    }

    private void checkLengthError(int chars) {
        // An empty text is a length error
        if (chars == 0){
            setLengthError(true);
        }
    }

    private void checkLabelBoundry(Rectangle r) {
        // Components must be contained in Label boundaries
        if(getParent() != null && ((r.height + r.y >= getParent().getBounds().height) || (r.width + r.x > getParent().getBounds().width) || (r.x < -1))){
            setLabelBoundsError(true);
        }
    }

    private void checkOverLappingFields(Rectangle r) {
        // LABEL ITEMS may not overlap
        Collection<LabelItem> vectorOfItems =  cache.values();

        // Flag an error if this component is overlapping another
        for(LabelItem item : vectorOfItems) {
            
            // The loop returns as soon as any cached item has ignoreValidation set, so items later
            // in the map's iteration order are never checked against this one.
            if (item.ignoreValidation) {
                // stop checking as soon as an item ignores validation
                return;
            }
            
            if( !item.isMenuItem() ) {
                if (item != this){
                	Rectangle itemBounds = item.getBounds();
                    // Each other item's bounds shrink by 2*zoom on the top and left, 4*zoom in
                    // height and 2*zoom in width (4*zoom when selected); at zoom 1 a 40x12
                    // neighbour is tested as a 38x8 box starting 2 pixels in, so items that only
                    // touch are not flagged.
                    itemBounds.y = (int)(itemBounds.y + 2 * zoom);
                    itemBounds.x = (int)(itemBounds.x + 2 * zoom);
                    itemBounds.height = (int)(itemBounds.height - 4 * zoom);

                    // if there is an item next to this one, then adjust the bounds to be a little less
                    // so that two consecutive LabelItems on the same line aren't flagged as overlapping
                    if (item.selected ) {
                        itemBounds.width = (int)(itemBounds.width - 2 * zoom);
                    }
                    itemBounds.width = (int)(itemBounds.width - 2 * zoom);
                    
                    if(itemBounds.intersects(r)){
                        setOverlapError(true);
                    }
                }
            }
        }
    }

    /**
     * Condensed items use a point size of (cpi+4)*zoom, e.g. 15 at cpi 11 and zoom 1; other items
     * use fontSize*zoom. Only the family name is kept from the stored font, and the style comes
     * only from the bold, italic and underline attributes.
     */
    private void setFont(Graphics2D g2d) {
        if( isCondensed() ) {
            if (this.font == null) {
                this.font = new Font("Courier New", Font.PLAIN, (int)(((cpi+4) * zoom)));
            }
            g2d.setFont(new Font(this.font.getName(), Font.PLAIN, (int)(((cpi+4) * zoom))));
        } else {
            if (this.font == null) {
                this.font = new Font("Courier New", Font.PLAIN, (int)(((cpi+4) * zoom)));
            }
            g2d.setFont(new Font(this.font.getName(), Font.PLAIN, (int)((fontSize * zoom))));
        }
        
        Map attributes = new Hashtable();
        
        if(italic) {
            attributes.put(TextAttribute.POSTURE, TextAttribute.POSTURE_OBLIQUE);
        }
        if(underline) {
            attributes.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
        }
        if(bold) {
            attributes.put(TextAttribute.WEIGHT, TextAttribute.WEIGHT_ULTRABOLD);
        }
        g2d.setFont(g2d.getFont().deriveFont(attributes));
    }

    /**
     * Set this LabelItems font.
     * 
     * @param font 
     */
    public void setFont(Font font) {
        this.font = font;
    }
    
    /**
     * Get the name of the font used on this LabelItem.
     * 
     * @return String
     */
    public String getFontName() {
        return (font.getFamily());
    }
    
    /**
     * Get this LabelItem fonts.
     * 
     * @return Font
     */
    public Font getFont() {
        return (this.font);
    }

    /**
     * The type of this LabelItem, either TYPE_FIELD or TYPE_STATIC_TEXT.
     * 
     * @return int
     */
    public int getType() {
        return this.type;
    }

    /**
     * Set the type of this LabelItem, either TYPE_FIELD or TYPE_STATIC_TEXT.
     * 
     * @param type int
     */
    public void setType(int type) {
        this.type = type;
    }

    /**
     * Set the text of this LabelItem.
     * 
     * @param text String
     */
    public void setText(String text) {
        this.text = text;
        this.uniqueText = text;
    }

    /**
     * If set, this LabelItem is marked as being in bold style.
     * 
     * @return boolean
     */
    public boolean isBold() {
        return bold;
    }

    /**
     * Mark this LabelItem as being bold.
     * 
     * @param bold boolean
     */
    public void setBold(boolean bold) {
        this.bold = bold;
    }

    /**
     * If set, this LabelItem is marked as being in italic style.
     * 
     * @return boolean
     */
    public boolean isItalic() {
        return italic;
    }

    /**
     * Mark this LabelItem as being in italic style.
     * 
     * @param italic boolean
     */
    public void setItalic(boolean italic) {
        this.italic = italic;
    }

    /**
     * If set, this LabelItem is marked as being in condensed style.
     * 
     * @return boolean
     */
    public boolean isCondensed() {
        return condensed;
    }

    /**
     * Mark this LabelItem as being condensed.
     * 
     * @param condensed boolean
     */
    public void setCondensed(boolean condensed) {
        this.condensed = condensed;
    }
    
    /**
     * If set, this LabelItem is marked as being in draft style.
     * 
     * @return boolean
     */
    public boolean isDraft() {
        return this.draft;
    }

    /**
     * Mark this LabelItem as being in draft style.
     * 
     * @param draft boolean
     */
    public void setDraft(boolean draft) {
        this.draft = draft;
    }
    
    /**
     * If set, this LabelItem is marked as being underlined.
     * 
     * @return boolean
     */
    public boolean isUnderline() {
        return underline;
    }

    /**
     * Mark this LabelItem as being underlined.
     * 
     * @param underline boolean
     */
    public void setUnderline(boolean underline) {
        this.underline = underline;
    }

    /**
     * Get the font size associated with this LabelItem.
     * 
     * @return float
     */
    public float getFontSize() {
        return fontSize;
    }

    /**
     * Set the font size associated with this LabelItem.
     * 
     * @param fontSize float
     */
    public void setFontSize(float fontSize) {
        this.fontSize = fontSize;
    }

    /**
     * Set the zoom factor to use while drawing this LabelItem.&#160;
     * 
     * @param zoom double
     */
    public void setZoom(double zoom) {
        this.zoom = zoom;
    }

    /**
     * Get the characters per inch used when scaling when painting this LabelItem.
     * 
     * @return float 
     */
    public float getCpi() {
        return cpi;
    }

    /**
     * Characters per inch to use when scaling at time of painting, does not affect the font.
     * 
     * @param cpi float
     */
    public void setCpi(float cpi) {
        this.cpi = cpi;
    }

    /**
     * The row of this LabelItem on the label/grid.
     * 
     * @return int
     */
    public int getRow() {
        return row;
    }

    /**
     * The row of this LabelItem on the label/grid
     * 
     * @param row int
     */
    public void setRow(int row) {
        this.row = row;
    }

    /**
     * The column of this LabelItem on the label/grid
     * 
     * @return int
     */
    public int getCol() {
        return col;
    }

    /**
     * The column of this LabelItem on the label/grid
     * 
     * @param col int
     */
    public void setCol(int col) {
        this.col = col;
    }

    /**
     * Get the previous col size for this LabelItem, this is used for keeping track of the intended size of the field.
     *  
     * @return int
     */
    public int getPreviousColSize() {
        return this.previousColSize;
    }

    /**
     * Keep track of the previous col size of this LabelItem.
     * 
     * @param previousColSize int
     */
    public void setPreviousColSize(int previousColSize) {
        this.previousColSize = previousColSize;
    }

    /**
     * Get the previous font for this LabelItem.
     * 
     * @return Font
     */
    public Font getPreviousFont() {
        return this.previousFont;
    }

    /**
     * Keep track of the previous font for this LabelItem.
     * 
     * @param previousFont Font
     */
    public void setPreviousFont(Font previousFont) {
        this.previousFont = previousFont;
    }
    
    /**
     * Toggles the selection of this LabelItem, using the GridLine
     * for the size calculations.
     * 
     * @param gl GridLine
     */
    public void setSelected(GridLine gl) {
        // Each call flips the selection state; selected items are 2 pixels larger each way, e.g. 5
        // characters at cpi 10 and lpi 12 give 52x14 instead of 50x12.
        this.selected = !this.selected;
        Point p = getLocation();
        if (this.selected) {
            if (getType() == LabelItem.TYPE_STATIC_TEXT) {
                this.setBounds(new Rectangle(p, new Dimension(getText().length() * (int)(gl.getCPI()) + 2, (int)(gl.getLPI() + 2))));
            } else {
                this.setBounds(new Rectangle(p, new Dimension(getColSize() * (int)(gl.getCPI()) + 2, (int)(gl.getLPI() + 2))));
            }
        } else {
            if (getType() == LabelItem.TYPE_STATIC_TEXT) {
                this.setBounds(new Rectangle(p, new Dimension(getText().length() * (int)(gl.getCPI()), (int)(gl.getLPI()))));
            } else {
                this.setBounds(new Rectangle(p, new Dimension(getColSize() * (int)(gl.getCPI()), (int)(gl.getLPI()))));
            }
        }
    }
    
    /**
     * If set, this LabelItem is selected.
     * 
     * @return boolean
     */
    public boolean isSelected() {
        return this.selected;
    }

    /**
     * Mark this item as being under a drag selection. 
     * 
     * @param dragSel boolean
     * 
     */
    public void setDragSel(boolean dragSel) {
        this.dragSel = dragSel;
    }

    /**
     * If set, this LabelItem is to be drawn as a menu item. 
     * 
     * @return boolean
     */
    public boolean isMenuItem() {
        return menuItem;
    }

    /**
     * Draw this LabelItem as a menu item. Do no paint border etc.
     * 
     * @param menuItem boolean
     */
    public void setMenuItem(boolean menuItem) {
        this.menuItem = menuItem;
    }

    /**
     * The alternative value of this LabelItem, for instance, Barcode 11 ??? -> 
     * alternative text is 111111, 
     * used in conjunction with colsize for field type items, 
     * to display the value at char size. 
     * For static type items, the altText is displayed as any other text 
     * and displayed wherever it is placed.
     * 
     * @return String
     */
    public String getAltText() {
        return this.altText;
    }

    /**
     * The alternative value of this LabelItem, for instance, Barcode 11 ??? -> 
     * alternative text is 111111, used in conjunction with colsize for field type items, 
     * to display the value at char size. For static type items, the altText is 
     * displayed as any other text and displayed wherever it is placed.
     * 
     * @param altText String
     */
    public void setAltText(String altText) {
        this.altText = altText;
    }

    /**
     * The size of this item in columns. 
     * For a static item this equates to the number of columns it uses up on the label.
     * For a field item, this is the number of columns assigned to the particular field element.
     * 
     * @return int
     */
    public int getColSize() {
       // A colSize of -1 means not yet set: it is worked out once from altText, or from text if
       // there is none, and then kept, so later text changes do not change it. It throws if both
       // texts are null.
       if (this.colSize == -1) {
           if (this.altText != null) {
               this.colSize = this.altText.length(); 
           } else {
               this.colSize = text.length();
           }
       }
        return colSize;
    }

    /**
     * Set the column size of this LabelItem.
     * 
     * @param colSize int
     */
    public void setColSize(int colSize) {
        this.colSize = colSize;
        invalidate();
        repaint();
    }

    /**
     * Returns the format string of this LabelItem.
     * @return format String
     */
    public String getFormat() {
        return this.format;
    }

    /**
     * Set the format string of this LabelItem.
     * 
     * @param format String
     */
    public void setFormat(String format) {
        this.format = format;
    }

    /**
     * True, if label bounds are violated.
     * 
     * @return boolean
     */
    public boolean isLabelBoundsError() {
        return labelBoundsError;
    }

    /**
     * True if overlap error detected, i.e. two label items overlapping
     * 
     * @return boolean
     */
    public boolean isOverlapError() {
        return overlapError;
    }

    /**
     * True if field length error detected.
     * 
     * @return boolean
     */
    public boolean isLengthError() {
        return lengthError;
    }

    /**
     * If set, this label is in error, when it exceeds label boundries.
     * 
     * @param errorTemp boolean
     */
    public void setLabelBoundsError(boolean errorTemp) {
        this.labelBoundsError = errorTemp;
    }

    /**
     * If set, this label is in error, when it overlaps another LabelItem.
     * 
     * @param overlapError boolean
     */
    public void setOverlapError(boolean overlapError) {
        this.overlapError = overlapError;
    }

    /**
     * If set, this label has a length error.
     * 
     * @param lengthError boolean
     */
    public void setLengthError(boolean lengthError) {
        this.lengthError = lengthError;
    }

    /**
     * Set a undoable edit listener on this component.&#160;
     * 
     * @param listener LabelDesignerPanel.SimpleUEListener
     */
    public void addUndoableEditListener(LabelDesignerPanel.SimpleUEListener listener) {
        this.listener = listener;
    }

    /**
     * Remove the undoable edit listener.&#160;
     * 
     * @param listener UndoableEditListener
     */
    public void removeUndoableEditListener(UndoableEditListener listener) {
        // The listener is cleared whatever argument is given.
        this.listener = null;
    }

    /**
     * Shallow clone of this LabelItem. 
     * 
     * @return Object
     * @throws CloneNotSupportedException
     */
    public Object clone() throws CloneNotSupportedException {
        // This is a shallow copy: the clone has the same id and shares its font and rectangles
        // with the original.
        return super.clone();
    }

    /**
     * The orignal position of the dragged item from where it was dragged from to another part of the label.
     * 
     * @return Rectangle
     */
    public Rectangle getDraggedFromPosition() {
        return this.draggedBounds;
    }
    
    /**
     * Get the row of this item the position in which LabelItem was dragged from.
     * 
     * @return int
     */
    public int getDraggedRow() {
        return this.draggedRow;
    }
    
    /**
     * Get the column of this item the position in which LabelItem was dragged from.
     * 
     * @return int
     */
    public int getDraggedCol() {
        return this.draggedCol;
    }
    
    /**
     * The position in which this LabelItem was dropped on the component.
     * 
     * @return Rectangle
     */
    public Rectangle getDroppedPosition() {
        return this.droppedBounds;
    }
    
    /**
     * The row of the last LabelItem drop position on the component.
     * 
     * @return int
     */
    public int getDroppedRow() {
        return this.droppedRow;
    }
    
    /**
     * The column of the last LabelItem drop position on the component.
     * 
     * @return int
     */
    public int getDroppedCol() {
        return this.droppedCol;
    }
    
    /**
     * Set the dropped position of this item.
     * 
     * @param r Rectangle
     * @param row int
     * @param col int
     */
    public void setDroppedPosition(Rectangle r, int row, int col) {
        this.droppedBounds = r;
        this.droppedRow = row;
        this.droppedCol = col;
    }
    
    /**
     * Save the current position and row/col of this item. Used while the item is being dragged.
     * 
     * @param r Rectangle
     * @param row int
     * @param col int
     */
    public void setDraggedFromPosition(Rectangle r, int row, int col) {
        this.draggedBounds = r;
        this.draggedRow = row;
        this.draggedCol = col;
    }

    /**
     * Set that this menu item is selectable (when in drag mode) or not.
     * 
     * @param selectable boolean
     */
    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    /**
     * If set, show that this menu item is currently selected from palette.
     * 
     * @param paletteItemSelected boolean
     */
    public void setPaletteItemSelected(boolean paletteItemSelected) {
        this.paletteItemSelected = paletteItemSelected;
    }

    /**
     * If set, this menu item is selectable.
     * 
     * @return boolean
     */
    public boolean isSelectable() {
        return selectable;
    }
    
    /**
     * Only bold, italic and underline commands create undo edits, and only while a listener is
     * set.
     */
    protected void fireActionPerformed(ActionEvent e) {
        if(this.listener != null && e.getActionCommand() != null){
            if (e.getActionCommand().equals(ACTION_BOLD)){      // Bold
                this.listener.undoableEditHappened(new UndoableEditEvent(this, new UndoableBoldEdit(this.labelId)));                
            } else if ((e.getActionCommand().equals(ACTION_ITALIC))){   // Italic
                this.listener.undoableEditHappened(new UndoableEditEvent(this, new UndoableItalicEdit(this.labelId)));                
            } else if ((e.getActionCommand().equals(ACTION_UNDERLINE))){ // Underline
                this.listener.undoableEditHappened(new UndoableEditEvent(this, new UndoableUnderlineEdit(this.labelId)));                
            }
        }        
    }
    
	static class UndoableBoldEdit extends AbstractUndoableEdit {
	    private long id;

	    public UndoableBoldEdit(long id) {
	        this.id = id;
	    }
	    
	    public String getPresentationName() {
	        return "";
	    }
	    
	    public void redo() throws CannotRedoException {
	        super.redo();
	        // Undo and redo both just toggle the flag by looking the item up by id, so the item
	        // must still be in the cache.
	        LabelItem li = cache.get(id);
	        li.setBold(!li.isBold());
	        li.invalidate();
	        li.repaint();
	    }

	    public void undo() throws CannotUndoException {
	        super.undo();
            LabelItem li = cache.get(id);
            li.setBold(!li.isBold());
            li.invalidate();
            li.repaint();
	    }
	}
	
	static class UndoableItalicEdit extends AbstractUndoableEdit {
        private long id;

        public UndoableItalicEdit(long id) {
            this.id = id;
        }
        
        public String getPresentationName() {
            return "";
        }

        public void redo() throws CannotRedoException {
            super.redo();
            LabelItem li = cache.get(id);
            li.setItalic(!li.isItalic());
            li.invalidate();
            li.repaint();
        }

        public void undo() throws CannotUndoException {
            super.undo();
            LabelItem li = cache.get(id);
            li.setItalic(!li.isItalic());
            li.invalidate();
            li.repaint();
        }
    }
	
    static class UndoableUnderlineEdit extends AbstractUndoableEdit {
        private long id;

        public UndoableUnderlineEdit(long id) {
            this.id = id;
        }
        
        public String getPresentationName() {
            return "";
        }
        
        public void redo() throws CannotRedoException {
            super.redo();
            LabelItem li = cache.get(id);
            li.setUnderline(!li.isUnderline());
            li.invalidate();
            li.repaint();
        }

        public void undo() throws CannotUndoException {
            super.undo();
            LabelItem li = cache.get(id);
            li.setUnderline(!li.isUnderline());
            li.invalidate();
            li.repaint();
        }
    }

    static class UndoableColSizeEdit extends AbstractUndoableEdit {
        private LabelItem li;
        private int prevoiousColSize;
        private int newColSize;

        public UndoableColSizeEdit(LabelItem li) {
            this.li = li;
            // Undo applies the previous column size read when this edit was made, and keeps the
            // size it replaces so redo can restore it.
            this.prevoiousColSize = li.getPreviousColSize();
        }
        
        public String getPresentationName() {
            return "";
        }
        
        public void redo() throws CannotRedoException {
            super.redo();
            this.li.setColSize(this.newColSize);
            this.li.repaint();
        }

        public void undo() throws CannotUndoException {
            super.undo();
            this.newColSize = this.li.getColSize();
            this.li.setColSize(this.prevoiousColSize);
            this.li.repaint();
        }
    }
	
    static class UndoableFontEdit extends AbstractUndoableEdit {
        private LabelItem li;
        private Font font;

        public UndoableFontEdit(LabelItem li) {
            this.li = li;
            // The font is read when the edit is made; undo and redo each set the stored font and
            // keep the one it replaces.
            this.font = li.getFont();
        }
        
        public String getPresentationName() {
            return "";
        }
        
        public void redo() throws CannotRedoException {
            super.redo();
            Font current = this.li.getFont();
            this.li.setFont(this.font);
            this.font = current;
            this.li.repaint();
        }

        public void undo() throws CannotUndoException {
            super.undo();
            Font current = this.li.getFont();
            this.li.setFont(this.font);
            this.font = current;
            this.li.repaint();
        }
    }

	public static void removeFromCache(LabelItem li) {
		cache.remove(Long.valueOf(li.getId()));
	}

    public static void addToCache(LabelItem li) {
        cache.put(Long.valueOf(li.getId()), li);
    }

    public void setIgnoreValidation(boolean b) {
        this.ignoreValidation = b;
    }
}
