/*
 * Bridges launcher instructions into the running application: startUp creates and starts a
 * LauncherService tied to the TaskService and registers itself as the instruction listener, and
 * shutdown reverses that. Each received message is parsed as an instruction; a "launch" command
 * addressed to this application id, server number, logged-in user and datacenter host is
 * acknowledged with SUCCESS and its URL opened, and any other command is ignored.
 */
package za.co.galdafen.ui.launcher;

import java.net.InetAddress;
import java.util.logging.Level;
import java.util.logging.Logger;

import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.ioc.Inject;
import za.co.galdafen.launcher.LauncherMessage;
import za.co.galdafen.launcher.LauncherService;
import za.co.galdafen.launcher.interfaces.InstructionListener;
import za.co.galdafen.launcher.server.TrayMonitorLaunchService;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.services.TaskService;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.Parameters;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;

public final class GaldaFenLauncherService implements InstructionListener {
    private LauncherService launcherService;
    private TaskService taskService;

    @Inject
    public GaldaFenLauncherService(TaskService taskService) {
        this.taskService = taskService;
    }

    private static final Logger LOG = Logger.getLogger(GaldaFenLauncherService.class.getName());

    public void startUp() throws Exception {
        LOG.finest("GaldaFenLauncherService.startUp()");
        // Guarded so repeated startUp calls keep the existing service; shutdown clears the field
        // so a later startUp builds a new one.
        if (this.launcherService == null) {
            this.launcherService = new LauncherService(taskService);
            this.launcherService.start();
            this.launcherService.addInstructionListener(this);
        }
    }

    public void shutdown() throws Exception {
        LOG.finest("GaldaFenLauncherService.shutdown()");
        if (launcherService != null) {
            launcherService.removeInstructionListener(this);
            launcherService.stop();
            launcherService = null;
        }
    }

    public void messageReceived(LauncherMessage message) {
        if (LOG.isLoggable(Level.FINEST)) {
            LOG.finest("Message received : " + message);
        }

        try {
            TrayMonitorLaunchService.Instruction inst = TrayMonitorLaunchService.Instruction.parseInstruction(message.getData());
            if (inst.getCommand().equals("launch")) {
                TrayMonitorLaunchService.LaunchCommand cmd = TrayMonitorLaunchService.LaunchCommand.create(inst.getArgs());
                if (LOG.isLoggable(Level.FINEST)) {
                    LOG.finest("Command received : " + cmd);
                }
                // The checks short-circuit, so the host lookup only happens once app id, database
                // and user all match.
                if (Utils.equals(cmd.appName, Application.getInstance().getAppId())
                        && Utils.equals(cmd.database, CacheManager.getServerNumber())
                        && Utils.equals(cmd.user, GaldaFen.getInstance().getUser().getUserName())
                        && hostMatchesDatacenter(cmd.host)) {
                    // The success reply goes out before browsing, so a failure in browseTo is
                    // shown to the user rather than reported to the sender.
                    launcherService.sendResponse(message, LauncherMessage.Type.SUCCESS, "Sucessfully processed instruction");
                    try {
                        Application.getInstance().browseTo(cmd.url);
                    } catch (Exception e) {
                        Application.showException(e);
                    }
                } else {
                    if (LOG.isLoggable(Level.FINEST)) {
                        LOG.finest("Message is for datacenter host " + cmd.host + ", I am connected to "
                                + Parameters.getString("dataCenter.Host")
                                + ". Skipping.");
                    }
                }
            }
        } catch (Exception e) {
            // Failures from parsing, host resolution or sending are logged at WARNING instead of
            // being passed back to the launcher.
            LogUtils.logException(LOG, Level.WARNING, e);
        }
    }

    // A missing host or a local address counts as the connected datacenter.
    private boolean hostMatchesDatacenter(String host) throws Exception {
        // InetAddress.getByName(null) already yields a loopback address, and an unresolvable name
        // throws UnknownHostException, which messageReceived logs.
        InetAddress hostAddress = InetAddress.getByName(host);
        // Comparing resolved addresses lets a host name and its IP address match each other.
        return (host == null || hostAddress.isLoopbackAddress() || host.equalsIgnoreCase("localhost")
                || Utils.equals(
                        hostAddress,
                        InetAddress.getByName(
                                Parameters.getString("dataCenter.Host"))));
    }

    public LauncherService getLauncherService() {
        return launcherService;
    }

}
