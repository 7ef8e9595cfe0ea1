/*
 * Builds a label-printing form and keeps one shared MedicineLabelData up to date as the user moves
 * between fields. The instruction, patient, batch, count and expiry fields each use an
 * InputVerifier to copy their value into that object when focus tries to leave them. Pressing
 * Enter in the presentation field copies the chosen medicine's full name. The medicine-name
 * verifier passes the typed name to the presentation lookup. commitChanges reparses the expiry
 * date and hands the collected data to LabelPrinter. Each field getter creates its component on
 * the first call and returns the same instance on later calls.
 */
package za.co.galdafen.administration;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.ParseException;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import za.co.galdafen.data.Medicine;
import za.co.galdafen.dispensing.ui.MedicineLookup;
import za.co.galdafen.dispensing.ui.MedicineNameLookup;
import za.co.galdafen.oaf.components.DateTextField;
import za.co.galdafen.oaf.components.text.UppercaseDocument;
import za.co.galdafen.oaf.layout.ColumnLayout;
import za.co.galdafen.ui.FieldLabel;
import za.co.galdafen.ui.LogoLabel;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.TitledPanel;
import za.co.galdafen.utils.Utils;

public class PrintLabelsPanel extends JPanel {

  private TitledPanel labelPanel;

  private JLabel medicineNameLabel;
  private JLabel medicineVariantLabel;
  private JLabel numberOfLabelsLabel;
  private JLabel instructionsLabel;
  private JLabel patientLabel;
  private JLabel batchLabel;
  private JLabel expiryLabel;
  /**
   * Assigned in getVariantText and read by the medicine-name verifier, so it must exist before the
   * name field can first lose focus.
   */
  private MedicineLookup variantLookup;

  private JTextField nameText;
  private JTextField variantText;
  private JTextField batchText;
  private DateTextField expiryText;
  private JTextField instructions1Text;
  private JTextField instructions2Text;
  private JTextField instructions3Text;
  private JTextField patientText;
  private JTextField numberOfLabelsText;

  /**
   * Holds the last result of the presentation lookup and is replaced on every Enter in that field,
   * even when the result is null.
   */
  private Medicine medicine;

  /**
   * Created once in initialize, filled in by the verifiers and the Enter handler, and passed as it
   * stands to LabelPrinter on commit.
   */
  private MedicineLabelData medicineLabelData;

  public PrintLabelsPanel() {
    super();
    initialize();
  }

  private void initialize() {
    setLayout(new BorderLayout(2,2));
    // Must exist before any verifier fires, because every verifier and listener writes into it.
    medicineLabelData = new MedicineLabelData();
    add(getChooseMedicinePanel(), BorderLayout.NORTH);
    add(new LogoLabel("mesdim.gif"), BorderLayout.CENTER);
  }

  /**
   * The titled panel is created only on the first call, while the labels are new objects on each
   * call and the fields come from their lazy getters.
   */
  private TitledPanel getChooseMedicinePanel() {
    if (labelPanel == null) {
      labelPanel = new TitledPanel("Medicine Information");
      labelPanel.setLayout(new ColumnLayout(2,3,3));
      labelPanel.setBorder(new EmptyBorder(3,3,3,3));
    }

    medicineNameLabel = new FieldLabel("Medicine Name");
    medicineVariantLabel = new FieldLabel("Presentation");
    numberOfLabelsLabel = new FieldLabel("No. Of Labels");
    instructionsLabel = new FieldLabel("Instructions");
    patientLabel = new FieldLabel("Patient");
    batchLabel = new FieldLabel("Batch No");
    expiryLabel = new FieldLabel("Expiry");

    labelPanel.add(medicineNameLabel);
    // The name field is built before the presentation field, which is acceptable because its
    // verifier only reads variantLookup later, when focus leaves.
    labelPanel.add(getNameText());

    labelPanel.add(medicineVariantLabel);
    labelPanel.add(getVariantText());

    labelPanel.add(batchLabel);
    labelPanel.add(getBatchText());

    labelPanel.add(expiryLabel);
    labelPanel.add(getExpiry());

    labelPanel.add(instructionsLabel);
    labelPanel.add(getInstructions1Text());
    // Components go in as label-then-field pairs, so the empty JLabels take the label position
    // before the second and third instruction lines.
    labelPanel.add(new JLabel());
    labelPanel.add(getInstructions2Text());
    labelPanel.add(new JLabel());
    labelPanel.add(getInstructions3Text());

    labelPanel.add(patientLabel);
    labelPanel.add(getPatientText());

    labelPanel.add(numberOfLabelsLabel);
    labelPanel.add(getNumberOfLabelsText());



    return labelPanel;
  }

  private JTextField getNameText() {

    if (nameText == null) {

      nameText = new JTextField();
      nameText.setDocument(new UppercaseDocument(50));
      nameText.setColumns(40);

      MedicineNameLookup.attachMedicineNameLookup(nameText, 0, 0, 240, 100);

      nameText.setInputVerifier(new InputVerifier() {
        public boolean verify(final JComponent input) {
          // Runs whenever focus tries to leave the name field and passes the trimmed name to the
          // presentation lookup; returning true means focus is never held here.
          variantLookup.setMedicineName(nameText.getText().trim());
          return true;
        }
      });
    }

    return nameText;
  }

  private JTextField getInstructions1Text() {

    if (instructions1Text == null) {

      instructions1Text = new JTextField();
      instructions1Text.setDocument(new UppercaseDocument(60));
      instructions1Text.setColumns(50);

      // Text is trimmed before it is stored, and any value, including empty, is accepted; the
      // second and third instruction fields and the patient field work the same way.
      instructions1Text.setInputVerifier(new InputVerifier() {
        public boolean verify(final JComponent input) {
          medicineLabelData.setInstructions1(instructions1Text.getText().trim());
          return true;
        }
      });
    }

    return instructions1Text;
  }

  private JTextField getInstructions2Text() {

    if (instructions2Text == null) {

      instructions2Text = new JTextField();
      instructions2Text.setDocument(new UppercaseDocument(60));
      instructions2Text.setColumns(50);

      instructions2Text.setInputVerifier(new InputVerifier() {
        public boolean verify(final JComponent input) {
          medicineLabelData.setInstructions2(instructions2Text.getText().trim());
          return true;
        }
      });
    }

    return instructions2Text;
  }

  private JTextField getInstructions3Text() {

    if (instructions3Text == null) {

      instructions3Text = new JTextField();
      instructions3Text.setDocument(new UppercaseDocument(60));
      instructions3Text.setColumns(50);

      instructions3Text.setInputVerifier(new InputVerifier() {
        public boolean verify(final JComponent input) {
          medicineLabelData.setInstructions3(instructions3Text.getText().trim());
          return true;
        }
      });
    }

    return instructions3Text;
  }

  private JTextField getPatientText() {

    if (patientText == null) {

      patientText = new JTextField();
      patientText.setDocument(new UppercaseDocument(60));
      patientText.setColumns(50);

      patientText.setInputVerifier(new InputVerifier() {
        public boolean verify(final JComponent input) {
          medicineLabelData.setPatientName(patientText.getText().trim());
          return true;
        }
      });
    }

    return patientText;
  }

  private JTextField getNumberOfLabelsText() {

    if (numberOfLabelsText == null) {

      numberOfLabelsText = new JTextField();
      numberOfLabelsText.setDocument(new UppercaseDocument(3));
      numberOfLabelsText.setColumns(3);

      numberOfLabelsText.setInputVerifier(new InputVerifier() {
        public boolean verify(final JComponent input) {
          try {
            // For example, " 12 " stores 12, while empty or non-numeric text makes parseInt throw,
            // so verify returns false, Swing keeps focus in the field and the earlier count stays
            // in medicineLabelData.
            medicineLabelData.setNoOfLabelsToPrint(Integer.parseInt(numberOfLabelsText.getText().trim()));
            return true;
          } catch (Exception e) {
            return false;
          }
        }
      });
    }

    return numberOfLabelsText;
  }

  private JTextField getVariantText() {
    if (variantText == null) {
      variantText = new JTextField();
      variantText.setDocument(new UppercaseDocument(50));
      variantText.setColumns(40);

      // The returned lookup is kept so that the name verifier and the Enter handler below can
      // reach it.
      variantLookup = MedicineLookup.attachAcuteMedicineLookup(variantText, 0, 0, 305, 100);

      variantText.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent event) {
          // Runs on Enter, and a null selection leaves the previously copied medicine name in
          // medicineLabelData.
          medicine = variantLookup.getSelectedMedicine();
          if (medicine != null) {
            medicineLabelData.setMedicineName(medicine.getFullName());
          }
        }
      });
    }
    return variantText;
  }

  private JTextField getBatchText() {
    if (batchText == null) {
      batchText = new JTextField();
      batchText.setDocument(new UppercaseDocument(20));
      batchText.setColumns(16);

      batchText.setInputVerifier(new InputVerifier() {
        public boolean verify(final JComponent input) {
          // Stored exactly as typed, without trimming, and always accepted.
          medicineLabelData.setBatchNumber(batchText.getText());
          return true;
        }
      });
    }

    return batchText;
  }
  
  private DateTextField getExpiry() {
    if (expiryText == null) {
      expiryText = new DateTextField();

      expiryText.setInputVerifier(new InputVerifier() {
        public boolean verify(final JComponent input) {
          // A date that cannot be parsed returns false here, which keeps focus in the expiry field
          // after the error message.
          return validateExpiryDate();
        }
      });
    }

    return expiryText;
  }

  /**
   * Parses only non-blank text, so a blank field passes and leaves any date stored earlier in
   * place; a ParseException from Utils.stringToDate shows a message and returns false.
   */
  private boolean validateExpiryDate() {
    try {
      if (expiryText.getText().trim().length() > 0) {
        medicineLabelData.setExpiryDate(Utils.stringToDate(expiryText.getText()));
      }
    } catch (ParseException e) {
      GaldaFen.showValidationError("Please Enter a valid Date");
      return false;
    }

    return true;
  }

  /**
   * This reparses the expiry field in case it never lost focus, and prints nothing when the date
   * is invalid. It returns false in that case, and true otherwise.
   */
  public boolean commitChanges() {

    if (!validateExpiryDate()) {
      return false;
    }
    // The other fields contribute only what their verifiers or the Enter handler copied earlier.
    LabelPrinter.printLabels(medicineLabelData);

    return true;
  }

  public void activate() {
    // Focus goes to the medicine name, the first field on the form.
    nameText.requestFocus();
  }

}
