package za.co.galdafen.oaf.components;

import com.jgoodies.validation.ValidationResult;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.HeadlessException;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Locale;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.jdesktop.swingx.JXHeader;

import za.co.galdafen.oaf.OafUtils;
import za.co.galdafen.utils.Copyright;

/**
 * ValidationOptionPane is a {@link JPanel} used to create a validation dialog of a widget. The normal
 * behaviour of the class is as follow:
 * <UL type="disc">
 * <LI>Give option to the user to continue or not with this operation ('Yes' or 'No').
 * <LI>Displays error or messages (element of the {@link ValidationResult}).
 * <LI>An appropriate icon is displayed depending on the more severe type of message contained in
 * the {@link ValidationResult}.
 * </UL>
 * The {@link ValidationOptionPane} provides static methods for constructing and showing such
 * dialogs.
 *
 * @see JOptionPane
 * @see ValidationResult
 */
@Copyright("2008 Acme Software. All rights reserved")
@SuppressWarnings( { "serial", "unchecked" })
public class ValidationOptionPane extends JPanel {
  /** Return value from class method if YES is chosen. */
  public static final int YES_OPTION = JOptionPane.YES_OPTION;

  /** Return value from class method if NO is chosen. */
  public static final int NO_OPTION = JOptionPane.NO_OPTION;

  /** Return value from class method if OK is chosen. */
  public static final int OK_OPTION = JOptionPane.OK_OPTION;

  /** Return value from class method if CANCEL is chosen. */
  public static final int CANCEL_OPTION = JOptionPane.CANCEL_OPTION;

  /** Return value from class method if user closes window without selecting anything. */
  public static final int CLOSED_OPTION = JOptionPane.CLOSED_OPTION;

  /**
   * Type meaning Look and Feel should not supply any options -- only use the options from the
   * <code>JOptionPane</code>.
   */
  public static final int DEFAULT_OPTION = JOptionPane.DEFAULT_OPTION;

  /** Type used for <code>showConfirmDialog</code>. */
  public static final int OK_CANCEL_OPTION = JOptionPane.OK_CANCEL_OPTION;

  /** Type used for <code>showConfirmDialog</code> . */
  public static final int YES_NO_CANCEL_OPTION = JOptionPane.YES_NO_CANCEL_OPTION;

  /** Type used for <code>showConfirmDialog</code> . */
  public static final int YES_NO_OPTION = JOptionPane.YES_NO_OPTION;

  /*
   * Bound Property
   */
  /** Bound property name for <code>optionType</code>. */
  public static final String OPTION_TYPE_PROPERTY = "optionType";

  /** Bound property name for <code>value</code>. */
  public static final String VALUE_PROPERTY = "value";

  private JXHeader            header;

  private ValidationResultComponent messagesComp;

  private JPanel              southPanel;

  private JPanel              buttonPanel;

  private String              summary;

  private String              description;

  private int                 optionType;

  private transient Object    options[];

  private transient Object    value;

  /**
   * Constructs the <code>ValidationOptionPane</code>
   */
  public ValidationOptionPane() {
    initialize();
  }

  /**
   * Constructs the <code>ValidationOptionPane</code>
   *
   * @param result the {@link ValidationResult} object
   * @param title title of the dialog
   * @param message message to display in the dialog
   * @param optionType Type meaning Look and Feel indicate which options to display on the dialog
   * @param options Options to be displayed (<code>NULL</code> if <code>optionType</code> is
   *            provided
   */
  public ValidationOptionPane(final ValidationResult result, String title, String message,
      int optionType, Object[] options) {
    this();
    this.summary = title;
    this.description = message;
    this.options = options;
    // The option type must be set before buidUI, because getButtonOptions reads it to choose which
    // default buttons to build.
    this.setOptionType(optionType);
    if (result != null) {
      // A null result leaves the message component empty. The result has to be set before buidUI,
      // because the header icon is taken from messagesComp.validationResult.
      messagesComp.setValidationResult(result);
    }
    buidUI();
  }

  /**
   * Create components and add it
   */
  private void buidUI() {
    header.setTitle(summary);
    header.setDescription(description);
    // The header icon reflects the stored copy of the result, so it only considers its errors and
    // warnings.
    header.setIcon(OafUtils.getIconForType(messagesComp.validationResult));
    addButtons(buttonPanel, getButtonOptions(), OK_OPTION);
  }

  /**
   * Initialise components
   */
  private void initialize() {
    header = new JXHeader();
    southPanel = new JPanel();
    buttonPanel = new JPanel();

    setLayout(new BorderLayout());

    add(header, BorderLayout.NORTH);

    messagesComp = new ValidationResultComponent();

    add(messagesComp, BorderLayout.CENTER);

    southPanel.setLayout(new FlowLayout());
    buttonPanel.setLayout(new GridLayout());
    southPanel.add(buttonPanel);
    add(southPanel, BorderLayout.SOUTH);
  }

  /**
   * Sets the type of buttons that appear at the bottom of the panel.
   *
   * @param newType an integer designating the options available on the dialog:
   *          <code>DEFAULT_OPTION</code>, <code>YES_NO_OPTION</code>,
   *          <code>YES_NO_CANCEL_OPTION</code> or <code>OK_CANCEL_OPTION</code>
   */
  public void setOptionType(int newType) {
    // Only the four JOptionPane option types are accepted, and anything else throws before the
    // field changes. An unknown type could otherwise reach getButtonOptions, which would silently
    // fall back to a single OK button.
    if (newType != JOptionPane.DEFAULT_OPTION && newType != JOptionPane.YES_NO_OPTION
        && newType != JOptionPane.YES_NO_CANCEL_OPTION && newType != JOptionPane.OK_CANCEL_OPTION) {
      throw new RuntimeException("JOptionPane: option type must be one of JOptionPane."
          + "DEFAULT_OPTION, JOptionPane.YES_NO_OPTION, JOptionPane."
          + "YES_NO_CANCEL_OPTION or JOptionPane.OK_CANCEL_OPTION");
    }
    int oldType = optionType;
    optionType = newType;
    // Fired so listeners see the change; it fires nothing when the old and new types are equal.
    firePropertyChange(OPTION_TYPE_PROPERTY, oldType, optionType);
  }

  /**
   * Brings up a dialog where the number of choices is determined by the <code>optionType</code>
   * parameter.
   *
   * @param parentComponent the parent <code>Component</code> for the dialog
   * @param validationResult and object who store all messages
   * @param summary the summary displayed on the top of the header panel
   * @param description the description displayed in the description panel
   * @param title the title string for the dialog
   * @param optionType an int designating the options available on the dialog: YES_NO_OPTION, YES_NO
   *          _CANCEL_OPTION, or OK_CANCEL_OPTION
   * @return an int indicating the option selected by the user
   */
  public static int showDialog(Component parentComponent, ValidationResult validationResult,
      String summary, String description, String title, int optionType) {
    return showDialog(parentComponent, validationResult, summary, description, title, optionType,
        null);
  }

  /**
   * Brings up a dialog where the choices are given by the <code>options</code> parameter.
   *
   * @param parentComponent the parent <code>Component</code> for the dialog
   * @param validationResult and object who store all messages
   * @param summary the summary displayed on the top of the header panel
   * @param description the description displayed in the description panel
   * @param title the title string for the dialog
   * @param options an array of objects indicating the possible choices the user can make; if the
   *          objects are components, they are rendered properly; non-<code>String</code>
   *          objects are rendered using their<code>toString</code> methods; if this parameter
   *          is <code>null</code>, the options are determined by the Look and Feel
   * @return an integer indicating the option chosen by the user, or <code>CLOSED_OPTION</code> if
   *         the user closed the dialog
   */
  public static int showDialog(Component parentComponent, ValidationResult validationResult,
      String summary, String description, String title, Object[] options) {
    return showDialog(parentComponent, validationResult, summary, description, title,
        JOptionPane.DEFAULT_OPTION, options);
  }

  /**
   * Brings up a dialog where the number of choices is determined by the <code>optionType</code>
   * parameter, or by the <code>options</code> parameter if it is given.
   * <p>
   * If the <code>options</code> parameter is <code>null</code>, then the options are supplied by
   * the look and feel according to <code>optionType</code>.
   *
   * @param parentComponent the parent <code>Component</code> for the dialog
   * @param validationResult and object who store all messages
   * @param summary the summary displayed on the top of the header panel
   * @param description the description displayed in the description panel
   * @param title the title string for the dialog
   * @param optionType an integer designating the options available on the dialog: YES_NO_OPTION,
   *          YES_NO_CANCEL_OPTION, or OK_CANCEL_OPTION
   * @param options an array of objects indicating the possible choices the user can make; if the
   *          objects are components, they are rendered properly; non-<code>String</code>
   *          objects are rendered using their<code>toString</code> methods; if this parameter
   *          is <code>null</code>, the options are determined by the Look and Feel
   * @return an integer indicating the option chosen by the user, or <code>CLOSED_OPTION</code> if
   *         the user closed the dialog
   */
  public static int showDialog(Component parentComponent, ValidationResult validationResult,
      String summary, String description, String title, int optionType, Object[] options) {
    ValidationOptionPane msgPane = new ValidationOptionPane(validationResult, summary, description,
        optionType, options);
    JDialog dialog = msgPane.createDialog(parentComponent, title);
    // The dialog is modal, so this call blocks until the dialog is hidden, either by a button
    // setting a real value or by the window closing.
    dialog.setVisible(true);
    dialog.dispose();
    Object selectedValue = msgPane.getValue();
    // Null means the window was closed without a choice, because windowClosing sets the value to
    // null.
    if (selectedValue == null) {
      return JOptionPane.CLOSED_OPTION;
    }
    // With no custom options, the value is the Integer set by ButtonActionListener. For example,
    // clicking the second button of YES_NO_CANCEL returns 1, the value of NO_OPTION.
    if (options == null) {
      if (selectedValue instanceof Integer)
        return ((Integer) selectedValue).intValue();
      return JOptionPane.CLOSED_OPTION;
    }
    int counter = 0;
    // With custom options, the result is the index of the first option equal to the chosen value.
    // Each option must therefore be non-null, because equals is called on it.
    for (int maxCounter = options.length; counter < maxCounter; counter++) {
      if (options[counter].equals(selectedValue))
        return counter;
    }
    return JOptionPane.CLOSED_OPTION;
  }

  static Window getWindowForComponent(Component parentComponent) throws HeadlessException {
    if (parentComponent == null)
      return JOptionPane.getRootFrame();
    return SwingUtilities.getWindowAncestor(parentComponent);
  }

  private JDialog createDialog(Component parentComponent, String title) {
    final MesDialog dialog;
    Window window = getWindowForComponent(parentComponent);
    // Any window ancestor that is not a Frame is cast to Dialog. The dialog is modal, so it blocks
    // input to its owner.
    if (window instanceof Frame)
      dialog = new MesDialog((Frame) window, title, true);
    else
      dialog = new MesDialog((Dialog) window, title, true);
    initDialog(dialog, parentComponent);
    return dialog;
  }

  private void initDialog(final MesDialog dialog, Component parentComponent) {
    dialog.setComponentOrientation(getComponentOrientation());
    // The pane itself becomes the content pane, so it must not already sit inside another
    // container.
    dialog.setContentPane(this);
    dialog.setResizable(false);
    dialog.pack();
    dialog.setLocationRelativeTo(parentComponent);

    WindowAdapter adapter = new WindowAdapter() {
      public void windowClosing(WindowEvent we) {
        // A null value makes showDialog report CLOSED_OPTION.
        setValue(null);
      }
    };
    dialog.addWindowListener(adapter);
    dialog.addWindowFocusListener(adapter);

    dialog.addComponentListener(new ComponentAdapter() {
      public void componentShown(ComponentEvent ce) {
        // Each time the dialog is shown, the value is reset to the uninitialized marker. The
        // listener below ignores that marker, so resetting it does not close the dialog.
        setValue(JOptionPane.UNINITIALIZED_VALUE);
      }
    });

    // This listener is added to the pane and not to the dialog. It hides the dialog only while the
    // dialog is visible and only for a real choice. Hiding the dialog releases the blocking
    // setVisible call in showDialog.
    addPropertyChangeListener(new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent event) {
        if (dialog.isVisible() && event.getSource() == ValidationOptionPane.this
            && event.getPropertyName().equals(VALUE_PROPERTY)) {
          if (event.getNewValue() != null
              && event.getNewValue() != JOptionPane.UNINITIALIZED_VALUE) {
            dialog.setVisible(false);
          }
        }
      }
    });
  }

  /**
   * Returns the value the user has selected.
   *
   * @return the chosen value
   * @see #setValue
   */
  public Object getValue() {
    return value;
  }

  /**
   * Sets the value the user has chosen.
   *
   * @param value chosen value
   * @see #getValue
   */
  public void setValue(Object value) {
    // Setting the same value again fires no event, so the dialog would not be hidden by it.
    Object oldValue = this.value;
    this.value = value;
    firePropertyChange(VALUE_PROPERTY, oldValue, this.value);
  }

  /**
   * Returns the set of components for the buttons at the bottom of the pane. If the developer
   * specified specific buttons to use, those are returned. Otherwise, based on the
   * <code>optionType</code> the appropriate buttons are returned.
   *
   * @return the set of components for the buttons at the bottom of the pane
   */
  protected Object[] getButtonOptions() {
    // Custom options take precedence, and optionType is then ignored when choosing the buttons.
    Object[] options = getOptions();
    if (options != null)
      return options;
    int optionType = this.optionType;
    // Button texts and mnemonics come from the look and feel defaults for the pane's locale.
    Locale l = getLocale();
    if (optionType == YES_NO_OPTION) {
      ButtonFactory[] newOptions = new ButtonFactory[2];
      newOptions[0] = new ButtonFactory(UIManager.getString("OptionPane.yesButtonText", l),
          getMnemonic("OptionPane.yesButtonMnemonic", l), UIManager.getIcon("OptionPane.yesIcon"));

      newOptions[1] = new ButtonFactory(UIManager.getString("OptionPane.noButtonText", l),
          getMnemonic("OptionPane.noButtonMnemonic", l), UIManager.getIcon("OptionPane.noIcon"));
      return newOptions;
    }
    if (optionType == YES_NO_CANCEL_OPTION) {
      ButtonFactory[] newOptions = new ButtonFactory[3];
      newOptions[0] = new ButtonFactory(UIManager.getString("OptionPane.yesButtonText", l),
          getMnemonic("OptionPane.yesButtonMnemonic", l), UIManager.getIcon("OptionPane.yesIcon"));

      newOptions[1] = new ButtonFactory(UIManager.getString("OptionPane.noButtonText", l),
          getMnemonic("OptionPane.noButtonMnemonic", l), UIManager.getIcon("OptionPane.noIcon"));

      newOptions[2] = new ButtonFactory(UIManager.getString("OptionPane.cancelButtonText", l),
          getMnemonic("OptionPane.cancelButtonMnemonic", l), UIManager
              .getIcon("OptionPane.cancelIcon"));

      return newOptions;
    }
    if (optionType == OK_CANCEL_OPTION) {
      ButtonFactory[] newOptions = new ButtonFactory[2];
      newOptions[0] = new ButtonFactory(UIManager.getString("OptionPane.okButtonText", l),
          getMnemonic("OptionPane.okButtonMnemonic", l), UIManager.getIcon("OptionPane.okIcon"));
      newOptions[1] = new ButtonFactory(UIManager.getString("OptionPane.cancelButtonText", l),
          getMnemonic("OptionPane.cancelButtonMnemonic", l), UIManager
              .getIcon("OptionPane.cancelIcon"));
      return newOptions;
    } else {
      ButtonFactory[] newOptions = new ButtonFactory[1];
      newOptions[0] = new ButtonFactory(UIManager.getString("OptionPane.okButtonText", l),
          getMnemonic("OptionPane.okButtonMnemonic", l), UIManager.getIcon("OptionPane.okIcon"));
      return newOptions;
    }
  }

  /**
   * Creates and adds the components to <code>p</code> that represent the user choosable options
   * specified in <code>options</code>.
   */
  protected void addButtons(Container p, Object[] options, final int initialIndex) {
    if (options != null && options.length > 0) {
      int max = options.length;
      for (int counter = 0; counter < max; counter++) {
        Object option = options[counter];
        // A Component option is added as it is, with no action listener, so clicking it never sets
        // the value and never closes the dialog.
        if (option instanceof Component) {
          p.add((Component) option);
        } else {
          JButton optionButton;
          if (option instanceof ButtonFactory) {
            optionButton = ((ButtonFactory) option).createButton();
          }
          else if (option instanceof Icon) {
            optionButton = new JButton((Icon) option);
          }
          else {
            optionButton = new JButton(option.toString());
          }
          optionButton.setName("OptionPane.button");
          p.add(optionButton);
          // The listener records the button's position, which becomes the returned index or
          // selects the matching option.
          optionButton.addActionListener(new ButtonActionListener(counter));
        }
      }

    }
  }

  /**
   * Returns the value of the mnemonic property for the the key specified.
   *
   * @param key the key in the defaults table
   * @param l the locale to get the default for
   */
  private int getMnemonic(String key, Locale l) {
    String value = (String) UIManager.get(key, l);

    // A missing or non-numeric mnemonic gives 0, which createButton treats as meaning no mnemonic.
    if (value == null) {
      return 0;
    }
    try {
      return Integer.parseInt(value);
    } catch (NumberFormatException nfe) {
      return 0;
    }
  }

  private static class ButtonFactory {
    private String text;

    private int    mnemonic;

    private Icon   icon;

    ButtonFactory(String text, int mnemonic, Icon icon) {
      this.text = text;
      this.mnemonic = mnemonic;
      this.icon = icon;
    }

    JButton createButton() {
      JButton button = new JButton(text);
      if (icon != null)
        button.setIcon(icon);

      // A mnemonic of 0 is skipped, so the button keeps its default mnemonic.
      if (mnemonic != '\0')
        button.setMnemonic(mnemonic);
      return button;
    }
  }

  public Object[] getOptions() {
    if (options == null)
      return null;
    // A copy is returned, so callers cannot change the pane's own array, although the elements
    // themselves are shared.
    Object[] newOptions = new Object[options.length];
    System.arraycopy(options, 0, newOptions, 0, options.length);
    return newOptions;
  }

  public class ButtonActionListener implements ActionListener {
    protected int buttonIndex;

    public ButtonActionListener(int buttonIndex) {
      this.buttonIndex = buttonIndex;
    }

    public void actionPerformed(ActionEvent event) {
      Object[] options = getOptions();
      if (options == null) {
        // The default OK/CANCEL buttons sit at indexes 0 and 1. Index 1 is mapped to 2 so that it
        // equals CANCEL_OPTION. Yes/no buttons need no mapping, because their indexes 0, 1 and 2
        // already equal YES, NO and CANCEL.
        if (optionType == JOptionPane.OK_CANCEL_OPTION && buttonIndex == 1)
          ValidationOptionPane.this.setValue(new Integer(2));
        else {
          ValidationOptionPane.this.setValue(new Integer(buttonIndex));
        }
      } else {
        // With custom options, the chosen option object itself becomes the value, and showDialog
        // maps it back to its index.
        ValidationOptionPane.this.setValue(options[buttonIndex]);
      }
    }
  }
}
