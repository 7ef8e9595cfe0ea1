/*
 * Starts a LauncherService on a port the system picks, with a listener that parses each
 * instruction as a launch command, records its URL and answers SUCCESS. It then sends one
 * instruction line over a socket and reads one reply line. The TaskServiceImpl is started before
 * the service that is given it. The service, the task service and the port property are all undone
 * in the finally block.
 */
package za.co.galdafen.launcher;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;

import org.junit.Test;

import za.co.galdafen.launcher.interfaces.InstructionListener;
import za.co.galdafen.launcher.server.TrayMonitorLaunchService;
import za.co.galdafen.services.impl.TaskServiceImpl;

/**
 * An instruction sent to the launcher port reaches the listener as a launch command and the
 * listener's response goes back on the same connection.
 */
public class LauncherServiceTest {

	@Test
	public void launchInstructionIsAnswered() throws Exception {
		// Port 0 lets the system choose a free port; getPort gives the one actually bound. It is
		// set before the service is built or started.
		System.setProperty("galdafen.launcher.port", "0");
		TaskServiceImpl tasks = new TaskServiceImpl();
		tasks.start();
		final LauncherService service = new LauncherService(tasks);
		// A one-element array lets the anonymous listener pass the URL out. The listener sets it
		// before sendResponse, so it is set by the time the reply has been read.
		final String[] url = new String[1];
		service.addInstructionListener(new InstructionListener() {
			public void messageReceived(LauncherMessage message) {
				TrayMonitorLaunchService.Instruction inst = TrayMonitorLaunchService.Instruction.parseInstruction(message.getData());
				url[0] = TrayMonitorLaunchService.LaunchCommand.create(inst.getArgs()).url;
				// The response is tied to the message, so it goes back on the connection the
				// message came from, as id|type|data: "42|SUCCESS|done".
				service.sendResponse(message, LauncherMessage.Type.SUCCESS, "done");
			}
		});
		service.start();
		try {
			// toArgs here and LaunchCommand.create in the listener must round-trip, giving back
			// the same URL.
			String args = new TrayMonitorLaunchService.LaunchCommand("galdafen", "7", "ANN", "localhost",
			    "galdafen:///patient?action=view&patientid=3").toArgs();
			Socket socket = new Socket(InetAddress.getByName(null), service.getPort());
			// Auto-flush makes println send the line at once; otherwise readLine below would wait
			// for a reply to a request never sent.
			PrintWriter out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"), true);
			// "42" is the message id that the reply must echo.
			out.println(new LauncherMessage("42", LauncherMessage.Type.INSTRUCTION, "launch " + args).toLine());
			String reply = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8")).readLine();
			socket.close();

			assertEquals("galdafen:///patient?action=view&patientid=3", url[0]);
			assertEquals("42|SUCCESS|done", reply);
		} finally {
			service.stop();
			tasks.stop();
			System.clearProperty("galdafen.launcher.port");
		}
	}
}
