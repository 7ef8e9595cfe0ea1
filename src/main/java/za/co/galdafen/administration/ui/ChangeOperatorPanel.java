/*
 * Swing panel that shows an Operator's name and active flag for editing, and writes them back only
 * after the name passes a non-blank check. The constructor builds the component tree through lazy
 * getters, so every field exists before setOperator can fill it. A caller hands in the Operator
 * with setOperator, which stores it and copies its values into the text field and check box. The
 * caller then calls validateAll, which checks the name and, if it passes, copies both values back
 * into that same Operator object; getOperator returns it.
 */
package za.co.galdafen.administration.ui;

import java.awt.BorderLayout;

import javax.swing.InputVerifier;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import za.co.galdafen.billing.Operator;
import za.co.galdafen.billing.ui.OperatorLookup;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.components.TitleBar;
import za.co.galdafen.oaf.components.text.UppercaseDocument;
import za.co.galdafen.oaf.layout.ColumnLayout;

/**
 * A panel for editing an Operator.
 *
 *
 */
public class ChangeOperatorPanel extends JPanel
{
   private static final long serialVersionUID = 1L;
   private JPanel mainPanel = null;
   private JPanel detailsPanel = null;
   private TitleBar titleBar;
   /**
    * The Operator being edited. validateAll writes the edited name and active flag straight into
    * this object, so the caller sees the changes without any copy being made.
    */
   private Operator operator;
   private JTextField operatorText;
   private JCheckBox activeCheckBox;

   public ChangeOperatorPanel()
   {
      setLayout(new BorderLayout(5,5));
      add(getMainPanel(), BorderLayout.CENTER);
   }

   private TitleBar getTitleBar()
   {
      if(titleBar == null)
      {
         titleBar = new TitleBar();
         titleBar.setTitle("Operator");
      }
      return titleBar;
   }

   private JPanel getMainPanel()
   {
      if (mainPanel == null)
      {
         mainPanel = new JPanel(new BorderLayout(5,5));
         mainPanel.add(getTitleBar(), BorderLayout.NORTH);
         mainPanel.add(getDetailsPanel(), BorderLayout.CENTER);
      }
      return mainPanel;
   }

   /**
    * This method initializes detailsPanel
    *
    * @return javax.swing.JPanel
    */
   private JPanel getDetailsPanel()
   {
      if (detailsPanel == null)
      {
         detailsPanel = new JPanel(new ColumnLayout(2, 5, 5));
         detailsPanel.add(new JLabel("Operator:"));
         detailsPanel.add(getOperatorText());
         detailsPanel.add(new JLabel("Active:"));
         detailsPanel.add(getActiveCheckBox());
      }
      return detailsPanel;
   }

   private JTextField getOperatorText()
   {
      if(operatorText == null)
      {
         operatorText = new JTextField();
         operatorText.setDocument(new UppercaseDocument(15));
         operatorText.setColumns(15);
         // Swing runs the verifier when focus tries to leave the field. A blank name makes it
         // return false, so focus stays in the field and validateOperator shows its message.
         operatorText.setInputVerifier(new InputVerifier()
         {
            @Override
            public boolean verify(JComponent input)
            {
               return validateOperator(false);
            }
         });
         OperatorLookup.attachOperatorLookup(operatorText, 0, 0, 0, 280);
      }
      return operatorText;
   }

   private JCheckBox getActiveCheckBox()
   {
      if(activeCheckBox == null)
      {
         activeCheckBox = new JCheckBox();
         activeCheckBox.setBorder(null);
      }
      return activeCheckBox;
   }

   public void setOperator(Operator operator)
   {
      this.operator = operator;
      refresh();
   }

   public void refresh()
   {
      // With no operator set, the fields keep whatever they held and only the focus request
      // happens.
      if(operator != null)
      {
         operatorText.setText(operator.getName());
         activeCheckBox.setSelected(operator.isActive());
      }
      operatorText.requestFocus();
   }

   public boolean validateOperator(boolean showError)
   {
      boolean valid = false;
      // The null checks guard the field and its text. Text made only of spaces, such as three
      // blanks, trims to length 0 and fails.
      if(operatorText != null && operatorText.getText() != null && operatorText.getText().trim().length() > 0)
      {
         valid = true;
      }
      else
      {
         //did not pass the validation
         Application.showValidationError("The Operator is a required field");
         operatorText.requestFocus();
      }
      return valid;
   }

   public boolean validateAll()
   {
      boolean valid = validateOperator(true);
      if(valid)
      {
         // This needs setOperator to have been called with a non-null Operator. The name is stored
         // untrimmed, so leading or trailing spaces the user typed are kept.
         operator.setName(operatorText.getText());
         operator.setActive(activeCheckBox.isSelected());
      }
      return valid;
   }

   public Operator getOperator()
   {
      return operator;
   }
}
