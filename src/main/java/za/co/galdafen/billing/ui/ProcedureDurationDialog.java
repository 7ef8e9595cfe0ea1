/*
 * Modal, undecorated dialog that collects a start time for a procedure bill item and, for
 * time-based procedures, an end time, both as 24-hour hh:mm text. The constructor builds the
 * fields and buttons and then calls refresh to pre-fill them from the bill item. Pressing Enter in
 * a field validates that field and moves focus on. Accept runs validateAll, which writes the
 * duration and a time-prefixed description back to the bill item and closes the dialog only on
 * success. Cancel sets the flag that callers read through isCancelled after the dialog closes.
 */
package za.co.galdafen.billing.ui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

import za.co.galdafen.anaesthetic.AnaestheticBillItem;
import za.co.galdafen.billing.ProcedureBillItem;
import za.co.galdafen.common.ui.MaskedTextField;
import za.co.galdafen.oaf.layout.ColumnLayout;
import za.co.galdafen.ui.FieldLabel;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.RoundedPanel;
import za.co.galdafen.ui.Strings;
import za.co.galdafen.ui.TitleLabel;

public final class ProcedureDurationDialog extends JDialog {

    private ProcedureBillItem billItem;
    private MaskedTextField startText;
    private MaskedTextField endText;
    private JButton acceptButton;
    private JButton cancelButton;
    private Date startTime;
    private Date endTime;
    private boolean cancelled = false;
    private SimpleDateFormat timeFormatter;
    /**
     * Matches an hour of 0–23, with one or two digits, then a colon and two minute digits.
     * validateAll uses it to spot a time prefix it added to the description earlier.
     */
    private static final String TIME24HOURS_PATTERN = "([01]?[0-9]|2[0-3]):[0-5][0-9]";

    public ProcedureDurationDialog(ProcedureBillItem billItem) {
        super(GaldaFen.getMainFrame(), true);

        this.billItem = billItem;

        // Because the formatter is non-lenient, out-of-range values such as "25:00" or "12:61"
        // fail parsing instead of rolling over. Typed text is parsed onto the formatter's default
        // date, so start and end share the same day.
        timeFormatter = new SimpleDateFormat("HH:mm");
        timeFormatter.setLenient(false);

        setUndecorated(true);
        setResizable(false);

        getContentPane().setLayout(new GridLayout(1, 1));

        JPanel mainPanel = new JPanel(new BorderLayout(3, 3));
        mainPanel.setBorder(new CompoundBorder(
                new LineBorder(UIManager.getColor("controlShadow")),
                new EmptyBorder(3, 3, 3, 3)));
        getContentPane().add(mainPanel);

        RoundedPanel titlePanel = new RoundedPanel();
        titlePanel.setLayout(new GridLayout(1, 1));
        titlePanel.add(new TitleLabel("Enter the Time of the Procedure"));
        mainPanel.add(titlePanel, BorderLayout.NORTH);

        JPanel fieldsPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        mainPanel.add(fieldsPanel, BorderLayout.CENTER);

        JPanel fieldGrid = new JPanel(new ColumnLayout(2, 2, 2));
        fieldsPanel.add(fieldGrid);

        fieldGrid.add(new FieldLabel("Start Time (hh:mm)"));
        startText = new MaskedTextField("##:##");
        startText.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                ProcedureDurationDialog.this.startTextActionPerformed(e);
            }
        });
        fieldGrid.add(startText);

        // The end-time field exists only for time-based procedures, so endText stays null
        // otherwise and refresh checks for that.
        if (billItem.getProcedure().isTimeBased()) {
            fieldGrid.add(new FieldLabel("End Time (hh:mm)"));
            endText = new MaskedTextField("##:##");
            endText.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    ProcedureDurationDialog.this.endTextActionPerformed(e);
                }
            });
            fieldGrid.add(endText);
        }
        
        JPanel buttonsPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));

        JPanel buttonGrid = new JPanel(new GridLayout(1, 0, 3, 3));
        buttonGrid.add(acceptButton = new JButton(Strings.getString("Accept")));
        acceptButton.setMnemonic('A');
        acceptButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The dialog stays open after a validation failure, so the user can correct the
                // field that now has focus.
                if (ProcedureDurationDialog.this.validateAll()) {
                    ProcedureDurationDialog.this.dispose();
                }
            }
        });
        buttonGrid.add(cancelButton = new JButton(Strings.getString("Cancel")));
        cancelButton.setMnemonic('C');
        cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                cancelled = true;
                ProcedureDurationDialog.this.dispose();
            }
        });
        buttonsPanel.add(buttonGrid);
        mainPanel.add(buttonsPanel, BorderLayout.SOUTH);

        pack();
        setLocationRelativeTo(getParent());

        // Runs after pack, so pre-filled text does not change the computed size.
        refresh();
    }

    protected void startTextActionPerformed(ActionEvent e) {
        if (validateStart()) {
            startText.transferFocus();
        }
    }
    
    /**
     * An empty field counts as valid and leaves startTime unchanged. validateAll clears startTime
     * first, so an empty field means no start time there.
     */
    private boolean validateStart() {
        String startStr = startText.getText().trim();
        if (startStr.length() == 0) {
            return true;
        }
        try {
            startTime = timeFormatter.parse(startStr);
            return true;
        } catch (ParseException pe) {
            GaldaFen.showValidationError(Strings.formatString("InvalidField", Strings.getString("StartTime")));
            startText.requestFocus();
            return false;
        }
    }

    protected void endTextActionPerformed(ActionEvent e) {
        if (validateEnd()) {
            endText.transferFocus();
        }
    }

    private boolean validateEnd() {
        // When no duration is required, the end field is neither read nor parsed.
        if (!billItem.getProcedure().isDurationRequired()) {
            return true;
        }
        String endStr = endText.getText().trim();
        if (endStr.length() == 0) {
            return true;
        }
        try {
            endTime = timeFormatter.parse(endStr);
            return true;
        } catch (ParseException pe) {
            GaldaFen.showValidationError(Strings.formatString("InvalidField", Strings.getString("EndTime")));
            endText.requestFocus();
            return false;
        }
    }

    /**
     * Shows the item's stored start time and, when its duration is positive, its end time, both in
     * hh:mm.
     */
    final void refresh() {
        if (billItem.getStartTime() != null) {
            startText.setText(timeFormatter.format(billItem.getStartTime()));
        }
        if (endText != null && billItem.getDuration() > 0) {
            endText.setText(timeFormatter.format(billItem.getEndTime()));
        }
    }

    public boolean validateAll() {
        // The times are reset because each validate method writes its field only when the text is
        // non-empty. Without this, a cleared field would keep the time from an earlier Accept.
        endTime = null;
        startTime = null;
        if (validateStart() && validateEnd()) {

            // A time-based procedure needs a start time even though an empty start field passes
            // validateStart.
            if (startTime == null && billItem.getProcedure().isTimeBased()) {
                GaldaFen.showValidationError(Strings.getString("StartTimeRequired"));
                startText.requestFocus();
                return false;
            }

            if (billItem.getProcedure().isDurationRequired()) {
                if (endTime == null) {
                    GaldaFen.showValidationError(Strings.getString("EndTimeRequired"));
                    endText.requestFocus();
                    return false;
                }
                // An end earlier than the start is taken as crossing midnight. For example, 23:30
                // to 00:45 moves the end one day later, so the span is 75 minutes rather than
                // negative.
                if (endTime.before(startTime)) {
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(endTime);
                    cal.add(Calendar.DAY_OF_MONTH, 1);
                    endTime = cal.getTime();
                }
            }

            try {
                // If setDuration or the description update throws, the exception is shown and the
                // dialog stays open.
                billItem.setDuration(startTime, endTime);
                // If the description already begins with a valid hh:mm, those five characters and
                // the following separator are removed. For example, "08:30 Knee scope" becomes
                // "Knee scope" and then "09:15 Knee scope", so repeated accepts replace the time
                // instead of stacking it.
                String description = billItem.getDescription();
                // we don't want to add more than once
                if (billItem.getDescription().length() > 5 &&
                        Pattern.compile(TIME24HOURS_PATTERN).matcher(billItem.getDescription().substring(0, 5)).matches()) {
                    description = billItem.getDescription().substring(6);
                }
                // Without a start time, the description keeps no time prefix.
                if (startTime != null) {
                    synchronized (timeFormatter) {
                        description = timeFormatter.format(startTime) + " " + description;
                    }
                }
                // Descriptions longer than 200 characters are cut to their first 199 before being
                // stored.
                if (description.length() > 200) {
                    description = description.substring(0, 199);
                }
                billItem.setDescription(description);
                return true;
            } catch (Exception ex) {
                GaldaFen.showException(ex);
                return false;
            }
        }
        return false;
    }

    /**
     * This is true only after Cancel was pressed. A successful Accept leaves it false.
     */
    public boolean isCancelled() {
        return cancelled;
    }
    
    /**
     * The dialog is modal, so setVisible blocks until Accept succeeds or Cancel is pressed. The
     * bill item has been updated in place by the time this method returns.
     */
    public static final void showDialog(AnaestheticBillItem item) {
        ProcedureDurationDialog dialog = new ProcedureDurationDialog(item);
        Rectangle bounds = GaldaFen.getMainFrame().getBounds();
        Point location = new Point();
        // The dialog is centred on the main frame by hand, replacing the position set in the
        // constructor. For example, a frame at x=100 with width 800 and a dialog of width 300
        // gives 100 + 400 − 150 = 350.
        location.x = bounds.x + ((bounds.width >>> 1) - (dialog.getWidth() >> 1));
        location.y = bounds.y + ((bounds.height >>> 1) - (dialog.getHeight() >> 1));
        dialog.setLocation(location);
        dialog.setVisible(true);
    }
}
