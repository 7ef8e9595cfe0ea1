/*
 * Runs one notification check on demand for the monitor server. It finds the notification
 * processor through an OSGi service tracker opened in start, and marks the data center's status
 * while the check runs synchronously. The previous status is restored afterwards.
 */
package za.co.galdafen.datacenter.proxy;

import java.io.InputStream;
import java.io.OutputStream;

import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;

import za.co.galdafen.datacenter.DataCenter;
import za.co.galdafen.datacenter.MonitorCommand;
import za.co.galdafen.datacenter.MonitorServer;
import za.co.galdafen.datacenter.client.DataCenterConstants;
import za.co.galdafen.utils.Copyright;

@Copyright("2008 Acme Health Systems. All rights reserved")
public class GetNotificationsCommand implements MonitorCommand {

	/**
	 * Set only between start and stop, so getProcessor needs start to have run.
	 */
	private ServiceTracker processorTracker;

	public void start(BundleContext context) {
		processorTracker = new ServiceTracker(context, NotificationProcessor.class.getName(), null);
		processorTracker.open();
	}

	public void stop(BundleContext context) {
		if (processorTracker != null) {
			processorTracker.close();
			processorTracker = null;
		}
	}

	/**
	 * The input and output streams are not used; the command's only effect is the processing pass
	 * itself.
	 */
	public void execute(final MonitorServer server, final InputStream in, final OutputStream out) {
		final DataCenter dataCenter = server.getDataCenter();
		// status: getting notifications
		dataCenter.requestStatusChange(245);
		try {
			getProcessor().process();
		} finally {
			dataCenter.revertStatusChange();
		}
	}

	public int getCommand() {
		return DataCenterConstants.COMMAND_GET_NOTIFICATIONS;
	}

	public String getDescription() {
		return null;
	}

	public String getDisplayName() {
		return "Check for new Notifications";
	}

	public String getName() {
		return "GET NOTIFICATIONS";
	}

	public NotificationProcessor getProcessor() {
		return (NotificationProcessor) processorTracker.getService();
	}

}
