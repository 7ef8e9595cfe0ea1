/*
 * Implements a SwingX error reporter that emails a failure report to support. reportError builds
 * an HTML body from a sender table, the optional reporter message, the basic error text and either
 * a stack trace or the detailed message. It then hands that body to a ProgressDialog whose worker
 * calls sendMessage. sendMessage adds a PNG capture of each visible window except that dialog as
 * inline images of a related multipart message, sends it over SMTP and reports the outcome in
 * dialogs.
 */
package za.co.galdafen.oaf;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.imageio.ImageIO;
import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.event.ConnectionAdapter;
import javax.mail.event.ConnectionEvent;
import javax.mail.event.TransportEvent;
import javax.mail.event.TransportListener;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimePart;
import javax.mail.util.ByteArrayDataSource;

import org.jdesktop.swingx.JXErrorPane;
import org.jdesktop.swingx.error.ErrorInfo;
import org.jdesktop.swingx.error.ErrorReporter;

import za.co.galdafen.oaf.progress.ProgressDialog;
import za.co.galdafen.oaf.progress.ProgressWorker;
import za.co.galdafen.plaf.MesBorders;

public class EmailErrorReporter implements ErrorReporter {

	/**
	 * @return the owner
	 */
	protected Window getOwner() {
		return owner;
	}

	/**
	 * @param owner
	 *            the owner to set
	 */
	protected void setOwner(Window owner) {
		this.owner = owner;
	}

	/**
	 * Shown in the report's header table; from is also the display name of the sender address and
	 * part of the subject.
	 */
	protected String from, contact, tel;

	protected Window owner;

	/**
	 * Null or empty leaves Reply-To unset, and an unparseable value is silently ignored.
	 */
	protected String replyTo;

	/**
	 * When set, placed above the error text, separated by a horizontal rule.
	 */
	protected String reporterMessage;

	/**
	 * Assigned before doWork starts the send, because sendMessage compares each window against it
	 * so the dialog itself is not captured.
	 */
	private ProgressDialog progressDialog;

	public EmailErrorReporter(Window owner, String from, String contact,
			String tel) {
		this.owner = owner;
		this.from = from;
		this.contact = contact;
		this.tel = tel;
	}

	@Override
	public void reportError(final ErrorInfo info) throws NullPointerException {
		String errorInfo = info.getBasicErrorMessage();
		if (reporterMessage != null)
			errorInfo = reporterMessage + "<br><hr>" + errorInfo;
		// A thrown exception takes precedence; its stack trace is wrapped in pre tags so its line
		// breaks survive in HTML.
		if (info.getErrorException() != null) {
			StringWriter sw = new StringWriter(1024);
			sw.write("<pre>");
			info.getErrorException().printStackTrace(new PrintWriter(sw));
			sw.write("</pre>");
			errorInfo += "\n" + sw.toString();
		} else if (info.getDetailedErrorMessage() != null)
			errorInfo += "\n" + info.getDetailedErrorMessage();

		String header = "<table border=\"0\"><tr><td>From</td><td>:</td><td>"
				+ from + "<td></tr>"
				+ "<tr><td>Contact</td><td>:</td><td>" + contact + "<td></tr>"
				+ "<tr><td>Tel</td><td>:</td><td>" + tel + "<td></tr>"
				+ "</table><hr>";

		// html and body tags, including body attributes, are stripped so the error text can follow
		// the header table inside one message body.
		final String content = header
				+ errorInfo.replaceAll("</?html>", "").replaceAll(
						"</?body(\\s+\\w+=[^>]+)*>", "");
		// The worker is indeterminate and cannot be interrupted; its run performs the whole send.
		progressDialog = new ProgressDialog(owner, new ProgressWorker() {

			@Override
			public String getDescription() {
				return Messages.getString("EmailErrorReporter.SendingMessage"); //$NON-NLS-1$
			}

			@Override
			public boolean isIndeterminate() {
				return true;
			}

			@Override
			public boolean isInteruptable() {
				return false;
			}

			@Override
			public void run() {
				EmailErrorReporter.this.sendMessage(content);
			}

		});
		progressDialog.doWork();
	}

	private void sendMessage(String content) {
		// System properties act as defaults, so galdafen.smtp.host and galdafen.support.email can be
		// set on the command line.
		Properties props = new Properties(System.getProperties());
		props.put("mail.smtp.host",
				props.getProperty("galdafen.smtp.host", "mail.vendor.example"));
		String protocol = "smtp";
		props.put("mail.transport.protocol", protocol);
		Session session = Session.getDefaultInstance(props);
		MimeMessage message = new MimeMessage(session);
		try {
			Address sender = new InternetAddress("noreply@vendor.example", from);
			message.setSender(sender);
			if (replyTo != null && replyTo.length() > 0)
				try {
					message.setReplyTo(new Address[] { new InternetAddress(
							replyTo) });
				} catch (AddressException e) {

				}
			props.put("mail.smtp.dsn.notify", "SUCCESS,FAILURE");
			message.setFrom(sender);
			InternetAddress addressTo = new InternetAddress(props
					.getProperty("galdafen.support.email", "support@vendor.example"));
			message.addRecipient(Message.RecipientType.TO, addressTo);
			message.setSubject("Log Message from " + from);
			Multipart multipart = new MimeMultipart("related");

			// Both loops walk this same array and skip the same windows, so each img cid matches
			// the Content-ID of exactly one image part.
			Window[] windows = Window.getWindows();
			for (int i = 0; i < windows.length; i++) {
				if (!windows[i].isVisible() || windows[i] == progressDialog)
					continue;
				// Ids come from the full array index, so skipped windows leave gaps: a visible
				// frame, a hidden window and a visible dialog give image_1 and image_3.
				String cid = "image_" + (i + 1);
				String title = cid;
				if (windows[i] instanceof Frame)
					title = ((Frame) windows[i]).getTitle();
				else if (windows[i] instanceof Dialog)
					title = ((Dialog) windows[i]).getTitle();
				content += String
						.format("\n<img src=\"cid:%s\" alt=\"%s\">\n", cid, title);
			}

			// The HTML part is added first, since the first part of a related multipart is its
			// root that references the images.
			BodyPart messageBodyPart = new MimeBodyPart();
			messageBodyPart.setContent(Application.formatMessage(content),
					"text/html; charset=utf-8");
			multipart.addBodyPart(messageBodyPart);

			for (int i = 0; i < windows.length; i++) {
				if (!windows[i].isVisible() || windows[i] == progressDialog)
					continue;
				messageBodyPart = new MimeBodyPart();
				DataHandler dh = null;
				Window win = windows[i];
				int w = win.getWidth();
				int h = win.getHeight();
				// Each window is drawn at its current size: white background, then the frame
				// border, then the window printed on top.
				BufferedImage bi = new BufferedImage(w, h,
						BufferedImage.TYPE_INT_ARGB);
				Graphics g = bi.getGraphics();
				g.setColor(Color.WHITE);
				g.fillRect(0, 0, w, h);
				MesBorders.getFrameBorder().paintBorder(win, g, 0, 0, w, h);
				win.print(g);
				ByteArrayOutputStream baos = new ByteArrayOutputStream(4096);
				ImageIO.write(bi, "PNG", baos);
				ByteArrayDataSource ds = new ByteArrayDataSource(baos.toByteArray(),
						"image/png;");
				g.dispose();
				String name = "image_" + (i + 1);
				dh = new DataHandler(ds);

				messageBodyPart.setDataHandler(dh);
				messageBodyPart.setFileName(name + ".png");

				messageBodyPart.setDisposition(MimePart.INLINE);
				// The angle-bracketed Content-ID is what the cid: reference in the HTML resolves
				// to.
				messageBodyPart.setHeader("Content-ID", "<" + name + ">");
				multipart.addBodyPart(messageBodyPart);
			}

			message.setContent(multipart);

			Transport t = session.getTransport("smtp");
			t.addConnectionListener(new ConnectionAdapter() {

				@Override
				public void disconnected(ConnectionEvent e) {
					System.out.println("Disconnected from Mail Server");
				}

				@Override
				public void closed(ConnectionEvent e) {
					System.out.println("Mail Server connection closed");
				}

			});

			// A successful delivery event does nothing; failed and partial delivery both show the
			// same error dialog.
			t.addTransportListener(new TransportListener() {

				@Override
				public void messageDelivered(TransportEvent e) {
				}

				@Override
				public void messageNotDelivered(TransportEvent e) {
					Application
							.showError(
									owner,
									Messages.getString("EmailErrorReporter.MessageNotDelivered"), Messages.getString("EmailErrorReporter.MailDeliveryError")); //$NON-NLS-1$ //$NON-NLS-2$
				}

				@Override
				public void messagePartiallyDelivered(TransportEvent e) {
					Application
							.showError(
									owner,
									Messages.getString("EmailErrorReporter.MessageNotDelivered"), Messages.getString("EmailErrorReporter.MailDeliveryError")); //$NON-NLS-1$ //$NON-NLS-2$
				}

			});
			// close runs in finally so the connection is released even when sending throws; the
			// exception still reaches the outer catch.
			try {
				t.connect();
				t.sendMessage(message, message.getAllRecipients());
				Application.showMessage(owner, Messages.getString("EmailErrorReporter.MessageSent"), Messages.getString("EmailErrorReporter.MessageSent2"), //$NON-NLS-1$ //$NON-NLS-2$
						1);
			} finally {
				t.close();
			}
		} catch (Exception e) {
			// Any failure while building or sending, such as a bad address, PNG encoding or SMTP
			// error, ends up in an error pane.
			JXErrorPane.showDialog(e);
		}
	}

}
