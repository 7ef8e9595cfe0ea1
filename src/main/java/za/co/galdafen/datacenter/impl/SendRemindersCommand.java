package za.co.galdafen.datacenter.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import za.co.galdafen.datacenter.DataCenter;
import za.co.galdafen.datacenter.MonitorCommand;
import za.co.galdafen.datacenter.MonitorServer;
import za.co.galdafen.datacenter.client.DataCenterConstants;
import za.co.galdafen.datamanager.ConnectionManager;
import za.co.galdafen.services.Outcome;
import za.co.galdafen.services.history.EventHistory;
import za.co.galdafen.services.messaging.Contact;
import za.co.galdafen.services.messaging.ContactBuilder;
import za.co.galdafen.services.messaging.Message;
import za.co.galdafen.services.messaging.MessageBuilder;
import za.co.galdafen.services.messaging.MessagingService;
import za.co.galdafen.services.messaging.MessagingServiceHelper;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.pelvito.Node;

/**
 * Monitor command 12: sends the reminders of every practice database that are due and not yet
 * sent through the sms and email messaging helpers, which record each send in the practice's event
 * history (event type patient.reminder, link key the reminder's id), and marks each one that went
 * out as sent. The result is told to the monitor clients as an info or error message.
 */
public class SendRemindersCommand implements MonitorCommand {

    private static final Logger LOG = Logger.getLogger(SendRemindersCommand.class.getName());

    /**
     * A reminder is due when its send date is at or before the run's timestamp. Rows that are
     * inactive, closed, already given a last sent date or on neither channel are skipped. Ordering
     * by id fixes the order reminders go out in.
     */
    private static final String SELECT_DUE = "SELECT id, practiceid, linkid, message, sms, email, isaccount"
            + " FROM reminder WHERE active AND closeddate IS NULL AND lastsentdate IS NULL"
            + " AND (sms OR email) AND senddate <= ? ORDER BY id";

    private static final String MARK_SENT = "UPDATE reminder SET lastsentdate = ? WHERE id = ?";

    /** The name, cell number and e-mail address of the patient or the account a reminder is for. */
    private static final String PATIENT_CONTACT = "SELECT coalesce(p.fullnames || ' ', '') || p.surname, c.cell, c.email"
            + " FROM patient p LEFT JOIN contactdetails c ON c.patientid = p.patientid WHERE p.patientid = ?";
    private static final String ACCOUNT_CONTACT = "SELECT accname, cellno, email FROM account WHERE accountid = ?";

    private ConnectionManager connectionManager;
    private MessagingServiceHelper<Properties> smsHelper;
    private MessagingServiceHelper<Properties> emailHelper;

    public void execute(MonitorServer monitorServer, InputStream in, OutputStream out) throws IOException {
        LOG.info("Processing Send Reminders Command");
        DataCenter dataCenter = monitorServer.getDataCenter();
        // status: busy while the reminders go out
        dataCenter.requestStatusChange(246);
        try {
            // Checked before any database is opened. The IOException is caught below and told to
            // the clients as an error, and the status is still reverted.
            if (connectionManager == null || smsHelper == null || emailHelper == null) {
                throw new IOException("Failed to send reminders, the messaging service is not available.");
            }
            int sent = 0;
            for (String[] database : dataCenter.getDatabaseList()) {
                // The first element of each entry names the database, both for the connection and
                // for the practice context. A failure in one database ends the whole run and no
                // count is reported, but reminders already marked stay marked because markSent
                // commits each one.
                Connection connection = connectionManager.createConnection(database[0]);
                try {
                    sent += sendReminders(connection, database[0]);
                } finally {
                    connection.close();
                }
            }
            monitorServer.notifyInfo(sent + " reminder(s) sent");
        } catch (Exception e) {
            LogUtils.logException(LOG, e);
            monitorServer.notifyError("Failed to send reminders: " + e.getMessage());
        } finally {
            dataCenter.revertStatusChange();
        }
    }

    /**
     * Sends the reminders of one practice database that are due and not yet sent, one message a
     * reminder and service, and marks those sent to their contact by at least one service.
     *
     * @return the number of reminders sent
     */
    int sendReminders(Connection connection, String database) throws Exception {
        // One timestamp serves as both the due cutoff and the last sent date written, so a
        // reminder that falls due during the loop waits for the next run.
        Timestamp now = new Timestamp(System.currentTimeMillis());
        int sent = 0;
        PreparedStatement select = connection.prepareStatement(SELECT_DUE);
        try {
            select.setTimestamp(1, now);
            ResultSet rs = select.executeQuery();
            while (rs.next()) {
                long id = rs.getLong("id");
                boolean isAccount = rs.getBoolean("isaccount");

                ContactBuilder contact = new ContactBuilder();
                // linkid is a patient id or an account id, as isaccount says, and is the key of
                // the contact lookup.
                contact.setId(rs.getLong("linkid"));
                contact.setType(isAccount ? "account" : "patient");
                // When no patient or account row matches, the contact keeps only its id and type.
                fillContact(connection, contact, isAccount, rs.getLong("linkid"));

                String text = za.co.galdafen.utils.SQLUtils.fieldToString(rs.getObject("message"));
                Properties context = new Properties();
                context.put("practice", practice(rs.getLong("practiceid"), database));
                // Made fresh for each reminder and shared by its sms and e-mail sends. One
                // successful outcome from either service is enough to mark the reminder sent.
                final AtomicBoolean delivered = new AtomicBoolean();
                MessagingService.Callback callback = new MessagingService.Callback() {
                    public void call(Message message, Contact to, Outcome<UUID> outcome, Throwable t) {
                        if (outcome != null && outcome.getType() == Outcome.Type.SUCCESS) {
                            delivered.set(true);
                        }
                    }
                };
                // Each send blocks on its result before delivered is read below.
                if (rs.getBoolean("sms")) {
                    send(smsHelper, context, callback, text, id, contact.toContact());
                }
                if (rs.getBoolean("email")) {
                    send(emailHelper, context, callback, text, id, contact.toContact());
                }

                // A reminder with no successful outcome keeps an empty last sent date, so the next
                // run selects it again.
                if (delivered.get()) {
                    markSent(connection, id, now);
                    sent++;
                } else if (LOG.isLoggable(Level.WARNING)) {
                    LOG.warning("Reminder " + id + " was not sent");
                }
            }
            rs.close();
        } finally {
            select.close();
        }
        return sent;
    }

    /**
     * Sends the reminder's text to its contact through the helper, which records the send in the
     * event history with the reminder's id as the link key.
     */
    private static void send(MessagingServiceHelper<Properties> helper, Properties context,
            MessagingService.Callback callback, String text, long id, Contact contact) throws Exception {
        MessageBuilder message = new MessageBuilder();
        // the text is the summary (the text of an sms) and the content (the body of an e-mail)
        message.setSummary(text);
        message.setContent("text/plain", text);
        // Becomes the link key of the event history entry, tying it to this reminder.
        message.setValue("linkKey", id);
        message.setContacts(contact);
        // Restricts the message to this helper's own service, so one helper does not also send it
        // over the other channel.
        message.addAllowedServices(helper.getMessagingServiceId());
        // get() blocks until the helper is done. An exception from it ends the run for every
        // remaining database.
        helper.sendMessages(context, EventHistory.EVENT_TYPE_REMINDER, null, callback, message.toMessage()).get();
    }

    /** The practice as the helpers read it from their context: its id and its database. */
    private static Node practice(final long practiceId, final String database) {
        return new Node() {
            @Override
            public Object getValue(String atom) {
                // Any other atom gives null.
                return "practiceId".equals(atom) ? Long.valueOf(practiceId) : "dataSet".equals(atom) ? database : null;
            }
        };
    }

    /**
     * The patient name is the full names, a space and the surname, or only the surname when full
     * names is null: "Ann" and "Smit" give "Ann Smit". With the left join, a patient with no
     * contact details row still matches, with null cell and e-mail. Only the first row is read.
     */
    private void fillContact(Connection connection, ContactBuilder contact, boolean isAccount, long id)
            throws SQLException {
        PreparedStatement select = connection.prepareStatement(isAccount ? ACCOUNT_CONTACT : PATIENT_CONTACT);
        try {
            select.setLong(1, id);
            ResultSet rs = select.executeQuery();
            if (rs.next()) {
                contact.setName(rs.getString(1));
                contact.addValue("cell", rs.getString(2));
                contact.addValue("email", rs.getString(3));
            }
            rs.close();
        } finally {
            select.close();
        }
    }

    private void markSent(Connection connection, long id, Timestamp sentDate) throws SQLException {
        PreparedStatement update = connection.prepareStatement(MARK_SENT);
        try {
            update.setTimestamp(1, sentDate);
            update.setLong(2, id);
            update.executeUpdate();
            // With auto-commit off, each mark is committed at once, so a later failure does not
            // undo reminders already sent.
            if (!connection.getAutoCommit()) {
                connection.commit();
            }
        } finally {
            update.close();
        }
    }

    public int getCommand() {
        return DataCenterConstants.COMMAND_SEND_REMINDERS;
    }

    public String getName() {
        return "SEND REMINDERS";
    }

    public String getDescription() {
        return null;
    }

    public String getDisplayName() {
        return "Send Unsent Reminders";
    }

    /*
     * SCR Implementation
     */
    public void setConnectionManager(ConnectionManager cm) {
        connectionManager = cm;
    }

    public void unsetConnectionManager(ConnectionManager cm) {
        // Clears the field only for the bound instance, so unsetting an old manager after a new
        // one was bound keeps the new one. The same holds for both helpers below.
        if (Utils.equals(connectionManager, cm))
            connectionManager = null;
    }

    public void setSmsHelper(MessagingServiceHelper<Properties> helper) {
        smsHelper = helper;
    }

    public void unsetSmsHelper(MessagingServiceHelper<Properties> helper) {
        if (Utils.equals(smsHelper, helper))
            smsHelper = null;
    }

    public void setEmailHelper(MessagingServiceHelper<Properties> helper) {
        emailHelper = helper;
    }

    public void unsetEmailHelper(MessagingServiceHelper<Properties> helper) {
        if (Utils.equals(emailHelper, helper))
            emailHelper = null;
    }
}
