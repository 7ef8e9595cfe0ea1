/*
 * Backs an editable Swing table of medical aid settings, with one row per MedicalAidSettings and a
 * trailing blank row for adding entries. The constructor sorts the incoming settings by scheme,
 * plan and option name. getValueAt shows "*" for a null scheme, plan or option, and an empty cell
 * for a NaN amount. setCellValue hands each edit to a per-column setter that checks the text,
 * writes it into the row's settings object and fires row events. Plans are looked up within the
 * row's scheme and options within its plan, so an entry is built scheme first, then plan, then
 * option.
 */
package za.co.galdafen.administration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.data.Procedure;
import za.co.galdafen.data.Strings;
import za.co.galdafen.medicalaids.MedicalAidSettings;
import za.co.galdafen.medicalaids.Option;
import za.co.galdafen.medicalaids.Plan;
import za.co.galdafen.medicalaids.Scheme;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.components.table.ValidatingTableModel;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.practice.PracticeType;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.MesTable;
import za.co.galdafen.utils.logging.LogUtils;

final class MedicalAidSettingsTableModel extends ValidatingTableModel {
    /**
     * Column indices used by getValueAt, setCellValue, getColumnClass and getColumnIndex; colNames
     * is indexed by the same numbers, so reordering columns means changing both.
     */
    public static final int COLUMN_SCHEME = 0;
    public static final int COLUMN_PLAN = 1;
    public static final int COLUMN_OPTION = 2;
    public static final int COLUMN_CONS = 3;
    public static final int COLUMN_CONS_PRICE = 4;
    public static final int COLUMN_HOSP_PRICE = 5;
    public static final int COLUMN_MIN_DISP = 6;
    public static final int COLUMN_PROC_MARKUP = 7;
    public static final int COLUMN_ADMIN_FEE = 8;
    public static final int COLUMN_PREF_PROV = 9;
    public static final int COLUMN_USE_82_PRE = 10;
    public static final int COLUMN_MAT_CODE = 11;
    /**
     * Also returned by getColumnIndex for the key "count".
     */
    private static final int COLUMN_COUNT = 12;
    /**
     * The HTML lets two-word titles wrap onto two centred header lines; entry i is the header for
     * column constant i.
     */
    private static final String[] colNames = new String[]{"Scheme",
            "Plan", "Option",
            "<html><body align=\"center\">Cons<br>Code</body></html>",
            "<html><body align=\"center\">Cons<br>Price</body></html>",
            "<html><body align=\"center\">Hosp<br>Price</body></html>",
            "<html><body align=\"center\">Min.<br>Disp %</body></html>",
            "<html><body align=\"center\">Service<br>Markup</body></html>",
            "<html><body align=\"center\">Admin<br>Fee</body></html>",
            "<html><body align=\"center\">Pref<br>Prov</body></html>",
            "<html><body align=\"center\">Use<br>82</body></html>",
            "<html><body align=\"center\">Mat<br>Code</body></html>"};
    /**
     * Table rows in display order: index i is table row i, and table row settings.size() is the
     * blank entry row.
     */
    private ArrayList<MedicalAidSettings> settings = new ArrayList<MedicalAidSettings>();
    private MesTable settingsTable;

    /**
     * Arrays.sort reorders the caller's array in place before its elements are copied. A null
     * array gives a table holding only the blank row.
     */
    public MedicalAidSettingsTableModel(MedicalAidSettings[] medicalAidSettings, MesTable settingsTable) {
        this.settingsTable = settingsTable;

        if (medicalAidSettings != null) {
            // Orders rows by scheme, then plan, then option name. At each level a null (shown as
            // "*") sorts before any named value, and two nulls tie and fall through to the next
            // level. For example, (null, A) comes before (Alpha, null), and (Alpha, null) comes
            // before (Alpha, Basic).
            Arrays.sort(medicalAidSettings, new Comparator<MedicalAidSettings>() {
                @Override
                public int compare(MedicalAidSettings t1, MedicalAidSettings t2) {
                    int ret = 0;

                    if (t1.getScheme() == null) {
                        if (t2.getScheme() != null) {
                            return -1;
                        }
                    } else {
                        if (t2.getScheme() == null) {
                            return 1;
                        }

                        // String.compareTo, so names are ordered case-sensitively.
                        ret = t1.getScheme().getName().compareTo(t2.getScheme().getName());
                    }

                    if (ret == 0) {
                        if (t1.getPlan() == null) {
                            if (t2.getPlan() != null) {
                                return -1;
                            }
                        } else {
                            if (t2.getPlan() == null) {
                                return 1;
                            }

                            ret = t1.getPlan().getName().compareTo(t2.getPlan().getName());
                        }
                    }

                    if (ret == 0) {
                        if (t1.getOption() == null) {
                            if (t2.getOption() != null) {
                                return -1;
                            }
                        } else {
                            if (t2.getOption() == null) {
                                return 1;
                            }

                            ret = t1.getOption().getName().compareTo(t2.getOption().getName());
                        }
                    }

                    return ret;
                }
            });

            for (int i = 0; i < medicalAidSettings.length; i++) {
                settings.add(medicalAidSettings[i]);
            }
        }
    }

    /**
     * One more than the settings count, for the trailing blank row where a new scheme is typed.
     */
    public int getRowCount() {
        return settings.size() + 1;
    }

    public int getColumnCount() {
        return COLUMN_COUNT;
    }

    @Override
    public String getColumnName(int column) {
        return colNames[column];
    }

    @Override
    public Object getValueAt(int row, int column) {
        // The blank row is empty in every column.
        if (row >= settings.size()) {
            return null;
        }

        MedicalAidSettings rs = settings.get(row);

        switch (column) {
            case COLUMN_SCHEME:
                return rs.getScheme() == null ? "*" : rs.getScheme().getName();
            case COLUMN_PLAN:
                return rs.getPlan() == null ? "*" : rs.getPlan().getName();
            case COLUMN_OPTION:
                return rs.getOption() == null ? "*" : rs.getOption().getName();
            case COLUMN_CONS:
                return rs.getDefaultConsultationCode();
            case COLUMN_CONS_PRICE:
                // NaN marks an unset amount; returning null leaves the cell empty instead of
                // showing NaN.
                return Double.isNaN(rs.getConsultationPrice()) ? null : rs.getConsultationPrice();
            case COLUMN_HOSP_PRICE:
                return Double.isNaN(rs.getHospitalVisitPrice()) ? null : rs.getHospitalVisitPrice();
            case COLUMN_MIN_DISP:
                return Double.isNaN(rs.getMinimumDispensingMarkup()) ? null : rs.getMinimumDispensingMarkup();
            case COLUMN_PROC_MARKUP:
                return Double.isNaN(rs.getProcedureMarkup()) ? null : rs.getProcedureMarkup();
            case COLUMN_ADMIN_FEE:
                return Double.isNaN(rs.getAdminFee()) ? null : rs.getAdminFee();
            case COLUMN_PREF_PROV:
                // Flags are shown as "Y" or "N"; the matching setters treat only an exact "Y" as
                // true.
                return rs.isPreferredProvider() ? "Y" : "N";
            case COLUMN_USE_82_PRE:
                return rs.isUse82Prefix() ? "Y" : "N";
            case COLUMN_MAT_CODE:
                return rs.getDefaultMaterialCode();
        }

        return null;
    }

    /**
     * Returns true when the edit is accepted; each false return follows an error message or a
     * logged exception. Values are cast to the class getColumnClass gives the column, so the
     * amount columns expect a Double or null and the rest a String or null.
     */
    @Override
    public boolean setCellValue(Object value, int row, int column) {
        // ms is null for the blank row, which isCellEditable leaves open only in the Scheme
        // column.
        MedicalAidSettings ms = row >= settings.size() ? null : settings.get(row);

        switch (column) {
            case COLUMN_SCHEME:
                return setScheme(ms, (String) value, row, column);
            case COLUMN_PLAN:
                return setPlan(ms, (String) value, row, column);
            case COLUMN_OPTION:
                return setOption(ms, (String) value, row, column);
            case COLUMN_CONS:
                return setConsultationCode(ms, (String) value, row, column);
            case COLUMN_CONS_PRICE:
                return setConsultationPrice(ms, (Double) value, row, column);
            case COLUMN_HOSP_PRICE:
                return setHospitalPrice(ms, (Double) value, row, column);
            case COLUMN_MIN_DISP:
                return setMinDispensingFee(ms, (Double) value, row, column);
            case COLUMN_PROC_MARKUP:
                return setProcedureMarkup(ms, (Double) value, row, column);
            case COLUMN_ADMIN_FEE:
                return setAdminFee(ms, (Double) value, row, column);
            case COLUMN_PREF_PROV:
                return setPreferredProvider(ms, (String) value, row, column);
            case COLUMN_USE_82_PRE:
                return setUse82Prefix(ms, (String) value, row, column);
            case COLUMN_MAT_CODE:
                return setMaterialCode(ms, (String) value, row, column);
        }

        // An unknown column index is accepted without any change.
        return true;
    }

    private boolean setAdminFee(MedicalAidSettings ms, Double value,
                                int row, int column) {
        // A cleared cell (null) is stored as NaN, the unset marker that getValueAt turns back into
        // an empty cell; the other amount setters map values the same way.
        ms.setAdminFee(value == null ? Double.NaN : value.doubleValue());

        return true;
    }

    private boolean setPreferredProvider(MedicalAidSettings ms, String value,
                                         int row, int column) {
        // Anything other than exactly "Y", including "y" or null, stores false.
        ms.setPreferredProvider(value != null && value.equals("Y"));

        return true;
    }

    private boolean setUse82Prefix(MedicalAidSettings ms, String value,
                                   int row, int column) {
        ms.setUse82Prefix(value != null && value.equals("Y"));

        return true;
    }

    private boolean setConsultationPrice(MedicalAidSettings ms, Double value,
                                         int row, int column) {
        ms.setConsultationPrice(value == null ? Double.NaN : value.doubleValue());

        return true;
    }

    private boolean setHospitalPrice(MedicalAidSettings ms, Double value,
                                     int row, int column) {
        ms.setHospitalVisitPrice(value == null ? Double.NaN : value.doubleValue());

        return true;
    }

    private boolean setMinDispensingFee(MedicalAidSettings ms, Double value,
                                        int row, int column) {
        ms.setMinimumDispensingMarkup(value == null ? Double.NaN : value.doubleValue());

        return true;
    }

    private boolean setProcedureMarkup(MedicalAidSettings ms, Double value,
                                       int row, int column) {
        ms.setProcedureMarkup(value == null ? Double.NaN : value.doubleValue());

        return true;
    }

    private boolean setMaterialCode(MedicalAidSettings ms, String value,
                                    int row, int column) {
        // Blank or whitespace-only input clears the code to null rather than storing an empty
        // string; setConsultationCode starts the same way.
        String val = value == null ? "" : value.trim();

        if (val.length() == 0) {
            ms.setDefaultMaterialCode(null);
        } else {
            ms.setDefaultMaterialCode(val);
        }

        return true;
    }

    private boolean setConsultationCode(MedicalAidSettings ms, String value,
                                        int row, int column) {
        String val = value == null ? "" : value.trim();

        if (val.length() == 0) {
            ms.setDefaultConsultationCode(null);
        } else if (ms.getScheme() == null || !ms.getScheme().getCode().equals(val)) {
            // The practice-wide procedure list and charge rate are the defaults, replaced below by
            // the scheme's own values when those are non-empty.
            PracticeType pt = Practice.getInstance().getType();
            String procSrc = pt.getProcedureList();
            String chgRate = Practice.getInstance().getDefaultChargeRate();

            // A row with the "*" scheme has no scheme-specific procedure list, so here the code
            // only has to exist in the cache.
            if (ms.getScheme() == null) {
                try {
                    // The query text comes from the "Consultation.Exists" string with val passed
                    // through SQLUtils.valueToParam.
                    if (!CacheManager.exists(Strings.formatString("Consultation.Exists", SQLUtils
                            .valueToParam(val)))) {
                        Application.showValidationError("Consultation Code not found");

                        return false;
                    }
                } catch (CacheException e) {
                    // A cache failure is logged and the edit rejected, without a validation
                    // message.
                    LogUtils.logException(e);

                    return false;
                }
            } else {
                // Both the source list and the unit list passed below are chosen by the practice
                // type's discipline.
                String lst = ms.getScheme().getProcedureSourceList(pt.getDiscipline());
                String rate = ms.getScheme().getDefaultChargeRate();

                if (lst != null && lst.length() > 0) {
                    procSrc = lst;
                }

                if (rate != null && rate.length() > 0) {
                    chgRate = rate;
                }

                // The code must resolve to a procedure under this scheme's lists and rate, and
                // must also be flagged as a consultation. For example, a valid procedure code that
                // is not a consultation fails with the second message.
                Procedure procedure = Procedure.getProcedure(val, procSrc, chgRate, null, null, ms.getScheme()
                        .getProcedureUnitList(pt.getDiscipline()));

                if (procedure == null) {
                    GaldaFen.showValidationError("Consultation Code does not exist or is not valid for the chosen Scheme");

                    return false;
                } else if (!procedure.isConsultation()) {
                    GaldaFen.showValidationError("The Procedure code entered cannot be used as a Consultation Code");

                    return false;
                }
            }

            // Reached only after the existence check for the "*" scheme, or the scheme procedure
            // check, has passed.
            ms.setDefaultConsultationCode(val);
        }

        return true;
    }

    private boolean setScheme(MedicalAidSettings ms, String value, int row,
                              int column) {
        String val = value == null ? "" : value.trim();

        // Clearing the scheme deletes an existing row; clearing it on the blank row does nothing.
        if (val.length() == 0) {
            if (ms != null) {
                settings.remove(ms);
                fireTableRowsDeleted(row, row);
            }
        } else if (ms == null || ms.getScheme() == null
                || !ms.getScheme().getName().equals(val)) {
            // Reached for the blank row, for a row with the "*" scheme, or for a changed name; an
            // unchanged name skips the lookup and fires no events.
            try {
                Scheme scheme = Scheme.getSchemeByName(val);

                // "*" is accepted even when the lookup finds nothing, which leaves the scheme
                // null; getValueAt shows that as "*".
                if (scheme == null && !val.equals("*")) {
                    GaldaFen.showValidationError("Scheme does not exist");

                    return false;
                } else {
                    // Editing the blank row appends a new settings object, so row equals its new
                    // index. For example, with 3 rows the blank row is 3, the new entry lands at
                    // index 3 and a fresh blank row appears at 4.
                    if (ms == null) {
                        ms = new MedicalAidSettings();
                        settings.add(ms);

                        fireTableRowsInserted(row, row);
                    }

                    ms.setScheme(scheme);
                    fireTableRowsUpdated(row, row);
                }
            } catch (CacheException e1) {
                // A scheme lookup failure is shown to the user and the edit is rejected.
                GaldaFen.showException(e1);

                return false;
            }
        }

        return true;
    }

    private boolean setPlan(MedicalAidSettings ms, String value, int row,
                            int column) {
        String val = value == null ? "" : value.trim();

        // Creates a row when there is none, as setScheme does, but without a scheme lookup.
        if (ms == null) {
            ms = new MedicalAidSettings();
            settings.add(ms);
            fireTableRowsInserted(row, row);
        }

        if (val.length() == 0) {
            // Clearing stores a null plan, which displays as "*", the same as an explicit "*".
            ms.setPlan(null);
        } else if (ms.getPlan() == null || !ms.getPlan().getName().equals(val)) {
            Scheme scheme = ms.getScheme();

            // With no scheme only "*" is allowed, as there are no plans to search.
            if (scheme == null && !val.equals("*")) {
                GaldaFen.showValidationError("Invalid Plan entered");

                return false;
            }

            Plan plan = null;

            // "*" stores a null plan without any lookup; any other name must exist in the row's
            // scheme.
            if (scheme != null && !val.equals("*")) {
                plan = scheme.getPlanByName(val);

                if (plan == null) {
                    GaldaFen.showValidationError("Plan does not exist");

                    return false;
                }
            }

            ms.setPlan(plan);
            fireTableRowsUpdated(row, row);
        }

        return true;
    }

    private boolean setOption(MedicalAidSettings ms, String value, int row,
                              int column) {
        String val = value == null ? "" : value.trim();

        if (ms == null) {
            ms = new MedicalAidSettings();
            settings.add(ms);
            fireTableRowsInserted(row, row);
        }

        if (val.length() == 0) {
            ms.setOption(null);
        } else if (ms.getOption() == null || !ms.getOption().getName().equals(val)) {
            // Options are searched in the row's plan, so the plan must be set first; the rules
            // otherwise match setPlan.
            Plan plan = ms.getPlan();

            if (plan == null && !val.equals("*")) {
                GaldaFen.showValidationError("Invalid Option entered");

                return false;
            }

            Option option = null;

            if (plan != null && !val.equals("*")) {
                option = plan.getOptionByName(val);

                if (option == null) {
                    GaldaFen.showValidationError("Option does not exist");

                    return false;
                }
            }

            ms.setOption(option);
            fireTableRowsUpdated(row, row);
        }

        return true;
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        // On the blank row only the Scheme column is editable, so a new entry always starts with a
        // scheme.
        return column == COLUMN_SCHEME || row < settings.size();
    }

    @Override
    public Class<?> getColumnClass(int column) {
        // The amount columns are typed Double, so the table edits them as numbers and the Double
        // casts in setCellValue hold; the other columns are text.
        switch (column) {
            case COLUMN_CONS_PRICE:
            case COLUMN_HOSP_PRICE:
            case COLUMN_MIN_DISP:
            case COLUMN_PROC_MARKUP:
            case COLUMN_ADMIN_FEE:
                return Double.class;
            case COLUMN_SCHEME:
            case COLUMN_PLAN:
            case COLUMN_OPTION:
            case COLUMN_CONS:
            case COLUMN_PREF_PROV:
            case COLUMN_USE_82_PRE:
                return String.class;
            case COLUMN_MAT_CODE:
                return String.class;
        }

        // Reached only for indices outside the twelve columns.
        return super.getColumnClass(column);
    }

    public MedicalAidSettings getSettings(int row) {
        // Null for negative indices and for the blank row.
        return row >= 0 && row < settings.size() ? settings.get(row) : null;
    }

    public MedicalAidSettings[] getMedicalAidSettings() {
        // Rows come back in current table order: sorted as loaded, with rows added since then
        // appended at the end.
        MedicalAidSettings[] ret = new MedicalAidSettings[settings.size()];

        return settings.toArray(ret);
    }

    /**
     * Replaces all rows with the given array as it stands, without the constructor's sorting; a
     * null array throws NullPointerException.
     */
    public void updateSettings(MedicalAidSettings[] medicalAidSettings) {
        settings.clear();

        for (int i = 0; i < medicalAidSettings.length; i++) {
            settings.add(medicalAidSettings[i]);
        }

        // Tells the table that every row may have changed, since the row count can differ.
        fireTableDataChanged();
    }

    /**
     * Maps lower-case keys to column constants; "count" yields 12, the column count, and an
     * unknown key yields -1.
     */
    public int getColumnIndex(String column) {
        if (column.equals("scheme")) {
            return COLUMN_SCHEME;
        } else if (column.equals("plan")) {
            return COLUMN_PLAN;
        } else if (column.equals("option")) {
            return COLUMN_OPTION;
        } else if (column.equals("consprice")) {
            return COLUMN_CONS_PRICE;
        } else if (column.equals("hospprice")) {
            return COLUMN_HOSP_PRICE;
        } else if (column.equals("mindisp")) {
            return COLUMN_MIN_DISP;
        } else if (column.equals("procmarkup")) {
            return COLUMN_PROC_MARKUP;
        } else if (column.equals("adminfee")) {
            return COLUMN_ADMIN_FEE;
        } else if (column.equals("prevprov")) {
            return COLUMN_PREF_PROV;
        } else if (column.equals("use82pre")) {
            return COLUMN_USE_82_PRE;
        } else if (column.equals("matcode")) {
            return COLUMN_MAT_CODE;
        }else if (column.equals("count")) {
            return COLUMN_COUNT;
        }

        return -1;
    }

    /**
     * Position of the first row equal to object by its equals method, or -1 for null or no match;
     * the blank row is never matched.
     */
    public int getIndexOf(Object object) {
        if (object == null) {
            return -1;
        }

        int ret = 0;

        for (MedicalAidSettings s : settings) {
            if (object.equals(s)) {
                return ret;
            }

            ret++;
        }

        return -1;
    }
}
