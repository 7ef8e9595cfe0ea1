/*
 * Starts the GaldaFenDataCenter Windows service through a ServiceManager aimed at the configured
 * host. On each monitor state change the action enables itself only when running on Windows, the
 * state is stopped, the manager connects and the service opens. Firing it checks the start right,
 * starts the service if stopped, and reports through the monitor's showMessage and showException.
 */
package za.co.galdafen.monitorclient;

import com.jniwrapper.win32.service.Service;
import com.jniwrapper.win32.service.ServiceManager;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.net.InetAddress;

import org.jdesktop.swingx.util.OS;

import za.co.galdafen.traymonitor.Message;

public class StartupAction extends DataCenterMonitorAction {

	protected StartupAction(DataCenterMonitor monitor, String name) {
		super(monitor, name);
		putValue(NAME, "Start DataCenter");
		
		Object icon = getIcon("icons/media-playback-start.png");
		this.putValue(SMALL_ICON, icon);
	}
	
	@Override
	protected void monitorStateChanged(DataCenterMonitorState oldState,
			DataCenterMonitorState newState) {
		// only offered on Windows while the DataCenter is down
		boolean available = OS.isWindows() && newState!=null && newState.getStatus() == DataCenterMonitorState.STATUS_STOPPED;
		if(available)
		{
			try {
				ServiceManager manager = getServiceManager();
				try
				{
					available = manager.getAccess().isConnect();
					if(available)
					{
						// check if we can manage the service
						try
						{
							// Opening and at once closing the service checks that it exists and
							// can be opened; a failure here disables the action instead of
							// reporting an error.
							manager.open("GaldaFenDataCenter").close();
						}
						catch(Exception e1)
						{
							available = false;
						}
					}
				}
				finally {
					manager.close();
				}
			}
			catch (Exception e) {
				monitor.showException(e.getMessage(), e);
			}
		}
		setEnabled(available);
	}

	public void actionPerformed(ActionEvent e) {
		try {
			ServiceManager manager = getServiceManager();
			
			Service service = manager.open("GaldaFenDataCenter");
			if (!service.getAccessRights().isStart()) {
				// access denied
				monitor.showMessage("You do not have sufficient access rights to start the service.", null,
						Message.Severity.ERROR);
			}
			else {
				try {
					// Only a stopped service is started; in any other state the click does nothing
					// and shows no message.
					if(service.getCurrentState().equals(Service.CurrentState.STOPPED)) {
						service.start();
						monitor.showMessage("Starting the DataCenter service", null,
							Message.Severity.INFO);
					}
				}
				finally
				{
					service.close();
					manager.close();
				}
			}
		} catch (Exception ex) {
			monitor.showException("Failed to start the DataCenter", ex);
		}
	}

	private ServiceManager getServiceManager() throws IOException {
		ServiceManager manager = new ServiceManager();
		// The Host setting wins, but the local host name default is looked up on every call, so a
		// failed lookup throws even when Host is set.
		String host = monitor.getSettings().getString("Host", InetAddress.getLocalHost().getHostName());
		manager.setComputerName(host);
		return manager;
	}
}
