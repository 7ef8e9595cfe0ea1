package za.co.galdafen.oaf.actions;

import java.awt.EventQueue;

import javax.swing.Action;
import javax.swing.JEditorPane;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.JTextComponent;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.StyledEditorKit;

abstract class CaretHandler implements CaretListener {
    
    private final StyledEditorKit.StyledTextAction action;
   
    CaretHandler(final StyledEditorKit.StyledTextAction action) {
        this.action = action;
    }
    
    /**
     * Keeps the wrapped action's selected state in step with the formatting at the caret.
     */
    public void caretUpdate(final CaretEvent e) {
        
        final JEditorPane editor= getEditor(e);
        if (editor != null) {
            // Deferred so the editor kit's input attributes have been updated for the new caret
            // position before they are read.
            EventQueue.invokeLater(new Runnable() {

                public void run() {
                    
                    // The cast assumes a StyledEditorKit; an editor with any other kit throws
                    // ClassCastException.
                    StyledEditorKit kit= (StyledEditorKit) editor.getEditorKit();
                    MutableAttributeSet attr= kit.getInputAttributes();
                    boolean selected= shouldSelect(attr);
                    action.putValue(Action.SELECTED_KEY, selected);
                }
            });
        }
    }
    /**
     * Get the editor component to process this action. If the text component is not a JEditorPane instance, then return null.
     * @param e
     * @return the editor component, or null if the text component is not an editor.
     */
    protected final JEditorPane getEditor(CaretEvent e) {
    
        JTextComponent component= getTextComponent(e);
        if (component instanceof JEditorPane)
            return (JEditorPane) component;
        return null;
    }
    /**
     * Get the text component to process this action. If the target for this event is a text component, then it is used. Otherwise the most recent
     * focused component is used.
     * @param e
     * @return the text component
     */
    protected final JTextComponent getTextComponent(CaretEvent e) {
    
        if (e != null) {
            Object o= e.getSource();
            if (o instanceof JTextComponent)
                return (JTextComponent) o;
        }
        // Falls back to the most recently focused component when the event is null or its source
        // is not a text component.
        return getFocusedComponent();
    }
    /**
     * @return the text component which had most recently focused.
     */
    protected abstract JTextComponent getFocusedComponent();

    /**
     * Returns whether the action's toggle button selected property should be set or not, as determined from the given attributes.
     * @param attr the attributes according to which the variable toggle button selected property should be set
     * @return true for the selected property to be set, false otherwise.
     */
    protected abstract boolean shouldSelect(AttributeSet attr);
}
