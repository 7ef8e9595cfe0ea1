/*
 * Displays the details of one medicine. Name and presentation entry fields, each with a lookup
 * attached, sit above a grid of read-only value labels. These show pack sizes, costs, codes,
 * schedule, generic ID and five reference prices. A non-null constructor medicine pre-fills both
 * text fields and the grid; otherwise the grid stays blank until a presentation is chosen. Leaving
 * the name field passes its trimmed text to the presentation lookup. Pressing Enter in the
 * presentation field takes the lookup's selected medicine and refreshes every value through
 * updateFields.
 */
package za.co.galdafen.administration;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.data.Medicine;
import za.co.galdafen.dispensing.ui.MedicineLookup;
import za.co.galdafen.dispensing.ui.MedicineNameLookup;
import za.co.galdafen.oaf.components.ValueLabel;
import za.co.galdafen.oaf.components.text.UppercaseDocument;
import za.co.galdafen.oaf.layout.ColumnLayout;
import za.co.galdafen.ui.FieldLabel;
import za.co.galdafen.ui.LogoLabel;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.TitledPanel;
import za.co.galdafen.utils.Utils;

public class ViewMedicinePanel extends JPanel
{
    /**
     * Holds every caption and value label; initialize places it in the NORTH region.
     */
    private TitledPanel medicinePanel;
    
    private JLabel medicineNameLabel;
    
    private JLabel medicineVariantLabel;
    
    private JLabel medicineFullNameLabel;
    
    private JLabel medicinePackSizeLabel;
    
    private JLabel medicinePackPriceLabel;
    
    private JLabel medicineUnitPriceLabel;
    
    private JLabel medicineNappiCodeLabel;
    
    private JLabel medicineCodeTextLabel;
    
    private JLabel medicineDispensingPackSizeLabel;
    
    private JLabel medicineMplPriceLabel;
    
    private JLabel medicineMrpPriceLabel;
    
    private JLabel medicineMmapPriceLabel;
    
    private JLabel medicineQmpPriceLabel;

	private JLabel medicineCapPriceLabel;
    
    private JLabel medicineGenericIdLabel;
    
    /**
     * Set only by getVariantText. The name field's verifier dereferences it, so both text fields
     * must exist before focus leaves the name field.
     */
    private MedicineLookup variantLookup;

    private JTextField nameText;
    
    private JTextField variantText;

    private ValueLabel fullNameField;
    
    private ValueLabel scheduleField;
    
    private ValueLabel packSizeField;

    private ValueLabel packPriceField;

    private ValueLabel unitPriceField;

    private ValueLabel nappiCodeField;
    
    private ValueLabel codeField;

    private ValueLabel dispensingPackSizeField;

    private ValueLabel mplPriceField;

    private ValueLabel mrpPriceField;
    
    private ValueLabel mmapPriceField;

    private ValueLabel qmpPriceFied;

    private ValueLabel capPriceField;

    private ValueLabel genericIdField;
    
    /**
     * The medicine currently shown. Enter in the presentation field overwrites it with the
     * lookup's selection, which may be null; in that case the value labels keep their previous
     * text.
     */
    private Medicine medicine;

    /**
     * The medicine is stored before initialize runs because building the grid reads it to decide
     * whether to pre-fill; null gives an empty form.
     */
    public ViewMedicinePanel(Medicine medicine)
    {
        super();
        this.medicine = medicine;
        initialize();
    }

    private void initialize()
    {
        // NORTH keeps the grid at its preferred height while the logo in CENTER takes the
        // remaining space.
        setLayout(new BorderLayout(2, 2));

        add(getChooseMedicinePanel(), BorderLayout.NORTH);
        add(new LogoLabel("mesdim.gif"), BorderLayout.CENTER);
    }

    /**
     * Only the panel itself is created lazily. The captions and value labels are rebuilt and added
     * on every call, so this relies on initialize being its single caller.
     */
    private TitledPanel getChooseMedicinePanel()
    {
        if (medicinePanel == null)
        {
            medicinePanel = new TitledPanel("Medicine Information");
            medicinePanel.setLayout(new ColumnLayout(4, 3, 3));
            medicinePanel.setBorder(new EmptyBorder(3, 3, 3, 3));

        }

        medicineNameLabel = new FieldLabel("Medicine Name");
        medicineVariantLabel = new FieldLabel("Presentation");
        medicineFullNameLabel = new JLabel("Full Name");
        medicinePackSizeLabel = new JLabel("Std Pack Size");
        medicineDispensingPackSizeLabel = new JLabel("Dispensing Pack Size");
        medicinePackPriceLabel = new JLabel("Pack Cost");
        medicineUnitPriceLabel = new JLabel("Unit Cost (SEP)");
        medicineMplPriceLabel = new JLabel("MPL Unit Price");
        medicineMrpPriceLabel = new JLabel("MRP Unit Price");
        medicineMmapPriceLabel = new JLabel("MMAP Unit Price");
        medicineQmpPriceLabel = new JLabel("QMP Unit Price");
        medicineCapPriceLabel = new JLabel("CAP Unit Price");
        medicineNappiCodeLabel = new JLabel("NAPPI Code");
        medicineCodeTextLabel = new JLabel("MedPrax Code");
        medicineGenericIdLabel = new JLabel("Generic ID");
        fullNameField = new ValueLabel();
        scheduleField = new ValueLabel();
        packSizeField = new ValueLabel();
        packPriceField = new ValueLabel();
        unitPriceField = new ValueLabel();
        nappiCodeField = new ValueLabel();
        codeField = new ValueLabel();
        dispensingPackSizeField = new ValueLabel();
        mplPriceField = new ValueLabel();
        mrpPriceField = new ValueLabel();
        mmapPriceField = new ValueLabel();
        qmpPriceFied = new ValueLabel();
        capPriceField = new ValueLabel();
        genericIdField = new ValueLabel();

        // Cost, size, code and generic ID values share one highlight setting, and the five
        // reference prices share another.
        packSizeField.setHighlight(0);
        dispensingPackSizeField.setHighlight(0);
        packPriceField.setHighlight(0);
        unitPriceField.setHighlight(0);
        nappiCodeField.setHighlight(0);
        codeField.setHighlight(0);

        mplPriceField.setHighlight(1);
        mrpPriceField.setHighlight(1);
        mmapPriceField.setHighlight(1);
        qmpPriceFied.setHighlight(1);
        capPriceField.setHighlight(1);
        
        genericIdField.setHighlight(0);

        // Numeric values are right-aligned; codes, generic ID and schedule are centred.
        packSizeField.setHorizontalAlignment(SwingConstants.RIGHT);
        dispensingPackSizeField.setHorizontalAlignment(SwingConstants.RIGHT);
        packPriceField.setHorizontalAlignment(SwingConstants.RIGHT);
        unitPriceField.setHorizontalAlignment(SwingConstants.RIGHT);
        nappiCodeField.setHorizontalAlignment(SwingConstants.CENTER);
        codeField.setHorizontalAlignment(SwingConstants.CENTER);
        mplPriceField.setHorizontalAlignment(SwingConstants.RIGHT);
        mrpPriceField.setHorizontalAlignment(SwingConstants.RIGHT);
        mmapPriceField.setHorizontalAlignment(SwingConstants.RIGHT);
        qmpPriceFied.setHorizontalAlignment(SwingConstants.RIGHT);
        capPriceField.setHorizontalAlignment(SwingConstants.RIGHT);
        genericIdField.setHorizontalAlignment(SwingConstants.CENTER);   
        scheduleField.setHorizontalAlignment(SwingConstants.CENTER); 

        // The full name gets 36 columns, matching the width given to both text fields; the
        // schedule needs only 3.
        fullNameField.setColumns(36);
        scheduleField.setColumns(3);
        packSizeField.setColumns(12);
        dispensingPackSizeField.setColumns(12);
        packPriceField.setColumns(12);
        unitPriceField.setColumns(12);
        nappiCodeField.setColumns(12);
        codeField.setColumns(12);
        mplPriceField.setColumns(12);
        mrpPriceField.setColumns(12);
        mmapPriceField.setColumns(12);
        qmpPriceFied.setColumns(12);
        capPriceField.setColumns(12);
        genericIdField.setColumns(12);        

        // Each caption is added directly before the value it names; keep that pairing when adding
        // or moving fields.
        medicinePanel.add(medicineNameLabel);
        medicinePanel.add(getNameText());
        medicinePanel.add(medicineVariantLabel);
        medicinePanel.add(getVariantText());
        medicinePanel.add(medicineFullNameLabel);
        medicinePanel.add(fullNameField);
        
        medicinePanel.add(new JLabel("Schedule"));
        medicinePanel.add(scheduleField);
        
        medicinePanel.add(medicinePackSizeLabel);
        medicinePanel.add(packSizeField);
        medicinePanel.add(medicineDispensingPackSizeLabel);
        medicinePanel.add(dispensingPackSizeField);
        medicinePanel.add(medicinePackPriceLabel);
        medicinePanel.add(packPriceField);

        medicinePanel.add(medicineCapPriceLabel);
        medicinePanel.add(capPriceField);

        medicinePanel.add(medicineUnitPriceLabel);
        medicinePanel.add(unitPriceField);
        medicinePanel.add(medicineMplPriceLabel);
        medicinePanel.add(mplPriceField);
        
        medicinePanel.add(medicineGenericIdLabel);
        medicinePanel.add(genericIdField);
        medicinePanel.add(medicineMrpPriceLabel);
        medicinePanel.add(mrpPriceField);
        
        medicinePanel.add(medicineNappiCodeLabel);
        medicinePanel.add(nappiCodeField);

        medicinePanel.add(medicineMmapPriceLabel);
        medicinePanel.add(mmapPriceField);
        
        medicinePanel.add(medicineCodeTextLabel);
        medicinePanel.add(codeField);
        medicinePanel.add(medicineQmpPriceLabel);
        medicinePanel.add(qmpPriceFied);
        // getNameText and getVariantText have already run above, so both text fields exist when
        // they are filled here.
        if (medicine != null)
        {
        	nameText.setText(medicine.getName());
        	variantText.setText(medicine.getPresentation());
        	updateFields();
        }
        return medicinePanel;
    }

    /**
     * Requires a non-null medicine, and both callers check this first. Pack sizes are formatted
     * with doubleToString and money with doubleToDecimalString.
     */
    private void updateFields()
    {
    	fullNameField.setText(medicine.getFullName());
        packSizeField.setText(Utils.doubleToString(medicine.getPackSize()));
        packPriceField.setText(Utils.doubleToDecimalString(medicine.getCostPrice()));
        unitPriceField.setText(Utils.doubleToDecimalString(medicine.getUnitPrice()));
        nappiCodeField.setText(medicine.getNappiCode());
        codeField.setText(medicine.getCode());
        dispensingPackSizeField.setText(Utils.doubleToString(medicine.getDispensingPackSize()));
        // Prices are fetched by code in the order MPL, MRP, MMAP, QMP, CAP. If one lookup throws,
        // the error is shown, later prices in this block keep their old text, and generic ID and
        // schedule are still set.
        try
        {
            mplPriceField.setText(Utils.doubleToDecimalString(medicine.getReferencePrice("MPL")));
            mrpPriceField.setText(Utils.doubleToDecimalString(medicine.getReferencePrice("MRP")));
            mmapPriceField.setText(Utils.doubleToDecimalString(medicine.getReferencePrice("MMAP")));
            qmpPriceFied.setText(Utils.doubleToDecimalString(medicine.getReferencePrice("QMP")));
            capPriceField.setText(Utils.doubleToDecimalString(medicine.getReferencePrice("CAP")));

        }
        catch (CacheException ce)
        {
        	GaldaFen.showException(ce);
        }
        genericIdField.setText(medicine.getGenericId());
        // The schedule is an int, so a schedule of 3 displays as "3".
        scheduleField.setText(Integer.toString(medicine.getSchedule()));
    }

    /**
     * The name field is uppercase-only and has a name lookup attached. Its verifier is what links
     * it to the presentation lookup.
     */
    private JTextField getNameText()
    {
        if (nameText == null)
        {
        	nameText = new JTextField();
        	nameText.setDocument(new UppercaseDocument(50));
        	nameText.setColumns(36);
        	MedicineNameLookup.attachMedicineNameLookup(nameText,0,0, 240, 100);
            nameText.setInputVerifier(new InputVerifier()
            {
            	// Always returns true, so focus is never held in the name field; the verifier is
            	// used only to hand the trimmed name to variantLookup.
            	public boolean verify(JComponent input)
                {
                    variantLookup.setMedicineName(nameText.getText().trim());;
                    return true;
                }
            });
        }
        return nameText;
    }

    private JTextField getVariantText()
    {
        if (variantText == null)
        {
        	variantText = new JTextField();
        	variantText.setDocument(new UppercaseDocument(50));
        	variantText.setColumns(36);
            // The returned lookup is kept because the name verifier and the Enter handler below
            // both read it.
            variantLookup = MedicineLookup
            .attachAcuteMedicineLookup(variantText, 0, 0, 305, 100);
            variantText.addActionListener(new ActionListener()
            {
				public void actionPerformed(ActionEvent e)
                {
                	// Enter in a JTextField fires this listener; fields refresh only when the
                	// lookup actually has a selection.
                	medicine = variantLookup.getSelectedMedicine();
                    if (medicine != null)
                    	updateFields();
                    
                }
            });
        }
        return variantText;
    }

    /**
     * Safe to call only after construction, since nameText is created while the constructor builds
     * the grid.
     */
    public void activate()
    {
    	nameText.requestFocus();
    }
}
