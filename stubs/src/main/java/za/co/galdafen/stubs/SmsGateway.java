/* Stand-in for the SMS gateway the DataCenter's GatewaySmsSenderService hands messages to, which can't be had from here: see the class comment. */
package za.co.galdafen.stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the SMS gateway, which can't be had from here. An HTTP server on 127.0.0.1:
 * POST /send (form fields user, password, to, text) records the message as one line
 * "id TAB to TAB text" (line breaks in the text as \n) in its file and answers 200 with the new
 * message id, or 400 without a number or text; POST /credits answers the credits left: the
 * starting credits less the messages recorded. Nothing is sent on.
 * <p>
 * Usage: java za.co.galdafen.stubs.SmsGateway [port [file [credits]]] (defaults 55075, sms.log,
 * 1000).
 */
public final class SmsGateway implements HttpHandler {

    private static final Logger LOG = Logger.getLogger(SmsGateway.class.getName());

    private final File file;
    private int credits;

    private SmsGateway(File file, int credits) {
        this.file = file;
        this.credits = credits;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 55075;
        File file = new File(args.length > 1 ? args[1] : "sms.log");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new SmsGateway(file, args.length > 2 ? Integer.parseInt(args[2]) : 1000));
        server.start();
        LOG.info("SMS gateway stand-in listening on port " + port + ", recording to " + file.getAbsolutePath());
    }

    public synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = readForm(exchange.getRequestBody());
        String path = exchange.getRequestURI().getPath();
        int code = 200;
        String answer;
        if (path.endsWith("/credits")) {
            answer = String.valueOf(credits);
        } else if (!path.endsWith("/send")) {
            code = 404;
            answer = "Unknown request " + path;
        } else if (isBlank(form.get("to")) || isBlank(form.get("text"))) {
            code = 400;
            answer = "A message needs a number (to) and a text";
        } else if (credits <= 0) {
            code = 402;
            answer = "No credits left";
        } else {
            answer = UUID.randomUUID().toString();
            Writer out = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8");
            try {
                out.write(answer + "\t" + form.get("to") + "\t" + form.get("text").replace("\n", "\\n") + "\n");
            } finally {
                out.close();
            }
            credits--;
            LOG.info("Message " + answer + " to " + form.get("to") + " recorded");
        }
        byte[] bytes = answer.getBytes("UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }

    private static Map<String, String> readForm(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n; (n = in.read(buffer)) > 0;) {
            body.write(buffer, 0, n);
        }
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : body.toString("UTF-8").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }
}
