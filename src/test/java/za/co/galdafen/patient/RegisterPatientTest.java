/*
 * Builds its own database test_a and points the cache layer and the Practice singleton at it. It
 * seeds one scheme, plan and option, which each test puts its memberships on. It also loads the
 * core plug-in and plants a main frame that was never constructed, so that View Account's step and
 * the statement node can be reached. All tests share this database and this static state. Each
 * test uses its own surname, member number and account number, so the tests do not find one
 * another's rows in any order they run. Registrations are written on one connection with
 * autocommit off and committed once at the end.
 */
package za.co.galdafen.patient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JTextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import za.co.galdafen.account.Account;
import za.co.galdafen.account.ui.ChooseAccMembersTableModel;
import za.co.galdafen.account.ui.ChooseAccountStep;
import za.co.galdafen.billing.Employer;
import za.co.galdafen.billing.MoneyTestDatabase;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.common.Address;
import za.co.galdafen.ioc.IObjectContainer;
import za.co.galdafen.ioc.ObjectContainer;
import za.co.galdafen.medicalaids.Option;
import za.co.galdafen.messaging.AccountContactProvider;
import za.co.galdafen.messaging.BalanceLiableHistoryProvider;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.SimpleTask;
import za.co.galdafen.oaf.usecase.InteractionNode;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.ui.AddressEntryPanel;
import za.co.galdafen.ui.CityLookup;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.MainFrame;
import za.co.galdafen.utils.Utils;

/**
 * Registering a patient as the registration steps do (personal details, contact details, then the
 * medical-aid membership with the patient as main member, on one connection committed at the end),
 * against its own practice database test_a built from the practice schema files, and finding the patient again by
 * surname; then View Account after a registration, with the balance an e-mailed statement records and a member
 * number changed since.
 */
public class RegisterPatientTest {

    /**
     * The same name is used to build the database and as the cache's server number, so both refer
     * to the same database.
     */
    private static final String DB = "test_a";

    @BeforeClass
    public static void createDatabase() throws Exception {
        // try-with-resources closes the statement and then the connection once the seed rows are
        // inserted.
        try (Connection c = MoneyTestDatabase.connect(DB, true);
             Statement st = c.createStatement()) {
            // a medical scheme with one plan and option
            st.execute("INSERT INTO sch007 (code_s, name) VALUES ('TS', 'Test Scheme')");
            // The plan refers to scheme TS and the option refers to plan TSP, so they are inserted
            // in that order. The read-back membership reaches its plan and scheme through this
            // chain.
            st.execute("INSERT INTO plan007 (code_p, code_s, name) VALUES ('TSP', 'TS', 'Test Plan')");
            st.execute("INSERT INTO opt007 (code_no, code_p, name) VALUES ('TSO', 'TSP', 'Test Option')");
        }
        MoneyTestDatabase.settingsFolder("sqlA");
        // The settings folder and the server number are set before startup, so the cache starts
        // against test_a.
        CacheManager.setServerNumber(DB);
        CacheManager.startup();
        Practice practice = Practice.createNewPractice();
        // Practice id 1 matches the practiceid of the bill inserted later.
        practice.setPracticeId(1);
        Practice.setInstance(practice);

        // View Account's step reads the core plug-in's navigation actions and asks the main frame
        // for the current step; the frame is allocated without its constructor, as no window can be
        // shown here
        File plugins = new File(System.getProperty(Utils.APPLICATION_FOLDER_PROPERTY), "plugins");
        File core = new File(plugins, "shared/za.co.galdafen.plugin.core");
        // mkdirs returns false for a folder that already exists, so a tree left over from an
        // earlier run fails here.
        assertTrue(core.mkdirs() && new File(plugins, "galdafen").mkdirs());
        Files.copy(new File("setup/client/plugins/shared/za.co.galdafen.plugin.core/plugin.xml").toPath(),
                new File(core, "plugin.xml").toPath());
        // loadPlugins is private, so it is reached by reflection and given an empty container.
        Method loadPlugins = GaldaFen.class.getDeclaredMethod("loadPlugins", IObjectContainer.class);
        loadPlugins.setAccessible(true);
        loadPlugins.invoke(GaldaFen.getInstance(), new ObjectContainer());
        Field theUnsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        Object unsafe = theUnsafe.get(null);
        // appFrame is a private field of Application, set on the singleton so that asking for the
        // main frame returns the instance allocated below.
        Field frame = Application.class.getDeclaredField("appFrame");
        frame.setAccessible(true);
        frame.set(GaldaFen.getInstance(),
            unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, MainFrame.class));
    }

    @AfterClass
    public static void shutdown() throws Exception {
        // Stops the cache once, after all tests in the class.
        CacheManager.shutdown();
    }

    @Test
    public void employerLookupFindsAnEmployerByTheFirstLettersOfItsName() throws Exception {
        // as EmployerDetailsDialog saves a new employer and the lookup then offers it while typing
        Employer employer = new Employer();
        // The apostrophe has to survive both the write and the prefix search.
        employer.setEmployerName("O'Reilly Holdings");
        employer.write(CacheManager.getConnection());

        Employer[] found = Employer.getEmployersByName("O'Rei");
        assertEquals(1, found.length);
        assertEquals("O'Reilly Holdings", found[0].getEmployerName());
        // The search matches from the start of the name, so letters taken from its middle find
        // nothing.
        assertEquals(0, Employer.getEmployersByName("Rei").length);
    }

    @Test
    public void registeredPatientIsFoundBySurnameWithContactDetailsAndMembership() throws Exception {
        Patient patient = new Patient();
        patient.setSurname("Mokoena");
        patient.setFullNames("Thabo James");
        patient.setInitials("TJ");
        patient.setTitle("Mr");
        patient.setGender(Patient.GENDER_MALE);
        Calendar dob = Calendar.getInstance();
        // clear zeroes the time fields, so the date of birth is midnight and equals the value read
        // back.
        dob.clear();
        dob.set(1980, Calendar.MARCH, 14);
        patient.setDateOfBirth(dob.getTime());
        patient.setIdNumber("8003145009088");

        ContactDetails contacts = new ContactDetails(patient);
        contacts.setCellNumber("0825550101");
        contacts.setEmail("thabo@example.org");
        Address postal = new Address();
        postal.setLine1("PO Box 12");
        postal.setCity("Pretoria");
        postal.setPostCode("0001");
        contacts.setPostalAddress(postal);

        MedicalAidMembership membership = new MedicalAidMembership();
        membership.setOption(Option.getOption("TSO"));
        membership.setNumber("TS123456");

        // A connection of its own with autocommit off, so the patient, contact details and
        // membership are committed together. finally closes it even when a write fails.
        Connection connection = CacheManager.createConnection();
        try {
            connection.setAutoCommit(false);
            patient.write(connection);
            contacts.write(connection);
            // The membership is linked to the patient only after the patient has been written.
            membership.setMainMember(patient);
            // setMainMember already makes the patient dependant 00, and a second 00 for the same
            // patient is not added, so this leaves one dependant.
            membership.addDependant(new Dependant("00", patient));
            membership.write(connection);
            patient.setMedicalAidMembership(membership);
            connection.commit();
        } finally {
            connection.close();
        }
        assertTrue(patient.getNumber() >= 0);

        // Clearing the cache makes the lookup below read the patient back from the database.
        Patient.clearCache();
        // The surname is stored as "Mokoena", so this upper-case search also checks that case is
        // ignored.
        Patient[] found = Patient.getPatientsWithSurname("MOKOENA");
        assertEquals(1, found.length);
        Patient read = found[0];
        assertEquals(patient.getNumber(), read.getNumber());
        assertEquals("Thabo James", read.getFullNames());
        assertEquals(Patient.GENDER_MALE, read.getGender());
        assertEquals(dob.getTime(), read.getDateOfBirth());

        ContactDetails readContacts = read.getContactDetails();
        assertNotNull(readContacts);
        assertEquals("0825550101", readContacts.getCellNumber());
        assertEquals("Pretoria", readContacts.getPostalAddress().getCity());

        MedicalAidMembership readMembership = read.getMedicalAidMembership();
        assertNotNull(readMembership);
        assertEquals("TS123456", readMembership.getNumber());
        assertEquals("TSO", readMembership.getOption().getCode());
        assertEquals("TSP", readMembership.getPlan().getCode());
        assertEquals("TS", readMembership.getScheme().getCode());
        assertTrue(readMembership.isMainMember(read));
        assertEquals("00", readMembership.getDependantNumber(read));
        // Looking the membership up by scheme and member number must give the same row.
        assertEquals(readMembership.getId(),
            MedicalAidMembership.getMedicalAidMembership(readMembership.getScheme(), "TS123456").getId());

        // the surname lookup list the patient search offers
        Object[][] surnames = CacheManager.getCachedData("Surnames", 0, "Mok");
        assertEquals(1, surnames.length);
        assertEquals("Mokoena", surnames[0][0]);

        // changed personal details and contact details are updated in place, not inserted again
        read.setFullNames("Thabo");
        // The read patient already has a number, so writing it again updates that row.
        read.write(true);
        readContacts.setCellNumber("0825550202");
        readContacts.write(CacheManager.getConnection());
        Patient.clearCache();
        Patient again = Patient.getPatient(patient.getNumber());
        assertEquals("Thabo", again.getFullNames());
        assertEquals("0825550202", again.getContactDetails().getCellNumber());
        // A single match shows that the writes above updated the existing rows instead of adding
        // new ones.
        assertEquals(1, Patient.getPatientsWithSurname("Mokoena").length);
    }

    @Test
    public void postCodeTheCityLookupFillsInIsInTheAddressValidated() throws Exception {
        // a postal address whose city is chosen from the lookup (seeded ARCADIA 0083), then focus leaves the city
        Address postal = new Address();
        postal.setLine1("PO BOX 5");
        // Reflection reaches the private city field and its lookup. The lookup's find picks the
        // first city starting with the given letters.
        AddressEntryPanel panel = new AddressEntryPanel(postal, false);
        Field city = AddressEntryPanel.class.getDeclaredField("cityText");
        Field lookup = AddressEntryPanel.class.getDeclaredField("cityLookup");
        city.setAccessible(true);
        lookup.setAccessible(true);
        JTextField cityText = (JTextField) city.get(panel);
        ((CityLookup) lookup.get(panel)).find("ARC");
        // The focus listeners are called directly on the event thread, because a real change of
        // focus would need a visible window.
        EventQueue.invokeAndWait(() -> {
            for (FocusListener listener : cityText.getFocusListeners())
                listener.focusLost(new FocusEvent(cityText, FocusEvent.FOCUS_LOST));
        });
        // Losing focus copies both the city and its post code into the address.
        assertEquals("ARCADIA", postal.getCity());
        assertEquals("0083", postal.getPostCode());
        assertFalse(panel.validateModel().hasErrors());
    }

    /**
     * A patient on the test option with the member number, and the account NewAccountDetailsStep
     * writes for it, left as the application's "account" parameter View Account starts from.
     */
    private static Account registerWithAccount(String surname, String memberNo, long accountNo) throws Exception {
        Patient patient = new Patient();
        patient.setSurname(surname);
        patient.setFullNames("Lerato");
        patient.setInitials("L");
        patient.setTitle("Ms");
        patient.setGender(Patient.GENDER_FEMALE);
        // Date 0 gives a fixed date of birth. Only the surname and the member number tell these
        // patients apart.
        patient.setDateOfBirth(new Date(0));
        MedicalAidMembership membership = new MedicalAidMembership();
        membership.setOption(Option.getOption("TSO"));
        membership.setNumber(memberNo);
        Account account = new Account();
        account.setNumber(accountNo);
        account.setName(surname);
        // The patient, membership and account are written in one transaction, which is committed
        // only if all three writes succeed.
        Connection connection = CacheManager.createConnection();
        try {
            connection.setAutoCommit(false);
            patient.write(connection);
            membership.setMainMember(patient);
            membership.addDependant(new Dependant("00", patient));
            membership.write(connection);
            patient.setMedicalAidMembership(membership);
            // The patient and the account are linked both ways before the account is written.
            patient.setAccount(account);
            account.addMember(patient);
            account.write(connection);
            connection.commit();
        } finally {
            connection.close();
        }
        GaldaFen.getInstance().getParameters().put("account", account);
        return account;
    }

    /** The account View Account opens with. */
    private static Account viewAccount() {
        ChooseAccountStep step = new ChooseAccountStep(new SimpleTask("View Account Information"), null);
        // preValidate is what loads the account from the "account" parameter.
        step.preValidate();
        return step.getAccount();
    }

    @Test
    public void statementEmailedFromViewAccountAfterRegistrationRecordsItsBalance() throws Exception {
        Account registered = registerWithAccount("Molefe", "TS300", 301);
        try (Statement st = CacheManager.getConnection().createStatement()) {
            // The bill's practiceid 1 and accountid 301 tie it to this practice and to the account
            // registered above.
            st.execute("INSERT INTO bill (billno, practiceid, accountid, billingdate, totalprice) VALUES (3001, 1, 301, now(), 450)");
            // The whole 450 is allocated to the patient's share, which is the amount the statement
            // is expected to record.
            st.execute("INSERT INTO allocation (tranid, billno, itemno, amount, patientamount) VALUES (1, 3001, 0, 450, 450)");
        }
        Account account = viewAccount();
        assertEquals(registered.getNumber(), account.getNumber());
        // the statement works out the account's balances for its on-claim figure
        account.getBalanceOnClaim(true);
        // The view-statements node comes from the core plugin.xml loaded in createDatabase.
        InteractionNode node = GaldaFen.getInstance().getRootNode().getNode("view-statements");
        // A tolerance of 0.001 because the amount is compared as a double.
        assertEquals(450.0, new BalanceLiableHistoryProvider().getAmount(node,
            new AccountContactProvider().getContact(node, account)), 0.001);
    }

    @Test
    public void memberNumberChangedAfterRegistrationShowsInViewAccountsMembersGrid() throws Exception {
        Account registered = registerWithAccount("Sithole", "TS400", 401);
        // Change Patient Details reloads the patient (ChoosePatientStep.setPatient) and saves the
        // changed membership for it
        Patient.clearCache();
        // Both caches are cleared so the patient, and its membership, are read fresh from the
        // database.
        Account.clearCache();
        Patient changed = Patient.getPatient(registered.getMembers()[0].getNumber());
        // The change is made on a copy, which does not share the dependants list, before it is
        // written and set on the patient.
        MedicalAidMembership membership = changed.getMedicalAidMembership().copy();
        membership.setNumber("TS401");
        membership.write(CacheManager.getConnection());
        changed.setMedicalAidMembership(membership);

        // The account has one member, so row 0 is that patient. Column 6 of the members grid shows
        // the membership number.
        assertEquals("TS401", new ChooseAccMembersTableModel(viewAccount()).getValueAt(0, 6));
    }
}
