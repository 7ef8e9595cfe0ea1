/*
 * Handles the license-check command by reading a product name from the request, looking up its
 * License and sending back a framed reply. The result payload is built in a memory buffer first,
 * so that its byte length can be written ahead of it. The outcome is a status and result-code
 * pair. No license keeps the defaults 2/12 with a "not found" message, and a valid license gives
 * 1/1. A valid license with five or fewer days left gives 1/2, and a validation failure gives 1/3
 * with the exception's message.
 */
package za.co.galdafen.datacenter.impl;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import za.co.galdafen.datacenter.MonitorCommand;
import za.co.galdafen.datacenter.MonitorServer;
import za.co.galdafen.utils.license.License;
import za.co.galdafen.utils.validation.ValidationException;

public class CheckLicenseCommand implements MonitorCommand {

    private static final Logger LOG = Logger.getLogger(CheckLicenseCommand.class.getName());
    private static final String COMMAND = "galdafen.checklicense";

    @Override
    public void execute(MonitorServer monitorServer, InputStream in, OutputStream out) throws IOException {

        if (LOG.isLoggable(Level.INFO)) {
            LOG.info("Processing Check License Command");
        }

        DataInputStream din = new DataInputStream(in);
        // The request carries only the product name, as a modified-UTF-8 string.
        String name = din.readUTF();

        ByteArrayOutputStream resultBuffer = new ByteArrayOutputStream(1024);
        DataOutputStream resultOut = new DataOutputStream(resultBuffer);
        // These defaults are what a missing license reports, apart from its own message.
        int status = 2;
        int resultCode = 12;
        String msg = "An unexpected error occurred while checking license information";

        License license = License.getLicense(name);
        if (license == null) {
            msg = "No License found for " + name;
        } else {
            try {
                // The expiry warning is checked only after validate returns, so a license that
                // fails validation never reaches it.
                license.validate(name);
                msg = "License for " + name + " is valid.";
                status = 1;
                resultCode = 1;

                int daysLeft = license.getDaysLeft();
                // For example, getDaysLeft returning 5 switches the code to 2 with a warning
                // message, while 6 keeps code 1; zero or negative counts also give code 2.
                if (daysLeft <= 5) {
                    msg = "The license for " + name + " will expire in " + daysLeft + " days!";
                    resultCode = 2;
                }

            } catch (ValidationException e) {
                // Validation failures keep status 1 and set code 3, so status alone does not
                // distinguish a valid license from an invalid one.
                msg = e.getMessage();
                status = 1;
                resultCode = 3;
            }
        }

        // Payload layout: one status byte, the int 1, the message as UTF, then the result code as
        // a single byte, since write(int) keeps only the low 8 bits.
        resultOut.writeByte(status);
        resultOut.writeInt(1);
        resultOut.writeUTF(msg);
        resultOut.write(resultCode);
        resultOut.flush();

        // Reply header: command id, command name, payload length
        DataOutputStream _out = new DataOutputStream(out);
        // The reply's command byte is 15, the same value getCommand returns.
        _out.write(15);
        _out.writeUTF(getName());
        _out.writeInt(resultBuffer.size());
        _out.write(resultBuffer.toByteArray());
        _out.flush();

        if (LOG.isLoggable(Level.FINEST)) {
            LOG.finest("Result sent");
        }
    }

    @Override
    public int getCommand() {
        return 15;
    }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public String getDisplayName() {
        return "Check License Details";
    }

    @Override
    public String getName() {
        return COMMAND;
    }
}
