/*
 * Builds the Swing form for entering one debit note against a bill. The top holds account header
 * and balance panels, then a grid of date, debit type, description and amount fields, then a notes
 * editor in a scroll pane. The constructor creates the components through lazy getters and then
 * copies the bill's date, description and price into the fields. Each field's input verifier or
 * focus listener checks its value and, when it passes, writes it back into the bill or its debit
 * note item. The owning step calls commitChanges to re-run every check in order before saving,
 * then reads getNotes and getTranSubType.
 */
package za.co.galdafen.billing.ui;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.BorderFactory;
import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.border.CompoundBorder;

import za.co.galdafen.account.ui.AccountBalancePanel;
import za.co.galdafen.account.ui.AccountHeaderForm;
import za.co.galdafen.billing.Bill;
import za.co.galdafen.billing.DebitNoteBillItem;
import za.co.galdafen.data.Transaction;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.components.DateChooser;
import za.co.galdafen.oaf.components.EnumComboModel;
import za.co.galdafen.oaf.components.EnumValue;
import za.co.galdafen.oaf.components.text.DecimalDocument;
import za.co.galdafen.oaf.components.text.UppercaseDocument;
import za.co.galdafen.oaf.layout.VerticalLayout;
import za.co.galdafen.plaf.MesBorders;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.ui.FieldLabel;
import za.co.galdafen.ui.LogoLabel;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.Strings;
import za.co.galdafen.ui.TitledBorder;
import za.co.galdafen.utils.Utils;

final class DebitNotePanel extends JPanel
{
      private Bill bill;
      private AccountHeaderForm accountPanel;
      private AccountBalancePanel balanceForm;
      private JPanel debitDetailsPanel;
      private FieldLabel dateLabel = null;  //  @jve:decl-index=0:visual-constraint="316,23"
      private FieldLabel comboLabel = null;  //  @jve:decl-index=0:visual-constraint="10,76"
      private FieldLabel descriptionLabel = null;
      private FieldLabel amountLabel = null;
      private DateChooser billDateChooser = null;
      private JTextField descriptionText = null;
      private JTextField amountText = null;
      private FieldLabel notesLabel = null;
      private JScrollPane scrollPane = null;
      private JTextPane notesEditor = null;  //  @jve:decl-index=0:visual-constraint="662,11"
      private JComboBox typeCombo;
      private EnumComboModel comboModel;
      /**
       * Trimmed notes text recorded by the most recent validateNotes call, whether or not that
       * call passed; getNotes returns it, so it stays null until the notes editor has been
       * verified or commitChanges has run.
       */
      private String notes;
      boolean disableDebitNotesWithVat;
      /**
       * initialize must run before refresh, because refresh uses the components that the lazy
       * getters create. The bill must be non-null by then, since refresh and getBalancePanel read
       * from it.
       */
      public DebitNotePanel(Bill bill, boolean disableDebitNotesWithVat)
      {
            this.bill = bill;
            this.disableDebitNotesWithVat = disableDebitNotesWithVat;
            initialize();
            refresh();
      }

      private void initialize()
      {
            // Sections are added in this order: account header, balance, debit details grid, notes
            // scroll pane, then the logo label.
            final VerticalLayout verticalLayout = new VerticalLayout(1);
            setLayout(verticalLayout);
            add(getAccountPanel());
            add(getBalancePanel());
            add(getDebitDetailsPanel());
            add(getScrollPane());

            add(new LogoLabel("mesdim.gif"));
      }

      private AccountHeaderForm getAccountPanel()
      {
            if (accountPanel == null)
            {
                  // A null bill gives the header form a null account instead of failing here.
                  accountPanel = new AccountHeaderForm(bill == null ? null : bill.getAccount());
            }
            return accountPanel;
      }

      /**
       * Checks the date chooser and, on success, stores the date as the bill's billing date. Each
       * failure shows a message, returns focus to the chooser and returns false. It is called from
       * the editor's focus listener and runs first in commitChanges.
       */
      public boolean validateBillDate()
      {
            if (billDateChooser.getEditor().isEditValid())
            {
                  //re-parse the editor text in case a compact date was typed and not yet fixed to a proper date
                  DateFormat df = new SimpleDateFormat("dd/MM/yyyy");
                  try
                  {
                        // Text typed as eight digits with no slashes does not match this pattern
                        // and falls through to the compact pattern below.
                        billDateChooser.setDate(df.parse(billDateChooser.getEditor().getText()));
                  }
                  catch (ParseException e)
                  {
                        //not in dd/mm/yyyy format, check for ddmmyyyy
                        DateFormat df2 = new SimpleDateFormat("ddMMyyyy");
                        try
                        {
                              // In ddMMyyyy the adjacent numeric fields take two, two and four
                              // digits. If this parse also fails, the chooser keeps whatever date
                              // it already held, and the null check below decides.
                              billDateChooser.setDate(df2.parse(billDateChooser.getEditor().getText()));
                        }
                        catch (ParseException e1)
                        {}
                  }

            }
            // A null date is only reached here when no parseable date was ever set in the chooser.
            if (billDateChooser.getDate() == null)
            {
                  Application.showValidationError(Strings.getString("BillDateInvalid"));
                  billDateChooser.requestFocus();
                  return false;
            }
            // Lower bound for the date; GregorianCalendar months are zero-based, so month 0 is
            // January.
            final GregorianCalendar gregorianCalendar = new GregorianCalendar(2000, 0, 1);
            if (billDateChooser.getDate().before(gregorianCalendar.getTime()))
            {
                  Application.showValidationError("Bill date cannot be before 01/01/2000");
                  billDateChooser.requestFocus();
                  return false;
            }
            else if (billDateChooser.getDate().after(new Date()))
            {
                  Application.showValidationError(Strings.getString("BillDateInFuture"));
                  billDateChooser.requestFocus();
                  return false;
            }

            // Only a date that passed all three checks reaches the bill. refresh fills the chooser
            // from the date of service, so that value becomes the billing date once it is
            // validated.
            bill.setBillingDate(billDateChooser.getDate());
            return true;
      }

      /**
       * Refresh the interface with the current bill
       *
       */
      private void refresh()
      {
            // Loads the bill into the fields. The debit note item is null-checked because the bill
            // may not have one yet, and in that case description and amount stay blank.
            accountPanel.refresh();
            balanceForm.refresh();
            billDateChooser.setDate(bill.getDateOfService());
            DebitNoteBillItem debitNoteItem = bill.getDebitNoteItem();
            if (debitNoteItem != null)
            {
                  descriptionText.setText(debitNoteItem.getDescription());
                  // Formatted with the same helper that validateAmount uses, so the field text
                  // looks the same whether it was loaded or just validated.
                  amountText.setText(Utils.doubleToDecimalString(debitNoteItem.getPrice()));
            }
      }

      /**
       * This method initializes debitDetailsPanel
       *
       * @return javax.swing.JPanel
       */
      private JPanel getDebitDetailsPanel()
      {
            // Four-column grid. Row 0 holds the labels, and row 1 holds the date chooser, type
            // combo, description and amount under them. Row 2 holds only the notes label, which
            // heads the notes scroll pane that initialize adds after this panel.
            if (debitDetailsPanel == null)
            {
                  debitDetailsPanel = new JPanel();
                  debitDetailsPanel.setLayout(new GridBagLayout());
                  debitDetailsPanel.setBorder(new CompoundBorder(new TitledBorder("Debit Details"), BorderFactory.createEmptyBorder(3, 3, 3, 3)));
                  dateLabel = new FieldLabel();
                  notesLabel = new FieldLabel();
                  amountLabel = new FieldLabel();
                  descriptionLabel = new FieldLabel();
                  comboLabel = new FieldLabel();
                  descriptionLabel.setText("Description");
                  comboLabel.setText("Debit Type");
                  amountLabel.setText("Amount");
                  dateLabel.setText("Date");
                  notesLabel.setText("Notes");

                  typeCombo = new JComboBox();
                  comboModel = new EnumComboModel();
                  // The keys of these two entries are the transaction sub types that DebitNoteStep
                  // reads through getTranSubType to decide whether VAT is recorded.
                  comboModel.addValue(new EnumValue(Transaction.BILL_DEBIT_NOTE, "Debit Note Includes VAT"));
                  comboModel.addValue(new EnumValue(Transaction.BILL_DEBIT_NOTE_NO_VAT, "Debit Journal without VAT"));

                  typeCombo.setModel(comboModel);

                  GridBagConstraints c1 = new GridBagConstraints();
                  c1.gridx = 0;
                  c1.gridy = 0;
                  c1.anchor = GridBagConstraints.WEST;

                  GridBagConstraints c4 = new GridBagConstraints();
                  c4.gridx = 1;
                  c4.gridy = 0;
                  c4.anchor = GridBagConstraints.WEST;
                  c4.fill = GridBagConstraints.NONE;

                  GridBagConstraints c5 = new GridBagConstraints();
                  c5.gridx = 2;
                  c5.gridy = 0;
                  c5.anchor = GridBagConstraints.WEST;
                  c5.fill = GridBagConstraints.NONE;

                  GridBagConstraints c8 = new GridBagConstraints();
                  c8.gridx = 3;
                  c8.gridy = 0;
                  c8.anchor = GridBagConstraints.WEST;

                  GridBagConstraints c2 = new GridBagConstraints();
                  c2.gridx = 0;
                  c2.gridy = 1;
                  c2.fill = GridBagConstraints.HORIZONTAL;
                  c2.anchor = GridBagConstraints.NORTHWEST;
                  c2.insets = new Insets(0, 0, 0, 2);

                  GridBagConstraints c6 = new GridBagConstraints();
                  c6.gridx = 1;
                  c6.gridy = 1;
                  c6.fill = GridBagConstraints.HORIZONTAL;
                  c6.anchor = GridBagConstraints.NORTHWEST;
                  c6.insets = new Insets(0, 0, 0, 2);

                  GridBagConstraints c7 = new GridBagConstraints();
                  c7.gridx = 2;
                  c7.gridy = 1;
                  // Description is the only column with horizontal weight, so it takes all extra
                  // width while the other columns keep their preferred size.
                  c7.weightx = 1.0D;
                  c7.fill = GridBagConstraints.HORIZONTAL;
                  c7.anchor = GridBagConstraints.NORTHWEST;
                  c7.insets = new Insets(0, 0, 2, 2);

                  GridBagConstraints c9 = new GridBagConstraints();
                  c9.gridx = 3;
                  c9.gridy = 1;
                  c9.weightx = 0.0D;
                  c9.fill = GridBagConstraints.HORIZONTAL;
                  c9.anchor = GridBagConstraints.NORTHWEST;

                  GridBagConstraints c3 = new GridBagConstraints();
                  c3.gridx = 0;
                  c3.gridy = 2;
                  c3.anchor = GridBagConstraints.WEST;

                  debitDetailsPanel.add(dateLabel, c1);
                  debitDetailsPanel.add(comboLabel, c4);
                  debitDetailsPanel.add(descriptionLabel, c5);
                  debitDetailsPanel.add(amountLabel, c8);

                  debitDetailsPanel.add(getBillDateChooser(), c2);
                  debitDetailsPanel.add(typeCombo, c6);
                  debitDetailsPanel.add(getDescriptionText(), c7);
                  debitDetailsPanel.add(getAmountText(), c9);

                  debitDetailsPanel.add(notesLabel, c3);

            }

            return debitDetailsPanel;
      }

      /**
       * This method initializes descriptionText
       *
       * @return javax.swing.JTextField
       */
      private JTextField getDescriptionText()
      {
            if (descriptionText == null)
            {
                  descriptionText = new JTextField();
                  descriptionText.setDocument(new UppercaseDocument(100));
                  descriptionText.setColumns(20);
                  // The verifier runs when focus tries to leave the field; returning false keeps
                  // focus here until a non-blank description is entered.
                  descriptionText.setInputVerifier(new InputVerifier()
                  {
                        public boolean verify(JComponent input)
                        {
                              return validateDescription();
                        }
                  });
            }
            return descriptionText;
      }

      /**
       * Rejects text that is blank after trimming; otherwise stores the trimmed text on the bill's
       * debit note item. The item must already exist, and DebitNoteStep.preValidate creates one
       * when the bill lacks it.
       */
      private boolean validateDescription()
      {
            String des = descriptionText.getText().trim();
            if (des.length() == 0)
            {
                  GaldaFen.showValidationError("Description cannot be blank");
                  return false;
            }
            DebitNoteBillItem debitNoteItem = bill.getDebitNoteItem();
            debitNoteItem.setDescription(des);
            return true;
      }

      /**
       * This method initializes amountText
       *
       * @return javax.swing.JTextField
       */
      private JTextField getAmountText()
      {
            if (amountText == null)
            {
                  amountText = new JTextField();
                  amountText.setDocument(new DecimalDocument(999999.99));
                  amountText.setHorizontalAlignment(SwingConstants.RIGHT);
                  amountText.setColumns(8);
                  amountText.setInputVerifier(new InputVerifier()
                  {
                        public boolean verify(JComponent input)
                        {
                              return validateAmount();
                        }
                  });
            }
            return amountText;
      }

      /**
       * Parses the field and rejects unparseable text and an exact zero. It then stores the value
       * as the item's price and rewrites the field from the stored number, so the display stays in
       * step with the price.
       */
      private boolean validateAmount()
      {
            double amount = 0.00d;
            try
            {
                  amount = Utils.stringToDecimal(amountText.getText());
            }
            catch (ParseException e)
            {
                  GaldaFen.showValidationError("Invalid amount entered");
                  return false;
            }
            if (amount == 0.00d)
            {
                  GaldaFen.showValidationError("Amount must be greater than zero");
                  return false;
            }
            DebitNoteBillItem debitNoteItem = bill.getDebitNoteItem();
            debitNoteItem.setPrice(amount);
            amountText.setText(Utils.doubleToDecimalString(amount));
            return true;
      }

      /**
       * This method initializes scrollPane
       *
       * @return javax.swing.JScrollPane
       */
      private JScrollPane getScrollPane()
      {
            if (scrollPane == null)
            {
                  scrollPane = new JScrollPane();

                  // The scroll pane carries the text border, which is why the editor inside has
                  // its own border set to null.
                  scrollPane.setViewportView(getNotesEditor());
                  scrollPane.setBorder(MesBorders.getTextBorder());
                  scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
                  scrollPane.setPreferredSize(new Dimension(100, 200));
            }
            return scrollPane;
      }

      /**
       * This method initializes notesEditor
       *
       * @return javax.swing.JTextPane
       */
      private JTextPane getNotesEditor()
      {
            if (notesEditor == null)
            {
                  notesEditor = new JTextPane();
                  notesEditor.setBorder(null);
                  // The focus check passes force=false, so notes are demanded here only when the
                  // practice requires a reason; commitChanges later forces them regardless.
                  notesEditor.setInputVerifier(new InputVerifier()
                  {
                        public boolean verify(JComponent input)
                        {
                              return validateNotes(false);
                        }
                  });
            }
            return notesEditor;
      }

      /**
       * validate the reason/notes
       *
       * @return true if valid
       */
      private boolean validateNotes(boolean force)
      {
            notes = notesEditor.getText().trim();

            if ((force || Practice.getInstance().isReasonRequired()) && (notes == null || notes.trim().length() < 1))
            {
                  Application.showValidationError("You must enter some notes explaining what this debit note is for");
                  notesEditor.requestFocus();
                  return false;
            }
            return true;
      }

      private DateChooser getBillDateChooser()
      {
            if (billDateChooser == null)
            {
                  billDateChooser = new DateChooser();
                  billDateChooser.setAlignmentX((float) 0.5);

                  billDateChooser.putClientProperty("selectOnFocus", Boolean.FALSE);

                  // Validates the date whenever the editor loses focus, except in the cases
                  // handled below.
                  billDateChooser.getEditor().addFocusListener(new FocusAdapter()
                  {
                        /* (non-Javadoc)
                         * @see java.awt.event.FocusAdapter#focusLost(java.awt.event.FocusEvent)
                         */
                        public void focusLost(FocusEvent e)
                        {
                              super.focusLost(e);

                              // No validation when focus moves to no component or to the root
                              // pane, so switching away does not raise a dialog.
                              if (e.getOppositeComponent() == null || e.getOppositeComponent() instanceof JRootPane)
                              {
                                    return;
                              }
                              else if (e.getOppositeComponent().getClass().getName().equals("za.co.galdafen.oaf.NavBar$NavBarButton"))
                              {
                                    // For navigation bar buttons, matched by class name, the date
                                    // check is skipped when the mnemonic is A, S or D; any other
                                    // button still triggers validation.
                                    int mneo = ((JButton) e.getOppositeComponent()).getMnemonic();
                                    if (mneo == KeyEvent.VK_A || mneo == KeyEvent.VK_S || mneo == KeyEvent.VK_D)
                                    {
                                          return;
                                    }
                              }
                              validateBillDate();
                        }
                  });
            }
            return billDateChooser;
      }

      private AccountBalancePanel getBalancePanel()
      {
            if (balanceForm == null)
            {
                  // Unlike the header form, this calls bill.getAccount() directly, so the bill
                  // must not be null.
                  balanceForm = new AccountBalancePanel(bill.getAccount());
            }
            return balanceForm;
      }

      /**
       * Puts the cursor in the description field; DebitNoteStep.activate calls this.
       */
      public void activate()
      {
            descriptionText.requestFocus();
      }

      boolean commitChanges()
      {
            // Checks run in a fixed order and stop at the first failure, so at most one error
            // shows. Checks that already passed have written their values into the bill. Notes are
            // forced, so they are required on save even when the practice does not demand a
            // reason.
            return validateBillDate() && validateDescription() && validateAmount() && validateNotes(true);
      }

      String getNotes()
      {
            return notes;
      }

      public int getTranSubType()
      {
            // Key of the selected combo entry, one of the two Transaction sub types added in
            // getDebitDetailsPanel. The cast holds because only EnumValues are added to the model.
            return ((EnumValue) typeCombo.getSelectedItem()).getKey();
      }

} //  @jve:decl-index=0:visual-constraint="10,10"
