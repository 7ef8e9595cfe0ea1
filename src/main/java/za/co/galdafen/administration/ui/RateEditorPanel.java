/*
 * Swing panel for editing one charge rate: its code and description, an optional parent rate with
 * rooms, hospital and day-clinic markups, a proclist, and a table of the rate's values. Fields are
 * built lazily by getters, and each field's focus or item listener writes straight into the shared
 * chargeRate and then calls tableModel.refresh, so the model changes as the user leaves each field
 * and updateModelFromFields stays empty. setChargeRate swaps in a rate and refills both combo
 * models, while updateFieldsFromModel copies the rate back into the fields and decides which ones
 * are editable. update copies a source rate's unit values into the edited rate, scaled by
 * percentage markups, and validateModel checks the code, the proclist and conflicts.
 */
package za.co.galdafen.administration.ui;

import com.jgoodies.validation.ValidationResult;

import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;

import za.co.galdafen.billing.ChargeRate;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.medicalaids.PlaceOfService;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.components.GenericComboModel;
import za.co.galdafen.oaf.components.TitleBar;
import za.co.galdafen.oaf.components.ValidatingPanel;
import za.co.galdafen.oaf.components.table.DecimalCellRenderer;
import za.co.galdafen.oaf.components.text.DecimalDocument;
import za.co.galdafen.oaf.components.text.RegexUppercaseDocument;
import za.co.galdafen.oaf.components.text.UppercaseDocument;
import za.co.galdafen.oaf.layout.VerticalLayout;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.NoBeepDecimalEditor;
import za.co.galdafen.utils.SQLUtils;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.validation.EntityValidationSupport;

public class RateEditorPanel extends ValidatingPanel {

	private JRadioButton practiceOnlyRadio;
	private JRadioButton allPracticesRadio;
	private ButtonGroup practiceButtonGroup;
	/**
	 * True when the rate is null or has no code yet; the parent combo listener reads it to decide
	 * whether the proclist may still be changed once the parent is cleared.
	 */
	private boolean isNewRate;
	/**
	 * The rate being edited, shared by every listener. It is null while the constructor runs,
	 * which is why updateFieldsFromModel tests it for null.
	 */
	private ChargeRate chargeRate;

	private JPanel ratePanel;
	private JPanel rateSettingsPanel;
	private JTable table;
	private RateEditorTableModel tableModel;
	private JScrollPane scrollpane;

	private JTextField chargeRateCodeText;
	private JTextField chargeRateDescText;
	private JTextField roomsMarkupText;
	private JTextField hospMarkupText;
	private JTextField dayClinicMarkupText;
	private JComboBox<String> chargeRateParentCombo;
	private JComboBox<String> proclistCombo;
		
	private GenericComboModel<String> parentRateComboModel;
	private GenericComboModel<String> proclistComboModel;
		
	public RateEditorPanel() {
		super();
		initialize();
	}

	private void initialize() {
		this.setLayout(new VerticalLayout());
		this.add(new TitleBar("Charge Rate Details"));
		this.add(getRatePanel());
		this.add(getRateSettingsPanel());
		this.add(getScrollPane());
		// Builds the group so the two radio buttons exclude each other; "all practices" starts
		// selected.
		getPracticeButtonGroup();
		updateFieldsFromModel();
	}

	private ButtonGroup getPracticeButtonGroup() {
		if (practiceButtonGroup== null) {
			practiceButtonGroup = new ButtonGroup();
			practiceButtonGroup.add(getAllPracticesRadio());
			practiceButtonGroup.add(getPracticeOnlyRadio());
		}
		return practiceButtonGroup;
	}

	private JRadioButton getPracticeOnlyRadio() {
		if (practiceOnlyRadio== null) {
			practiceOnlyRadio = new JRadioButton("This practice only");
		}
		return practiceOnlyRadio;
	}

	private JRadioButton getAllPracticesRadio() {
		if (allPracticesRadio== null) {
			allPracticesRadio = new JRadioButton("Valid for all practices");
			allPracticesRadio.setSelected(true);
		}
		return allPracticesRadio;
	}

	private JTextField getChargeRateCodeText() {
		if (chargeRateCodeText == null) {
			chargeRateCodeText = new JTextField(10);
			chargeRateCodeText.setDocument(new UppercaseDocument(10));
			chargeRateCodeText.addFocusListener(new FocusListener(){

				@Override
				public void focusGained(FocusEvent e) {
				}

				@Override
				public void focusLost(FocusEvent e) {
					if (chargeRateCodeText != null) {
						String uCode = chargeRateCodeText.getText().trim();
						
						// For user-defined rates, trailing asterisks are stripped before the code
						// is stored, so "MYRATE**" becomes "MYRATE" in both the field and the
						// model.
						if (chargeRate.isUserDefined()){
							while (uCode.endsWith("*")) {
								uCode = uCode.substring(0, uCode.length() - 1);
							}
							chargeRateCodeText.setText(uCode);
						} 
						
						chargeRate.setChargeRateCode(uCode);
					} 				
				}});	
		}
		return chargeRateCodeText;
	}

	private JTextField getChargeRateDescText() {
		if (chargeRateDescText == null) {
			chargeRateDescText = new JTextField(40);
			chargeRateDescText.setDocument(new RegexUppercaseDocument(100,""));
			chargeRateDescText.addFocusListener(new FocusListener(){

				@Override
				public void focusGained(FocusEvent e) {
				}

				@Override
				public void focusLost(FocusEvent e) {
					chargeRate.setDescription(chargeRateDescText.getText());					
				}});	
		}
		return chargeRateDescText;
	}
	
	private JTextField getRoomsMarkupText() {
		if (roomsMarkupText == null) {
			roomsMarkupText = new JTextField(5);
			roomsMarkupText.setDocument(new DecimalDocument(999.99, -999.99, 6));
			roomsMarkupText.addFocusListener(new FocusListener(){

				@Override
				public void focusGained(FocusEvent e) {
				}
				
				@Override
				public void focusLost(FocusEvent e) {
					// An empty field stores a markup of 0.0 rather than failing in Double.valueOf;
					// the table is then refreshed so it shows the changed values.
					if (roomsMarkupText.getText().trim().length() > 0) {
						chargeRate.setRoomsMarkup(Double.valueOf(roomsMarkupText.getText()));
					} else {
						chargeRate.setRoomsMarkup(0.0);
					}
					tableModel.refresh();
				}});	
		}
		return roomsMarkupText;
	}
	
	private JTextField getHospitalMarkupText() {
		if (hospMarkupText == null) {
			hospMarkupText = new JTextField(5);
			hospMarkupText.setDocument(new DecimalDocument(999.99, -999.99, 6));
			hospMarkupText.addFocusListener(new FocusListener(){

				@Override
				public void focusGained(FocusEvent e) {
				}
				
				@Override
				public void focusLost(FocusEvent e) {
					if (hospMarkupText.getText().trim().length() > 0) {
						chargeRate.setHospitalMarkup(Double.valueOf(hospMarkupText.getText()));
					} else {
						chargeRate.setHospitalMarkup(0.0);
					}
					tableModel.refresh();
				}
			});	
		}
		return hospMarkupText;
	}
	
	private JTextField getDayClinicMarkupText() {
		if (dayClinicMarkupText == null) {
			dayClinicMarkupText = new JTextField(5);
			dayClinicMarkupText.setDocument(new DecimalDocument(999.99, -999.99, 6));
			dayClinicMarkupText.addFocusListener(new FocusListener(){

				@Override
				public void focusGained(FocusEvent e) {
				}
				
				@Override
				public void focusLost(FocusEvent e) {
					if (dayClinicMarkupText.getText().trim().length() > 0) {
						chargeRate.setDayClinicMarkup(Double.valueOf(dayClinicMarkupText.getText()));
					} else {
						chargeRate.setDayClinicMarkup(0.0);
					}
					tableModel.refresh();
				}
			});	
		}
		return dayClinicMarkupText;
	}

	private JComboBox<String> getProclistCombo() {
		if (proclistCombo == null) {
			proclistCombo = new JComboBox<>();
			proclistCombo.setPrototypeDisplayValue("MMMMMMM");
			proclistComboModel = new GenericComboModel<String>();
			proclistCombo.setModel(proclistComboModel);
			proclistCombo.addItemListener(new ItemListener(){

				@Override
				public void itemStateChanged(ItemEvent e) {
					// JComboBox fires this listener for both the deselected and the selected item,
					// so it can run twice per change. The parent list is rebuilt after each run
					// because the compatible parents depend on the proclist.
					String proclist = proclistCombo.getSelectedItem().toString();
					chargeRate.setProcList(proclist);
					parentRateComboModel.setElements(getParentComboElements());
					tableModel.refresh();
				}});		
		}
		return proclistCombo;
	}

	private JComboBox<String> getChargeRateParentCombo() {
		if (chargeRateParentCombo == null) {
			chargeRateParentCombo = new JComboBox<>();
			chargeRateParentCombo.setPrototypeDisplayValue("MMMMMMMMMM");
			parentRateComboModel = new GenericComboModel<String>();
			chargeRateParentCombo.setModel(parentRateComboModel);	
			chargeRateParentCombo.addItemListener(new ItemListener(){

				@Override
				public void itemStateChanged(ItemEvent e) {
					
					// A null selection, which setParentRate(null) produces, is treated the same as
					// the blank "no parent" entry.
					String parentSelection = chargeRateParentCombo.getSelectedItem() == null ? "" : chargeRateParentCombo.getSelectedItem().toString();
					
					if (parentSelection.equals("")) {
						chargeRate.setParent(null);
						getRoomsMarkupText().setEnabled(false);
						getHospitalMarkupText().setEnabled(false);
						getDayClinicMarkupText().setEnabled(false);
						// Without a parent the markups are off, and the proclist stays editable
						// only for a new rate, because an existing rate keeps its proclist.
						if (isNewRate) {
							getProclistCombo().setEnabled(true);	
						} else {
							getProclistCombo().setEnabled(false);
						}
						// The "copy" event goes from false to true here, signalling that the rate
						// has no parent.
						firePropertyChange("copy", false, true);
					} else {
						//a parent selected - get the rate and set to chargerate parent
						ChargeRate parent = ChargeRate.getRate(parentSelection);
						chargeRate.setParent(parent);
						getRoomsMarkupText().setEnabled(true);
						getHospitalMarkupText().setEnabled(true);
						getDayClinicMarkupText().setEnabled(true);
						// A child rate must use its parent's proclist, so the combo is forced to
						// it and locked.
						getProclistCombo().setSelectedItem(parent.getProcList());
						getProclistCombo().setEnabled(false);
						// PropertyChangeSupport fires nothing when the old and new values are
						// equal, so this event only goes out when hasParent() returns true.
						firePropertyChange("copy", chargeRate.hasParent(), false);
					} 
					tableModel.refresh();
				}});	
		}
		return chargeRateParentCombo;
	}
	
	private JPanel getRateSettingsPanel() {
		if (rateSettingsPanel == null) {
			rateSettingsPanel = new JPanel();
			FlowLayout layout = new FlowLayout(FlowLayout.LEFT, 3,3);
			layout.setAlignOnBaseline(true);
			rateSettingsPanel.setLayout(layout);
			rateSettingsPanel.add(new JLabel("Based on"));
			rateSettingsPanel.add(getChargeRateParentCombo());
			rateSettingsPanel.add(new JLabel("Proclist"));
			rateSettingsPanel.add(getProclistCombo());
			rateSettingsPanel.add(new JLabel("Rooms Markup"));
			rateSettingsPanel.add(getRoomsMarkupText());
			rateSettingsPanel.add(new JLabel("Hospital Markup"));
			rateSettingsPanel.add(getHospitalMarkupText());
			rateSettingsPanel.add(new JLabel("Day Clinic Markup"));
			rateSettingsPanel.add(getDayClinicMarkupText());
		}
		return rateSettingsPanel;
	}

	private JPanel getRatePanel() {
		if (ratePanel == null) {
			ratePanel = new JPanel();
			FlowLayout layout = new FlowLayout(FlowLayout.LEFT, 3,3);
			layout.setAlignOnBaseline(true);
			ratePanel.setLayout(layout);
			ratePanel.add(new JLabel("Code"));
			ratePanel.add(getChargeRateCodeText());
			ratePanel.add(new JLabel("Description"));
			ratePanel.add(getChargeRateDescText());
		}
		return ratePanel;
	}

	private JScrollPane getScrollPane() {
		if (scrollpane == null) {
			scrollpane = new JScrollPane();
			scrollpane.setViewportView(getTable());
		}
		return scrollpane;
	}

	/**
	 * Returns the JTable. It also creates tableModel, and refresh
	 * and setRate need that model, so the scroll pane has to be built before either is called.
	 */
	private JTable getTable() {
		if (table == null) {
			table = new JTable();
			// The model is created with whatever chargeRate holds now, which is null during
			// construction; setChargeRate later hands it the real rate through setRate.
			tableModel = new RateEditorTableModel(chargeRate);
			table.setModel(tableModel);
			table.setFillsViewportHeight(false);
			table.setRowSelectionAllowed(false);
			table.setColumnSelectionAllowed(false);
			table.setDefaultEditor(Double.class, new NoBeepDecimalEditor());
			// Three decimal places here match the rounding to 3 places used for the markup fields
			// in updateFieldsFromModel.
			table.setDefaultRenderer(Double.class, new DecimalCellRenderer("#0.000"));
		}
		return table;
	}

	@Override
	public ValidationResult validateModel() {
		
		EntityValidationSupport support = new EntityValidationSupport(this, "Charge Rate");
		
		String code = getChargeRateCodeText().getText().trim();
		// The lookup runs before the blank check, so an empty code is looked up as well.
		ChargeRate duplicate = ChargeRate.getRate(code);
		
		if (code.length() == 0)
			support.addError("<html><b>Code</b> cannot be blank</html>");
			
		// An existing rate that is not user-defined is a hard error. A user-defined one only
		// warns, and only while the code field is enabled (a new rate), so editing an existing
		// rate does not flag its own record.
		if (duplicate  != null) {
			if (!duplicate.isUserDefined()){
				support.addError("<html>Chargerate <b>" + code + "</b> already exists</html>");
			} else if (getChargeRateCodeText().isEnabled()) {
				support.addWarning("<html>Chargerate <b>" + code + "</b> already exists</html>");						
			}
		}
		
		if (getProclistCombo().getSelectedItem() == null) 
			support.addError("<html><b>Proclist </b> cannot be blank</html>");
		
		if (chargeRate.hasConflicts())
			support.addError("<html>Chargerate <b>" + code + "</b> conflicts with a previous rate" +
					"<br>Please select another name</html>");
		
		return support.getResult();

	}

	public void updateModelFromFields() {
	}

	protected void updateFieldsFromModel() {
		EventQueue.invokeLater(new Runnable(){
			@Override
			public void run() {
				// Focus is requested through invokeLater so it runs after the events already
				// queued, not in the middle of building the panel.
				getChargeRateCodeText().requestFocus();	
			}});

		// The code is editable only for a new rate, that is a null rate or one without a code.
		// Markups need a user-defined rate with a parent, and the proclist needs a user-defined
		// rate with no parent.
		getChargeRateCodeText().setEnabled(chargeRate == null || chargeRate.getChargeRateCode() == null);
		getChargeRateDescText().setEnabled(chargeRate == null || chargeRate.isUserDefined());
		getRoomsMarkupText().setEnabled(chargeRate == null ? true : (chargeRate.isUserDefined() ? chargeRate.hasParent() : false));
		getHospitalMarkupText().setEnabled(chargeRate == null ? true : (chargeRate.isUserDefined() ? chargeRate.hasParent() : false));
		getDayClinicMarkupText().setEnabled(chargeRate == null ? true : (chargeRate.isUserDefined() ? chargeRate.hasParent() : false));
		getProclistCombo().setEnabled(chargeRate == null ? true : (chargeRate.isUserDefined() && !chargeRate.hasParent()));
		getChargeRateParentCombo().setEnabled(chargeRate == null ? true : chargeRate.isUserDefined());
		
		if (chargeRate != null ) {
			getChargeRateCodeText().setText(chargeRate.getChargeRateCode());
			getChargeRateDescText().setText(chargeRate.getDescription());
			getChargeRateParentCombo().setSelectedItem(chargeRate.getParentCode());
			// The combo is selected before the "STD" default is set, so a rate with no proclist
			// shows no selection while its model holds "STD".
			getProclistCombo().setSelectedItem(chargeRate.getProcList());
			if (chargeRate.getProcList() == null) chargeRate.setProcList("STD");
			// This overrides the earlier markup setting: a user-defined rate enables markups only
			// when its parent code is present and differs from its own code. For example, parent
			// "BASE" and code "MINE" enables them, while parent "MINE" and code "MINE" disables
			// them.
			getRoomsMarkupText().setEnabled(chargeRate.isUserDefined() ? ((chargeRate.getParentCode() == null || 
				chargeRate.getParentCode().equals(chargeRate.getChargeRateCode())) ? false : true) : false);
			getHospitalMarkupText().setEnabled(chargeRate.isUserDefined() ? ((chargeRate.getParentCode() == null || 
				chargeRate.getParentCode().equals(chargeRate.getChargeRateCode())) ? false : true) : false);
			getDayClinicMarkupText().setEnabled(chargeRate.isUserDefined()? ((chargeRate.getParentCode() == null || 
				chargeRate.getParentCode().equals(chargeRate.getChargeRateCode())) ? false : true) : false);
			// NaN markups leave the field text as it is. Other values are rounded to 3 places
			// first, so 12.34567 is shown from 12.346.
			if (!Double.isNaN(chargeRate.getRoomsMarkup()))
				getRoomsMarkupText().setText(SQLUtils.fieldToString(Utils.roundValue(chargeRate.getRoomsMarkup(), 3)));
			if (!Double.isNaN(chargeRate.getHospitalMarkup()))
				getHospitalMarkupText().setText(SQLUtils.fieldToString(Utils.roundValue(chargeRate.getHospitalMarkup(), 3)));
			if (!Double.isNaN(chargeRate.getDayClinicMarkup()))
				getDayClinicMarkupText().setText(SQLUtils.fieldToString(Utils.roundValue(chargeRate.getDayClinicMarkup(), 3)));
			if (chargeRate.isUserDefined() && !chargeRate.hasParent()) 
				firePropertyChange("copy", false, true);
		}

		// The unconditional refresh relies on tableModel already existing, which getScrollPane in
		// initialize guarantees.
		tableModel.refresh();
	}

	public void setParentRate(ChargeRate parent) throws CacheException {
		if (parent == null) {
			// Changing the selection triggers the parent combo listener, which does the model and
			// enabling work; this method only picks the item.
			getChargeRateParentCombo().setSelectedItem(null);
		} else {
			getChargeRateParentCombo().setSelectedItem(parent.getChargeRateCode());
		}
	}

	public void setRoomsMarkup(double markup) {
		// Only the field text is set, for example 12.5 becomes "12.5". The model receives the
		// value when the field's focus listener runs.
		getRoomsMarkupText().setText(Double.valueOf(markup).toString());
	}
	
	public void setHospitalMarkup(double markup) {
		getHospitalMarkupText().setText(Double.valueOf(markup).toString());
	}
	
	public void setDayClinicMarkup(double markup) {
		getDayClinicMarkupText().setText(Double.valueOf(markup).toString());
	}

	public void setChargeRate(ChargeRate chargeRate) {
		this.chargeRate = chargeRate;
		// The order matters: isNewRate and chargeRate must be set before the combo models are
		// refilled, because filling them can fire the item listeners that read both.
		tableModel.setRate(chargeRate);
		isNewRate = chargeRate == null ? true : chargeRate.getChargeRateCode() == null;
		parentRateComboModel.setElements(getParentComboElements());
		proclistComboModel.setElements(getCompatableProclists(chargeRate));
		refresh();
	}

	private static String[] getCompatableProclists(ChargeRate chargeRate2) {
		if (chargeRate2 == null || chargeRate2.getProcList() == null) {
			// A rate with a proclist may only keep that one, so the combo offers a single entry; a
			// new rate or one without a proclist gets every proclist code.
			return ChargeRate.getProclistCodes();
		} else {
			String[] compatable = new String[1];
			compatable[0] = chargeRate2.getProcList();
			return compatable;
		}
	}

	public String[] getParentComboElements() {
		ArrayList<String> rates = new ArrayList<String>(getCompatibleChargeRates(chargeRate).length);
		// The leading empty string is the "no parent" choice that the parent combo listener tests
		// for. The rate's own code is left out so a rate cannot be its own parent.
		rates.add("");
		for (int i = 0; i < getCompatibleChargeRates(chargeRate).length; i++) {
			String parentCombo = getCompatibleChargeRates(chargeRate)[i].getChargeRateCode();
			if (!parentCombo.equals(chargeRate.getChargeRateCode()))
				rates.add(parentCombo);
		}
		return rates.toArray(new String[rates.size()]);
	}

	public void update(ChargeRate rate, double roomsVal, double hospVal,
			double clinVal) {
		// With no source rate an error message is shown and nothing is changed.
		if (rate == null) {
			Application.showValidationError("Please select a valid <b>Copy From</b> charge rate.");
			return;
		}
		
		if (rate.getUnitValues(PlaceOfService.ROOMS) != null) {
			for (String procCode : rate.getUnitValues(PlaceOfService.ROOMS).keySet()) {
				// Each unit value is scaled by the markup for its place of service. For example, a
				// unit value of 20 with roomsVal 10 gives 20 × 1.1 = 22; a source rate with no map
				// for a place leaves that place untouched.
				double value = rate.getUnitValue(procCode, PlaceOfService.ROOMS.ordinal()) * convertPercentToMultiplier(roomsVal);
				chargeRate.setUnitValue(procCode, value, PlaceOfService.ROOMS.ordinal());
			}
		}

		if (rate.getUnitValues(PlaceOfService.HOSPITAL) != null) {
			for (String procCode : rate.getUnitValues(PlaceOfService.HOSPITAL).keySet()) {
				double value = rate.getUnitValue(procCode, PlaceOfService.HOSPITAL.ordinal()) * convertPercentToMultiplier(hospVal);
				chargeRate.setUnitValue(procCode, value, PlaceOfService.HOSPITAL.ordinal());
			}
		}
		
		if (rate.getUnitValues(PlaceOfService.DAY_CLINIC) != null) {
			for (String procCode : rate.getUnitValues(PlaceOfService.DAY_CLINIC).keySet()) {
				double value = rate.getUnitValue(procCode, PlaceOfService.DAY_CLINIC.ordinal()) * convertPercentToMultiplier(clinVal);
				chargeRate.setUnitValue(procCode, value, PlaceOfService.DAY_CLINIC.ordinal());
			}
		}
		
		tableModel.refresh();
	}

	/**
	 * Turns a percentage into a factor. 0 gives 1, 10 gives 1.1, and -25 gives (100 - 25) / 100 =
	 * 0.75. Values below -100 are clamped, so -150 gives 0. After the positive branch the value is
	 * above zero, so the negative branch cannot run on it.
	 */
	private double convertPercentToMultiplier(double value) {
		if (value == 0) return 1;
		if (value > 0) value = value / 100 + 1;
		if (value < 0) {
			if (value < -100) value = -100;
			value = (100 - -value) / 100;
		}
		return value;
	}

	private ChargeRate[] getCompatibleChargeRates(ChargeRate chargeRate) {
		try {
			// Rates with a proclist only see rates sharing it; otherwise all rates are offered. On
			// a CacheException the error is shown and null is returned.
			return chargeRate != null && chargeRate.getProcList() != null ? ChargeRate.getRatesForProctilst(chargeRate.getProcList()) : ChargeRate.getAll();
		} catch (CacheException e) {
			GaldaFen.showException(e);
		}
		return null;
	}

}
