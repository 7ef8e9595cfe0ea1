/*
 * Bill line for an anaesthetic procedure. It fixes the quantity at one, takes its code and
 * description from its procedure, and stores a duration plus start and end times next to the base
 * item. getRule picks the medical aid rule, with special handling when the practice is a preferred
 * provider on a capitation scheme, and keeps it. Reading a stored item takes the extra fields from
 * the row when they are present, or runs a separate query otherwise, and writing inserts them with
 * one command. A change of duration rescales the prices and units of all modifiers to the
 * practice's new anaesthetic multiplier.
 */
package za.co.galdafen.anaesthetic;

import java.io.IOException;
import java.sql.Connection;
import java.util.Date;
import java.util.Iterator;
import java.util.logging.Logger;

import za.co.galdafen.billing.Bill;
import za.co.galdafen.billing.BillItem;
import za.co.galdafen.billing.MedicalAidRule;
import za.co.galdafen.billing.ModifierBillItem;
import za.co.galdafen.billing.ProcedureBillItem;
import za.co.galdafen.billing.ProcedureRule;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.data.Strings;
import za.co.galdafen.medicalaids.PlaceOfService;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.galdafen.utils.validation.ValidationException;

public class AnaestheticBillItem extends ProcedureBillItem {

    /**
     * Chosen lazily by getRule and then kept. It is also part of equals and hashCode.
     */
    private MedicalAidRule rule;

    /**
     * The special path applies only to a preferred-provider practice on a capitation scheme. There
     * a hospital place of service tries the hospital option rule first; failing that, a
     * consultation uses the option's consultation rule for the place of service, and anything else
     * uses the specialist procedure rule. A cache failure is only logged and, like any case left
     * without a rule, falls back to the superclass rule. A null result is not kept, so the lookup
     * repeats on the next call.
     */
    public MedicalAidRule getRule() {
        if (rule == null) {
            if (bill.getMedicalAidOption().isPracticePreferedProvider()
                    && bill.getMedicalAidOption().getPlan().getScheme().isCapitationScheme()) {
                try {
                    if (bill.getPlaceOfService().equals(PlaceOfService.HOSPITAL)) {
                        rule = ProcedureRule.getProcedureRule(bill.getMedicalAidOption(), Strings
                                .getString("Option.Hospital"));
                    }
                    String option = Strings.getString("Option.SpecialistConsultsandProcedures");
                    if (rule == null) {
                        if (procedure != null && procedure.isConsultation()) {
                            rule = bill.getMedicalAidOption().getConsultationRule(bill.getPlaceOfService());
                        } else {
                            rule = ProcedureRule.getProcedureRule(bill.getMedicalAidOption(), option);
                        }
                    }
                } catch (CacheException e) {
                    LogUtils.logException(e);
                }
            }
            rule = rule == null ? super.getRule() : rule;
        }
        return rule;
    }

    public AnaestheticBillItem(Bill bill) {
        super(bill);
    }

    public AnaestheticBillItem(Bill bill, AnaestheticProcedure procedure) {
        super(bill);
        this.procedure = procedure;
    }

    public String getDescription() {
        return getDefaultDescription();
    }

    /**
     * With no procedure the text is fixed; otherwise an explicit description wins over the built
     * one. Example: a procedure named X with no description gives "ANAESTHETIC FOR X".
     */
    protected String getDefaultDescription() {
        return procedure == null ? "ANAESTHETIC" : description == null ? "ANAESTHETIC FOR "
                + procedure.getName() : description;
    }

    public String getCode() {
        return procedure == null ? "" : procedure.getCode();
    }

    /**
     * Always one. The claimed amount comes instead from the procedure's units in getClaimQuantity.
     */
    public double getQuantity() {
        return 1.0d;
    }

    public AnaestheticProcedure getProcedure() {
        return (AnaestheticProcedure) procedure;
    }

    public void setProcedure(AnaestheticProcedure procedure) throws Exception {
        // Replaces the procedure and resets the item only on a real change: either side null, or a
        // different code. A procedure with the same code leaves the current one and its state in
        // place.
        if (this.procedure == null || procedure == null || !this.procedure.getCode().equals(procedure.getCode())) {
            this.procedure = procedure;
            reset();
        }
    }

    public int getType() {
        return TYPE_ANAESTHETIC_PROCEDURE;
    }

    /**
     * The procedure code is always read from fields[4] first. When the row carries the extra
     * columns, duration (null read as 0), start and end are taken from offset onward, and the
     * returned offset moves past them. Otherwise a query by bill and item number supplies the
     * code, duration and times from its first result row, and the offset comes back unchanged.
     */
    protected int readExtraFields(Object[] fields, int offset) {
        procedure = AnaestheticProcedure.getAnaestheticProcedure(SQLUtils.fieldToString(fields[4]), bill
                .getProcedureSourceList(), bill.getDefaultChargeRate(), bill.getDateOfService(), bill.getPlaceOfService(), bill
                .getProcedureUnitList(), bill);
        if (offset < fields.length) {
            // Example: with offset 10 on a 13-field row this reads fields 10, 11 and 12 and
            // returns 13.
            duration = SQLUtils.fieldToInt(fields[offset] == null ? Integer.valueOf(0) : fields[offset]);
            offset++;
            startTime = SQLUtils.fieldToDate(fields[offset++]);
            endTime = SQLUtils.fieldToDate(fields[offset++]);
        } else {
            // Details are not part of the row, so fetch them separately
            String sql = Strings.formatString("AnaestheticBillItem.GetProcedureDetails", SQLUtils
                    .valueToParam(billNo), SQLUtils.valueToParam(itemNo));
            try {
                Object[][] results = CacheManager.executeQuery(sql);
                if (results.length > 0) {
                    int index = 0;
                    Object[] res = results[0];
                    procedure = AnaestheticProcedure.getAnaestheticProcedure(SQLUtils.fieldToString(res[index++]),
                            bill.getProcedureSourceList(), bill.getDefaultChargeRate(), bill.getDateOfService(), bill
                                    .getPlaceOfService(), bill.getProcedureUnitList(), bill);
                    duration = SQLUtils.fieldToInt(res[index] == null ? Integer.valueOf(0) : res[index]);
                    index++;
                    startTime = SQLUtils.fieldToDate(res[index++]);
                    endTime = SQLUtils.fieldToDate(res[index++]);
                }
            } catch (CacheException e) {
                // A failed lookup is only logged, and duration and times keep the values they
                // already had.
                Logger.getLogger(getClass().getName()).severe(e.getMessage());
            }

        }
        // The times are stored without their day: an end before the start crosses midnight, as
        // ModifierBillItem reads its times, so 23:30 to 00:15 stays 45 minutes.
        if (startTime != null && endTime != null && endTime.before(startTime)) {
            endTime = new Date(endTime.getTime() + 24 * 60 * 60000L);
        }
        return offset;
    }

    /**
     * Claims the procedure's units rather than the fixed quantity of one, so a procedure must be
     * set.
     */
    protected double getClaimQuantity() {
        return procedure.getUnits(0);
    }

    /**
     * This is the same usage code that the modifier factory passes for codes it does not map
     * itself.
     */
    public char getModifierUsage() {
        return 'A';
    }

    /**
     * Returns the first billable modifier item whose modifier is the anaesthetic time modifier, or
     * null when there is none or no list.
     */
    public ModifierBillItem getTimeModifierItem() {
        if (billableModifiers != null) {
            Iterator<ModifierBillItem> iterator = billableModifiers.iterator();
            while (iterator.hasNext()) {
                ModifierBillItem item = iterator.next();
                if (item.getModifier() instanceof AnaestheticTimeModifier) {
                    return item;
                }
            }
        }
        return null;
    }

    public ModifierBillItem getAssistantAnaesthesiologistItem() {
        ModifierBillItem item;
        if (billableModifiers != null) {
            Iterator<ModifierBillItem> iterator = billableModifiers.iterator();
            while (iterator.hasNext()) {
                item = iterator.next();
                if (item.getModifier() instanceof AssistantAnaesthetic) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * The copy is made on the same bill and then filled by copyInto.
     */
    public BillItem copy() {
        AnaestheticBillItem copy = new AnaestheticBillItem(bill);
        copyInto(copy, true);
        return copy;
    }

    /**
     * One insert carries the bill number, item number, procedure code, units, price, duration,
     * three null parameters and the start and end times as time values. A procedure must be set.
     */
    protected void writeExtraFields(Connection connection) throws ValidationException, IOException {

        CacheManager.executeCommand(connection, Strings.formatString("AnaestheticBillItem.Insert",
                SQLUtils.valueToParam(getBill().getBillNumber()), SQLUtils.valueToParam(itemNo), SQLUtils
                        .valueToParam(procedure.getCode()), SQLUtils.valueToParam(procedure.getUnits(0)), SQLUtils
                        .valueToParam(getPrice()), SQLUtils.valueToParam(duration), null, null, null, SQLUtils
                        .timeToParam(startTime), SQLUtils.timeToParam(endTime)));
    }

    /**
     * Multipliers are looked up for the duration before and after the superclass stores the new
     * one, and modifiers are rescaled only when the two differ. Each is divided by the old
     * multiplier unless it is zero, then multiplied by the new one unless it is zero. Example:
     * going from 1.0 to 1.5 turns a modifier priced 200 with 4 units into 300 and 6. The price
     * goes through roundDecimalValue and the units are rounded to three places.
     */
    public void setDuration(Date startTime, Date endTime) {
        double multiplier1 = Practice.getInstance().getAnaestheticMultiplier(getDuration());
        super.setDuration(startTime, endTime);
        double multiplier2 = Practice.getInstance().getAnaestheticMultiplier(getDuration());
        // Rescale modifier prices and units when the duration moves to a different multiplier
        if (multiplier1 != multiplier2 && billableModifiers != null) {
            Iterator<ModifierBillItem> mi = billableModifiers.iterator();
            while (mi != null && mi.hasNext()) {
                ModifierBillItem item = mi.next();
                double price = item.getDefaultPrice();
                double quantity = item.getUnits();
                if (multiplier1 != 0) {
                    price = price / multiplier1;
                    quantity = quantity / multiplier1;
                }
                if (multiplier2 != 0) {
                    price = price * multiplier2;
                    quantity = quantity * multiplier2;
                }
                item.setStandardPrice(Utils.roundDecimalValue(price));
                item.setUnits(Utils.roundValue(quantity, 3));
            }

        }
    }

    /**
     * Adds the kept rule to the superclass hash and equality, so two items are equal only if they
     * have equal rules or both have none yet.
     */
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((rule == null) ? 0 : rule.hashCode());
        return result;
    }

    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        if (!(obj instanceof AnaestheticBillItem))
            return false;
        AnaestheticBillItem other = (AnaestheticBillItem) obj;
        if (rule == null) {
            if (other.rule != null)
                return false;
        } else if (!rule.equals(other.rule))
            return false;
        return true;
    }

}
