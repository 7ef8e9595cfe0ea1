package za.co.galdafen.dispensing;

import com.jgoodies.validation.ValidationResult;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.Connection;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Enumeration;

import za.co.galdafen.billing.Bill;
import za.co.galdafen.billing.BillItem;
import za.co.galdafen.billing.PatientScript;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.data.Medicine;
import za.co.galdafen.data.Strings;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.practice.User;
import za.co.galdafen.stock.StockItem;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.galdafen.utils.validation.EntityValidationSupport;
import za.co.galdafen.utils.validation.ValidationException;

public abstract class ScriptBillItem extends BillItem {

    /**
     * The associated <code>Script</code>.
     */
    protected Script script;

    protected double medicalAidPrice = 0.0;

    /**
     * The total of all the <code>ItemContributions</code>.
     */
    protected double itemContributions;

    /**
     * The total of the <code>ItemsPatientDue</code> fields in all the script items.  Used for calculating
     * <code>BillItemsPatientDue<code>.
     */
    protected double itemsPatientDue;

    /**
     * The frequency.
     */
    protected int frequency;

    /**
     * The maximum number of repeats.
     */
    protected int maxRepeats;

    /**
     * The repeat number.
     */
    protected int repeatNumber;

    protected String repeatScriptNo;

    /**
     * Is changing the dispensing rule allowed.?
     */
    protected boolean allowChanges = true;

    private String scriptNo;

    /**
     * Creates a <code>ScriptBillItem</code>.
     */
    public ScriptBillItem(Bill bill) {
        super(bill);
    }

    @Override
    public String getCode() {
        return ("GMED");
    }

    /**
     * Gets the <code>Script</code>.
     *
     */
    public Script getScript() {
        // The script is loaded lazily by number. If the lookup fails, the error is only logged and
        // null is returned, and the next call tries again.
        if (script == null && scriptNo != null && scriptNo.length() > 0) {
            // get the script from the database
            try {
                script = Script.getScript(scriptNo);
            } catch (CacheException ex) {
                LogUtils.logException(ex);
            }
        }
        return (script);
    }

    /**
     * Sets the <code>Script</code>.
     *
     * @param script the <code>Script</code>
     */
    public void setScript(Script script) {
        this.script = script;
        // Only a script that has items is given the rule and totalled. An empty script is stored,
        // but the previous totals are kept.
        if (script != null && script.getItemCount() > 0) {
            for (Enumeration items = script.getItems(); items.hasMoreElements();) {
                ((ScriptItem) items.nextElement()).setDispensingRule((DispensingRule) getRule());
            }
            //recalculate the totals
            recalculate();
        }
    }

    /**
     * Gets the default quantity to display.
     *
     * @return the default quantity
     */
    @Override
    public double getDefaultQuantity() {
        return (0.0);
    }

    /**
     * Gets the default price to display.
     *
     * @return the default price
     */
    @Override
    public double getDefaultPrice() {
        return (defaultPrice);
    }

    /**
     * Gets the number of the associated <code>Script.</code>
     *
     * @return the associated script number
     */
    public String getScriptNO() {
        return (scriptNo);
    }

    /**
     * Gets the frequency.
     *
     * @return the frequency
     */
    public int getFrequency() {
        return (frequency);
    }

    /**
     * Gets the maximum number of repeats.
     *
     * @return the maximum number of repeats
     */
    public int getMaxRepeats() {
        return (maxRepeats);
    }

    /**
     * Gets the repeat number
     *
     * @return the repeat number
     */
    public int getRepeatNumber() {
        return (repeatNumber);
    }

    /**
     * Returns whether changing the dispensing rule is allowed.
     *
     * @return true if dispensing rule changes are allowed
     */
    public boolean allowChanges() {
        return (allowChanges);
    }

    /**
     * Sets the repeat script number.
     *
     * @param repeatScriptNo the repeat script number
     */
    public void setRepeatScriptNo(String repeatScriptNo) {
        this.repeatScriptNo = repeatScriptNo;
    }

    /**
     * Sets the frequency.
     *
     * @param frequency the frequency
     */
    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }

    /**
     * Sets the maximum number of repeats.
     *
     * @param maxRepeats the maximum number
     */
    public void setMaxRepeats(int maxRepeats) {
        this.maxRepeats = maxRepeats;
    }

    /**
     * Sets the repeat number.
     *
     * @param repeatNumber the repeat number
     */
    public void setRepeatNumber(int repeatNumber) {
        this.repeatNumber = repeatNumber;
    }

   
    public void setAllowChanges(boolean allowChanges) {
        this.allowChanges = allowChanges;
    }

    @Override
    public double getMedicalAidPrice() {
        return medicalAidPrice;
    }

    /**
     * Write this bill item to the bill items table.
     *
     * @param conn the <code>Connection</code> to the database
     */
    @Override
    protected void writeExtraFields(Connection conn)
            throws ValidationException, IOException {

        // insert the script bill item
        Object[] params = new Object[]{
            SQLUtils.valueToParam(Long.valueOf(bill.getBillNumber())),
            SQLUtils.valueToParam(Integer.valueOf(itemNo)),
            SQLUtils.valueToParam(getScript().getNumber()),
            SQLUtils.valueToParam(Double.valueOf(itemContributions)),
            SQLUtils.valueToParam(Double.valueOf(itemsPatientDue))
        };
        String query = Strings.formatString("ScriptBillItem.Insert", params);
        CacheManager.executeCommand(conn, query);
        
        // A repeat record is written only when repeats are allowed. A missing repeat script number
        // falls back to this script's number, and a repeat number of 0 is stored as 1. Both
        // defaults also change the fields in memory.
        if (maxRepeats > 0) {
            if (repeatScriptNo == null) {
                repeatScriptNo = getScript().getNumber();
            }

            if (repeatNumber == 0) {
                repeatNumber = 1;
            }
            // a repeat number has been specified so there should be a REPEAT_SCRIPT record
            params = new Object[]{
                SQLUtils.valueToParam(repeatScriptNo),
                SQLUtils.valueToParam(Integer.valueOf(maxRepeats)),
                SQLUtils.valueToParam(Integer.valueOf(repeatNumber)),
                SQLUtils.valueToParam(Integer.valueOf(frequency)),
                SQLUtils.valueToParam(new Date())
            };
            // is this an update or an insert?
            boolean exists = CacheManager.exists(conn, "REPEAT_SCRIPT", "SCRIPTNO", SQLUtils.valueToParam(repeatScriptNo));
            query = Strings.formatString(exists ? "RepeatScriptItem.Update" : "RepeatScriptItem.Insert", params);
            CacheManager.executeCommand(conn, query);
        }

       // populate PatientScripts
       PatientScript patientScript = new PatientScript();
       patientScript.setPatientId(bill.getPatient().getNumber());
       patientScript.setScriptNo(this.getScript().getNumber());
       patientScript.setScriptDate(bill.getDateOfService());
       patientScript.setDiagnosis(bill.getPrimaryDiagnosis());
       patientScript.setDoctor(bill.getDoctor());
       // The patient script row is always written with 0 repeats, whatever maxRepeats holds.
       patientScript.setRepeats(0);
       patientScript.write(conn);
    }

    /**
     * Recalculate the bill item values.
     */
    @Override
    public void recalculate() {
        // Every total is cleared first, so when there is no script the item ends up with all
        // amounts at zero rather than keeping stale values from an earlier calculation.
        itemsPatientDue = (itemContributions = (levy = (discount
                = (quantity = (patientDue = (writeOff = (medicalAidContribution
                = (medAidPrice = (price = (defaultPrice = 0.0))))))))));
        if (getScript() == null) {
            return;
        }
 
        //totalise script
        DispensingRule drule = (DispensingRule) getRule();
        // Items without a medicine add nothing, not even to quantity, so quantity counts only the
        // priced lines of the script.
        for (int i = 0; i < this.getScript().getItemCount(); i++) {
            ScriptItem scriptItem = script.getItem(i);
            if(scriptItem.getMedicine() != null){
                scriptItem.setDispensingRule(drule);
                scriptItem.recalculate();
                defaultPrice += scriptItem.getDefaultPrice();
                price += scriptItem.getPrice();
                // Each item's medical aid price is rounded before it is added, so medAidPrice is a
                // sum of rounded values, while price is rounded as it goes.
                medAidPrice += Utils.roundDecimalValue(scriptItem.getMedicalAidPrice()) ;
                writeOff += scriptItem.getWriteOff();
                itemContributions += scriptItem.getMedicalAidContribution();
                itemsPatientDue += scriptItem.getPatientDue();
                quantity++;  
                price = Utils.roundDecimalValue(price);
                levy += drule.getItemLevies(scriptItem.getMedicalAidContribution());
                levy += drule.getItemCoPayment(scriptItem.getMedicine(), scriptItem.getMedicalAidPrice());
            }            
        }
        
        defaultPrice =  Utils.roundDecimalValue(defaultPrice);
        price =  Utils.roundDecimalValue(price);
        medAidPrice =  Utils.roundDecimalValue(medAidPrice);
        itemContributions =  Utils.roundDecimalValue(itemContributions);
        itemsPatientDue =  Utils.roundDecimalValue(itemsPatientDue);
        
        // The cap is applied before the script levies as well as after them, so the script levy
        // calculation sees item levies that are already limited to the maximum.
        if (drule.getMaximumLevy() > 0) {
            levy = Math.min(drule.getMaximumLevy(), levy);
        }
        // add script levies
        double amount = Math.min(price, medAidPrice);
        // Script levies are based on what is left after item levies, using the lower of the
        // charged price and the medical aid price. For example, price 100, medical aid price 80
        // and item levies 5 pass 75.
        levy +=  drule.getScriptLevies(script,  amount - levy);
        
        
        if (drule.getMaximumLevy() > 0) {
            levy = Math.min(drule.getMaximumLevy(), levy);
        }

        // levy cannot be less than minimum levy
        levy = Utils.roundDecimalValue(Math.max(drule.getMinimumLevy(), levy));

        // if this item is preauthorised levies are waived
        if (isAuthorised()) {
            // Authorisation clears the levy even when a minimum levy exists, because this runs
            // after the minimum is applied.
            levy = 0;
        }
        // calculate discount
        discount = drule.getDiscount(drule.levyAfterDiscount() ? itemContributions : itemContributions - levy);

        // now adjust levy, item contributions and patient due accordingly
        medicalAidContribution = Utils.roundDecimalValue(Math.max(0, itemContributions - discount - levy));
        // The patient pays whatever the discount and the medical aid do not cover. Continuing the
        // example, a price of 100 gives 100 - 5 - 35 = 60.
        patientDue = Utils.roundDecimalValue(Math.max(0, price - discount - medicalAidContribution));
    }

    /**
     * Adds a <code>ScriptItem</code>.
     *
     * @param item the <code>ScriptItem</code> to add
     */
    public void addScriptItem(ScriptItem item) {
        if (script == null) {
            return;
        }
        if (item.getMedicine() != null) {
            item.setDispensingRule((DispensingRule) getRule());
            script.addItem(item);
            recalculate();
        } else {
            // no medicine - so don't bother calculating anything        
            script.addItem(item);
        }

    }

    /**
     * Sets the dispensing rule of a specified script item. *
     */
    public void setDispensingRule(ScriptItem item) {
        item.setDispensingRule((DispensingRule) getRule());
    }

    /**
     * Removes a <code>ScriptItem</code>.
     *
     * @param item the <code>ScriptItem</code> to remove
     */
    public void removeScriptItem(ScriptItem item) {
        if (script == null) {
            return;
        }
        script.removeScriptItem(item);
        recalculate();
    }

    /**
     * Gets a <code>ScriptItem</code> for a specified index.
     *
     * @param index the index
     * @return the <code>ScriptItem</code> at the specified index
     */
    public ScriptItem getScriptItem(int index) {
        if (script == null) {
            return (null);
        }
        return (script.getItem(index));
    }

    /**
     * Gets the total of all the <code>ItemContributions</code>.
     *
     * @return the total of all the <code>ItemContributions</code>
     */
    public double getItemContributions() {
        return (itemContributions);
    }

    /**
     * Gets the <code>ItemsPatientDue.</code>
     *
     * @return the <code>ItemsPatientDue</code>
     */
    public double getItemsPatientDue() {
        return (itemsPatientDue);
    }

    /**
     * Writes the object to an <code>OutputStream</code>.
     *
     * @param os the <code>OutputStream</code> to write to.
     * @exception IOException if an I/O error occurs
     */
    @Override
    public void writeToOutputStream(OutputStream os) throws IOException {
        // The stream order is: superclass fields, script number, type flag, item count, then five
        // values per item. A reader must use the same order.
        super.writeToOutputStream(os);
        DataOutputStream dos = new DataOutputStream(os);
        dos.writeUTF(getScript().getNumber());
        // The flag is true only for chronic scripts.
        dos.writeBoolean(script.getType() == Script.TYPE_CHRONIC);
        dos.writeInt(script.getItemCount());
        for (Enumeration items = script.getItems(); items.hasMoreElements();) {
            ScriptItem item = (ScriptItem) items.nextElement();
            dos.writeUTF(item.getMedicine().getCode());
            dos.writeDouble(item.getQuantity());
            dos.writeDouble(item.getPrice());
            dos.writeShort(item.getDosageDuration());
            // A missing diagnosis is written as an empty string, because writeUTF cannot take
            // null.
            dos.writeUTF(item.getDiagnosis() == null ? "" : item.getDiagnosis().getCode());
        }
    }

    @Override
    public int readFromArray(Object[] fields) {
        // call super.readFromArray() first!
        int fieldCount = super.readFromArray(fields);
        // If the superclass has used up all the row's fields, the script details are fetched
        // separately for this bill and item number. The three fields must stay in the order script
        // number, contributions, patient due.
        if (fieldCount < fields.length) {
            scriptNo = SQLUtils.fieldToString(fields[fieldCount++]);
            itemContributions = SQLUtils.fieldToDouble(fields[fieldCount++]);
            itemsPatientDue = SQLUtils.fieldToDouble(fields[fieldCount++]);
        } else {
            // get associate script number etc from database
            Object[] params = new Object[]{SQLUtils.valueToParam(Long.valueOf(getBill().getBillNumber())),
                SQLUtils.valueToParam(Integer.valueOf(itemNo))};
            String query = Strings.formatString("ScriptBillItem.GetScriptDetails", params);
            Object[][] data;
            try {
                data = CacheManager.executeQuery(query);
                // When no row is found, or the query fails, the fields keep their current values.
                if (data.length > 0) {
                    Object[] row = data[0];
                    scriptNo = SQLUtils.fieldToString(row[0]);
                    itemContributions = SQLUtils.fieldToDouble(row[1]);
                    itemsPatientDue = SQLUtils.fieldToDouble(row[2]);
                }
            } catch (CacheException ex) {
                LogUtils.logException(ex);
            }
        }
        return (fieldCount);
    }

    @Override
    public boolean equals(Object object) {
        // An item without a script is never equal to anything, not even itself. Items with scripts
        // are equal when their scripts are equal, whatever else differs.
        if (object == null || !(object instanceof ScriptBillItem) ||
                getScript() == null) {
            return (false);
        }
        ScriptBillItem item =
                (ScriptBillItem) object;
        return (script.equals(item.getScript()));
    }

    @Override
    public int hashCode() {
        // This follows equals: the script's hash is used when there is a script, so equal items
        // hash alike.
        return (getScript() == null ? super.hashCode() : 6 + script.hashCode());
    }

    @Override
    public void copyInto(BillItem billItem, boolean createScript) {
        super.copyInto(billItem, createScript);
        ScriptBillItem scriptBillItem = (ScriptBillItem) billItem;
        // The copy gets its own script object. The argument passed to copy is the inverse of
        // createScript.
        scriptBillItem.script = getScript().copy(!createScript);
        scriptBillItem.medicalAidPrice = medicalAidPrice;
        scriptBillItem.itemContributions = itemContributions;
        scriptBillItem.itemsPatientDue = itemsPatientDue;
        // The script number is taken from the source's script, not from the copy.
        scriptBillItem.scriptNo = script.getNumber();
        scriptBillItem.maxRepeats = maxRepeats;
        scriptBillItem.repeatNumber = repeatNumber;
        scriptBillItem.repeatScriptNo = repeatScriptNo;
        scriptBillItem.frequency = frequency;
    }

    @Override
    public void setAuthorisationNumber(String authorisationNumber) {
        boolean changeAuthorisation = false;
        if (authorisationNumber == null) {
            // Clearing an authorisation triggers a recalculation only when one was set before.
            changeAuthorisation = this.authorisationNumber != null;
        } else {
            changeAuthorisation = this.authorisationNumber == null || authorisationNumber.equals(this.authorisationNumber);
        }
        super.setAuthorisationNumber(authorisationNumber);
        if (getScript() != null) {
            script.setAuthorisationCode(authorisationNumber);
        }

        // Recalculation matters here because isAuthorised decides whether the levy is waived.
        if (changeAuthorisation) {
            recalculate();
        }
    }

    public ValidationResult validate(boolean validateValues) {
        EntityValidationSupport bivs =
                new EntityValidationSupport(this, "billItem");
        // When validateValues is true, an empty script produces no error, so values can be checked
        // before items are added.
        if (script == null || script.getItemCount() <= 0) {
            if (!validateValues) {

                bivs.addError("script", "This script has <b>no script items</b>");
            }
        } else {
            // check the script items
            Enumeration items =
                    script.getItems();
            if (items != null) {
                // idx holds the position of the current item. It is compared against the inner
                // loop's position so that an item is not reported as a duplicate of itself.
                int idx = -1;
                for (; items.hasMoreElements();) {
                    ScriptItem si = (ScriptItem) items.nextElement();
                    idx++;
                    String medName = si.getMedicineFullName();
                    //check that the medicine exists
                    boolean  existsInDB = CacheManager.exists("l_medicinenames", "NAME",
                            za.co.galdafen.utils.SQLUtils.valueToParam(medName));
                    
                    if (!existsInDB) {
                        bivs.addError(si, "name", "<b>Medicine</b> does not exist.");
                    }

                    //check that a pack size has been selected
                    Medicine medicine = si.getMedicine();
                    if (medicine == null) {
                        bivs.addError(si, "variant", medName + " requires a pack size");
                    }
                    if (medicine == null) {
                        bivs.addError(si, "variant", medName + " requires a pack size");
                    }
                    if (medicine != null && medicine.isDiscontinued()) {
                        bivs.addWarning(si, "variant", medicine.getFullName() + " is marked as <b>discontinued</b>");
                    }
                    if (medicine != null && si.isExcluded()) {
                        bivs.addWarning(si, "variant", medicine.getFullName() + " is <b>Excluded</b> by this Medical Aid Option");
                    }

                    //check if the medicine has already been added to the script
                    if (medicine != null) {
                        Enumeration existingItems = script.getItems();
                        if (existingItems != null) {
                            int ix = -1;
                            for (; existingItems.hasMoreElements();) {
                                ScriptItem old = (ScriptItem) existingItems.nextElement();
                                ix++;
                                if (ix != idx) {
                                    if (old != null && old.getMedicine() != null) {
                                        // Each member of a duplicate pair is flagged, once for
                                        // every other item with the same medicine.
                                        if (medicine.equals(old.getMedicine())) {
                                            bivs.addError(si, "variant", " Cannot enter " + medicine.getFullName() + " twice.");
                                        }
                                    }
                                }
                            }
                        }
                    }

                    //check stock level
                    if (medicine != null && Practice.getInstance().isScriptOnlyStockWarnings() && User.getCurrentUser().isStockControl()) {
                        StockItem stockItem = StockItem.getStockItem(medicine.getCode());
                        if (stockItem != null) {
                            if (stockItem.getQuantityOnHand() < si.getQuantity()) {
                                String msg = MessageFormat.format("The Current Stock Level for {1} is {0}", Utils.doubleToString(stockItem.getQuantityOnHand()), medicine.getName());
                                bivs.addWarning(si, "qty", msg);
                            }
                        }
                    }
                    if (si.getDosageDuration() < 0) {
                        bivs.addError(si, "duration", "Dosage <b>Duration</b> must be entered.");
                    }

                    if (si.getDiagnosis() != null) {
                        si.getDiagnosis();
                    }
                    //check repeats
                    if (si.getRepeats() > 6) {
                        bivs.addError(si, "repeats", "There is a <b>maximum</b> of <b>6</b> repeats");
                    }
                    //if script repeats are used item repeats aren't allowed
                    if (repeatNumber > 0) {
                        if (si.getRepeats() > 0) {
                            bivs.addError(si, "repeats", "Can't have repeats at <b>script</b> level and <b>item</b> level");
                        }
                    }
                    //prohibit schedule6 and schedule 7 repeats
                    if (medicine != null && (repeatNumber > 0 || si.getRepeats() > 0)) {
                        // The check rejects schedules 6 to 98 for any kind of repeat. A schedule
                        // of 99 or above is not blocked.
                        if (si.getMedicine().getSchedule() > 5 && si.getMedicine().getSchedule() < 99) {
                            bivs.addError(si, "repeats", "Cannot repeat this script because " + medicine.getFullName() + " is a <b>schedule " + medicine.getSchedule() + " </b>Drug");
                        }
                    }
                }
                // idx stays at -1 only when the enumeration returned no elements.
                if (idx < 0 && !validateValues) {

                    bivs.addError("script", "This script has <b>no script items</b>");
                }
            } else if (!validateValues) {

                bivs.addError("script", "This script has <b>no script items</b>");
            }
        }

        //check script repeats
        if (maxRepeats > 0 && repeatNumber > maxRepeats) {

            bivs.addError("repeatNumber", "The repeat number is greater than the number of repeats");
        }
        //check script repeats
        if (maxRepeats > 0 && repeatNumber < 1) {

            bivs.addError("repeatNumber", "The first repeat number must be 1");
        }
        if (maxRepeats < 1 && repeatNumber > 0) {

            bivs.addError("maxRepeats", "The number of repeats must be greater than the repeat number");
        }

        //check maximum repeats

        if (maxRepeats > 6) {

            bivs.addError("maxRepeats", "Scripts can only be repeated a <b><i>maximum</b></i> of <b>6</b> times");
        }
        //check frequency
        if (frequency > 30) {

            bivs.addError("frequency", "The frequency cannot be greater than 30");
        }

        return (bivs.getResult());
    }
}
