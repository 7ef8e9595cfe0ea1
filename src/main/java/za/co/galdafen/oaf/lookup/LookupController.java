package za.co.galdafen.oaf.lookup;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.text.JTextComponent;
import javax.swing.text.TextAction;

import za.co.galdafen.utils.Utils;

/**
 * Controller used for managing the lookup on a text component.
 */
public class LookupController 
  implements FocusListener {
  
  /**
   * Hack to add application specific actions to the lookup. This is only used
   * to add a simple action to each button on the popup (by creating a simple 
   * wrapper action that delegates all calls to the wrapped action) - this
   * is by no means a good generic strategy as clearly this solves an 
   * application specific problem. 
   */
  private final class WrapperAction implements Action {
    
    private Action delegate;
    
    private WrapperAction(Action delegate) {
      this.delegate = delegate;
    }

    /**
     * The selection is cleared before the delegate runs so that the delegate sees no item chosen.
     */
    public void actionPerformed(ActionEvent e) {
      // clear selected item because the lookup should be cancelled immediately
      adaptor.setSelectedItem(null);
      // The delegate receives the original event, so its source is the popup button and not this
      // wrapper.
      delegate.actionPerformed(e);
    }

    public Object getValue(String key) {
      return delegate.getValue(key);
    }

    public void putValue(String key, Object value) {
      delegate.putValue(key, value);
    }

    public void setEnabled(boolean b) {
      delegate.setEnabled(b);
    }

    public boolean isEnabled() {
      return delegate.isEnabled();
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
      delegate.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
      delegate.removePropertyChangeListener(listener);
    }
    
  }
  
  /**
   * Action that plays a sound (on most systems) if an illegal action is
   * triggered.
   */
  private static final class ErrorAction extends TextAction {

    public ErrorAction() {
      super("provide-error-feedback");
    }

    public void actionPerformed(ActionEvent e) {
      UIManager.getLookAndFeel().provideErrorFeedback(getTextComponent(e));
    }

  }
  
  /**
   * Inner class which handles the different navigation actions through the
   * list component.
   */
  private class NavigationAction extends TextAction {

    public static final int UP        = 0;
    public static final int DOWN      = 1;
    public static final int PAGE_UP   = 2;
    public static final int PAGE_DOWN = 3;

    private int type;

    public NavigationAction(String name, int type) {

      super(name);
      this.type = type;
    }

    /**
     * showPopup() does nothing unless the text component has focus, is showing and holds non-empty
     * text, so on an empty field the keys still navigate but no popup opens.
     */
    public void actionPerformed(ActionEvent e) {
      
      // the popup should appear if it is not already showing
      showPopup();
      switch (type) {
        
        case UP:
          adaptor.selectPrevious();
          break;
          
        case DOWN: 
          adaptor.selectNext();
          // DOWN and PAGE_DOWN try again after moving, which is how they reopen a hidden popup.
          showPopup();
          break;
          
        case PAGE_UP: 
          adaptor.pageUp();
          break;
          
        case PAGE_DOWN: 
          adaptor.pageDown(); 
          showPopup();
          break;
          
      }
    }
  }
  
  
  /**
   * Error action that can be invoked for rejected user actions - it plays an
   * error sound when invoked. 
   */ 
  private static final ErrorAction errorAction = new ErrorAction(); 
  
  
  /**
   * If <code>true</code> only values will be allowed that are in the list. 
   */
  private boolean strictMatching;

  /**
   * The adaptor binding the text component and the content component.
   */
  private LookupAdaptor adaptor;
  
  /**
   * <code>true</code> if the popup should appear when the text component 
   * gains focus.
   */
  private boolean popupOnFocus = false;

  /**
   * Reference to the pop up (if one is showing).
   */
  private Popup popup;

  /**
   * The xoffset (in screen coordinates) of the popup relative to the parent's top
   * left hand corner.
   */
  private int xOffset = 0;

  /**
   * List of actions added at the bottom of the popup. These actions will be 
   * displayed as buttons.
   */
  private Action[] lookupActions;
  
  /** 
   * Runnable which gets scheduled on the Event Dispatch thread in order to
   * display the popup once the text component has been updated. This 
   * ensures that the popup shows up on the text component at exactly the 
   * correct position.
   */
  private final Runnable popupDisplayer = new Runnable() {

    public void run() {

      if (!adaptor.isPopupShowing()) {
        showPopup();
      }
    }
  };

  /** 
   * Key and mouse handler for the text component. 
   */
  private final class TextHandler extends MouseAdapter implements KeyListener {
   
    public void keyPressed(KeyEvent e) {
      // The popup must still be showing here; keyTyped below may hide it, and Escape is consumed
      // only while the popup is open, so a closed popup lets the host table or combo box handle
      // it.
      if ((e.getKeyCode() == KeyEvent.VK_ESCAPE  || e.getKeyChar() == KeyEvent.VK_ESCAPE) &&
          adaptor.isPopupShowing()) {

        // the consume() call is necessary else escape will reset the cell when
        // the escape key is pressed for JTable additionally as the JComboBox 
        // also toggles when escape is pressed, escape needs to be consumed
        e.consume();
      }
    }

    public void keyReleased(KeyEvent e) { /* no-op */ }      

    public void keyTyped(KeyEvent e) {

      // In keyTyped the key code is VK_UNDEFINED, so the character test is the one that matches
      // Escape.
      if (e.getKeyCode() == KeyEvent.VK_ESCAPE  || e.getKeyChar() == KeyEvent.VK_ESCAPE) {
        // Escape clears the selection even when no popup is showing.
        adaptor.setSelectedItem(null);
        if (adaptor.isPopupShowing()) {
          killPopup();
          e.consume();
        }
      } else {
        // This is deferred so the popup opens after the typed character has reached the document
        // and the text component.
        EventQueue.invokeLater(popupDisplayer);
      }
    }
    
    public void mouseClicked(MouseEvent e) {
      // A double click toggles the popup; single clicks leave it alone.
      if (e.getClickCount() > 1) {
        if (adaptor.isPopupShowing()) {
          killPopup();
        } else {
          showPopup();
        }
      }
    }

  } 

  /**
   * Popup content handler.
   */
  private MouseListener contentHandler = new MouseAdapter() {

    public void mouseClicked(MouseEvent e) {
      
      if (e.getClickCount() > 1) {
        // kill popup on double click
        killPopup();
        
        // post an action event to indicate that the selection was finalised by 
        // made by the user - prevents the popup from appearing again on a
        // JTextComponent as soon as focus is lost, e.g. closing a JDialog
        if (adaptor.getTextComponent() instanceof JTextField) {
          ((JTextField) adaptor.getTextComponent()).postActionEvent();
        }
      }
    }
  };

  private TextHandler textHandler;

  /**
   * The text component to which this lookup is bound. 
   */
  private JTextComponent textComponent;


  /**
   * Creates a new lookup controller with the specified text component linked to 
   * the lookup on the specified content component. The controller will 
   * automatically and immediately bind itself to the text component. 
   * 
   * @param textComponent the target text component for this lookup.
   * @param adaptor the adaptor between the text component and the content
   *        component.
   * @param strictMatching whether strict matching must be applied.
   */
  public LookupController(
    JTextComponent textComponent, 
    LookupAdaptor adaptor, 
    boolean strictMatching) {
    
    // The handler must exist before addListeners() registers it below.
    this.textHandler = new TextHandler();
    this.textComponent = textComponent;
    this.adaptor = adaptor;
    this.strictMatching = strictMatching;
    
    // The document is swapped before listeners and bindings are installed, and its constructor
    // fills in the adaptor's current selection.
    textComponent.setDocument(createLookupDocument(textComponent, adaptor, strictMatching));
    addListeners(textComponent);
    addContentListeners(adaptor.getContentComponent());
    setKeyBindings(textComponent);
  }
  
  
  /**
   * Creates the lookup document.
   *  
   * @param textComponent the text component for the document.
   * @return the LookupDocument instance.
   */
  protected LookupDocument createLookupDocument(JTextComponent textComponent, LookupAdaptor adaptor, boolean strictMatching) {
    
    return new LookupDocument(
      textComponent.getDocument(), 
      adaptor, 
      strictMatching);
  }

  
  /**
   * Set keybindings on the passed text component.
   */
  private void setKeyBindings(JTextComponent component) {

    InputMap map = component.getInputMap();

    // Under strict matching the text must stay a prefix of a list value, so backspace only extends
    // the selection backwards, and Delete and Ctrl+X play the error sound.
    if (strictMatching) {

      // in strict mode backspace only moves the selection start backwards, 
      // while delete and cut are rejected with error feedback
      map.put(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0), "selection-backward");
      map.put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), errorAction);
      map.put(KeyStroke.getKeyStroke(KeyEvent.VK_X, InputEvent.CTRL_DOWN_MASK), errorAction);
    }
    map.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), new NavigationAction("selectNext", NavigationAction.DOWN));
    map.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), new NavigationAction("selectPrevious", NavigationAction.UP));
    map.put(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0), new NavigationAction("pageDown", NavigationAction.PAGE_DOWN));
    map.put(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0), new NavigationAction("pageUp", NavigationAction.PAGE_UP));
  }
  
  
  /**
   * Adds all default listeners to the specified JTextComponent.
   * 
   * @param component JTextComponent to link the handlers to
   */
  private void addListeners(JTextComponent component) {
    component.addKeyListener(textHandler);
    component.addMouseListener(textHandler);
    component.addFocusListener(this);
  }

  
  /**
   * Adds all default listeners to the specified JComponent.
   * 
   * @param component JComponent to link the handlers to
   */
  private void addContentListeners(JComponent component) {
    component.addMouseListener(contentHandler);
    component.addFocusListener(this);
  }
  
  
  public void focusGained(FocusEvent e) {

    // Focus events from the content component are also delivered here and are ignored.
    if (e.getComponent() == adaptor.getTextComponent()) {
      adaptor.markEntireText();
      // Reapplying the current item makes the content component highlight it again when focus
      // comes back.
      adaptor.setSelectedItem(adaptor.getSelectedItem());
      if (popupOnFocus) {
        showPopup();
      }
    }
  }
  

  /**
   * Displays the popup.
   */
  public synchronized void showPopup() {

    // only show the popup for a focused, visible text component
    if (!(adaptor.getTextComponent().hasFocus() && adaptor.getTextComponent().isShowing())) {
      return;
    }

    // The popup is created once and reused until killPopup() discards it; its position is fixed at
    // creation. For example, with xOffset 10 and a 20-pixel-high field it opens 10 pixels right of
    // the field's left edge, directly below it.
    if (popup == null) {
      Point p = new Point(xOffset, adaptor.getTextComponent().getHeight());
      SwingUtilities.convertPointToScreen(p, adaptor.getTextComponent());
      popup = PopupFactory.getSharedInstance().getPopup(
        adaptor.getTextComponent(), createContentPane(), p.x, p.y);
    }
    
    // The popup is not shown again while the content is already visible, or while the field is
    // empty.
    if ((adaptor.getContentComponent() == null || !adaptor.getContentComponent().isShowing()) &&
        (textComponent.getText().length() > 0)) {

      // Any exception from show() is swallowed, so a failed show leaves the popup created but
      // hidden.
      try {
        popup.show();
      } catch(Exception e) {
        // ignored
      }
    }
  }
  
  
  /**
   * Creates the content pane for the popup, containing the scrollable content
   * component and, if lookup actions are set, a row of buttons for them.
   *   
   * @return the content pane.
   */
  private Component createContentPane() {
    
    JPanel panel = new JPanel();
    panel.setLayout(new BorderLayout(3, 3));
    panel.add(createScrollPane(), BorderLayout.CENTER);
    panel.setBorder(UIManager.getBorder("PopupMenu.border"));
    
    if (lookupActions != null && lookupActions.length > 0) {
      JPanel buttonPanel = new JPanel();
      buttonPanel.setLayout(new FlowLayout(FlowLayout.TRAILING, 3, 3));
      for (Action action : lookupActions) {
        JButton button = new JButton(new WrapperAction(action));
        // A focusable button would take focus from the text component, and focusLost() would then
        // hide the popup.
        button.setFocusable(false);
        buttonPanel.add(button);
      }
      panel.add(buttonPanel, BorderLayout.SOUTH);
    }
    return panel;
  }

  /**
   * Helper method for creating the popup scrollpane. 
   */
  private JScrollPane createScrollPane() {
    
    JScrollPane scrollpane = new JScrollPane(adaptor.getContentComponent());
    scrollpane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    return scrollpane;
  }

  /**
   * As content list is added to popup panel JTextComponent remains focused, 
   * however, as soon as a component within the popup get focus this method
   * gets called; we use this notification to determine whether the popup
   * has been dismissed by the user or not (i.e. if the component losing focus
   * is not from within the popup we can be sure that the popup has been 
   * dismissed). Note that we have to schedule this on the event dispatch 
   * thread, otherwise the popup will not hide itself.
   */
  public void focusLost(FocusEvent e) {
    
    // Focus is handed back to the text component so typing keeps reaching the lookup.
    if (e.getComponent() == adaptor.getContentComponent()) {
      adaptor.getTextComponent().requestFocus();
    }
    
    // Any focus move other than into the content component hides the popup.
    if (e.getOppositeComponent() != adaptor.getContentComponent()) {
      // the first part of this method can get called when the popup is 
      // being setup, that is before the popup is even visible - so we 
      // schedule hiding the popup on the event dispatch thread as this 
      // guarantees that it is showing 
      EventQueue.invokeLater(new Runnable() {
        public void run() {
          killPopup();
        }
      });
    }
  }

  
  /**
   * Kills the popup if it exists and is showing.
   */
  public synchronized void killPopup() {
    // A popup that was created but never shown is kept and reused by the next showPopup().
    if (popup != null && adaptor.isPopupShowing()) {
      popup.hide();
      popup = null;
    }
  }

  
  /**
   * Sets the popupOffset to the value specified.
   * 
   * @param x Horizontal offset
   */
  public synchronized void setPopupOffset(int x) {
    // The offset applies only to a popup created later; a popup already created keeps its
    // position.
    xOffset = x;
  }
  
  
  /**
   * Returns whether the popup is shown when the text component gains focus.
   * @return <code>true</code> if the popup is shown when the text component
   *         gains focus; otherwise false.
   */
  public boolean isPopupOnFocus() {
    return popupOnFocus;
  }


  /**
   * Sets whether the popup should be shown when the text component gains 
   * focus.
   * 
   * @param popupOnFocus whether the popup should be shown when the text 
   *        component gains focus.
   */
  public void setPopupOnFocus(boolean popupOnFocus) {
    this.popupOnFocus = popupOnFocus;
  }


  /**
   * Sets the text component. 
   * 
   * @param textComponent the text component to set.
   */
  public void setTextComponent(JTextComponent textComponent) {
    
    if (!Utils.equals(textComponent, this.textComponent)) {
      // The new component's current document is wrapped, and its text is replaced with the
      // adaptor's selected item.
      textComponent.setDocument(new LookupDocument(
        textComponent.getDocument(),
        this.adaptor,
        strictMatching));
      // The old component's handlers are removed so the two components do not both drive this
      // controller.
      if (this.textComponent != null) {
        this.textComponent.removeKeyListener(this.textHandler);
        this.textComponent.removeMouseListener(this.textHandler);
        this.textComponent.removeFocusListener(this);
      }
      this.textComponent = textComponent;
      addListeners(textComponent);
      setKeyBindings(textComponent);
    }
  }


  /**
   * Retrieves the adaptor used by this controller. 
   * 
   * @return the adaptor.
   */
  public LookupAdaptor getAdaptor() {
    return adaptor;
  }


  /**
   * Sets the adaptor used by this controller.
   *  
   * @param adaptor the adaptor to set.
   */
  public void setAdaptor(LookupAdaptor adaptor) {
    
    if (!Utils.equals(this.adaptor, adaptor)) {
      if (this.adaptor != null) {
        // The content listeners move to the new adaptor's content component.
        this.adaptor.getContentComponent().removeMouseListener(this.contentHandler);
        this.adaptor.getContentComponent().removeFocusListener(this);
      }
      this.adaptor = adaptor;
      if (textComponent != null) {
        // The old lookup document is unwrapped first, so the new one does not pass edits on to it.
        if (textComponent.getDocument() instanceof LookupDocument) {
          textComponent.setDocument(((LookupDocument) textComponent.getDocument()).getDelegate());
        }
        textComponent.setDocument(createLookupDocument(textComponent, adaptor, strictMatching));
      }
      addContentListeners(adaptor.getContentComponent());
    }
  }


  /**
   * Retrieves the lookup actions.
   * 
   * @return the actions.
   */
  public Action[] getLookupActions() {
    return lookupActions;
  }


  /**
   * Sets the list of actions that can be added to the popup pane. These actions
   * will be displayed as buttons.
   *  
   * @param lookupActions the actions.
   */
  public void setLookupActions(Action[] lookupActions) {
    this.lookupActions = lookupActions;
  }

}
