package za.co.galdafen.oaf.components;

import com.jgoodies.validation.view.ValidationComponentUtils;

import java.awt.EventQueue;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTextField;

import org.jdesktop.jxlayer.JXLayer;

/**
 * Controls validation feedback for components that are affected by implementations
 * of {@code ValidationFeedbackProvider}. It provides a common implementation of
 * {@code initializeValidatingComponent()}.
 */
class ValidationFeedbackController implements FocusListener {

    private ValidationFeedbackProvider feedbackProvider;

    public ValidationFeedbackController(ValidationFeedbackProvider feedbackProvider) {
        this.feedbackProvider = feedbackProvider;
    }

    /**
     * Initializes a component that is validated and has validation feedback.
     * The procedure is as follows:
     * <ul>
     * <li>For a {@code JXLayer} its view is initialized instead.</li>
     * <li>This controller is added as focus listener, and the component's
     * mandatory flag and validation message key are set.</li>
     * <li>Date choosers, text fields, combo boxes and buttons get the
     * provider's validating action listener.</li>
     * <li>For a date chooser with focus lost behaviour 3, pressing ENTER on an
     * invalid edit fires the commit action again.</li>
     * <li>For text fields every typed key triggers the delayed validation.</li>
     * </ul>
     */
    protected void initializeValidatingComponent(final JComponent validatingComponent,
        Object key, boolean mandatory) {
        // A JXLayer only decorates its view, so the view is what gets listeners, key and mandatory
        // flag.
        if (validatingComponent instanceof JXLayer) {
            initializeValidatingComponent(
                (JComponent) ((JXLayer) validatingComponent).getView(), key,
                mandatory);

            return;
        }

        validatingComponent.addFocusListener(this);

        ValidationComponentUtils.setMandatory(validatingComponent, mandatory);
        ValidationComponentUtils.setMessageKey(validatingComponent, key);

        if (validatingComponent instanceof DateChooser) {
            final DateChooser chooser = (DateChooser) validatingComponent;
            chooser.addActionListener(feedbackProvider.getValidatingActionListener());
            // The chooser's editor holds the actual keyboard focus, so losing focus there must
            // trigger validation too.
            chooser.getEditor().addFocusListener(this);

            if (chooser.getEditor().getFocusLostBehavior() == 3) {
                chooser.getEditor().addKeyListener(new KeyAdapter() {
                        @Override
                        public void keyPressed(KeyEvent event) {
                            if (!event.isConsumed() && !event.isActionKey() &&
                                    (event.getKeyCode() == KeyEvent.VK_ENTER) &&
                                    event.getModifiers() == 0 &&
                                    !chooser.isEditValid()) {
                                // Deferred with invokeLater so the commit action fires after the
                                // current key event has been fully handled.
                                EventQueue.invokeLater(new Runnable() {
                                        public void run() {
                                            chooser.fireActionPerformed(
                                                "datePickerCommit");
                                        }
                                    });
                            }
                        }
                    });
            }
        } else if (validatingComponent instanceof JTextField) {
            JTextField textField = (JTextField) validatingComponent;
            textField.addActionListener(feedbackProvider.getValidatingActionListener());
            textField.addKeyListener(new KeyAdapter() {
                    @Override
                    public void keyTyped(final KeyEvent event) {
                        // The update runs later via invokeLater so the typed character is already
                        // in the document when the model is read.
                        if (!event.isConsumed() && !event.isActionKey()) {
                            EventQueue.invokeLater(new Runnable() {
                                    public void run() {
                                        feedbackProvider.getDelayedUpdateAction()
                                                        .execute();
                                    }
                                });
                        }
                    }
                });
        } else if (validatingComponent instanceof JComboBox) {
            JComboBox combo = (JComboBox) validatingComponent;

            // An editable combo fires its edits through the editor, a non-editable one through the
            // combo itself.
            if (combo.isEditable()) {
                combo.getEditor()
                     .addActionListener(feedbackProvider.getValidatingActionListener());
            } else {
                combo.addActionListener(feedbackProvider.getValidatingActionListener());
            }
        } else if (validatingComponent instanceof AbstractButton) {
            ((AbstractButton) validatingComponent).addActionListener(feedbackProvider.getValidatingActionListener());
        }
    }

    /**
     * Intentionally empty.
     */
    public void focusGained(FocusEvent event) {
    }

    /**
     * When the focus is transferred away from a field, we only update if it's
     * not a temporary transfer: It updates the model value first, and then
     * fires an update action to initiate the validation.
     */
    public void focusLost(FocusEvent event) {
        // Temporary focus loss, such as to a popup or another window, does not update or validate.
        if (!event.isTemporary()) {
            feedbackProvider.updateModelFromFields();
            feedbackProvider.getDelayedUpdateAction().execute();
        }
    }
}
