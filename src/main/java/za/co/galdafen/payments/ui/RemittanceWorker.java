/*
 * Runs a list of PrinterCallable print tasks off the Swing event thread and reports on them.
 * Callers set the task list, print service and node before execute. doInBackground hands each task
 * the shared print service and node, calls it, and wraps each result in a per-task Outcome; these
 * are gathered into one summary Outcome. Progress and a progressText property are published before
 * and after each task. done then runs on the event thread and turns failed task outcomes into
 * alerts, or shows a warning when the run was cancelled, interrupted or threw.
 */
package za.co.galdafen.payments.ui;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.print.PrintService;
import javax.swing.SwingWorker;

import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.alerts.Alert;
import za.co.galdafen.oaf.components.alert.AlerterPane;
import za.co.galdafen.oaf.usecase.InteractionNode;
import za.co.galdafen.services.Outcome;
import za.co.galdafen.services.messaging.CancellationException;
import za.co.galdafen.utils.logging.LogUtils;

class RemittanceWorker extends SwingWorker<Outcome<PrinterCallable>, Void> {

    /**
     * Last task description published; it is read and written only inside the Runnable posted by
     * setProgressText, so the old and new values of each property change are taken on the event
     * thread.
     */
    private String progressText;
    private List<PrinterCallable> taskList;
    private InteractionNode node;
    private PrintService printService;

    Logger LOG = Logger.getLogger(RemittanceWorker.class.getName());

    @Override
    protected Outcome<PrinterCallable> doInBackground() throws Exception {
        // Each task gets an integer share of 100, so progress never passes the 0 to 100 range that
        // setProgress accepts. Three tasks give 33 each and finish at 99. Math.max keeps an empty
        // list from dividing by zero; the loop then never runs and progress is never set.
        int increment = 100 / Math.max(1, taskList.size());
        int progress = 0;
        List<Outcome<PrinterCallable>> outcomes = new ArrayList<Outcome<PrinterCallable>>();
        for (PrinterCallable task : taskList) {
            // Checked before each task, so a cancel takes effect between tasks, and the Outcome
            // returned still carries the outcomes gathered so far.
            if (isCancelled()) {
                return new Outcome<PrinterCallable>("remittance.print", null, null, outcomes);
            }
            // Every task gets the same print service and node, set just before it runs.
            task.setPrintService(printService);
            task.setInteractionNode(node);
            fireProgressUpdated(progress, task.getDescription());
            try {
                task.call();
                outcomes.add(new Outcome<PrinterCallable>(Outcome.Type.SUCCESS, null, task, null, task.getDescription() + " success"));
            } catch (InterruptedException ie) {
                LogUtils.logException(LOG, Level.WARNING, ie);
                outcomes.add(new Outcome<PrinterCallable>(Outcome.Type.FAILURE, null, task, null, ie.getMessage()));
            } catch (CancellationException ce) {
                cancel(true);
            } catch (Exception e) {
                LogUtils.logException(LOG, e);
                outcomes.add(new Outcome<PrinterCallable>(Outcome.Type.FAILURE, null, task, null, e.getMessage()));
            }
            // This step also runs after a failure, so the bar advances once per task whatever the
            // result.
            progress += increment;
            fireProgressUpdated(progress, task.getDescription());
        }

        return new Outcome<PrinterCallable>("remittance.print", null, null, outcomes);
    }

    @Override
    protected void done() {
        try {
            Outcome<PrinterCallable> outcome = get();
            Iterator<Outcome<PrinterCallable>> tasks = outcome.iterator();
            List<Alert> alerts = new ArrayList<Alert>();

            while (tasks.hasNext()) {
                Outcome<PrinterCallable> task = tasks.next();
                // Only failures tied to a task become alerts: the task description is the title
                // and the outcome text (the exception message for a failure) is the body.
                if (task.getType() != Outcome.Type.SUCCESS && task.getContext() != null) {
                    Alert a = new Alert();
                    a.setTitle(task.getContext().getDescription());
                    a.setDescription(task.getText());
                    alerts.add(a);
                }
            }

            AlerterPane.showMessage(Application.getInstance().getApplicationFrame().getWorkArea(),
                                    alerts.toArray(new Alert[alerts.size()]), null,
                                    0);

        } catch (java.util.concurrent.CancellationException e) {
            Application.showWarning("Remittance Processing was cancelled");
        } catch (InterruptedException e) {
            Application.showWarning("Remittance Processing was interupted");
        } catch (ExecutionException e) {
            Application.showThrowable(null, "Remittance Processing Failed", e.getCause());
        } catch (Exception e) {
            Application.showException(e);
        }
    }

    private void fireProgressUpdated(int percent, String message) {
        setProgress(percent);
        setProgressText(message);
    }

    /**
     * Posting to the event thread means listeners receive progressText changes there, in the order
     * they were fired.
     */
    private void setProgressText(final String text) {
        Application.safeInvokeLater(new Runnable() {

            @Override
            public void run() {
                String oldText = progressText;
                progressText = text;
                firePropertyChange("progressText", oldText, text);
            }
        });
    }

    public List<PrinterCallable> getTaskList() {
        return taskList;
    }

    public InteractionNode getNode() {
        return node;
    }

    public PrintService getPrintService() {
        return printService;
    }

    public void setTaskList(List<PrinterCallable> taskList) {
        this.taskList = taskList;
    }

    public void setNode(InteractionNode node) {
        this.node = node;
    }

    public void setPrintService(PrintService printService) {
        this.printService = printService;
    }
}
