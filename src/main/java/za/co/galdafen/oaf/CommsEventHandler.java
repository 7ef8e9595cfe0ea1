/*
 * Reacts to data-center session events. On a disconnect, a daemon thread retries the connection
 * every three seconds while the application runs. If retrying ends by interruption while the
 * application is still running, it shows an error and shuts the application down. Commands 1 and 3
 * open a shutdown countdown window on the Swing event thread; all other commands go to the
 * application's monitor-command handling.
 */
package za.co.galdafen.oaf;

import java.awt.EventQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import za.co.galdafen.comms.client.CommsSessionAdapter;
import za.co.galdafen.comms.client.CommsSessionEvent;
import za.co.galdafen.core.session.CommsException;
import za.co.galdafen.core.session.CommsSession;
import za.co.galdafen.utils.logging.LogUtils;

final class CommsEventHandler extends CommsSessionAdapter {
	private static final Logger LOG= Logger.getLogger(CommsEventHandler.class.getName());
	private Application application;

	public CommsEventHandler(Application application) {
		this.application= application;
	}

	@Override
	public void sessionDisconnected(CommsSessionEvent evt) {
		Thread reconector= new Thread(new Runnable() {
			public void run() {
				if (application.isRunning()) {
					LOG.warning("The DataCenter has disconnected. Attempting to reconnect");
					while (!Thread.currentThread().isInterrupted() && application.isRunning) {
						try {
							CommsSession.getInstance().connect();
							// A successful connect ends the thread and skips the error and
							// shutdown path.
							return;
						} catch (CommsException ce) {
							LogUtils.logThrowable(Level.WARNING, ce);
							try {
								Thread.sleep(3000);
							} catch (InterruptedException e) {
								// Interruption leaves the retry loop, so the error and shutdown
								// below still run if the application is running.
								break;
							}
						}
					}
					if (application.isRunning()) {
						Application.showError(Messages.getString("Application.DataCenterDiconnected"), Messages.getString("Application.CommunicationError")); //$NON-NLS-1$ //$NON-NLS-2$
						application.shutdown();
					}
				}
			}
		}, "DC Reconnector");
		// As a daemon, this retry thread does not hold the JVM open at exit.
		reconector.setDaemon(true);
		reconector.start();
	}

	/**
	 * Provides any needed responds to any commands received from the data center.
	 * 
	 */
	@Override
	public void commandReceived(CommsSessionEvent evt) {
		switch (evt.getCommand()) {
			// commands that start the shutdown countdown
			case 1:
			case 3:
				// Swing components are created and shown on the event dispatch thread.
				EventQueue.invokeLater(new Runnable() {
					public void run() {
						ShutdownDelayWindow dlg= new ShutdownDelayWindow();
						dlg.setVisible(true);
						dlg.toFront();
						dlg.startCountDown();
						dlg.toFront();
					}
				});
				break;
			default:
				Application.getInstance().handleMonitorCommand(evt);
				break;
		}
	}
}
