/*
 * Panel showing the amount to be claimed from a card, formatted by Utils.doubleToDecimalString in
 * a right-aligned value label.
 */
package za.co.galdafen.payments.ui;

import java.awt.FlowLayout;

import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import za.co.galdafen.oaf.components.ValueLabel;
import za.co.galdafen.ui.FieldLabel;
import za.co.galdafen.utils.Utils;

public class DebitCardPurchasePanel extends JPanel {
	private JPanel amountPanel;
	private double amount;

	public DebitCardPurchasePanel(final double iamount) {
		super();
		// Must be set before getAmountPanel runs, because the label text is taken from amount when
		// the panel is built.
		amount = iamount;
		add(getAmountPanel());
	}

	public JPanel getAmountPanel() {
		// Built on the first call and the same panel is returned after that.
		if (amountPanel == null) {
			amountPanel = new JPanel();
			amountPanel.setLayout(new FlowLayout());
			amountPanel.setBorder(new EmptyBorder(3, 3, 3, 3));
			amountPanel.add(new FieldLabel("Amount to be claimed from card "));

			final ValueLabel amt = new ValueLabel(Utils
					.doubleToDecimalString(amount));
			amt.setHighlight(0);
			amt.setColumns(8);
			amt.setHorizontalAlignment(SwingConstants.RIGHT);
			amountPanel.add(amt);

		}
		return amountPanel;
	}

}
