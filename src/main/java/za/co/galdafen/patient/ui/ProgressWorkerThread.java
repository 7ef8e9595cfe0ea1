/*
 * Runs a ProgressWorker on a daemon background thread at the worker's own priority. When the work
 * ends, normally or with an exception, it calls workDone on the Swing event thread.
 */
package za.co.galdafen.patient.ui;

import java.awt.event.WindowEvent;

import javax.swing.SwingUtilities;

import za.co.galdafen.oaf.progress.ProgressWorker;
import za.co.galdafen.ui.GaldaFen;

public class ProgressWorkerThread {

	private ProgressWorker worker;

	public ProgressWorkerThread(ProgressWorker worker) {
		this.worker = worker;
	}

	public void doWork() {
		startWork();
	}

	protected void startWork() {
		// The Thread is built around the worker, so super.run() runs the worker. Exceptions are
		// shown to the user, and workDone is still scheduled afterwards.
		Thread t = new Thread(worker, "Progress Worker") {
			@Override
			public void run() {
				try {
					super.run();
				} catch(Exception e) {
					GaldaFen.showException(e);
				};
				
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						workDone();
					}
				});
			}
		};
		// A daemon thread does not keep the JVM alive if the application exits mid-task.
		t.setDaemon(true);
		t.setPriority(worker.getPriority());
		t.start();
	}

	/**
	 * Hook for subclasses; it runs on the event thread after the worker returns or fails.
	 */
	protected void workDone() {
	}

	protected void processWindowEvent(WindowEvent e) {
		if (e.getID() == WindowEvent.WINDOW_CLOSING) {
			return;
		}
	}
}
