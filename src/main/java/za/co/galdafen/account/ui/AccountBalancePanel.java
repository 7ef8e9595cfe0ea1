/*
 * Shows an account's outstanding balance split into age buckets (current, 30, 60, 90+) plus
 * unallocated payments. It has two modes: a detailed three-row grid (account totals, medical-aid
 * share, patient share) and a compact single row that adds medical-aid and patient liability
 * totals. initialize builds every label and an 18-column, 5-row FormLayout once.
 * updateFieldVisibility then resizes columns and rows and hides components to match detailedView,
 * and refresh reads totals from the Account and fills only the fields the current mode shows. The
 * toggle button, setDetailedView and refresh keep detailedView and the button's selected state in
 * step, and clicking the balance or any unallocated value opens a follow-up UI step for the
 * account.
 */
package za.co.galdafen.account.ui;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;

import java.awt.Color;
import java.awt.Insets;
import java.awt.event.MouseEvent;
import java.beans.Beans;
import java.util.Calendar;
import java.util.Date;

import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.event.ChangeEvent;

import za.co.galdafen.account.Account;
import za.co.galdafen.data.Allocation;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.components.ValueLabel;
import za.co.galdafen.payments.ui.ViewUnalocatedPaymentsStep;
import za.co.galdafen.utils.Copyright;
import za.co.galdafen.utils.Utils;

@Copyright("2008 Sample Vendor. All rights reserved")
public class AccountBalancePanel extends JPanel {

    /**
     * True for the three-row grid, false for the compact row; it starts detailed, and
     * setDetailedView is its only writer, re-running both updateFieldVisibility and refresh so
     * layout and values follow the change.
     */
    private boolean detailedView = true;
    /**
     * Row 1 components: whole-account totals, plus the claim and due pairs that only appear in
     * compact view.
     */
    private ValueLabel outstandingLabel;
    private ValueLabel balanceField;
    private ValueLabel currentLabel;
    private ValueLabel currentField;
    private ValueLabel period30Label;
    private ValueLabel period30Field;
    private ValueLabel period60Label;
    private ValueLabel period60Field;
    private ValueLabel period90Label;
    private ValueLabel period90Field;
    private ValueLabel unallocLabel;
    private ValueLabel unallocField;
    private ValueLabel claimLabel;
    private ValueLabel claimField;
    private ValueLabel dueLabel;
    private ValueLabel dueField;
    private JToggleButton expandButton;
    /**
     * Row 3 components: the medical-aid share of each bucket, shown only in detailed view.
     */
    private ValueLabel medAidLabel;
    private ValueLabel medAidBalanceField;
    private ValueLabel medAidCurrentLabel;
    private ValueLabel medAidCurrentField;
    private ValueLabel medAidPeriod30Label;
    private ValueLabel medAidPeriod30Field;
    private ValueLabel medAidPeriod60Label;
    private ValueLabel medAidPeriod60Field;
    private ValueLabel medAidPeriod90Label;
    private ValueLabel medAidPeriod90Field;
    private ValueLabel medAidUnallocLabel;
    private ValueLabel medAidUnallocField;
    /**
     * Row 5 components: the patient share of each bucket, shown only in detailed view.
     */
    private ValueLabel patOutstandingLabel;
    private ValueLabel patBalanceField;
    private ValueLabel patCurrentLabel;
    private ValueLabel patCurrentField;
    private ValueLabel patPeriod30Label;
    private ValueLabel patPeriod30Field;
    private ValueLabel patPeriod60Label;
    private ValueLabel patPeriod60Field;
    private ValueLabel patPeriod90Label;
    private ValueLabel patPeriod90Field;
    private ValueLabel patUnallocLabel;
    private ValueLabel patUnallocField;
    /**
     * May be null, in which case refresh only blanks the balance and the click handlers do
     * nothing.
     */
    private Account account = null;

    /**
     * With no account the panel is laid out and the toggle synced, but no values are loaded until
     * setAccount is called.
     */
    public AccountBalancePanel() {
        super();
        initialize();
        refresh();
    }

    public AccountBalancePanel(Account account) {
        super();
        // Stored before initialize and refresh so the first refresh already shows this account's
        // totals.
        this.account = account;
        initialize();
        refresh();
    }

    /**
     * Shared by the total, medical-aid and patient unallocated fields; only a single left click
     * with an account loaded replaces the current UI step, while double clicks, other buttons or a
     * null account are ignored.
     */
    private void unallocFieldMouseClicked(MouseEvent event) {
        if (account != null && event.getButton() == MouseEvent.BUTTON1 && event.getClickCount() == 1) {
            Application.getInstance().setUiStep(new ViewUnalocatedPaymentsStep(account));
        }
    }

    /**
     * Same click rule as the unallocated fields, but it opens the outstanding-bills step instead.
     */
    private void balanceFieldMouseClicked(MouseEvent event) {
        if (account != null && event.getButton() == MouseEvent.BUTTON1 && event.getClickCount() == 1) {
            Application.getInstance().setUiStep(new ViewOutstandingBillsStep(account));
        }
    }

    private void expandButtonStateChanged(ChangeEvent event) {
        // The button is selected in detailed view, and (!selected) == detailedView is true only
        // when the two differ: detailedView true and the user deselecting gives !false == true, so
        // setDetailedView(false) runs. refresh calls setSelected(detailedView), which fires this
        // listener again, but then they match and nothing happens, so the change does not loop.
        if (!expandButton.isSelected() == detailedView) {
            setDetailedView(expandButton.isSelected());
        }
    }

    /**
     * Creates every component, sets its text, width and click handling, then places them on a
     * FormLayout owned by this panel; it must run before updateFieldVisibility or refresh, since
     * both use these fields and that layout.
     */
    private void initialize() {
        outstandingLabel = new ValueLabel();
        balanceField = new ValueLabel();
        currentLabel = new ValueLabel();
        currentField = new ValueLabel();
        period30Label = new ValueLabel();
        period30Field = new ValueLabel();
        period60Label = new ValueLabel();
        period60Field = new ValueLabel();
        period90Label = new ValueLabel();
        period90Field = new ValueLabel();
        unallocLabel = new ValueLabel();
        unallocField = new ValueLabel();
        claimLabel = new ValueLabel();
        claimField = new ValueLabel();
        dueLabel = new ValueLabel();
        dueField = new ValueLabel();
        expandButton = new JToggleButton();
        medAidLabel = new ValueLabel();
        medAidBalanceField = new ValueLabel();
        medAidCurrentLabel = new ValueLabel();
        medAidCurrentField = new ValueLabel();
        medAidPeriod30Label = new ValueLabel();
        medAidPeriod30Field = new ValueLabel();
        medAidPeriod60Label = new ValueLabel();
        medAidPeriod60Field = new ValueLabel();
        medAidPeriod90Label = new ValueLabel();
        medAidPeriod90Field = new ValueLabel();
        medAidUnallocLabel = new ValueLabel();
        medAidUnallocField = new ValueLabel();
        patOutstandingLabel = new ValueLabel();
        patBalanceField = new ValueLabel();
        patCurrentLabel = new ValueLabel();
        patCurrentField = new ValueLabel();
        patPeriod30Label = new ValueLabel();
        patPeriod30Field = new ValueLabel();
        patPeriod60Label = new ValueLabel();
        patPeriod60Field = new ValueLabel();
        patPeriod90Label = new ValueLabel();
        patPeriod90Field = new ValueLabel();
        patUnallocLabel = new ValueLabel();
        patUnallocField = new ValueLabel();


        CellConstraints cc = new CellConstraints();

        outstandingLabel.setText("Out:");
        // Highlight starts at 0, the value getHighlight gives for a zero amount; refresh raises it
        // to 2 for nonzero amounts on the fields it highlights.
        balanceField.setHighlight(0);
        balanceField.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        balanceField.setColumns(5);
        balanceField.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR));
        // Every click reaches balanceFieldMouseClicked, which filters by button and click count.
        balanceField.addMouseListener(new java.awt.event.MouseAdapter() {

            @Override
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                balanceFieldMouseClicked(evt);
            }
        });

        currentLabel.setText("Cur");
        currentLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        currentLabel.setColumns(3);

        currentField.setHighlight(0);
        currentField.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        currentField.setColumns(5);

        period30Label.setText("30");
        period30Label.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        period30Label.setColumns(3);

        period30Field.setHighlight(0);
        period30Field.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        period30Field.setColumns(5);

        period60Label.setText("60");
        period60Label.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        period60Label.setColumns(3);

        period60Field.setHighlight(0);
        period60Field.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        period60Field.setColumns(5);

        period90Label.setText("90+");
        period90Label.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        period90Label.setColumns(3);

        period90Field.setHighlight(0);
        period90Field.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        period90Field.setColumns(5);

        unallocLabel.setText("Una:");
        unallocLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);

        unallocField.setHighlight(0);
        unallocField.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        unallocField.setColumns(5);
        unallocField.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR));
        unallocField.addMouseListener(new java.awt.event.MouseAdapter() {

            @Override
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                unallocFieldMouseClicked(evt);
            }
        });

        // The claim and due pairs are shown only in compact view, where they carry the medical-aid
        // and patient outstanding totals that detailed view puts in rows 3 and 5.
        claimLabel.setText("MedAid:");
        claimLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        claimLabel.setColumns(5);

        claimField.setHighlight(0);
        claimField.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        claimField.setColumns(5);

        dueLabel.setText("Liab:");
        dueLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        dueLabel.setColumns(4);

        dueField.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        dueField.setColumns(5);
        dueField.setHighlight(0);

        // A borderless, unfocusable toggle with separate icons for its unselected and selected
        // states; selected stands for detailed view.
        expandButton.setBorder(null);
        expandButton.setIcon(new ImageIcon(getClass().getResource("/za/co/galdafen/oaf/icons/tiny/expand.png")));
        expandButton.setMargin(new Insets(1, 1, 1, 1));
        expandButton.setSelectedIcon(new ImageIcon(getClass().getResource("/za/co/galdafen/oaf/icons/tiny/collapse.png")));
        expandButton.setOpaque(true);
        expandButton.setBorderPainted(false);
        expandButton.setBackground(new Color(128, 137, 255));
        expandButton.setFocusable(false);
        expandButton.setVerticalAlignment(javax.swing.SwingConstants.TOP);
        // A change listener also sees the programmatic setSelected in refresh, which
        // expandButtonStateChanged then ignores when nothing differs.
        expandButton.addChangeListener(new javax.swing.event.ChangeListener() {

            public void stateChanged(ChangeEvent evt) {
                expandButtonStateChanged(evt);
            }
        });


        medAidLabel.setText("MedAid:");

        medAidBalanceField.setHighlight(0);
        medAidBalanceField.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        medAidBalanceField.setColumns(5);

        // The medical-aid and patient bucket labels get no text and only keep row 1's header width
        // in their cells.
        medAidCurrentLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        medAidCurrentLabel.setColumns(3);

        medAidCurrentField.setHighlight(0);
        medAidCurrentField.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        medAidCurrentField.setColumns(5);

        medAidPeriod30Label.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        medAidPeriod30Label.setColumns(3);

        medAidPeriod30Field.setHighlight(0);
        medAidPeriod30Field.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        medAidPeriod30Field.setColumns(5);

        medAidPeriod60Label.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        medAidPeriod60Label.setColumns(3);

        medAidPeriod60Field.setHighlight(0);
        medAidPeriod60Field.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        medAidPeriod60Field.setColumns(5);

        medAidPeriod90Label.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        medAidPeriod90Label.setColumns(3);

        medAidPeriod90Field.setHighlight(0);
        medAidPeriod90Field.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        medAidPeriod90Field.setColumns(5);

        medAidUnallocLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);

        medAidUnallocField.setHighlight(0);
        medAidUnallocField.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        medAidUnallocField.setColumns(5);
        medAidUnallocField.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR));
        // The unallocated fields in rows 3 and 5 reuse the row-1 handler, so each opens the same
        // account-wide unallocated-payments view.
        medAidUnallocField.addMouseListener(new java.awt.event.MouseAdapter() {

            @Override
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                unallocFieldMouseClicked(evt);
            }
        });

        patOutstandingLabel.setText("Liab:");

        patBalanceField.setHighlight(0);
        patBalanceField.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        patBalanceField.setColumns(5);

        patCurrentLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        patCurrentLabel.setColumns(3);

        patCurrentField.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        patCurrentField.setHighlight(0);
        patCurrentField.setColumns(5);

        patPeriod30Label.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        patPeriod30Label.setColumns(3);

        patPeriod30Field.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        patPeriod30Field.setHighlight(0);
        patPeriod30Field.setColumns(5);

        patPeriod60Label.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        patPeriod60Label.setColumns(3);

        patPeriod60Field.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        patPeriod60Field.setHighlight(0);
        patPeriod60Field.setColumns(5);

        patPeriod90Label.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        patPeriod90Label.setColumns(3);

        patPeriod90Field.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        patPeriod90Field.setHighlight(0);
        patPeriod90Field.setColumns(5);

        patUnallocLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);

        patUnallocField.setHighlight(0);
        patUnallocField.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        patUnallocField.setColumns(5);
        patUnallocField.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR));
        patUnallocField.addMouseListener(new java.awt.event.MouseAdapter() {

            @Override
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                unallocFieldMouseClicked(evt);
            }
        });

        // The column spec expands to 18 columns: a pref label column, label/value pairs through
        // column 16, a 1px gap at 17 and the toggle at 18. The row spec expands to 5 rows (pref,
        // 1px, pref, 1px, pref), so data sits in rows 1, 3 and 5. Passing this makes the builder
        // install the layout on the panel itself, which updateFieldVisibility relies on when it
        // casts getLayout().
        PanelBuilder builder = new PanelBuilder(new FormLayout("pref, 3*(pref:grow, default), 2*(pref:grow, pref), 2*(pref:grow, default), pref:grow, 1px, default", "2*(pref, top:1px), pref"), this);
        // Labels sit in odd columns with their values in the following even column; columns 13 to
        // 16 of row 1 hold the compact-only claim and due pairs.
        builder.add(outstandingLabel, cc.xy(1, 1));
        builder.add(balanceField, cc.xy(2, 1));
        builder.add(currentLabel, cc.xy(3, 1));
        builder.add(currentField, cc.xy(4, 1));
        builder.add(period30Label, cc.xy(5, 1));
        builder.add(period30Field, cc.xy(6, 1));
        builder.add(period60Label, cc.xy(7, 1));
        builder.add(period60Field, cc.xy(8, 1));
        builder.add(period90Label, cc.xy(9, 1));
        builder.add(period90Field, cc.xy(10, 1));
        builder.add(unallocLabel, cc.xy(11, 1));
        builder.add(unallocField, cc.xy(12, 1));
        builder.add(claimLabel, cc.xy(13, 1));
        builder.add(claimField, cc.xy(14, 1));
        builder.add(dueLabel, cc.xy(15, 1));
        builder.add(dueField, cc.xy(16, 1));
        // The toggle spans all five rows in column 18, beside the 1px gap column.
        builder.add(expandButton, cc.xywh(18, 1, 1, 5));
        builder.add(medAidLabel, cc.xy(1, 3));
        builder.add(medAidBalanceField, cc.xy(2, 3));
        builder.add(medAidCurrentLabel, cc.xy(3, 3));
        builder.add(medAidCurrentField, cc.xy(4, 3));
        builder.add(medAidPeriod30Label, cc.xy(5, 3));
        builder.add(medAidPeriod30Field, cc.xy(6, 3));
        builder.add(medAidPeriod60Label, cc.xy(7, 3));
        builder.add(medAidPeriod60Field, cc.xy(8, 3));
        builder.add(medAidPeriod90Label, cc.xy(9, 3));
        builder.add(medAidPeriod90Field, cc.xy(10, 3));
        builder.add(medAidUnallocLabel, cc.xy(11, 3));
        builder.add(medAidUnallocField, cc.xy(12, 3));
        builder.add(patOutstandingLabel, cc.xy(1, 5));
        builder.add(patBalanceField, cc.xy(2, 5));
        builder.add(patCurrentLabel, cc.xy(3, 5));
        builder.add(patCurrentField, cc.xy(4, 5));
        builder.add(patPeriod30Label, cc.xy(5, 5));
        builder.add(patPeriod30Field, cc.xy(6, 5));
        builder.add(patPeriod60Label, cc.xy(7, 5));
        builder.add(patPeriod60Field, cc.xy(8, 5));
        builder.add(patPeriod90Label, cc.xy(9, 5));
        builder.add(patPeriod90Field, cc.xy(10, 5));
        builder.add(patUnallocLabel, cc.xy(11, 5));
        builder.add(patUnallocField, cc.xy(12, 5));

        // Applies the starting mode so the panel already has its detailed shape before the
        // constructor's refresh.
        updateFieldVisibility();
    }

    /**
     * Switches modes by rewriting column and row specs as well as visibility. In detailed view
     * column 4 (current values) grows, columns 14 and 16 (claim and due values) collapse to 0px
     * and spacer rows 2 and 4 are 1px; compact view swaps those columns and flattens the spacers
     * to 0px.
     */
    private void updateFieldVisibility() {
        FormLayout layout = (FormLayout) this.getLayout();
        ColumnSpec zeroCS = ColumnSpec.decode("fill:0px");
        ColumnSpec normalCS = ColumnSpec.decode("fill:default:grow");
        // Columns 14 and 16 share one spec: zero wide in detailed view and growing in compact
        // view, the reverse of column 4.
        ColumnSpec investigateCS = this.detailedView ? zeroCS : normalCS;
        RowSpec space = RowSpec.decode(this.detailedView ? "1px" : "0px");
        layout.setColumnSpec(4, this.detailedView ? normalCS : zeroCS);
        layout.setColumnSpec(14, investigateCS);
        layout.setColumnSpec(16, investigateCS);
        layout.setRowSpec(2, space);
        layout.setRowSpec(4, space);
        currentField.setVisible(this.detailedView);
        currentLabel.setVisible(this.detailedView);
        dueLabel.setVisible(!this.detailedView);
        dueField.setVisible(!this.detailedView);
        claimLabel.setVisible(!this.detailedView);
        claimField.setVisible(!this.detailedView);
        patBalanceField.setVisible(this.detailedView);
        patOutstandingLabel.setVisible(this.detailedView);
        patCurrentField.setVisible(this.detailedView);
        patCurrentLabel.setVisible(this.detailedView);
        patPeriod30Field.setVisible(this.detailedView);
        patPeriod30Label.setVisible(this.detailedView);
        patPeriod60Field.setVisible(this.detailedView);
        patPeriod60Label.setVisible(this.detailedView);
        patPeriod90Field.setVisible(this.detailedView);
        patPeriod90Label.setVisible(this.detailedView);
        patUnallocField.setVisible(this.detailedView);
        patUnallocLabel.setVisible(this.detailedView);
        medAidBalanceField.setVisible(this.detailedView);
        medAidLabel.setVisible(this.detailedView);
        medAidCurrentField.setVisible(this.detailedView);
        medAidCurrentLabel.setVisible(this.detailedView);
        medAidPeriod30Field.setVisible(this.detailedView);
        medAidPeriod30Label.setVisible(this.detailedView);
        medAidPeriod60Field.setVisible(this.detailedView);
        medAidPeriod60Label.setVisible(this.detailedView);
        medAidPeriod90Field.setVisible(this.detailedView);
        medAidPeriod90Label.setVisible(this.detailedView);
        medAidUnallocField.setVisible(this.detailedView);
        medAidUnallocLabel.setVisible(this.detailedView);
        // Marks the panel's layout invalid so the new specs are used at the next validation.
        this.invalidate();
    }

    /**
     * Replaces the account and redisplays at once; null is accepted and blanks the balance.
     */
    public void setAccount(Account account) {
        this.account = account;
        refresh();
    }

    /**
     * Syncs the toggle to detailedView first, then, outside design time, recalculates and
     * redisplays. With tomorrow as T, the current window runs T-30 to T, the 30 bucket T-60 to
     * T-30, the 60 bucket T-90 to T-60, and the 90+ bucket fromDate to T-90.
     */
    public void refresh() {
        expandButton.setSelected(detailedView);

        // Under a beans design environment no account data is read, so a builder tool can show the
        // laid-out panel.
        if (Beans.isDesignTime()) {
            return;
        }

        // Only the balance text is blanked for a null account; the other fields keep whatever they
        // last showed.
        if (account == null) {
            balanceField.setText("");
        } else {
            // Get the period dates
            Date toDate = Utils.getTomorrowsDate();
            Date fromDate;
            Date date;
            // Each add moves the same calendar a further 30 days back, so the boundaries are
            // cumulative: T-30, T-60, T-90.
            Calendar cal = Calendar.getInstance();
            cal.setTime(toDate);
            cal.add(Calendar.DAY_OF_YEAR, -30);
            date = cal.getTime();
            Date period30 = date;
            cal.add(Calendar.DAY_OF_YEAR, -30);
            Date period60 = cal.getTime();
            cal.add(Calendar.DAY_OF_YEAR, -30);
            Date period90 = cal.getTime();

            // Moves the calendar to the start of its range so the 90+ bucket takes in everything
            // older than period90.
            cal.set(Calendar.YEAR, 0);
            cal.set(Calendar.MONTH, Calendar.FEBRUARY);
            cal.set(Calendar.DATE, 1);
            // fromDate bounds only the 90+ window; the three newer windows use the computed
            // boundaries.
            fromDate = cal.getTime();
            try {
                // Get the totals
                account.calcBalances();
                // calcBalances runs before any of these queries; each window is passed as (older
                // date, newer date), and each Totals carries amount, medicalAidAmount and
                // patientAmount.
                Account.Totals balTotal = account.getOverdueBalanceForPeriod(period30, toDate);
                Account.Totals period30Total = account.getOverdueBalanceForPeriod(period60, period30);
                Account.Totals period60Total = account.getOverdueBalanceForPeriod(period90, period60);
                Account.Totals period90Total = account.getOverdueBalanceForPeriod(fromDate, period90);
                // Unallocated totals come from Allocation rather than the account and ignore the
                // date windows.
                Account.Totals unalloc = Allocation.getUnallocatedTotalsForAccount(account);
                double out = account.getBalanceOutstanding();
                double medAidOut = account.getMedicalAidOutstanding();
                double patOut = account.getPatientOutstanding();
                // Rounded before use so the zero tests in getDisplayValue and getHighlight see the
                // rounded value.
                double patUnalloc = Utils.roundDecimalValue(unalloc.patientAmount);
                // And display them
                balanceField.setText(Utils.doubleToDecimalString(out));
                // The balance above always prints a number, even zero, while bucket values go
                // through getDisplayValue and blank at zero; the row-1 bucket fields show
                // whole-account amounts and get no highlight.
                period30Field.setText(getDisplayValue(period30Total.amount));
                period60Field.setText(getDisplayValue(period60Total.amount));
                period90Field.setText(getDisplayValue(period90Total.amount));
                // The total unallocated amount is rounded once for its text and again for its
                // highlight, so both follow the same rounded value.
                unallocField.setText(getDisplayValue(Utils.roundDecimalValue(unalloc.amount)));
                unallocField.setHighlight(getHighlight(Utils.roundDecimalValue(unalloc.amount)));


                // Only fields visible in the current mode are filled; setDetailedView calls
                // refresh after a switch, so newly shown fields get values then. Patient values
                // are highlighted when nonzero, while medical-aid values keep highlight 0.
                if (detailedView) {
                    medAidBalanceField.setText(Utils.doubleToDecimalString(medAidOut));
                    patBalanceField.setText(Utils.doubleToDecimalString(patOut));
                    patBalanceField.setHighlight(getHighlight(patOut));

                    // currentField is filled only here because compact view hides it and collapses
                    // its column.
                    currentField.setText(getDisplayValue(balTotal.amount));
                    medAidCurrentField.setText(getDisplayValue(balTotal.medicalAidAmount));
                    patCurrentField.setText(getDisplayValue(balTotal.patientAmount));
                    patCurrentField.setHighlight(getHighlight(balTotal.patientAmount));

                    medAidPeriod30Field.setText(getDisplayValue(period30Total.medicalAidAmount));
                    patPeriod30Field.setText(getDisplayValue(period30Total.patientAmount));
                    patPeriod30Field.setHighlight(getHighlight(period30Total.patientAmount));

                    medAidPeriod60Field.setText(getDisplayValue(period60Total.medicalAidAmount));
                    patPeriod60Field.setText(getDisplayValue(period60Total.patientAmount));
                    patPeriod60Field.setHighlight(getHighlight(period60Total.patientAmount));

                    medAidPeriod90Field.setText(getDisplayValue(period90Total.medicalAidAmount));
                    patPeriod90Field.setText(getDisplayValue(period90Total.patientAmount));
                    patPeriod90Field.setHighlight(getHighlight(period90Total.patientAmount));

                    medAidUnallocField.setText(getDisplayValue(unalloc.medicalAidAmount));
                    patUnallocField.setText(getDisplayValue(patUnalloc));
                    patUnallocField.setHighlight(getHighlight(patUnalloc));
                } else {
                    // Compact view puts patient and medical-aid outstanding totals in the due and
                    // claim fields; only the patient liability is highlighted.
                    dueField.setText(Utils.doubleToDecimalString(patOut));
                    dueField.setHighlight(getHighlight(patOut));
                    claimField.setText(Utils.doubleToDecimalString(medAidOut));
                }

            } catch (Exception ex) {
                // Any failure while loading or displaying is reported through the application;
                // fields set before the failure keep their new text.
                Application.showException(ex);
            }

        }
    }

    /**
     * Returns 0 for zero or NaN and 2 otherwise: 0.0 gives 0, while -15.5 and 40.0 both give 2, so
     * negative amounts are highlighted too.
     */
    private int getHighlight(double amount) {
        return (amount == 0.0 || Double.isNaN(amount)) ? 0 : 2;
    }

    /**
     * Blank for zero or NaN, otherwise the formatted amount: 0.0 shows as empty text, 250.0 as
     * Utils.doubleToDecimalString(250.0).
     */
    private String getDisplayValue(double amount) {
        return (amount == 0.0 || Double.isNaN(amount)) ? "" : Utils.doubleToDecimalString(Double.valueOf(amount));
    }

    boolean isDetailedView() {
        return detailedView;
    }

    /**
     * Order matters: updateFieldVisibility reshapes the grid first, then refresh syncs the toggle
     * and fills the fields the new mode shows.
     */
    void setDetailedView(boolean detailedView) {
        this.detailedView = detailedView;
        updateFieldVisibility();
        refresh();
    }
}
