/*
 * Wizard step that lists unprocessed claim responses and, when one is picked, either marks it
 * processed or sends it on to allocation. First it checks that the response has a claim, an
 * account and a bill. A reversed bill, or a bill with medical aid payments, ends processing in its
 * own database transaction. Otherwise the response status and version decide whether
 * ClaimAutoAllocate allocates it and returns to the parent step, or the user goes to the manual
 * AllocateNotificationStep.
 */
package za.co.galdafen.claims.ui;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import javax.swing.JComponent;

import za.co.galdafen.billing.Bill;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.claims.ClaimResponseDetails;
import za.co.galdafen.claims.MedicalAidClaim;
import za.co.galdafen.data.LiabilityAdjuster;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.SimpleTask;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.ui.AbstractUIStep;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.ObjectSelectionEvent;
import za.co.galdafen.ui.ObjectSelectionListener;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.galdafen.utils.validation.ValidationException;

public class UnprocessedClaimResponsesStep extends AbstractUIStep {
  private UnprocessedClaimResponsePanel ui;

  public UnprocessedClaimResponsesStep(String title, UIStep parentStep) {
    super("Claim Responses", title, parentStep, parentStep);
  }

  public JComponent getUI() {
    if (this.ui == null) {
      this.ui = new UnprocessedClaimResponsePanel();
      this.ui.addObjectSelectionListener(new ObjectSelectionListener() {
            public void objectSelected(ObjectSelectionEvent evt) {
              if (evt.getSelection() instanceof ClaimResponseDetails) {
                UnprocessedClaimResponsesStep.this.claimResponseChosen((ClaimResponseDetails)evt.getSelection());
              }
            }
          });
    }

    // Refreshed on every call, so the list reloads each time the UI is requested.
    this.ui.refresh();
    return this.ui;
  }

  public boolean accept() throws ValidationException, IOException {
    // Returns false whatever the state. All processing starts from claimResponseChosen.
    return false;
  }

  private void claimResponseChosen(ClaimResponseDetails resp) {
    if (resp == null) {
      Application.showError("Claim Response Details are empty");
      return;
    }
    if (resp.getClaim() == null) {
      Application.showError("No Claim found for this Claim Response");
      return;
    }
    if (resp.getClaim().getAccount() == null) {
      Application.showError("No Account found for this Claim Response");
      return;
    }
    Bill bill = resp.getClaim().getBill();
    if (bill == null) {
      Application.showError("No Bill found for this Claim Response");
      return;
    }
    // A reversed bill is not allocated. After the error, the response is only marked processed,
    // and that is committed on a new connection with auto-commit turned off.
    if (bill.isReversed()) {
      Application.showError("The bill has been reversed and cannot be updated");
      Connection conn = null;
      try {
        conn = CacheManager.createConnection();

        conn.setAutoCommit(false);

        if (resp != null) {
          resp.updateProcessed(conn);
        }
        this.ui.refresh();

        conn.commit();
        // The return inside try still runs the finally block, which closes the connection.
        return;
      } catch (Exception e) {
        if (conn != null) {
          try {
            conn.rollback();
          } catch (SQLException e1) {
            LogUtils.logException(e1);
          }
        }
        Application.showException(e);
        return;
      }
      finally {
        if (conn != null) {
          try {
            conn.close();
            conn = null;
          } catch (SQLException e) {
            LogUtils.logException(e);
          }
        }
      }
    }

    boolean autoAllocate = true;
    boolean doAutoAllocation = false;
    MedicalAidClaim claim = (MedicalAidClaim)resp.getClaim();
    List allocatableItems = null;

    // Only confirmed and rejected responses collect claimable items. For any other status
    // autoAllocate stays true and doAutoAllocation false, so unless payments exist the method ends
    // without navigating.
    switch (resp.getStatus()) {
      case ClaimResponseDetails.STATUS_CONFIRMED:
      case ClaimResponseDetails.STATUS_REJECTED:
        allocatableItems = claim.getBill().getClaimableItems();

        // For responses with a version above 11, ClaimAutoAllocate decides. Older ones are never
        // auto-allocated; they go to manual allocation only when the bill's total contribution
        // differs from the total benefit, and that is an exact double comparison.
        if (resp.getVersion() > 11) {
          doAutoAllocation = true;

          autoAllocate = ClaimAutoAllocate.canAutoAllocate(resp, allocatableItems);
        } else {
          doAutoAllocation = false;

          if (bill.getTotalMedAidContribution() != resp.getTotalBenefit()) {
            autoAllocate = false;
          }
        }
        break;
    }

    // Payments are found either through LiabilityAdjuster on the shared cache connection or by a
    // payment total whose size exceeds 0.001, which allows for floating-point leftovers.
    if ((new LiabilityAdjuster()).medicalAidPaymentsExist(CacheManager.getConnection(), bill) || Math.abs(bill.getMedicalAidPaymentTotal()) > 0.001D) {

      Application.showError("Payments have already been allocated to this bill.", "Invalid Claim status");

      Connection conn = null;
      try {
        conn = CacheManager.createConnection();

        conn.setAutoCommit(false);

        // The claim update and the processed flag are committed together, or both are rolled back
        // on any exception.
        if (claim != null) {
          claim.updateFromResponseDetails(conn, resp);
        }

        if (resp != null) {
          resp.updateProcessed(conn);
        }
        this.ui.refresh();

        conn.commit();
      } catch (Exception e) {
        if (conn != null) {
          try {
            conn.rollback();
          } catch (SQLException e1) {
            LogUtils.logException(e1);
          }
        }
        Application.showException(e);
        return;
      }
      finally {
        if (conn != null) {
          try {
            conn.close();
            conn = null;
          } catch (SQLException e) {
            LogUtils.logException(e);
          }
        }
      }
      return;
    }

    if (autoAllocate) {
      if (doAutoAllocation) {
        ClaimAutoAllocate.autoAllocate(claim, allocatableItems, resp);

        GaldaFen.getMainFrame().setUiStep(getParentStep());
      }


    }
    else {


      // Reached when automatic allocation is ruled out. A manual allocation step opens and
      // receives this step and the response.
      GaldaFen.getMainFrame().setUiStep(new AllocateNotificationStep(new SimpleTask("Allocate"), "Allocate Response", this, resp, null));
    }
  }
}
