package za.co.galdafen.treatment;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Date;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JRootPane;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

import za.co.galdafen.billing.Diagnosis;
import za.co.galdafen.billing.ui.AddKeyToDiagAliasDialog;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.utils.validation.ValidationUtils;

/**
 * Allows user to choose a diagnosis from a popup table showing matching diagnoses
 *
 */
public class DiagnosesLookup {

	/**
	 * Searches return diagnoses valid on this date. It defaults to the moment the lookup was
	 * created.
	 */
	private Date validDate = new Date();
	
	public Date getValidDate() {
		return validDate;
	}

	public void setValidDate(Date validDate) {
		this.validDate = validDate;
	}
	/** editor currently associated with the facade */
	private JTextComponent editor;
	/** lookup component */
	private PopupPanel popupPanel;
	/** drop down popup */
	private Popup popup;
	/** event handler */
	private Controller controller;

	/** support for bound properties */
	private PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
	
	/**
	 * Convenience method to create a lookup attached to the given editor.
	 * 
	 * @param editor
	 * @return A DiagnosesLookup component listening to the given editor
	 */
	public static final DiagnosesLookup create(JTextComponent editor) {
		return new DiagnosesLookup(editor);
	}

	public static final DiagnosesLookup create(JTextComponent editor, boolean primaryLookup) {
		DiagnosesLookup lookup = new DiagnosesLookup(editor);
		lookup.setPrimaryLookup(true);
		return lookup;
	}
	
	/**
	 * Add a listener that will be notified of changes to properties of this lookup instance.
	 * The most relevant property that can be listened to is "selectedDiagnosis"
	 * @param listener PropertyChangeListener to add
	 */
	public void addPropertyChangeListener(PropertyChangeListener listener){
		changeSupport.addPropertyChangeListener(listener);
	}
	
	/**
	 * Remove a listener from notifications of changes to properties of this lookup instance.
	 * @param listener PropertyChangeListener to remove
	 */
	public void removePropertyChangeListener(PropertyChangeListener listener){
		changeSupport.removePropertyChangeListener(listener);
	}
	
	public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener){
		changeSupport.addPropertyChangeListener(propertyName, listener);
	}
	
	public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener){
		changeSupport.removePropertyChangeListener(propertyName, listener);
	}
	
	/**
	 * Constructor sets up the lookup and connects handlers to listen to events on the given text editor
	 * @param editor
	 */
	private DiagnosesLookup(JTextComponent editor) {
		// The controller must exist before setEditor, which registers it as document, key and
		// focus listener.
		controller = new Controller();
		setEditor(editor);
		popupPanel = new PopupPanel();
		popupPanel.addPropertyChangeListener("selectedItem", controller);
	}
	
	/**
	 * Sets the current editor for the facade.
	 * 
	 * @param editor
	 */
	private void setEditor(JTextComponent editor) {
		// clean up from any existing editor
		if (this.editor != null) {
			// Detaching from the old editor stops its edits from driving this popup.
			this.editor.getDocument().removeDocumentListener(controller);
			this.editor.removeKeyListener(controller);
			this.editor.removeFocusListener(controller);
		}
		// set up for new editor
		this.editor = editor;
		if (editor != null) {
			editor.getDocument().addDocumentListener(controller);
			editor.addKeyListener(controller);
			editor.addFocusListener(controller);
		}
	}

	/**
	 * Displays the popup if possible.
	 */
	private void showPopup() {
		// The popup opens only for a focused editor with non-blank text, so focus changes and
		// cleared fields never reopen it.
		if (editor == null || !editor.hasFocus()) {
			return;
		}
		if (ValidationUtils.isBlank(editor.getText())){
			return;
		}
		// hidePopup discards the popup, so each new showing recomputes its position from the
		// editor's current location.
		if (popup == null) {
			Point p = editor.getLocationOnScreen();
			Dimension d = editor.getSize();
			popup = PopupFactory.getSharedInstance().getPopup(editor, popupPanel, p.x + getOffset(), p.y + d.height);
		}
		if (!isPopupShowing()) {
			popup.show();
		}
	}

	/**
	 * Returns the x-offset to display the popup. The offset is the difference
	 * between the x position of the edit field and the position that will right
	 * align the popup within the visible area.
	 */
	private int getOffset() {
		JRootPane rootPane = editor.getRootPane();
		int rootPaneWidth = rootPane.getSize().width;
		Point p = SwingUtilities.convertPoint(editor, 0, 0, editor.getRootPane());
		int editorX = p.x;
		int tableWidth = popupPanel.getPreferredSize().width;
		// Example: root pane width 800, editor at x 600, right inset 0 and table width 300 give a
		// visible width of 200. Because 200 <= 300 and 800 >= 300, the offset is -100 and the
		// popup shifts left to fit.
		int editorVisibleWidth = rootPaneWidth - editorX - rootPane.getInsets().right;
		if (editorVisibleWidth <= tableWidth && rootPaneWidth >= tableWidth) {
			return editorVisibleWidth - tableWidth;
		}
		return 0;
	}

	/**
	 * Closes the popup table
	 */
	private void hidePopup() {
		if (popup != null) {
			popup.hide();
			popup = null;
		}
	}

	/**
	 * Returns true if the popup is showing
	 * 
	 * @return true if the popup is showing
	 */
	private boolean isPopupShowing() {
		return popupPanel.isShowing();
	}

	public Diagnosis getSelectedDiagnosis(){
		return popupPanel.getSelectedDiagnosis();
	}
	
	/**
	 * Listens to document modification, controls the showing of the popup and handles some key events.
	 */
	private class Controller extends KeyAdapter implements DocumentListener, FocusListener,
			PropertyChangeListener {

		private SwingWorker<Diagnosis[], Void> worker;
		
		public Controller() {
		}

		public void changedUpdate(DocumentEvent e) {
			updatePopup();
		}

		public void insertUpdate(DocumentEvent e) {
			updatePopup();
		}

		public void removeUpdate(DocumentEvent e) {
			updatePopup();
		}

		/**
		 * Searches in the background for diagnoses matching the edit text and
		 * shows them in the popup. Clears the selection and hides the popup
		 * when the edit text is empty.
		 */
		private void updatePopup() {
			// Deferred onto the event queue so the editor text is read after the document change
			// has finished.
			EventQueue.invokeLater(new Runnable() {
				@Override
				public void run() {
					// Empty text clears the selection and the results and closes the popup instead
					// of searching.
					if (editor.getText().length()<=0){
						setSelectedDiagnosis(null);
						popupPanel.model.removeAllNodes();
						hidePopup();
						return;
					}
					final String matchText = editor.getText();
					if (ValidationUtils.isNotBlank(matchText)){
						// An unfinished earlier search is cancelled so its older results cannot
						// replace those for the newer text.
						if (worker != null && !worker.isDone() && !worker.isCancelled()){
							worker.cancel(true);
						}
						worker = new SwingWorker<Diagnosis[], Void>() {
							@Override
							protected Diagnosis[] doInBackground() throws Exception {
								// Runs off the event thread, so the search does not block typing.
								return Diagnosis.getSearchResult(matchText, validDate);
							}

							@Override
							protected void done() {
								try {
									// done() runs on the event thread, which makes updating the
									// table here allowed. Cancelled searches are skipped.
									if (!isCancelled()){
										Diagnosis[] diags = get();
										popupPanel.setupTreeTable(diags, matchText);
									}
								} catch (CancellationException | InterruptedException e) {
									//worker cancelled or thread interrupted, nothing to do here
								} catch (ExecutionException e){
									// Failures inside the search are reported with their
									// underlying cause.
									Application.showThrowable(null, null , e.getCause());
								}
							}
						};
						worker.execute();
					}
					if (!isPopupShowing()) {
						showPopup();
					}	
				}
			});
		}

		@Override public void keyPressed(KeyEvent e) {
			switch (e.getKeyCode()) {
			case KeyEvent.VK_DOWN:
				if (isPopupShowing()) {
					popupPanel.selectNext();
					e.consume();
				} else {
					showPopup();
				}
				break;
			case KeyEvent.VK_UP:
				if (isPopupShowing()) {
					popupPanel.selectPrevious();
					e.consume();
				}
				break;
			case KeyEvent.VK_PAGE_DOWN:
				if (isPopupShowing()) {
					popupPanel.pageDown();
					e.consume();
				} else {
					showPopup();
				}
				break;
			case KeyEvent.VK_PAGE_UP:
				if (isPopupShowing()) {
					popupPanel.pageUp();
					e.consume();
				}
				break;
			case KeyEvent.VK_ESCAPE:
				if (isPopupShowing()) {
					hidePopup();
					e.consume();
				}
				break;
			case KeyEvent.VK_ENTER:
				// Enter only takes effect when the popup is showing and a diagnosis is selected.
				chooseRow();
				break;
			case KeyEvent.VK_F2:
				Diagnosis diag = getSelectedDiagnosis(); 
				if (diag != null){
					AddKeyToDiagAliasDialog dlg = new AddKeyToDiagAliasDialog(diag);
					dlg.setVisible(true);
				} 
			default:
				break;
			}
		}

		private void chooseRow(){
			if (isPopupShowing()) {
				Diagnosis diag = getSelectedDiagnosis(); 
				if (diag != null){
					setEditorText(diag.getDisplayName());
					hidePopup();
				} 
			}
		}
		
		/**
		 * Sets the editor text without updating the popup with new matches. 
		 * @param itemText
		 */
		private void setEditorText(String itemText) {
			// The listener is removed while the text is set, so inserting the chosen name does not
			// start a new search and reopen the popup.
			editor.getDocument().removeDocumentListener(this);
			editor.setText(itemText);
			editor.getDocument().addDocumentListener(this);
		}

		/**
		 * Returns the selected diagnosis. Could be null if there is no selection.
		 * @return Selected diagnosis
		 */
		private Diagnosis getSelectedDiagnosis() {
			return popupPanel.getSelectedDiagnosis();
		}

		public void focusGained(FocusEvent e){}

		public void focusLost(FocusEvent e) {
			hidePopup();
			// Moving the caret to the start keeps the beginning of a long diagnosis name visible
			// after leaving the field.
			editor.setCaretPosition(0);
		}

		public void propertyChange(PropertyChangeEvent evt) {
			// A "selectedItem" change from the panel, such as a mouse choice, is handled like
			// Enter.
			if (evt.getPropertyName().equals("selectedItem")) {
				chooseRow();
			}
		}
	}

	public boolean isPrimaryLookup() {
		return popupPanel.isPrimaryLookup();
	}

	public void setPrimaryLookup(boolean primaryLookup) {
		this.popupPanel.setPrimaryLookup(true);
	}
	
	public void setSelectedDiagnosis(Diagnosis diag){
		Diagnosis oldDiag = getSelectedDiagnosis();
		// This is an identity comparison, so an equal but different instance still replaces the
		// selection and fires the event.
		if (oldDiag != diag){
			popupPanel.setSelectedItem(diag);
			changeSupport.firePropertyChange("selectedDiagnosis", oldDiag, diag);
		}
	}
	
	public static void main(String[] args){
		String[] thingies = {"J", "J0", "J03", "J03.", "J03.9", "J03.9 Tonsilitis", "TESTING"};
		Pattern p = Pattern.compile("([A-Za-z])((\\z||\\d{1,2})((\\z||\\.)((\\z||\\d{1,2})(\\z||\\s.*))))");
		
		for(String i:thingies){
			Matcher m = p.matcher(i);
			System.out.println(String.format("%10s %s", i, m.matches()));
			System.out.println(m.group(1) + m.group(3) + m.group(5) + m.group(7));
		}
	}
}
