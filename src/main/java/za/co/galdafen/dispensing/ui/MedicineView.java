/*
 * Displays one medicine as a row of read-only labels: name, pack size, pack price, price
 * difference and stock level. Each label is bound with Beans Binding to a nested path on this
 * panel, such as viewModel.description. So setViewModel only has to fire a viewModel property
 * change, and every binding re-reads its value from the new MedicineViewModel. The bindings use
 * the READ strategy, so data flows from the view model to the labels and never back.
 */
package za.co.galdafen.dispensing.ui;

import com.jgoodies.forms.factories.FormFactory;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;

import java.awt.Dimension;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jdesktop.beansbinding.AutoBinding;
import org.jdesktop.beansbinding.AutoBinding.UpdateStrategy;
import org.jdesktop.beansbinding.BeanProperty;
import org.jdesktop.beansbinding.BindingGroup;
import org.jdesktop.beansbinding.Bindings;
import org.jdesktop.beansbinding.Converter;

import za.co.galdafen.oaf.components.binding.MonetaryConverter;
import za.co.galdafen.utils.Utils;

public class MedicineView extends JPanel {
	private static final String	PROPERTYNAME_VIEW_MODEL	= "viewModel";
	MedicineViewModel			viewModel;
	BindingGroup				bindings;
	private JLabel				priceDifferenceLabel;
	private JLabel				medicineNameLabel;
	private JLabel				sizeLabel;
	private JLabel				priceLabel;
	private JLabel				stockLevelLabel;

	public MedicineView() {
		initialize();
	}

	private void initialize() {
		// Eleven columns in a single used row. The two growing columns share spare width, and the
		// numeric labels sit in the fixed default columns 5, 7, 9 and 11, with gaps between them.
		setLayout(new FormLayout(new ColumnSpec[] {
				ColumnSpec.decode("default:grow"),
				FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
				ColumnSpec.decode("default:grow"),
				FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
				FormFactory.DEFAULT_COLSPEC,
				FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
				FormFactory.DEFAULT_COLSPEC,
				FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
				FormFactory.DEFAULT_COLSPEC,
				FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
				FormFactory.DEFAULT_COLSPEC,},
			new RowSpec[] {
				FormFactory.DEFAULT_ROWSPEC,
				FormFactory.RELATED_GAP_ROWSPEC,
				FormFactory.DEFAULT_ROWSPEC,}));
		
		medicineNameLabel = new JLabel("");
		add(medicineNameLabel, "1, 1");
		
		sizeLabel = new JLabel("");
		add(sizeLabel, "5, 1");
		// A fixed preferred size of 50 by 16 pixels stops the label's width from following the
		// length of its text.
		sizeLabel.setPreferredSize(new Dimension(50,16));
		
		priceLabel = new JLabel("");
		add(priceLabel, "7, 1");
		priceLabel.setPreferredSize(new Dimension(50,16));
		
		priceDifferenceLabel = new JLabel("");
		add(priceDifferenceLabel, "9, 1");
		priceDifferenceLabel.setPreferredSize(new Dimension(50,16));
		
		stockLevelLabel = new JLabel("");
		add(stockLevelLabel, "11, 1");
		stockLevelLabel.setPreferredSize(new Dimension(50,16));

		// Bindings come last because the labels passed as targets must already exist.
		initDataBindings();
	}

	public void setViewModel(MedicineViewModel newViewModel) {
		// Skipping equal values avoids a redundant event. The viewModel event is what the
		// viewModel.* bindings listen for, so without it the labels would keep showing the old
		// medicine.
		if (!Utils.equals(this.viewModel, newViewModel)) {
			MedicineViewModel oldViewModel = this.viewModel;
			this.viewModel = newViewModel;

			firePropertyChange(PROPERTYNAME_VIEW_MODEL, oldViewModel, newViewModel);
		}
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	protected void initDataBindings() {
		// One text property object serves as the target property of all five bindings.
		BeanProperty<JLabel, String> jLabelBeanProperty = BeanProperty.create("text");
		BeanProperty<MedicineView, String> medicineViewDescriptionBeanProperty = BeanProperty
				.create("viewModel.description");
		AutoBinding<MedicineView, String, JLabel, String> autoBinding = Bindings
				.createAutoBinding(UpdateStrategy.READ, this, medicineViewDescriptionBeanProperty, medicineNameLabel,
						jLabelBeanProperty);
		autoBinding.bind();
		
		BeanProperty<MedicineView, Double> medicineViewPackSizeBeanProperty = BeanProperty
				.create("viewModel.packSize");
		Bindings.createAutoBinding(UpdateStrategy.READ, this, medicineViewPackSizeBeanProperty, sizeLabel,
						jLabelBeanProperty).bind();
		
		BeanProperty<MedicineView, Double> medicineViewStockLevelBeanProperty = BeanProperty
				.create("viewModel.stockLevel");
		Bindings.createAutoBinding(UpdateStrategy.READ, this, medicineViewStockLevelBeanProperty, stockLevelLabel,
						jLabelBeanProperty).bind();
		
		BeanProperty<MedicineView, Double> medicineViewPackPriceBeanProperty = BeanProperty
				.create("viewModel.packPrice");
		Bindings.createAutoBinding(UpdateStrategy.READ, this, medicineViewPackPriceBeanProperty, priceLabel,
						jLabelBeanProperty).bind();
		
		BeanProperty<MedicineView, Double> medicineViewPriceDifferenceBeanProperty = BeanProperty
				.create("viewModel.priceDifference");
		// Only the price difference gets a converter; MonetaryConverter turns its Double into the
		// label's text.
		AutoBinding<MedicineView, Double, JLabel, String> priceDifferenceBinding = Bindings
				.createAutoBinding(UpdateStrategy.READ, this, medicineViewPriceDifferenceBeanProperty, priceDifferenceLabel,
						jLabelBeanProperty);
		MonetaryConverter monetaryConverter = new MonetaryConverter();
		priceDifferenceBinding.setConverter((Converter) monetaryConverter);
		priceDifferenceBinding.bind();
	}

	public MedicineViewModel getViewModel() {
		return viewModel;
	}
}
