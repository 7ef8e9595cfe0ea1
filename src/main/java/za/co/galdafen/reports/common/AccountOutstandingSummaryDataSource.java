/*
 * Rewindable source for the doctor totals. It yields no rows until setMap supplies a map, which
 * AccountOutstandingDataSource does on reaching its last row. next walks the map's keys,
 * getFieldValue reads the entry for the current key, and moveFirst restarts the walk over
 * whichever map is current.
 */
package za.co.galdafen.reports.common;

import java.util.HashMap;
import java.util.Iterator;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JRRewindableDataSource;

public class AccountOutstandingSummaryDataSource implements JRRewindableDataSource {


   public HashMap<Long, AbstractAccountOutstandingDataSource.DrTotals> drTotalsMap = new HashMap<Long, AbstractAccountOutstandingDataSource.DrTotals>();
   private Long key;
   private Iterator<Long> iter;


   public void setMap(HashMap<Long, AbstractAccountOutstandingDataSource.DrTotals> drTotalsMap) {
      this.drTotalsMap = drTotalsMap;
      iter = drTotalsMap.keySet().iterator();
   }

   @SuppressWarnings("boxing")
   @Override
   public Object getFieldValue(JRField jrField) throws JRException {
      // When the current key has no entry, every field returns null instead of failing.
      AbstractAccountOutstandingDataSource.DrTotals ohd = drTotalsMap.get(key);
      if (ohd != null) {
      if (jrField.getName().equals("drName")) {
         return ohd.drName;
      } else if (jrField.getName().equals("charged")) {
         return ohd.charged;
      } else if (jrField.getName().equals("outstanding")) {
         return ohd.outstanding;
      }
      }
      return null;
   }

   @Override
   public boolean next() throws JRException {
      // iter stays null until setMap or moveFirst runs, so the source reports no rows before then.
      if (iter == null) {
         return false;
      }
      if (iter.hasNext()) {
         key = iter.next();
         return true;
      }
      return false;
   }

   @Override
   public void moveFirst() throws JRException {
      // A fresh key iterator lets a second pass see the same totals; calling this before setMap
      // walks the initial empty map.
      iter = drTotalsMap.keySet().iterator();
   }



}
