/*
 * Wait-dialog job that submits one medical aid claim and keeps the claim response for the caller.
 * run clears success, submits with the practice's waitForResponses setting, then stores the
 * response details. Callers read success() and getResponseDetails() afterwards.
 */
package za.co.galdafen.claims.ui;

import java.awt.FlowLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

import za.co.galdafen.claims.ClaimResponseDetails;
import za.co.galdafen.claims.MedicalAidClaim;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.ui.LogoLabel;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.WaitDialog;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.galdafen.utils.validation.ValidationException;

class SubmitWorker extends WaitDialog.Worker {
  private JPanel component;
  private boolean success = false;
  /**
   * Volatile, so values written by run are visible to another thread that reads them afterwards.
   */
  private volatile MedicalAidClaim claim;
  private volatile ClaimResponseDetails responseDetails;

  public SubmitWorker(MedicalAidClaim claim) {
    this.claim = claim;
  }

  public String getDescription() {
    return "Submitting Claim";
  }

  public JComponent getComponent() {
    // Built on the first call and reused on later calls.
    if (this.component == null) {
      this.component = new JPanel();
      this.component.setLayout(new FlowLayout(FlowLayout.CENTER));
      this.component.add(new LogoLabel("pc.gif"));
      this.component.add(new LogoLabel("uploadarrow.gif"));
      this.component.add(new LogoLabel("world.gif"));
    }
    return this.component;
  }

  public void run() {
    this.success = false;
    if (this.claim == null) {
      return;
    }
    try {
      this.claim.submit(Practice.getInstance().waitForResponses());
      this.responseDetails = this.claim.getResponseDetails();

      this.success = true;
    } catch (ValidationException e) {
      GaldaFen.showValidationError(e.getMessage());
    } catch (Exception e) {
      LogUtils.logException(e);
    }
  }

  public boolean isInteruptable() {
    return false;
  }

  public final boolean success() {
    return this.success;
  }

  public final ClaimResponseDetails getResponseDetails() {
    return this.responseDetails;
  }
}
