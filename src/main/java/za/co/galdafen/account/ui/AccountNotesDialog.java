package za.co.galdafen.account.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.HashMap;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.EditorKit;
import javax.swing.text.StyledDocument;

import za.co.galdafen.account.Account;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.common.ui.AddVariableAction;
import za.co.galdafen.ioc.IObjectContainer;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.components.FormatterToolsPanel;
import za.co.galdafen.oaf.layout.ButtonAreaLayout;
import za.co.galdafen.oaf.printing.JasperDocumentBuilder;
import za.co.galdafen.oaf.printing.JasperDocumentPrinter;
import za.co.galdafen.plaf.MesBorders;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.ui.FieldLabel;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.Strings;
import za.co.galdafen.ui.VariableSelector;
import za.co.galdafen.utils.SQLUtils;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.pelvito.IReactor;
import za.co.pelvito.imeta.IMetaNode;

/**
 * Presents a dialog where a couple of lines of text or comment can be added against an account
 */
public class AccountNotesDialog extends JDialog implements DocumentListener {
  
  /**
   * (Static) cache of open notes dialogs against account numbers.
   */
  private final static HashMap<Long, AccountNotesDialog> cache = new HashMap<Long, AccountNotesDialog>(2);
  
  /**
   * Account for this dialog
   */
  private Account account;
  
  /**
   * Has the notes been changed ?
   */
  private boolean dirty = true;
  
  /**
   * Main panel
   */
  private JPanel mainPanel;

  /**
   * Small toolbar
   */
  private JToolBar toolBar;
  
  /**
   * Center panel
   */
  private JPanel centerPanel;

  /**
   * Panel for Notes text
   */
  private JPanel notesPanel;

  /**
   * Scroll pane for Notes text
   */
  private JScrollPane notesScroll;

  /**
   * Notes text area
   */
  private JTextPane notesText;

  /**
   * Panel for Statement Notes text
   */
  private JPanel stmtPanel;

  /**
   * Scroll pane for Statement Notes text
   */
  private JScrollPane stmtScroll;

  /**
   * Statement Notes text area
   */
  private JTextPane stmtText;
  
  /**
   * Button panel
   */
  private JPanel buttonPanel;
  
  /**
   * Popup auto check panel
   */
  private JCheckBox popupCheck;
  
  /**
   * Variable selector
   */
  private VariableSelector selector;
  
  /**
   * Simple panel for the formatter and tools
   */
  private JPanel toolsPanel;
  
  /**
   * Displays a simple Notes dialog for the specified account.
   *
   * @param account Account whose notes are shown.
   * @return AccountNotesDialog the dialog displayed.
   */
  public final static synchronized AccountNotesDialog showAccountNotesDialog(final Account account) {
    return showAccountNotesDialog(account, false);
  }
  
  /**
   * Displays a simple Notes dialog for the specified account using a modal state as specified.
   *
   * @param account Account whose notes are shown.
   * @param modal boolean true for a Modal dialog, false for non-Modal.
   * @return AccountNotesDialog the dialog displayed.
   */
  public final static synchronized AccountNotesDialog showAccountNotesDialog(final Account account, final boolean modal) {
    // At most one dialog per account number: a second request reuses the open dialog and only
    // reloads its contents.
    AccountNotesDialog dialog = null;
    synchronized (cache) {
      dialog = cache.get(account.getNumber());
      if (dialog == null) {
        dialog = new AccountNotesDialog(GaldaFen.getBottomWindow(), account);
        // Removing the entry when the window closes lets the next request build a fresh dialog;
        // without it a disposed dialog would be returned from the cache.
        dialog.addWindowListener(new WindowAdapter() {
          @Override
          public void windowClosed(WindowEvent e) {
            synchronized(cache) {
              cache.remove(Long.valueOf(((AccountNotesDialog)e.getWindow()).account.getNumber()));
            }
          }
        });
        cache.put(account.getNumber(), dialog);
      }
    }
    // Reloading happens even for an already open dialog, so any unsaved edits in it are replaced
    // by the stored notes.
    dialog.loadNotes(modal);
    // Modality can only be changed while hidden, so a dialog already on screen keeps whatever
    // modality it was first shown with.
    if (!dialog.isShowing()) {
      dialog.setModal(modal);
      dialog.setVisible(true);
    }
    return dialog;
  }
  
  /**
   * @param owner Window parent dialog.
   * @param account Account whose notes are shown.
   */
  private AccountNotesDialog(final Window owner, final Account account) {
    // The static factory is the only way in, which keeps the cache the single owner of dialog
    // instances.
    super(owner);
    setModal(false);
    this.account = account;
    setTitle("Notes");
    setContentPane(getMainPanel());
    pack();
    setLocationRelativeTo(owner);
    addComponentListener(new ComponentAdapter() {
      /**
       * {@inheritDoc}
       */
      @Override
      public void componentResized(ComponentEvent e) {
        // Enforces a minimum size of 244 by 200 after any resize; a 180x300 drag becomes 244x300.
        Dimension size = getSize();
        size.height = Math.max(size.height, 200);
        size.width = Math.max(size.width, 244);
        // Only calls setSize when clamping changed something, so the listener does not keep
        // retriggering itself.
        if (!size.equals(getSize())) {
          setSize(size);
        }
      }
    });
    addWindowListener(new WindowAdapter() {
      /**
       * Handle request to close to window.
       * {@inheritDoc}
       */
      @Override
      public void windowClosing(WindowEvent e) {
        // Check if notes need to be saved before closing window
        if (dirty) {
          // Any answer other than Yes, including closing the prompt, discards the changes; the
          // window is disposed either way.
          if (Application.showConfirmation("Do you want to Save your changes?", "Save Changes") == JOptionPane.YES_OPTION) {
            commitChanges();
          }
        }
        dispose();
      }
    });
  }
  
  /**
   * Load the notes text from accounts repository.
   * @param modal true for a modal dialog, false for non-modal.
   */
  private void loadNotes(final boolean modal) {
    try {
      // A cache failure is reported but the rest of the notes still load, leaving the checkbox as
      // it was.
      popupCheck.setSelected(account.getAutoNotes());
    } catch (CacheException e) {
      Application.showException(e);
    }
    loadNotes0();
    // The listener is detached while text is loaded so the insert does not mark the dialog as
    // changed.
    stmtText.getDocument().removeDocumentListener(this);
    stmtText.setText("");
    setText(stmtText, account.getStatementNotes());
    stmtText.getDocument().addDocumentListener(this);
    // Both panes open read only; editMode is the only place that makes them editable.
    notesText.setEditable(false);
    stmtText.setEditable(false);
  }
  
  /**
   * Loads account notes. The notes are loaded from a file on disk.
   */
  private void loadNotes0() {
    // Detached during loading so the cleared and reloaded text does not set dirty.
    notesText.getDocument().removeDocumentListener(this);
    notesText.setText("");
    File f = new File(Utils.getApplicationFolder(), "notes");
    if (f.exists()) {
      File noteFile = new File(f, getFileName());
      // Falls back to the file named without the practice id when the per-practice file is absent;
      // saving always writes the new name.
      if (!noteFile.exists()) {
        noteFile = new File(f, getOldFileName());
      }
      FileInputStream fin = null;
      BufferedReader bfr = null;
      InputStreamReader isr = null;
      try {
        // Pull notes from file
        if (noteFile.exists()) {
          fin = new FileInputStream(noteFile);
          isr = new InputStreamReader(fin);
          bfr = new BufferedReader(isr);
          StringBuilder notes = new StringBuilder();
          while (true) {
            String line = bfr.readLine();
            if (line == null) {
              break;
            }
            // Line breaks are normalised to \n whatever the file used.
            notes.append(line + "\n");
          }
          // Add notes to text
          setText(getNotesText(), notes.toString());
          // dirty is cleared only when a notes file was read; with no file, or no notes folder, it
          // stays true, so closing asks to save.
          dirty = false;
        }
      } catch (FileNotFoundException e) {
        // OK - There is no notes file, so no notes.
      } catch (Exception e) {
        Application.showException(e);
      } finally {
        try {
          // The stream is closed before its readers, and every close is attempted; a close failure
          // is only logged.
          if (fin != null) {
            fin.close();
          }
          if (bfr != null) {
            bfr.close();
          }
          if (isr != null) {
            isr.close();
          }
        } catch (IOException e) {
          LogUtils.logThrowable(Level.WARNING, e);
        }
      }
    }
    notesText.getDocument().addDocumentListener(this);
  }
  
  /**
   * Store the account settings and write current notes text into a file on disk
   */
  boolean commitChanges() {
    try {
      // Account settings are saved before the file, so a failure writing the file still leaves
      // auto popup and statement notes stored.
      account.setAutoNotes(popupCheck.isSelected());
      account.setStatementNotes(getText(stmtText));
    } catch (CacheException e1) {
      Application.showException(e1);
      return false;
    }
    // Store the changed notes in a file
    File folder = new File(Utils.getApplicationFolder(), "notes");
    if (!folder.exists()) {
      // A missing notes folder is created on first save; failure to create it aborts the save with
      // false.
      if (!folder.mkdirs()) {
        Application.showError("Failed to create Notes folder : " + folder.getAbsolutePath());
        return false;
      }
    }
    String fileName = getFileName();
    File noteFile = new File(folder, fileName);
    FileOutputStream f = null;
    try {
      f = new FileOutputStream(noteFile);
      String text = getText(getNotesText());
      // Written in the platform default charset, matching the default charset used by the reader
      // in loadNotes0.
      f.write(text.getBytes());
    } catch (Exception e) {
      Application.showException(e);
      return false;
    } finally {
      if (f != null) {
        try {
          // A failure while closing is ignored, so the save still reports success.
          f.close();
        } catch (IOException e) {
        }
      }
    }
    return true;
  }
  
  /**
   * Get the text from the supplied JTextPane and return it as a String.
   * @param pane JTextPane
   * @return String text
   */
  private String getText(final JTextPane pane) {
    ByteArrayOutputStream out = null;
    out = new ByteArrayOutputStream();
    EditorKit editorKit = pane.getEditorKit();
    StyledDocument document = pane.getStyledDocument();
    try {
      // Stops one short of the document length, dropping the trailing character the pane always
      // holds.
      editorKit.write(out, document, 0, document.getLength() - 1);
      // Returns null on failure after telling the user; callers then store or write null.
      return new String(out.toByteArray());
    } catch (Exception e) {
      LogUtils.logException(e);
      Application.showError("Failed to write to Notes");
    }
    return null;
  }
  
  /**
   * Write supplied text into a JTextPane
   * @param pane JTextPane where to write.
   * @param text String notes text to show in pane. The String may contain RTF or plain text.
   */
  private void setText(final JTextPane pane, final String text) {
    // Null text leaves the pane unchanged.
    if (text != null) {
      EditorKit editorKit = pane.getEditorKit();
      StyledDocument document = pane.getStyledDocument();
      pane.setCaretPosition(document.getEndPosition().getOffset() - 1);
      // Forces \n line ends so text read in and written back stays consistent.
      document.putProperty("__EndOfLine__", "\n");
      try {
        // Text not starting with the RTF header is inserted as plain text, with literal
        // backslash-n sequences turned into line breaks.
        if (!text.startsWith("{\\rtf")) {
          // Not RTF, turn \n into carriage returns.
          document.insertString(0, text.replaceAll("\\\\n", "\n"), null);
        } else {
          // RTF is appended at the current end of the document.
          editorKit.read(new ByteArrayInputStream(text.getBytes()), document, document.getLength());
          // Drops the trailing line break the RTF reader adds, so repeated load and save does not
          // grow the text by a line each time.
          if (document.getLength() > 0) {
            document.remove(document.getLength() - 1, 1);
          }
        }
      } catch (Exception e) {
        LogUtils.logException(e);
        Application.showError("Failed to refresh to Notes");
      }
    }
  }
  
  /**
   * Notes are saved in a file where the filename is prefixed with the account number.
   * @return String file name
   */
  private String getFileName() {
    // Example: account 1234 in practice 5 gives "1234." + the parameter form of 5 + ".notes"; with
    // no account the prefix is "general".
    String prefix = account == null ? "general" : Long.toString(account.getNumber());
    return prefix + "." + SQLUtils.valueToParam(Long.valueOf(Practice.getInstance().getId())) + ".notes";
  }
  
  /**
   * Notes are saved in a file where the filename is prefixed with the account number.
   * @return String file name
   */
  private String getOldFileName() {
    String prefix = account == null ? "general" : Long.toString(account.getNumber());
    // The older name without the practice id, read only as a fallback for existing files.
    return prefix + ".notes";
  }
  
  /**
   * Save the notes.
   */
  private class SaveAction extends AbstractAction {
    
    /**
     * Create action and add icon and shortcut combination.
     */
    public SaveAction() {
      putValue(NAME, Strings.getString("Save"));
      putValue(MNEMONIC_KEY, Integer.valueOf(KeyEvent.VK_S));
      putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_S, KeyEvent.CTRL_DOWN_MASK));
      URL url = GaldaFen.getResource("images/save16.gif");
      if (url != null) {
        putValue(SMALL_ICON, new ImageIcon(url));
      }
    }
    
    /**
     * {@inheritDoc}
     */
    public void actionPerformed(final ActionEvent e) {
      // dirty is cleared only when every part of the save succeeded.
      if (commitChanges()) {
        GaldaFen.showInformation("The Messages were saved successfully.", "Save");
        dirty = false;
      }
    }
  }
  
  /**
   * Print the account notes.
   */
  private class PrintAction extends AbstractAction {
    
    /**
     * Create the print action menu option
     */
    public PrintAction() {
      putValue(NAME, "Print");
      putValue(MNEMONIC_KEY, Integer.valueOf(KeyEvent.VK_P));
      putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_P, KeyEvent.CTRL_DOWN_MASK));
      putValue(SMALL_ICON, Application.getInstance().getTinyIcon("document-print.png"));
    }
    
    /**
     * Build and print the notes document
     *
     * @see java.awt.event.ActionListener#actionPerformed(ActionEvent)
     */
    public void actionPerformed(ActionEvent e) {
      try {
        // The plain text of the internal notes is printed, without formatting; statement notes are
        // not included.
        AccountNotesPrint print = new AccountNotesPrint(account, notesText.getDocument().getText(0, notesText.getDocument().getLength()));
        new JasperDocumentBuilder(print).buildDocument();
        JasperDocumentPrinter.printDocument(print);
      } catch (BadLocationException e1) {
        // A bad offset is only logged and nothing is printed.
        LogUtils.logException(e1);
      }
    }
  }
  
  /*---------------------------------------------------------------------------------------------------------------------
   * DocumentListener methods
   ---------------------------------------------------------------------------------------------------------------------*/
  
  /**
   * {@inheritDoc}
   */
  @Override
  public void changedUpdate(final DocumentEvent e) {
    dirty = true;
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public void insertUpdate(final DocumentEvent e) {
    dirty = true;
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public void removeUpdate(final DocumentEvent e) {
    dirty = true;
  }
  
  /*---------------------------------------------------------------------------------------------------------------------
   * GUI components and methods
   ---------------------------------------------------------------------------------------------------------------------*/
  
  /**
   * This method initializes mainPanel
   * @return javax.swing.JPanel
   */
  private JPanel getMainPanel() {
    // Builders are lazy and reuse the field, so calling them again returns the same component.
    if (mainPanel == null) {
      mainPanel = new JPanel();
      mainPanel.setBorder(new EmptyBorder(3, 3, 3, 3));
      mainPanel.setLayout(new BorderLayout(2, 2));
      mainPanel.add(getCenterPanel(), BorderLayout.CENTER);
      mainPanel.add(getButtonPanel(), BorderLayout.SOUTH);
      // Added after the centre panel because the toolbar's formatter needs notesText and stmtText
      // already created.
      mainPanel.add(getToolBar(), BorderLayout.NORTH);
    }
    return mainPanel;
  }
  
  /**
   * Return the panel holding the toolbars.
   *
   * @return JPanel
   */
  private JPanel getToolBar() {
    if (toolsPanel == null) {
      toolsPanel = new JPanel();
      BoxLayout boxLayout = new BoxLayout(toolsPanel, BoxLayout.Y_AXIS);
      toolsPanel.setLayout(boxLayout);
      toolBar = new JToolBar();
      toolBar.setFloatable(false);
      toolBar.setFloatable(false);
      toolBar.setBorder(null);
      JButton button = null;
      button = toolBar.add(new SaveAction());
      button.setFocusable(false);
      toolBar.addSeparator();
      button = toolBar.add(new PrintAction());
      button.setFocusable(false);
      toolBar.addSeparator();
      // Both panes share one formatter.
      toolBar.add(new FormatterToolsPanel(new JTextPane[] {notesText, stmtText}));
      toolBar.add(getPopupCheck());
      toolsPanel.add(toolBar);
      JToolBar variableBar = new JToolBar();
      variableBar.setFloatable(false);
      variableBar.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
      variableBar.add(getVariableSelector());
      // The selector may be null here if it failed to build.
      variableBar.add(new AddVariableAction(selector, true));
      toolsPanel.add(variableBar);
    }
    return toolsPanel;
  }
  
  private JTextPane getNotesText() {
    if (notesText == null) {
      notesText = new JTextPane();
      notesText.setBorder(new EmptyBorder(2, 3, 2, 3));
      notesText.setContentType("text/rtf");
      notesText.putClientProperty("selectOnFocus", Boolean.FALSE);
      notesText.getStyledDocument().putProperty("__EndOfLine__", "\n");
      notesText.setEditable(false);
      // Replacing the pane's document counts as a change.
      notesText.addPropertyChangeListener(new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent evt) {
          if (evt.getPropertyName().equals("document")) {
            dirty = true;
          }
        }
      });
    }
    return notesText;
  }
  
  private JScrollPane getNotesScroll() {
    if (notesScroll == null) {
      notesScroll = new JScrollPane();
      notesScroll.setViewportView(getNotesText());
      notesScroll.setPreferredSize(new Dimension(350, 150));
      notesScroll.setBorder(MesBorders.getStandardBorder());
    }
    return notesScroll;
  }
  
  /**
   * This method initializes buttonPanel
   * @return javax.swing.JPanel
   */
  private JPanel getButtonPanel() {
    if (buttonPanel == null) {
      buttonPanel = new JPanel();
      buttonPanel.setLayout(new ButtonAreaLayout());
      JButton button = null;
      button = new JButton("Done");
      button.setMnemonic('d');
      button.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          // Done closes without asking; dispose does not fire windowClosing, so unsaved edits are
          // dropped silently.
          dispose();
        }
      });
      buttonPanel.add(button);
      button = new JButton("Edit");
      button.setMnemonic('e');
      button.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          editMode();
        }
      });
      buttonPanel.add(button);
    }
    return buttonPanel;
  }
  
  private void editMode() {
    // Swaps Done and Edit for Save and Cancel; the swap is not undone, since both new buttons
    // close the dialog.
    buttonPanel.removeAll();
    JButton button = null;
    button = new JButton("Save");
    button.setMnemonic('s');
    button.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // The dialog closes whether or not the save succeeded.
        commitChanges();
        dispose();
      }
    });
    buttonPanel.add(button);
    button = new JButton("Cancel");
    button.setMnemonic('c');
    button.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        dispose();
      }
    });
    buttonPanel.add(button);
    notesText.setEditable(true);
    stmtText.setEditable(true);
    buttonPanel.repaint();
    mainPanel.repaint();
    // Repacks so the new buttons fit.
    pack();
  }
  
  /**
   * Return a JCheckBox used to indicate whether account should be displayed automatically.
   * @return JCheckBox
   */
  private JCheckBox getPopupCheck() {
    if (popupCheck == null) {
      popupCheck = new JCheckBox("Auto Popup");
      popupCheck.setOpaque(false);
      popupCheck.setFocusable(false);
    }
    return popupCheck;
  }
  
  /**
   * This method initializes centerPanel
   * @return javax.swing.JPanel
   */
  private JPanel getCenterPanel() {
    if (centerPanel == null) {
      centerPanel = new JPanel();
      centerPanel.setLayout(new BoxLayout(centerPanel, BoxLayout.Y_AXIS));
      centerPanel.add(getNotesPanel());
      centerPanel.add(getStmtPanel());
    }
    return centerPanel;
  }
  
  /**
   * Return a panel with a text area for internal notes.
   * @return JPanel
   */
  private JPanel getNotesPanel() {
    if (notesPanel == null) {
      notesPanel = new JPanel();
      notesPanel.setLayout(new BorderLayout());
      notesPanel.add(new FieldLabel("Internal Notes"), BorderLayout.NORTH);
      notesPanel.add(getNotesScroll(), BorderLayout.CENTER);
    }
    return notesPanel;
  }
  
  private JPanel getStmtPanel() {
    if (stmtPanel == null) {
      stmtPanel = new JPanel();
      stmtPanel.setLayout(new BorderLayout());
      stmtPanel.add(new FieldLabel("Statement Notes"), BorderLayout.NORTH);
      stmtPanel.add(getStmtScroll(), BorderLayout.CENTER);
      stmtPanel.setMinimumSize(new Dimension(100, 80));
    }
    return stmtPanel;
  }
  
  private JScrollPane getStmtScroll() {
    if (stmtScroll == null) {
      stmtScroll = new JScrollPane();
      stmtScroll.setViewportView(getStmtText());
      stmtScroll.setPreferredSize(new Dimension(350, 150));
      stmtScroll.setBorder(MesBorders.getStandardBorder());
    }
    return stmtScroll;
  }
  
  private JTextPane getStmtText() {
    if (stmtText == null) {
      stmtText = new JTextPane();
      stmtText.setBorder(new EmptyBorder(2, 3, 2, 3));
      stmtText.putClientProperty("selectOnFocus", Boolean.FALSE);
      stmtText.setContentType("text/rtf");
      stmtText.setEditable(false);
      stmtText.addPropertyChangeListener(new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent evt) {
          if (evt.getPropertyName().equals("document")) {
            dirty = true;
          }
        }
      });
    }
    return stmtText;
  }
  
  /**
   * Get a variable selector which contains all the variables for an account document
   * @return VariableSelector
   */
  private VariableSelector getVariableSelector() {
    if (selector == null) {
      try {
        IReactor reactor = Application.getInstance().getManager(IObjectContainer.class).resolve(IReactor.class, "galdafen");
        IMetaNode node = reactor.meta().getMetaNode("za.co.galdafen.account_view");
        selector = new VariableSelector();
        selector.setOpaque(false);
        selector.setViewNode(node);
        // This is to initialize the selector with the Node information
        selector.getSelectedVariableName();
      } catch (Exception e) {
        // On failure the selector stays null and a later call tries again.
        Application.showException(null, e.getMessage(), e, false);
      }
    }
    return selector;
  }
  
}
