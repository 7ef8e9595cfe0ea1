/*
 * Tests message templates against database test_c2 through CacheManager, which the class setup
 * starts after deleting the templates of PRACTICE. Provider and EmailProvider subclass the
 * template providers to reach their store and load methods without dialogs. One test stores,
 * replaces, lists and deletes a template. Another checks that a stored body comes back. Another
 * runs EmailProvider.main in a child JVM with the --add-opens options from setup/client.sh. The
 * last loads the core plug-in into a fresh container by reflection and checks that an e-mailed
 * message's contact is stored in message_contact. PRACTICE + 1 and PRACTICE + 2 keep separate
 * tests' templates apart.
 */
package za.co.galdafen.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import za.co.galdafen.billing.MoneyTestDatabase;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.ioc.IObjectContainer;
import za.co.galdafen.ioc.ObjectContainer;
import za.co.galdafen.messaging.ui.AbstractMessageTemplateProvider;
import za.co.galdafen.messaging.ui.EmailMessageTemplateProvider;
import za.co.galdafen.oaf.usecase.InteractionNode;
import za.co.galdafen.services.messaging.CancellationException;
import za.co.galdafen.services.messaging.Contact;
import za.co.galdafen.services.messaging.ContactBuilder;
import za.co.galdafen.services.messaging.Message;
import za.co.galdafen.services.messaging.MessageBuilder;
import za.co.galdafen.services.messaging.MessagingException;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.utils.Utils;

/**
 * Message templates against database test_c2 (the practice schema files applied in order): a
 * template the provider stores as the user confirmed it is loaded again as the prototype of the next
 * message, listed for maintenance by the repository, and deleted there.
 */
public class MessageTemplateJobTest {

    private static final String DB = "test_c2";
    private static final long PRACTICE = 990002;

    /** The provider as the email and SMS providers use it, without their dialogs. */
    static class Provider extends AbstractMessageTemplateProvider {
        /**
         * viewKey is not passed on: the prototype is found by practice and document type only.
         * That is why the template stored under "billing/invoice" is found for view "billing".
         */
        public Message getTemplate(Long practiceId, String viewKey, String documentType, Callback callback)
                throws CancellationException, MessagingException {
            return getTemplatePrototype(practiceId, documentType, callback);
        }

        void confirmed(Long practiceId, String viewKey, String documentType, Message message) throws MessagingException {
            // The service id is always "email", so the repository lists these templates under
            // "email" and none under "sms".
            storeTemplate(practiceId, viewKey, "email", documentType, message);
        }
    }

    /** The e-mail provider's store and load, without its dialog. */
    static class EmailProvider extends EmailMessageTemplateProvider {
        /**
         * Run in a child JVM by emailTemplateReadsBackInTheClientsJvm. It stores args[0] as a
         * summary for PRACTICE + 1 and prints the "summary=" line the parent looks for. Throwables
         * are printed to standard output so they show up in the parent's captured output.
         */
        public static void main(String[] args) {
            try {
                // The child JVM has none of the parent's static state, so it starts CacheManager
                // for the same database itself.
                CacheManager.setServerNumber(DB);
                CacheManager.startup();
                EmailProvider provider = new EmailProvider();
                MessageBuilder builder = new MessageBuilder();
                builder.setSummary(args[0]);
                provider.storeTemplate(PRACTICE + 1, "billing", "email", "invoice", builder.toMessage());
                System.out.println("summary=" + provider.getStoredTemplate(PRACTICE + 1, "email", "invoice").getSummary());
            } catch (Throwable thrown) {
                thrown.printStackTrace(System.out);
            }
            // the connection pool's threads would keep the JVM running
            System.exit(0);
        }
    }

    @BeforeClass
    public static void createDatabase() throws Exception {
        try (Connection c = MoneyTestDatabase.connect(DB, false);
             Statement st = c.createStatement()) {
            // Only PRACTICE's templates are removed, so the first test starts with none stored for
            // it.
            st.execute("DELETE FROM message_template WHERE source_id = " + PRACTICE);
        }
        // The server number must be set before startup, which connects to that database.
        CacheManager.setServerNumber(DB);
        CacheManager.startup();
    }

    @AfterClass
    public static void shutdown() throws Exception {
        CacheManager.shutdown();
    }

    @Test
    public void storedTemplateIsTheNextPrototypeAndIsListedAndDeletedForMaintenance() throws Exception {
        Provider provider = new Provider();
        // Nothing is stored yet, so there is no prototype.
        assertNull(provider.getTemplate(PRACTICE, "billing", "invoice"));

        MessageBuilder builder = new MessageBuilder();
        builder.setSummary("Your invoice");
        provider.confirmed(PRACTICE, "billing", "invoice", builder.toMessage());
        // confirmed again with another text: the template is replaced, not added
        builder.setSummary("Your invoice from the practice");
        // Same practice, service and document type but a different view key. The repository below
        // shows one template, carrying this later view key and summary.
        provider.confirmed(PRACTICE, "billing/invoice", "invoice", builder.toMessage());

        Message prototype = provider.getTemplate(PRACTICE, "billing", "invoice");
        assertEquals("Your invoice from the practice", prototype.getSummary());

        MessageTemplateRepository repository = new MessageTemplateRepository();
        MessageTemplate[] templates = repository.get(PRACTICE);
        assertEquals(1, templates.length);
        assertEquals("email", templates[0].getServiceId());
        assertEquals("invoice", templates[0].getTemplateKey());
        assertEquals("billing/invoice", templates[0].getViewKey());
        assertEquals("Your invoice from the practice", templates[0].getTemplate().getSummary());
        // The lookup by practice, service id and template key finds the same template as the list.
        assertEquals(templates[0], repository.get(PRACTICE, "email", "invoice"));
        assertEquals(0, repository.get(PRACTICE, "sms").length);

        repository.delete(templates[0]);
        assertEquals(0, repository.get(PRACTICE).length);
        // Once the row is deleted, the provider finds no prototype again.
        assertNull(provider.getTemplate(PRACTICE, "billing", "invoice"));
    }

    /**
     * A template saved with a body opens again with it: in the editor (read back and copied as the
     * edit does) and in the maintenance list.
     */
    @Test
    public void templateSavedWithABodyOpensAgainWithIt() throws Exception {
        MessageBuilder builder = new MessageBuilder();
        builder.setSummary("Your statement");
        builder.setContent("text/html", "<p>Your statement is attached.</p>");
        Provider provider = new Provider();
        provider.confirmed(PRACTICE + 2, "billing", "statement", builder.toMessage());

        // The four-argument form with a callback that does nothing; the stored HTML body must come
        // back.
        Message reopened = provider.getTemplate(PRACTICE + 2, "billing", "statement", (id, key, edit) -> { });
        assertEquals("<p>Your statement is attached.</p>", reopened.getContent().getContent());
        MessageTemplate listed = new MessageTemplateRepository().get(PRACTICE + 2, "email", "statement");
        assertEquals("<p>Your statement is attached.</p>", listed.getTemplate().getContent().getContent());
    }

    /**
     * In a JVM started with the options setup/client.sh gives the client (surefire's own argLine
     * has them for every test), an e-mail template is read back with the subject it was saved with.
     */
    @Test
    public void emailTemplateReadsBackInTheClientsJvm() throws Exception {
        // Read relative to the working directory, so the test must run from the project root.
        String script = new String(Files.readAllBytes(new File("setup/client.sh").toPath()), StandardCharsets.UTF_8);
        List<String> command = new ArrayList<String>();
        command.add(System.getProperty("java.home") + "/bin/java");
        // Each match is one option with its value; splitting at the space turns "--add-opens
        // a/b=c" into the two arguments "--add-opens" and "a/b=c".
        Matcher opens = Pattern.compile("--add-opens [^\\s\"]+").matcher(script);
        while (opens.find()) {
            command.addAll(Arrays.asList(opens.group().split(" ")));
        }
        // The child gets the test JVM's own class path, so it sees the same classes and test
        // resources.
        command.addAll(Arrays.asList("-cp", System.getProperty("java.class.path"),
                EmailProvider.class.getName(), "Your invoice"));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // The "\\A" delimiter reads all output up to the stream's end as one token, with standard
        // error merged in. Reading before waitFor keeps the child from blocking on a full pipe.
        String output = new Scanner(process.getInputStream(), "UTF-8").useDelimiter("\\A").next();
        process.waitFor();
        // The child's output is the assertion message, so a failure shows what it printed.
        assertTrue(output, output.contains("summary=Your invoice\n"));
    }

    /**
     * A message e-mailed through the helper the core plug-in registers leaves the client with its
     * contacts: the repositories the helper looks up are registered (GaldaFen.registerPluginTypes).
     */
    @Test
    public void emailedMessageIsStoredWithItsContacts() throws Exception {
        // A temporary application folder laid out with the core plug-in's plugin.xml and an empty
        // plugins/galdafen folder.
        File home = Files.createTempDirectory("messaging").toFile();
        File core = new File(home, "plugins/shared/za.co.galdafen.plugin.core");
        assertTrue(core.mkdirs() && new File(home, "plugins/galdafen").mkdirs());
        Files.copy(new File("setup/client/plugins/shared/za.co.galdafen.plugin.core/plugin.xml").toPath(),
                new File(core, "plugin.xml").toPath());
        // Both properties point at the temporary folder before the plug-ins are loaded from it.
        System.setProperty(Utils.APPLICATION_FOLDER_PROPERTY, home.getPath());
        System.setProperty("user.home", home.getPath());
        IObjectContainer container = new ObjectContainer();
        // The private setup steps run by reflection in application order: loadPlugins before
        // registerPluginTypes.
        for (String step : new String[] { "loadPlugins", "registerPluginTypes" }) {
            Method method = GaldaFen.class.getDeclaredMethod(step, IObjectContainer.class);
            method.setAccessible(true);
            method.invoke(GaldaFen.getInstance(), container);
        }
        // The helper registered under "email" by the core plug-in.
        ClientMessagingServiceHelper helper = container.resolve(ClientMessagingServiceHelper.class, "email");

        ContactBuilder contact = new ContactBuilder();
        contact.setName("J Smith");
        contact.setType("account");
        contact.setId(4711L);
        contact.addValue(Contact.EMAIL, "smith@example.test");
        MessageBuilder builder = new MessageBuilder();
        builder.setSummary("Your statement");
        builder.addContacts(contact.toContact());
        Message message = builder.toMessage();
        InteractionNode node = GaldaFen.getInstance().getRootNode().getNode("statement");
        // PRACTICE is stored boxed as a Long under practiceId.
        node.put("practiceId", PRACTICE);

        // One message is returned as processed; its id then finds the stored contact rows.
        assertEquals(1, helper.processMessages(node, null, message).length);
        try (Connection c = MoneyTestDatabase.connect(DB, false);
             PreparedStatement st = c.prepareStatement(
                     "SELECT contact_type, contact_id, contact_address, contact_name FROM message_contact WHERE message_id = ?")) {
            st.setObject(1, message.getId());
            ResultSet rs = st.executeQuery();
            // The first contact row must carry the type, id, address and name given to the
            // ContactBuilder.
            assertTrue(rs.next());
            assertEquals("account", rs.getString(1));
            assertEquals(4711L, rs.getLong(2));
            assertEquals("smith@example.test", rs.getString(3));
            assertEquals("J Smith", rs.getString(4));
        }
    }
}
