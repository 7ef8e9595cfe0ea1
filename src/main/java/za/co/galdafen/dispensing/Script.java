/*
 * Holds a pharmacy script with its number, authorisation code, acute or chronic type, dispense
 * flag and script items, and saves and loads it through CacheManager. New scripts come from the
 * factory methods, which take the next script number from the practice. Stored scripts come from
 * getScript, which leaves the item list null so that loadItems reads the items on first use. write
 * stores the header row and then rewrites every item in list order. Equality and hashing go by
 * script number.
 */
package za.co.galdafen.dispensing;

import com.jgoodies.validation.ValidationResult;

import java.io.IOException;
import java.sql.Connection;
import java.util.Enumeration;
import java.util.Vector;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.data.Strings;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.galdafen.utils.validation.EntityValidationSupport;

/**
 * A script in the pharmaceutical realm of business. A script contains
 * {@link za.co.galdafen.dispensing.ScriptItem script items}.
 *
 */
public class Script {
	
	/**
	 * Only TYPE_CHRONIC is stored, as a boolean flag, so an UNSPECIFIED script is saved as not
	 * chronic and reads back as TYPE_ACUTE.
	 */
	public static final int TYPE_ACUTE = 0;
	public static final int TYPE_CHRONIC = 1;
	public static final int UNSPECIFIED = 2;
	
	private int type;
	private String number;
	private String authorisationCode;
	
	/**
	 * Null for scripts read by getScript until first use; scripts from the factory methods start
	 * with an empty list.
	 */
	protected Vector<ScriptItem> items;
	
	/**
	 * Indicates whether the script should be dispensed.
	 * @see Script#dispense()
	 */
	protected boolean dispense;
	
	protected boolean loaded = false;
	
	protected boolean dirty = false;
	
	/**
	 * Set when loading items throws; write then refuses to save, so the stored items are not
	 * replaced by an empty list.
	 */
	private boolean itemsLoadFailed = false;
	
	/**
	 * Returns null, after logging, if the practice cannot supply the next script number; the acute
	 * and chronic factories do the same.
	 */
	public final static Script createScript(){
		Script result = new Script(UNSPECIFIED);
		try {
			result.number = Practice.getInstance().getNextScriptNumber();
		} catch (CacheException e) {
			LogUtils.logException(e);
			return null;
		}
		return result;
	}
	
	public final static Script createAcuteScript(){
		Script result = new Script(TYPE_ACUTE);
		try {
			result.number = Practice.getInstance().getNextScriptNumber();
		} catch (CacheException e) {
			LogUtils.logException(e);
			return null;
		}
		return result;
	}
	
	public final static Script createChronicScript(){
		Script result = new Script(TYPE_CHRONIC);
		try {
			result.number = Practice.getInstance().getNextScriptNumber();
		} catch (CacheException e) {
			LogUtils.logException(e);
			return null;
		}
		return result;
	}
	
	
	private Script(){}
	
	private Script(int type){
		this.type = type;
		items = new Vector<ScriptItem>();
		// Dispensing defaults to whether the practice is a dispensing practice.
		dispense = Practice.getInstance().isDispensingPractice();
	}
	
	
	public int getItemCount(){
		if(items == null) {
			loadItems();
		}
		
		return items.size();
	}
	
	public void removeScriptItem(ScriptItem item){
		items.remove(item);
	}
	
	public void addItem(ScriptItem item){
		if(items == null) {
			loadItems();
		}
		// loadItems leaves the list null when ScriptItem returns no array, so an empty list is
		// made here before adding.
		if(items == null) {
			items = new Vector<ScriptItem>();
		}
		items.add(item);
	}
	
	public ScriptItem getItem(int ndx){
		return items.get(ndx);
	}
	
	public boolean dispense(){
		return dispense;
	}
	
	public void setDispense(boolean dispense){
		this.dispense = dispense;
	}
	
	public Enumeration<ScriptItem> getItems(){
		// Items are loaded only when the script has a number; without a number and without a list,
		// null is returned instead of an enumeration.
		if(items == null && number != null){
			loadItems();
		}

        return items == null ? null : items.elements();
	}
	
	
	/**
	 * Replaces the list with the items ScriptItem finds for this script; on a CacheException the
	 * list becomes empty and the failure flag is set.
	 */
	private void loadItems(){
		try {
			ScriptItem[] itemArray = ScriptItem.getItemsForScript(this);
			if(itemArray != null){
				items = new Vector<ScriptItem>(itemArray.length);
				for(int i = 0; i < itemArray.length; i++){
					items.add(itemArray[i]);
				}
			}
		} catch (CacheException e) {
			items = new Vector<ScriptItem>(0);
			itemsLoadFailed = true;
			LogUtils.logException(e);
		}
	}
	
	public String getNumber(){
		return number;
	}
	
	public void write(Connection sql) throws IOException {
		Object[] values = {
				SQLUtils.valueToParam(number),
				SQLUtils.valueToParam(authorisationCode),
				SQLUtils.valueToParam(type == TYPE_CHRONIC),
				SQLUtils.valueToParam(dispense)
		};
		
		if (items == null) {
			loadItems();
		}
		// Failing before any command runs leaves the stored script and its items as they were.
		if (itemsLoadFailed) {
			throw new IOException("Items of script " + number + " could not be loaded");
		}

		String key = "SCRIPT", value = "SCRIPTNO";
		// An existing script is updated and its stored items cleared so the loop below rewrites
		// all of them; a new one is inserted. The connection is used only by the items.
		if (CacheManager.exists(key, value, SQLUtils.valueToParam(number))) {
			CacheManager.executeCommand(Strings.formatString("Script.Update", values));
			CacheManager.executeCommand(Strings.formatString("Script.ClearItems", SQLUtils.valueToParam(number)));
		} else {
			CacheManager.executeCommand(Strings.formatString("Script.Insert", values));
		}

		// Items are written in list order, and each one gets its index as its position. Items not
		// yet loaded are loaded before the stored items are cleared.
		for (int i = 0, size = items == null ? 0 : items.size(); i < size; i++) {
			items.get(i).write(sql, i, number);
		}
	}

    public int getType() {
        return type;
    }

    public String getAuthorisationCode() {
        return authorisationCode;
    }

    public void setAuthorisationCode(String authCode) {
        authorisationCode = authCode;
    }

    public static Script getScript(String number) throws CacheException {
        Object[][] rec = CacheManager.executeQuery(Strings.formatString("Script.GetScript", SQLUtils.valueToParam(number)));
        if (rec.length > 0){
            Script s = new Script();
            s.readFromArray(rec[0]);
            return s;
        }
        return null;
    }

    private void readFromArray(Object[] array){
        int i = 0;
        number              = SQLUtils.fieldToString(array[i++]);
        authorisationCode   = SQLUtils.fieldToString(array[i++]);
        // The stored type is a chronic flag: true gives TYPE_CHRONIC and false gives TYPE_ACUTE.
        type                = SQLUtils.fieldToBoolean(array[i++]) ? TYPE_CHRONIC : TYPE_ACUTE;
        dispense            = SQLUtils.fieldToBoolean(array[i++]);
    }

    @Override
    public boolean equals(Object obj) {
        return obj != null && obj instanceof Script && number.equals(((Script)obj).number);
    }

    @Override
    public int hashCode() {
        // Agrees with equals, which compares numbers; a script without a number falls back to
        // identity hashing.
        return number == null ? super.hashCode() : 5 + number.hashCode();
    }

    public Script copy(boolean update){
        Script script;
        if (update){
            // With update the copy gets a fresh script number, and any type other than TYPE_ACUTE,
            // UNSPECIFIED included, yields a chronic script; without update the number and type
            // are kept.
            script = type == TYPE_ACUTE ? Script.createAcuteScript() : Script.createChronicScript();
        } else {
            script = new Script();
            script.number = number;
            script.type   = type;
        }

        script.authorisationCode    = authorisationCode;
        script.dispense             = dispense;
        script.totalLevy            = totalLevy;
        script.loaded               = loaded;
        script.dirty                = dirty;
        script.itemsLoadFailed      = itemsLoadFailed;

        // Each item is copied with copyTo so the copy belongs to the new script; an unloaded list
        // stays null in the copy.
        if (items != null) {
            script.items = new Vector<ScriptItem>(items.size());
            for(ScriptItem item : items)
                script.items.add(item.copyTo(script));
        }

        return script;
    }

    /**
     * NB NB NB Script not persisted to the database.
     * For internal use only.
     */
    protected double totalLevy;

    /**
     * A script is authorised if it has an authorisation code.
     *
     * @see #getAuthorisationCode()
     *
     * @return <code>true</code> if an authorisation code is present.
     */
    public boolean isAuthorised() {
        return  authorisationCode != null && authorisationCode.length() > 0;
    }

    public ValidationResult validate() {
        // The result comes from EntityValidationSupport, which is given this script under the name
        // "script".
        EntityValidationSupport validationSupport = new EntityValidationSupport(this, "script");
        return validationSupport.getResult();
    }
}
