/*
 * Turns each row of the "Med Aid Settings" import into SQL parameters and asks the user, through
 * an UpdateDialog, whether a matching existing row should be overwritten. formatFields must run
 * for a row before the three SQL getters, since they format their templates from the parms array
 * it fills; getUpdate then reads the raw fields kept by that same call. Update-all and ignore-all
 * answers stay on the instance, so once given the dialog is not shown again for later rows.
 */
package za.co.galdafen.administration;

import java.io.IOException;

import za.co.galdafen.data.Strings;
import za.co.galdafen.medicalaids.Option;
import za.co.galdafen.medicalaids.Plan;
import za.co.galdafen.medicalaids.Scheme;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.utils.SQLUtils;
import za.co.galdafen.utils.validation.ValidationUtils;

/**
 * An implementation of <code>Importer</code> for practice Medical Aid
 * Settings.
 */
public class MedAidSettingsImporter implements Importer {
    
    private static final String NAME = "Med Aid Settings";

    /**
     * Read once when the importer is created; every row is written against this practice, whatever
     * its own first value holds.
     */
    private long practiceId = Practice.getInstance().getId();

    private Object[] parms;
    private String[] fields;
    
    /**
     * Set by getUpdate from the dialog and never cleared, so either one answers all later rows at
     * once.
     */
    boolean updateAll = false;
    boolean ignoreAll = false;

    /**
     * Headers passed to the dialog with each row's raw fields; the HTML bodies wrap those headers
     * onto two centred lines.
     */
    private static final String[] colNames = {"Practice Id", "Scheme Code",
        "Plan Code", "Option Code",
        "<html><body align=\"center\">Cons<br>Code</body></html>",
        "<html><body align=\"center\">Cons<br>Price</body></html>",
        "<html><body align=\"center\">Hosp<br>Price</body></html>",
        "<html><body align=\"center\">Min.<br>Disp %</body></html>",
        "<html><body align=\"center\">Service<br>Markup</body></html>",
        "<html><body align=\"center\">Admin<br>Fee</body></html>",
        "<html><body align=\"center\">Pref<br>Prov</body></html>",
        "<html><body align=\"center\">Use<br>82</body></html>",
        "<html><body align=\"center\">Mat<br>Code</body></html>"};
    private UpdateDialog dialog = new UpdateDialog(Application.getInstance().getApplicationFrame());

    @Override
    public boolean checkValid(String tableName) {
        if (NAME.equals(tableName)) {
            return true;
        }
        return false;
    }

    @Override
    public Object[] formatFields(String[] values) {
        fields = values;
        // The three extra slots hold comparison operators placed before the scheme, plan and
        // option values. i advances twice on those cases, so input value k from 4 upwards lands at
        // parms[k + 3]; a 13-value row fills indices 0 to 15.
        parms = new Object[values.length + 3];
        int i = 0;
        for (String value : values) {
            switch (i) {
                case 0:
                    parms[i] = SQLUtils.valueToParam(practiceId);
                    break;
                case 1:
                case 3:
                case 5:
                    // A blank code becomes IS null instead of = value, because an equals test
                    // against SQL NULL never matches; an empty plan code (value 2) gives parms[3]
                    // = " IS " and parms[4] = "null".
                    parms[i++] = value == null || value.equals("") ? " IS "
                            : "=";
                    parms[i] = value == null || value.equals("") ? "null"
                            : SQLUtils.valueToParam(value);
                    break;
                // After the three shifts, index 15 holds the last input value, the material code.
                case 15: //Mat code - could be null
                    parms[i] = ValidationUtils.isBlank(value) ? "null"
                            : SQLUtils.valueToParam(value);
                    break;
                default:
                    parms[i] = SQLUtils.valueToParam(value);
            }
            i++;
        }
        return parms;
    }

    @Override
    public String getExistSQL() {
        return Strings.formatString("MedicalAidSettings.Exists", parms);
    }

    @Override
    public String getUpdateSQL() {
        return Strings.formatString("MedicalAidSettings.Update", parms);
    }

    @Override
    public String getInsertSQL() {
        return Strings.formatString("MedicalAidSettings.Insert", parms);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public boolean getUpdate(Object[][] objects) {
        if (updateAll) {
            return true;
        }
        if (ignoreAll) {
            return false;
        }
        // Builds the dialog's key line from the scheme, plan and option names, writing * for any
        // code that finds no match.
        if (fields.length > 2) {
            String key = "";
            try {
                Scheme scheme = Scheme.getScheme(SQLUtils.fieldToString(fields[1]));
                if (scheme == null) {
                    key += "<b>Scheme</b>: *";
                } else {
                    key += "<b>Scheme</b> " + scheme.getName();
                }
                Plan plan = Plan.getPlan(SQLUtils.fieldToString(fields[2]));
                if (plan == null) {
                    key += ", <b>Plan</b> *";
                } else {
                    key += ",  <b>Plan</b> " + plan.getName();
                }
                Option option = Option.getOption(SQLUtils.fieldToString(fields[3]));
                if (option == null) {
                    key += ", <b>Option</b> *";
                } else {
                    key += ",  <b>Option</b> " + option.getName();
                }
            } catch (IOException ex) {
                // The error is shown but the dialog still opens, with as much of the key as was
                // built.
                Application.showError(ex.getMessage());
            }
            dialog.setKey(key);
        }
        dialog.setData(objects, fields, colNames);
        dialog.setVisible(true);
        // Update all and ignore all also answer the current row.
        if (dialog.getUpdateAll()) {
            updateAll = true;
            return true;
        }
        if (dialog.getIgnoreAll()) {
            ignoreAll = true;
            return false;
        }        
        return dialog.getUpdate();
    }

    @Override
    public boolean isChildRecord() {
        return false;
    }

    @Override
    public void updateChildren() {
        //No child tables
    }
    
    @Override
    public void done() {
        //Nothing to do
    }
    
}
