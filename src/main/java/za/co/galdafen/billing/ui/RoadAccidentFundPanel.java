/*
 * Panel for entering a road accident fund claim for one patient. The top section holds the
 * attorney's name with a lookup and the attorney's address, and shows phone, cell, fax and email
 * in read-only labels. The lower section holds police station, docket number, claim reference,
 * accident date and injury details. Each editable field has an InputVerifier that writes its value
 * into the held RoadAccidentFundClaim when focus leaves, so the claim is updated field by field,
 * and refresh() copies the claim back into every field. commitChanges runs all validators in a
 * fixed order with docket number and accident date made mandatory, and stops at the first failure.
 * The name validator either fills the attorney from a lookup by name or, when none is found, opens
 * AttorneyDetailsDialog later on the event thread to capture a new one.
 */
package za.co.galdafen.billing.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.text.ParseException;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.BorderFactory;
import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import za.co.galdafen.billing.LegalRepresentative;
import za.co.galdafen.billing.RoadAccidentFundClaim;
import za.co.galdafen.oaf.components.DateTextField;
import za.co.galdafen.oaf.components.TitleSeparator;
import za.co.galdafen.oaf.components.ValueLabel;
import za.co.galdafen.oaf.components.text.UppercaseDocument;
import za.co.galdafen.oaf.layout.ColumnLayout;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.plaf.MesBorders;
import za.co.galdafen.ui.AddressPanel;
import za.co.galdafen.ui.FieldLabel;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.Strings;
import za.co.galdafen.ui.TitledPanel;
import za.co.galdafen.utils.Utils;

public class RoadAccidentFundPanel
    extends JPanel {
    /**
     * Never null after construction, since the constructor substitutes a new claim for a null one;
     * validators and refresh read and write this one object in place.
     */
    private RoadAccidentFundClaim  roadAccidentFundClaim;
    private TitledPanel        attorneyPanel;
    private TitledPanel        claimPanel;

    private JTextField         nameText;
    private ValueLabel         attorneyPhoneText ;
    private ValueLabel         attorneyCellText  ;
    private ValueLabel         attorneyFaxText   ;
    private ValueLabel         attorneyEmailText ;
    private JTextField         policeStationText;
    private JTextField         docketNoText;
    private JTextField         claimRefText;
    private DateTextField accidentDateText;

    private JTextArea          injuryDetails;
    /**
     * Copied from the patient at construction and written to the claim only by validatePatientId,
     * which only validateAll calls.
     */
    private long               patientId;
    private AddressPanel       attorneyAddressPanel;

    /**
     * Returns the same claim object the fields edit, not a copy, so a caller sees every value the
     * verifiers have stored so far.
     */
    RoadAccidentFundClaim getRoadAccidentFundClaim() {
        return roadAccidentFundClaim;
    }

    public RoadAccidentFundPanel(Patient patient, RoadAccidentFundClaim claim) {
        // The patient is dereferenced immediately, so it must not be null, although a null claim
        // is allowed.
        patientId = patient.getNumber();
        if(claim == null) {
            claim  = new RoadAccidentFundClaim();
        }

        roadAccidentFundClaim = claim;

        // initialize must run before refresh. The getters it calls create the text fields and the
        // address panel that refresh writes into, and those fields would still be null otherwise.
        initialize();
        refresh();
    }

    private void initialize() {
        // These labels are created here, before getAttorneyPanel, because that method calls
        // setHighlight on them and adds them to its details panel.
        attorneyEmailText = new ValueLabel();
        attorneyPhoneText = new ValueLabel();
        attorneyCellText = new ValueLabel();
        attorneyFaxText = new ValueLabel();

        attorneyEmailText.setColumns(40);
        attorneyPhoneText.setColumns(14);
        attorneyCellText.setColumns(14);
        attorneyFaxText.setColumns(14);

        setLayout(new BorderLayout(2, 2));
        add(getAttorneyPanel(), BorderLayout.NORTH);
        add(getClaimDetailsPanel(), BorderLayout.CENTER);
    }

    private TitledPanel getAttorneyPanel() {
        if (attorneyPanel == null) {
            attorneyPanel = new TitledPanel(Strings.getString("AttorneyDetails"));
            attorneyPanel.setLayout(new ColumnLayout(1));
            attorneyPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 2, 2));

            JPanel mp = new JPanel();
            mp.setLayout(new ColumnLayout(2, 3, 3));
            mp.add(new FieldLabel(Strings.getString("AttorneyName")));
            mp.add(getNameText());
            attorneyPanel.add(mp);

            JPanel p1 = new JPanel();
            p1.setLayout(new ColumnLayout(2, 3, 3));
            attorneyPanel.add(p1);

            // Address.
            TitleSeparator sep = new TitleSeparator(Strings.getString("AttorneyAddress"));
            sep.setPreferredSize(new Dimension(250, 20));
            p1.add(sep);

            sep = new TitleSeparator(Strings.getString("AttorneyDetails"));
            sep.setPreferredSize(new Dimension(300, 20));
            p1.add(sep);

            attorneyAddressPanel = new AddressPanel();
            p1.add(attorneyAddressPanel);

            JPanel detailsPanel = new JPanel();
            detailsPanel.setLayout(new ColumnLayout(2, 3, 1));
            p1.add(detailsPanel);

            detailsPanel.add(new JLabel(Strings.getString("AttorneyPhone")));
            attorneyPhoneText.setHighlight(0);
            detailsPanel.add(attorneyPhoneText);

            detailsPanel.add(new JLabel(Strings.getString("AttorneyCell")));
            attorneyCellText.setHighlight(0);
            detailsPanel.add(attorneyCellText);

            detailsPanel.add(new JLabel(Strings.getString("AttorneyFax")));
            attorneyFaxText.setHighlight(0);
            detailsPanel.add(attorneyFaxText);

            detailsPanel.add(new JLabel(Strings.getString("AttorneyEmail")));
            attorneyEmailText.setHighlight(0);
            detailsPanel.add(attorneyEmailText);
        }
        return attorneyPanel;
    }

    private TitledPanel getClaimDetailsPanel() {
        if(claimPanel == null) {
            claimPanel = new TitledPanel("Claim Details");
            claimPanel.setLayout(new BorderLayout(2, 2));

            JPanel panel = new JPanel();
            panel.setLayout(new ColumnLayout());
            panel.add(new FieldLabel(Strings.getString("PoliceStation")));
            panel.add(getPoliceStationText());
            panel.add(new FieldLabel(Strings.getString("DocketNo")));
            panel.add(getDocketNoText());
            panel.add(new FieldLabel(Strings.getString("ClaimReference")));
            panel.add(getClaimRefText());
            panel.add(new FieldLabel(Strings.getString("AccidentDate")));
            panel.add(getAccidentDateText());
            panel.add(new FieldLabel(Strings.getString("InjuryDetails")));
            // getInjuryDetails returns the scroll pane that wraps the text area rather than the
            // area itself, so the wrapper is what the column layout receives.
            panel.add(getInjuryDetails());

            claimPanel.add(panel, BorderLayout.NORTH);
        }

        return claimPanel;
    }

    private JTextField getClaimRefText() {
        if (claimRefText  == null) {
            claimRefText = new JTextField();
            claimRefText.setDocument(new UppercaseDocument(20));
            claimRefText.setColumns(20);
            // This verifier always accepts; it only copies the reference into the claim whenever
            // focus leaves the field.
            claimRefText.setInputVerifier(new InputVerifier() {
                public boolean verify(JComponent component) {
                    return validateClaimRef();
                }
            });
            claimRefText.putClientProperty("infotext", "ClaimRefText");
        }
        return claimRefText;
    }

    private JTextField getPoliceStationText() {
        if (policeStationText  == null) {
            policeStationText = new JTextField();
            policeStationText.setDocument(new UppercaseDocument(20));
            policeStationText.setColumns(20);
            policeStationText.setInputVerifier(new InputVerifier() {
                public boolean verify(JComponent component) {
                    return validatePoliceStation();
                }
            });
            policeStationText.putClientProperty("infotext", "PoliceStationInfoText");
        }
        return policeStationText;
    }

    private JTextField getDocketNoText() {
        if (docketNoText  == null) {
            docketNoText = new JTextField();
            docketNoText.setDocument(new UppercaseDocument(20));
            docketNoText.setColumns(20);
            docketNoText.setInputVerifier(new InputVerifier() {
                public boolean verify(JComponent component) {
                    // On focus exit the docket number is optional; only validateAll passes true to
                    // make it required.
                    return validateDocketNo(false);
                }
            });
            docketNoText.putClientProperty("infotext", "DocketNoInfoText");
        }
        return docketNoText;
    }

    private JTextField getNameText() {
        if (nameText  == null) {
            nameText = new JTextField();
            nameText.setDocument(new UppercaseDocument(50));
            nameText.setColumns(50);
            // The lookup is attached before the verifier, and both act on this same field.
            LegalRepLookup.attachLookup(nameText, 0, 0, 400, 100);
            nameText.setInputVerifier(new InputVerifier() {
                public boolean verify(JComponent component) {
                    return validateName();
                }
            });
            nameText.putClientProperty("infotext", "NameInfoText");
        }
        return nameText;
    }

    private DateTextField getAccidentDateText() {
        if (accidentDateText  == null) {
            accidentDateText = new DateTextField();
            accidentDateText.putClientProperty("infotext", "AccidentDateInfoText");
            accidentDateText.setInputVerifier(new InputVerifier() {
                public boolean verify(JComponent component) {
                    // On focus exit an empty date is accepted; validateAll passes true so that an
                    // empty date is checked at commit.
                    return validateAccidentDate(false);
                }
            });
        }
        return accidentDateText;
    }

    private JScrollPane getInjuryDetails() {
        JScrollPane scrollPane = null;
        if ( injuryDetails  == null) {
            injuryDetails = new JTextArea();
            injuryDetails.setLineWrap(true);
            injuryDetails.setWrapStyleWord(true);

            injuryDetails.setColumns(68);
            injuryDetails.setRows(16);
            injuryDetails.setDocument(new UppercaseDocument(1024));
            injuryDetails.setInputVerifier(new InputVerifier() {
                public boolean verify(JComponent component) {
                    return validateInjuryDetails();
                }
            });
            injuryDetails.putClientProperty("infotext", "InjuryDetailsInfoText");

            // The wrapping pane is created only together with a new text area, in the single call
            // from getClaimDetailsPanel.
            scrollPane = new JScrollPane(injuryDetails);
            scrollPane.setBorder(MesBorders.getStandardBorder());
        }
        return scrollPane;
    }

    private boolean validatePatientId() {
        roadAccidentFundClaim.setPatientId(patientId);
        return true;
    }

    private boolean validateClaimRef() {
        // Unlike the other fields, the claim reference is stored without trimming.
        roadAccidentFundClaim.setClaimRef(claimRefText.getText());
        return true;
    }

    private boolean validatePoliceStation() {
        roadAccidentFundClaim.setPoliceStation(policeStationText.getText().trim());
        return true;
    }

    /**
     * When mandatory, an empty docket number is rejected and keeps focus.
     */
    private boolean validateDocketNo(boolean mandatory) {
        String text = docketNoText.getText().trim();
        if (mandatory && text.length() == 0) {
            GaldaFen.showValidationError(Strings.formatString("RequiredField", "Docket No"));
            docketNoText.requestFocus();
            return false;
        }
        // Reached on the optional path or with non-empty text, so a focus exit can store an empty
        // docket number on the claim.
        roadAccidentFundClaim.setDocketNo(text);
        return true;
    }

    /**
     * The name is required on every focus exit, not only at commit. A blank name shows an error
     * and keeps focus in the field.
     */
    private boolean validateName() {
        String text = nameText.getText().trim();
        if (text.length() == 0) {
            GaldaFen.showValidationError(Strings.formatString("RequiredField", "Name"));
            nameText.requestFocus();
            return false;
        }

        LegalRepresentative attorney = roadAccidentFundClaim.getLegalRepresentative();
        //Don't bother if name is same
        if(attorney == null || !text.equals(attorney.getName())) {
            // The lookup uses the trimmed text, and the block is entered only when no attorney is
            // set or the name differs. For example, re-entering the current attorney's exact name
            // skips the lookup.
            attorney = LegalRepresentative.getLegalRepresentative(text);

            //Attorney Exists Update with new details
            if(attorney != null) {
                roadAccidentFundClaim.setLegalRepresentative(attorney);
                // refresh rewrites every field from the claim, so nameText and the address and
                // contact labels show the found attorney's stored values.
                refresh();
            } else {
                //Populate the details
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        LegalRepresentative attorney = new LegalRepresentative();
                        attorney.setName(nameText.getText().trim());

                        AttorneyDetailsDialog aDialog = new AttorneyDetailsDialog(attorney, true);
                        aDialog.setVisible(true);
                        if(aDialog.getLegalRepresentative() != null) {
                            roadAccidentFundClaim.setLegalRepresentative(aDialog.getLegalRepresentative());
                            refresh();
                        }
                    }
                });
            }
        }

        return true;
    }

    private boolean validateAccidentDate(boolean mandatory) {
        String text = accidentDateText.getText().trim();
        // An empty, non-mandatory date returns before anything is stored, so clearing the field by
        // leaving it does not clear the date already on the claim.
        if (text.length() == 0) {
             if (!mandatory) {
                return true;
            }
        }

        if (!accidentDateText.isEditValid()) {
            GaldaFen.showValidationError(Strings.getString("AccidentDateInvalid"));
            accidentDateText.requestFocus();
            return false;
        }

        Date date = null;
        try {
            // A ParseException from the conversion is reported as an invalid date, and focus stays
            // in the date field.
            date = Utils.stringToDate(text);
        } catch (ParseException e) {
            GaldaFen.showValidationError(this, "Invalid Date entered");
            accidentDateText.requestFocus();
            return false;
        }
        // The comparison is against the current moment, time of day included, so any date after
        // now is rejected.
        if (date.after(new Date())) {
            GaldaFen.showValidationError(Strings.getString("AccidentDateInFuture"));
            accidentDateText.requestFocus();
            return false;
        }

        // GregorianCalendar months start at 0, so this is 1 January 1900. A date parsed with year
        // 85, for example, falls before it and is rejected.
        GregorianCalendar c = new GregorianCalendar(1900, 0, 1);
        if (date.before(c.getTime())) {
            GaldaFen.showValidationError("Please type the full year (4 digits). All dates must be after 01/01/1900");
            accidentDateText.requestFocus();
            return false;
        }

        // The date reaches the claim only after it passes the edit, parse, future and 1900 checks.
        roadAccidentFundClaim.setDateOfAccident(date);
        return true;
    }

    private boolean validateInjuryDetails() {
        String text = injuryDetails.getText().trim();

        roadAccidentFundClaim.setDetailsOfInjury(text);
        return true;
    }

    boolean commitChanges() {
        // Validate the input.
        if (!validateAll()) {
            // A false result means a validator has already shown its message and, for name, docket
            // or date, moved focus to the failing field.
            return false;
        }
        return true;
    }

    private boolean validateAll() {
        // The && chain stops at the first false, so later values are not stored. validateName can
        // return true having only scheduled the attorney dialog, so this method does not wait for
        // that dialog.
        return validateClaimRef() &&
                validatePatientId() &&
                validateName() &&
                validatePoliceStation() &&
                validateDocketNo(true) &&
                validateAccidentDate(true) &&
                validateInjuryDetails();
    }

    /**
     * Overrides Component.getName, so anything asking this panel for its component name gets the
     * attorney name text instead.
     */
    public String getName() {
        return nameText.getText();
    }

    public final void refresh(){
        // refresh copies every stored claim value into its field, replacing anything typed that no
        // verifier has yet stored.
        claimRefText.setText(roadAccidentFundClaim.getClaimRef());
        docketNoText.setText(roadAccidentFundClaim.getDocketNo());
        accidentDateText.setDate(roadAccidentFundClaim.getDateOfAccident());
        injuryDetails.setText(roadAccidentFundClaim.getDetailsOfInjury());
        policeStationText.setText(roadAccidentFundClaim.getPoliceStation());

        LegalRepresentative attorney = roadAccidentFundClaim.getLegalRepresentative();
        // With no attorney on the claim, a new LegalRepresentative supplies the values for the
        // name, address and contact fields.
        if(attorney == null) {
            attorney = new LegalRepresentative();
        }

        nameText.setText(attorney.getName());
        attorneyAddressPanel.setAddress(attorney.getAddress());
        attorneyEmailText.setText(attorney.getEmail());
        attorneyPhoneText.setText(attorney.getTelNumber());
        attorneyCellText.setText(attorney.getCellNumber());
        attorneyFaxText.setText(attorney.getFaxNumber());
    }

    void activate() {
        // Puts focus in the attorney name field, whose verifier runs when focus later leaves it.
        nameText.requestFocus();
    }

    public void setLegalRepresentative(LegalRepresentative legalRep) {
        // Replaces the claim's attorney and then calls refresh, so every field, not just the
        // attorney section, is rewritten from the claim.
        roadAccidentFundClaim.setLegalRepresentative(legalRep);
        refresh();
    }

}
