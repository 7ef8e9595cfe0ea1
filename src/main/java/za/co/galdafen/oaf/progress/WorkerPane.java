/*
 * Shows a modal "Please wait..." dialog while a background job runs, and turns each supported kind
 * of job into a SwingWorker that the pane watches. Each static showDialog builds a fresh pane and
 * passes that worker to _showDialog. _showDialog looks up an optional BackgroundMonitorService,
 * maps the worker's "state", "progress" and "progressText" changes onto the dialog and its labels,
 * starts the worker, and then blocks in setVisible until the dialog is disposed. The Cancel button
 * cancels the worker. The run-in-background check hands the worker to the monitor service and
 * closes the dialog while the work goes on.
 */
package za.co.galdafen.oaf.progress;

import com.jgoodies.forms.factories.FormFactory;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;

import org.jdesktop.swingx.JXBusyLabel;
import org.jdesktop.swingx.JXPanel;
import org.jdesktop.swingx.painter.BusyPainter;

import za.co.galdafen.ioc.IObjectContainer;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.utils.concurrent.BackgroundTask;
import za.co.galdafen.utils.event.ProgressEvent;
import za.co.galdafen.utils.event.ProgressListener;
import za.co.galdafen.utils.logging.LogUtils;

/**
 * Provides a standard dialog for background progress of a SwingWorker
 */
public class WorkerPane extends JXPanel {

  static final Logger LOG = Logger.getLogger(WorkerPane.class.getName());

  /**
   * Shows the worker dialog with the specified parameters.
   */
  public static void showDialog(Component parent, String message, SwingWorker<?, ?> worker) {
    if ( LOG.isLoggable(Level.FINEST) )
      LOG.finest("Started WorkerPane for type SwingWorker<?, ?>");

    new WorkerPane()._showDialog(parent, message, worker);
  }

  /**
   * Shows the worker dialog with the specified parameters.
   */
  @SuppressWarnings("unchecked")
  public static void showDialog(Component parent, String message, final Future<?> worker) {

    // SwingWorker implements Future, so it is tested first and goes straight to the SwingWorker
    // overload, which reports its own progress.
    if ( worker instanceof SwingWorker ) {
      showDialog(parent, message, (SwingWorker<?, ?>) worker);
      return;
    }

    if ( worker instanceof za.co.galdafen.utils.concurrent.BackgroundTask<?> ) {
      // The cast selects the BackgroundTask overload, so the task's progress events reach the
      // dialog instead of it only being waited on.
      showDialog(parent, message, (za.co.galdafen.utils.concurrent.BackgroundTask<?>) worker);
      return;
    }

    if ( LOG.isLoggable(Level.FINEST) )
      LOG.finest("Started WorkerPane for type Future<?>");

    // A plain Future reports no progress, so this wrapper only blocks on get() in the background
    // and lets the dialog close when it finishes; the busy label then shows no percentage.
    // Cancelling the wrapper cancels the Future too.
    SwingWorker<Void, Void> sworker = new SwingWorker<Void, Void>() {
      @Override
      protected Void doInBackground() throws Exception {
        // This blocks the background thread until the Future completes. The "state" change to DONE
        // that follows is what closes the dialog.
        worker.get();
        return null;
      }

      @Override
      protected void done() {
        if ( isCancelled() )
          worker.cancel(true);
      }
    };

    new WorkerPane()._showDialog(parent, message, sworker);
  }

  /**
   * Shows the worker dialog with the specified parameters.
   */
  public static void showDialog(Component parent, String message, final za.co.galdafen.oaf.BackgroundTask task) {
    if ( LOG.isLoggable(Level.FINEST) )
      LOG.finest("Started WorkerPane for type za.co.galdafen.oaf.BackgroundTask");

    // we'll use a normal swing worker to handle some of the plumbing
    SwingWorker<Void, Void> swingWorker = new SwingWorker<Void, Void>() {
      @Override
      protected Void doInBackground() throws Exception {
        // The listener turns task progress events into setProgress calls, which _showDialog shows
        // as a percentage. For example, a progress of 42.7 becomes 42 and the label reads "42%". A
        // null progress is skipped. Because SwingWorker.setProgress accepts only 0 to 100, values
        // outside that range throw.
        ProgressListener listener = new ProgressListener() {
          public void progressUpdated(ProgressEvent event) {
            if ( event.getProgress() != null )
              setProgress(event.getProgress().intValue());
          }

          public void progressCompleted(ProgressEvent event) {
            // Completion forces the label to end at "100%" even if the last update was lower.
            setProgress(100);
          }
        };

        task.addProgressListener(listener);
        try {
          // The task runs synchronously on this worker's background thread, so the worker stays
          // running until run returns or throws.
          task.run();
        }
        finally {
          // The listener is removed in finally, so the task stops driving this worker's progress
          // once run ends, whether it returned or threw.
          task.removeProgressListener(listener);
        }
        return null;
      }

      @Override
      protected void done() {
        // A cancelled task is stopped through its own interupt(), as the other progress dialogs
        // do; otherwise only this worker holds what the task's run threw, so it is shown here.
        try {
          if ( isCancelled() )
            task.interupt();
          else
            get();
        }
        catch (InterruptedException e) {
          // Logged only, since there is no caller to rethrow to from done().
          LogUtils.logException(e);
        }
        catch (ExecutionException e) {
          // getCause is the throwable raised by the task's run, unwrapped from the worker's
          // ExecutionException.
          Application.showThrowable(null, null, e.getCause());
        }
      }
    };

    new WorkerPane()._showDialog(parent, message, swingWorker);
  }

  /**
   * Shows the worker dialog with the specified parameters.
   */
  public static void showDialog(Component parent, String message, final BackgroundTask<?> task) {
    if ( LOG.isLoggable(Level.FINEST) )
      LOG.finest("Started WorkerPane for type za.co.galdafen.utils.concurrent.BackgroundTask<?>");

    // we'll use a normal swing worker to handle some of the plumbing
    SwingWorker<Void, Void> swingWorker = new SwingWorker<Void, Void>() {
      @Override
      protected Void doInBackground() throws Exception {
        ProgressListener listener = new ProgressListener() {
          public void progressUpdated(ProgressEvent event) {
            if ( event.getProgress() != null )
              setProgress(event.getProgress().intValue());
          }

          public void progressCompleted(ProgressEvent event) {
            setProgress(100);
          }
        };

        task.addProgressListener(listener);
        try {
          // This overload waits on the task's get() rather than running it, and forwards progress
          // events in the same way as the overload above.
          task.get();
        }
        finally {
          task.removeProgressListener(listener);
        }
        return null;
      }

      @Override
      protected void done() {
        // Cancelling through the dialog cancels this wrapper, and the cancellation is passed on to
        // the task with interruption allowed.
        if ( isCancelled() )
          task.cancel(true);
      }
    };

    new WorkerPane()._showDialog(parent, message, swingWorker);
  }

  // ===================================== INSTANCE
  // ========================================

  private SwingWorker<?, ?> worker = null;
  /**
   * The painter's 120 matches the 120 by 120 size given to the busy label below.
   */
  private final BusyPainter busyPainter = new BusyPainter(120);
  private JXBusyLabel busyLabel;
  /**
   * This stays null when no container or service resolves, and the run-in-background action then
   * does nothing.
   */
  private BackgroundMonitorService monitorService;
  private JCheckBox runInBackgroundCheck;
  private JLabel messageLabel;
  private JLabel progressLabel;

  protected WorkerPane() {
    setBorder(new EmptyBorder(10, 10, 10, 10));

    initializeComponents();
  }

  private void initializeComponents() {
    busyPainter.setTrailLength(5);
    busyPainter.setPaintCentered(true);
    busyPainter.setHighlightColor(Color.GRAY);
    // The base colour has zero alpha, so only the gray highlight trail of 5 of the 12 points is
    // drawn.
    busyPainter.setBaseColor(new Color(0xff, 0xff, 0xff, 0x00));
    busyPainter.setPoints(12);

    // There is one growing column at least 300dlu wide between gaps. Rows 2, 4, 6 and 8 hold the
    // busy label, the message, the progress text and the button panel, matching the constraints
    // used in the add calls below.
    setLayout(new FormLayout(
      new ColumnSpec[] {
        FormFactory.UNRELATED_GAP_COLSPEC, ColumnSpec.decode("max(300dlu;min):grow"),
        FormFactory.UNRELATED_GAP_COLSPEC, }, new RowSpec[] {
        FormFactory.UNRELATED_GAP_ROWSPEC, RowSpec.decode("max(100dlu;min):grow"),
        FormFactory.NARROW_LINE_GAP_ROWSPEC, FormFactory.DEFAULT_ROWSPEC,
        FormFactory.NARROW_LINE_GAP_ROWSPEC, RowSpec.decode("max(10dlu;default)"),
        FormFactory.UNRELATED_GAP_ROWSPEC, FormFactory.PREF_ROWSPEC, }));

    busyLabel = new JXBusyLabel(new Dimension(120, 120));
    busyLabel.setBusyPainter(busyPainter);
    busyLabel.setFont(busyLabel.getFont().deriveFont(busyLabel.getFont().getSize() + 2f));
    busyLabel.setHorizontalTextPosition(SwingConstants.CENTER);
    busyLabel.setBusy(true);
    busyLabel.setHorizontalAlignment(SwingConstants.CENTER);
    add(busyLabel, "2, 2, fill, fill");

    messageLabel = new JLabel("");
    messageLabel.setHorizontalAlignment(SwingConstants.CENTER);
    messageLabel.setFont(messageLabel.getFont().deriveFont(messageLabel.getFont().getSize() + 2f));
    add(messageLabel, "2, 4");
    
    progressLabel = new JLabel("");
    progressLabel.setHorizontalAlignment(SwingConstants.CENTER);
    progressLabel.setFont(progressLabel.getFont().deriveFont(progressLabel.getFont().getSize() - 1f));
    add(progressLabel, "2, 6");
    
    JPanel panel = new JPanel();
    add(panel, "2, 8, fill, top");
    panel.setLayout(new BorderLayout(0, 0));

    JButton button = new JButton("Cancel");
    button.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent event) {
        // worker is assigned in _showDialog before the dialog is shown, so it is set by the time a
        // click can happen. Cancelling moves the worker to DONE, and that closes the dialog.
        worker.cancel(true);
      }
    });
    panel.add(button, BorderLayout.EAST);

    runInBackgroundCheck = new JCheckBox("run in background");
    runInBackgroundCheck.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent event) {
        if ( monitorService != null ) {
          // The message text becomes the monitor's label for the still-running worker. The
          // property change then fires the listener registered in _showDialog, which disposes the
          // dialog.
          monitorService.monitor(messageLabel.getText(), worker);
          firePropertyChange("runInBackground", false, true);
        }
      }
    });
    panel.add(runInBackgroundCheck, BorderLayout.CENTER);
  }

  private void _showDialog(Component parent, String message, SwingWorker<?, ?> worker) {
    // get the monitor service if available
    if ( Application.getInstance() != null ) {
      IObjectContainer container = Application.getInstance().getManager(IObjectContainer.class);

      if ( container != null ) {
        try {
          // A failed lookup is only logged, leaving the service unset and the dialog usable
          // without background monitoring.
          setMonitorService(container.resolve(BackgroundMonitorService.class));
        }
        catch (Exception e) {
          LogUtils.logException(e);
        }
      }
    }

    this.worker = worker;
    // Without a parent, the dialog has no owner window.
    Window window = parent == null ? null : Application.getWindowForComponent(parent);
    messageLabel.setText(message);

    final JDialog dlg = new JDialog(window);
    dlg.setTitle("Please wait...");
    dlg.setModal(true);
    // Closing the window disposes the dialog but does not cancel the worker.
    dlg.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    dlg.setContentPane(this);
    dlg.pack();
    dlg.setLocationRelativeTo(parent);

    // The listener is added before execute so no state or progress change is missed. SwingWorker
    // delivers these events on the event dispatch thread, so touching the labels and the dialog
    // here is allowed.
    worker.addPropertyChangeListener(new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent evt) {
        if ( evt.getPropertyName().equals("state") && SwingWorker.StateValue.DONE.equals(evt.getNewValue()) )
          dlg.dispose();
        else if ( evt.getPropertyName().equals("progress") )
          busyLabel.setText(evt.getNewValue() + "%");
        else if ( evt.getPropertyName().equals("progressText") )
          progressLabel.setText((String) evt.getNewValue());
      }
    });

    addPropertyChangeListener("runInBackground", new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent evt) {
        if ( Boolean.TRUE.equals(evt.getNewValue()) )
          dlg.dispose();
      }
    });

    // execute must come before setVisible: on a modal dialog setVisible blocks until dispose, so
    // reversing the order would start the work only after the dialog closed.
    worker.execute();
    dlg.setVisible(true);

  }

  private void setMonitorService(BackgroundMonitorService monitorService) {
    this.monitorService = monitorService;
    // The check is hidden when resolution produced no service.
    runInBackgroundCheck.setVisible(monitorService != null);
  }
}
