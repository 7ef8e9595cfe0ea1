package za.co.galdafen.account.ui;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Font;

import javax.swing.JPanel;
import javax.swing.SwingConstants;

import za.co.galdafen.account.Account;
import za.co.galdafen.oaf.components.ValueLabel;

/**
 * This class displays a basic header for Account details.
 */
public class AccountHeaderForm extends JPanel {

    private ValueLabel titleLabel;
    private ValueLabel accNoField;
    private ValueLabel accField;
    private ValueLabel accDetField;
    private Account account;

    /**
     * Constructor.
     */
    public AccountHeaderForm() {
        this(null);
    }

    /**
     * Constructor with parameter.
     * @param account the account whose details are to be displayed
     */
    public AccountHeaderForm(Account account) {
        this.account = account;
        initialize();
        refresh();
    }

    /**
     * Builds this panel with appropriate UI components.
     */
    private void initialize() {
        titleLabel = new ValueLabel();
        accNoField = new ValueLabel();
        accField = new ValueLabel();
        accDetField = new ValueLabel();

        CellConstraints cc = new CellConstraints();

        setName("this");

        titleLabel.setText("Account");
        titleLabel.setHighlight(0);
        titleLabel.setHorizontalAlignment(SwingConstants.LEFT);
        titleLabel.setFont(new Font("Dialog", Font.BOLD, 11));
        titleLabel.setName("titleLabel");

        accNoField.setHighlight(0);
        accNoField.setName("accNoField");

        accField.setHighlight(0);
        accField.setName("accField");

        accDetField.setHighlight(0);
        accDetField.setName("accDetField");
        PanelBuilder builder = new PanelBuilder(
                new FormLayout(
                        "2*(35dlu, left:1px), [100dlu,min,200dlu]:grow, left:1px, [35dlu,min,100dlu]:grow",
                        "default"), this);

        // Add components to the grid using CellConstraints to specify their location.
        builder.add(titleLabel, cc.xy(1, 1));
        builder.add(accNoField, cc.xy(3, 1));
        builder.add(accField, cc.xy(5, 1));
        builder.add(accDetField, cc.xy(7, 1));
    }

    /**
     * This method used to set the details of the account whose details are to be displayed.
     * @param account the account whose details are to be displayed
     */
    public void setAccount(Account account) {
        this.account = account;
        refresh();
    }

    /**
     * This method populates the each form item with values from the account object.
     */
    public final void refresh() {
        accField.setText(account == null ? "" : account.getName());
        // A negative account number means no number is shown, so the filing reference is displayed
        // instead. For example, -1 shows the filing reference, while 1234 shows "1234".
        accNoField.setText(account == null ? "" : account.getNumber() < 0 ? account.getFilingReference() : Long.toString(account.getNumber()));
        // The phone values are joined as they are, so a missing number is shown as whatever text
        // the account returns for it.
        accDetField.setText(account == null ? "" : "Tel: " + account.getTelNumber() + "  Cell: " + account.getCellNumber());
    }
}
