/*
 * Lets the user pick a destination account and how much of a credit's unallocated amount to
 * transfer. The account chooser starts on the account of the credit's linked transaction when that
 * account is not a system account. Its account property changes are copied into the field that
 * getDestinationAccount returns. The amount field starts at the full unallocated amount. Enter
 * recomputes the Available and Remaining labels, and Space while the field has focus resets the
 * amount to the full credit. Callers run commitChanges before reading the account and amount.
 */
package za.co.galdafen.account.ui;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import za.co.galdafen.account.Account;
import za.co.galdafen.data.Transaction;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.components.TitleBar;
import za.co.galdafen.oaf.components.ValueLabel;
import za.co.galdafen.oaf.components.text.DecimalDocument;
import za.co.galdafen.oaf.layout.VerticalLayout;
import za.co.galdafen.utils.Utils;

/**
 * A panel which facilitates selection of a destination account and the
 * amount to transfer from a suspense account credit.
 */
public class TransferCreditPanel extends JPanel {

  /** The credit to transfer */
  Transaction credit;

  JPanel mainPanel;

  /**
   * Built lazily by getAllocationsPanel and reused after that.
   */
  JPanel allocationPanel;

  ValueLabel availableLabel, remainingLabel;

  JTextField amountText;

  /**
   * The destination account. It is null until one is chosen, and it is kept in step with the
   * chooser by the property listener.
   */
  Account account;

  AccountChooserPanel accountChooserPanel;

  public TransferCreditPanel(Transaction credit) {
    this.credit = credit;
    // Everything is built from the constructor, so credit must be non-null here: the chooser and
    // the amount field both read it.
    init();
  }

  private void init() {
    setLayout(new VerticalLayout(false));
    add(getAccountChooserPanel());
    add(new TitleBar("Allocation Amount"));
    add(getAllocationsPanel());

    // The labels start at "0.0", so this first refresh fills them with real values.
    refresh();
  }

  private AccountChooserPanel getAccountChooserPanel() {
    if (accountChooserPanel == null) {
      accountChooserPanel = new AccountChooserPanel();
      if (credit.getLinkId() != null) {
        Account a = credit.getLinkedTransaction().getAccount();
        // A system account is not preselected, and the chooser is then given the field's current
        // value, which is null during construction.
        if (a != null && !a.isSystemAccount())
          setAccount(a);

        // The listener is only registered below, so the field is set directly rather than through
        // a property event.
        accountChooserPanel.setAccount(account);
      }
      accountChooserPanel.addPropertyChangeListener("account", new PropertyChangeListener() {

        public void propertyChange(PropertyChangeEvent event) {
          setAccount((Account) event.getNewValue());

        }

      });
    }

    return accountChooserPanel;
  }

  private JPanel getAllocationsPanel() {
    if (allocationPanel == null) {
      allocationPanel = new JPanel();
      allocationPanel.setLayout(new GridBagLayout());

      GridBagConstraints glc = new GridBagConstraints();
      glc.insets.left = 4;
      glc.anchor = GridBagConstraints.SOUTHWEST;
      glc.fill = GridBagConstraints.BOTH;
      glc.gridy = 0;

      glc.gridwidth = 1;
      // Row 0 holds two blank cells so the Available and Remaining headings sit above their value
      // labels in row 1.
      allocationPanel.add(new JLabel(""), glc);
      glc.gridwidth = 1;
      allocationPanel.add(new JLabel(""), glc);
      glc.gridwidth = 1;
      allocationPanel.add(new JLabel("Available"), glc);
      glc.gridwidth = 1;
      allocationPanel.add(new JLabel("Remaining"), glc);

      glc.gridy++;
      glc.gridwidth = 1;
      allocationPanel.add(new JLabel("Amount to transfer"), glc);
      glc.gridwidth = 1;
      allocationPanel.add(getAmountText(), glc);
      glc.gridwidth = 1;
      allocationPanel.add(getAvailableLabel(), glc);
      glc.gridwidth = 1;
      allocationPanel.add(getRemainingLabel(), glc);
    }
    return allocationPanel;
  }

  private JTextField getAmountText() {
    if (amountText == null) {
      amountText = new JTextField(20);
      amountText.setDocument(new DecimalDocument(credit.getUnallocatedAmount(), 0.0, 10));
      amountText.setColumns(20);
      amountText.setText(Utils.doubleToDecimalString(credit.getUnallocatedAmount()));
      // A named action, bound to the Space key further down.
      amountText.getActionMap().put("allocate-all", new AbstractAction() {
        public void actionPerformed(ActionEvent e) {
          allocateAll();
        }
      });
      // A JTextField fires its action listeners on Enter, so the labels update only then and not
      // on each keystroke.
      amountText.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          refresh();
        }
      });
      // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes Space fire while the amount field has focus.
      amountText.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
          KeyStroke.getKeyStroke("SPACE"), "allocate-all");
    }
    return amountText;
  }

  private ValueLabel getAvailableLabel() {
    if (availableLabel == null) {
      availableLabel = new ValueLabel("0.0");
      availableLabel.setColumns(20);
      availableLabel.setBackground(Color.BLUE);
    }
    return availableLabel;
  }

  private ValueLabel getRemainingLabel() {
    if (remainingLabel == null) {
      remainingLabel = new ValueLabel("0.0");
      remainingLabel.setColumns(20);
      remainingLabel.setBackground(Color.BLUE);
    }
    return remainingLabel;
  }

  private void setAccount(Account selection) {
    account = selection;
  }

  public Account getDestinationAccount() {
    return account;
  }

  public Transaction getCreditToTransfer() {
    return credit;
  }

  /** Sets the amount to transfer to the full unallocated credit amount */
  private void allocateAll() {
    getAmountText().setText(Utils.doubleToDecimalString(credit.getUnallocatedAmount()));
    refresh();
  }

  /** Refreshes the available and remaining labels */
  private void refresh() {
    // Blank text counts as zero. For example, with 500 unallocated and 120 entered, Remaining
    // shows 380.
    String amount = getAmountText().getText().trim();
    if (amount.length() == 0)
      amount = "0";

    double amountAsDouble = Double.valueOf(amount);
    double remaining = credit.getUnallocatedAmount() - amountAsDouble;

    getRemainingLabel().setText(Utils.doubleToDecimalString(remaining));
    // Available always shows the credit's full unallocated amount, whatever has been entered.
    getAvailableLabel().setText(Utils.doubleToDecimalString(credit.getUnallocatedAmount()));
  }

  /** Returns the allocation amount */
  public double getAllocationAmount() {
    // Uses the same blank-as-zero rule as refresh.
    String enteredAmount = getAmountText().getText().trim();
    if (enteredAmount.length() == 0)
      enteredAmount = "0";

    return Double.valueOf(enteredAmount);
  }

  /** Validates that an account is selected and a non-zero amount is entered */
  public boolean commitChanges() {
    // Checks the chooser's own account rather than the account field.
    if (getAccountChooserPanel().getAccount() == null) {
      Application.showError("No Account Selected");
      return false;
    }

    // Only an exact zero is rejected here.
    if (getAllocationAmount() == 0) {
      Application.showError("Cannot Transfer a ZERO amount");
      return false;
    }

    return true;
  }

}
