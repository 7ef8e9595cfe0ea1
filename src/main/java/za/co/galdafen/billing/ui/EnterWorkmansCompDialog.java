/*
 * Lets the user enter a workman's compensation claim for a patient through a WorkmansCompPanel and
 * saves it. Ok first asks the panel to commit and validate its entries, then takes the claim the
 * panel built and writes the claim's employer and the claim in one transaction; Cancel just
 * closes. After Ok the dialog closes whether or not the save succeeded. getWorkmansComp then
 * returns the panel's claim, or the constructor's claim if Ok never got that far.
 */
package za.co.galdafen.billing.ui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.sql.SQLException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

import za.co.galdafen.billing.Bill;
import za.co.galdafen.billing.WorkmansCompAClaim;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.oaf.layout.ButtonAreaLayout;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.galdafen.utils.validation.ValidationException;

public class EnterWorkmansCompDialog extends JDialog {
  WorkmansCompPanel panel;
  private JPanel buttonPanel;
  private Patient patient;
  private Bill bill;
  private WorkmansCompAClaim wcaClaim;

  public EnterWorkmansCompDialog(Patient p, WorkmansCompAClaim wcaC) {
    super(GaldaFen.getMainFrame(), true);
    patient = p;
    wcaClaim = wcaC;
    setTitle("Enter Workmans Comp");
    initialize();
    setLocationRelativeTo(this.getParent());
  }
  
  private void initialize() {
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    setResizable(false);
    setTitle("LabelDetails");
    setModal(true);

    JPanel contentPanel = new JPanel();
    contentPanel.setLayout(new BorderLayout(2, 2));
    contentPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
    setContentPane(contentPanel);
    
    // The panel is built from the patient alone; the claim passed to the constructor is not given
    // to it and is kept only as the initial getWorkmansComp result.
    panel = new WorkmansCompPanel(patient, null);
    contentPanel.add(panel, BorderLayout.CENTER);
    contentPanel.add(getButtonPanel(), BorderLayout.SOUTH);
    pack();
  }
  
  private JPanel getButtonPanel() {
    if (buttonPanel == null) {
      buttonPanel = new JPanel();
      buttonPanel.setLayout(new ButtonAreaLayout());
      buttonPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
      JButton okButton = new JButton("Ok");
      okButton.setMnemonic('o');
      okButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          okButtonActionPerformed(e);
        }
      });
      buttonPanel.add(okButton);
      JButton cancelButton = new JButton("Cancel");
      cancelButton.setMnemonic('c');
      cancelButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          dispose();
        }
      });
      buttonPanel.add(cancelButton);
    }
    return buttonPanel;
  }

  private void okButtonActionPerformed(ActionEvent evt) {
    // Validate the contents of the WorkmansCompPanel and return 
    // if there is a problem.
    if (! panel.commitChanges())
      return;
    wcaClaim = panel.getWorkmansCompAClaim();
    Connection con = null;
    try {
      con = CacheManager.createConnection();
      con.setAutoCommit(false);
      // The employer is written before the claim on the same connection, so a failure in either
      // one rolls both back together.
      wcaClaim.getEmployer().write(con);
      wcaClaim.write(con);
      con.commit();
    } catch (ValidationException ve) {
      GaldaFen.showValidationError(ve.getMessage());
      if (con != null)
        try {
          con.rollback();
        } catch (SQLException e) {
          LogUtils.logException(e);
        }
    } catch (Exception e) {
      GaldaFen.showException(e);
      if (con != null)
        try {
          con.rollback();
        } catch (SQLException ex) {
          LogUtils.logException(ex);
        }
    } finally {
      if (con != null)
        try {
          con.close();
        } catch (SQLException e) {
          LogUtils.logException(e);
        }
        con = null;
    }
    // Reached after success and after either failure, once the connection is closed.
    dispose();
  }
  
  /**
   * @return Returns the workman's compensation claim.
   */
  public WorkmansCompAClaim getWorkmansComp() {
    return wcaClaim;
  }
}
