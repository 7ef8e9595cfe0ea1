/*
 * Swing text action that inserts the variable name selected in a VariableSelector into the target
 * text component. It starts enabled only if a name is selected. A listener on the selector's
 * "variableName" property then turns it on or off as that value changes.
 */
package za.co.galdafen.common.ui;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JTextPane;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;
import javax.swing.text.StyledDocument;
import javax.swing.text.TextAction;

import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.VariableSelector;

public class AddVariableAction extends TextAction {
	private VariableSelector selector;
	/**
	 * When true, the action does nothing unless the target is a JTextPane.
	 */
	private boolean onlyTextpanes;
	
	public AddVariableAction(VariableSelector selector, boolean onlyTextpanes) {
		super("AddVariableAction");
		this.onlyTextpanes = onlyTextpanes;
		putValue(NAME, "Insert Variable");
		putValue(MNEMONIC_KEY, (int)'I');
		this.selector = selector;
		setEnabled(selector.getSelectedVariableName() != null);
		
		selector.addPropertyChangeListener("variableName", new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent event) {
				setEnabled(event.getNewValue() != null);
			}
		});
	}
	
	@Override
	public void actionPerformed(ActionEvent event) {
		// TextAction takes the target from the event source, or falls back to the focused text
		// component; it is null when neither is a text component.
		JTextComponent textComponent = getTextComponent(event);
		String selectedVariableName = selector.getSelectedVariableName();
		if(selectedVariableName == null) return;
		if(textComponent == null) return;
		if(onlyTextpanes && !(textComponent instanceof JTextPane)) return;
		
		// The name goes in at the start of the selection, and any selected text stays after it.
		int selectionStart = textComponent.getSelectionStart();
		try {
			Document document = textComponent.getDocument();
			AttributeSet set = null;
			// At position 0 there is no earlier character, so the first one's attributes are used;
			// a caret at 5 copies the element at 4. Plain documents pass null attributes.
			if(document instanceof StyledDocument) {
				// Use the attributes of the character before the caret for the inserted text
				set = ((StyledDocument)document).getCharacterElement(selectionStart == 0 ? selectionStart : selectionStart - 1).getAttributes();
			}
			document.insertString(selectionStart, selectedVariableName, set);
		} catch (BadLocationException e) {
			GaldaFen.showException(e);
		}
	}
}
