package za.co.galdafen.account.ui;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

import za.co.galdafen.account.Account;
import za.co.galdafen.billing.Bill;
import za.co.galdafen.billing.ui.BillHistoryStep;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.Task;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.ObjectSelectionEvent;
import za.co.galdafen.ui.ObjectSelectionListener;
import za.co.galdafen.utils.validation.ValidationException;

public class ViewAccountHistoryStep extends AccountUIStep {
  private ViewBillsPanel ui;

  private final class ToggleReversedBillAction extends AbstractAction {
    public ToggleReversedBillAction() {
      putValue("toggle", true);

      putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_H, InputEvent.CTRL_DOWN_MASK));
      putValue(Action.SMALL_ICON, Application.getInstance().getTinyIcon("showhide.png"));
      updateState();
    }

    /**
     * This is an event which will happen when the state of the toggle button
     * changes
     * 
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent e) {
      // Flips the flag before refreshing, so the list shows the new choice.
      ui.refresh(hideReversedBills = !hideReversedBills);
      updateState();
    }

    /**
     * Updates the state of the toggle button. Needs to be done every time the
     * button is selected, or the reversed selection on the ui is modified.
     */
    private void updateState() {
      putValue(Action.SELECTED_KEY, hideReversedBills);
      if (hideReversedBills) {
        putValue(Action.SHORT_DESCRIPTION, "<html><b>Show</b> Reversed Bills</html>");
      }
      else {
        putValue(Action.SHORT_DESCRIPTION, "<html><b>Hide</b> Reversed Bills</html>");
      }
    }
  }

  /** The default setting which determines if reversed bills are hidden or not */
  private boolean hideReversedBills = true;

  /** The bill chosen to view */
  private Bill bill;

  private ToggleReversedBillAction toggle;

  public ViewAccountHistoryStep(Task task, UIStep parentStep, Account account) {
    super("View Account History", task, parentStep, account);
    addTool(toggle = new ToggleReversedBillAction());
  }

  public JComponent getUI() {
    if (ui == null) {
      ui = new ViewBillsPanel(getAccount());
      ui.addObjectSelectionListener(new ObjectSelectionListener() {
        public void objectSelected(ObjectSelectionEvent evt) {
          if (evt.getSelection() instanceof Bill) {
            bill = (Bill) evt.getSelection();
            billChosen();
          }
        }
      });
    }
    return ui;
  }

  /**
   * Called when the user has chosen a bill to view the account history of. The
   * user is then switched to the bill history step for that bill.
   */
  private void billChosen() {
    try {
      if (bill != null) {
        // The cache is cleared and the bill reloaded by number, so the history step gets current
        // data rather than the copy held by the list.
        Bill.clearCache();
        bill = Bill.getBill(bill.getBillNumber());
      }
      GaldaFen.getMainFrame().setUiStep(BillHistoryStep.createBillHistoryStep(bill, task, this));
    }
    catch (Exception e) {
      GaldaFen.showFatalException("Failed to load Bill History", e);
    }
  }

  public boolean accept() throws ValidationException {
    // No accept on this since we "choose" a bill
    return false;
  }

  @Override
  public void activate() {
    // Set the current bill if any
    ui.activate(bill);

    // Ensure we don't hide reversed bills chosen...
    if (bill != null) {
      if (bill.isReversed())
        hideReversedBills = false;
      ui.refresh(hideReversedBills);
    }
    // Now update the state of the button
    toggle.updateState();
  }

  /** Returns the quick keys of the bills panel */
  public Action[] getQuickKeys() {
    return ui.getQuickKeys();
  }
}
