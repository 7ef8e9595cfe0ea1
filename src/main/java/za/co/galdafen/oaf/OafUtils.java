/*
 * Helpers that bridge JGoodies Validation to Swing: one picks a look-and-feel message icon for a
 * validation result, and the other reads a component's validation message key.
 */
package za.co.galdafen.oaf;

import com.jgoodies.validation.ValidationResult;
import com.jgoodies.validation.view.ValidationComponentUtils;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.UIManager;

public class OafUtils {

    public static Icon getIconForType(ValidationResult result) {
        String key = null;
        // Errors take precedence over warnings; a result with neither yields null, so no icon is
        // shown.
        if (result.hasErrors()) {
            key = "OptionPane.errorIcon"; //$NON-NLS-1$
        } else if (result.hasWarnings()) {
            key = "OptionPane.warningIcon"; //$NON-NLS-1$
        }

        if (key != null) {
            return UIManager.getIcon(key);
        }
        return null;
    }

    /**
     * The first message key set on the component (JGoodies Validation 2 keeps a list), or null.
     */
    public static Object getMessageKey(JComponent component) {
        Object[] keys = ValidationComponentUtils.getMessageKeys(component);
        return keys == null || keys.length == 0 ? null : keys[0];
    }
}
