/*
 * Presents a modal dialog for choosing a replacement for an original medicine from lists supplied
 * by alternate medicine providers. Construction builds the north, centre and south panels in that
 * order, then wires listeners and bean bindings that read everything through the viewModel
 * property. When setViewModel is called, the property change re-points the table model at the
 * loader view model and moves the validation listener, and the bindings refresh the provider
 * combo, the original medicine view, the loading spinner and the validation messages. Selecting,
 * clicking or pressing Enter writes the chosen medicine into the view model; Enter, a double click
 * or closing the window disposes the dialog so the caller can read the choice after setVisible
 * returns.
 */
package za.co.galdafen.dispensing.ui;

import com.jgoodies.validation.ValidationResult;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.jdesktop.beansbinding.AutoBinding;
import org.jdesktop.beansbinding.BeanProperty;
import org.jdesktop.beansbinding.BindingGroup;
import org.jdesktop.beansbinding.Bindings;
import org.jdesktop.jxlayer.JXLayer;
import org.jdesktop.swingbinding.JComboBoxBinding;
import org.jdesktop.swingbinding.SwingBindings;
import org.jdesktop.swingx.JXBusyLabel;
import org.jdesktop.swingx.JXPanel;

import za.co.galdafen.dispensing.AlternateMedicineProvider;
import za.co.galdafen.oaf.components.ValidationResultComponent;
import za.co.galdafen.oaf.components.table.PanelCellRenderer;
import za.co.galdafen.utils.Utils;

public class ReplaceDrugView extends JDialog {

	/**
	 * Enter acts only when the table has rows: it stores the selected row's medicine, or null when
	 * no row is selected, and closes the dialog.
	 */
	Action enterAction = new AbstractAction() {
		public void actionPerformed(ActionEvent e) {
			if (table.getRowCount() > 0) {
				// The view row is converted to a model row so the right entry is taken even when
				// the table's row order differs from the model's.
				int selectedRow = table.getSelectedRow() < 0 ? -1 : table.convertRowIndexToModel(table.getSelectedRow());
				viewModel.setSelectedMedicine(selectedRow < 0 ? null : tableModel.getEntryAt(selectedRow));
				dispose();
			}
		}
	};
	public static final String PROPERTYNAME_VIEW_MODEL = "viewModel";
	/**
	 * Both colours come from the look and feel in use when the class is loaded.
	 */
	private static final Color SELECTED_FOREGROUND = UIManager.getColor("textHighlightText");
	private static final Color SELECTED_BACKGROUND = UIManager.getColor("Table.selectionBackground");
	private static final Color LABEL_COLOR=Color.decode("#8EB4E3");
	private static final String IN_FORMULARY = "inFormulary";
	/**
	 * Preferred widths for the first five table columns, indexed by column; getColumn throws if
	 * the model has fewer columns than there are entries.
	 */
	private static final int[] colWidths = new int[] { 360, 50, 50,50,50 };
	/**
	 * A 2-pixel frame in the selection colour with 2 pixels of padding inside it, applied to the
	 * table's scroll pane.
	 */
	private static final Border SELECTED_BORDER = new CompoundBorder(BorderFactory.createMatteBorder(2, 2, 2, 2, SELECTED_BACKGROUND), BorderFactory.createEmptyBorder(2, 2, 2, 2));
	private JComboBox alternateProviderCombo;
	private MedicineView medicineView;
	private JPanel primaryPanel;
	private JScrollPane scrollPane;
	private JXLayer<JComponent> primaryLayer;
	private JXBusyLabel busyLabel;
	private ScriptingTable table;
	private MedicineTableModel tableModel;
	private JPanel mainPanel;
	private JPanel northPanel;
	private JPanel southPanel;
	private ObservableComboboxModel<AlternateMedicineProvider> alternateProviderComboBoxModel;
	private ReplaceDrugViewModel viewModel;
	private JXPanel warningPanel;
	private ValidationResultComponent validationComponent;

	/**
	 * @throws HeadlessException
	 */
	public ReplaceDrugView(JFrame dialog) {
		// Both owner constructors and the no-owner constructor run the same initialize.
		super(dialog);
		initialize();
	}

	public ReplaceDrugViewModel getViewModel() {
		return this.viewModel;
	}

	/**
	 * 
	 * @throws HeadlessException
	 */
	ReplaceDrugView() {

		initialize();
	}

	/**
	 * 
	 * @throws HeadlessException
	 */
	ReplaceDrugView(Dialog dialog) {
		super(dialog);
		initialize();

	}

	private void initialize() {
		// Modal, so the caller's setVisible(true) returns only after the dialog is disposed.
		setModal(true);
		setResizable(false);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				// Closing the window stores the medicine shown in the top view, which the bindings
				// take from the original medicine, so the caller then sees the original code and
				// keeps its medicine.
				viewModel.setSelectedMedicine(medicineView.viewModel);
				dispose();
			}
		});

		setLayout(new BorderLayout(0, 0));
		JPanel contentPane = (JPanel) getContentPane();
		contentPane.setBorder(new EmptyBorder(0, 0, 0, 0));
		setTitle("Replace Drug Dialog");
		// The north, centre and south panels must be built first, because setupBinding and
		// initDataBindings use the combo, medicine view, table and validation component fields
		// that these calls create.
		contentPane.add(getNorthPanel(), BorderLayout.NORTH);
		contentPane.add(getCenterPanel(), BorderLayout.CENTER);
		contentPane.add(getSouthPanel(), BorderLayout.SOUTH);
		setupBinding();
		pack();
		setLocationRelativeTo(getParent());
	}

	private void setupBinding() {
		// This listens to the viewModel property only. Each event re-points the table model at
		// the current loader view model and moves the validation listener.
		addPropertyChangeListener(PROPERTYNAME_VIEW_MODEL, new PropertyChangeListener() {
			public void propertyChange(final PropertyChangeEvent evt) {

				MedicineListLoaderViewModel listViewModel = viewModel == null ? null : viewModel
				        .getMedicineListLoaderViewModel();
				tableModel.setViewModel(listViewModel);
				// The old value is the previous ReplaceDrugViewModel, from which the validation
				// listener is removed.
				if (evt.getOldValue() != null) {
					((ReplaceDrugViewModel) (evt.getOldValue()))
					        .removePropertyChangeListener(viewModelListener);
				}
				if (viewModel != null) {
					viewModel.addPropertyChangeListener(viewModelListener);
				}
			}
		});
		// Each selection change writes through to the view model, so a view model must be set
		// before the user can interact with the table.
		table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				int selectedRow = table.getSelectedRow() < 0 ? -1 : table.convertRowIndexToModel(table
				        .getSelectedRow());
				viewModel.setSelectedMedicine(selectedRow < 0 ? null : tableModel.getEntryAt(selectedRow));
			}
		});
		table.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				int selectedRow = table.getSelectedRow() < 0 ? -1 : table.convertRowIndexToModel(table
				        .getSelectedRow());
				viewModel.setSelectedMedicine(selectedRow < 0 ? null : tableModel.getEntryAt(selectedRow));
				// A single click only selects; a second click in the same gesture also closes the
				// dialog with that selection.
				if (e.getClickCount() > 1) {
					dispose();
				}
			}
		});
		initDataBindings();
	}
	/**
	 * Forwards only validationResult changes from the current view model to the validation
	 * component; setupBinding attaches it to each new view model and detaches it from the previous
	 * one.
	 */
	PropertyChangeListener viewModelListener = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent evt) {
			if ("validationResult".equals(evt.getPropertyName())) {
				setValidationResult((ValidationResult) evt.getNewValue());
			}
		}
	};

	private JPanel getNorthPanel() {
		if (northPanel == null) {
			northPanel = new JXPanel(new BorderLayout(0, 0));
			northPanel.setBorder(new EmptyBorder(5, 5, 0, 5));
			alternateProviderComboBoxModel = new ObservableComboboxModel<AlternateMedicineProvider>();
			alternateProviderCombo = new JComboBox<AlternateMedicineProvider>();
			// The prototype value fixes the combo's width regardless of the provider names it
			// holds.
			alternateProviderCombo.setPrototypeDisplayValue("MMMMMMMM");

			alternateProviderCombo.setModel(alternateProviderComboBoxModel);
			// The combo is kept out of the focus cycle.
			alternateProviderCombo.setFocusable(false);
			JPanel comboHolder=new JPanel();
			comboHolder.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 3));
			comboHolder.add(alternateProviderCombo);
			northPanel.add(comboHolder, BorderLayout.NORTH);
			medicineView = new MedicineView();
			northPanel.add(medicineView, BorderLayout.CENTER);
			JPanel labelsHolder=new JPanel();
			labelsHolder.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
			JLabel replaceWith=new JLabel("Replace With");
			replaceWith.setForeground(LABEL_COLOR);
			replaceWith.setPreferredSize(new Dimension(400,16));
			labelsHolder.add(replaceWith);
			JLabel size=new JLabel("Size");
			size.setForeground(LABEL_COLOR);
			size.setPreferredSize(new Dimension(50,16));
			labelsHolder.add(size);
			JLabel cost=new JLabel("Price");
			cost.setForeground(LABEL_COLOR);
			cost.setPreferredSize(new Dimension(50,16));
			labelsHolder.add(cost);
			JLabel max=new JLabel(">Ma");
			max.setForeground(LABEL_COLOR);
			max.setPreferredSize(new Dimension(50,16));
			labelsHolder.add(max);
			JLabel stock=new JLabel("Stock");
			stock.setForeground(LABEL_COLOR);
			stock.setPreferredSize(new Dimension(50,16));
			labelsHolder.add(stock);
			northPanel.add(labelsHolder, BorderLayout.SOUTH);
			
		}
		return northPanel;
	}

	private JPanel getCenterPanel() {
		// Unlike the other panel getters this one is not lazy; each call builds a new table and
		// table model, and initialize calls it once.
		mainPanel = new JPanel();
		primaryPanel = new JPanel();
		tableModel = new MedicineTableModel();

		// Table
		table = new ScriptingTable();
		table.setDefaultRenderer(JPanel.class, new PanelCellRenderer());
		table.setPreferredScrollableViewportSize(new Dimension(600, 400));
		// Scroll Pane
		scrollPane = new JScrollPane();
		scrollPane.setViewportView(table);
		primaryPanel.setLayout(new GridLayout(1, 1, 0, 0));
		primaryLayer = new JXLayer<JComponent>(scrollPane);
		// The glass pane starts hidden; the loading binding in initDataBindings shows it while the
		// medicine list is loading.
		primaryLayer.getGlassPane().setVisible(false);
		// Busy Label
		primaryPanel.add(primaryLayer);
		// A 1x1 grid makes the busy label fill the glass pane, so its text is centred over the
		// table.
		primaryLayer.getGlassPane().setLayout(new GridLayout(1, 1, 0, 0));
		busyLabel = new JXBusyLabel();
		busyLabel.setText("Loading...");
		busyLabel.setHorizontalAlignment(SwingConstants.CENTER);
		primaryLayer.getGlassPane().add(busyLabel);
		initMedicinesTable(table, tableModel);

		mainPanel.add(primaryPanel);
		return mainPanel;
	}

	private JPanel getSouthPanel() {
		if (southPanel == null) {
			southPanel = new JXPanel(new BorderLayout(1, 1));
			southPanel.setLayout(new BoxLayout(southPanel, BoxLayout.PAGE_AXIS));
			southPanel.add(getWarningPanel());
		}
		return southPanel;
	}

	private JXPanel getWarningPanel() {
		if (warningPanel == null) {
			warningPanel = new JXPanel(new BorderLayout(1, 1));
			warningPanel.add(getValidationComponent(), BorderLayout.SOUTH);
			warningPanel.setMinimumSize(new Dimension(200, 20));
		}
		return warningPanel;
	}

	private ValidationResultComponent getValidationComponent() {
		if (validationComponent == null) {
			validationComponent = new ValidationResultComponent();
			validationComponent.setPreferredSize(new Dimension(200, 55));
		}
		return validationComponent;
	}

	private void initMedicinesTable(ScriptingTable table, MedicineTableModel tableModel) {
		table.setModel(tableModel);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.setTableHeader(null);
		table.setShowGrid(false, false);
		table.setVerifyInputWhenFocusTarget(false);
		table.setFocusable(true);
		// The selection border is set on the scroll pane, so the whole list is framed in the
		// selection colour.
		scrollPane.setBorder(SELECTED_BORDER);
		table.setSelectionBackground(SELECTED_BACKGROUND);
		table.setSelectionForeground(SELECTED_FOREGROUND);
		table.setColumnSelectionAllowed(false);

		for (int i = 0; i < colWidths.length; i++) {
			table.getColumnModel().getColumn(i).setPreferredWidth(colWidths[i]);
		}

		// Binds Enter while the table has focus to enterAction.
		table.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "enterAction");
		table.getActionMap().put("enterAction", enterAction);
		// A throwaway AbstractScriptingView is used only for its addHighLighters call on this
		// table and model.
		AbstractScriptingView dummy = new AbstractScriptingView();
		dummy.addHighLighters(table, tableModel);

	}

	protected void initDataBindings() {
		BindingGroup bindingGroup = new BindingGroup();
		// One-way binding that fills the combo from the view model's provider list and follows
		// changes to the viewModel property.
		BeanProperty<ReplaceDrugView, List<AlternateMedicineProvider>> replaceDrugViewBeanProperty = BeanProperty
		        .create("viewModel.alternateMedicineProviders");
		JComboBoxBinding<AlternateMedicineProvider, ReplaceDrugView, JComboBox> comboBoxBinding = SwingBindings
		        .createJComboBoxBinding(AutoBinding.UpdateStrategy.READ, this, replaceDrugViewBeanProperty,
		                alternateProviderCombo);
		comboBoxBinding.bind();
		bindingGroup.addBinding(comboBoxBinding);
		// Two-way binding: picking a provider in the combo writes it to the view model's selected
		// provider, and changes there update the combo.
		AutoBinding<JComboBox, AlternateMedicineProvider, ReplaceDrugView, AlternateMedicineProvider> autoBinding = Bindings
		        .createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, alternateProviderCombo,
		                BeanProperty.<JComboBox, AlternateMedicineProvider> create("selectedItem"), this,
		                BeanProperty.<ReplaceDrugView, AlternateMedicineProvider> create("viewModel.selectedAlternateMedicineProvider"));
		bindingGroup.addBinding(autoBinding);
		bindingGroup.bind();
		// Bind the medicine view

		BeanProperty<MedicineView, MedicineViewModel> viewModel = BeanProperty.create("viewModel");
		BeanProperty<ReplaceDrugView, MedicineViewModel> origMed = BeanProperty.create("viewModel.originalMedicine");
		// The top medicine view always shows the view model's original medicine.
		Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ, this, origMed, medicineView, viewModel).bind();

		// bind the loading spinner to the lister model
		BeanProperty<ReplaceDrugView, Boolean> isLoading = BeanProperty.create("viewModel.medicineListLoaderViewModel.loading");
		BeanProperty<javax.swing.JComponent, Boolean> isVisible = BeanProperty.create("visible");

		Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ, this, isLoading, primaryLayer.getGlassPane(), isVisible)
		        .bind();

		BeanProperty<ReplaceDrugView, ValidationResult> validationResult = BeanProperty
		        .create("viewModel.validationResult");
		BeanProperty<ValidationResultComponent, ValidationResult> validationResult_1 = BeanProperty
		        .create("validationResult");
		// This one-way binding writes the same component that viewModelListener updates, so both
		// paths deliver the view model's validation result.
		Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ, this, validationResult, validationComponent,
		        validationResult_1).bind();
	}
	
	
	public void setValidationResult(ValidationResult validationResult){
		// Goes through the lazy getter, so it works even if called before the south panel is
		// built.
		getValidationComponent().setValidationResult(validationResult);
	}

	public void setViewModel(ReplaceDrugViewModel viewModel) {
		// Only a view model that differs by Utils.equals is stored and announced; passing an equal
		// one leaves the listeners and bindings untouched.
		if (!Utils.equals(this.viewModel, viewModel)) {
			ReplaceDrugViewModel oldViewModel = this.viewModel;
			this.viewModel = viewModel;
			// This event drives the listener added in setupBinding and every binding whose path
			// starts with viewModel.
			firePropertyChange(PROPERTYNAME_VIEW_MODEL, oldViewModel, viewModel);
		}
	}
}
