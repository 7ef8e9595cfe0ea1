/*
 * Builds and runs the header part of the bill entry screen. It has read-only labels for account,
 * patient and medical aid, and editable fields with lookups for doctor, referring doctor,
 * operator, venue, bill date, charge rate and authorisation number. It also has a primary and
 * three secondary diagnosis fields, each with a dagger/asterisk marker, and a collapsible area for
 * plugin-supplied additional fields. The constructors create the components through lazy getters
 * in initComponents, updateFieldsFromModel copies the bill into the fields, and
 * updateModelFromFields writes the fields back to the bill. validateModel checks the fields and,
 * as a side effect, may change the bill date, reset bill items and fire property changes.
 * validateModel reads the diagnoses from the bill, so its diagnosis results are only current after
 * updateModelFromFields has run, and loadPlugins must run before additional fields are written or
 * validated.
 */
package za.co.galdafen.billing.ui;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.validation.ValidationResult;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.Beans;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TreeSet;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.InputMap;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.LayoutFocusTraversalPolicy;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;

import org.java.plugin.PluginClassLoader;
import org.java.plugin.PluginManager;
import org.java.plugin.registry.Extension;
import org.jdesktop.swingx.JXCollapsiblePane;
import org.jdesktop.swingx.VerticalLayout;

import za.co.galdafen.account.Account;
import za.co.galdafen.anaesthetic.AnaestheticBillItem;
import za.co.galdafen.anaesthetic.AnaestheticTimeModifier;
import za.co.galdafen.billing.AdditionalBillDetails;
import za.co.galdafen.billing.Bill;
import za.co.galdafen.billing.BillItem;
import za.co.galdafen.billing.ChargeRate;
import za.co.galdafen.billing.Diagnosis;
import za.co.galdafen.billing.MacroItem;
import za.co.galdafen.billing.ModifierBillItem;
import za.co.galdafen.billing.Operator;
import za.co.galdafen.billing.Venue;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.components.DateChooser;
import za.co.galdafen.oaf.components.DefaultValidatingSubPanel;
import za.co.galdafen.oaf.components.TitleSeparator;
import za.co.galdafen.oaf.components.ValueLabel;
import za.co.galdafen.oaf.components.text.MixedCaseRegexDocument;
import za.co.galdafen.oaf.components.text.UppercaseDocument;
import za.co.galdafen.patient.MedicalAidMembership;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.practice.Doctor;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.practice.ReferringDoctor;
import za.co.galdafen.practice.ui.DoctorLookup;
import za.co.galdafen.practice.ui.ReferringDoctorDialog;
import za.co.galdafen.practice.ui.ReferringDoctorLookup;
import za.co.galdafen.treatment.DiagnosesLookup;
import za.co.galdafen.ui.IconTextField;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.Parameters;
import za.co.galdafen.ui.Strings;
import za.co.galdafen.utils.SQLUtils;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.galdafen.utils.validation.EntityValidationSupport;
import za.co.galdafen.utils.validation.ValidationUtils;

/**
 * Header panel for one Bill. Outside design time a bill is needed from construction on, because
 * getChgRateCombo reads the bill's charge rate and procedure source list while initComponents
 * runs.
 */
public class BillHeaderPanel
        extends DefaultValidatingSubPanel {

    private static final long serialVersionUID = 1L;

    /**
     * Uppercase document for the diagnosis fields that refuses a lone '+' or '*', whether inserted
     * or replacing a selection. Those keys are bound in addDaggerAsteriskActions to toggle the
     * marker label, so this keeps the typed character out of the code text.
     */
    private static final class DiagnosisDocument
            extends UppercaseDocument {

        private static final long serialVersionUID = 1L;

        @SuppressWarnings("synthetic-access")
        @Override
        public void replace(int aoffset, int alength, String astring, AttributeSet aattrSet)
                throws BadLocationException {

            // Only a string that is exactly one '+' or '*' is dropped; longer strings containing
            // them, such as a pasted "A+", still reach the uppercase document.
            if (astring.matches("[\\+\\*]")) {
                return;
            }
            super.replace(aoffset, alength, astring, aattrSet);
        }

        @SuppressWarnings("synthetic-access")
        @Override
        public void insertString(int aoffset, String astring, AttributeSet aattrSet)
                throws BadLocationException {

            // Same single-character check as replace, for plain typing.
            if (astring.matches("[\\+\\*]")) {
                return;
            }
            super.insertString(aoffset, astring, aattrSet);
        }
    }

    /**
     * Action stored under EDIT_ACTION in the referring doctor field's action map, so pressing F2
     * opens the referring doctor dialog.
     */
    private final class EditRefDrAction
            extends AbstractAction {

        private static final long serialVersionUID = 1L;

        @SuppressWarnings("synthetic-access")
        @Override
        public void actionPerformed(ActionEvent aactionEvent) {

            // Opens the dialog on the doctor the bill holds now; when the bill has none the dialog
            // receives null.
            chooseReferringDoctor(bill.getReferringDoctor());
        }
    }

    /**
     * Focus order for the panel, active while setEditable has made the panel a focus traversal
     * policy provider. Leaving any of the four diagnosis fields first refreshes which secondary
     * fields are shown, then decides where focus goes. Other components use the normal layout
     * order.
     */
    private final class FocusPolicy
            extends LayoutFocusTraversalPolicy {

        private static final long serialVersionUID = 1L;

        public FocusPolicy() {

            /* empty */
        }

        /* (non-Javadoc)
         * @see javax.swing.LayoutFocusTraversalPolicy#getComponentAfter(java.awt.Container, java.awt.Component)
         */
        @Override
        public Component getComponentAfter(Container acontainer, Component acomponent) {

            // Only the primary and the three secondary diagnosis fields get the skip-out rule;
            // every other component takes the inherited layout-based successor.
            if ((acomponent == primDiagText) || (acomponent == secDiagText[0]) || (acomponent == secDiagText[1])
                    || (acomponent == secDiagText[2])) {
                return skipOutIfEmpty(acontainer, acomponent);
            }
            return super.getComponentAfter(acontainer, acomponent);
        }

        @SuppressWarnings("synthetic-access")
        private Component skipOutIfEmpty(Container acontainer, Component acomponent) {

            // Runs before the successor is chosen, so a secondary row that has just been shown or
            // hidden is already in its new state when the layout order is computed.
            updateDiagFields();
            if (((JTextComponent) acomponent).getText().trim().length() == 0) {
                // An empty diagnosis field ends entry in the panel: focus moves up to the panel's
                // focus cycle root, and returning null tells the focus manager there is no next
                // component inside this cycle. For example, tabbing out of an empty secondary
                // field 0 skips the rest of the diagnoses.
                transferFocusUpCycle();
                return null;
            } else {
                return super.getComponentAfter(acontainer, acomponent);
            }
        }
    }

    /** the edit ref dr action */
    private final EditRefDrAction editRefDrAction = new EditRefDrAction();

    /**
     * Key that links the F2 entry in the referring doctor field's input map to editRefDrAction in
     * its action map; both uses must keep the same string.
     */
    private static final String EDIT_ACTION = "edit";

    /**
     * Passed as the last argument of OperatorLookup.attachOperatorLookup when the operator field
     * is built.
     */
    private static final boolean ACTIVE_OPERATORS = true;

    /** the validation keys of the secondary diagnosis fields */
    private static final String[] SECDIAGKEY = {"secdiag1", "secDiag2", "secdiag3"};

    /** the bill */
    private Bill bill;

    private ValueLabel accNameField;

    private ValueLabel accNoField;

    private ValueLabel medAidNameField;

    private ValueLabel medAidNoField;

    private ValueLabel depNoField;

    private ValueLabel patientField;

    private ValueLabel genderField;

    private JLabel label7;

    private ValueLabel dobField;

    private ValueLabel ageField;

    private JLabel label3;

    private JTextField doctorText;

    private ValueLabel mpField;

    private JLabel label5;

    private JTextField refDoctorText;

    private JLabel label13;

    private JTextField oppCodeField;

    private JLabel label10;

    private JComboBox chgRateCombo;

    private JLabel label11;

    private DateChooser billDateText;

    private JLabel label12;

    private IconTextField venueField;

    private JLabel label8;

    private JTextField authField;

    /** the plugin panel to put the additional fields into */
    private JPanel pluginPanel;

    private JPanel diagnosisPanel;

    private TitleSeparator diagSeparator;

    private JPanel centerDiagPanel;

    private JTextField primDiagText;

    /**
     * Three secondary diagnosis fields, indexed 0 to 2. Slot i is paired with daggerAsterisk[i +
     * 1], secDiagnosisLookup[i], SECDIAGKEY[i] and the bill's secondary diagnosis i.
     */
    private JTextField[] secDiagText;

    /** the dagger/asterisk markers of the primary and secondary diagnoses */
    private ValueLabel[] daggerAsterisk;

    private DoctorLookup docLookup;

    private ReferringDoctorLookup refDrLookup;

    private DiagnosesLookup primDiagnosisLookup;

    private DiagnosesLookup[] secDiagnosisLookup;

    /** is this panel editable ? */
    private boolean editable = true;

    /** are we authorising the bill (autofill field values if not changed). */
    private boolean isAuthorisedBill = false;

    /**
     * Whether secondary diagnosis is valid.
     */
    private boolean diagValid;

    /** the last valid value of the bill date field */
    private Date previousBillDate;

    /**
     * Stays null until loadPlugins runs. The validate and write methods treat null as "no
     * additional fields".
     */
    private ArrayList<AdditionalBillField> additionalBillFieldList;

    /**
     * Venue seen by the previous validateModel call; it starts null, so the first validation that
     * finds a venue treats it as a change and resets the bill items.
     */
    private Venue venue;

    /**
     * Assigned when getVenueField builds the field. updateModelFromFields reads its selection to
     * decide which venue to store.
     */
    private VenueLookup venueLookup;

    /**
     * Date of service the bill had when it was given to this panel. updateModelFromFields falls
     * back to it when the date editor is left empty.
     */
    private Date originalDateOfService;

    /**
     * Create the panel without a bill.
     */
    public BillHeaderPanel() {

        // Panel with no bill. Outside design time the charge rate combo reads the bill during
        // construction, so this form needs design time.
        this(null);
    }

    /**
     * Create the panel
     *
     * @param abill
     *        the bill
     */
    public BillHeaderPanel(Bill abill) {

        this(abill, false);
    }

    /**
     * Create the panel
     *
     * @param abill
     *        the bill
     * @param isAuthorisedBill
     *        are we authorising the bill (autofill field values if not changed).
     */
    public BillHeaderPanel(Bill abill, boolean isAuthorisedBill) {

        // The original date of service is captured before any field exists, so it reflects the
        // bill as passed in and not anything the fields later write.
        this.bill = abill;
        this.originalDateOfService = abill == null ? null : abill.getDateOfService();
        this.isAuthorisedBill = isAuthorisedBill;

        // All components, lookups and their listeners are built here. The focus policy is
        // installed afterwards, since it compares components against the diagnosis fields.
        initComponents();

        // Being a policy provider, rather than a focus cycle root, applies FocusPolicy to this
        // panel's children while the panel stays in its parent's traversal. setEditable later
        // switches this on and off.
        setFocusTraversalPolicy(new FocusPolicy());
        setFocusTraversalPolicyProvider(true);
    }

    /**
     * Return the auth field
     *
     * @return the auth field
     */
    public JTextField getAuthField() {

        // Created once and then reused. Because initComponents calls this before laying out the
        // form, authorise and setAuthorisable can use the field without a null check.
        if (authField == null) {
            authField = new JTextField();
            authField.setEditable(true);
            authField.setDocument(new MixedCaseRegexDocument(25, "\\\\"));
            // Links the field to the validation key "bill.auth" with the flag set to false, unlike
            // the doctor and diagnosis fields, which pass true.
            initializeValidatingComponent(authField, "bill.auth", false);
        }
        return authField;
    }

    public TitleSeparator getDiagSeparator() {

        return diagSeparator;
    }

    /**
     * Creates every component, mostly through the lazy getters so that their lookups and listeners
     * get attached, and places them on a FormLayout of 25 columns and 12 rows. Content sits on the
     * odd rows: 1 account and medical aid, 3 patient, 5 doctor, referring doctor and operator, 7
     * charge rate, bill date, venue and auth, 9 the plugin panel, and 11 the diagnoses. Cell
     * column numbers count the gap and 1px columns too.
     */
    private void initComponents() {

        // <editor-fold defaultstate="collapsed" desc="Component Initialization">
        JLabel label1 = new JLabel();
        accNameField = getAccNameField();
        accNoField = new ValueLabel();
        JLabel label2 = new JLabel();
        medAidNameField = new ValueLabel();
        medAidNoField = new ValueLabel();
        depNoField = new ValueLabel();
        JLabel label4 = new JLabel();
        patientField = getPatientField();
        JLabel label6 = new JLabel();
        genderField = new ValueLabel();
        label7 = new JLabel();
        dobField = new ValueLabel();
        ageField = new ValueLabel();
        label3 = new JLabel();
        doctorText = getDoctorText();
        mpField = new ValueLabel();
        label5 = new JLabel();
        refDoctorText = getRefDoctorText();
        label13 = new JLabel();
        oppCodeField = getOppCodeField();
        label10 = new JLabel();
        chgRateCombo = getChgRateCombo();
        label11 = new JLabel();
        billDateText = getBillDateText();
        label12 = new JLabel();
        venueField = getVenueField();
        label8 = new JLabel();
        authField = getAuthField();
        pluginPanel = new JPanel();
        diagnosisPanel = new JPanel();
        diagSeparator = new TitleSeparator();
        centerDiagPanel = new JPanel();
        primDiagText = getPrimDiagText();

        CellConstraints cc = new CellConstraints();

        // Counting the specs gives exactly 25 columns and 12 rows; the plugin and diagnosis panels
        // span all 25 columns. Adding or removing a column spec shifts every cc.xy column index
        // after it.
        setLayout(new FormLayout("default, 1px, default:grow, $lcgap, 2*(default, 1px), [20dlu,pref], $lcgap, " +
                "default, 2dlu, 2*(default, 1dlu), default:grow, $lcgap, default:grow, 3*(1px, default)",
                                 "fill:default, 1px, 2*(fill:default, 3px), default, 1dlu, pref, 1dlu, default, 1dlu"
                ));

        //---- label1 ----
        label1.setText("Account");
        add(label1, cc.xy(1, 1));

        accNameField.setHighlight(0);
        accNameField.setColumns(1);
        // Spans columns 3 to 7 (text, gap, default, 1px, default), leaving column 9 onward for the
        // account number.
        add(accNameField, cc.xywh(3, 1, 5, 1));

        accNoField.setColumns(10);
        accNoField.setHighlight(0);
        accNoField.setHorizontalAlignment(JLabel.CENTER);
        add(accNoField, cc.xywh(9, 1, 3, 1));

        //---- label2 ----
        label2.setText("Med. Aid");
        add(label2, cc.xy(13, 1));

        medAidNameField.setHighlight(2);
        medAidNameField.setColumns(1);
        // The medical aid name spans columns 15 to 21. The member and dependant numbers then sit
        // in columns 23 and 25, separated by the 1px columns.
        add(medAidNameField, cc.xywh(15, 1, 7, 1));

        medAidNoField.setHighlight(0);
        medAidNoField.setColumns(10);
        medAidNoField.setHorizontalAlignment(JLabel.CENTER);
        add(medAidNoField, cc.xy(23, 1));

        depNoField.setColumns(3);
        depNoField.setHighlight(0);
        depNoField.setHorizontalAlignment(JLabel.CENTER);
        add(depNoField, cc.xy(25, 1));

        //---- label4 ----
        label4.setText("Patient");
        add(label4, cc.xy(1, 3));

        patientField.setColumns(1);
        add(patientField, cc.xywh(3, 3, 9, 1));

        //---- label6 ----
        label6.setText("Gender");
        add(label6, cc.xy(13, 3));

        genderField.setColumns(2);
        genderField.setHorizontalAlignment(JLabel.CENTER);
        genderField.setHighlight(0);
        add(genderField, cc.xywh(15, 3, 1, 1, CellConstraints.LEFT, CellConstraints.DEFAULT));

        //---- label7 ----
        label7.setText("DOB");
        add(label7, cc.xywh(21, 3, 1, 1, CellConstraints.RIGHT, CellConstraints.DEFAULT));

        dobField.setHorizontalAlignment(JLabel.CENTER);
        add(dobField, cc.xy(23, 3));

        ageField.setHorizontalAlignment(JLabel.CENTER);
        ageField.setHighlight(2);
        add(ageField, cc.xy(25, 3));

        //---- label3 ----
        label3.setText("Doctor");
        add(label3, cc.xy(1, 5));
        add(doctorText, cc.xywh(3, 5, 3, 1));

        mpField.setHighlight(0);
        add(mpField, cc.xy(7, 5));

        //---- label5 ----
        label5.setText("Ref. Dr.");
        add(label5, cc.xywh(9, 5, 3, 1, CellConstraints.RIGHT, CellConstraints.DEFAULT));
        add(refDoctorText, cc.xywh(13, 5, 7, 1));

        //---- label13 ----
        label13.setText("Op.");
        add(label13, cc.xy(21, 5));
        add(oppCodeField, cc.xywh(23, 5, 3, 1));

        //---- label10 ----
        label10.setText("Chg. Rate");
        add(label10, cc.xy(1, 7));
        add(chgRateCombo, cc.xy(3, 7));

        //---- label11 ----
        label11.setText("Bill Date");
        add(label11, cc.xy(5, 7));
        add(billDateText, cc.xy(7, 7));

        //---- label12 ----
        label12.setText("Venue");
        add(label12, cc.xywh(9, 7, 3, 1, CellConstraints.RIGHT, CellConstraints.DEFAULT));
        add(venueField, cc.xywh(13, 7, 7, 1));

        //---- label8 ----
        label8.setText("Auth");
        add(label8, cc.xywh(21, 7, 1, 1, CellConstraints.RIGHT, CellConstraints.DEFAULT));
        add(authField, cc.xywh(23, 7, 3, 1));

        pluginPanel.setLayout(new VerticalLayout());
        // Empty vertical container until loadPlugins adds the additional-field header and
        // collapsible pane.
        add(pluginPanel, cc.xywh(1, 9, 25, 1));

        diagnosisPanel.setLayout(new BorderLayout());

        diagSeparator.setTitle("Diagnoses");
        diagnosisPanel.add(diagSeparator, BorderLayout.NORTH);

        centerDiagPanel.setLayout(new GridBagLayout());
        diagnosisPanel.add(centerDiagPanel, BorderLayout.CENTER);
        // The diagnosis panel is a separate panel so getDiagnosisPanel can hand out the separator
        // and diagnosis grid as one component.
        add(diagnosisPanel, cc.xywh(1, 11, 25, 1));
        // </editor-fold>

        // <editor-fold defaultstate="collapsed" desc="Diagnosis Part 2">
        // Default Diagnosis Panel
        GridBagConstraints primDiagConstraints = new GridBagConstraints();
        // The diagnosis grid is two rows of four cells. Row 0 holds the primary field (column 0)
        // with its marker (column 1), and secondary field 0 (column 2) with its marker (column 3).
        // Row 1 holds secondary fields 1 and 2 with markers 2 and 3 in the same columns. Text
        // fields take weightx 1 and share the spare width, while markers take weightx 0 and stay
        // at their preferred width.
        primDiagConstraints.gridx = 0;
        primDiagConstraints.fill = GridBagConstraints.HORIZONTAL;
        primDiagConstraints.weightx = 1;
        primDiagConstraints.anchor = GridBagConstraints.EAST;
        primDiagConstraints.insets = new Insets(0, 0, 0, 1);
        primDiagConstraints.gridwidth = 1;
        primDiagConstraints.gridy = 0;

        GridBagConstraints primDaggerConstraints = new GridBagConstraints();
        primDaggerConstraints.gridx = 1;
        primDaggerConstraints.fill = GridBagConstraints.HORIZONTAL;
        primDaggerConstraints.weightx = 0;
        primDaggerConstraints.insets = new Insets(0, 0, 0, 1);
        primDaggerConstraints.gridwidth = 1;
        primDaggerConstraints.gridy = 0;
        primDaggerConstraints.anchor = GridBagConstraints.EAST;

        GridBagConstraints sec0Constraints = new GridBagConstraints();
        sec0Constraints.gridx = 2;
        sec0Constraints.fill = GridBagConstraints.HORIZONTAL;
        sec0Constraints.weightx = 1;
        sec0Constraints.insets = new Insets(0, 0, 0, 1);
        sec0Constraints.gridwidth = 1;
        sec0Constraints.gridy = 0;
        sec0Constraints.anchor = GridBagConstraints.EAST;

        GridBagConstraints sec0DaggerConstraints = new GridBagConstraints();
        sec0DaggerConstraints.gridx = 3;
        sec0DaggerConstraints.fill = GridBagConstraints.HORIZONTAL;
        sec0DaggerConstraints.weightx = 0;
        sec0DaggerConstraints.insets = new Insets(0, 0, 0, 1);
        sec0DaggerConstraints.gridwidth = 1;
        sec0DaggerConstraints.gridy = 0;
        sec0DaggerConstraints.anchor = GridBagConstraints.EAST;

        GridBagConstraints sec1Constraints = new GridBagConstraints();
        sec1Constraints.gridx = 0;
        sec1Constraints.fill = GridBagConstraints.HORIZONTAL;
        sec1Constraints.weightx = 1;
        sec1Constraints.insets = new Insets(0, 0, 0, 1);
        sec1Constraints.gridwidth = 1;
        sec1Constraints.gridy = 1;
        sec1Constraints.anchor = GridBagConstraints.EAST;

        GridBagConstraints sec1DaggerConstraints = new GridBagConstraints();
        sec1DaggerConstraints.gridx = 1;
        sec1DaggerConstraints.fill = GridBagConstraints.HORIZONTAL;
        sec1DaggerConstraints.weightx = 0;
        sec1DaggerConstraints.insets = new Insets(0, 0, 0, 1);
        sec1DaggerConstraints.gridwidth = 1;
        sec1DaggerConstraints.gridy = 1;
        sec1DaggerConstraints.anchor = GridBagConstraints.EAST;

        GridBagConstraints sec2Constraints = new GridBagConstraints();
        sec2Constraints.gridx = 2;
        sec2Constraints.fill = GridBagConstraints.HORIZONTAL;
        sec2Constraints.weightx = 1;
        sec2Constraints.insets = new Insets(0, 0, 0, 1);
        sec2Constraints.gridwidth = 1;
        sec2Constraints.gridy = 1;
        sec2Constraints.anchor = GridBagConstraints.EAST;

        GridBagConstraints sec2DaggerConstraints = new GridBagConstraints();
        sec2DaggerConstraints.gridx = 3;
        sec2DaggerConstraints.fill = GridBagConstraints.HORIZONTAL;
        sec2DaggerConstraints.weightx = 0;
        sec2DaggerConstraints.insets = new Insets(0, 0, 0, 1);
        sec2DaggerConstraints.gridwidth = 1;
        sec2DaggerConstraints.gridy = 1;
        sec2DaggerConstraints.anchor = GridBagConstraints.EAST;

        // A fresh GridBagLayout replaces the one set when the diagnosis panel was built, before
        // any diagnosis component is added, so all constraints are recorded by this instance.
        centerDiagPanel.setLayout(new GridBagLayout());
        centerDiagPanel.add(getPrimDiagText(), primDiagConstraints);
        centerDiagPanel.add(getSecDiagText(0), sec0Constraints);
        centerDiagPanel.add(getSecDiagText(1), sec1Constraints);
        centerDiagPanel.add(getSecDiagText(2), sec2Constraints);
        // The first getDaggerAsterisk call allocates the four-slot array. All four markers exist
        // from here on, which the key actions and validateModel index into directly.
        centerDiagPanel.add(getDaggerAsterisk(0), primDaggerConstraints);
        centerDiagPanel.add(getDaggerAsterisk(1), sec0DaggerConstraints);
        centerDiagPanel.add(getDaggerAsterisk(2), sec1DaggerConstraints);
        centerDiagPanel.add(getDaggerAsterisk(3), sec2DaggerConstraints);
        // </editor-fold>
    }

    /**
     * @return Returns the diagnosis panel.
     */
    public JPanel getDiagnosisPanel() {

        return diagnosisPanel;
    }

    private JPanel getCenterDiagPanel() {

        return centerDiagPanel;
    }

    /**
     * Update the diagnosis fields.
     */
    private void updateDiagFields() {

        // Shows or removes the second row of secondary diagnoses (fields 1 and 2 with markers 2
        // and 3). These constraints repeat row 1 of the grid from initComponents so the row can be
        // added back in the same cells.
        final GridBagConstraints sec1Constraints = new GridBagConstraints();
        sec1Constraints.gridx = 0;
        sec1Constraints.fill = GridBagConstraints.HORIZONTAL;
        sec1Constraints.weightx = 1;
        sec1Constraints.insets = new Insets(0, 0, 0, 1);
        sec1Constraints.gridwidth = 1;
        sec1Constraints.gridy = 1;

        final GridBagConstraints dagger2Constraints = new GridBagConstraints();
        dagger2Constraints.gridx = 1;
        dagger2Constraints.fill = GridBagConstraints.HORIZONTAL;
        dagger2Constraints.weightx = 0;
        dagger2Constraints.insets = new Insets(0, 0, 0, 1);
        dagger2Constraints.gridwidth = 1;
        dagger2Constraints.gridy = 1;

        final GridBagConstraints sec2Constraints = new GridBagConstraints();
        sec2Constraints.gridx = 2;
        sec2Constraints.fill = GridBagConstraints.HORIZONTAL;
        sec2Constraints.weightx = 1;
        sec2Constraints.insets = new Insets(0, 0, 0, 1);
        sec2Constraints.gridwidth = 1;
        sec2Constraints.gridy = 1;

        final GridBagConstraints dagger3Constraints = new GridBagConstraints();
        dagger3Constraints.gridx = 3;
        dagger3Constraints.fill = GridBagConstraints.HORIZONTAL;
        dagger3Constraints.weightx = 0;
        dagger3Constraints.insets = new Insets(0, 0, 0, 1);
        dagger3Constraints.gridwidth = 1;
        dagger3Constraints.gridy = 1;

        // Java's precedence groups this as (field 0 filled AND editable) OR field 1 filled OR
        // field 2 filled. For example, a read-only panel with only secondary 0 filled hides the
        // row, while an editable one shows it so more can be typed. A filled field 1 or 2 always
        // keeps the row.
        if ((getSecDiagText(0).getText().length() != 0) && editable || ((getSecDiagText(1).getText().length() != 0) || (getSecDiagText(2).getText().length() != 0))) {
            // Only a hidden row is re-added, so repeated calls while the row is showing do
            // nothing. After the row has been removed its fields are invisible, so this branch
            // adds them back.
            if (!getSecDiagText(1).isVisible()) {
                getSecDiagText(1).setVisible(true);
                getSecDiagText(2).setVisible(true);
                getDaggerAsterisk(2).setVisible(true);
                getDaggerAsterisk(3).setVisible(true);
                getCenterDiagPanel().add(getSecDiagText(1), sec1Constraints);
                getCenterDiagPanel().add(getSecDiagText(2), sec2Constraints);
                getCenterDiagPanel().add(getDaggerAsterisk(2), dagger2Constraints);
                getCenterDiagPanel().add(getDaggerAsterisk(3), dagger3Constraints);
                // Invalidating the grid and validating the application frame makes the frame lay
                // out again with the new row.
                getCenterDiagPanel().invalidate();
                Application.getInstance().getApplicationFrame().validate();
            }
        } else {
            // A null parent means the deferred removal has already run, so there is nothing left
            // to hide.
            final Container parent = getSecDiagText(1).getParent();
            if (parent != null) {
                getSecDiagText(1).setVisible(false);
                getSecDiagText(2).setVisible(false);

                getDaggerAsterisk(2).setVisible(false);
                getDaggerAsterisk(3).setVisible(false);

                // The removal is queued to run on the event thread after the current event, such
                // as the focus traversal that called this method, has finished. Hiding first
                // already takes the row out of the grid layout, which ignores invisible
                // components.
                EventQueue.invokeLater( new Runnable() {
                        @Override
                        public void run() {
                            synchronized (parent.getTreeLock()) {
                                parent.remove(getSecDiagText(1));
                                parent.remove(getSecDiagText(2));
                                parent.remove(getDaggerAsterisk(2));
                                parent.remove(getDaggerAsterisk(3));
                            }
                        }
                    });
                // This validate runs before the queued removal; the row is gone from the layout
                // because the components are now invisible.
                Application.getInstance().getApplicationFrame().validate();
            }
        }
    }

    private ValueLabel getAccNameField() {

        if (accNameField == null) {
            accNameField = new ValueLabel();
            accNameField.setHighlight(0);
        }

        return accNameField;
    }

    private ValueLabel getAccNoField() {

        return accNoField;
    }

    private ValueLabel getDepNoField() {

        return depNoField;
    }

    private ValueLabel getDobField() {

        return dobField;
    }

    private ValueLabel getGenderField() {

        return genderField;
    }

    private ValueLabel getMedAidNameField() {

        return medAidNameField;
    }

    private ValueLabel getMedAidNoField() {

        return medAidNoField;
    }

    private ValueLabel getPatientField() {

        if (patientField == null) {
            patientField = new ValueLabel();
        }

        return patientField;
    }

    private ValueLabel getAgeField() {

        return ageField;
    }

    /**
     * Return the text field for entering the opp
     *
     * @return the text field for entering the op
     */
    public JTextField getOppCodeField() {

        // The operator field, with its operator lookup attached when the field is first made.
        if (oppCodeField == null) {
            oppCodeField = new JTextField();
            oppCodeField.setDocument(new UppercaseDocument(15));
            OperatorLookup.attachOperatorLookup(oppCodeField, -10, 0, 78, 100, ACTIVE_OPERATORS);
            // The field is read-only only outside design time when the practice type does not
            // require referral and additional bill fields are not shown. If either setting is on,
            // or at design time, it stays editable. setEditable can later override this.
            if (((!Beans.isDesignTime()) && !Practice.getInstance().getType().isReferralRequired()) && !Practice.getInstance().showAdditionalBillFields()) {
                oppCodeField.setEditable(false);
                oppCodeField.setFocusable(false);
            } else {
                oppCodeField.setEditable(true);
                oppCodeField.setFocusable(true);
            }
        }

        // Runs on every call of this getter, not only when the field is first created.
        initializeValidatingComponent(oppCodeField, "bill.operator", true);
        return oppCodeField;
    }

    /**
     * Return the text field for entering the venue
     *
     * @return the text field for entering the venue
     */
    private IconTextField getVenueField() {

        // Venue field whose icon follows the venue picked in the lookup.
        if (venueField == null) {
            venueField = new IconTextField();
            venueField.setDocument(new MixedCaseRegexDocument(40, "\\\\"));
            venueLookup = VenueLookup.attachVenueLookup(venueField, false, 0, 0, 300, 100);
            venueLookup.addListSelectionListener(new ListSelectionListener () {

                @Override
                public void valueChanged(ListSelectionEvent aevent) {

                    // Runs on each selection change in the lookup. When the lookup has no venue at
                    // the selected index the icon is cleared.
                    Venue v = venueLookup.getVenue(venueLookup.getSelectedIndex());
                    venueField.setIcon(v == null ? null : VenueLookupTableModel.VenueController.getIconForVenue(v));
                }
            });
            initializeValidatingComponent(venueField, "bill.venue", false);
        }

        return venueField;
    }

    /**
     * @return the primary diagnosis text field
     */
    private JTextField getPrimDiagText() {

        // Primary diagnosis field. The uppercase DiagnosisDocument keeps '+' and '*' out of the
        // code, and those keys toggle marker 0 through the action added below.
        if (primDiagText == null) {
            primDiagText = new JTextField();
            primDiagText.setDocument(new DiagnosisDocument());
            primDiagText.setColumns(20);
            primDiagText.putClientProperty("infotext", "diagnosisInfoText");

            @SuppressWarnings("serial")
            AbstractAction primDiagAction = new AbstractAction () {

                @SuppressWarnings("synthetic-access")
                @Override
                public void actionPerformed(ActionEvent aevent) {

                    // Pressing the same marker key twice clears it; pressing the other key
                    // replaces it. For example, "" then '+' gives "+", '+' again gives "", and '*'
                    // while "+" is shown gives "*".
                    if (daggerAsterisk[0].getText().equals(aevent.getActionCommand())) {
                        daggerAsterisk[0].setText("");
                    } else {
                        daggerAsterisk[0].setText(aevent.getActionCommand());
                    }
                    // The marker goes to the bill at once, unlike the diagnosis itself, which
                    // waits for updateModelFromFields.
                    bill.setDaggerAsterisk(daggerAsterisk[0].getText(), 0);
                }
            };
            addDaggerAsteriskActions(primDiagText, primDiagAction);
            // the diagnosis lookup
            primDiagnosisLookup = DiagnosesLookup.create(primDiagText, true);
            initializeValidatingComponent(primDiagText, "bill.primaryDiagnosis", true);
        }

        return primDiagText;
    }

    /**
     * Add additional actions for the specified dagger/asterisk component.
     *
     * @param component
     *        the component.
     * @param action
     *        the listener to add.
     */
    private static void addDaggerAsteriskActions(JTextComponent component, Action action) {

        // The four strokes below share one action-map entry and are bound in the field's default
        // (when focused) input map. The action tells '+' from '*' by the action command of the
        // event.
        component.getActionMap().put("daggerAsterisk", action);
        // shifted '=' and '8' on the main keyboard give '+' and '*'
        InputMap inputMap = component.getInputMap();
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_EQUALS, InputEvent.SHIFT_MASK), "daggerAsterisk");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_8, InputEvent.SHIFT_MASK), "daggerAsterisk");
        // extra actions for number pad
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ADD, 0), "daggerAsterisk");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_MULTIPLY, 0), "daggerAsterisk");
    }

    /**
     * @return the dagger/asterisk label at the given index
     */
    private ValueLabel getDaggerAsterisk(int aindex) {

        // Valid indexes are 0 to 3 (primary, then secondaries 0 to 2). The array and each label
        // are created on first request.
        if (daggerAsterisk == null) {
            daggerAsterisk = new ValueLabel[4];
        }
        if (daggerAsterisk[aindex] == null) {
            daggerAsterisk[aindex] = new ValueLabel(1);
            daggerAsterisk[aindex].setHighlight(0);
        }
        return daggerAsterisk[aindex];
    }

    private JTextField getDoctorText() {

        if (doctorText == null) {
            // Doctor field with a doctor lookup attached. updateModelFromFields and validateModel
            // resolve the typed name through docLookup.getKey.
            doctorText = new JTextField();
            doctorText.setDocument(new UppercaseDocument(48));
            docLookup = DoctorLookup.attachDoctorLookup(doctorText, 0, 0, 300, 100);
            docLookup.setColumnWidth(0, 170);
            doctorText.putClientProperty("infotext", "DoctorInfoText");
            initializeValidatingComponent(doctorText, "bill.doctor", true);
        }
        return doctorText;
    }

    private JTextField getRefDoctorText() {

        if (refDoctorText == null) {
            // Referring doctor field. Enter on an unknown name opens the dialog, and F2 edits the
            // current one.
            refDoctorText = new JTextField();
            refDoctorText.setDocument(new UppercaseDocument(50));
            refDrLookup = ReferringDoctorLookup.attachLookup(refDoctorText, 0, 0, 300, 100);
            refDrLookup.setColumnWidth(0, 170);
            initializeValidatingComponent(refDoctorText, "bill.referringDoctor", Practice.getInstance().isReferralRequired());
            refDoctorText.addActionListener(new ActionListener() {

                /* (non-Javadoc)
                 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
                 */
                @SuppressWarnings("synthetic-access")
                @Override
                public void actionPerformed(ActionEvent aevent) {

                    // JTextField fires this on Enter. When the typed name is not blank and the
                    // lookup has no doctor at its selected index, a new ReferringDoctor named as
                    // typed is passed to the dialog so it can be completed and chosen. A name that
                    // matches the selected doctor opens nothing.
                    if ((!ValidationUtils.isBlank(refDoctorText.getText())) && (refDrLookup.getDoctor(refDrLookup.getSelectedIndex()) == null)) {
                        ReferringDoctor selectedDoctor = new ReferringDoctor();
                        selectedDoctor.setName(refDoctorText.getText());
                        chooseReferringDoctor(selectedDoctor);
                    }
                }
            });
            // The F2 binding and this action are linked through EDIT_ACTION.
            refDoctorText.getActionMap().put(EDIT_ACTION, editRefDrAction);
            refDoctorText.putClientProperty("infotext", "DoctorInfoText");
            // The WHEN_ANCESTOR_OF_FOCUSED_COMPONENT map makes F2 work while this field or a
            // component inside it has focus.
            refDoctorText.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0), EDIT_ACTION);
            // Read-only only outside design time when none of these holds: referring doctors are
            // active, the practice type requires referral, or additional bill fields are shown.
            // setEditable can later override this.
            if (!Beans.isDesignTime() && !Practice.getInstance().isReferringDoctorActive() && !Practice.getInstance().getType().isReferralRequired() && !Practice.getInstance().showAdditionalBillFields()) {
                refDoctorText.setEditable(false);
                refDoctorText.setFocusable(false);
            } else {
                refDoctorText.setEditable(true);
                refDoctorText.setFocusable(true);
            }
        }
        return refDoctorText;
    }

    private void setReferringDoctor(ReferringDoctor adoctor) {

        // Updates the field text, the bill and the bill's patient together, so the bill needs a
        // patient. A null doctor empties the text and clears both.
        refDoctorText.setText(adoctor == null ? "" : adoctor.getName());
        bill.setReferringDoctor(adoctor);
        bill.getPatient().setReferringDoctor(adoctor);
    }

    private DateChooser getBillDateText() {

        // Bill date chooser, which starts at today until the bill's date is loaded into it.
        if (billDateText == null) {
            billDateText = new DateChooser();
            // PERSIST keeps uncommitted editor text when focus is lost instead of committing or
            // reverting it. updateModelFromFields commits it explicitly, and validateModel checks
            // isEditValid.
            billDateText.getEditor().setFocusLostBehavior(JFormattedTextField.PERSIST);
            // previousBillDate is seeded with the same moment as the field, so validateModel
            // compares against a real date even before any bill date has been read.
            previousBillDate = new Date();
            billDateText.setDate(new Date());
            billDateText.putClientProperty("selectOnFocus", Boolean.TRUE);
            initializeValidatingComponent(billDateText, "bill.dateOfService", true);
        }
        return billDateText;
    }

    private JTextField getSecDiagText(final int aindex) {

        if (secDiagText == null) {
            secDiagText = new JTextField[3];
        }
        // Each of the three fields is built once. Valid indexes are 0 to 2, matching the array
        // length and SECDIAGKEY.
        if (secDiagText[aindex] == null) {
            secDiagText[aindex] = new JTextField();
            secDiagText[aindex].setDocument(new DiagnosisDocument());
            secDiagText[aindex].putClientProperty("infotext", "diagnosisInfoText");
            // The slot index travels on the field itself; the action reads it back from the event
            // source to find its marker, daggerAsterisk[idx + 1].
            secDiagText[aindex].putClientProperty("idx", aindex);
            secDiagText[aindex].setColumns(20);
            // For example, slot 1 registers under "bill.secDiag2", while validateModel reports its
            // errors under the bare "secDiag2"; both come from SECDIAGKEY.
            initializeValidatingComponent(secDiagText[aindex], "bill." + SECDIAGKEY[aindex], true);

            // The lookup array is created with the first field and filled per slot at the end of
            // this block.
            if (secDiagnosisLookup == null) {
                secDiagnosisLookup = new DiagnosesLookup[3];
            }
            @SuppressWarnings("serial")
            AbstractAction secDiagAction = new AbstractAction () {

                @SuppressWarnings("synthetic-access")
                @Override
                public void actionPerformed(ActionEvent aevent) {

                    if (aevent.getSource() instanceof JComponent) {
                        JComponent src = (JComponent) aevent.getSource();
                        if (src.getClientProperty("idx") != null) {
                            // The client property holds the Integer stored above. A negative
                            // result skips the toggle.
                            int idx = SQLUtils.fieldToInt(src.getClientProperty("idx"));
                            if (idx >= 0) {
                                // Same toggle rule as the primary marker. Secondary slot idx maps
                                // to marker idx + 1 and to the bill's dagger/asterisk position idx
                                // + 1, because position 0 belongs to the primary.
                                if (daggerAsterisk[idx + 1].getText().equals(aevent.getActionCommand())) {
                                    daggerAsterisk[idx + 1].setText("");
                                } else {
                                    daggerAsterisk[idx + 1].setText(aevent.getActionCommand());
                                }
                                bill.setDaggerAsterisk(daggerAsterisk[idx + 1].getText(), idx + 1);
                            }
                        }
                    }
                }
            };
            addDaggerAsteriskActions(secDiagText[aindex], secDiagAction);
            // Secondary lookups are created without the extra flag the primary lookup is given.
            secDiagnosisLookup[aindex] = DiagnosesLookup.create(secDiagText[aindex]);
        }
        return secDiagText[aindex];
    }

    @SuppressWarnings("unchecked")
    private JComboBox getChgRateCombo() {

        // Charge rate combo filled from the bill's own rate plus the rates found for its procedure
        // source list.
        if (chgRateCombo == null) {
            chgRateCombo = new JComboBox<String>();
            // The TreeSet sorts the codes and removes duplicates. For example, a bill rate "B"
            // with loaded rates "A" and "B" gives the items A, B.
            TreeSet<String> billRates = new TreeSet<String>();
            if (!Beans.isDesignTime()) {
                // The bill's current rate is added even when the loaded list lacks it, so the
                // combo can always show it. At design time the combo stays empty.
                billRates.add(bill.getChargeRate());
                // get the charge rates for the bill
                ChargeRate[] rates = null;
                try {
                    // If loading fails the exception is shown and rates stays null, leaving the
                    // bill's own rate as the only item.
                    rates = ChargeRate.getRatesForProctilst(bill.getProcedureSourceList());
                } catch (CacheException e) {
                    Application.showException(this, "Failed to load Charge Rates", e, true);
                }
                // only add the rates if there are some loaded
                if (rates != null) {
                    for (ChargeRate rate : rates) {
                        billRates.add(rate.getChargeRateCode());
                    }
                }
            }

            // add the bill rates to the combo
            for (String chgRate : billRates) {
                chgRateCombo.addItem(chgRate);
            }
            // to change the bill rate if necessary.
            chgRateCombo.addActionListener(new ActionListener() {

                /* (non-Javadoc)
                 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
                 */
                @SuppressWarnings("synthetic-access")
                @Override
                public void actionPerformed(ActionEvent aevent) {

                    String chargeRate = (String) chgRateCombo.getSelectedItem();
                    // Only a real change reaches the bill. Setting the combo to the bill's rate in
                    // updateFieldsFromModel fires this listener but changes nothing.
                    if (!bill.getChargeRate().equals(chargeRate)) {
                        bill.setChargeRate(chargeRate);
                        // reset the items and recalculate anaesthetic time modifiers
                        resetBillitems();
                        // The old value is null and the new one is " ", so PropertyChangeSupport
                        // always delivers the event; listeners must not rely on the values.
                        firePropertyChange("ChargeRate", null, " ");
                    }
                }
            });
        }

        return chgRateCombo;
    }

    private void resetBillitems() {

        // Resets the bill items whose price the user has not overridden, then recalculates
        // anaesthetic time modifiers. Called after the charge rate, bill date or venue changes.
        for (BillItem item : bill.getAllBillItems()) {
            // An item counts as not overridden when no price is set or its price is within 0.001
            // of the default. For example, default 100.00 and price 100.0004 is reset, while price
            // 120.00 is kept.
            if (!item.isPriceSet() || (Math.abs(item.getDefaultPrice() - item.getPrice()) < .001)) {
                item.reset();
                // only for anaesthetic output items
                if (item instanceof AnaestheticBillItem) {
                    // After an anaesthetic item is reset, its time modifier item, when present, is
                    // recalculated. Its modifier is cast to AnaestheticTimeModifier.
                    ModifierBillItem timeModifierItem = ((AnaestheticBillItem) item).getTimeModifierItem();
                    if (timeModifierItem != null) {
                        ((AnaestheticTimeModifier) timeModifierItem.getModifier()).recalculate(timeModifierItem);
                    }
                }
            }
        }
    }

    private boolean validateSecondaryDiagnoses(boolean avalidate) {

        // Checks secondary slots 0, 1 and 2 in order, so the secondary fields must already exist.
        for (int i = 0; i < secDiagText.length; i++) {
            if (!validateSecondaryDiagnosis(i)) {
                return false;
            }
            // When enforcement is on, a slot that failed the sub diagnosis rule (diagValid false)
            // stops the loop before later slots are processed.
            if (avalidate && !diagValid) {
                return false;
            }
        }
        return true;
    }

    /**
     * Show a dialog to edit the ref dr.
     *
     * @param doctor
     *        the doctor to edit.
     * @return the editied ref dr.
     */
    protected ReferringDoctor chooseReferringDoctor(ReferringDoctor doctor) {

        // Opens the referring doctor dialog on the given doctor and reads the result once
        // setVisible returns.
        ReferringDoctorDialog d = new ReferringDoctorDialog(doctor);
        d.setVisible(true);
        // The edited doctor is read and returned even when the dialog was cancelled; only the bill
        // update below depends on cancellation.
        ReferringDoctor editted = d.getReferringDoctor();
        // Reloading first lets a doctor just added in the dialog be found and selected in the
        // lookup.
        refDrLookup.reload();
        refDrLookup.select(editted);
        // The bill takes the doctor now: no field event reads the lookup again before it is written.
        if (!d.isCancelled()) {
            setReferringDoctor(editted);
        }
        return editted;
    }

    /**
     * @return Returns the bill.
     */
    public Bill getBill() {

        return bill;
    }

    /**
     * Set the Bill.
     *
     * @param abill
     *        The bill to set.
     */
    public void setBill(Bill abill) {

        // Replaces the bill and its original date of service, then calls refresh. The date
        // fallback in updateModelFromFields then uses the new bill's date.
        bill = abill;
        originalDateOfService = abill == null ? null : abill.getDateOfService();
        refresh();
    }

    /**
     * Activate the panel for data entry.
     */
    public void activate() {

        // Chooses where focus starts. A Billing.StartField beginning with "AuthNo" wins outright.
        // Otherwise focus goes to a missing doctor, then to an empty referring doctor when
        // referral is required, then to the field named by Billing.StartField. With no StartField
        // it goes to the primary diagnosis when none is set, or else to the main frame's
        // navigation bar. Matching uses startsWith, so "BillDateX" also selects the date.
        if ((Parameters.getString("Billing.StartField") != null) && (Parameters.getString("Billing.StartField").startsWith("AuthNo"))) {
            authField.requestFocus();
        } else if (getDoctor() == null) {
            // getDoctor may have just stored a default doctor on the bill; focus lands here only
            // when even that found none.
            doctorText.requestFocus();
        } else if (Practice.getInstance().isReferralRequired() && (refDoctorText.getText().trim().length() == 0)) {
            refDoctorText.requestFocus();
        } else if (Parameters.getString("Billing.StartField") != null) {
            // Billing.StoreDate is read only when a StartField is configured; when true it sends
            // focus to the bill date whatever StartField names.
            if (Parameters.getString("Billing.StartField").startsWith("BillDate") || Parameters.getBoolean("Billing.StoreDate", Boolean.FALSE)) {
                billDateText.requestFocus();
            } else if (Parameters.getString("Billing.StartField").startsWith("DoctorName")) {
                doctorText.requestFocus();
            } else if (Parameters.getString("Billing.StartField").startsWith("RefDoctorName")) {
                if (refDoctorText != null) {
                    refDoctorText.requestFocus();
                } else {
                    if (bill.getPrimaryDiagnosis() == null) {
                        primDiagText.requestFocus();
                    }
                }
            } else {
                // Any other StartField value leaves focus where it is and shows a message listing
                // the accepted values.
                GaldaFen.showInformation("<HTML><b>Billing.StartField</b>  (in galdafen.cfg) is incorrectly set to <i>" + Parameters.getString("Billing.StartField") + "</i>\n\n <b>Please change it to one of the following </b> :- \n\n BillDate \n DoctorName \n RefDoctorName\n AuthNo</HTML>", "Invalid setting in configuration");
            }
        } else {
            // No StartField configured: an empty primary diagnosis takes focus first, otherwise
            // entry moves on to the navigation bar.
            if (bill.getPrimaryDiagnosis() == null) {
                primDiagText.requestFocus();
            } else {
                GaldaFen.getMainFrame().getNavBar().activate();
            }
        }
    }

    /**
     * Copies secondary slot aindex from its field to the bill, checks the sub diagnosis rule and
     * reformats the text. diagValid is reset to true first, so it only reports this slot.
     */
    private boolean validateSecondaryDiagnosis(int aindex) {

        diagValid = true;

        String secdiag = secDiagText[aindex].getText().trim(); // <-text from diag text field
        Diagnosis diagBill = bill.getSecondaryDiagnosis(aindex); // <- bill diag item

        // Fast path: when the bill already holds a diagnosis whose description equals the field
        // text, only the sub diagnosis rule is checked. The bill is not changed and no event is
        // fired.
        if (((bill.getSecondaryDiagnosis(aindex) != null) && secdiag.equals(diagBill.getDescription()))) {
            if (subDiagnosisRequired(aindex) && !isValidSubDiagnosis()) {
                Application.showError(Strings.getString("RequiresASecondaryDiagnosis"));
                diagValid = false;
            }
            return true;
        }

        // The bill takes the lookup's selection only when the field has text. Blank text, or text
        // with no selection, clears the slot.
        if ((secdiag.length() > 0) && (secDiagnosisLookup[aindex].getSelectedDiagnosis() != null)) {
            // save the diagnosis selected in the lookup, otherwise clear it on the bill
            bill.setSecondaryDiagnosis(secDiagnosisLookup[aindex].getSelectedDiagnosis(), aindex);
        } else {
            // For example, typing "xyz" without picking from the lookup clears the slot here, and
            // the reformat below then empties the field.
            bill.setSecondaryDiagnosis(null, aindex);
        }
        // On failure an error dialog is shown and diagValid is set false, but the method still
        // returns true and carries on.
        if (subDiagnosisRequired(aindex) && !isValidSubDiagnosis()) {
            Application.showError(Strings.getString("RequiresASecondaryDiagnosis"));
            diagValid = false;
        }

        // Notify diagnosis changed.
        firePropertyChange("SecondaryDiagnosis", diagBill, bill.getSecondaryDiagnosis(aindex));

        // update the format
        if (secdiag.length() > 0) {
            // Non-empty text is replaced by the stored diagnosis's display name, or by "" when
            // nothing was stored.
            secDiagText[aindex].setText(bill.getSecondaryDiagnosis(aindex) == null ? "" : bill.getSecondaryDiagnosis(aindex).getDisplayName());
        }

        return true;
    }

    /**
     * Test if a sub diagnosis is required
     *
     * @param index
     *        the index of the current diagnosis
     * @return is
     */
    private boolean subDiagnosisRequired(int index) {

        // The diagnosis in order before slot index decides the rule: the primary field for slot 0,
        // else the bill's secondary at index - 1. A code starting with S or T requires a sub
        // diagnosis, for example a primary "S52.5" when slot 0 is checked.
        if (index == 0) { // Check Primary
            if (primDiagText.getText().trim().startsWith("S") || primDiagText.getText().trim().startsWith("T")) {
                return true;
            }
        } else { // check secondaries
            // Secondaries are judged by the code stored on the bill, while the primary is judged
            // by the raw field text.
            if ((bill.getSecondaryDiagnosis(index - 1) != null) && (bill.getSecondaryDiagnosis(index - 1).getCode().startsWith("S") || bill.getSecondaryDiagnosis(index - 1).getCode().startsWith("T"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Test if one of the secondary diagnoses is a valid sub diagnosis (V, W,X or Y)
     *
     * @return is there a valid sub diagnosis
     */
    private boolean isValidSubDiagnosis() {

        // True when any of the bill's three secondary slots holds a code starting with V, W, X or
        // Y. For example, primary "T14.0" with secondary "W19" passes the rule.
        for (int i = 0; i < 3; i++) {
            if ((bill.getSecondaryDiagnosis(i) != null) && (bill.getSecondaryDiagnosis(i).getCode().startsWith("V") || bill.getSecondaryDiagnosis(i).getCode().startsWith("W") || bill.getSecondaryDiagnosis(i).getCode().startsWith("X") || bill.getSecondaryDiagnosis(i).getCode().startsWith("Y"))) {
                return true;
            }
        }
        return false;
    }

    private static boolean validateProcedureDate(List<BillItem> items, Date adate) {

        // Stops at the first item whose procedure is not valid for the date, showing its code in
        // an error dialog. An empty list is valid.
        for (BillItem item : items) {
            if (!item.validateProcedureDate(adate)) {
                Application.showError("<html>Procedure Code <b>" + item.getCode() + "</b> is not valid for the current billing date or POS.</html>", "Invalid Procedure");
                return false;
            }
        }
        return true;
    }

    /**
     * Has the Scheme on this Bill changed?
     *
     * @param membership
     *        the membership.
     * @return has the scheme changed.
     */
    private boolean schemeChanged(MedicalAidMembership membership) {

        // Compares the two scheme objects by identity (==), so the result is "unchanged" only when
        // both paths lead to the same instance. Needs the bill to have a medical aid option and
        // the membership an option.
        if (bill.getMedicalAidOption().getPlan().getScheme() == membership.getOption().getPlan().getScheme()) {
            return false;
        }
        return true;
    }

    /**
     * Set the membership number if necessary. If scheme have changed then set the number to the scheme number.
     *
     * @param membership
     *        the membership.
     * @return the number to set.
     */
    private String setMembershipNumber(MedicalAidMembership membership) {

        // Returns the member number to show when authorising. After a scheme change it is the
        // current claim's number, or "" when there is no claim. When reading the claim throws, the
        // exception is shown and the membership number is used.
        if (schemeChanged(membership)) {
            // set the membership number to the scheme number
            try {
                if (bill.getCurrentMedicalAidClaim() == null) {
                    return "";
                }
                return bill.getCurrentMedicalAidClaim().getMedicalAidNumber();
            } catch (CacheException ex) {
                Application.showException(ex);
            }
        }
        return membership.getNumber();
    }

    /**
     * Set the membershipd depenadant number if necessary. If scheme have changed then set the number to the scheme dependant number.
     *
     * @param membership
     *        the membership.
     * @return the number to set.
     */
    private String setDependantNo(MedicalAidMembership membership) {

        // Same rule as setMembershipNumber, for the dependant number. Without a scheme change the
        // membership's number for the bill's patient is used.
        if (schemeChanged(membership)) {
            // set the dependant number to the scheme dependant number
            try {
                if (bill.getCurrentMedicalAidClaim() == null) {
                    return "";
                }
                return bill.getCurrentMedicalAidClaim().getDependantNumber();
            } catch (CacheException ex) {
                Application.showException(ex);
            }
        }
        return membership.getDependantNumber(bill.getPatient());
    }

    /**
     * When selecting the doctor first try the bill then check the users preferences.
     *
     * @return Returns the Doctor.
     */
    private Doctor getDoctor() {

        // Works out the bill's doctor and stores it: the bill's own doctor first, then the last
        // billing doctor from preferences, then the only doctor in the lookup. The result,
        // possibly null, is written to the bill, so calling this changes the model.
        Doctor doctor = bill.getDoctor();
        if (doctor == null) {
            doctor = getLastDoctor();
            // select default doctor if only one exists
            if ((doctor == null) && (docLookup.getItemCount() == 1)) {
                // Only a lookup holding exactly one doctor gives a default; with two or more the
                // doctor stays null.
                doctor = docLookup.getDoctor(0);
            }
            bill.setDoctor(doctor);
        }
        return doctor;
    }

    /**
     * Return the last used doctor
     *
     * @return the selected doctor.
     */
    private Doctor getLastDoctor() {

        // Reads the last billing doctor id from the user preferences node for this class's
        // package, under the practice id followed by "/LastBillingDr".
        Preferences prefs = Preferences.userNodeForPackage(getClass());
        long drId = Long.MIN_VALUE;
        // When the practice does not default the doctor, drId stays Long.MIN_VALUE and no doctor
        // is looked up.
        if (Practice.getInstance().shouldDefaultDoctor()) {
            drId = prefs.getLong(SQLUtils.valueToParam(Long.valueOf(Practice.getInstance().getId())) + "/LastBillingDr", Long.MIN_VALUE);
        }
        Doctor doctor = null;
        // Negative ids, including the Long.MIN_VALUE default, mean no stored doctor.
        if (drId >= 0) {
            doctor = Doctor.getDoctor(drId);
        }
        return doctor;
    }

    /**
     * Set whether this panel is editable.
     *
     * @param isEditable
     *        the value to set.
     */
    public void setEditable(boolean isEditable) {

        // Applies one editable flag to every input field and to focus traversal. The auth field
        // goes through here too, so a later setAuthorisable or authorise call is needed to change
        // it on its own.
        editable = isEditable;
        // Turning the provider off when read-only also turns off FocusPolicy's skip-out rule for
        // the diagnosis fields.
        setFocusTraversalPolicyProvider(editable);
        doctorText.setEditable(isEditable);
        doctorText.setFocusable(isEditable);
        if (refDoctorText != null) {
            refDoctorText.setEditable(isEditable);
            refDoctorText.setFocusable(isEditable);
        }
        chgRateCombo.setEnabled(isEditable);
        chgRateCombo.setFocusable(isEditable);
        venueField.setEditable(isEditable);
        venueField.setFocusable(isEditable);
        billDateText.setEnabled(isEditable);
        billDateText.setFocusable(isEditable);
        if (authField != null) {
            authField.setEditable(isEditable);
            authField.setFocusable(isEditable);
        }
        if (oppCodeField != null) {
            oppCodeField.setEditable(isEditable);
            oppCodeField.setFocusable(isEditable);
        }
        primDiagText.setEditable(isEditable);
        primDiagText.setFocusable(isEditable);
        getSecDiagText(0).setEditable(isEditable);
        getSecDiagText(0).setFocusable(isEditable);
        getSecDiagText(1).setEditable(isEditable);
        getSecDiagText(1).setFocusable(isEditable);
        getSecDiagText(2).setEditable(isEditable);
        getSecDiagText(2).setFocusable(isEditable);
        // Runs last because its show/hide rule reads the new editable value. For example, going
        // read-only with only secondary 0 filled hides the second row.
        updateDiagFields();
    }

    /**
     * set whether the bill can be authorised or not.
     *
     * @param isAuthorisable
     *        the value ti set.
     */
    public void setAuthorisable(boolean isAuthorisable) {

        // Touches only the auth field; a later setEditable call overrides it.
        authField.setEditable(isAuthorisable);
        authField.setFocusable(isAuthorisable);
    }

    /**
     * Validate the additional fields.
     *
     * @param lockScreen
     *        passed on to the validation of each field.
     * @return the validation result.
     */
    private boolean validateAdditionalFields(boolean lockScreen) {

        // Runs every field's own validation even after one fails, and reports false if any failed.
        // No list, or an empty one, is valid.
        boolean valid = true;
        if ((additionalBillFieldList != null) && (additionalBillFieldList.size() > 0)) {
            for (AdditionalBillField field : additionalBillFieldList) {
                if (!field.validateField(lockScreen)) {
                    valid = false;
                }
            }
        }
        return valid;
    }

    /**
     * Do a compreshensive validation of all aspects of the bill.
     *
     * @return valid.
     */
    protected boolean validateAll() {

        // Short-circuits in this order: secondary diagnoses with the sub diagnosis rule enforced,
        // then procedure dates against the bill's date of service, then the additional fields. The
        // first failure stops the rest, so at most one of these kinds of error dialog appears.
        return validateSecondaryDiagnoses(true) && validateProcedureDate(bill.getAllBillItems(), bill.getDateOfService()) && validateAdditionalFields(true);
    }

    /**
     * For authorising the bill, make the authorisation field editable and set the focus to it.
     */
    public void authorise() {

        // Unlike setAuthorisable, this also moves focus to the field.
        authField.setEditable(true);
        authField.setFocusable(true);
        authField.requestFocus();
    }

    /**
     * Look for form plugins and load them.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void loadPlugins() {

        // connect to extension point we are interested in
        additionalBillFieldList = new ArrayList<AdditionalBillField>(2);
        // Each call starts a new list and adds another header and pane to pluginPanel without
        // removing ones added before.
        PluginManager mgr = GaldaFen.getInstance().getPluginManager();
        try {
            // Every extension connected to the "additionalBillFields" point of the
            // "za.co.galdafen.plugin.core" plugin is read. Its "class" parameter names the
            // AdditionalBillField to create.
            for (Extension ext : (Collection<Extension>) (Collection) mgr.getRegistry().getExtensionPoint("za.co.galdafen.plugin.core", "additionalBillFields").getConnectedExtensions()) {
                Extension.Parameter pac = ext.getParameter("class");

                AdditionalBillField field = null;
                if (pac != null) {
                    // load extension class and instantiate it
                    PluginClassLoader classLoader = mgr.getPluginClassLoader(ext.getDeclaringPluginDescriptor());
                    try {
                        // The class is loaded through the declaring plugin's own class loader and
                        // created with its no-argument constructor. Any failure is shown and that
                        // extension is skipped.
                        field = (AdditionalBillField) classLoader.loadClass(pac.valueAsString()).newInstance();
                    } catch (Exception e) {
                        Application.showException(e);
                    }
                }
                // Each field gets the bill current at load time before it joins the list.
                if (field != null) {
                    field.setBill(bill);
                    additionalBillFieldList.add(field);
                }
            }

            if ((additionalBillFieldList != null) && (additionalBillFieldList.size() > 0)) {
                // create the collapsable panel to hold the fields
                final JXCollapsiblePane collapsePanel = new JXCollapsiblePane();
                // The pane starts collapsed. Any field that says it should not start collapsed
                // opens it, and the toggle label in the header flips it on click.
                collapsePanel.setLayout(new VerticalLayout());
                JPanel panel = new JPanel(new BorderLayout());
                final JLabel toggle = new JLabel();
                toggle.setIcon(Application.getInstance().getTinyIcon("collapse.png"));
                // control the expand / collapse of the panel
                toggle.addMouseListener(new MouseAdapter() {

                    @Override
                    public void mouseClicked(MouseEvent event) {

                        // The icon is chosen after the flip: expand.png while collapsed,
                        // collapse.png while open.
                        collapsePanel.setCollapsed(!collapsePanel.isCollapsed());
                        if (collapsePanel.isCollapsed()) {
                            toggle.setIcon(Application.getInstance().getTinyIcon("expand.png"));
                        } else {
                            toggle.setIcon(Application.getInstance().getTinyIcon("collapse.png"));
                        }
                    }
                });
                panel.add(new TitleSeparator("Additional Fields"), BorderLayout.CENTER);
                panel.add(toggle, BorderLayout.EAST);
                pluginPanel.add(panel);
                collapsePanel.setCollapsed(true);
                for (AdditionalBillField field : additionalBillFieldList) {
                    collapsePanel.add(field.getFieldComponent());
                    if (!field.defaultParentCollapsed()) {
                        collapsePanel.setCollapsed(false);
                    }
                }
                pluginPanel.add(collapsePanel);
            }
        } catch (Exception e) {
            // Registry or layout failures are logged only; fields and panels added before the
            // failure stay in place.
            LogUtils.logException(e);
        }
    }

    /**
     * Write the values from any addition fields to the bill. This is a mechanisn to allow user based plugins to implement addition fields and to be able to store thise additional values.
     */
    public void writeAdditionalBillFields() {

        // Asks each loaded field to write its value to the bill. Before loadPlugins there is no
        // list and nothing happens.
        if (additionalBillFieldList != null) {
            for (AdditionalBillField field : additionalBillFieldList) {
                field.write();
            }
        }
    }

    /**
     * The bill date changed: update the bill date and reset the bill items.
     */
    private void billdateChanged() {

        // check that all procedures in the bill are still valid. if invalid display message, put focus into the date field and don't set the field on the bill
        if (!validateProcedureDate(bill.getAllBillItems(), billDateText.getDate())) {
            // When any item's procedure is invalid for the new date, focus returns to the date
            // field and the bill keeps its old date; items are not reset.
            billDateText.requestFocus();
            return;
        }

        // Only a date valid for every item reaches the bill. The reset and the "BillDate" event
        // then follow, with the same always-fire values as the charge rate event.
        bill.setDateOfService(billDateText.getDate());
        // reset the items and recalculate anaesthetic time modifiers
        resetBillitems();
        firePropertyChange("BillDate", null, " ");
    }

    /**
     * Update the field values from the data model.
     */
    protected void updateFieldsFromModel() {

        // Copies the bill into every field. Exceptions in this first block are shown, and the
        // diagnosis and date steps after it still run.
        try {
            Account account = bill.getAccount();
            if (account != null) {
                getAccNoField().setText(Utils.toNonNullString(account.getNumber()));
                getAccNameField().setText(account.getName());
            }

            Patient patient = bill.getPatient();
            AdditionalBillDetails abd = bill.getAdditionalDetails();
            if (patient != null) {
                // Additional bill details, when present, replace the patient's own name and date
                // of birth. The age is derived from the same date.
                getPatientField().setText(abd == null ? patient.getDisplayName() : abd.getPatientName());
                // With additional details, the gender becomes the one-character string of char 0,
                // not an empty string.
                getGenderField().setText(Character.toString(abd == null ? patient.getGender() : (char) 0));
                getDobField().setText(Utils.dateToString(abd == null ? patient.getDateOfBirth() : abd.getPatientDOB()));
                getAgeField().setText(Utils.dateToAgeString(abd == null ? patient.getDateOfBirth() : abd.getPatientDOB()));
            }
            MedicalAidMembership membership = patient == null ? null : patient.getMedicalAidMembership();
            if (membership != null) {
                // When authorising, the scheme-aware numbers are used; otherwise the membership's
                // own numbers are used.
                getMedAidNoField().setText(isAuthorisedBill ? setMembershipNumber(membership) : membership.getNumber());
                getDepNoField().setText(isAuthorisedBill ? setDependantNo(membership) : membership.getDependantNumber(patient));
            }
            if (bill.getMedicalAidOption() != null) {
                getMedAidNameField().setText(bill.getMedicalAidOption().getFullDisplayName());
            }
            if (venueField != null) {
                venueField.setIcon(bill.getVenue() == null ? null : VenueLookupTableModel.VenueController.getIconForVenue(bill.getVenue()));
                venueField.setText((bill.getVenue() == null) ? null : bill.getVenue().getName());
            }
            if (oppCodeField != null) {
                oppCodeField.setText((bill.getOperator() == null) ? null : bill.getOperator().getName());
            }
            if (refDoctorText != null) {
                ReferringDoctor refDr = bill.getReferringDoctor();
                if (refDr != null) {
                    refDoctorText.setText(bill.getReferringDoctor().getName());
                    refDrLookup.select(refDr);
                }
            }
            // The venue text is set a second time from the same bill venue, leaving the same
            // result as above.
            if (venueField != null) {
                venueField.setText((bill.getVenue() == null) ? null : bill.getVenue().getName());
            }

            // getDoctor may store a default doctor on the bill here, and the doctor text is then
            // set again from bill.getDoctor() below.
            Doctor dr = getDoctor();
            if (dr != null) {
                doctorText.setText(dr.getName());
                mpField.setText(dr.getMpNumber());
            }

            // Selecting the bill's own rate fires the combo listener, which sees no change.
            chgRateCombo.setSelectedItem(bill.getChargeRate());
            if (bill.getAuthorisationNumber() != null) {
                authField.setText(bill.getAuthorisationNumber());
            }
            // Runs after getDoctor, so a defaulted doctor shows here too; with no doctor the text
            // is cleared.
            if (doctorText != null) {
                doctorText.setText((bill.getDoctor() == null) ? null : bill.getDoctor().getName());
            }
        } catch (Exception e) {
            Application.showException(e);
        }

        // The lookup selection is set with the text, so updateModelFromFields reads back the same
        // diagnosis unless the user picks another.
        if (bill.getPrimaryDiagnosis() != null) {
            primDiagText.setText(Utils.toNonNullString(bill.getPrimaryDiagnosis()));
            primDiagnosisLookup.setSelectedDiagnosis(bill.getPrimaryDiagnosis());
        }

        // Loops over the bill's secondary diagnoses array and indexes the three-slot field and
        // lookup arrays with it.
        for (int i = 0; i < bill.getSecondaryDiagnoses().length; i++) {
            secDiagText[i].setText(Utils.toNonNullString(bill.getSecondaryDiagnosis(i)));
            secDiagnosisLookup[i].setSelectedDiagnosis(bill.getSecondaryDiagnosis(i));
        }

        // Runs after the texts are filled, so the second secondary row shows when fields 1 or 2
        // hold a diagnosis.
        updateDiagFields();
        // Set again without the null check above, so a bill with no authorisation number clears
        // the field.
        authField.setText(bill.getAuthorisationNumber());
        // A bill with no date leaves the chooser on its current date, which is today for a new
        // panel.
        if (bill.getDateOfService() != null) {
            billDateText.setDate(bill.getDateOfService());
        }
    }

    /**
     * Update the data model from the field values
     */
    public void updateModelFromFields() {

        // Writes the field values back to the bill: auth number, date, operator, diagnoses, venue,
        // referring doctor and doctor, in that order.
        if (authField != null) {
            bill.setAuthorisationNumber(authField.getText().trim());
        }

        // The bill's date before this update is kept, so validateModel can tell whether the field
        // now holds a different date and warn about old dates.
        previousBillDate = bill.getDateOfService();
        try {
            // Commits the editor text kept by the PERSIST setting. A parse failure leaves getDate
            // at the last committed value.
            billDateText.getEditor().commitEdit();
        } catch (ParseException e) {
            // no action to take
        }
        Date newDate = billDateText.getDate();
        // if the date editor is empty fall back to the original date of service
        bill.setDateOfService(billDateText.getEditor().getText().length() == 0 ? originalDateOfService : newDate);
        // The primary lookup's valid date follows the bill date, and the trimmed operator field
        // text is then resolved to the bill's operator by name.
        if (bill.getDateOfService() != null) {
            primDiagnosisLookup.setValidDate(bill.getDateOfService());
        }

        // save the operator
        bill.setOperator(Operator.getForName(oppCodeField.getText().trim()));

        // update the diagnoses
        if (ValidationUtils.isNotBlank(primDiagText.getText())) {
            // Non-blank text sets the primary to the lookup's selection, which may be null. A
            // changed, clinical-use primary then applies the macros linked to its code.
            Diagnosis oldPrimaryDiagnosis = bill.getPrimaryDiagnosis();
            Diagnosis selectedPrimaryDiagnosis = primDiagnosisLookup.getSelectedDiagnosis();
            bill.setPrimaryDiagnosis(selectedPrimaryDiagnosis);
            if (selectedPrimaryDiagnosis != null && !Utils.equals(oldPrimaryDiagnosis, selectedPrimaryDiagnosis) && selectedPrimaryDiagnosis.isClinicalUse()) {
                // apply any linked macros
                BillUIStep.applyLinkedMacro(bill, bill.getPrimaryDiagnosis().getCode(), MacroItem.Type.DIAGNOSIS);
                // The diagnosis change is announced under the "BillDate" property with the old and
                // new diagnosis, so listeners on that name receive it too.
                firePropertyChange("BillDate", oldPrimaryDiagnosis, selectedPrimaryDiagnosis);
            }
        } else {
            bill.setPrimaryDiagnosis(null);
        }
        // A non-blank secondary field replaces the bill's slot only with a non-null selection that
        // differs from it. Blank text clears the slot.
        for (int i = 0; i < secDiagText.length; i++) {
            if (ValidationUtils.isNotBlank(secDiagText[i].getText())) {
                Diagnosis oldDiagnosis = bill.getSecondaryDiagnosis(i);
                Diagnosis diagnosis = secDiagnosisLookup[i].getSelectedDiagnosis();
                if (diagnosis != null && !Utils.equals(oldDiagnosis, diagnosis)) {
                    bill.setSecondaryDiagnosis(diagnosis, i);
                    secDiagnosisLookup[i].setValidDate(bill.getDateOfService());
                }
            } else {
                bill.setSecondaryDiagnosis(null, i);
            }
        }

        // save the venue, only if one is selected in the lookup.
        if (venueField != null) {
            // The bill's venue changes only when the lookup has a venue at its selected index;
            // clearing the field text keeps the old venue.
            Venue v = venueLookup.getVenue(venueLookup.getSelectedIndex());
            if (v != null) {
                bill.setVenue(v);
            }
        }

        // save the ref dr. if it matches the selected one.
        String refDrName = refDoctorText.getText().trim();
        // The typed name is stored only when it equals the selected doctor's name exactly. Blank
        // text or a mismatch leaves the bill's referring doctor as it was.
        ReferringDoctor refDr = (refDrLookup != null) && (refDrLookup.getSelectedIndex() >= 0) ? refDrLookup.getDoctor(refDrLookup.getSelectedIndex()) : null;
        if (refDrName.length() > 0) {
            if ((refDr != null) && refDr.getName().equals(refDrName)) {
                bill.setReferringDoctor(refDr);
            }
        }

        // save the doctor
        Long doctorId = (Long) docLookup.getKey(doctorText.getText().trim());
        // The doctor is found through the lookup key for the trimmed name and the MP number label
        // follows it. An unknown name clears the bill's doctor and the label.
        if (doctorId != null) {
            Doctor doctor = Practice.getInstance().getDoctor(doctorId.longValue());
            bill.setDoctor(doctor);
            mpField.setText(doctor.getMpNumber());
        } else {
            bill.setDoctor(null);
            mpField.setText(null);
        }
    } // end updateModelFromFields

    /**
     * Validate this panel and its components.
     *
     * @return the validation result.
     */
    @Override
    public ValidationResult validateModel() {

        // Builds the validation result for the bill. Errors and warnings go under the keys used
        // when the fields were registered, without the "bill." prefix. The date branch also writes
        // to the bill and may reset items, and the venue branch may reset items and fire an event.
        EntityValidationSupport validationSupport = new EntityValidationSupport(bill, "bill");

        // Primary diagnosis
        if (bill.getPrimaryDiagnosis() == null) {
            validationSupport.addError("primaryDiagnosis", Strings.getString("PrimaryDiagnosisFailedValidation"));
        } else {
            // Clinical use and primary status are exclusive checks; the marker is checked on its
            // own. For example, marker "+" on a diagnosis that is not a dagger adds
            // InvalidDaggerCode.
            Diagnosis primaryDiagnosis = bill.getPrimaryDiagnosis();
            if (!primaryDiagnosis.isClinicalUse()) {
                validationSupport.addError("primaryDiagnosis", Strings.getString("PrimaryDiagnosisFailedValidation"));
            } else if (!primaryDiagnosis.isPrimary()) {
                validationSupport.addError("primaryDiagnosis", Strings.getString("PrimaryDiagnosisRequired"));
            }
            // The marker check needs the label array created in initComponents.
            if (ValidationUtils.isNotBlank(daggerAsterisk[0].getText())) {
                if (daggerAsterisk[0].getText().equals("+") && !primaryDiagnosis.isDagger()) {
                    validationSupport.addError("primaryDiagnosis", Strings.getString("InvalidDaggerCode"));
                } else if (daggerAsterisk[0].getText().equals("*") && !primaryDiagnosis.isAsterisk()) {
                    validationSupport.addError("primaryDiagnosis", Strings.getString("InvalidAsteriskCode"));
                }
            }
        }

        // Secondary Diagnoses
        Diagnosis[] secondaryDiagnoses = bill.getSecondaryDiagnoses();
        // Reads the bill's slots, not the lookups, so a field with text but no stored diagnosis is
        // reported as invalid.
        for (int i = 0; i < secDiagText.length; i++) {
            if ((secDiagText[i] != null) && (secDiagText[i].getText().length() > 0)) {
                // The bill's array is indexed by the field slot, so it needs at least three
                // entries.
                if ((secondaryDiagnoses[i] == null) || (secondaryDiagnoses.length == 0)) {
                    validationSupport.addError(SECDIAGKEY[i], "Invalid secondary diagnosis");
                } else {
                    // A stored secondary can collect both the billable error and a marker error.
                    if (secondaryDiagnoses[i] != null && !secondaryDiagnoses[i].isClinicalUse())
                        validationSupport.addError(SECDIAGKEY[i], "Secondary Diagnosis is not billable");
                    if (ValidationUtils.isNotBlank(daggerAsterisk[i+1].getText())) {
                        if (daggerAsterisk[i + 1].getText().equals("+") && !secondaryDiagnoses[i].isDagger()) {
                            validationSupport.addError(SECDIAGKEY[i], Strings.getString("InvalidDaggerCode"));
                        } else if (daggerAsterisk[i + 1].getText().equals("*") && !secondaryDiagnoses[i].isAsterisk()) {
                            validationSupport.addError(SECDIAGKEY[i], Strings.getString("InvalidAsteriskCode"));
                        }
                    }
                }
            }
        }

        // Bill date
        if ((billDateText.getDate() == null) || !billDateText.isEditValid()) {
            // An empty or unparsable date is an error, and the field reverts to previousBillDate,
            // or to today when that date lies in the future.
            validationSupport.addError("dateOfService", Strings.getString("BillDateInvalid"));
            // Then the bill date has not been changed.
            billDateText.setDate(dateInFuture(previousBillDate) ? new Date() : previousBillDate);
        } else {
            // The date counts as edited when its Utils.dateToString text differs from
            // previousBillDate's, so only differences that string shows count.
            Date newDate = billDateText.getDate();
            // date was editted if the previous and the new dates are different
            boolean editted = !Utils.dateToString(previousBillDate).equals(Utils.dateToString(newDate));
            // dates before 1 Jan 1970 are not allowed
            if (billDateText.getDate().before(new GregorianCalendar(1970, 0, 1).getTime())) {
                // GregorianCalendar months start at 0, so the bound is 1 January 1970.
                validationSupport.addError("dateOfService", Strings.getString("BillDateBeforeTime"));
            } else if (dateInFuture(billDateText.getDate())) {
                validationSupport.addError("dateOfService", Strings.getString("BillDateInFuture"));
            } else if (editted) {
                // Only an edited date in range is checked for age and then applied. For example, a
                // date four months back gives the warning, is stored on the bill, and then goes
                // through billdateChanged.
                Calendar cal = Calendar.getInstance();
                cal.add(Calendar.MONTH, -3);
                if (editted && billDateText.getDate().before(cal.getTime())) {
                    previousBillDate = billDateText.getDate(); // so we don't display warning again when editting.
                    bill.setDateOfService(billDateText.getDate());
                    validationSupport.addWarning("dateOfService", "The Bill date is more than 3 Months Old");
                }
                // Applies the edited date through the procedure check, which may refuse it and
                // return focus to the field.
                billdateChanged();
            }
        }

        // Operator
        if (oppCodeField != null) {
            // The operator is checked when text is entered or the practice requires a valid
            // operator. An unknown name and an inactive operator give separate errors.
            Operator operator = null;
            String operatorUsername = oppCodeField.getText().trim();
            if ((operatorUsername != null && operatorUsername.trim().length() > 0) || Practice.getInstance().isValidOperatorRequired()) {
                operator = Operator.getForName(operatorUsername);
                if (operator == null) {
                    validationSupport.addError("operator", "Operator Required");
                } else if (!operator.isActive()) {
                    validationSupport.addError("operator", "Operator Inactive");
                }
            }
        }

        // Venue
        if (venueField != null) {
            // An unknown venue always adds "Venue does not exist", and blank text adds "Venue
            // Required" as well, so an empty field reports two errors.
            String venueName = venueField.getText().trim();
            Venue venueSelected = Venue.getForName(venueName);
            if (venueSelected == null) {
                if (venueName != null && venueName.trim().length() < 1) {
                    validationSupport.addError("venue", "Venue Required");
                }
                validationSupport.addError("venue", "Venue does not exist");
            } else if (!venueSelected.isActive()) {
                validationSupport.addError("venue", "Inactive Venue selected");
            }
            // Compared with the venue seen by the previous call, not the bill's venue. A
            // difference resets the items and fires the always-delivered "PlaceOfService" event.
            if (!Utils.equals(venueSelected, venue)) {
                // Only reset if venue selected is different from original venue
                resetBillitems();
                firePropertyChange("PlaceOfService", null, " ");
            }
            venue = venueSelected;
        }

        // check that the referring doctor
        // 1. removed the text
        // 2. if a ref dr is not required, the name entered did not match selected.
        if (refDoctorText.getText().trim().length() == 0 && Practice.getInstance().isReferralRequired()) {
            // Blank text is an error only when the practice requires referral. Non-blank text must
            // match a doctor in the lookup's selection.
            validationSupport.addError("referringDoctor", "Referring Doctor Required");
        } else if ((refDoctorText.getText().trim().length() > 0 && refDrLookup.getDoctor(refDrLookup.getSelectedIndex()) == null)) {
            validationSupport.addError("referringDoctor", "Valid Referring Doctor required");
        }

        // DOCTOR
        if (doctorText.getText().trim().length() == 0) {
            // A blank doctor and an unknown doctor give different messages; the latter includes
            // the typed name.
            validationSupport.addError("doctor", Strings.getString("DoctorNameRequired"));
        } else if ((Long) docLookup.getKey(doctorText.getText().trim()) == null) {
            validationSupport.addError("doctor", Strings.formatString("DoctorNotExist", doctorText.getText().trim()));
        }

        // The result carries errors and the old-date warning. The bill and field changes above
        // have already happened whatever the result.
        return validationSupport.getResult();
    }

    /**
     * Test if the date is in the future.
     *
     * @param date
     *        the date to test
     * @return true if it is in the future.
     */
    private static boolean dateInFuture(Date date) {

        // A null date counts as not in the future. Otherwise the date must be strictly after the
        // current moment, so any time earlier today passes.
        return date == null ? false : date.after(new Date());
    }
}
