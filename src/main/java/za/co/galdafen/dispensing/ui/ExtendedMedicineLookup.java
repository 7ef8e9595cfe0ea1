/*
 * Popup lookup that lists a medicine's packs under a text editor and offers the selected pack's
 * dispensing size as text. Either an acute or a chronic table model backs it. The static attach
 * methods build the lookup and give it a Controller, which places the popup just below the editor.
 * Above the table, a lazily built sub-header shows the medicine name, the selected pack's size,
 * price, price difference and stock values, and the column headings. Its three panels use
 * TableMirrorLayout to line up with the table columns. Both model changes and selection changes
 * refresh those values. Numbers in the table and in the sub-header go through getLabelText, which
 * renders them as coloured HTML. Every stock column and label depends on isStock, read from the
 * current user when the lookup is created. setMedicineDescriptor hands the model a callback that
 * selects the first row and reopens the popup if the editor has focus.
 */
package za.co.galdafen.dispensing.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.FocusEvent;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableColumnModel;
import javax.swing.text.JTextComponent;

import org.jdesktop.swingx.JXPanel;
import org.jdesktop.swingx.VerticalLayout;
import org.jdesktop.swingx.decorator.ComponentAdapter;
import org.jdesktop.swingx.decorator.Highlighter;
import org.jdesktop.swingx.renderer.JRendererLabel;

import za.co.galdafen.billing.Bill;
import za.co.galdafen.data.Medicine;
import za.co.galdafen.data.MedicineDescriptor;
import za.co.galdafen.oaf.layout.TableMirrorLayout;
import za.co.galdafen.practice.User;
import za.co.galdafen.ui.AbstractLookup;
import za.co.galdafen.ui.Lookup;
import za.co.galdafen.ui.LookupController;
import za.co.galdafen.utils.SQLUtils;
import za.co.galdafen.utils.Utils;

public final class ExtendedMedicineLookup extends AbstractLookup{
	
	/**
	 * Passed straight to the table model to choose acute or chronic behaviour.
	 */
	private static final int TYPE_ACUTE = 0;
	private static final int TYPE_CHRONIC = 1;
	
	private ExtendedMedicineLookupTableModel model;
	
	private JXPanel lookupSubHeaderPanel;
	
	/**
	 * Places the popup at offset (x, y) from the editor's top-left, pushed down by the editor's
	 * height and converted to screen coordinates, so x=0, y=0 opens it directly under the editor.
	 */
	private static final class Controller extends LookupController {
		
		public void showPopup(){
			Point location = new Point(x, y + editor.getSize().height);

			SwingUtilities.convertPointToScreen(location, editor);
			
			showPopup(location);
		}
		
		public Controller(JTextComponent editor, Lookup lookup, int x, int y){
			super(editor, lookup, x, y);
		}
			
		/**
		 * An empty editor is filled with the selected pack's dispensing size (see getSelectedText)
		 * before the popup shows.
		 */
		public void focusGained(FocusEvent evt){
			Point location = new Point(x, y + editor.getSize().height);

			SwingUtilities.convertPointToScreen(location, editor);
			
			if(editor.getText().length() == 0)
				editor.setText(lookup.getSelectedText());
			
			showPopup(location);
		}
	}
	
	/**
	 * Read once per lookup at construction; a later change of the current user does not alter an
	 * existing lookup.
	 */
	private boolean isStock = User.getCurrentUser().isStockControl();
	
	public static final ExtendedMedicineLookup attachAcuteMedicineLookup(JTextComponent editor) {
		// Zero width means the editor's preferred width; zero x and y put the popup flush under
		// the editor.
		return attachAcuteMedicineLookup(editor, 0, 0, 0, 0);
	}
	
	public static final ExtendedMedicineLookup attachAcuteMedicineLookup(JTextComponent editor,
			int x, int y, int width, int preferredHeight) {
		
		ExtendedMedicineLookup lookup = getLookup(TYPE_ACUTE, editor, width, preferredHeight);
		
		lookup.controller = new Controller(editor, lookup, x, y);
		
		return lookup;
	}
	
	public static final ExtendedMedicineLookup attachChronicMedicineLookup(JTextComponent editor) {
		return attachChronicMedicineLookup(editor, 0, 0, 0, 0);
	}
	
	public static final ExtendedMedicineLookup attachChronicMedicineLookup(JTextComponent editor,
			int x, int y, int width, int preferredHeight){
	
		ExtendedMedicineLookup lookup = getLookup(TYPE_CHRONIC, editor, width, preferredHeight);
	
		lookup.controller = new Controller(editor, lookup, x, y);
		
		// Chronic lookups differ from acute ones only in the model type and in being set to a
		// fixed list.
		lookup.controller.setFixedList(true);
		
		return lookup;
	}
	
	public static final ExtendedMedicineLookup attachChronicMedicineLookup(JTextComponent editor, int x, int y,
		int width, int preferredHeight, boolean allowNonMAMedicines) {
		
		ExtendedMedicineLookup lookup = getLookup(TYPE_CHRONIC, editor, width, preferredHeight);
				
		lookup.controller = new Controller(editor, lookup, x, y);
		
		lookup.controller.setFixedList(true);
		
		return lookup;
	}
	
	private static final ExtendedMedicineLookup getLookup(int type, JTextComponent editor, int width, int preferredHeight) {
		
		// Example: width 0 with an editor preferring 180 pixels gives a 180 x preferredHeight
		// popup.
		Dimension dim = new Dimension(width == 0 ? editor.getPreferredSize().width : width, preferredHeight);
		
		return new ExtendedMedicineLookup(dim, type);
	}
		
	public void addDecorator(MedicineDecorator decorator){
		
		Highlighter[] highlighters;
		
		// Highlighters are added to the shared table, so they apply to every row until
		// removeDecorator is called with a decorator returning the same highlighters.
		highlighters = decorator.getHighLighters(lookupTable, 6);//TODO get rid of this hard coded stuff
		
		for(Highlighter highLighter : highlighters){
			lookupTable.addHighlighter(highLighter);
		}
	}
	
	public void removeDecorator(MedicineDecorator decorator){
		
		Highlighter[] highlighters;
		
		// Removal only works for highlighters equal to those that addDecorator added.
		highlighters = decorator.getHighLighters(lookupTable, 6);//TODO get rid of this hard coded stuff
		
		for(Highlighter highLighter : highlighters){
			lookupTable.removeHighlighter(highLighter);
		}
	}
	
	private ExtendedMedicineLookup(Dimension dim, int type){
				
		super(dim, false, false);

		// The model must be installed before setTableStructure and the sub-header, which read
		// lookupTable's columns and register a listener on model.
		model = new ExtendedMedicineLookupTableModel(null, type);
		
		setTableModel(model);
		
		setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createMatteBorder(2, 2, 2, 2, UIManager.getColor("Table.selectionBackground")),
				BorderFactory.createEmptyBorder(10, 5, 2, 5)));		
		
		scrollPane.setBorder(BorderFactory.createMatteBorder(2, 2, 2, 2, UIManager.getColor("Table.selectionBackground")));
		
		getLookupHeadingPanel().add(getLookupSubHeaderPanel());
		
		setTableStructure();
				
		lookupTable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		
		// Anchors keyboard selection at the first row.
		lookupTable.getSelectionModel().setAnchorSelectionIndex(0);

		lookupTable.setGridColor(null);
		
		lookupTable.setShowGrid(false, false);
				
		// Replaces every existing highlighter with this one, which rewrites numeric cells through
		// getLabelText. Selected rows get white text because isSelected is passed as inverse.
		// Empty and non-numeric cells are left unchanged.
		lookupTable.setHighlighters(new Highlighter[]{new Highlighter(){

			public ChangeListener[] getChangeListeners() {
				return null;
			}

			public void addChangeListener(ChangeListener listener) {
				
			}

			public void removeChangeListener(ChangeListener listener) {
				
			}

			public Component highlight(Component renderer, ComponentAdapter adapter) {
			
				Object value;
				
				if(renderer instanceof JRendererLabel){

					value = adapter.getValue();
					
					// Null or blank cell values keep the renderer's default text.
					if (value == null || SQLUtils.fieldToString(value).length() == 0) {
						return renderer;
					} else if (value instanceof Number) {
						((JRendererLabel)renderer).setText(getLabelText(SQLUtils.fieldToDouble(value),
								adapter.column, adapter.isSelected(), false));
						((JRendererLabel)renderer).setHorizontalAlignment(SwingConstants.RIGHT);
			        }					
				}
				
				return renderer;
			}			
		}});
	}
	
	private JPanel getLookupSubHeaderPanel(){
		
		JPanel innerHeaderPanel;
		
		JPanel valuePanel;
		JPanel headerPanel;

		JLabel sizeVLabel;
		JLabel priceVLabel;
		JLabel priceDiffVLabel;
		JLabel stockVLabel;
		
		JLabel sizeHeaderLabel;
		JLabel priceHeaderLabel;
		JLabel maHeaderLabel;
		JLabel stockHeaderLabel;
		
		TableMirrorLayout.Constraint sizeHeaderConstraint;
		TableMirrorLayout.Constraint priceHeaderConstraint;
		TableMirrorLayout.Constraint maHeaderConstraint;
		TableMirrorLayout.Constraint stockHeaderConstraint;
		
		TableMirrorLayout.Constraint sizeConstraint;
		TableMirrorLayout.Constraint priceConstraint;
		TableMirrorLayout.Constraint priceDiffConstraint;
		TableMirrorLayout.Constraint stockConstraint;
		
		TableMirrorLayout.Constraint descConstraint;
		
		// Built on first call only; later calls return the same panel, so listeners are registered
		// once.
		if(lookupSubHeaderPanel == null){
			
			lookupSubHeaderPanel = new JXPanel(new VerticalLayout(2));
			
			innerHeaderPanel = new JPanel();
			
			innerHeaderPanel.setLayout(new TableMirrorLayout(innerHeaderPanel, lookupTable));
			
			descConstraint = new TableMirrorLayout.Constraint();

			descConstraint.columnIndex = 0;
			// The medicine name spans columns 0 to 2 of the table.
			descConstraint.colSpan = 3;
			
			final JLabel medicineDescVLabel = new JLabel();

			medicineDescVLabel.setHorizontalAlignment(SwingConstants.LEFT);

			innerHeaderPanel.add(medicineDescVLabel, descConstraint);

			lookupSubHeaderPanel.add(innerHeaderPanel);
			
			valuePanel = new JPanel();
			
			valuePanel.setLayout(new TableMirrorLayout(valuePanel, lookupTable));
			
			valuePanel.setPreferredSize(new Dimension(100, 30));
			
			sizeConstraint = new TableMirrorLayout.Constraint();

			sizeConstraint.columnIndex = 0;
			sizeConstraint.colSpan = 1;
			
			priceConstraint = new TableMirrorLayout.Constraint();

			priceConstraint.columnIndex = 1;
			priceConstraint.colSpan = 1;

			priceDiffConstraint = new TableMirrorLayout.Constraint();

			priceDiffConstraint.columnIndex = 2;
			priceDiffConstraint.colSpan = 1;

			stockConstraint = new TableMirrorLayout.Constraint();

			stockConstraint.columnIndex = 3;
			stockConstraint.colSpan = 1;

			sizeVLabel = new JLabel("");

			sizeVLabel.setHorizontalAlignment(SwingConstants.RIGHT);

			priceVLabel = new JLabel("");

			priceVLabel.setHorizontalAlignment(SwingConstants.RIGHT);

			priceDiffVLabel = new JLabel("");

			priceDiffVLabel.setHorizontalAlignment(SwingConstants.RIGHT);

			stockVLabel = new JLabel("");

			stockVLabel.setHorizontalAlignment(SwingConstants.RIGHT);

			// On every model change, the name is taken from the descriptor and the values from the
			// selected row; when either is null the labels keep their previous text.
			model.addTableModelListener(new TableModelListener(){

				public void tableChanged(TableModelEvent evt) {

					MedicineDescriptor medicineDesc = model.getMedicineDescriptor();
					
					if(medicineDesc != null){
						medicineDescVLabel.setText("<html><body><p style=\"font-size:10px;font-weight:bold;color:#4F81BD\">"
								+ medicineDesc.getName() + "</p></body></html>");	
					}
					
					Medicine medicine = model.getMedicine(lookupTable.getSelectedRow());
					
					if(medicine != null){

						sizeVLabel.setText(getLabelText(medicine.getPackSize(), 0, false, false));
						priceVLabel.setText(getLabelText(model.getStandardPrice(medicine), 1, false, false));
						priceDiffVLabel.setText(getLabelText(model.getPriceDiff(medicine), 2, false, false));

						// The stock label is only filled, and only added to the panel, when the
						// user has stock control.
						if(isStock)
							stockVLabel.setText(getLabelText(model.getStockLevel(medicine), 3, false, false));
					}
				}

			});
			
			// Selection changes refresh only the pack values; the medicine name depends on the
			// descriptor, not the row.
			lookupTable.getSelectionModel().addListSelectionListener(new ListSelectionListener(){

				public void valueChanged(ListSelectionEvent evt) {

					Medicine medicine = model.getMedicine(lookupTable.getSelectedRow());
					
					if(medicine != null){

						sizeVLabel.setText(getLabelText(medicine.getPackSize(), 0, false, false));
						priceVLabel.setText(getLabelText(model.getStandardPrice(medicine), 1, false, false));
						priceDiffVLabel.setText(getLabelText(model.getPriceDiff(medicine), 2, false, false));

						if(isStock)
							stockVLabel.setText(getLabelText(model.getStockLevel(medicine), 3, false, false));
					}
				}
			});
			
			valuePanel.add(sizeVLabel, sizeConstraint);
			valuePanel.add(priceVLabel, priceConstraint);
			valuePanel.add(priceDiffVLabel, priceDiffConstraint);
			
			if(isStock){
				valuePanel.add(stockVLabel, stockConstraint);
			}
			
			lookupSubHeaderPanel.add(valuePanel);
			
			headerPanel = new JPanel();
			
			headerPanel.setLayout(new TableMirrorLayout(headerPanel, lookupTable));
			
			sizeHeaderConstraint = new TableMirrorLayout.Constraint();

			sizeHeaderConstraint.columnIndex = 0;
			sizeHeaderConstraint.colSpan = 1;

			priceHeaderConstraint= new TableMirrorLayout.Constraint();

			priceHeaderConstraint.columnIndex = 1;
			priceHeaderConstraint.colSpan = 1;

			maHeaderConstraint = new TableMirrorLayout.Constraint();

			maHeaderConstraint.columnIndex = 2;
			maHeaderConstraint.colSpan = 1;

			stockHeaderConstraint = new TableMirrorLayout.Constraint();

			stockHeaderConstraint.columnIndex = 3;
			stockHeaderConstraint.colSpan = 1;

			sizeHeaderLabel = new JLabel("<html><body><p style=\"font-size:9px;font-weight:100;color:#8EB4E3\">Size</p></body></html>");

			sizeHeaderLabel.setHorizontalAlignment(SwingConstants.RIGHT);

			priceHeaderLabel = new JLabel("<html><body><p style=\"font-size:9px;font-weight:100;color:#8EB4E3\">Price</p></body></html>");

			priceHeaderLabel.setHorizontalAlignment(SwingConstants.RIGHT);

			// Heading over column 2, which shows the price difference from getPriceDiff.
			maHeaderLabel = new JLabel("<html><body><p style=\"font-size:9px;font-weight:100;color:#8EB4E3\">>MA</p></body></html>");

			maHeaderLabel.setHorizontalAlignment(SwingConstants.RIGHT);

			stockHeaderLabel = new JLabel("<html><body><p style=\"font-size:9px;font-weight:100;color:#8EB4E3\">Stock</p></body></html>");

			stockHeaderLabel.setHorizontalAlignment(SwingConstants.RIGHT);
			
			headerPanel.add(sizeHeaderLabel, sizeHeaderConstraint);
			headerPanel.add(priceHeaderLabel, priceHeaderConstraint);
			headerPanel.add(maHeaderLabel, maHeaderConstraint);
			
			if(isStock){
				headerPanel.add(stockHeaderLabel, stockHeaderConstraint);
			}
						
			lookupSubHeaderPanel.add(headerPanel);		
		}

		return lookupSubHeaderPanel;
	}
	
	/**
	 * Formats d with Utils.doubleToDecimalString and wraps it in an HTML paragraph. Default is 7px
	 * blue. Column 0 uses 9px and drops a trailing ".00", so "30.00" becomes "30". In column 2,
	 * negatives are green and positives red, while zero stays blue. In column 3 with stock
	 * control, values of 0 or below are red and positives green; without stock control the text is
	 * empty. inverse forces white.
	 */
	private String getLabelText(double d, int col, boolean inverse, boolean bold){
		
		String fontSize = "" + 7;
		String color = "#4F81BD";
		String weight = bold ? "bold" : "100";
		String s;

		s = Utils.doubleToDecimalString(d);
		
		switch(col){
			case 0:
				
				fontSize = "" + 9;	
				
				if(s.endsWith(".00")){
					s = s.substring(0, s.length() - 3);
				}
				
				break;
			case 2:	
				
				fontSize = "" + 7;
				
				if(d < 0.0){
					
					color = "#29951F";
				} else if (d > 0.0){
					
					color = "#F20000";
				}
				
				break;	
			case 3:	
				
				if(isStock){
					
					fontSize = "" + 7;
				
					if(d <= 0.0){
						
						color = "#F20000";
					} else if (d > 0.0){
						
						color = "#29951F";
					}	
				} else {
					s = "";
				}
				
				break;
		}
		
		color = inverse ? "#FFFFFF" : color;
		
		return "<html><body><p style=\"font-size:" + fontSize + "px;font-weight:" + weight +";color:" + color + ";\">" + s + "</p></body></html>";
	}
	
	public String getSelectedText(){
		
		// Returns the selected pack's dispensing size as text, or null when no valid row is
		// selected or the model has no medicine for it.
		int selectedRow = lookupTable.getSelectedRow();
			
		Medicine medicine;
		
		if(selectedRow < 0 || selectedRow >= lookupTable.getRowCount()){
			return null;
		}
		
		medicine = ((ExtendedMedicineLookupTableModel)tableModel).getMedicine(selectedRow);
		
		return medicine == null ? null : Utils.doubleToString(medicine.getDispensingPackSize());
	}
	
	public void find(final String text){
		
		int index = -1;

		// Null or empty text clears the selection by selecting row -1.
		if(text == null || text.length() == 0){
			selectRow(index);
			return;
		}
		
		index = ((ExtendedMedicineLookupTableModel)tableModel).find(text);
		
		selectRow(index);
	}
	
	public Object getSelectedObjectKey(){
		
		// Returns an empty string rather than null when nothing is selected.
		if(lookupTable.getSelectedRow() < 0){
			return "";
		}

		return tableModel.getKey(lookupTable.getSelectedRow());
	}
	
	public Medicine getSelectedMedicine() {
		return model.getMedicine(lookupTable.getSelectedRow());
	}
	
	public String getMedicineName() {
		
		MedicineDescriptor medicineDesc = model.getMedicineDescriptor();
		
		return medicineDesc == null ? null : medicineDesc.getName();
	}
	
	public void setBill(Bill bill) {
		((ExtendedMedicineLookupTableModel)tableModel).setBill(bill);
	}
		
	public boolean isMedicineExcluded() {
		return ((ExtendedMedicineLookupTableModel)tableModel).isMedicineExcluded();
	}
	
	public void setMedicine(Medicine medicine) {
		// A null medicine, or one the model cannot find, clears the selection; otherwise exactly
		// that row is selected.
		int row = medicine == null ? -1 : ((ExtendedMedicineLookupTableModel)tableModel).find(medicine);
		
		if(row < 0) {
			lookupTable.clearSelection();
		} else {
			lookupTable.getSelectionModel().setSelectionInterval(row, row);
		}
	}
				
	/**
	 * Gives columns 0 to 2 a 25-pixel minimum and preferred width; column 3 exists only for
	 * stock-control users.
	 */
	private void setTableStructure(){
		
		TableColumnModel model = lookupTable.getColumnModel();
		
		model.getColumn(0).setPreferredWidth(25);
		model.getColumn(0).setMinWidth(25);
		model.getColumn(1).setPreferredWidth(25);
		model.getColumn(1).setMinWidth(25);
		model.getColumn(2).setPreferredWidth(25);
		model.getColumn(2).setMinWidth(25);

		if(isStock){	
			model.getColumn(3).setPreferredWidth(25);
			model.getColumn(3).setMinWidth(25);
		}
	}
			
	public void setMedicineDescriptor(MedicineDescriptor medicineDescriptor){
				
		// The model calls back after taking the new descriptor. The callback selects the first
		// row, or -1 when there are no rows. If the editor has focus, it reopens the popup. The
		// cast holds because every attach method installs a Controller.
		model.setMedicineDescriptor(medicineDescriptor, new Runnable(){

			public void run() {
				
				selectRow(model.getRowCount() == 0 ? -1 : 0);
				
				if(controller.getEditor() != null && controller.getEditor().hasFocus()){
					((Controller)controller).showPopup();
				}
				
			}	
		});
	}
}
