/*
 * Supplies one report row per scheme from a map of scheme names to Amounts, walking the keys in
 * the map's own iteration order, which HashMap leaves unspecified.
 */
package za.co.galdafen.reporting;

import java.util.HashMap;
import java.util.Iterator;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import za.co.galdafen.account.ui.DetailedStatementDataSource;

public class StatementTotalsDataSource implements JRDataSource {


    private HashMap<String, DetailedStatementDataSource.Amounts> schemeTotals = null;
    private String schemeName                                = null;
    private Iterator<String> iterator                        = null;
    private DetailedStatementDataSource.Amounts amounts      = null;



    public StatementTotalsDataSource(HashMap<String, DetailedStatementDataSource.Amounts> schemeTotals) {
        this.schemeTotals = schemeTotals;
        // The key iterator is taken once here, so the map must be non-null, and a structural
        // change to it afterwards makes next() throw ConcurrentModificationException.
        iterator = schemeTotals.keySet().iterator();
    }

    public boolean next() throws JRException {
        if (iterator.hasNext()) {
            schemeName   = iterator.next();
            amounts      = schemeTotals.get(schemeName);
            return true;
        }
        return false;
    }

    /**
     * Reads the scheme and Amounts set by the last next(); os, ma and pat throw
     * NullPointerException before the first next() or for a null map value.
     */
    public Object getFieldValue(JRField name) throws JRException {
        
        if (name.getName().equals("schemeName")) {
            return schemeName;
        } else  if (name.getName().equals("os")) {
          return amounts.getOs();
        } else  if (name.getName().equals("ma")) {
            return amounts.getMa();
        } else if (name.getName().equals("pat")) {
          return amounts.getPat();
        } 
        return null;
    }

}
