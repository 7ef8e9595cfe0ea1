package za.co.galdafen.oaf;

import com.jgoodies.validation.ValidationResult;

import javax.swing.Icon;
import javax.swing.UIManager;

public class OafUtils {

    /**
     * Picks the option-pane icon for the worst severity: errors take precedence over warnings;
     * otherwise null.
     */
    public static Icon getIconForType(ValidationResult result) {
        String key = null;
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
}
