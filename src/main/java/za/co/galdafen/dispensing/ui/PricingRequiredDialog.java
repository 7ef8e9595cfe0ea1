/*
 * Shows a modal warning that a dispensed drug's price is above the reference price set by the
 * bill's medical aid dispensing rule, and lets the user resolve it. The constructor picks the rule
 * from the dispensing type, builds the grid of drug, quantity and amount values, and fills it
 * through refresh. Each button ends the dialog with a different price and medicine: keep the
 * current ones, swap in an equivalent drug from ReplaceDrugView, or charge the reference price.
 * The static entry point blocks while the modal dialog is open, then copies the final price and
 * medicine into static fields for the caller to read.
 */
package za.co.galdafen.dispensing.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import za.co.galdafen.billing.Bill;
import za.co.galdafen.data.Medicine;
import za.co.galdafen.dispensing.MedicineRule;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.components.ValueLabel;
import za.co.galdafen.oaf.layout.ButtonAreaLayout;
import za.co.galdafen.oaf.usecase.InteractionNode;
import za.co.galdafen.ui.FieldLabel;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.Strings;
import za.co.galdafen.utils.Utils;

public class PricingRequiredDialog extends JDialog {
    protected ValueLabel nameField;
    protected ValueLabel qtyField;
    protected ValueLabel priceField;
    protected ValueLabel pricingField;
    protected ValueLabel maxPriceField;
    protected ValueLabel diffField;
    protected ValueLabel diffPriceField;

    private JButton acceptButton;
    private JButton replaceButton;
    private JButton pricingButton;
    
    /**
     * Dispensing rule chosen in the constructor from type; it supplies both the reference price
     * list name and every maximum price shown.
     */
    private MedicineRule rule;
    private String pricingName;
    private Medicine medicine;
    private double quantity;
    private double price;
    private Bill bill;
    /**
     * -1 selects the materials rule for the bill's place of service, 0 the acute rule, and any
     * other value the chronic rule.
     */
    private int type;
    private Integer scriptType;

    /**
     * Shared by every instance and written only by showPricingRequiredPopup once its dialog
     * closes, so they hold the result of the most recent popup.
     */
    private static Medicine selectedMedicine;
    private static double selectedPrice;
    /**
     * Interaction node, looked up lazily by updateNode on the first replace and reused afterwards.
     */
    private InteractionNode node;

    private PricingRequiredDialog(Bill bill, int type, Medicine medicine, double price, double quantity, Integer scriptType) {
        // The dialog is modal and owned by the main frame, so setVisible(true) blocks the caller
        // until dispose is called.
        super(GaldaFen.getMainFrame(), true);
        this.bill = bill;
        this.type = type;
        // The cast assumes every rule returned by the medical aid option is a MedicineRule; a
        // different type throws ClassCastException here.
        rule = (MedicineRule) (type == -1 ? bill.getMedicalAidOption().getMaterialsRule(bill.getPlaceOfService()) : type == 0 ? bill.getMedicalAidOption().getAcuteDispensingRule() : bill.getMedicalAidOption().getChronicDispensingRule());
        pricingName = rule.getReferencePriceList();
        this.medicine = medicine;
        this.price = price;
        this.quantity = quantity;
        this.scriptType=scriptType;

        // The title, the reference row label and the charge button all include pricingName.
        setTitle(Strings.formatString("PricingRequiredDialog._Pricing_Required", pricingName));
        setResizable(false);
        JPanel contentPane = new JPanel(new BorderLayout(3, 3));
        contentPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        setContentPane(contentPane);
        Insets insets = new Insets(0, 0, 2, 2);
        JPanel mainPanel = new JPanel(new GridBagLayout());
        mainPanel.add(new FieldLabel(Strings.getString("PricingRequiredDialog.DrugDispensed")), new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));
        mainPanel.add(new FieldLabel(Strings.getString("Qty")), new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, insets, 0, 0));
        mainPanel.add(new FieldLabel(Strings.getString("Amount")), new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0));
        mainPanel.add(nameField = new ValueLabel(), new GridBagConstraints(0, 1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));
        nameField.setColumns(35);
        nameField.setHighlight(ValueLabel.HIGHLIGHT_DIM);
        mainPanel.add(qtyField = new ValueLabel(), new GridBagConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0));
        qtyField.setHorizontalAlignment(SwingConstants.CENTER);
        qtyField.setColumns(6);
        qtyField.setHighlight(ValueLabel.HIGHLIGHT_DIM);
        mainPanel.add(priceField = new ValueLabel(), new GridBagConstraints(2, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0));
        priceField.setColumns(8);
        priceField.setHorizontalAlignment(SwingConstants.RIGHT);
        priceField.setHighlight(ValueLabel.HIGHLIGHT_DIM);
        // The reference row's label and amount share a blue highlight, set apart from the dimmed
        // dispensed row above.
        mainPanel.add(pricingField = new ValueLabel(pricingName + Strings.getString("PricingRequiredDialog._Price")), new GridBagConstraints(0, 2, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));
        pricingField.setColumns(25);
        pricingField.setHighlightColor(Color.blue);
        mainPanel.add(maxPriceField = new ValueLabel(), new GridBagConstraints(2, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0));
        maxPriceField.setColumns(8);
        maxPriceField.setHorizontalAlignment(SwingConstants.RIGHT);
        maxPriceField.setHighlightColor(Color.blue);
        mainPanel.add(diffField = new ValueLabel(Strings.getString("Difference")), new GridBagConstraints(0, 3, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));
        diffField.setColumns(25);
        diffField.setHighlight(ValueLabel.HIGHLIGHT_BRIGHT);
        mainPanel.add(new JLabel());
        mainPanel.add(diffPriceField = new ValueLabel(), new GridBagConstraints(2, 3, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0));
        diffPriceField.setColumns(8);
        diffPriceField.setHorizontalAlignment(SwingConstants.RIGHT);
        diffPriceField.setHighlight(ValueLabel.HIGHLIGHT_BRIGHT);
        contentPane.add(mainPanel, BorderLayout.CENTER);
        JPanel southPanel = new JPanel(new ButtonAreaLayout());
        southPanel.add(acceptButton = new JButton(Strings.getString("PricingRequiredDialog.AcceptCurrentPrice")));
        acceptButton.setMnemonic('A');
        acceptButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Accepting leaves price and medicine exactly as passed in, so the caller gets
                // back its own values.
                dispose();
            }
        });
        southPanel.add(replaceButton= new JButton(Strings.getString("PricingRequiredDialog.ReplaceDrugWithEquivalent")));
        replaceButton.setMnemonic('R');
        replaceButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                replaceButtonActionPerformed();
            }
        });
        southPanel.add(pricingButton = new JButton(Strings.formatString("PricingRequiredDialog.Charge", pricingName)));
        pricingButton.setMnemonic('M');
        pricingButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                pricingButtonActionPerformed(e);
            }
        });
        contentPane.add(southPanel, BorderLayout.SOUTH);
        // pack sizes the dialog from the column counts set above, before refresh fills in any
        // text.
        pack();
        refresh();
    }

    protected void replaceButtonActionPerformed() {
        // Puts the current medicine and bill into the interaction node before the replace dialog
        // opens.
        updateNode();
        ReplaceDrugView dialog = new ReplaceDrugView(Application.getInstance().getApplicationFrame());
        ReplaceDrugViewModel viewModel = new ReplaceDrugViewModel();
        viewModel.setOriginalMedicine(new MedicineViewModel(medicine, scriptType));
        dialog.setViewModel(viewModel);        
        // ReplaceDrugView is modal, so this call returns only once that dialog is disposed, and
        // its view model then holds the choice.
        dialog.setVisible(true);
        MedicineViewModel view = dialog.getViewModel().getSelectedMedicine();
        // A null result, or a choice with the same code as the current medicine, changes nothing
        // and leaves this dialog open.
        if (view != null && !view.getCode().equals(medicine.getCode())) {
            medicine = view.getMedicine();
            // The price is recomputed from the new drug's unit price: for example a unit price of
            // 10 and quantity 3 give 30 before VAT is added and the total rounded.
            price = Utils.roundDecimalValue(Utils.addVAT(medicine.getUnitPrice() * quantity));
            // If the new drug is within the reference price the dialog closes with it; otherwise
            // the rows are redrawn to show the new drug and its new difference.
            if (price <= getMaxPrice())
                dispose();
            else
                refresh();
        }
    }

    protected void pricingButtonActionPerformed(ActionEvent e) {
        // Charging replaces the price with the reference maximum, which is 0.0 when the rule gave
        // no reference price.
        price = getMaxPrice();
        dispose();
    }

    /**
     * Final, so the constructor's call always runs this body; it is also used after a replacement
     * that is still over the reference price.
     */
    final void refresh() {
        nameField.setText(medicine.getFullName());
        qtyField.setText(Utils.doubleToString(quantity));
        priceField.setText(Utils.doubleToDecimalString(price));
        double maxPrice = getMaxPrice();
        maxPriceField.setText(Utils.doubleToDecimalString(maxPrice));
        // The difference is price minus maximum, so with a price of 120.50 and a maximum of 100.00
        // it shows 20.50, and a negative value would mean the price is under the maximum.
        diffPriceField.setText(Utils.doubleToDecimalString(price - maxPrice));
    }

    private double getMaxPrice() {
        // The reference price is computed for the whole quantity, not per unit.
        double maxPrice = rule.getReferencePrice(medicine, quantity);
        // Double.MAX_VALUE is treated as no reference price and shown as 0.0, so the difference
        // then equals the full price.
        if (maxPrice == Double.MAX_VALUE) maxPrice = 0.0;
        else maxPrice = Utils.roundDecimalValue(maxPrice);
        return maxPrice;
    }

    protected Medicine getMedicine() {
        return medicine;
    }

    /**
     * Builds the dialog, centres it on the main frame, blocks while it is open, and then publishes
     * its final price and medicine through the static getters.
     */
    public static final void showPricingRequiredPopup(Bill bill, int type, Medicine medicine, double price, double quantity, Integer scriptType) {

        PricingRequiredDialog dialog = new PricingRequiredDialog(bill, type, medicine, price, quantity,scriptType);
        Rectangle r = GaldaFen.getMainFrame().getBounds();
        Point p = new Point();

        // Half the frame size minus half the dialog size centres it; a frame at x=100 with width
        // 1000 and a dialog 400 wide gives x = 100 + 500 - 200 = 400.
        p.x = r.x + (r.width >>> 1) - (dialog.getWidth() >> 1);
        p.y = r.y + (r.height >>> 1) - (dialog.getHeight() >> 1);

        dialog.setLocation(p);
        dialog.setVisible(true);
        // Reached only after the dialog is disposed, so these are the values left by whichever
        // button closed it.
        selectedPrice = dialog.price;
        selectedMedicine = dialog.medicine;
    }

    public double getPrice() {
        return price;
    }

    /**
     * Before any popup has closed this returns null, and getSelectedPrice returns 0.0.
     */
    public static Medicine getSelectedMedicine() {
        return selectedMedicine;
    }

    public static double getSelectedPrice() {
        return selectedPrice;
    }

    private void updateNode() {
        // The node is fetched once from the application and cached in the field for later calls.
        if (node == null) node = Application.getInstance().getCurrentNode();
        node.put("medicine", medicine);
        node.put("bill", bill);
    }
}
