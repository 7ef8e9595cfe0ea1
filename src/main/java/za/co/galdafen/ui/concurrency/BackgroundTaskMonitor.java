/*
 * Swing panel that displays one background task: a description label, a percentage progress bar
 * and a stop button on the first row, and the task's progress text below. setTask copies the
 * task's current state into these widgets and registers the Handler on the task, so later
 * "indeterminate", "progress" and "progressText" property changes keep them up to date. Rebinding
 * to another task first unregisters the Handler from the previous one, so a single panel can be
 * reused for many tasks, as a table cell editor does.
 */
package za.co.galdafen.ui.concurrency;

import com.jgoodies.forms.factories.FormFactory;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.progress.BackgroundMonitorService;
import za.co.galdafen.utils.Utils;

@SuppressWarnings("serial")
public class BackgroundTaskMonitor extends JPanel {
    private static final String PROPERTYNAME_TASK = "task";
    /**
     * Currently bound task, null until setTask is given one; the stop button cancels whatever task
     * is held here when clicked.
     */
    private BackgroundMonitorService.Task<?> task;

    private JLabel descriptionLabel;
    private JProgressBar progressBar;
    private JLabel progressLabel;
    private JButton stopButton;

    protected final class Handler implements PropertyChangeListener {

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            // An indeterminate task hides the bar, since it has no percentage to show.
            if ("indeterminate".equals(evt.getPropertyName())) {
                progressBar.setVisible(!(Boolean) evt.getNewValue());
            } else if ("progress".equals(evt.getPropertyName())) {
                Double progress = (Double) evt.getNewValue();
                if (progress != null) {
                    // The Double is truncated, so 42.7 shows as 42 and the bar text as "42%"; a
                    // null value leaves the bar untouched.
                    progressBar.setValue(progress.intValue());
                    progressBar.setString(String.format("%s%%", progressBar.getValue()));
                }
            } else if ("progressText".equals(evt.getPropertyName())) {
                progressLabel.setText((String) evt.getNewValue());
            }
        }
    }

    /**
     * One Handler instance is kept across rebinds so the same object that was added can be removed
     * from the old task.
     */
    private Handler handler = new Handler();

    public BackgroundTaskMonitor() {
        // Five columns (description, gap, bar, gap, button) and three rows (top line, narrow gap,
        // progress text).
        setLayout(new FormLayout(new ColumnSpec[] { ColumnSpec.decode("50dlu:grow"),
                FormFactory.RELATED_GAP_COLSPEC, FormFactory.GROWING_BUTTON_COLSPEC,
                FormFactory.RELATED_GAP_COLSPEC, FormFactory.DEFAULT_COLSPEC },
                new RowSpec[] { FormFactory.PREF_ROWSPEC, FormFactory.NARROW_LINE_GAP_ROWSPEC,
                        FormFactory.PREF_ROWSPEC }));

        descriptionLabel = new JLabel("Description");
        descriptionLabel.setFont(descriptionLabel.getFont().deriveFont(descriptionLabel.getFont().getSize() + 1.0f));
        add(descriptionLabel, "1, 1");

        progressBar = new JProgressBar();
        progressBar.setStringPainted(true);
        progressBar.setPreferredSize(new Dimension(150, 18));
        add(progressBar, "3, 1");

        stopButton = new JButton();
        stopButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                task.cancel();
            }
        });
        stopButton.setOpaque(false);
        stopButton.setBorder(null);
        stopButton.setIcon(Application.loadTinyIconResource("cancel.png"));
        add(stopButton, "5, 1, fill, fill");

        // Starts with a space rather than empty text so the label has a text line's height before
        // any task text arrives.
        progressLabel = new JLabel(" ");
        progressLabel.setFont(progressLabel.getFont().deriveFont(progressLabel.getFont().getSize() - 1.0f));
        add(progressLabel, "1, 3, 3, 1");
    }

    public BackgroundMonitorService.Task<?> getTask() {
        return task;
    }

    public void setTask(BackgroundMonitorService.Task<?> task) {
        BackgroundMonitorService.Task<?> oldValue = this.task;
        // Nothing happens, and no property change fires, when the task is unchanged according to
        // Utils.equals.
        if (!Utils.equals(oldValue, task)) {
            this.task = task;
            if (oldValue != null) {
                oldValue.removePropertyChangeListener(handler);
            }
            // A null task leaves the widgets showing the previous task's values; only the listener
            // is detached.
            if (task != null) {
                descriptionLabel.setText(task.getText());
                progressBar.setVisible(!task.isIndeterminate());
                progressBar.setValue(task.getProgress() == null ? 0 : task.getProgress().intValue());
                progressBar.setString(String.format("%s%%", progressBar.getValue()));
                progressLabel.setText(task.getProgressText());
                task.addPropertyChangeListener(handler);
                invalidate();
                repaint();
            }
            firePropertyChange(PROPERTYNAME_TASK, oldValue, task);
        }
    }
}
