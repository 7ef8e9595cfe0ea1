package za.co.galdafen.printing.labeldesigner;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.tree.TreePath;
import javax.swing.undo.UndoManager;

import za.co.galdafen.ioc.IObjectContainer;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.printing.linedocument.Field;
import za.co.galdafen.printing.linedocument.LabelLine;
import za.co.galdafen.printing.linedocument.LineDocumentDefinition;
import za.co.galdafen.printing.linedocument.LineItem;
import za.co.galdafen.printing.linedocument.StaticText;
import za.co.galdafen.ui.MetaDataTreeModel;
import za.co.galdafen.ui.MetaNodeTreeNode;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.galdafen.utils.validation.ValidationException;
import za.co.galdafen.variables.ArrayIndexResolver;
import za.co.galdafen.variables.VariablesMetaData;
import za.co.pelvito.IReactor;
import za.co.pelvito.imeta.IMetaNode;

/**
 * Designer for the line document labels (labels/&lt;name&gt;.xml). The label is shown as a
 * character grid, one row per printed line: each row has its own size (20, 17, 12 or 10
 * characters per inch at 8 or 6 lines per inch, changed by clicking the row in the strip on the
 * left) and holds the static texts and fields placed on it by column. Fields are dragged from the
 * view's metadata tree, static text from the palette; items are moved by dragging, selected by a
 * click and edited from the tool bar. Grid sizes are in points (1/72 inch) before zoom.
 */
public class LabelDesignerPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	/** Row height of a line at 6 lines per inch. */
	public static final double LPI6 = 72.0 / 6;
	/** Row height of a line at 8 lines per inch. */
	public static final double LPI8 = 72.0 / 8;
	/** Column width at 10 characters per inch. */
	public static final double CPI10 = 72.0 / 10;
	/** Column width at 12 characters per inch. */
	public static final double CPI12 = 72.0 / 12;
	/** Column width at 17 characters per inch (condensed). */
	public static final double CPI17 = 72.0 / 17;
	/** Column width at 20 characters per inch (condensed elite). */
	public static final double CPI20 = 72.0 / 20;

	/** The labels the program prints. */
	static final String[] LABEL_NAMES = { "patient_label", "account_label", "dispensing_label", "medicine_label" };

	/** Spare rows shown below a label whose length is given by its line count. */
	private static final int SPARE_ROWS = 5;

	private static final int ROW_STRIP_WIDTH = 24;

	/**
	 * Collects the undoable edits of the items and the grid.
	 */
	public class SimpleUEListener implements UndoableEditListener {
		public void undoableEditHappened(UndoableEditEvent e) {
			undoManager.addEdit(e.getEdit());
		}
	}

	/** Name of the label being designed; drags are refused while it is blank. */
	String labelName;
	/** Zoom of the grid. */
	double zoom = 1.5;
	/** Column width given to items that are not yet on a row. */
	double gridCPI = CPI10;

	private final UndoManager undoManager = new UndoManager();
	private final SimpleUEListener ueListener = new SimpleUEListener();

	private LineDocumentDefinition definition;
	private IMetaNode metaRoot;
	private int documentLineCount;
	private GridLines grid;
	private GridLines rowStrip;
	private final JPanel gridHolder = new JPanel(new BorderLayout());
	private BackgroundItem backgroundItem;
	private LabelItem selectedItem;
	private TreeTablePanel treePanel;

	private JComboBox labelCombo;
	private JTextField textField;
	private JSpinner colSizeSpinner;
	private JToggleButton boldButton;
	private JToggleButton underlineButton;
	private boolean updatingToolBar = false;

	public LabelDesignerPanel() {
		super(new BorderLayout(3, 3));
		// The tree panel and tool bar must exist before loadLabel, which reads the palette item,
		// sets the tree model and refreshes the tool bar.
		treePanel = new TreeTablePanel(this);
		add(treePanel, BorderLayout.WEST);
		add(createToolBar(), BorderLayout.NORTH);
		JScrollPane scroll = new JScrollPane(gridHolder);
		add(scroll, BorderLayout.CENTER);
		loadLabel(LABEL_NAMES[0]);
	}

	/**
	 * A field item for a leaf of the metadata tree: its text is the wrapped variable name and it
	 * is shown by the node's caption, whose length is the field's first column size.
	 */
	public static LabelItem createLabelItemFromMetaNode(MetaNodeTreeNode node) {
		LabelItem item = new LabelItem(VariablesMetaData.wrapAsField(node.getVariableName()));
		item.setType(LabelItem.TYPE_FIELD);
		item.setAltText(node.toString());
		item.setFormat("");
		return item;
	}

	private JToolBar createToolBar() {
		JToolBar bar = new JToolBar();
		bar.setFloatable(false);
		bar.setLayout(new FlowLayout(FlowLayout.LEFT, 3, 1));

		labelCombo = new JComboBox(LABEL_NAMES);
		labelCombo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				loadLabel((String) labelCombo.getSelectedItem());
			}
		});
		bar.add(new JLabel("Label"));
		bar.add(labelCombo);

		bar.add(new JLabel("Text"));
		textField = new JTextField(15);
		textField.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (selectedItem != null && selectedItem.getType() == LabelItem.TYPE_STATIC_TEXT) {
					selectedItem.setText(textField.getText());
					// Resized to the new text; the selection outline is taken off and put back around it
					selectedItem.setSelected(grid.getLine(selectedItem.getRow()));
					placeItem(selectedItem, selectedItem.getRow(), selectedItem.getCol());
					selectedItem.setSelected(grid.getLine(selectedItem.getRow()));
				}
			}
		});
		bar.add(textField);

		bar.add(new JLabel("Columns"));
		colSizeSpinner = new JSpinner(new SpinnerNumberModel(1, 1, 200, 1));
		colSizeSpinner.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				int size = ((Number) colSizeSpinner.getValue()).intValue();
				if (!updatingToolBar && selectedItem != null && selectedItem.getType() == LabelItem.TYPE_FIELD
						&& selectedItem.getColSize() != size) {
					// Recorded before the undo edit is made and before the new size is applied, so
					// the previous size is the one in effect now.
					selectedItem.setPreviousColSize(selectedItem.getColSize());
					ueListener.undoableEditHappened(new UndoableEditEvent(selectedItem,
							new LabelItem.UndoableColSizeEdit(selectedItem)));
					selectedItem.setColSize(size);
					grid.repaint();
				}
			}
		});
		bar.add(colSizeSpinner);

		boldButton = new JToggleButton("B");
		boldButton.setFont(boldButton.getFont().deriveFont(Font.BOLD));
		boldButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (selectedItem != null) {
					selectedItem.setBold(boldButton.isSelected());
					selectedItem.fireActionPerformed(new ActionEvent(selectedItem, 0, LabelItem.ACTION_BOLD));
					selectedItem.repaint();
				}
			}
		});
		bar.add(boldButton);

		underlineButton = new JToggleButton("U");
		underlineButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (selectedItem != null) {
					selectedItem.setUnderline(underlineButton.isSelected());
					selectedItem.fireActionPerformed(new ActionEvent(selectedItem, 0, LabelItem.ACTION_UNDERLINE));
					selectedItem.repaint();
				}
			}
		});
		bar.add(underlineButton);

		bar.add(button("Delete", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (selectedItem != null) {
					LabelItem item = selectedItem;
					// Deselected while still on the grid, then removed from the cache so the
					// overlap check stops counting it.
					selectItem(null);
					grid.remove(item);
					LabelItem.removeFromCache(item);
					grid.repaint();
				}
			}
		}));
		bar.add(button("Undo", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (undoManager.canUndo()) {
					undoManager.undo();
					// An undone or redone edit may have changed the selected item's size, bold or
					// underline.
					refreshToolBar();
					repaint();
				}
			}
		}));
		bar.add(button("Redo", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (undoManager.canRedo()) {
					undoManager.redo();
					refreshToolBar();
					repaint();
				}
			}
		}));

		final JCheckBox gridCheck = new JCheckBox("Grid", true);
		gridCheck.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				grid.showGridLines(gridCheck.isSelected());
				grid.repaint();
			}
		});
		bar.add(gridCheck);

		bar.add(button("Background", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				new BackgroundDialog(LabelDesignerPanel.this).setVisible(true);
			}
		}));
		JButton test = button("Test Print", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				new TestSelectedLabel().testSelectedLabel(labelName);
			}
		});
		test.setToolTipText("Prints the saved label with the first matching record");
		bar.add(test);
		return bar;
	}

	private static JButton button(String text, ActionListener listener) {
		JButton b = new JButton(text);
		b.addActionListener(listener);
		return b;
	}

	/**
	 * Loads the named label definition and lays its lines out on a new grid.
	 */
	void loadLabel(String name) {
		// The definition replaces the current one only after it loads; on failure the label on
		// screen stays as it was.
		LineDocumentDefinition def = new LineDocumentDefinition(name, 0, 0, 0, 0);
		LabelLine[] lines;
		try {
			lines = def.load();
		} catch (IOException e) {
			LogUtils.logException(e);
			Application.showException(e);
			return;
		}
		definition = def;
		labelName = name;
		// Old edits and cached items belong to the previous grid, so they are dropped; the
		// palette's static text item is put back in the cache.
		undoManager.discardAllEdits();
		selectedItem = null;
		LabelItem.clearCache();
		LabelItem.addToCache(treePanel.getStaticTextLabel());

		documentLineCount = lines.length;
		// Spare rows are added only when the label has no fixed height; with a height in
		// millimetres the grid has exactly the saved lines.
		int rows = def.getHeight() > 0 ? lines.length : lines.length + SPARE_ROWS;
		grid = new GridLines(rows, LPI8, CPI20);
		rowStrip = new GridLines(rows, LPI8, CPI20);
		for (int i = 0; i < rows; i++) {
			// Rows past the saved lines and null lines get the 20 characters per inch default.
			int cpiCode = i < lines.length && lines[i] != null ? lines[i].getFontSize() : 20;
			setLineSize(grid.getLine(i), cpiCode);
			setLineSize(rowStrip.getLine(i), cpiCode);
		}
		grid.setZoom(zoom);
		rowStrip.setZoom(zoom);
		grid.setFontSizeLines(rowStrip);
		grid.addUndoableEditListener(ueListener);

		double rowsHeight = 0;
		for (int i = 0; i < rows; i++)
			rowsHeight += grid.getLine(i).getLPI();
		double height = def.getHeight() > 0 ? mmToPoints(def.getHeight()) : rowsHeight;
		double width = def.getWidth() > 0 ? mmToPoints(def.getWidth()) : 80 * CPI10;
		// Adding .5 before the cast rounds to the nearest pixel; a 100 mm wide label is about
		// 283.46 points, 425.2 at zoom 1.5, so 425 pixels.
		grid.changeGridSize((int) (height * zoom + .5), (int) (width * zoom + .5));
		// One more than the number of 20 characters per inch columns that fit in the unzoomed
		// width; the default 80 columns at 10 per inch is 576 points, giving 576 / 3.6 + 1 = 161.
		grid.setMarginRight((int) (width / CPI20) + 1);
		// The strip is as tall as the grid but its width is in pixels and is not zoomed.
		rowStrip.changeGridSize((int) (height * zoom + .5), ROW_STRIP_WIDTH);
		rowStrip.showGridLines(true);

		for (int i = 0; i < lines.length; i++) {
			if (lines[i] == null)
				continue;
			for (LineItem lineItem : lines[i].getLineItems()) {
				LabelItem item = createLabelItem(lineItem);
				if (item != null)
					placeItem(item, i, offsetOf(lineItem));
			}
		}

		new DropTarget(grid, DnDConstants.ACTION_COPY_OR_MOVE, new GridDropListener(), true);
		rowStrip.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				GridLine line = rowStrip.getLineAtPoint(e.getPoint());
				if (line != null)
					grid.fireActionPerformed(new ActionEvent(grid.getLine(line.getLineNo()), 0,
							GridLines.ACTION_CHANGE_FONTSIZE));
			}
		});
		rowStrip.setToolTipText("Click a row to change its print size");

		gridHolder.removeAll();
		JPanel rowPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 4));
		rowPanel.add(rowStrip);
		rowPanel.add(grid);
		gridHolder.add(rowPanel, BorderLayout.NORTH);
		gridHolder.revalidate();
		gridHolder.repaint();

		loadMetaData(def.getMetaDataNode());
		refreshToolBar();
	}

	private void loadMetaData(String viewNode) {
		// With no view node, or when the metadata cannot be read, metaRoot stays null; failures
		// are only logged and the label still loads.
		metaRoot = null;
		if (viewNode == null || viewNode.trim().length() == 0)
			return;
		try {
			IObjectContainer container = Application.getInstance().getManager(IObjectContainer.class);
			IReactor reactor = container.resolve(IReactor.class, "galdafen");
			metaRoot = reactor.meta().getMetaNode(viewNode);
			treePanel.setTreeModel(new MetaDataTreeModel(metaRoot));
		} catch (Exception e) {
			LogUtils.logException(e);
		}
	}

	static double mmToPoints(int mm) {
		// 25.4 millimetres to the inch, 72 points to the inch: 50 mm is about 141.73 points.
		return mm / 25.4 * 72;
	}

	/**
	 * Sets a grid line to the size of a line document font size (its characters per inch).
	 */
	static void setLineSize(GridLine line, int cpiCode) {
		// 17 and 10 characters per inch go with 6 lines per inch, 12 and 20 with 8; any other code
		// is treated as 20.
		switch (cpiCode) {
		case 17:
			line.setSize(GridLine.SIZE_17_CPI);
			line.setLPI(LPI6);
			line.setCPI(CPI17);
			break;
		case 12:
			line.setSize(GridLine.SIZE_12_CPI);
			line.setLPI(LPI8);
			line.setCPI(CPI12);
			break;
		case 10:
			line.setSize(GridLine.SIZE_10_CPI);
			line.setLPI(LPI6);
			line.setCPI(CPI10);
			break;
		default:
			line.setSize(GridLine.SIZE_20_CPI);
			line.setLPI(LPI8);
			line.setCPI(CPI20);
			break;
		}
	}

	/**
	 * The line document font size (characters per inch) of a grid line's size.
	 */
	static int cpiCode(GridLine line) {
		switch (line.getSize()) {
		case GridLine.SIZE_17_CPI:
			return 17;
		case GridLine.SIZE_12_CPI:
			return 12;
		case GridLine.SIZE_10_CPI:
			return 10;
		default:
			return 20;
		}
	}

	private static int offsetOf(LineItem lineItem) {
		// Only called for items createLabelItem accepted, so the line item is always a Field or a
		// StaticText here.
		return lineItem instanceof Field ? ((Field) lineItem).getOffset() : ((StaticText) lineItem).getOffset();
	}

	private static LabelItem createLabelItem(LineItem lineItem) {
		LabelItem item;
		String fontName;
		if (lineItem instanceof Field) {
			Field field = (Field) lineItem;
			item = new LabelItem(field.getName());
			item.setType(LabelItem.TYPE_FIELD);
			item.setAltText(VariablesMetaData.unwrapIfField(field.getName() == null ? "" : field.getName()));
			item.setColSize(field.getLength());
			item.setFormat(field.getFormat());
			item.setBold(field.isBold());
			item.setUnderline(field.isUnderline());
			fontName = field.getFontName();
		} else if (lineItem instanceof StaticText) {
			StaticText text = (StaticText) lineItem;
			item = new LabelItem(text.getText() == null ? "" : text.getText());
			item.setType(LabelItem.TYPE_STATIC_TEXT);
			item.setBold(text.isBold());
			item.setUnderline(text.isUnderline());
			fontName = text.getFontName();
		} else {
			return null;
		}
		// A blank name or the text "null" leaves the item's default font in place.
		if (fontName != null && fontName.trim().length() > 0 && !"null".equals(fontName))
			item.setFont(new Font(fontName, Font.PLAIN, 12));
		return item;
	}

	/**
	 * Puts an item on the grid at a row and column, sized to that row.
	 */
	void placeItem(LabelItem item, int row, int col) {
		GridLine line = grid.getLine(row);
		item.setRow(row);
		item.setCol(col);
		item.setZoom(zoom);
		item.setCpi((float) line.getCPI());
		item.setFontSize((float) line.getLPI());
		item.setDraft(definition.isDraftQuality());
		item.setLocation(grid.getSnapPosition(row, col));
		// Sized as it paints itself (LabelItem.paintComponent): an item without a size is never painted
		int chars = item.getType() == LabelItem.TYPE_FIELD ? item.getColSize()
				: Math.max(1, (item.getAltText() == null ? item.getText() : item.getAltText()).length());
		// A 10 column field on a 20 characters per inch row at zoom 1.5 is 3.6 * 1.5 * 10 = 54
		// pixels wide and 9 * 1.5 = 13.5, so 13, pixels high.
		item.setSize((int) (line.getCPI() * zoom * chars), (int) (line.getLPI() * zoom));
		// Listeners are added only when the item first joins the grid, so moving or resizing an
		// already placed item never doubles them.
		if (item.getParent() != grid) {
			item.addUndoableEditListener(ueListener);
			ItemMouseHandler handler = new ItemMouseHandler(item);
			item.addMouseListener(handler);
			item.addMouseMotionListener(handler);
			grid.add(item);
		}
		item.repaint();
		grid.repaint();
	}

	/**
	 * The row and column of the grid cell holding a point, or null when it is below the grid.
	 */
	private int[] cellAt(Point point) {
		GridLine line = grid.getLineAtPoint(point);
		// A negative x is refused because the cast truncates toward zero and would put it in
		// column 0.
		if (line == null || point.x < 0)
			return null;
		// The column is counted in this row's own character width; x = 100 at 10 characters per
		// inch and zoom 1.5 gives 100 / 10.8 = 9.26, column 9.
		int col = (int) (point.x / (line.getCPI() * zoom));
		return new int[] { line.getLineNo(), col };
	}

	private void selectItem(LabelItem item) {
		if (selectedItem != null && selectedItem.isSelected())
			selectedItem.setSelected(grid.getLine(selectedItem.getRow()));
		selectedItem = item;
		if (item != null && !item.isSelected())
			item.setSelected(grid.getLine(item.getRow()));
		refreshToolBar();
		grid.repaint();
	}

	private void refreshToolBar() {
		// While set, the spinner's change listener ignores the values set here, so showing a
		// selection never records an undo edit or resizes the item; finally clears the flag even
		// if a setter throws.
		updatingToolBar = true;
		try {
			LabelItem item = selectedItem;
			textField.setEnabled(item != null && item.getType() == LabelItem.TYPE_STATIC_TEXT);
			textField.setText(item == null ? "" : item.getText());
			colSizeSpinner.setEnabled(item != null && item.getType() == LabelItem.TYPE_FIELD);
			if (item != null)
				colSizeSpinner.setValue(Integer.valueOf(Math.max(1, item.getColSize())));
			boldButton.setEnabled(item != null);
			boldButton.setSelected(item != null && item.isBold());
			underlineButton.setEnabled(item != null);
			underlineButton.setSelected(item != null && item.isUnderline());
		} finally {
			updatingToolBar = false;
		}
	}

	/**
	 * Selects, moves (snapping to the grid) and, for a field holding an index, re-indexes an item.
	 */
	private final class ItemMouseHandler extends MouseAdapter {
		private final LabelItem item;
		private Point grab;

		ItemMouseHandler(LabelItem item) {
			this.item = item;
		}

		@Override
		public void mousePressed(MouseEvent e) {
			selectItem(item);
			grab = e.getPoint();
			item.setDraggedFromPosition(item.getBounds(), item.getRow(), item.getCol());
		}

		@Override
		public void mouseDragged(MouseEvent e) {
			if (grab == null)
				return;
			Point p = SwingUtilities.convertPoint(item, e.getPoint(), grid);
			item.setLocation(p.x - grab.x, p.y - grab.y);
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			if (grab == null)
				return;
			grab = null;
			Point at = item.getLocation();
			// The point one pixel inside the item's top left corner picks the cell it was dropped
			// on, not the cell on the other side of a border.
			int[] cell = cellAt(new Point(at.x + 1, at.y + 1));
			// Dropped below or left of the grid: the item goes back to where the drag began and is
			// not re-placed.
			if (cell == null) {
				Rectangle from = item.getDraggedFromPosition();
				item.setLocation(from.x, from.y);
				return;
			}
			item.setDroppedPosition(item.getBounds(), cell[0], cell[1]);
			// The selection outline is sized by the row, so it is taken off and put back around
			// the move.
			item.setSelected(grid.getLine(item.getRow()));
			placeItem(item, cell[0], cell[1]);
			item.setSelected(grid.getLine(item.getRow()));
		}

		@Override
		public void mouseClicked(MouseEvent e) {
			// A double click opens the index dialog only for a field whose text has a "[" followed
			// later by a "]".
			if (e.getClickCount() == 2 && item.getType() == LabelItem.TYPE_FIELD && item.getText().indexOf('[') > -1
					&& item.getText().indexOf(']') > item.getText().indexOf('[')) {
				SetIndexDialog dialog = new SetIndexDialog(Application.getInstance().getApplicationFrame(), item);
				dialog.setVisible(true);
				if (!dialog.isCancelled()) {
					item.setText(dialog.getIndex());
					item.repaint();
				}
			}
		}
	}

	/**
	 * Places fields dragged from the metadata tree and static text dragged from the palette.
	 */
	private final class GridDropListener extends DropTargetAdapter {
		@Override
		public void dragEnter(DropTargetDragEvent dtde) {
			if (dtde.isDataFlavorSupported(TransferableTreePath.TREEPATH_FLAVOR)
					|| dtde.isDataFlavorSupported(TransferableStaticText.STATICTEXT_FLAVOR))
				dtde.acceptDrag(DnDConstants.ACTION_COPY);
			else
				dtde.rejectDrag();
		}

		public void drop(DropTargetDropEvent dtde) {
			int[] cell = cellAt(dtde.getLocation());
			// Drops are refused while no label is loaded or outside the grid's rows.
			if (cell == null || labelName == null) {
				dtde.rejectDrop();
				return;
			}
			try {
				Transferable t = dtde.getTransferable();
				LabelItem item = null;
				if (t.isDataFlavorSupported(TransferableTreePath.TREEPATH_FLAVOR)) {
					// The drop is accepted before its data is read, as the drag and drop API
					// requires.
					dtde.acceptDrop(DnDConstants.ACTION_COPY);
					TreePath path = (TreePath) t.getTransferData(TransferableTreePath.TREEPATH_FLAVOR);
					item = createLabelItemFromMetaNode((MetaNodeTreeNode) path.getLastPathComponent());
					// Without a view's metadata the field keeps the tree node's unresolved
					// variable name.
					if (metaRoot != null) {
						ArrayIndexResolver resolver = new ArrayIndexResolver(metaRoot, item.getText());
						// When index resolution fails the item is taken out of the cache before
						// the drop is refused, so the overlap check never counts it.
						if (!resolver.resolveIndexes()) {
							LabelItem.removeFromCache(item);
							dtde.dropComplete(false);
							return;
						}
						item.setText(resolver.getIndexedPath());
					}
				} else if (t.isDataFlavorSupported(TransferableStaticText.STATICTEXT_FLAVOR)) {
					dtde.acceptDrop(DnDConstants.ACTION_COPY);
					item = new LabelItem("Text");
					item.setType(LabelItem.TYPE_STATIC_TEXT);
				} else {
					dtde.rejectDrop();
					return;
				}
				placeItem(item, cell[0], cell[1]);
				selectItem(item);
				dtde.dropComplete(true);
			} catch (Exception e) {
				// Any failure reading or placing the dropped item is logged and the drop reported
				// as failed.
				LogUtils.logException(e);
				dtde.dropComplete(false);
			}
		}
	}

	/**
	 * Called when a drag starts from the palette or the tree.
	 */
	void paletteDragRecognised(DragGestureEvent dge) {
		if (dge.getComponent() instanceof LabelItem)
			((LabelItem) dge.getComponent()).setPaletteItemSelected(true);
	}

	/**
	 * Called when a drag from the palette or the tree ends. The drag image items made for the
	 * tree are dropped from the item cache, which the overlap check reads.
	 */
	void paletteDropEnd() {
		treePanel.getStaticTextLabel().setPaletteItemSelected(false);
		treePanel.getStaticTextLabel().repaint();
		// The cache is rebuilt from the palette item and the items on the grid, so drag image
		// items made for the tree no longer count.
		LabelItem.clearCache();
		LabelItem.addToCache(treePanel.getStaticTextLabel());
		if (grid != null) {
			for (Component c : grid.getComponents())
				if (c instanceof LabelItem)
					LabelItem.addToCache((LabelItem) c);
			grid.repaint();
		}
	}

	BackgroundItem getBackgroundItem() {
		return backgroundItem;
	}

	void setBackgroundImage(BufferedImage image) {
		if (backgroundItem == null) {
			backgroundItem = new BackgroundItem();
			backgroundItem.setZoom(zoom);
			// The bounds come from the first image only; a later image keeps the existing
			// background bounds.
			backgroundItem.setBounds(0, 0, image.getWidth(), image.getHeight());
		}
		grid.setBackgroundItem(backgroundItem);
		grid.setImage(image);
		grid.repaint();
	}

	void setBackgroundSelected(boolean selected) {
		grid.selectBackground(selected);
	}

	void showBackground(boolean show) {
		grid.showBackground(show);
		grid.repaint();
	}

	/**
	 * Sizes the background to the whole label.
	 */
	void setImageToGridLineBounds() {
		if (backgroundItem != null) {
			// Divided by zoom so the background bounds are in unzoomed grid units.
			backgroundItem.setBounds(0, 0, (int) (grid.getPreferredSize().width / zoom), (int) (grid.getPreferredSize().height / zoom));
			grid.repaint();
		}
	}

	/**
	 * Writes the design to the label's file (labels/&lt;name&gt;.xml), and also to its original
	 * copy (labels/&lt;name&gt;Original.xml) when asked. Items showing an error (overlapping,
	 * outside the label or empty) stop the save.
	 *
	 * @return false when there is nothing to save
	 */
	public boolean commitChanges(boolean overwriteOriginal) throws ValidationException, IOException {
		if (definition == null || grid == null)
			return false;
		List<LabelItem> items = new ArrayList<LabelItem>();
		int lastRow = -1;
		for (Component c : grid.getComponents()) {
			if (c instanceof LabelItem) {
				LabelItem item = (LabelItem) c;
				// The whole save is refused before anything is written if any item shows an error.
				if (item.isOverlapError() || item.isLabelBoundsError() || item.isLengthError())
					throw new ValidationException("The item \"" + item.getText() + "\" on line " + (item.getRow() + 1)
							+ " overlaps another, lies outside the label or is empty.");
				items.add(item);
				lastRow = Math.max(lastRow, item.getRow());
			}
		}
		// Ordered by row, then column, so each line's items are added from left to right.
		Collections.sort(items, new Comparator<LabelItem>() {
			public int compare(LabelItem a, LabelItem b) {
				return a.getRow() != b.getRow() ? a.getRow() - b.getRow() : a.getCol() - b.getCol();
			}
		});

		// Never fewer lines than were loaded or last saved, and enough to cover items placed on
		// spare rows; rows without items are still written with their size.
		int count = Math.max(documentLineCount, lastRow + 1);
		LabelLine[] lines = new LabelLine[count];
		for (int i = 0; i < count; i++) {
			lines[i] = new LabelLine();
			lines[i].setFontSize(cpiCode(grid.getLine(i)));
		}
		for (LabelItem item : items) {
			// A null font name is written for items without a font of their own.
			String fontName = item.getFont() == null ? null : item.getFontName();
			if (item.getType() == LabelItem.TYPE_FIELD)
				lines[item.getRow()].addLineItem(new Field(item.isBold(), item.isUnderline(), item.getCol(), item
						.getColSize(), item.getFormat() == null ? "" : item.getFormat(), fontName, item.getText()));
			else
				lines[item.getRow()].addLineItem(new StaticText(item.isBold(), item.isUnderline(), item.getCol(), item
						.getText().length(), fontName, item.getText()));
		}
		definition.setLines(lines);
		definition.write();
		if (overwriteOriginal) {
			String name = definition.getName();
			definition.setName(name + LineDocumentDefinition.ORIGINAL_EXTENSION);
			// The name is changed only for this write and restored in finally, even when the write
			// throws.
			try {
				definition.write();
			} finally {
				definition.setName(name);
			}
		}
		// Reached only after every write succeeded.
		documentLineCount = count;
		return true;
	}
}
