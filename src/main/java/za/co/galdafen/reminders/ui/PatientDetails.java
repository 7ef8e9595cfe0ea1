/*
 * Builds a titled, read-only panel showing one patient's identity, address and contact numbers on
 * a GridBagLayout. The constructor only lays out headings and empty value fields. Values appear
 * when refresh copies them from the patient given at construction. Where gridx is left at its
 * default relative setting, each component lands just right of the previous one in its row.
 * gridwidth, gridheight and weightx are reset after the wider cells so they do not carry over to
 * later components.
 */
package za.co.galdafen.reminders.ui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

import za.co.galdafen.oaf.components.ValueLabel;
import za.co.galdafen.patient.ContactDetails;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.ui.AddressPanel;
import za.co.galdafen.ui.FieldLabel;
import za.co.galdafen.ui.Strings;
import za.co.galdafen.ui.TitledPanel;
import za.co.galdafen.utils.Utils;

public class PatientDetails extends TitledPanel {
    private Patient patient;

    private ValueLabel idField;

    private ValueLabel dobField;

    private ValueLabel langField;

    private ValueLabel genderField;

    private AddressPanel addressField;

    private ValueLabel homeTelField;

    private ValueLabel workTelField;

    private ValueLabel cellField;

    private ValueLabel faxField;

    public PatientDetails(final Patient patient) {
        // The title reads the patient's name, so the constructor needs a non-null patient.
        super(Strings.getString("Patient") + "  " + patient.getFullReversedDisplayName());

        this.patient = patient;

        // A single-cell GridLayout makes the inner panel fill the whole titled panel.
        setLayout(new GridLayout(1, 1));
        JPanel panel = new JPanel();
        this.add(panel);

        panel.setLayout(new GridBagLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(0, 0, 3, 3));
        GridBagConstraints gbcgrid = new GridBagConstraints();

        // These settings apply to every component below until changed: a 3-pixel left gap,
        // bottom-left anchoring, and filling the cell in both directions.
        gbcgrid.insets.left = 3;
        gbcgrid.anchor = GridBagConstraints.SOUTHWEST;
        gbcgrid.fill = GridBagConstraints.BOTH;
        gbcgrid.gridy = 0;
        gbcgrid.gridwidth = 1;

        // Row 2 holds headings placed left to right. ID number and date of birth take one column
        // each, and address and contact details take two each, so each heading sits over its value
        // cells in row 3.
        gbcgrid.gridy = 2;
        panel.add(new FieldLabel(Strings.getString("IDNumber")), gbcgrid);
        panel.add(new FieldLabel(Strings.getString("DateOfBirth")), gbcgrid);

        gbcgrid.gridwidth = 2;
        panel.add(new FieldLabel(Strings.getString("Address")), gbcgrid);
        gbcgrid.gridwidth = 2;
        panel.add(new FieldLabel(Strings.getString("ContactDetails")), gbcgrid);
        idField = new ValueLabel();
        idField.setColumns(13);
        gbcgrid.gridwidth = 1;
        gbcgrid.gridy = 3;
        panel.add(idField, gbcgrid);
        dobField = new ValueLabel();
        panel.add(dobField, gbcgrid);

        addressField = new AddressPanel();
        gbcgrid.gridwidth = 2;
        // The address spans two columns and four rows, rows 3 to 6. It is the only component given
        // a non-zero weightx, so it takes all spare horizontal width. The weight is reset to 0
        // straight after so the phone fields do not stretch.
        gbcgrid.gridheight = 4;
        gbcgrid.weightx = 0.5;
        panel.add(addressField, gbcgrid);
        gbcgrid.gridwidth = 1;
        gbcgrid.gridheight = 1;
        gbcgrid.weightx = 0.0;
        // Counting columns from 0 in row 3 gives ID 0, date of birth 1 and address 2 to 3. The
        // home telephone label therefore lands in column 4 and its field spans columns 5 and 6,
        // matching the explicit gridx values used for the later phone rows.
        panel.add(new JLabel(Strings.getString("ChoosePatientPanel.__Home_Tel"), JLabel.RIGHT), gbcgrid);
        homeTelField = new ValueLabel();
        homeTelField.setColumns(17);
        gbcgrid.gridwidth = 2;
        panel.add(homeTelField, gbcgrid);
        gbcgrid.gridy = 4;

        // From row 4 on, columns are set explicitly. Language and gender go under ID and date of
        // birth, and the phone labels go in column 4 beside the address block.
        gbcgrid.gridx = 0;
        gbcgrid.gridwidth = 1;
        panel.add(new FieldLabel(Strings.getString("Language")), gbcgrid);

        gbcgrid.gridx = 1;
        panel.add(new FieldLabel(Strings.getString("Gender")), gbcgrid);

        // A 2-pixel top gap separates the stacked phone rows. It is cleared for the language and
        // gender values and restored for cell and fax.
        gbcgrid.insets.top = 2;
        gbcgrid.gridx = 4;
        panel.add(new JLabel(Strings.getString("WorkTel"), JLabel.RIGHT), gbcgrid);
        workTelField = new ValueLabel();
        workTelField.setColumns(17);
        gbcgrid.gridx = 5;
        gbcgrid.gridwidth = 2;
        panel.add(workTelField, gbcgrid);

        gbcgrid.insets.top = 0;
        langField = new ValueLabel();
        langField.setColumns(12);
        gbcgrid.gridy = 5;
        gbcgrid.gridx = 0;
        gbcgrid.gridwidth = 1;
        panel.add(langField, gbcgrid);

        genderField = new ValueLabel();
        genderField.setHorizontalAlignment(JLabel.CENTER);
        genderField.setColumns(3);
        gbcgrid.gridx = 1;
        // Gender fills only vertically, so its narrow, centred label keeps its preferred width
        // instead of stretching across column 1.
        gbcgrid.fill = GridBagConstraints.VERTICAL;
        panel.add(genderField, gbcgrid);

        gbcgrid.insets.top = 2;
        gbcgrid.gridx = 4;
        // Fill goes back to BOTH so the cell and fax fields stretch like the other phone fields.
        gbcgrid.fill = GridBagConstraints.BOTH;
        panel.add(new JLabel(Strings.getString("Cell"), JLabel.RIGHT), gbcgrid);
        cellField = new ValueLabel();
        cellField.setColumns(17);
        gbcgrid.gridx = 5;
        gbcgrid.gridwidth = 2;
        panel.add(cellField, gbcgrid);
        gbcgrid.gridy = 6;
        gbcgrid.gridx = 4;
        gbcgrid.gridwidth = 1;
        panel.add(new JLabel(Strings.getString("Fax"), JLabel.RIGHT), gbcgrid);
        faxField = new ValueLabel();
        faxField.setColumns(17);
        gbcgrid.gridx = 5;
        gbcgrid.gridwidth = 2;
        panel.add(faxField, gbcgrid);
    }

    /**
     * With no patient, every text field is blanked and the address panel is not touched. With a
     * patient but no contact details, the address is set to null and all four numbers are blanked.
     */
    public final void refresh() {
        if (patient == null) {
            this.idField.setText("");
            this.dobField.setText("");
            this.langField.setText("");
            this.genderField.setText("");
            this.homeTelField.setText("");
            this.workTelField.setText("");
            this.faxField.setText("");
            this.cellField.setText("");
        } else {
            this.idField.setText(this.patient.getIdNumber());
            this.dobField.setText(Utils.dateToString(this.patient.getDateOfBirth()));
            this.langField.setText(this.patient.getLanguage());
            // Concatenating with an empty string turns the gender value into text, whatever its
            // type.
            this.genderField.setText("" + this.patient.getGender());
            ContactDetails details = this.patient.getContactDetails();
            if (details != null) {
                this.addressField.setAddress(details.getResidentialAddress());
                this.homeTelField.setText(details.getHomeTel());
                this.workTelField.setText(details.getWorkTel());
                this.faxField.setText(details.getFaxNumber());
                this.cellField.setText(details.getCellNumber());
            } else {
                this.addressField.setAddress(null);
                this.homeTelField.setText("");
                this.workTelField.setText("");
                this.faxField.setText("");
                this.cellField.setText("");
            }
        }
    }
}
