/*
 * Shows a modal form for one employer's name, registration and VAT numbers, phone, cell, fax,
 * email and address, and saves it to the database in its own transaction. The constructor keeps
 * the caller's Employer as the result and edits the object returned by copy(). Leaving the name
 * field looks that name up and swaps in the stored employer, or a fresh one holding only the name,
 * then refills every field and revalidates. Ok validates, writes the edited employer inside a
 * commit-or-rollback block, marks the dialog not cancelled and closes. The caller then reads
 * getEmployer and isCancelled.
 */
package za.co.galdafen.billing.ui;

import com.jgoodies.validation.ValidationResult;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.sql.Connection;
import java.sql.SQLException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import za.co.galdafen.billing.Employer;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.common.Address;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.components.DefaultValidatingDialog;
import za.co.galdafen.oaf.components.TelTextField;
import za.co.galdafen.oaf.components.TitleSeparator;
import za.co.galdafen.oaf.components.text.MixedCaseRegexDocument;
import za.co.galdafen.oaf.components.text.NumberDocument;
import za.co.galdafen.oaf.components.text.UppercaseDocument;
import za.co.galdafen.oaf.layout.ButtonAreaLayout;
import za.co.galdafen.oaf.layout.ColumnLayout;
import za.co.galdafen.ui.AddressEntryPanel;
import za.co.galdafen.ui.FieldLabel;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.Strings;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.galdafen.utils.validation.EntityValidationSupport;

public class EmployerDetailsDialog extends DefaultValidatingDialog {
  private JPanel mainPanel = null;
  /**
   * The model the fields are read from and written to; setEmployer replaces it on every focus loss
   * of the name field, so references taken earlier go stale.
   */
  private Employer employer;
  private AddressEntryPanel employerAddressPanel;
  /**
   * A single Address reused by updateFieldsFromModel to pass the employer's address lines, city
   * and post code to the address panel.
   */
  private Address address = new Address();
  private JTextField employerText;
  private JTextField employerRegNoText;
  private JTextField employerVatNumberText;
  private JTextField employerPhoneText;
  private JTextField employerCellText;
  private JTextField employerFaxText;
  private JTextField employerEmailText;
  /**
   * Result for the caller: the Employer passed to the constructor until a save succeeds, then the
   * saved object.
   */
  private Employer newDetails;
  /**
   * Starts true and becomes false only after a commit, so Cancel, the window close box and a
   * failed save all leave it true.
   */
  private boolean isCancelled = true;

  public EmployerDetailsDialog(Employer employer, boolean copy) {
    super(GaldaFen.getMainFrame(), true);
    this.employer = employer.copy();
    this.newDetails = employer;
    setTitle("Add or Update Employer Details");
    // initialize creates every field through its lazy getter, so it must run before refresh and
    // before any call to updateFieldsFromModel, which uses the fields without null checks.
    initialize();
    refresh();
    this.setLocationRelativeTo(getParent());
  }
  
  private void initialize() {
    this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    this.setResizable(false);
    // Runs after the constructor's setTitle, so this is the title the dialog shows.
    this.setTitle("Employer Maintenance");
    this.setModal(true);

    JPanel contentPanel = new JPanel();
    contentPanel.setLayout(new BorderLayout(2, 2));
    contentPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
    this.setContentPane(contentPanel);
    contentPanel.add(getMainPanel(), BorderLayout.CENTER);
    contentPanel.add(getButtonsPanel(), BorderLayout.SOUTH);
    pack();
  }

  private JPanel getMainPanel() {
    if (mainPanel == null) {
      mainPanel = new JPanel();
      mainPanel.setLayout(new ColumnLayout(1, 0, 10));
      JPanel mainPanel1 = new JPanel();
      mainPanel1.setLayout(new ColumnLayout(2, 3, 3));
      mainPanel1.add(new FieldLabel(Strings.getString("EmployerName")));
      mainPanel1.add(getEmployerText());
      mainPanel.add(mainPanel1);
      JPanel mainPanel2 = new JPanel();
      mainPanel2.setLayout(new ColumnLayout(2, 3, 3));
      mainPanel.add(mainPanel2);
      
      // The two separators are added to mainPanel2 ahead of detailsPanel and addressPanel, the
      // panels they head; changing this order moves them within the layout.
      TitleSeparator employerDetails = new TitleSeparator(Strings.getString("EmployerDetails"));
      employerDetails.setPreferredSize(new Dimension(430, 20));
      mainPanel2.add(employerDetails);
      TitleSeparator employerAddress = new TitleSeparator(Strings.getString("EmployerAddress"));
      employerAddress.setPreferredSize(new Dimension(240, 20));
      mainPanel2.add(employerAddress);
      
      JPanel detailsPanel = new JPanel();
      detailsPanel.setLayout(new ColumnLayout(2, 3, 1));
      mainPanel2.add(detailsPanel);
      JPanel addressPanel = new JPanel();
      addressPanel.setLayout(new ColumnLayout(2, 3, 2));
      mainPanel2.add(addressPanel);
      
      detailsPanel.add(new FieldLabel(Strings.getString("EmployerRegistration")));
      detailsPanel.add(getCompanyRegNoText());
      detailsPanel.add(new FieldLabel(Strings.getString("EmployerVat")));
      detailsPanel.add(getVatNumberText());
      detailsPanel.add(new JLabel(Strings.getString("EmployerPhone")));
      detailsPanel.add(getEmployerPhoneText());
      detailsPanel.add(new JLabel(Strings.getString("EmployerCell")));
      detailsPanel.add(getEmployerCellText());
      detailsPanel.add(new JLabel(Strings.getString("EmployerFax")));
      detailsPanel.add(getEmployerFaxText());
      detailsPanel.add(new JLabel(Strings.getString("EmployerEmail")));
      detailsPanel.add(getEmployerEmailText());
      // The address panel is built here, and this is what makes employerAddressPanel non-null for
      // updateFieldsFromModel and updateModelFromFields.
      addressPanel.add(getEmployerAddressPanel());
      addressPanel.repaint();
    }
    return mainPanel;
  }

  private JPanel getButtonsPanel() {
    JPanel buttonsPanel = new JPanel();
    buttonsPanel.setLayout(new ButtonAreaLayout());
    buttonsPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
    JButton okButton = new JButton("Ok");
    okButton.setMnemonic('o');
    // Lets any input verifier on the field being left run before the click is delivered.
    okButton.setVerifyInputWhenFocusTarget(true);
    okButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent event) {
        // Errors stop the save outright; warnings alone stop it unless the user answers Yes to the
        // confirmation.
        ValidationResult vr = validateModel();
        if (vr.hasErrors() || vr.hasWarnings()) {
          Application.showValidationMessages(vr);
          if (vr.hasErrors()) return;
          if (Application.showConfirmation("Accept these warnings  ?", "Warnings") != JOptionPane.YES_OPTION)
            return;
        }
        Connection con = null;
        try {
          con = CacheManager.createConnection();
          // With auto-commit off, the write takes effect only through the commit below and can be
          // rolled back if it throws.
          con.setAutoCommit(false);
          employer.write(con);
          con.commit();
          // Set only after the commit, so a failed write leaves the dialog marked cancelled.
          isCancelled = false;
        } catch(Exception ex) {
          // con is null when createConnection itself failed, so there is nothing to roll back; a
          // rollback failure is only logged and the original error is still shown.
          if (con != null)
            try {
              con.rollback();
            } catch (SQLException e1) {
              LogUtils.logException(e1);
            }
          Application.showException(ex);
          // Returning keeps the dialog open with the user's entries so they can correct them and
          // retry; the finally block still closes the connection.
          return;
        }
        finally {
          if (con != null)
            try {
              con.close();
            } catch (SQLException e) {
              LogUtils.logException(e);
            }
        }
        // Only reached when the write succeeded, so the caller receives the saved copy.
        newDetails = employer;
        dispose();
      }
    });
    buttonsPanel.add(okButton);
    JButton cancelButton = new JButton("Cancel");
    cancelButton.setMnemonic('c');
    cancelButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Leaves newDetails as the caller's original object and isCancelled true.
        dispose();
      }
    });
    buttonsPanel.add(cancelButton);
    return buttonsPanel;
  }
  
  private JTextField getEmployerText() {
    if (employerText == null) {
      employerText = new JTextField();
      employerText.setDocument(new UppercaseDocument(50));
      employerText.setColumns(40);
      // Per EmployerNameLookup, this gives a popup 300 by 100 pixels at zero offset; a width of 0
      // would fall back to the field's preferred width.
      EmployerNameLookup.attachEmployerNameLookup(employerText, 0, 0, 300, 100);
      employerText.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent e) {
              super.focusLost(e);
              // The lookup uses the trimmed text. A match replaces the model with the stored
              // record; otherwise a new Employer holding only the name replaces it. Because
              // setEmployer refills every field, any registration number, phone or address typed
              // earlier is overwritten by whatever the new object holds.
              Employer e1 = 
                Employer.getEmployer(employerText.getText() == null ? null : employerText.getText().trim());
              if (e1 != null)
                setEmployer(e1);
              else {
                Employer employer = new Employer();
                employer.setEmployerName(employerText.getText() == null ? null : employerText.getText().trim());
                setEmployer(employer);
              }
            }
          });
      initializeValidatingComponent(employerText, "employer.name", false);
    }
    return employerText;
  }

  /**
   * Swaps the model, pushes its values into all fields, then revalidates; the returned
   * ValidationResult is not used here.
   */
  private void setEmployer(Employer e) {
    this.employer = e;
    updateFieldsFromModel();
    validateModel();
  }

  private JTextField getCompanyRegNoText() {
    if (employerRegNoText == null) {
      employerRegNoText = new JTextField(15);
      employerRegNoText.setDocument(new UppercaseDocument(20));
      initializeValidatingComponent(employerRegNoText, "employer.regNo", false);
    }
    return employerRegNoText;
  }

  private JTextField getVatNumberText() {
    if (employerVatNumberText == null) {
      employerVatNumberText = new JTextField(15);
      employerVatNumberText.setDocument(new UppercaseDocument(20));
      initializeValidatingComponent(employerVatNumberText, "employer.vatNo", false);
    }
    return employerVatNumberText;
  }

  private AddressEntryPanel getEmployerAddressPanel() {
    if (employerAddressPanel == null) {
      employerAddressPanel = new AddressEntryPanel();
      employerAddressPanel.setAddressRequired(false);
      // Each address edit copies every field, not just the address, into the current employer.
      employerAddressPanel.addPropertyChangeListener("addressChange", new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent e) {
          updateModelFromFields();
        }
      });
    }
    return employerAddressPanel;
  }

  private JTextField getEmployerPhoneText() {
    if (employerPhoneText == null) {
      employerPhoneText = new TelTextField();
      employerPhoneText.setColumns(14);
      initializeValidatingComponent(employerPhoneText, "employer.phoneNo", false);
    }
    return employerPhoneText;
  }

  private JTextField getEmployerCellText() {
    if (employerCellText == null) {
      employerCellText = new JTextField();
      employerCellText.setDocument(new NumberDocument(10));
      employerCellText.setColumns(14);
      initializeValidatingComponent(employerCellText, "employer.cellNo", false);
    }
    return employerCellText;
  }

  private JTextField getEmployerFaxText() {
    if (employerFaxText == null) {
      employerFaxText = new TelTextField();
      employerFaxText.setColumns(14);
      initializeValidatingComponent(employerFaxText, "employer.faxNo", false);
    }
    return employerFaxText;
  }

  private JTextField getEmployerEmailText() {
    if (employerEmailText == null) {
      employerEmailText = new JTextField();
      employerEmailText.setDocument(new MixedCaseRegexDocument(50, "\\\\"));
      employerEmailText.setColumns(40);
      initializeValidatingComponent(employerEmailText, "employer.email", false);
      employerEmailText.putClientProperty("infotext", "NameInfoText");
    }
    return employerEmailText;
  }

  /**
   * Needs every field and the address panel to already exist; it does nothing when employer is
   * null.
   */
  protected void updateFieldsFromModel() {
    if (employer != null) {
      employerText.setText(employer.getEmployerName());
      address.setLine1(employer.getAddr1());
      address.setLine2(employer.getAddr2());
      address.setCity(employer.getCity());
      address.setPostCode(employer.getPostCode());
      employerAddressPanel.setAddress(address);
      employerRegNoText.setText(employer.getRegNo());
      employerVatNumberText.setText(employer.getVatNo());
      employerEmailText.setText(employer.getEmail());
      employerPhoneText.setText(employer.getPhone());
      employerCellText.setText(employer.getCell());
      employerFaxText.setText(employer.getFax());
    }
  }

  /**
   * Copies trimmed text from each field, plus the address panel's lines, city and post code, into
   * employer, so employer must be non-null. The address read from the panel is set back on it at
   * the end.
   */
  public void updateModelFromFields() {
    employer.setEmployerName(employerText.getText() == null ? null : employerText.getText().trim());
    employer.setRegNo(employerRegNoText.getText() == null ? null : employerRegNoText.getText().trim());
    employer.setPhone(employerPhoneText.getText() == null ? null : employerPhoneText.getText().trim());
    employer.setCell(employerCellText.getText() == null ? null : employerCellText.getText().trim());
    employer.setFax(employerFaxText.getText() == null ? null : employerFaxText.getText().trim());
    employer.setEmail(employerEmailText.getText() == null ? null : employerEmailText.getText().trim());
    employer.setVatNo(employerVatNumberText.getText() == null ? null : employerVatNumberText.getText().trim());
    Address a = employerAddressPanel.getAddress();
    employer.setAddr1(a.getLine1());
    employer.setAddr2(a.getLine2());
    employer.setCity(a.getCity());
    employer.setPostCode(a.getPostCode());
    employerAddressPanel.setAddress(a);
  }

  /**
   * Merges the address panel's own checks with employer.validate() into one result; the null
   * guards let it run before either exists, and then it returns only what the other contributes.
   */
  public ValidationResult validateModel() {
    EntityValidationSupport vs = 
      new EntityValidationSupport(this, "employerDetails");
    if (employerAddressPanel != null)
      vs.addAll(employerAddressPanel.validateModel());
    if (employer != null)
      vs.addAll(employer.validate());
    return vs.getResult();
  }

  public Employer getEmployer() {
    return newDetails;
  }

  public boolean isCancelled() {
    return isCancelled;
  }
}
