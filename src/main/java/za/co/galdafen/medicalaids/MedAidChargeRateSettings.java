/*
 * Holds the charge rate a practice sets for a medical aid scheme, plan or option, keyed by those
 * three codes, and loads and stores these rows through CacheManager queries named in the Strings
 * resources. Scheme, plan and option objects are loaded lazily from their codes. The setters keep
 * the three consistent: setting an option also sets its plan and scheme, and setting a plan or
 * scheme that no longer matches clears the levels below it. The static get methods fall back from
 * option to plan to scheme to the practice default, and setAll compares saved rows with a new
 * array to insert, update and delete.
 */
package za.co.galdafen.medicalaids;

import java.io.IOException;
import java.sql.Connection;
import java.util.HashSet;
import java.util.logging.Logger;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.data.Strings;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.utils.logging.LogUtils;

public final class MedAidChargeRateSettings {
    /**
     * Each object field is paired with a code. The codes are what equals, hashCode and the
     * database use, and each object is loaded from its code on demand.
     */
    private Scheme scheme;
    private String schCode;
    private Plan plan;
    private String planCode;
    private Option option;
    private String optCode;

    private String chargeRate;

    public Option getOption() {
        // Loads the option from optCode on first use. A failed load is logged and leaves option
        // null, so the next call tries again.
        if (option == null && optCode != null && optCode.length() > 0) {
            try {
                option = Option.getOption(optCode);
            } catch (CacheException e) {
                LogUtils.logException(e);
            }
        }
        return option;
    }

    public void setOption(Option option) {
        this.option = option;
        // The plan is set first, so setPlan's check compares the new option's plan with itself and
        // keeps the option. For example, option O in plan P of scheme S also sets P and S, along
        // with their codes.
        if (option != null) {
            setPlan(option.getPlan());
            optCode = option.getCode();
        } else {
            optCode = null;
        }
    }

    public Plan getPlan() {
        if (plan == null) {
            // Prefers the loaded option's plan and otherwise looks the plan up by planCode; going
            // through setPlan also fills in scheme and schCode.
            if (getOption() != null) {
                setPlan(option.getPlan());
            } else if (planCode != null && planCode.length() > 0) {
                setPlan(Plan.getPlan(planCode));
            }
        }
        return plan;
    }

    public void setPlan(Plan plan) {
        this.plan = plan;
        planCode = (plan == null ? null : plan.getCode());
        // Clearing the plan clears the option too. A non-null plan sets its own scheme and drops
        // any option that belongs to a different plan.
        if (plan == null) {
            setOption(null);
        } else {
            setScheme(plan.getScheme());
            if (getOption() != null && !option.getPlan().equals(plan)) {
                setOption(null);
            }
        }
    }

    public Scheme getScheme() {
        if (scheme == null) {
            // Uses the same order as getPlan: derive the scheme from the plan, else load it by
            // schCode. An IOException is logged and leaves scheme null.
            if (getPlan() != null) {
                setScheme(plan.getScheme());
            } else if (schCode != null && schCode.length() > 0) {
                try {
                    setScheme(Scheme.getScheme(schCode));
                } catch (IOException e) {
                    Logger.getLogger(getClass().getName()).severe(e.getMessage());
                    LogUtils.logException(e);
                }
            }
        }
        return scheme;
    }

    public void setScheme(Scheme scheme) {
        this.scheme = scheme;
        this.schCode = (scheme == null ? null : scheme.getCode());
        // Drops the plan, and through setPlan(null) the option, when the scheme is cleared or
        // differs from the plan's scheme. getPlan may first load the plan from the option or
        // planCode, so this check also covers codes that were read but not yet loaded.
        if (getPlan() != null && (scheme == null || !plan.getScheme().equals(scheme))) {
            setPlan(null);
        }
    }

    public String getChargeRate() {
        return chargeRate;
    }

    public void setChargeRate(String chargeRate) {
        this.chargeRate = chargeRate;
    }

    /**
     * Equality compares only the scheme, plan and option codes, each null-aware, and ignores
     * chargeRate and the loaded objects; setAll relies on this to find the saved row with the same
     * key.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MedAidChargeRateSettings)) {
            return false;
        }
        MedAidChargeRateSettings that = (MedAidChargeRateSettings) o;
        if (this.schCode == null) {
            if (that.schCode != null) {
                return false;
            }
        } else if (that.schCode == null || !this.schCode.equals(that.schCode)) {
            return false;
        }

        if (this.planCode == null) {
            if (that.planCode != null) {
                return false;
            }
        } else if (that.planCode == null || !this.planCode.equals(that.planCode)) {
            return false;
        }

        if (this.optCode == null) {
            if (that.optCode != null) {
                return false;
            }
        } else if (that.optCode == null || !this.optCode.equals(that.optCode)) {
            return false;
        }
        return true;

    }

    @Override
    public int hashCode() {
        // The sum of the three code hashes plus 6, with null counting as 0, so equal keys hash
        // alike; for example, codes "A", null, null give 6 + 65 = 71.
        return 6 + (schCode == null ? 0 : schCode.hashCode())
                + (planCode == null ? 0 : planCode.hashCode()) + (optCode == null ? 0 : optCode.hashCode());
    }

    /**
     * Returns one object per row for the current practice, in query order; an empty result gives
     * an empty array.
     */
    public static MedAidChargeRateSettings[] getAll() throws CacheException {
        String command = Strings.formatString("MoreMedicalAidSettings.GetAll", SQLUtils.valueToParam(Practice
                .getInstance().getId())); //$NON-NLS-1$
        Object[][] results = CacheManager.executeQuery(command);
        MedAidChargeRateSettings[] settingsArray = new MedAidChargeRateSettings[results.length];
        for (int i = 0; i < settingsArray.length; i++) {
            settingsArray[i] = new MedAidChargeRateSettings();
            settingsArray[i].readFromArray(results[i]);
        }

        return settingsArray;
    }

    private void readFromArray(Object[] data) {
        // Columns are read as practice id, scheme code, plan code, option code, charge rate. The
        // first column is skipped, and getAllAsArray writes this same order.
        int c = 0;
        ++c; // PRACTICE_ID
        schCode = SQLUtils.nullableFieldToString(data[c++]);
        planCode = SQLUtils.nullableFieldToString(data[c++]);
        optCode = SQLUtils.nullableFieldToString(data[c++]);
        chargeRate = SQLUtils.nullableFieldToString(data[c++]);
    }

    public static void setAll(Connection connection, MedAidChargeRateSettings[] settingsArray)
            throws CacheException {
        // Saved rows are loaded first and held in a set keyed by codes. Each incoming entry found
        // there is updated and removed from the set; every other entry is inserted.
        MedAidChargeRateSettings[] currentSettingsArray = getAll();
        HashSet<MedAidChargeRateSettings> currentSettings = new HashSet<>();
        for (int i = 0; i < currentSettingsArray.length; i++) {
            currentSettings.add(currentSettingsArray[i]);
        }

        // UPDATE NEW AND CHANGED SETTINGS
        for (int i = 0; i < settingsArray.length; i++) {
            String command;
            // For each code, " IS " is passed with a null value and "=" otherwise, so the query
            // can match a null code; in SQL, a comparison using = against NULL never matches.
            Object[] command_params = new Object[] {SQLUtils.valueToParam(Practice.getInstance().getId()),
                                                    settingsArray[i].schCode == null ? " IS " : "=", //$NON-NLS-1$//$NON-NLS-2$
                                                    SQLUtils.valueToParam(settingsArray[i].schCode),
                                                    settingsArray[i].planCode == null ? " IS " : "=", //$NON-NLS-1$//$NON-NLS-2$
                                                    SQLUtils.valueToParam(settingsArray[i].planCode),
                                                    settingsArray[i].optCode == null ? " IS " : "=", //$NON-NLS-1$//$NON-NLS-2$
                                                    SQLUtils.valueToParam(settingsArray[i].optCode),
                                                    SQLUtils.valueToParam(settingsArray[i].chargeRate)};
            if (currentSettings.contains(settingsArray[i])) {
                command = Strings.formatString("MoreMedicalAidSettings.Update", command_params); //$NON-NLS-1$
                // Removing the key means a key repeated in the input is updated the first time and
                // inserted on later occurrences.
                currentSettings.remove(settingsArray[i]);
            } else {
                command = Strings.formatString("MoreMedicalAidSettings.Insert", command_params); //$NON-NLS-1$
            }
            CacheManager.executeCommand(connection, command);
        }

        // DELETE REMOVED SETTINGS
        for (MedAidChargeRateSettings setting : currentSettings) {
            // Whatever remains in the set was saved but is absent from the new array, so it is
            // deleted using the same IS or = key matching. All commands run on the caller's
            // connection.
            CacheManager.executeCommand(connection, Strings.formatString(
                    "MoreMedicalAidSettings.Delete", //$NON-NLS-1$
                    new Object[] {SQLUtils.valueToParam(Practice.getInstance().getId()),
                                  setting.schCode == null ? " IS " : "=", //$NON-NLS-1$//$NON-NLS-2$
                                  SQLUtils.valueToParam(setting.schCode),
                                  setting.planCode == null ? " IS " : "=", //$NON-NLS-1$//$NON-NLS-2$
                                  SQLUtils.valueToParam(setting.planCode),
                                  setting.optCode == null ? " IS " : "=", //$NON-NLS-1$//$NON-NLS-2$
                                  SQLUtils.valueToParam(setting.optCode)}));
        }
    }

    public static MedAidChargeRateSettings get(Scheme scheme) throws CacheException {
        MedAidChargeRateSettings settings = null;
        String command = Strings.formatString("MoreMedicalAidSettings.GetForScheme", //$NON-NLS-1$
                new Object[] {SQLUtils.valueToParam(Practice.getInstance().getId()),
                              SQLUtils.valueToParam(scheme.getCode())});
        Object[][] results = CacheManager.executeQuery(command);
        if (results.length > 0) {
            settings = new MedAidChargeRateSettings();
            settings.readFromArray(results[0]);
        }
        // When no row exists for the scheme, the practice default is returned.
        return settings == null ? getDefault() : settings;
    }

    private static MedAidChargeRateSettings getDefault() throws CacheException {
        MedAidChargeRateSettings settings = new MedAidChargeRateSettings();
        String command = Strings.formatString("MoreMedicalAidSettings.GetDefault", //$NON-NLS-1$
                new Object[] {SQLUtils.valueToParam(Practice.getInstance().getId())});
        Object[][] results = CacheManager.executeQuery(command);
        // With no default row, the result is still an object, with every code and the charge rate
        // null.
        if (results.length > 0) {
            settings.readFromArray(results[0]);
        }
        return settings;
    }

    public static MedAidChargeRateSettings get(Option option) throws CacheException {
        MedAidChargeRateSettings settings = null;
        String command = Strings.formatString("MoreMedicalAidSettings.GetForOption", //$NON-NLS-1$
                new Object[] {SQLUtils.valueToParam(Practice.getInstance().getId()),
                              SQLUtils.valueToParam(option.getCode())});
        Object[][] results = CacheManager.executeQuery(command);
        if (results.length > 0) {
            settings = new MedAidChargeRateSettings();
            settings.readFromArray(results[0]);
        }
        // When no option row exists, this falls back to the option's plan and, through get(Plan),
        // to the scheme and then the default. For example, an option and plan with no rows but a
        // scheme with one return the scheme's settings. An option without a plan and without its
        // own row gives null.
        return settings == null ? (option.getPlan() == null ? settings : get(option.getPlan()))
                : settings;
    }

    static MedAidChargeRateSettings get(Plan plan) throws CacheException {
        MedAidChargeRateSettings settings = null;
        String command = Strings.formatString("MoreMedicalAidSettings.GetForPlan", //$NON-NLS-1$
                new Object[] {SQLUtils.valueToParam(Practice.getInstance().getId()),
                              SQLUtils.valueToParam(plan.getCode())});
        Object[][] results = CacheManager.executeQuery(command);
        if (results.length > 0) {
            settings = new MedAidChargeRateSettings();
            settings.readFromArray(results[0]);
        }
        return settings == null ? get(plan.getScheme()) : settings;
    }

    public static Object[][] getAllAsArray(MedAidChargeRateSettings[] settings) {
        // Each preallocated row is replaced by a five-element array in readFromArray's column
        // order, starting with the current practice id.
        Object[][] array = new Object[settings.length][5];
        for (int i = 0; i < settings.length; i++) {
            array[i] = new Object[] {Practice.getInstance().getId(), settings[i].schCode,
                                     settings[i].planCode, settings[i].optCode,
                                     settings[i].chargeRate};
        }
        return array;
    }
}
