/*
 * Background job that builds statements for the set accounts and emails them, then prints the
 * statements for contacts whose email failed. The statement build hands every generated report to
 * a PrintAccountAttachmentCallback. That same callback feeds the attachment provider used while
 * sending and printFailedAttachments afterwards. Options arrive as a bit mask through
 * setStatementOptions, and setAccounts has to be called before call, which does nothing when no
 * accounts are set. The send callback collects each message whose outcome is not SUCCESS, and the
 * loop after sendMessages returns walks those messages' contacts.
 */
package za.co.galdafen.payments.ui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.mail.internet.MimeBodyPart;
import javax.print.PrintException;

import za.co.galdafen.account.Account;
import za.co.galdafen.account.ui.PrintAccountAttachmentCallback;
import za.co.galdafen.ioc.IObjectContainer;
import za.co.galdafen.messaging.AccountContactProvider;
import za.co.galdafen.messaging.BalanceLiableHistoryProvider;
import za.co.galdafen.messaging.ClientMessagingServiceHelper;
import za.co.galdafen.messaging.ClientMessagingServiceHelper.ClientAttachmentProvider;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.usecase.InteractionNode;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.reporting.StatementRun;
import za.co.galdafen.reports.JasperDocument;
import za.co.galdafen.services.Outcome;
import za.co.galdafen.services.messaging.AttachmentHelper;
import za.co.galdafen.services.messaging.Contact;
import za.co.galdafen.services.messaging.Message;
import za.co.galdafen.services.messaging.MessagingException;
import za.co.galdafen.services.messaging.MessagingService.Callback;
import za.co.galdafen.utils.logging.LogUtils;

final class EmailStatementTask extends AbstractPrinterCallable implements StatementTask {
    private static final String FILE_NAME_PFREFIX = "AccountStatement";
    private static final String FILE_NAME_EXT     = ".pdf";

    private Account[] accounts;
    /**
     * Bit mask tested with isBitSet in call; it stays 0 until setStatementOptions runs, which
     * leaves all four flags off.
     */
    private int       options;

    @Override
    public String getDescription() {
        return "Emailing Statement(s)";
    }

    public Account[] getAccounts() {
        return accounts;
    }

    public void setAccounts(Account[] accounts) {
        this.accounts = accounts;
    }

    @Override
    public Void call() throws Exception {
        final Account[] accounts = getAccounts();
        if (accounts != null && accounts.length > 0) {
            // Diagnosis codes are shown unless the practice setting statement.showDiagCodes is
            // false.
            final boolean showDiagnosis = Practice.getInstance().getSettings().getBoolean("statement.showDiagCodes", true);

            // Create a callback that will capture all the statements that we've created.
            final PrintAccountAttachmentCallback cb = new PrintAccountAttachmentCallback();

            // Build the statements, passing though the reports generated in the callback we've provided. We can use this
            // if we encounter any failures sending the messages.
            final Account[] statements = StatementRun.build(null, accounts, isBitSet(options, 0x01), isBitSet(options,
                    0x02), false, isBitSet(options, 0x04), isBitSet(options, 0x08), showDiagnosis, cb);

            // The messaging helper is looked up from the object container under the name "email".
            final ClientMessagingServiceHelper msgHelper =
                    Application.getInstance().getManager(IObjectContainer.class).resolve(ClientMessagingServiceHelper.class, "email");

            final ClientAttachmentProvider<Account> attachmentProvider = createAttachmentProvider(cb);

            final List<Message> failedMessages = new ArrayList<>();
            final Callback sendEmailCallback = new Callback() {
                @Override
                public void call(Message message, Contact contact, Outcome<UUID> outcome, Throwable thrown) {
                    // Any outcome other than SUCCESS counts as a failure and queues the message
                    // for printing.
                    if (outcome.getType() != Outcome.Type.SUCCESS)
                        failedMessages.add(message);
                }
            };

            // Send the messages.
            msgHelper.sendMessages(getInteractionNode(),
                    new AccountContactProvider(),
                    attachmentProvider,
                    new BalanceLiableHistoryProvider(),
                    "account.statement",
                    sendEmailCallback,
                    statements);

            // Check all the failed messages, and print attachments for any contacts that were of type account.
            for (final Message message : failedMessages) {
                for (final Contact contact : message.getContacts()) {
                    // Checked before each contact so an interrupted task stops printing and
                    // returns early.
                    if (Thread.currentThread().isInterrupted())
                        return null;
                    printFailedAttachments(cb, contact);
                }
            }
        }

        return null;
    }

    /**
     * Turns the reports captured for an account into PDF parts, one per report, all named from the
     * account number, e.g. account 1001 gives AccountStatement1001.pdf. When the callback holds no
     * map, the account gets no attachments.
     */
    private static ClientAttachmentProvider<Account> createAttachmentProvider(final PrintAccountAttachmentCallback cb) {
        return new ClientAttachmentProvider<Account>() {
            @Override
            public MimeBodyPart[] getAttachments(InteractionNode node, Account account) throws MessagingException {
                final Map<?, ?> map = cb.getAttachments();
                // The values are copied into a list so each report can be fetched by index.
                final List<JasperDocument> attachments = new ArrayList<>(map == null ? new ArrayList<JasperDocument>() :
                                                                         ((Map<?, JasperDocument>)map.get(account)).values());
                final MimeBodyPart[] result = new MimeBodyPart[attachments.size()];
                for (int i = 0; i < attachments.size(); i++)
                    result[i] = new AttachmentHelper().createPdfAttachment(FILE_NAME_PFREFIX + account.getNumber()
                            + FILE_NAME_EXT,
                            attachments.get(i));
                return result;
            }
        };
    }

    private void printFailedAttachments(final PrintAccountAttachmentCallback cb, final Contact contact) {
        // Only contacts of type "account" are printed, because the contact key is used to look up
        // the Account.
        if ("account".equals(contact.getType())) {
            final Account account = Account.getAccount(contact.getKey());
            final Map<?, ?> map = cb.getAttachments();
            final Map<?, JasperDocument> attachment = map == null ? null : ((Map<?, Map<?, JasperDocument>>)map).get(account);
            final Collection<JasperDocument> reports = attachment == null ? null : attachment.values();
            // No captured map, or no entry for this account, means there is nothing to print.
            if (reports == null)
                return;
            // A PrintException stops the remaining reports for this contact; it is logged and the
            // loop in call moves to the next contact.
            try {
                for (JasperDocument report : reports)
                    printReport(account, "account.statement", report); //$NON-NLS-1$
            } catch (PrintException ex) {
                LogUtils.logException(ex);
            }
        }
    }

    @Override
    public void setStatementOptions(int options) {
        this.options = options;
    }

    /**
     * True only when every bit of bit is set, e.g. options 0x05 gives true for 0x04 and 0x01 and
     * false for 0x02.
     */
    public static boolean isBitSet(int options, int bit) {
        return (options & bit) == bit;
    }
}
