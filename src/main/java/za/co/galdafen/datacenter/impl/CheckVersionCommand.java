/*
 * Handles the version-check command. It reads a product name, product id, minimum version prefix
 * and build number, then looks up the installed product through GetInstalledProductsJob. It
 * replies in the same framed form as the license check: a memory-built payload preceded by its
 * length. An installed version that is missing or does not match gives status 2 and code 3 with an
 * explanatory message. A match gives 1/1. Any other exception is logged and the default 2/12 reply
 * with a generic message is still sent.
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
import za.co.galdafen.datacenter.client.DataCenterConstants;
import za.co.galdafen.updates.installer.jobs.GetInstalledProductsJob;
import za.co.galdafen.updates.xml.Product;
import za.co.galdafen.updates.xml.ProductInfo;
import za.co.galdafen.updates.xml.ProductType;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.galdafen.utils.validation.ValidationException;
import za.co.galdafen.utils.validation.ValidationUtils;

public class CheckVersionCommand implements MonitorCommand {

    private static final Logger LOG = Logger.getLogger(CheckVersionCommand.class.getName());
    private static final String COMMAND = "galdafen.checkversion";

    @Override
    public void execute(MonitorServer monitorServer, InputStream in, OutputStream out) throws IOException {

        LOG.info("Processing Get Version Details Command");
        DataInputStream din = new DataInputStream(in);
        // The four fields must arrive in this order: name, product id and minimum version as UTF
        // strings, then the build number as a four-byte int.
        String name = din.readUTF();
        String productId = din.readUTF();
        String minVersion = din.readUTF();
        int buildNumber = din.readInt();

        ByteArrayOutputStream resultBuffer = new ByteArrayOutputStream(1024);
        DataOutputStream resultOut = new DataOutputStream(resultBuffer);
        int status = 2;
        int resultCode = 12;
        String msg = "An unexpected error occurred while checking version information";

        // The outer catch means an unexpected failure, such as an exception inside the lookup,
        // still produces a reply instead of leaving the client without one.
        try {
            try {
                Product p = new Product();
                p.setProductId(productId);
                p.setType(ProductType.DATABASE);
                p.setBuildNumber(buildNumber);
                // The Product is only a lookup key, typed as DATABASE, for finding installed
                // product information.
                GetInstalledProductsJob job = new GetInstalledProductsJob(null);
                ProductInfo info = job.getInstalledInfo(p);
                // A missing record is turned into a ValidationException, so it is reported like an
                // incompatible version, as 2/3.
                if (info == null) {
                    throw new ValidationException("No Version information found for " + name);
                }
                validateVersion(info, name, minVersion, buildNumber);

                msg = "Version for " + productId + " is valid.";
                status = 1;
                resultCode = 1;
            } catch (ValidationException e) {
                msg = e.getMessage();
                status = 2;
                resultCode = 3;
            }

        } catch (Exception e) {
            LogUtils.logException(e);
        }

        resultOut.writeByte(status);
        resultOut.writeInt(1);
        resultOut.writeUTF(msg);
        resultOut.write(resultCode);
        resultOut.flush();

        // Reply header: command id, command name, payload length
        DataOutputStream _out = new DataOutputStream(out);
        // The command byte comes from DataCenterConstants.COMMAND_CUSTOM, matching getCommand.
        _out.write(DataCenterConstants.COMMAND_CUSTOM);
        _out.writeUTF(getName());
        _out.writeInt(resultBuffer.size());
        _out.write(resultBuffer.toByteArray());
        _out.flush();

        if (LOG.isLoggable(Level.FINEST)) {
            LOG.finest("Result sent");
        }
    }

    /**
     * Passes only when the installed version string starts with minVersion and the installed build
     * is at least the requested build. For example, installed "3.2.1" at build 40 against
     * minVersion "3.2" passes at build 35, but fails at build 41 or against minVersion "3.3". The
     * check is a plain string-prefix test, not a numeric comparison. The failure message names
     * this package's implementation version, which is null when the package manifest does not
     * declare one. When the installed version is blank, the parenthesised version is left out.
     */
    private void validateVersion(ProductInfo info, String productName, String minVersion, int buildNumber) throws ValidationException {

        String productId = info.getProductId();
        String installedVersion = info.getVersion();
        Integer installedBuild = info.getBuildNumber();
        if (!(installedVersion.startsWith(minVersion) && installedBuild >= buildNumber)) {
            throw new ValidationException(String.format("%s v%s is not compatible with the version of %s installed %s.", productName, getClass().getPackage()
                    .getImplementationVersion(), productId, (ValidationUtils.isBlank(installedVersion) ? "" : " (" + installedVersion + ")")));
        }
    }

    @Override
    public int getCommand() {
        return DataCenterConstants.COMMAND_CUSTOM;
    }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public String getDisplayName() {
        return "Check Version compatibility";
    }

    @Override
    public String getName() {
        return COMMAND;
    }
}
