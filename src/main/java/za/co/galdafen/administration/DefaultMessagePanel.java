/*
 * Shows a titled, scrollable upper-case text area for a single default message, loading its stored
 * value when the area is first built and saving it on demand. The area is created once through
 * getNorthPanel, filled by read, and guarded by validateMessage through an input verifier. Callers
 * invoke write from outside once the text has passed validateMessage. Both database methods format
 * a named query from the data strings table with the area's trimmed, escaped text as the only
 * parameter, and log any CacheException instead of passing it on.
 */
package za.co.galdafen.administration;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.oaf.components.text.UppercaseDocument;
import za.co.galdafen.plaf.MesBorders;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.Strings;
import za.co.galdafen.ui.TitledPanel;
import za.co.galdafen.utils.logging.LogUtils;

public class DefaultMessagePanel extends JPanel {

  // content areas
  private TitledPanel northPanel = null;
  /**
   * Shared by read, write and validateMessage; it exists once getMessageText has run, which the
   * constructor triggers through initialize.
   */
  private JTextArea messageText;

  /**
   * This is the default constructor
   */

  public DefaultMessagePanel() {
    super();
    initialize();
  }

  /**
   * This method initializes this
   * 
   */
  private void initialize() {
    this.setLayout(new BorderLayout(3, 3));
    this.add(getNorthPanel(), BorderLayout.NORTH);
  }

  private JPanel getNorthPanel() {
    if (northPanel == null) {
      northPanel = new TitledPanel("Default Message");
      northPanel.add(getMessageText());
    }
    return northPanel;
  }

  /**
   * Returns the scroll pane only on the call that creates the text area, which happens once
   * through getNorthPanel.
   */
  private JScrollPane getMessageText() {
    JScrollPane sp = null;
    if (messageText == null) {
      messageText = new JTextArea();
      messageText.setDocument(new UppercaseDocument(160));
      messageText.setText(read());
      // Because the verifier returns validateMessage's result, Swing keeps focus in an empty area
      // until some text is entered.
      messageText.setInputVerifier(new InputVerifier() {
        public boolean verify(JComponent ui) {
          return validateMessage();
        }
      });
      sp = new JScrollPane(messageText);
      sp.setPreferredSize(new Dimension(600, 60));
      sp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
      sp.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
      sp.setBorder(MesBorders.getStandardBorder());
    }
    return sp;
  }

  /**
   * A message made only of spaces counts as empty here, since the text is trimmed before its
   * length is checked.
   */
  public boolean validateMessage() {
    if (messageText.getText().trim().length() == 0) {
      GaldaFen.showValidationError(Strings.formatString("RequiredField",
          "Message"));
      messageText.requestFocus();
      return false;
    }
    return true;
  }

  private String read() {
    String message = "";
    String rpl = za.co.galdafen.data.Strings.formatString("ReminderDefault.Get", (Object[]) new String[] { SQLUtils.valueToParam(SQLUtils.escapeString(messageText.getText().trim())) });
    try {
      Object[][] value = CacheManager.executeQuery(rpl);
      // Only the first column of the first row is used; a null or empty result leaves the message
      // as the empty string.
      if (value != null && value.length > 0)
        message = value[0][0].toString();
    } catch (CacheException e) {
      LogUtils.logException(e);
    }
    return message;
  }

  public void write() {
    String params[] = { SQLUtils.valueToParam(SQLUtils.escapeString(messageText.getText().trim())) };

    String c = za.co.galdafen.data.Strings.formatString("ReminderDefault.Exists", (Object[]) params);
    try {
      Object result = CacheManager.executeScalar(c);
      String command;
      // A count below one means no row exists yet, so the same parameter goes into an insert;
      // otherwise the existing row is updated.
      if (SQLUtils.fieldToInt(result) < 1) {
        command = za.co.galdafen.data.Strings.formatString("ReminderDefault.Insert", (Object[]) params);
      } else {
        command = za.co.galdafen.data.Strings.formatString("ReminderDefault.Update", (Object[]) params);
      }
      CacheManager.executeCommand(command);

    } catch (CacheException e) {
      LogUtils.logException(e);
    }
  }

}
