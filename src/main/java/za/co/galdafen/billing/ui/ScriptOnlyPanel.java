/*
 * Builds the editing screen for a bill that carries only a prescription: a header panel, a row of
 * column titles, a script summary line, a medicine table that uses two rows per item, and a totals
 * line. The title row, summary line and totals line all line up with the table's column widths.
 * Table edits go through ScriptItemTableModel.setCellValue, which changes the items of the current
 * ScriptBillItem, recalculates through updateTotals and republishes panel state into the
 * application's interaction node through updateNode. Toggling acute/chronic in the header calls
 * buildScriptItem, which swaps billItem, carries existing items across with copyScriptItem and
 * clears the cached dispensing rule. commitChanges validates the header, the patient script and
 * the bill item, then writes the script and the PatientScript record.
 */
package za.co.galdafen.billing.ui;

import com.jgoodies.validation.ValidationResult;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.plaf.basic.BasicTableUI;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import org.java.plugin.PluginClassLoader;
import org.java.plugin.PluginManager;
import org.java.plugin.registry.Extension;
import org.java.plugin.registry.ExtensionPoint;
import org.java.plugin.registry.PluginRegistry;

import za.co.galdafen.billing.AdditionalBillDetails;
import za.co.galdafen.billing.Bill;
import za.co.galdafen.billing.Diagnosis;
import za.co.galdafen.billing.PatientScript;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.data.Medicine;
import za.co.galdafen.data.MedicineDescriptor;
import za.co.galdafen.dispensing.AcuteScriptBillItem;
import za.co.galdafen.dispensing.ChronicScriptBillItem;
import za.co.galdafen.dispensing.DispensingRule;
import za.co.galdafen.dispensing.Script;
import za.co.galdafen.dispensing.ScriptBillItem;
import za.co.galdafen.dispensing.ScriptItem;
import za.co.galdafen.dispensing.ui.AbbreviationsListDialog;
import za.co.galdafen.dispensing.ui.ExtendedMedicineLookup;
import za.co.galdafen.dispensing.ui.InstructionParser;
import za.co.galdafen.dispensing.ui.MedicineDescriptorLookup;
import za.co.galdafen.dispensing.ui.MedicineDescriptorViewModel;
import za.co.galdafen.dispensing.ui.MedicineValidator;
import za.co.galdafen.dispensing.ui.MedicineViewModel;
import za.co.galdafen.dispensing.ui.PricingRequiredDialog;
import za.co.galdafen.dispensing.ui.ReplaceDrugView;
import za.co.galdafen.dispensing.ui.ReplaceDrugViewModel;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.components.ValueLabel;
import za.co.galdafen.oaf.components.table.DecimalCellEditor;
import za.co.galdafen.oaf.components.table.DecimalCellRenderer;
import za.co.galdafen.oaf.components.table.TextCellEditor;
import za.co.galdafen.oaf.components.table.ValidatingTableModel;
import za.co.galdafen.oaf.components.text.UppercaseDocument;
import za.co.galdafen.oaf.layout.TableMirrorLayout;
import za.co.galdafen.oaf.layout.VerticalLayout;
import za.co.galdafen.oaf.usecase.InteractionNode;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.practice.Doctor;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.practice.User;
import za.co.galdafen.treatment.DiagnosisSearchDialog;
import za.co.galdafen.ui.FieldLabel;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.MesTable;
import za.co.galdafen.ui.Strings;
import za.co.galdafen.ui.TableFocusSetter;
import za.co.galdafen.ui.UppercaseTextCellEditor;
import za.co.galdafen.ui.ValidatingCellEditor;
import za.co.galdafen.utils.SQLUtils;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.galdafen.utils.validation.EntityValidationMessage;
import za.co.galdafen.utils.validation.EntityValidationSupport;
import za.co.galdafen.utils.validation.ValidationUtils;

/**
 * This panel is used for bills for script only.
 * 
 */
final class ScriptOnlyPanel extends AbstractBillDetailPanel {
	
	/**
	 * Built in initialize from the bill, script and patientScript; refreshed by
	 * updateFieldsFromModel and cleared by refreshBill.
	 */
	private ScriptHeaderPanel headerPanel;

	/**
	 * Created lazily by getItemTable. Its constructor and row count read billItem, so
	 * buildScriptItem must have run before the table is first requested.
	 */
	private ScriptItemTableModel tableModel;

	private ScriptTotalLinePanel medTotalPanel;

	/**
	 * Assigned twice: by buildScriptItem and by the ScriptItemCellEditor constructor.
	 * ScriptItemCellEditor.getCellEditor reads this outer field, so later replacements made by
	 * buildScriptItem take effect in the table.
	 */
	private MedicineVariantEditor variantCellEditor;
	
	private RepeatsCellEditor repeatsEditor;
	
	/**
	 * Its lookup's selected descriptor feeds setMedicineName and MedicineVariantEditor. The lookup
	 * is bound to the acute/chronic flag when it is built, so buildScriptItem makes a new editor
	 * each time.
	 */
	private MedicineNameCellEditor nameEditor;

	private JLabel scriptNoLabel;

	private JLabel scriptDiscLabel;

	private JLabel scriptLevyLabel;

	private JLabel scriptMALabel;

	private JLabel scriptDueLabel;

	private JTable itemTable;

	/**
	 * The bill's acute or chronic script item, chosen by isChronic in buildScriptItem. refreshBill
	 * sets it to null only briefly before rebuilding it, and most table and total methods
	 * dereference it without checks.
	 */
	private ScriptBillItem billItem;

	/**
	 * Kept equal to billItem.getScript() by buildScriptItem; handed to the header and written by
	 * commitChanges.
	 */
	private Script script;

	private JPanel scriptPanel;
	
	private ScriptItemCellEditor itemCellEditor;

	/**
	 * Holds patient name, profile number and repeats for the script record; updateModelFromFields
	 * copies its repeats into billItem.
	 */
	private PatientScript patientScript;

	private JPanel southPanel;

	/**
	 * Created hidden in getSouthPanel. validateMedicineChoice adds it to the south panel when a
	 * medicine has warnings and removes it again when none remain.
	 */
	private ValueLabel warningLabel;

	private JPanel medsTitlePanel;
	
	/**
	 * Bound to F3 on the item table in getItemTable.
	 */
	private Action searchAction = new SearchAction();
	
	/**
	 * Model column indexes. The same values serve as TableMirrorLayout column indexes for the
	 * title and script rows and as the column keys in ScriptTotalLinePanel.getTotal.
	 */
	private static final int COLUMN_MED_NAME = 0, COLUMN_PACK_SIZE = 1,
			COLUMN_QTY = 2, COLUMN_PRICE = 3, COLUMN_LEVY = 4,
			COLUMN_DIAGNOSIS = 5, COLUMN_DURATION = 6,
			COLUMN_REPEATS = 7, COLUMN_SUBSTITUTION = 8,
			COLUMN_MED_AID = 9,
			COLUMN_PAT_DUE = 10;

	// These column widths should line up with the titles panel
	private static final int[] colWidths = new int[] { 170, // Name
			81, // Pack size
			35, // Qty
			55, // Price
			45, // Levy
			45, // Diagnosis
			40, // Duration
			40, // Repeats
			55, // Substitution
			55, // Medical Aid
			55,// Patient Due
	};

	/**
	 * Created lazily by getTotalPanel; holds the script totals line.
	 */
	private JPanel totalPanel;

	/**
	 * Cached by getDispensingRule; setType and buildScriptItem clear it because acute and chronic
	 * scripts use different rules.
	 */
	private DispensingRule rule;

	/**
	 * True for a chronic script. Set from the header's "isChronic" event or setType, and read when
	 * lookups are built and when pricing dialogs open.
	 */
	private boolean isChronic;

	/**
	 * The interaction node last fetched by updateNode; setVariant calls updateNode before writing
	 * to it, so it is never null there.
	 */
	private InteractionNode node;
	
	/**
	 * Create a new panel with the specified Bill
	 * 
	 * @param bill the bill to display
	 */
	public ScriptOnlyPanel(Bill bill) {
		// The bill must be assigned before initialize, because building the script item, header
		// and lookups all read it.
		this.bill = bill;
		initialize();
		refresh();

		// Warns only when a doctor is set and their qualifications are null or blank. A null value
		// satisfies the first test and short-circuits, so trim is reached only on a non-null
		// string; for example "  " trims to length 0 and triggers the warning.
		if ((bill.getDoctor() != null && bill.getDoctor()
				.getQualifications() == null)
				|| bill.getDoctor() != null
				&& bill.getDoctor().getQualifications().trim().length() < 1) {
			Application
					.showValidationError("Please enter the doctors Qualifications in Practice Maintenance");
		}

	}

	/** This method initializes this panel */
	private void initialize() {
		// A fresh PatientScript per panel; the header edits it and commitChanges fills the rest
		// before writing.
		patientScript = new PatientScript();
		AdditionalBillDetails billDetails = null;

		// A failure reading additional details is logged and the panel carries on without a
		// patient name.
		try {
			billDetails = bill.getAdditionalDetails();
			if (billDetails != null)
				patientScript.setPatientName(billDetails.getPatientName());

		} catch (IOException e1) {
			LogUtils.logException(e1);
		}

		// Must run before the header and table are built, since both read script and billItem.
		buildScriptItem();
		
		headerPanel = new ScriptHeaderPanel(bill, script, patientScript);
		headerPanel.setDisableMacros();
		add(headerPanel);

		titlePanel = new JPanel();
		titlePanel.setLayout(new VerticalLayout());
		
		// The table is created here first, so the title and script-line panels added next can
		// mirror its columns through TableMirrorLayout.
		JScrollPane tableScroller = new JScrollPane(getItemTable());
		// Any vertical scroll sends the feedback decorator a synthetic "result" change, so it is
		// re-notified each time the visible rows shift.
		tableScroller.getVerticalScrollBar().addAdjustmentListener(
				new AdjustmentListener() {
					@Override
					public void adjustmentValueChanged(AdjustmentEvent e) {
						feedbackDecorator.propertyChange(new PropertyChangeEvent(
								e, "result", null, null));
					}
				});
		// Components are added in order: header, column titles, script summary line, then the
		// table and totals panel.
		add(addTitleColumnHeaders());
		add(getScriptLinePanel());
		titlePanel.add(tableScroller);
		// Any header property change republishes bill, patient and diagnoses into the interaction
		// node.
		headerPanel.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				updateNode();
			}

		});
		headerPanel
				.addScriptTypePropertyChangeListener(new PropertyChangeListener() {
				
					public void propertyChange(PropertyChangeEvent evt) {
						// Only the "isChronic" property rebuilds the script item; the new script
						// is then pushed back to the header before the node is refreshed.
						if (evt.getPropertyName().equals("isChronic")) {
							isChronic = Boolean.TRUE.equals(evt.getNewValue());
							buildScriptItem();
							headerPanel.setScript(script);
							updateNode();
						}
					}
				
				});
		
		JPanel tablePanel = new JPanel();
		tablePanel.setLayout(new BorderLayout(3, 3));
		tablePanel.add(titlePanel, BorderLayout.CENTER);
		
		// This local variable shadows the totalPanel field and holds the south panel, not the
		// totals panel itself.
		JPanel totalPanel = getSouthPanel();
		tablePanel.add(totalPanel, BorderLayout.SOUTH);
		
		add(tablePanel);
	}

	/**
	 * Lazily builds the south area. The warning label is created here but only inserted into the
	 * panel when there is something to show.
	 */
	private JPanel getSouthPanel() {
		if (southPanel == null) {
			southPanel = new JPanel();
			southPanel.setLayout(new BorderLayout(2, 2));
			warningLabel = new ValueLabel();
			warningLabel.setHighlight(2);
			warningLabel.setVisible(false);
			southPanel.add(getTotalPanel(), BorderLayout.CENTER);

		}
		return southPanel;
	}

	/**
	 * This method initializes totalPanel
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getTotalPanel() {
		// Lazily builds the vertical box holding the script totals line. ScriptTotalLinePanel
		// reads itemTable, so this must run after getItemTable.
		if (totalPanel == null) {
			VerticalLayout verticalLayout = new VerticalLayout(2);
			totalPanel = new JPanel(verticalLayout);
			medTotalPanel = new ScriptTotalLinePanel();
			totalPanel.add(medTotalPanel);
		}
		return totalPanel;
	}

	/**
	 * This method initializes itemTable
	 * 
	 * @return javax.swing.JTable
	 */
	private JTable getItemTable() {
		// Lazily builds the medicine table, with its per-class and per-column renderers, single
		// cell editor, column widths and selection-driven medicine validation.
		if (itemTable == null) {
			tableModel = new ScriptItemTableModel();
			itemTable = new MedicineTable(tableModel);
			// No header is shown; medsTitlePanel supplies the column titles above the script line
			// instead.
			itemTable.setTableHeader(null);
			itemTable.setColumnSelectionAllowed(false);
			itemTable.setRowSelectionAllowed(false);
			itemTable.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);

			itemTable.getActionMap().put("search", searchAction);
			// Registered at ancestor-of-focused level, so F3 still reaches the table's search
			// action while a child editor has focus, unless that child binds F3 itself.
			itemTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
					KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0), "search");

			// One ScriptItemCellEditor serves every column class and picks the real editor per row
			// and column in its getCellEditor.
			itemCellEditor = new ScriptItemCellEditor(tableModel);

			itemTable.setCellEditor(itemCellEditor);
			itemTable.setDefaultEditor(String.class, itemCellEditor);
			itemTable.setDefaultEditor(Double.class, itemCellEditor);
			itemTable.setDefaultEditor(Integer.class, itemCellEditor);
			itemTable.setDefaultEditor(Boolean.class, itemCellEditor);
			// Integer values get a " days" suffix (5 shows "5 days"), other numbers use the
			// decimal format, and anything else shows its text or an empty string for null.
			itemTable.setDefaultRenderer(Double.class,
					new DecimalCellRenderer() {

						@Override
						protected void setValue(Object value) {
							if (value instanceof Integer) {
								setText(value.toString() + " days");
							} else if (value instanceof Number) {
								super.setValue(value);
							} else {
								setText(value == null ? "" : value.toString());
							}
						}
					});
			// Integers show as plain digits, other numbers go through the decimal format, and null
			// shows empty.
			itemTable.setDefaultRenderer(Integer.class,
					new DecimalCellRenderer() {

						@Override
						protected void setValue(Object value) {
							if (value instanceof Integer) {
								setText(value.toString());
							} else if (value instanceof Number) {
								super.setValue(value);
							} else {
								setText(value == null ? "" : value.toString());
							}
						}
					});

			// Even rows are medicine lines and stay left-aligned; odd rows carry the instructions
			// label and are right-aligned next to the instruction text.
			itemTable.getColumnModel().getColumn(COLUMN_MED_NAME).setCellRenderer(
					new DefaultTableCellRenderer() {

						@Override
						public Component getTableCellRendererComponent(
								JTable table, Object value, boolean isSelected,
								boolean hasFocus, int row, int column) {

							JLabel tableCellRendererComponent = (JLabel) super
									.getTableCellRendererComponent(table,
											value, isSelected, hasFocus, row,
											column);
							tableCellRendererComponent
									.setHorizontalAlignment((row % 2 == 0 ? SwingConstants.LEFT
											: SwingConstants.RIGHT));
							return tableCellRendererComponent;
						}

					});

			// On even rows this column holds the pack size and gets the decimal pattern; on odd
			// rows it holds free dosage text, so a plain renderer is used.
			itemTable.getColumnModel().getColumn(COLUMN_PACK_SIZE).setCellRenderer(
					new TableCellRenderer() {

						private DecimalCellRenderer packSizeRenderer = new DecimalCellRenderer(
								Strings.getString("DecimalCellRenderer.Pattern"));

						private DefaultTableCellRenderer instructionsRenderer = new DefaultTableCellRenderer();

						public Component getTableCellRendererComponent(
								JTable table, Object value, boolean isSelected,
								boolean hasFocus, int row, int column) {
							TableCellRenderer renderer = row % 2 == 0 ? packSizeRenderer
									: (TableCellRenderer) instructionsRenderer;
							return renderer.getTableCellRendererComponent(
									table, value, isSelected, hasFocus, row,
									column);
						}

					});
			itemTable.getColumnModel().getColumn(COLUMN_QTY).setCellRenderer(
					new DecimalCellRenderer(Strings
							.getString("DecimalCellRenderer.Pattern")));
			// Each model column gets its colWidths entry plus 3; the title and script rows follow
			// these widths through TableMirrorLayout.
			for (int i = 0; i < colWidths.length; i++) {
				setTableColumnProperties(itemTable, i, colWidths[i] + 3);
			}

			// Once a selection settles, the selected row's item is checked by the plugin medicine
			// validators; the model maps the row to an item by halving it.
			itemTable.getSelectionModel().addListSelectionListener(
					new ListSelectionListener() {
						@Override
						public void valueChanged(ListSelectionEvent e) {
							if (!e.getValueIsAdjusting()) {
								tableModel
										.validateMedicineChoice(itemTable
												.getSelectedRow());
							}
						}

					});

			// Registers the table with the inherited validation support under the "script" key.
			initializeValidatingComponent(itemTable, "script", true);

		}
		return itemTable;
	}

	/**
	 * This method initializes scriptLinePanel
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getScriptLinePanel() {
		// Lazily builds the script summary row, one label per table column. Only the discount,
		// levy, medical aid and patient-due labels get text later, from updateTotals; the other
		// labels stay empty and only hold their column positions.
		if (scriptPanel == null) {
			scriptPanel = new JPanel();
			scriptPanel.setLayout(new TableMirrorLayout(scriptPanel, itemTable));

			TableMirrorLayout.Constraint column0Constraint = new TableMirrorLayout.Constraint();
			column0Constraint.columnIndex = COLUMN_MED_NAME;
			column0Constraint.colSpan = 1;

			TableMirrorLayout.Constraint column1Constraint = new TableMirrorLayout.Constraint();
			column1Constraint.columnIndex = COLUMN_PACK_SIZE;
			column1Constraint.colSpan = 1;

			TableMirrorLayout.Constraint column2Constraint = new TableMirrorLayout.Constraint();
			column2Constraint.columnIndex = COLUMN_QTY;
			column2Constraint.colSpan = 1;

			TableMirrorLayout.Constraint column3Constraint = new TableMirrorLayout.Constraint();
			column3Constraint.columnIndex = COLUMN_PRICE;
			column3Constraint.colSpan = 1;

			TableMirrorLayout.Constraint column4Constraint = new TableMirrorLayout.Constraint();
			column4Constraint.columnIndex = COLUMN_LEVY;
			column4Constraint.colSpan = 1;

			TableMirrorLayout.Constraint column5Constraint = new TableMirrorLayout.Constraint();
			column5Constraint.columnIndex = COLUMN_DIAGNOSIS;
			column5Constraint.colSpan = 1;

			TableMirrorLayout.Constraint column6Constraint = new TableMirrorLayout.Constraint();
			column6Constraint.columnIndex = COLUMN_DURATION;
			column6Constraint.colSpan = 1;

			TableMirrorLayout.Constraint column7Constraint = new TableMirrorLayout.Constraint();
			column7Constraint.columnIndex = COLUMN_REPEATS;
			column7Constraint.colSpan = 1;

			TableMirrorLayout.Constraint column8Constraint = new TableMirrorLayout.Constraint();
			column8Constraint.columnIndex = COLUMN_SUBSTITUTION;
			column8Constraint.colSpan = 1;	
			
			TableMirrorLayout.Constraint column9Constraint = new TableMirrorLayout.Constraint();
			column9Constraint.columnIndex = COLUMN_MED_AID;
			column9Constraint.colSpan = 1;

			TableMirrorLayout.Constraint column10Constraint = new TableMirrorLayout.Constraint();
			column10Constraint.columnIndex = COLUMN_PAT_DUE;
			column10Constraint.colSpan = 1;
			
			FieldLabel scriptField = new FieldLabel("Script");
			JLabel scriptDueFld = new JLabel();
			JLabel scriptPriceFld = new JLabel();
			JLabel scriptdprice = new JLabel();
			JLabel scriptQtyFld = new JLabel();
			JLabel scriptDurationFld = new JLabel();

			scriptLevyLabel = new JLabel();
			scriptLevyLabel.setHorizontalAlignment(SwingConstants.RIGHT);
			scriptDiscLabel = new JLabel();
			scriptDiscLabel.setHorizontalAlignment(SwingConstants.RIGHT);
			scriptMALabel = new JLabel();
			scriptMALabel.setHorizontalAlignment(SwingConstants.RIGHT);
			scriptDueLabel = new JLabel();
			scriptDueLabel.setForeground(Color.red);
			scriptDueLabel.setHorizontalAlignment(SwingConstants.RIGHT);
			// Reads billItem's script number, so buildScriptItem must already have run.
			scriptNoLabel = new JLabel(billItem.getScript().getNumber());
			
			scriptPanel.add(scriptField, column0Constraint);
			scriptPanel.add(scriptNoLabel, column1Constraint);
			scriptPanel.add(scriptPriceFld, column2Constraint);
			scriptPanel.add(scriptDiscLabel, column3Constraint);
			scriptPanel.add(scriptLevyLabel, column4Constraint);
			scriptPanel.add(scriptdprice, column5Constraint);
			scriptPanel.add(scriptDurationFld, column6Constraint);
			scriptPanel.add(scriptQtyFld, column7Constraint);
			scriptPanel.add(scriptDueFld, column8Constraint);
			scriptPanel.add(scriptMALabel, column9Constraint);
			scriptPanel.add(scriptDueLabel, column10Constraint);

		}
		return scriptPanel;
	}

	/**
	 * Lazily builds the column titles row, one label per table column placed by TableMirrorLayout,
	 * so titles stay aligned when columns resize.
	 */
	private JPanel addTitleColumnHeaders() {
		if (medsTitlePanel == null) {
			medsTitlePanel = new JPanel();
			medsTitlePanel
					.setLayout(new TableMirrorLayout(medsTitlePanel, itemTable));

			TableMirrorLayout.Constraint column0Constraint = new TableMirrorLayout.Constraint();
			column0Constraint.columnIndex = COLUMN_MED_NAME;
			column0Constraint.colSpan = 1;

			TableMirrorLayout.Constraint column1Constraint = new TableMirrorLayout.Constraint();
			column1Constraint.columnIndex = COLUMN_PACK_SIZE;
			column1Constraint.colSpan = 1;

			TableMirrorLayout.Constraint column2Constraint = new TableMirrorLayout.Constraint();
			column2Constraint.columnIndex = COLUMN_QTY;
			column2Constraint.colSpan = 1;

			TableMirrorLayout.Constraint column3Constraint = new TableMirrorLayout.Constraint();
			column3Constraint.columnIndex = COLUMN_PRICE;
			column3Constraint.colSpan = 1;

			TableMirrorLayout.Constraint column4Constraint = new TableMirrorLayout.Constraint();
			column4Constraint.columnIndex = COLUMN_LEVY;
			column4Constraint.colSpan = 1;

			TableMirrorLayout.Constraint column5Constraint = new TableMirrorLayout.Constraint();
			column5Constraint.columnIndex = COLUMN_DIAGNOSIS;
			column5Constraint.colSpan = 1;

			TableMirrorLayout.Constraint column6Constraint = new TableMirrorLayout.Constraint();
			column6Constraint.columnIndex = COLUMN_DURATION;
			column6Constraint.colSpan = 1;

			TableMirrorLayout.Constraint column7Constraint = new TableMirrorLayout.Constraint();
			column7Constraint.columnIndex = COLUMN_REPEATS;
			column7Constraint.colSpan = 1;			

			TableMirrorLayout.Constraint column8Constraint = new TableMirrorLayout.Constraint();
			column8Constraint.columnIndex = COLUMN_SUBSTITUTION;
			column8Constraint.colSpan = 1;
			
			TableMirrorLayout.Constraint column9Constraint = new TableMirrorLayout.Constraint();
			column9Constraint.columnIndex = COLUMN_MED_AID;
			column9Constraint.colSpan = 1;

			TableMirrorLayout.Constraint column10Constraint = new TableMirrorLayout.Constraint();
			column10Constraint.columnIndex = COLUMN_PAT_DUE;
			column10Constraint.colSpan = 1;

			ValueLabel medicines = new ValueLabel(Strings
					.getString("Medicines"));
			ValueLabel variant = new ValueLabel(Strings.getString("PackSize"));
			ValueLabel qty = new ValueLabel(Strings.getString("Qty"));
			ValueLabel price = new ValueLabel(Strings.getString("Price"));
			ValueLabel levy = new ValueLabel(Strings.getString("Levy"));
			ValueLabel diagnosis = new ValueLabel("Diag");
			ValueLabel dosageDuration = new ValueLabel("Duration");
			ValueLabel repeatNumber = new ValueLabel("Repeats");
			ValueLabel substitution = new ValueLabel("Substitution");
			ValueLabel medAid = new ValueLabel(Strings.getString("MedAid"));
			ValueLabel patDue= new ValueLabel(Strings.getString("PatDue"));
			// The patient-due title uses the same highlight level as the warning label.
			patDue.setHighlight(2);

			medsTitlePanel.add(medicines, column0Constraint);
			medsTitlePanel.add(variant, column1Constraint);
			medsTitlePanel.add(qty, column2Constraint);
			medsTitlePanel.add(price, column3Constraint);
			medsTitlePanel.add(levy, column4Constraint);
			medsTitlePanel.add(diagnosis, column5Constraint);
			medsTitlePanel.add(dosageDuration, column6Constraint);
			medsTitlePanel.add(repeatNumber, column7Constraint);
			medsTitlePanel.add(substitution, column8Constraint);			
			medsTitlePanel.add(medAid, column9Constraint);
			medsTitlePanel.add(patDue, column10Constraint);
		}
		return medsTitlePanel;
	}

	/**
	 * Pulls model state back into the view. The editing row, or row 0 when nothing is being
	 * edited, is halved to find the item; for example editing row 5 gives item 2. Its medicine's
	 * full name is then put back into the name editor.
	 */
	protected void updateFieldsFromModel() {
		headerPanel.refresh();
		updateTotals();
		int editingRow = itemTable.getEditingRow();
		if (editingRow < 0) {
			editingRow = 0;
		}
		// getItemAt falls back to the blank new item when the index is past the last item, so item
		// is not null here.
		ScriptItem item = tableModel.getItemAt(editingRow >> 1);
		if (item != null) {
			Medicine medicine = item.getMedicine();
			if (medicine != null) {
				nameEditor.setCellEditorValue(medicine.getFullName());
			}
		}
		tableModel.refresh();
	}

	/**
	 * The single repeats value from the patient script becomes both the current repeat number and
	 * the maximum repeats of the bill item.
	 */
	public void updateModelFromFields() {
		if (billItem != null) {
			billItem.setRepeatNumber(patientScript.getRepeats());
			billItem.setMaxRepeats(patientScript.getRepeats());
		}
	}

	@Override
	public ValidationResult validateModel() {
		// Validation keys are re-registered first so that messages for items added or removed
		// since the last call can be matched to table cells.
		initializeValidatingTable();
		return billItem == null ? super.validateModel() : billItem
				.validate(false);
	}

	/**
	 * Registers the validation keys of every script item's editable cells
	 * with the item table.
	 */
	private void initializeValidatingTable() {
		// Builds six keys per script item by appending the item's hashCode to a field prefix; the
		// prefixes match those accepted by ScriptItemTableModel.getColumnIndex. With no bill item
		// or no script, nothing is registered.
		if (billItem != null) {
			List<String> keys = new ArrayList<String>();
			Script itemScript = billItem.getScript();
			if (itemScript != null) {
				Enumeration items = itemScript.getItems();
				if (items != null) {
					while (items.hasMoreElements()) {
						ScriptItem item = (ScriptItem) items.nextElement();
						keys.add("billItem.name" + item.hashCode());
						keys.add("billItem.variant" + item.hashCode());
						keys.add("billItem.qty" + item.hashCode());
						keys.add("billItem.duration" + item.hashCode());
						keys.add("billItem.diagnosis" + item.hashCode());
						keys.add("billItem.repeats" + item.hashCode());
					}
				}
				Object[] keyArray = new Object[keys.size()];
				keys.toArray(keyArray);
				initializeValidatingComponent(itemTable, keyArray, false);
			}
		}
	}

	/**
	 * Drops both script items from the bill so that buildScriptItem starts over with a new empty
	 * item. Because billItem is null beforehand, copyScriptItem has nothing to carry over.
	 */
	public void refreshBill() {
		billItem = null;
		bill.setAcuteScriptItem(null);
		bill.setChronicScriptItem(null);
		buildScriptItem();
		headerPanel.setBill(bill);
		headerPanel.clear();
		updateTotals();
		tableModel.refresh();
	}

	// PRIVATE INNER CLASSES

	/**
	 * Each script item occupies two rows: the medicine line and, below it,
	 * its dosage instructions line.
	 */
	private final class ScriptItemTableModel extends ValidatingTableModel {
		/**
		 * Placeholder behind the trailing blank row. getItemAt returns it for any index outside
		 * the script, and setMedicineName adds it to the script once a name is entered, then makes
		 * a new placeholder.
		 */
		private ScriptItem newItem;

		public ScriptItemTableModel() {
			// Reads billItem, so the outer panel must have built its script item before this model
			// is created.
			createNewItem();
		}

		public void refresh() {
			fireTableDataChanged();
		}

		private void createNewItem() {
			newItem = new ScriptItem(billItem.getScript(), null);
		}

		public int getColumnCount() {
			return colWidths.length;
		}

		/**
		 * Two rows per item plus one trailing row for a new entry. For example, 3 items give 7
		 * rows: rows 0 to 5 belong to the items and row 6 is the new item's name row, whose
		 * instructions row is not shown.
		 */
		public int getRowCount() {
			return (billItem.getScript().getItemCount() << 1) + 1;
		}

		/**
		 * The row is halved to find the item, for example row 3 gives item 1. Odd rows show only
		 * the instructions label in column 0 and the dosage text in column 1.
		 */
		public Object getValueAt(int rowIndex, int columnIndex) {
			ScriptItem item = getItemAt(rowIndex >>> 1);
			if (rowIndex % 2 != 0) {
				switch (columnIndex) {
				case 0:
					return Strings.getString("MedicinesPanel.Instructions");
				case 1:
					return item.getDosageInstructions();
				default:
					return null;
				}
			}
			if (columnIndex == COLUMN_MED_NAME) {
				return item.getMedicineFullName();
			}
			// Columns other than the name stay blank until a medicine is chosen; any exception
			// from the item getters is logged and the cell shows blank.
			if (item.getMedicine() != null) {
				try {
					switch (columnIndex) {
					case COLUMN_PACK_SIZE:
						return item.getMedicine().getDispensingPackSize();
					case COLUMN_QTY:
						return item.getQuantity();
					case COLUMN_PRICE:
						return item.getPrice();
					case COLUMN_LEVY:
						return item.getLevy();
					case COLUMN_DIAGNOSIS:
						return item.getDiagnosis() == null ? null : item
								.getDiagnosis().getFullCode();
					case COLUMN_DURATION:
						// A negative duration shows blank, as does a repeat count below 1.
						return item.getDosageDuration() < 0 ? null : Integer
								.valueOf(item.getDosageDuration());
					case COLUMN_REPEATS:
						return item.getRepeats() < 1 ? null
								: Integer.valueOf(item.getRepeats());
					case COLUMN_SUBSTITUTION:
						return item.isSubstitutionAllowed() ? Boolean.TRUE
								: Boolean.FALSE;
					case COLUMN_MED_AID:
						return item.getMedicalAidContribution();
					case COLUMN_PAT_DUE:
						return item.getPatientDue();
					}
				} catch (Exception e) {
					LogUtils.logException(e);
					GaldaFen.getLogger(this).warning(e.getLocalizedMessage());
				}
			}
			return null;
		}

		/**
		 * On instruction rows only column 1 is editable. Pack size opens only after a descriptor
		 * is chosen, and quantity and price only for items already in the script; with 2 items,
		 * row 4 maps to index 2, the placeholder, so both stay locked. Levy, medical aid and
		 * patient-due cells are derived and never editable.
		 */
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			if (rowIndex % 2 != 0) {
				return columnIndex == 1;
			}
			boolean canEdit = false;
			int scriptRowIndex = (rowIndex >> 1);
			ScriptItem item = getItemAt(scriptRowIndex);
			if (item != null) {
				switch (columnIndex) {
				case COLUMN_MED_NAME:
					canEdit = true;
					break;
				case COLUMN_PACK_SIZE:
					canEdit = item.getMedicineDescriptor() != null;
					break;
				case COLUMN_QTY:
					canEdit = scriptRowIndex < billItem.getScript().getItemCount() ? true
							: false;
					break;

				case COLUMN_PRICE:
					canEdit = scriptRowIndex < billItem.getScript().getItemCount() ? true
							: false;
					break;
				case COLUMN_LEVY:
					canEdit = false;
					break;
				case COLUMN_DIAGNOSIS:
					canEdit = true;
					break;
				case COLUMN_DURATION:
					canEdit = true;
					break;
				case COLUMN_REPEATS:
					canEdit = true;
					break;
				case COLUMN_SUBSTITUTION:
					canEdit = true;
					break;
				case COLUMN_MED_AID:
					canEdit = false;
					break;
				case COLUMN_PAT_DUE:
					canEdit = false;
					break;
				}
			}
			return canEdit;
		}

		@Override
		public Class<?> getColumnClass(int columnIndex) {
			switch (columnIndex) {
			case COLUMN_MED_NAME:
			case COLUMN_PACK_SIZE:
				return String.class;
			case COLUMN_DIAGNOSIS:
				return String.class;
			case COLUMN_DURATION:
				return String.class;
			case COLUMN_REPEATS:
				return String.class;
			case COLUMN_SUBSTITUTION:
				return Boolean.class;
			default:
				return Double.class;
			}
		}

		public boolean setCellValue(Object value, int rowIndex, int columnIndex) {
			// Cleared on every edit; only a deletion in setMedicineName sets it again, telling
			// stopCellEditing to restore the name editor's text.
			resetValue = false;
			ScriptItem item = getItemAt(rowIndex >> 1);
			if (rowIndex % 2 != 0) {
				if (columnIndex == 1) {
					return setInstructions((String) value, rowIndex, item);
				}
				return true;
			}
			int scriptIndex = (rowIndex >> 1);
			try {
				switch (columnIndex) {
				case COLUMN_MED_NAME:
					return setMedicineName(value.toString(), scriptIndex, item);
				case COLUMN_PACK_SIZE:
					return setVariant(value.toString(), scriptIndex, item);
				case COLUMN_QTY:
					// After the quantity changes, the current price is passed through setPrice
					// again so the reference-price check runs against the new quantity.
					setQuantity(value, scriptIndex, item);
					return setPrice(item.getPrice(), scriptIndex, item);
				case COLUMN_PRICE:
					// An empty price arrives as null and is passed on as -1.
					return setPrice(value == null ? -1 : ((Double) value)
							.doubleValue(), scriptIndex, item);
				case COLUMN_DIAGNOSIS:
					return setDiagnosis((String) value, item, scriptIndex);
				case COLUMN_DURATION:
					return setDuration((String) value, item, scriptIndex);
				case COLUMN_REPEATS:
					return setRepeats((String) value, item, scriptIndex);
				case COLUMN_SUBSTITUTION:
					item.setSubstitutionAllowed(SQLUtils
							.fieldToBoolean(value));
					return true;
				}
			} catch (Exception e) {
				// Any failure in a setter is shown to the user, and the edit is reported as not
				// applied.
				Application.showException(e);
			}
			return false;
		}

		/**
		 * A blank value clears the diagnosis. A value equal to the current diagnosis code returns
		 * early without a lookup. Otherwise the code must exist and be marked for clinical use, or
		 * an error is shown and the edit is rejected.
		 */
		private boolean setDiagnosis(String value, ScriptItem item,
				int scriptIndex) {
			Diagnosis diagnosis;
			boolean result = true;

			if (value == null || value.length() == 0) {
				item.setDiagnosis(null);
				result = true;
			} else {
				if (item.getDiagnosis() != null
						&& value.equals(item.getDiagnosis().getCode())) {
					return true;
				}

				diagnosis = null;
				try {
					diagnosis = Diagnosis.getDiagnosis(value);
				} catch (CacheException e) {
					Application.showException(e);
					return false;
				}
				if (diagnosis == null || !diagnosis.isClinicalUse()) {
					Application
							.showValidationError("Invalid Diagnosis code entered");
					result = false;
				} else {
					item.setDiagnosis(diagnosis);
				}
			}
			return result;
		}

		/**
		 * Blank or non-numeric text is stored as -1, which getValueAt shows as blank; the edit is
		 * always accepted.
		 */
		private boolean setDuration(String value, ScriptItem item,
				int scriptIndex) {
			int no = -1;
			if (value != null && value.trim().length() > 0) {
				try {
					no = Integer.parseInt(value.toString().trim());
				} catch (NumberFormatException e) {

				}
			}
			item.setDosageDuration(no);
			return true;
		}

		private boolean setRepeats(String value, ScriptItem item,
				int scriptIndex) {
			// Delegates to the repeats editor, which holds the upper limit check.
			return repeatsEditor.setRepeats(item, value);
		}

		/**
		 * The column is ignored; the row is halved to find the item, falling back to the
		 * placeholder.
		 */
		public ScriptItem getScriptItem(int rowIndex, int columnIndex) {
			return getItemAt(rowIndex >>> 1);
		}

		/**
		 * Sets the quantity of the line item in the script.
		 * 
		 * @param value
		 * @param scriptIndex
		 * @param item
		 * @throws CacheException 
		 */
		private void setQuantity(final Object value, final int scriptIndex,
				final ScriptItem item) throws CacheException {

			// A cleared quantity is stored as -1; validateModel then re-registers the table's
			// validation keys and re-runs validation.
			item.setQuantity(value == null ? -1 : ((Double) value)
							.doubleValue());
			validateModel();
		}

		/**
		 * When the practice uses abbreviations, the text is expanded in the patient's language
		 * first. The result is then cut to 150 characters and stored, with blank text replaced by
		 * "AS DIRECTED". setDosageLabel runs only when a medicine is already set.
		 */
		private boolean setInstructions(String value, int rowIndex,
				ScriptItem item) {
			String dosageLabel = value;
			
			if (Practice.getInstance()
					.isUseAbbreviations()){
				dosageLabel = InstructionParser.parseInstructions(value, item, bill.getPatient().getLanguage());
			}
			
			if (dosageLabel != null && dosageLabel.length() > 150) {
				dosageLabel = dosageLabel.substring(0, 150);
			}

			item.setDosageInstructions(ValidationUtils.isBlank(dosageLabel) ? "AS DIRECTED"
					: dosageLabel);

			if (item.getMedicine() != null) {
				setDosageLabel(item);
			}
			return true;
		}

		/**
		 * This method is responsible for setting the name of the medicine
		 * in the given item. 
		 * @param value the name of medicine
		 */
		private boolean setMedicineName(String value, int scriptIndex, ScriptItem item)
				throws CacheException {
			// Plugin validators are loaded on first use. A name equal to the item's current full
			// name is a no-op.
			if (validators == null) {
				loadValidators();
			}

			value = value.trim();

			MedicineDescriptor selected = null;


			if (Utils.equals(item.getMedicineFullName(), value)) {
				// No change
				return true;
			}
			// The variant editor takes the name lookup's current descriptor before the item's
			// medicine is cleared, so a pack size has to be chosen again after any name change.
			variantCellEditor.setMedicineDescriptor(nameEditor
					.getSelectedMedcineDescriptor());
			item.setMedicine(null);
			// An empty name on an existing item removes the item and its two rows. The name now
			// shown in that row is kept as the old value and resetValue is set, so stopCellEditing
			// puts it back into the editor. The edit returns false so the table does not treat it
			// as applied. An empty name on the placeholder only clears its descriptor.
			if (value.length() == 0) {
				// Deletion requested
				int rowIndex = scriptIndex << 1;
				if (item != newItem) {
					billItem.removeScriptItem(item);
					updateTotals();
					fireTableRowsDeleted(rowIndex, rowIndex + 1);
					oldValue = getValueAt(rowIndex, COLUMN_MED_NAME);
					resetValue = true;
					updateNode();
					return false;
				}
				// New item
				item.setMedicineDescriptor((MedicineDescriptor)null);
				variantCellEditor.setMedicineDescriptor(null);
			} else {
				// A non-empty name takes the descriptor chosen in the name lookup. When the
				// placeholder is named, it joins the script and a new blank placeholder takes its
				// place at the end.
				selected = nameEditor.getSelectedMedcineDescriptor();
				item.setMedicineDescriptor(selected);
				variantCellEditor.setMedicineDescriptor(nameEditor
						.getSelectedMedcineDescriptor());
				if (item == newItem) {
					// New item, correct the list as well
					billItem.addScriptItem(item);
					createNewItem();
				}
			}
			return true;
		}

		/**
		 * Finds extensions of the core plugin's "medicineValidator" point and loads each one's
		 * "class" parameter through its declaring plugin's class loader, using a no-argument
		 * constructor. A failing extension is shown and skipped; a failure reading the registry is
		 * logged. The list is created before any lookup, so validators are never reloaded even if
		 * loading fails.
		 */
		private void loadValidators() {
			validators = new ArrayList<MedicineValidator>(2);
			PluginManager pm = GaldaFen.getInstance().getPluginManager();
			try {
				PluginRegistry registry = pm.getRegistry();
				ExtensionPoint ep = registry.getExtensionPoint(
						"za.co.galdafen.plugin.core",
						"medicineValidator");

				for (Iterator<Extension> i = ep.getConnectedExtensions()
						.iterator(); i.hasNext();) {
					MedicineValidator validator = null;

					Extension extension = i.next();
					Extension.Parameter parameter = extension
							.getParameter("class");
					if (parameter != null) {
						PluginClassLoader classLoader = pm
								.getPluginClassLoader(extension
										.getDeclaringPluginDescriptor());
						try {
							Class<?> validatorClass = classLoader
									.loadClass(parameter.valueAsString());
							validator = (MedicineValidator) validatorClass
									.newInstance();
						} catch (Exception e) {
							Application.showException(e);
						}
					}
					if (validator != null) {
						validators.add(validator);
					}
				}
			} catch (Exception e) {
				LogUtils.logException(e);
			}
		}

		/**
		 * The row is halved to find the item. The placeholder is skipped, and so is no selection,
		 * because row -1 maps to index 0 only when items exist; an empty script yields the
		 * placeholder.
		 */
		public void validateMedicineChoice(int selectedRow) {
			ScriptItem item = getItemAt(selectedRow / 2);
			if (item != null && !item.equals(newItem)) {
				validateMedicineChoice(item.getMedicine());
			}
		}

		/**
		 * Collects messages from every validator for the patient and medicine, joins them into one
		 * HTML text, and shows or hides the warning label above the totals. A null medicine gives
		 * an empty result, so any visible warning is removed.
		 */
		private void validateMedicineChoice(Medicine medicine) {
			try {
				List messages;
				EntityValidationSupport support = new EntityValidationSupport(
						this, "medicines");
				if (medicine != null) {
					if (validators == null) {
						loadValidators();
					}
					for (MedicineValidator validator : validators) {
						support.addAll(validator.validateMedicine(bill
								.getPatient(), medicine));
					}
				}

				ValidationResult result = support.getResult();
				if (result.hasMessages()) {
					messages = result.getMessages();

					String text = null;

					Object message;
					for (Iterator i = messages.iterator(); i
							.hasNext();) {
						message = i.next();
						if (message != null) {
							text = formatMessageText(text, message);
						}
					}
					if (text != null) {
						text = text + "</html>";
					}
					warningLabel.setText(text);

					if (!warningLabel.isVisible()) {
						warningLabel.setVisible(true);
						southPanel.add(warningLabel, BorderLayout.NORTH);
						warningLabel.revalidate();
						titlePanel.validate();
					}
				} else if (warningLabel.isVisible()) {
					warningLabel.setVisible(false);
					southPanel.remove(warningLabel);
					southPanel.invalidate();
					warningLabel.revalidate();
				}
			} catch (IOException e) {
				Application.showException(e);
			}
		}

		/**
		 * The first message opens with "<html>", later ones are joined with "<br>", and messages
		 * of other types are ignored; the caller adds the closing tag. For example, two messages A
		 * and B become "<html>A<br>B</html>".
		 */
		private String formatMessageText(String text, Object message) {
			if (message instanceof EntityValidationMessage) {
				if (text == null) {
					text = "<html>"
							+ ((EntityValidationMessage) message).formattedText();
				} else {
					text = text + "<br>"
							+ ((EntityValidationMessage) message).formattedText();
				}
			}
			return text;
		}

		/**
		 * Takes the medicine picked in the variant lookup, or none for blank text; re-picking the
		 * current medicine is a no-op. A new medicine gets the dispensing rule, its exclusion flag
		 * under that rule and its last dosage label. Node, totals and validation are then
		 * refreshed, and the medicine is published as "newMedicine".
		 */
		private boolean setVariant(String value, int scriptIndex, ScriptItem item) {
			Medicine medicine = !ValidationUtils.isBlank(value) ? variantCellEditor
					.getSelectedMedicine()
					: null;
			Medicine oldMedicine = item.getMedicine();
			
			if (oldMedicine != null && oldMedicine.equals(medicine)) {
				return true;
			}

			if (medicine != null) {
				DispensingRule rule = getDispensingRule();
				item.setDispensingRule(rule);
				item.setMedicine(medicine, rule.isMedicineExcluded(medicine));
				billItem.setDispensingRule(item);
				item.setDosageInstructions(medicine.getLastDosageLabel());
				
			} else {
				item.setMedicine(null);
			}
			updateNode();
			updateTotals();
			validateModel();
			node.put("newMedicine", medicine);
			return true;
		}

		/**
		 * Rounds the price and ignores items without a medicine. The price is stored and checked
		 * only when no price is set yet or the rounded value differs. If the rule's reference
		 * price for the quantity is below the entered price, the pricing dialog lets the user pick
		 * another medicine or price. A medicine with a different code replaces the item's
		 * medicine, and the chosen price is then applied and the item recalculated.
		 */
		private boolean setPrice(final double price, final int scriptIndex,
				final ScriptItem item) throws Exception {
			double roundedPrice = Utils.roundDecimalValue(price);
			if (item.getMedicine() == null) {
				return true;
			}
			if (!item.isPriceSet() || item.getPrice() != roundedPrice) {
				DispensingRule rule = getDispensingRule();
				Medicine medicine = item.getMedicine();
				item.setPrice(roundedPrice);
				if (rule.getReferencePrice(medicine, item.getQuantity()) < item
						.getPrice()) {
					PricingRequiredDialog.showPricingRequiredPopup(bill,
							(isChronic ? 1 : 0), 
							item.getMedicine(), item.getPrice(), item
									.getQuantity(), null);
					Medicine newMedicine = PricingRequiredDialog
							.getSelectedMedicine();
					double newPrice = PricingRequiredDialog.getSelectedPrice();
					if (!newMedicine.getCode().equals(
							item.getMedicine().getCode())) {
						ScriptItemTableModel model = (ScriptItemTableModel) itemTable
								.getModel();
						item.setMedicine(newMedicine);
						item.setQuantity(item.getQuantity());
						item
								.setMedicineDescriptor((MedicineDescriptor)null);
						model.fireTableDataChanged();
						if (variantCellEditor != null) {
							variantCellEditor.lookup
									.setMedicine(newMedicine);
						}
						// When nothing is being edited, focus falls back to the last real item's
						// name row. With 7 rows (3 items) that is 7 - 3 = 4; with an even count
						// such as 6 it is 6 - 2 = 4. Column 3, the price, is used when no column
						// is being edited.
						int editingRow = (itemTable.getRowCount() % 2 == 0) ? itemTable
								.getRowCount() - 2
								: itemTable.getRowCount() - 3;
						itemTable.requestFocus();
						SwingUtilities.invokeLater(new TableFocusSetter(
								itemTable,
								itemTable.getEditingRow() < 0 ? editingRow
										: itemTable.getEditingRow(), itemTable
										.getEditingColumn() < 0 ? 3
										: itemTable.getEditingColumn()));
					}
					item.setPrice(newPrice);
					item.recalculate();
					itemTable.requestFocus();

				}
				fireTableRowsUpdated(scriptIndex, scriptIndex);
				updateTotals();
			}
			return true;
		}

		/**
		 * Takes an item index, not a table row. Any index outside the script, negative included,
		 * returns the placeholder, so callers get null only before createNewItem has run.
		 */
		public ScriptItem getItemAt(int rowIndex) {
			ScriptItem item = null;
			if (rowIndex >= 0
					&& rowIndex < billItem.getScript().getItemCount()) {
				item = billItem.getScriptItem(rowIndex);
			} else {
				item = newItem;
			}
			return item;
		}

		/**
		 * Returns the table row of the item's name line, which is twice its index; returns -1 for
		 * null or an object not in the script.
		 */
		public int getIndexOf(Object aValue) {
			if (aValue == null) {
				return -1;
			}
			int rowIndex = 0;
			for (int i = 0; i < billItem.getScript().getItemCount(); i++) {
				if (aValue.equals(billItem.getScript().getItem(i))) {
					return rowIndex;
				}
				rowIndex += 2;
			}
			return -1;

		}

		/**
		 * Maps the field prefixes used in validation keys to model columns; unknown prefixes give
		 * -1.
		 */
		public int getColumnIndex(String prefix) {
			if (prefix.equals("name")) {
				return 0;
			}
			if (prefix.equals("variant")) {
				return 1;
			}
			if (prefix.equals("qty")) {
				return 2;
			}
			if (prefix.equals("price")) {
				return 3;
			}
			if (prefix.equals("duration")) {
				return 6;
			}
			if (prefix.equals("diagnosis")) {
				return 5;
			}
			if (prefix.equals("repeats")) {
				return 7;
			}
			return -1;
		}

		/**
		 * Null until the first loadValidators call, which both setMedicineName and
		 * validateMedicineChoice check for.
		 */
		private ArrayList<MedicineValidator> validators;

	}

	/**
	 * Single table editor that hands each cell to a specialised editor. Its constructor also
	 * creates the name, variant, dosage and repeats editors held in the outer panel's fields.
	 */
	private final class ScriptItemCellEditor extends ValidatingCellEditor {

		private DecimalCellEditor qtyEditor = new DecimalCellEditor(9999.99, 0);

		private UppercaseTextCellEditor dosageEditor;

		private DefaultCellEditor checkBoxEditor;

		/**
		 * When editing starts, the attached diagnosis lookup is primed with the cell's current
		 * text. The field is protected so DiagnosesSearchAction can write a chosen code into it.
		 */
		protected TextCellEditor diagEditor = new UppercaseTextCellEditor() {

			public Component getTableCellEditorComponent(JTable t, Object v,
					boolean s, int r, int c) {
				Component component = super.getTableCellEditorComponent(t, v, s,
						r, c);
				String value = v == null ? "" : v.toString();
				diagLookup.find(value);
				return component;
			}
		};

		private ScriptOnlyDiagnosisLookup diagLookup;

		public ScriptItemCellEditor(ValidatingTableModel aTableModel) {
			super(aTableModel);
			nameEditor = new MedicineNameCellEditor();
			variantCellEditor = new MedicineVariantEditor();
			dosageEditor = new DosageCellEditor();
			repeatsEditor = new RepeatsCellEditor();

			diagEditor.setDocument(new UppercaseDocument(8));
			// Attaches the lookup to the header panel and the diagnosis text field.
			diagLookup = ScriptOnlyDiagnosisLookup.attach(headerPanel, diagEditor
					.getEditor(), 0, 0, 300, 200);

			// The checkbox ignores any requested alignment and always centres itself in the
			// substitution cell.
			checkBoxEditor = new DefaultCellEditor(new JCheckBox() {
				@Override
				public void setHorizontalAlignment(int alignment) {
					super.setHorizontalAlignment(SwingConstants.CENTER);
				}
			});
		}

		protected javax.swing.table.TableCellEditor getCellEditor(int row,
				int column) {
			// Every instruction row uses the dosage editor; only column 1 is editable there.
			if ((row % 2 != 0)) {
				return dosageEditor;
			}
			switch (column) {
			case COLUMN_MED_NAME:
				return nameEditor;
			case COLUMN_PACK_SIZE:
				return variantCellEditor;
			case COLUMN_QTY:
				return qtyEditor;
			case COLUMN_PRICE:
				return decimalCellEditor;
			case COLUMN_DIAGNOSIS:
				return diagEditor;
			case COLUMN_DURATION:
				return textCellEditor;
			case COLUMN_REPEATS:
				return repeatsEditor;
			case COLUMN_SUBSTITUTION:
				return checkBoxEditor;
			}
			// Duration and any unlisted column use the inherited plain text editor.
			return textCellEditor;
		}

		/**
		 * After committing, a deletion flagged by the model puts the name of the row's new
		 * occupant back into the name editor, so the removed name does not reappear on the next
		 * edit.
		 */
		public boolean stopCellEditing() {
			boolean stopped = super.stopCellEditing();
			if (table != null) {
				int modelColumn = table.getEditingColumn();

				modelColumn = table.convertColumnIndexToModel(modelColumn);

				if (tableModel.resetValue()) {
					switch (modelColumn) {
					case COLUMN_MED_NAME:
						nameEditor.setCellEditorValue(tableModel.getOldValue());
						break;
					default:
						break;
					}
				}

			}
			return stopped;
		}
	}

	/**
	 * Medicine name editor with a descriptor lookup, plus an F3 search dialog bound directly on
	 * the text field.
	 */
	private class MedicineNameCellEditor extends UppercaseTextCellEditor {

		private MedicineDescriptorLookup lookup;

		public MedicineNameCellEditor() {
			editor.putClientProperty("infotext", "medicineNameInfoText");
			AbstractAction action = new AbstractAction() {

				public void actionPerformed(ActionEvent e) {
					MedicineSearchDialog dialog = new MedicineSearchDialog();
					dialog.setLocationRelativeTo(GaldaFen.getMainFrame());
					dialog.setVisible(true);

					// The chosen medicine's full name is typed into the field, and the first
					// descriptor with that name becomes the lookup's selection, so setMedicineName
					// picks it up. Lookup errors are logged and leave the text in place.
					if (dialog.getSelection() != null) {
						Medicine medicine = dialog.getSelection();
						editor.setText(medicine.getFullName());
						try {
							MedicineDescriptor[] descriptors = MedicineDescriptor
									.findByName(medicine.getFullName());
							if (ValidationUtils.isNotBlank(descriptors)) {
								MedicineDescriptor descriptor = descriptors[0];
								lookup.getViewModel()
										.setSelectedMedicineDescriptor(
												new MedicineDescriptorViewModel(
														descriptor));
							}
						} catch (Exception e1) {
							LogUtils.logException(e1);
						}
					}
				}

			};
			editor.getActionMap().put("search", action);
			editor.getInputMap().put(KeyStroke.getKeyStroke("F3"), "search");
			// The lookup is told 1 for chronic and 0 for acute at build time, which is why
			// buildScriptItem replaces this editor when the type changes.
			lookup = MedicineDescriptorLookup.create(editor, 0, bill,
					(isChronic ? 1 : 0));
			lookup.setAllowOverideSelection();
		}



		public MedicineDescriptor getSelectedMedcineDescriptor() {
			return lookup.getSelectedMedcineDescriptor();
		}

	}

	/**
	 * Pack-size editor backed by a medicine lookup filtered by the descriptor chosen in the name
	 * editor.
	 */
	private class MedicineVariantEditor extends UppercaseTextCellEditor {

		private ExtendedMedicineLookup lookup;

		public MedicineVariantEditor() {
			// The lookup popup is wider for users with stock control.
			int width = User.getCurrentUser().isStockControl() ? 405 : 345;
			lookup = ExtendedMedicineLookup.attachAcuteMedicineLookup(
					editor, 0, 0, width, 145);
			lookup.setBill(bill);
		}

		public void setMedicineDescriptor(MedicineDescriptor descriptor) {
			lookup.setMedicineDescriptor(descriptor);
		}

		public Medicine getSelectedMedicine() {
			return lookup.getSelectedMedicine();
		}

		/**
		 * Each time editing starts, the lookup's descriptor is refreshed from the name editor. The
		 * item's current medicine is preselected only when the cell already shows a value.
		 */
		public Component getTableCellEditorComponent(JTable table,
				Object value, boolean isSelected, int row, int column) {
			ScriptItem item = tableModel.getItemAt(row >> 1);
			Medicine medicine = item.getMedicine();
			lookup.setMedicineDescriptor(nameEditor
					.getSelectedMedcineDescriptor());
			if (value != null) {
				lookup.setMedicine(medicine);
			}
			return super.getTableCellEditorComponent(table, value, isSelected,
					row, column);
		}

	}

	/**
	 * Dosage instruction editor; F1 opens the abbreviations list in the patient's language.
	 */
	private class DosageCellEditor extends UppercaseTextCellEditor {
		public DosageCellEditor() {
			editor.putClientProperty("infotext", "DosageInfoText");
			AbstractAction action = new AbstractAction() {

				public void actionPerformed(ActionEvent e) {

					AbbreviationsListDialog abbreviationsDialog = new AbbreviationsListDialog(
							GaldaFen.getMainFrame(), bill.getPatient()
									.getLanguage());
					abbreviationsDialog.setVisible(true);
				}

			};
			editor.getActionMap().put("help", action);
			editor.getInputMap().put(KeyStroke.getKeyStroke("F1"), "help");
		}
	}

	private class RepeatsCellEditor extends UppercaseTextCellEditor {
		public RepeatsCellEditor() {
			editor.putClientProperty("infotext", "RepeatsInfoText");
		}

		/**
		 * Blank or non-numeric text becomes -1. Any value below 7 is stored, so "3" gives 3 and
		 * negatives also pass. 7 or more shows an error and rejects the edit, for example "8".
		 */
		public boolean setRepeats(ScriptItem item, String value) {
			int no = -1;
			if (value != null && value.trim().length() > 0) {
				try {
					no = Integer.parseInt(value.toString().trim());
				} catch (NumberFormatException e) {

				}
			}
			if (no < 7) {
				item.setRepeats(no);
				return true;
			}
			Application
					.showValidationError("There is a <b>maximum</b> of <b>6</b> repeats");
			return false;
		}
	}

	/**
	 * Table whose instruction rows stretch column 1 across columns 1 to 9, so dosage text gets the
	 * full width up to the patient-due column.
	 */
	private static class MedicineTable extends MesTable {
		private static final int LAST_SPAN_COLUMN = 9;

		public MedicineTable(TableModel model) {
			super(model);
			setUI(new MedicineTableUI());
		}

		public java.awt.Rectangle getCellRect(int row, int column,
				boolean includeSpacing) {

			// Rows out of range, medicine rows, and columns 0 and 10 keep their normal rectangles.
			Rectangle rect = super.getCellRect(row, column, includeSpacing);
			if ((row < 0) || (row>getRowCount()) || row % 2==0 || column < 1
					|| column > LAST_SPAN_COLUMN) {
				return rect;
			}

			// On an instruction row, column 1 grows by the widths of columns 2 to 9, while those
			// columns collapse to zero width at the table's right edge, so they are neither
			// painted nor hit.
			if (column == 1) {
				TableColumnModel cm = getColumnModel();
				for (int i = 2; i <= LAST_SPAN_COLUMN; i++) {
					rect.width += cm.getColumn(i).getWidth();
				}
			} else {
				rect.x = getWidth();
				rect.width = 0;
			}
			return rect;
		}

		/**
		 * This method was added so that all event handlers behave in the same
		 * way when clicking in the variant column.
		 */
		public int columnAtPoint(java.awt.Point aPoint) {
			// Clicks over columns 2 to 9 on an instruction row count as column 1, matching the
			// widened rectangle from getCellRect.
			int col = super.columnAtPoint(aPoint);
			
			if (col > 1 && col <= LAST_SPAN_COLUMN && rowAtPoint(aPoint) % 2 != 0) {
				col = 1;
			}
			return col;
		};
	}

	/**
	 * Table UI that paints cells and grid from MedicineTable.getCellRect, so spanned instruction
	 * cells draw as one cell.
	 */
	private static class MedicineTableUI extends BasicTableUI {

		public void paint(Graphics g, JComponent c) {
			if (table.getRowCount() <= 0 || table.getColumnCount() <= 0) {
				return; // If there's no cells, return immediately.
			}

			// The clip's top-left and bottom-right corners are turned into a row and column range,
			// and -1 (past the last row or column) is clamped to the end.
			Rectangle clip = g.getClipBounds();
			Point lOrigin = clip.getLocation();
			Point rOrigin = new Point(clip.x + clip.width - 1, clip.y
					+ clip.height - 1);

			int firstRow = Math.max(table.rowAtPoint(lOrigin), 0);
			int lastRow = table.rowAtPoint(rOrigin);

			// -1 means the clip extends below the last row
			if (lastRow == -1) {
				lastRow = table.getRowCount() - 1;
			}

			int firstColumn = Math.max(table.columnAtPoint(lOrigin), 0);
			int lastColumn = table.columnAtPoint(rOrigin);
			if (lastColumn == -1) {
				lastColumn = table.getColumnCount() - 1;
			}

			// Paint the grid.
			paintGrid(g, firstRow, lastRow, firstColumn, lastColumn);

			// Paint the cells.
			paintCells(g, firstRow, lastRow, firstColumn, lastColumn);
		}

		/**
		 * Paints every cell in range at its possibly spanned or zero-width rectangle, minus the
		 * column margin, then empties the renderer pane.
		 */
		private void paintCells(Graphics g, int rMin, int rMax, int cMin,
				int cMax) {
			TableColumnModel cm = table.getColumnModel();
			int columnMargin = cm.getColumnMargin();
			Rectangle cellRect;

			for (int row = rMin; row <= rMax; row++) {
				Rectangle spanCell = table.getCellRect(row, cMin, false);
				for (int column = cMin; column <= cMax; column++) {
					cellRect = table.getCellRect(row, column, false);
					cellRect.width -= columnMargin;
					paintCell(g, cellRect, row, column);
				}
			}
			rendererPane.removeAll();
		}

		private void paintCell(Graphics g, Rectangle cellRect, int row,
				int column) {
			// The cell being edited is not painted; its editor component is only moved onto the
			// cell's rectangle.
			if (table.isEditing() && table.getEditingRow() == row
					&& table.getEditingColumn() == column) {
				Component component = table.getEditorComponent();
				component.setBounds(cellRect);
				component.validate();
			} else {
				TableCellRenderer renderer = table.getCellRenderer(row, column);
				Component component = table.prepareRenderer(renderer, row,
						column);
				rendererPane.paintComponent(g, component, table, cellRect.x,
						cellRect.y, cellRect.width, cellRect.height, true);
			}
		}

		/**
		 * Draws a horizontal line under each row. Each vertical line sits at the right edge of a
		 * cell's rectangle; on instruction rows columns 2 to 9 add zero width and redraw the same
		 * line, so no dividers appear inside the span.
		 */
		private void paintGrid(Graphics g, int rMin, int rMax, int cMin, int cMax) {
			g.setColor(table.getGridColor());

			Rectangle minCell = table.getCellRect(rMin, cMin, true);
			Rectangle maxCell = table.getCellRect(rMax, cMax, true);
			Rectangle damagedArea = minCell.union(maxCell);

			int x2 = damagedArea.x + damagedArea.width;
			int y2 = damagedArea.y;
			for (int row = rMin; row <= rMax; row++) {
				y2 += table.getRowHeight(row);
				g.drawLine(damagedArea.x, y2 - 1, x2 - 1, y2 - 1);

			}

			int y1 = damagedArea.y;
			for (int row = rMin; row <= rMax; row++) {
				int x1 = damagedArea.x - 1;
				int h = table.getRowHeight(row);

				for (int column = cMin; column <= cMax; column++) {
					int w = table.getCellRect(row, column, true).width;
					x1 += w;
					g.drawLine(x1, y1, x1, y1 + h);
				}
				y1 += h;
			}

		}

	}

	/**
	 * The totals line of the script, aligned with the item table columns.
	 */
	private final class ScriptTotalLinePanel extends BillTotalLinePanel {

		/**
		 * Reads itemTable, so the table must exist before this panel is created.
		 */
		public ScriptTotalLinePanel() {
			super(Strings.getString("ScriptTotals"), itemTable);
			setHighlight(0);
		}

		/*
		 * @param title
		 * 
		 * @param table - the table to lookup for
		 * 
		 * @param do we want to highlighted columns always
		 */
		public ScriptTotalLinePanel(String title, JTable table,
				boolean flag) {
			// Sets up its columns from the given table, highlighting every total column when the
			// flag is true.
			super(title, table);
			setCols(table, flag);
		}

		protected void setCols(JTable table, boolean highlightColumns) {
			// The first total spans columns 0 and 1; the rest span one column each. The loop stops
			// at the table's column count, and the last total added gets highlight 2. With 11
			// columns i ends at 10, so total 9, the patient-due column, is highlighted.
			int[] columns = { 0, 2, 3, 4, 5, 6, 7, 8, 9, 10 };
			int[] spans = { 2, 1, 1, 1, 1, 1, 1, 1, 1, 1 };
			int i = 0;
			for (; i < columns.length
					&& columns[i] < table.getColumnCount(); i++) {
				addTotal(columns[i], spans[i]);
				if (highlightColumns) {
					setColumnHighlight(i, 1);
				}
			}
			setColumnHighlight(i - 1, 2);
		}

		/**
		 * Only price, medical aid and patient due come from the bill item; the other listed
		 * columns return NaN, and unlisted ones return 0.
		 */
		protected double getTotal(int column) {
			double ret = 0;
			switch (column) {
			case COLUMN_MED_NAME:
				ret= Double.NaN;
				break;
			case COLUMN_PACK_SIZE:
				ret= Double.NaN;
				break;
			case COLUMN_QTY:
				ret = Double.NaN;
				break;
			case COLUMN_PRICE:
				ret= billItem.getPrice();
				break;
			case COLUMN_LEVY:
				ret= Double.NaN;
				break;
			case COLUMN_DIAGNOSIS:
				ret= Double.NaN;
				break;
			case COLUMN_DURATION:
				ret= Double.NaN;
				break;
			case COLUMN_REPEATS:
				ret= Double.NaN;
				break;
			case COLUMN_SUBSTITUTION:
				ret= Double.NaN;
				break;
			case COLUMN_MED_AID:
				ret= billItem.getMedicalAidContribution();
				break;
			case COLUMN_PAT_DUE:
				ret= billItem.getPatientDue();
				break;
			default:
				ret= 0;
			break;
			}
			return ret;
		}


		protected void calcTotals() {
		}

	}


	private final class SearchAction extends AbstractAction {
		/**
		 * F3 opens the diagnosis search when column 5 is selected and the replace-drug dialog
		 * otherwise; the node is refreshed first in both cases.
		 */
		public void actionPerformed(ActionEvent evt) {
			updateNode();
			if (itemTable!=null && itemTable.getSelectedColumn()==5){
				AbstractAction searchActionDiag= new DiagnosesSearchAction();
				searchActionDiag.actionPerformed(evt);
			} else {
				AbstractAction searchAction2 = new ReplaceDrugAction();
				searchAction2.actionPerformed(evt);
		}
	}
	}

	private final class DiagnosesSearchAction extends AbstractAction {

		/**
		 * A chosen diagnosis code is written into the diagnosis editor only while the table has a
		 * cell editor. The cast relies on the table's editor being the ScriptItemCellEditor set in
		 * getItemTable.
		 */
		public void actionPerformed(ActionEvent e) {
			DiagnosisSearchDialog dialog = new DiagnosisSearchDialog(
					Application.getInstance().getApplicationFrame());
			dialog.setVisible(true);
			Diagnosis diagnosis = dialog.getSelection();
			if (diagnosis != null) {
				TableCellEditor editor = itemTable.getCellEditor();
				if (editor != null) {
					((ScriptItemCellEditor) editor).diagEditor.setCellEditorValue(diagnosis.getCode());
				}
			}

		}

	}

	/**
	 * Recalculates the bill item, then fills the script-line labels. Discount shows negated.
	 * Medical aid and patient due show only the script-level share left after item amounts, for
	 * example 100 aid minus 80 in item contributions shows 20. The bill is then recalculated and
	 * the totals line refreshed; errors are shown.
	 */
	private final void updateTotals() {
		try {
			billItem.recalculate();
			scriptDiscLabel.setText(Utils.doubleToDecimalString(-billItem
					.getDiscount()));
			scriptLevyLabel
					.setText(Utils.doubleToDecimalString(billItem.getLevy()));
			scriptMALabel.setText(Utils.doubleToDecimalString(billItem
					.getMedicalAidContribution()
					- billItem.getItemContributions()));
			scriptDueLabel.setText(Utils
					.doubleToDecimalString(billItem.getPatientDue()
							- billItem.getItemsPatientDue()));
			bill.recalculate();
			medTotalPanel.refresh();
		} catch (Exception e) {
			Application.showException(e);
		}
	}

	private final class ReplaceDrugAction extends AbstractAction {

		public void actionPerformed(ActionEvent e) {
			// The node is refreshed before the replacement dialog opens.
			updateNode();
			replaceScriptItem();

		}

	}

	/**
	 * Returns the dispensing rule of the bill's medical aid option for the
	 * current script type (acute/chronic), caching it once looked up.
	 */
	private DispensingRule getDispensingRule() {
		// The cache must be cleared whenever isChronic changes; setType and buildScriptItem do
		// this.
		if (rule != null)
			return rule;
		if (isChronic) {
			rule = bill.getMedicalAidOption().getChronicDispensingRule();
		} else {
			rule = bill.getMedicalAidOption().getAcuteDispensingRule();
		}
		return rule;
	}

	public boolean commitChanges() {
		// Repeats are copied into the bill item first so that its validation sees them.
		updateModelFromFields();

		EntityValidationSupport support = new EntityValidationSupport(this,
				"scriptOnly");
		support.addAll(headerPanel.validateModel());
		support.addAll(patientScript.validate());
		support.addAll(validateModel());
		
		ValidationResult result = support.getResult();

		// Errors abort the commit; warnings alone go ahead only if the user confirms.
		if (result.hasErrors() || result.hasWarnings()) {
			Application.showValidationMessages(result);
			if (result.hasErrors()) {
				return false;
			}
			if (Application.showConfirmation(
					"Accept these warnings  ?", "Warnings") != JOptionPane.YES_OPTION) {
				return false;
			}
		}

		try {
			// The script is written with dispensing turned off before the patient script record is
			// filled from the bill, script number and doctor. An IOException during either write
			// is logged and reported as failure.
			script.setDispense(false);
			script.write(CacheManager.getConnection());

			patientScript.setPatientId(bill.getPatient().getNumber());
			patientScript.setScriptNo(script.getNumber());
			patientScript.setScriptDate(new Date());
			patientScript.setDiagnosis(bill.getPrimaryDiagnosis());
			patientScript.setDoctor(getDoctor());
			patientScript.setMarkAsDeleted(false);
			patientScript.write(CacheManager.getConnection());

			return true;
		} catch (IOException e) {
			LogUtils.logException(e);
			return false;
		}
	}

	public PatientScript getPatientScript() {
		return patientScript;
	}

	/**
	 * Reads the doctor from the header's bill, which may differ from this panel's bill after
	 * setBill.
	 */
	public Doctor getDoctor() {
		return headerPanel.getBill().getDoctor();
	}

	public ScriptBillItem getBillItem() {
		return billItem;
	}

	public void setPatientName(String name) {
		patientScript.setPatientName(name);
	}

	public void setProfileNo(String profileNo) {
		patientScript.setProfileNo(profileNo);
	}

	/**
	 * Activate this panel after having been shown.
	 */
	void activate() {
		// With several doctors and none chosen, focus goes to the header; otherwise the first
		// table cell gets focus on a later event-queue turn.
		if (Practice.getInstance().getDoctors().length > 1 && bill != null
				&& bill.getDoctor() == null) {
			headerPanel.activate();
		} else {
			SwingUtilities.invokeLater(new TableFocusSetter(itemTable, 0, 0));
		}
		updateNode();
	}

	/**
	 * Provide the interaction state information for this panel.
	 */
	void updateNode() {
		node = Application.getInstance().getCurrentNode();
		node.put("bill", bill);
		node.put("medicine", getSelectedMedicine());
		node.put("patient", bill != null ? bill.getPatient() : null);
		node.put("option", bill != null ? bill.getMedicalAidOption() : null);
		node.put("script", script);

		// The primary diagnosis comes first, then each non-null secondary one; the same diagnoses
		// are published both as an array and as a list.
		List<Diagnosis> diagnoses = new ArrayList<Diagnosis>(4);

		if (bill.getPrimaryDiagnosis() != null) {
			diagnoses.add(bill.getPrimaryDiagnosis());
		}
		for (Diagnosis diagnosis : bill.getSecondaryDiagnoses()) {
			if (diagnosis != null) {
				diagnoses.add(diagnosis);
			}
		}

		node.put("diagnoses", diagnoses.toArray(new Diagnosis[diagnoses.size()]));
		node.put("diagnosesList", diagnoses);
		node.put("showAllergies", Boolean.TRUE);

	}

	Medicine getSelectedMedicine() {
		// The selected row is halved to find the item; the placeholder row yields its medicine,
		// which is null until one is chosen.
		if (itemTable.getSelectedRow() < 0) {
			return null;
		}
		return tableModel.getItemAt(itemTable.getSelectedRow() / 2)
				.getMedicine();
	}

	/**
	 * Replaces the selected item's medicine through the replace-drug dialog, but only when it has
	 * a medicine and a column past the name is selected. If the dialog returns no selection, the
	 * current medicine is applied again. The quantity is kept and the descriptor cleared.
	 */
	private void replaceScriptItem() {
		ScriptItemTableModel model = ((ScriptItemTableModel) itemTable.getModel());
		ScriptItem item = model.getScriptItem(itemTable.getSelectedRow(),
				itemTable.getSelectedColumn());
		Medicine medicine = item.getMedicine();
		Double qty = item.getQuantity();
		if (medicine != null && itemTable.getSelectedColumn() > 0) {

			ReplaceDrugView replaceView = new ReplaceDrugView(Application
					.getInstance().getApplicationFrame());

			MedicineViewModel oldModel = new MedicineViewModel(medicine);

			ReplaceDrugViewModel viewModel = new ReplaceDrugViewModel();
			viewModel.setOriginalMedicine(oldModel);
			replaceView.setViewModel(viewModel);

			replaceView.setVisible(true);

			MedicineViewModel newMedicineView = replaceView.getViewModel()
					.getSelectedMedicine();
			Medicine newMedicine = medicine;
			if (newMedicineView != null) {
				newMedicine = newMedicineView.getMedicine();
			}
			if (newMedicine != null) {
				item.setMedicine(newMedicine);
				item.setQuantity(qty);

				item
						.setMedicineDescriptor((MedicineDescriptor)null);
				model.fireTableDataChanged();
				if (variantCellEditor != null) {
					variantCellEditor.lookup.setMedicine(newMedicine);
				}
				int editingRow = (itemTable.getRowCount() % 2 == 0) ? itemTable
						.getRowCount() - 2
						: itemTable.getRowCount() - 3;
				itemTable.requestFocus();
				// While editing the diagnosis column with an odd row count, focus moves to column
				// 1 of the next row (the instructions row); otherwise it moves one column right.
				// When nothing is being edited, focus goes to the last item's name row at column
				// 3.
				if (itemTable.getEditingColumn() == 5 && itemTable.getRowCount()%2 != 0 ){
					SwingUtilities.invokeLater(new TableFocusSetter(
							itemTable,
							itemTable.getEditingRow() < 0 ? editingRow
									: itemTable.getEditingRow()+1, itemTable
									.getEditingColumn() < 0 ? 3
									: 1));
				} else {
				SwingUtilities.invokeLater(new TableFocusSetter(itemTable,
						itemTable.getEditingRow() < 0 ? editingRow : itemTable
								.getEditingRow(), itemTable.getEditingColumn() < 0 ? 3
								: itemTable.getEditingColumn() + 1));
				}
			}
		}
		// Totals and node are refreshed even when nothing was replaced.
		updateTotals();
		updateNode();
	}

	public Patient getPatient() {
		return bill.getPatient();
	}

	public void setType(int type) {
		// Only 1 selects chronic; the cached rule is cleared, but billItem is not rebuilt here.
		isChronic = type == 1;
		rule = null;
	}

	public boolean isChronic() {
		return isChronic;
	}

	/**
	 * Reuses the bill's existing item of the chosen type, or creates one with a new script, and
	 * detaches the other type from the bill. Items from the previous bill item are copied over.
	 * New name and variant editors are built because their lookups are bound to the bill and to
	 * the chronic flag.
	 */
	protected void buildScriptItem() {
		ScriptBillItem oldBillItem = this.billItem;
		rule = null;
		if (isChronic) {
			billItem = bill.getChronicScriptItem();
			if (billItem == null) {
				billItem = new ChronicScriptBillItem(bill);
				bill.setChronicScriptItem((ChronicScriptBillItem) billItem);
			}
			if (billItem.getScript() == null) {
				billItem.setScript(Script
						.createChronicScript());
			}
			bill.setAcuteScriptItem(null);
		} else {
			billItem = bill.getAcuteScriptItem();
			if (billItem == null) {
				billItem = new AcuteScriptBillItem(bill);
				bill.setAcuteScriptItem((AcuteScriptBillItem) billItem);
			}
			if (billItem.getScript() == null) {
				billItem.setScript(Script
						.createAcuteScript());
			}
			bill.setChronicScriptItem(null);
		}
		copyScriptItem(billItem, oldBillItem);
		nameEditor = new MedicineNameCellEditor();
		variantCellEditor = new MedicineVariantEditor();
		
		
		script = billItem.getScript();
		
	}

	/**
	 * This will copy a script from one setting to another, for instance from
	 * chronic to acute or the other way round.
	 * 
	 * @param toItem
	 *            the bill item to copy to
	 * @param fromItem
	 *            the bill item to copy from.
	 */
	private static void copyScriptItem(ScriptBillItem toItem,
			ScriptBillItem fromItem) {
		Script toScript = toItem.getScript();
		// A null source, as on the first build, copies nothing. Otherwise the authorisation code
		// goes to both the script and the item's authorisation number, and the items are appended
		// after any already in the target script.
		if (fromItem != null) {
			Script fromScript = fromItem.getScript();
			toScript.setAuthorisationCode(fromScript.getAuthorisationCode());
			toItem.setAuthorisationNumber(fromScript.getAuthorisationCode());
			for (int i = 0; i < fromScript.getItemCount(); i++) {
				toScript.addItem(fromScript.getItem(i));
			}
		}

	}
	
}
