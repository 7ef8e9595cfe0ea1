/*
 * Sends each message of a call to every one of its contacts through an HTTP form post to a
 * gateway, and collects one outcome per recipient into a single returned outcome. The gateway base
 * URL comes from the bound DataCenter's settings and is read once per call. The caller's callback,
 * if any, is told of every recipient as soon as it is done. The bound DataCenter is set and
 * cleared by the component runtime through setDataCenter and unsetDataCenter.
 */
package za.co.galdafen.datacenter.messaging;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import za.co.galdafen.datacenter.DataCenter;
import za.co.galdafen.services.Outcome;
import za.co.galdafen.services.messaging.Contact;
import za.co.galdafen.services.messaging.Message;
import za.co.galdafen.services.messaging.MessagingService;
import za.co.galdafen.services.messaging.SmsSenderService;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;

/**
 * The DataCenter's SmsSenderService (used by the "messaging.sendsms" monitor command): hands each
 * message to the SMS gateway named by the DataCenter setting sms.gateway.url, one HTTP POST to
 * &lt;url&gt;/send a recipient, form fields user, password, to (the contact's "cell" value) and
 * text (the message summary). The gateway answers 200 with its id for the message; any other
 * answer is a failure for that recipient. Available credits are read from &lt;url&gt;/credits.
 */
public class GatewaySmsSenderService implements SmsSenderService {

    private static final Logger LOG = Logger.getLogger(GatewaySmsSenderService.class.getName());
    /**
     * Stored as the provider of every per-recipient outcome and of the combined outcome.
     */
    private static final String PROVIDER = "sms.gateway";

    private DataCenter dataCenter;

    @Override
    public Outcome<UUID> send(String userId, char[] password, MessagingService.Callback cb, Message... messages)
            throws IOException {
        // Read before the loop, so a missing setting fails the whole call with an IOException and
        // no recipient is tried.
        String url = getGatewayUrl();
        List<Outcome<UUID>> outcomes = new ArrayList<Outcome<UUID>>();
        for (Message message : messages) {
            for (Contact contact : message.getContacts()) {
                String cell = contact.getValue("cell");
                Outcome<UUID> outcome;
                // Stays null on success and is handed to the callback together with the outcome.
                Throwable error = null;
                try {
                    // A blank number is turned into an IOException so that it is recorded as a
                    // failure like a gateway error, and the loop goes on to the next contact.
                    if (cell == null || cell.trim().length() == 0) {
                        throw new IOException("No cell number for " + contact.getName());
                    }
                    String id = post(url + "/send", "user=" + encode(userId) + "&password="
                        + encode(password == null ? null : new String(password)) + "&to=" + encode(cell) + "&text="
                        + encode(message.getSummary()));
                    // The gateway's answer body is kept untrimmed as the outcome's detail.
                    outcome = new Outcome<UUID>(Outcome.Type.SUCCESS, cell, message.getId(), PROVIDER, id);
                } catch (IOException e) {
                    LogUtils.logException(LOG, e);
                    error = e;
                    outcome = new Outcome<UUID>(Outcome.Type.FAILURE, cell, message.getId(), PROVIDER, e.getMessage());
                }
                outcomes.add(outcome);
                // Called once per contact, right after that contact's outcome is made.
                if (cb != null) {
                    cb.call(message, contact, outcome, error);
                }
            }
        }
        // Only failures outside the per-recipient try, such as a missing gateway URL, reach the
        // caller as exceptions.
        return new Outcome<UUID>(PROVIDER, null, PROVIDER, outcomes);
    }

    @Override
    public int getAvailableCredits(String userId, char[] password) throws IOException {
        // The answer is trimmed before parsing; a body that is not a whole number throws
        // NumberFormatException rather than IOException.
        return Integer.parseInt(post(getGatewayUrl() + "/credits", "user=" + encode(userId) + "&password="
            + encode(password == null ? null : new String(password))).trim());
    }

    private String getGatewayUrl() throws IOException {
        String url = dataCenter == null ? null : dataCenter.getSettings().getString("sms.gateway.url", null);
        if (url == null || url.length() == 0) {
            throw new IOException("No SMS gateway set (sms.gateway.url)");
        }
        // Drops one trailing slash, so a setting of "base/" gives "base/send" rather than
        // "base//send".
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    private static String encode(String value) throws IOException {
        return URLEncoder.encode(Utils.toNonNullString(value), "UTF-8");
    }

    /**
     * Posts the form and returns the gateway's answer; fails unless the answer is 200.
     */
    private static String post(String url, String form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            out.write(form.getBytes("UTF-8"));
            out.close();
            int code = connection.getResponseCode();
            // Any code other than 200 reads the error stream so its body can go into the
            // exception; that stream can be null, which the check below allows for.
            InputStream in = code == HttpURLConnection.HTTP_OK ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[1024];
                for (int n; (n = in.read(buffer)) > 0;) {
                    body.write(buffer, 0, n);
                }
                in.close();
            }
            // The check comes after reading, so the exception message carries the gateway's own
            // text.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("SMS gateway answered " + code + ": " + body.toString("UTF-8"));
            }
            return body.toString("UTF-8");
        } finally {
            // Runs on success and on every failure, after the body has been read.
            connection.disconnect();
        }
    }

    /*
     * SCR Implementation
     */
    public void setDataCenter(DataCenter d) {
        dataCenter = d;
    }

    public void unsetDataCenter(DataCenter d) {
        // Clears the reference only when the DataCenter being unbound is the one held, so a late
        // unbind of an older instance leaves a newer one in place.
        if (Utils.equals(dataCenter, d)) {
            dataCenter = null;
        }
    }
}
