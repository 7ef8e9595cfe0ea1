package za.co.galdafen.patient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Calendar;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import za.co.galdafen.billing.Employer;
import za.co.galdafen.billing.MoneyTestDatabase;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.common.Address;
import za.co.galdafen.medicalaids.Option;

/**
 * Registering a patient as the registration steps do (personal details, contact details, then the
 * medical-aid membership with the patient as main member, on one connection committed at the end),
 * against its own practice database test_a built from the practice schema files, and finding the patient again by
 * surname.
 */
public class RegisterPatientTest {

    private static final String DB = "test_a";

    @BeforeClass
    public static void createDatabase() throws Exception {
        try (Connection c = MoneyTestDatabase.connect(DB, true);
             Statement st = c.createStatement()) {
            // a medical scheme with one plan and option
            st.execute("INSERT INTO sch007 (code_s, name) VALUES ('TS', 'Test Scheme')");
            st.execute("INSERT INTO plan007 (code_p, code_s, name) VALUES ('TSP', 'TS', 'Test Plan')");
            st.execute("INSERT INTO opt007 (code_no, code_p, name) VALUES ('TSO', 'TSP', 'Test Option')");
        }
        MoneyTestDatabase.settingsFolder("sqlA");
        CacheManager.setServerNumber(DB);
        CacheManager.startup();
    }

    @AfterClass
    public static void shutdown() throws Exception {
        CacheManager.shutdown();
    }

    @Test
    public void employerLookupFindsAnEmployerByTheFirstLettersOfItsName() throws Exception {
        // as EmployerDetailsDialog saves a new employer and the lookup then offers it while typing
        Employer employer = new Employer();
        employer.setEmployerName("O'Reilly Holdings");
        employer.write(CacheManager.getConnection());

        Employer[] found = Employer.getEmployersByName("O'Rei");
        assertEquals(1, found.length);
        assertEquals("O'Reilly Holdings", found[0].getEmployerName());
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

        Connection connection = CacheManager.createConnection();
        try {
            connection.setAutoCommit(false);
            patient.write(connection);
            contacts.write(connection);
            membership.setMainMember(patient);
            membership.addDependant(new Dependant("00", patient));
            membership.write(connection);
            patient.setMedicalAidMembership(membership);
            connection.commit();
        } finally {
            connection.close();
        }
        assertTrue(patient.getNumber() >= 0);

        Patient.clearCache();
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
        assertEquals(readMembership.getId(),
            MedicalAidMembership.getMedicalAidMembership(readMembership.getScheme(), "TS123456").getId());

        // the surname lookup list the patient search offers
        Object[][] surnames = CacheManager.getCachedData("Surnames", 0, "Mok");
        assertEquals(1, surnames.length);
        assertEquals("Mokoena", surnames[0][0]);

        // changed personal details and contact details are updated in place, not inserted again
        read.setFullNames("Thabo");
        read.write(true);
        readContacts.setCellNumber("0825550202");
        readContacts.write(CacheManager.getConnection());
        Patient.clearCache();
        Patient again = Patient.getPatient(patient.getNumber());
        assertEquals("Thabo", again.getFullNames());
        assertEquals("0825550202", again.getContactDetails().getCellNumber());
        assertEquals(1, Patient.getPatientsWithSurname("Mokoena").length);
    }
}
