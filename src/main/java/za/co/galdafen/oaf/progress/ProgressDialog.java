/*
 * Shows a modal dialog with a progress bar, and optionally a cancel button, while a ProgressWorker
 * runs on its own daemon thread. showProgress and doWork run on the event dispatch thread:
 * startWork launches the worker and attaches a progress listener, and then setVisible blocks on
 * the modal dialog. When the worker thread ends, it posts workDone to the dispatch thread, which
 * detaches the listener and disposes the dialog, which lets the blocked call return.
 */
package za.co.galdafen.oaf.progress;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationTargetException;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.layout.ButtonAreaLayout;
import za.co.galdafen.utils.event.ProgressEvent;
import za.co.galdafen.utils.event.ProgressListener;

public class ProgressDialog extends JDialog {

	private JProgressBar progressBar;
	private JLabel progressLabel;
	private ProgressWorker worker;
	private ProgressListener progressListener;

	public ProgressDialog(ProgressWorker worker) {
		this(Application.getInstance().getApplicationFrame(), worker);
	}

	/**
	 * The worker's description becomes the title, its optional component fills the centre above
	 * the status label, and the cancel button is added only when the worker can be interrupted.
	 */
	public ProgressDialog(Window window, ProgressWorker worker) {
		super(window, worker.getDescription());
		setModal(true);
		this.worker = worker;
		getContentPane().setLayout(new BorderLayout());
		((JPanel) getContentPane()).setBorder(new EmptyBorder(5, 5, 5, 5));

		JPanel contentPanel = new JPanel();
		contentPanel.setLayout(new BorderLayout(2, 2));
		getContentPane().add(contentPanel, BorderLayout.CENTER);

		JComponent component = worker.getComponent();

		if (component != null) {
			contentPanel.add(component, BorderLayout.CENTER);
		}

		// A single space keeps the label's height in the packed layout before any progress text
		// arrives.
		contentPanel.add(this.progressLabel = new JLabel(" "), BorderLayout.SOUTH);

		progressBar = new JProgressBar(0, 100);
		progressBar.setPreferredSize(new Dimension(250, 15));
		progressBar.setIndeterminate(worker.isIndeterminate());
		
		JPanel progressPanel = new JPanel();
		progressPanel.setLayout(new BorderLayout(2, 2));

		if (worker.isInteruptable()) {
			JPanel buttonPanel = new JPanel();
			buttonPanel.setLayout(new ButtonAreaLayout());

			JButton button = new JButton(Messages.ProgressDialog_Cancel);
			button.setMnemonic('c');
			button.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					ProgressDialog.this.worker.interupt();
				}
			});

			buttonPanel.add(button);
			progressPanel.add(buttonPanel, BorderLayout.SOUTH);
		}

		progressPanel.add(progressBar, BorderLayout.CENTER);
		getContentPane().add(progressPanel, BorderLayout.SOUTH);

		pack();

		setLocationRelativeTo(getOwner());
	}

	public void doWork() {
		Runnable runnable = new Runnable() {
			public void run() {
				// startWork must come first, because setVisible on this modal dialog blocks until
				// workDone disposes it.
				startWork();
				setVisible(true);
			}
		};
		if (EventQueue.isDispatchThread()) {
			runnable.run();
		} else {
			try {
				EventQueue.invokeAndWait(runnable);
			} catch (@SuppressWarnings("unused") InterruptedException e) {
				//TODO not sure what we should do here
			} catch (Exception e) {
				Application.showException(e);
			}
		}
	}

	protected void startWork() {
		worker.addProgressListener(progressListener = new ProgressListener() {
			public void progressUpdated(final ProgressEvent evt) {
				// Progress events come from the worker thread, so the label and bar are updated on
				// the event dispatch thread; the progress value goes straight into the bar's range
				// of 0 to 100.
				EventQueue.invokeLater(new Runnable() {
					public void run() {
						progressLabel.setText(evt.getProgressText());
						progressBar.setValue(evt.getProgress().intValue());
					}
				});
			}

			public void progressCompleted(@SuppressWarnings("unused") ProgressEvent event) {}

		});

		progressBar.setValue(0);

		// The glass pane is shown only when the worker cannot be interrupted, and workDone hides
		// it again.
		if (!worker.isInteruptable()) {
			getGlassPane().setVisible(true);
		}

		// Any exception from the worker is shown against this dialog, and workDone is posted
		// afterwards in every case, so the dialog still closes after a failure.
		Thread thread = new Thread(worker, "Progress Worker") {
			public void run() {
				try {
					super.run();
				} catch (Exception e) {
					Application.showException(ProgressDialog.this, e);
				}
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						workDone();
					}
				});
			}
		};

		thread.setDaemon(true);
		thread.setPriority(worker.getPriority());

		// The thread is stored on the worker before it starts, so the field is already set when
		// the worker's run begins.
		worker.thread = thread;
		thread.start();
	}

	protected void workDone() {
		progressBar.setValue(100);
		worker.removeProgressListener(progressListener);
		getGlassPane().setVisible(false);
		dispose();
	}

	protected void processWindowEvent(WindowEvent evt) {
		// Closing requests are swallowed, so the dialog closes only through workDone once the
		// worker ends.
		if (evt.getID() == WindowEvent.WINDOW_CLOSING) {
			return;
		}
		super.processWindowEvent(evt);
	}

	/**
	 * Because doWork blocks on the modal dialog, this returns only after the worker has finished
	 * and the dialog has been disposed.
	 */
	public static void showProgress(final Window owner, final ProgressWorker worker) {
		try {
			Runnable runnable = new Runnable() {
				public void run() {
					new ProgressDialog(owner, worker).doWork();
				}
			};
			if (EventQueue.isDispatchThread()) {
				runnable.run();
			} else {
				EventQueue.invokeAndWait(runnable);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}

}
