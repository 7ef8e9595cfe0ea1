/*
 * Abstract base for age analysis reports that also produce a per-debtor summary. Subclasses call
 * addAmount for each account, which sums the unallocated, current and 30- to 120-day buckets under
 * a string key. The nested SummaryDataSource, handed out by getSummaryDataSource, then gives one
 * row per key.
 */
package za.co.galdafen.reports.common;

import java.sql.Connection;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import za.co.pelvito.ISession;

public abstract class AgeAnalysisSummaryReportDataSource extends AbstractAgeAnalysisDataSource {

	protected static final String PRACTICE = "Practice";
	
	private final SummaryDataSource summaryDataSource = new SummaryDataSource(); 
	

	/**
	 * Data source for summary report used as a sub report. Add account amounts with method addAmount. 
	 *
	 */
	public static final class SummaryDataSource implements JRDataSource{


		/**
		 * Outstanding amounts for one account 
		 *
		 */
		public static final class AccountInfo{
			String medAid;
			double unallocated;
			double current;
			double period30;
			double period60;
			double period90;
			double period120;			
		}

		/**
		 * Sorted by natural String order, so summary rows come out ordered by debtor key.
		 */
		private TreeMap<String, AccountInfo> totals = new TreeMap<String, AccountInfo>();
		private Iterator<String> keyIter;	
		private String key;
		
		@Override
		public boolean next() throws JRException {
			// The key iterator is made on the first next and never reset, so all addAmount calls
			// must come before the first next. Adding a new key afterwards makes the TreeMap
			// iterator throw ConcurrentModificationException, and the rows cannot be read a second
			// time.
			if (keyIter == null){
				keyIter = totals.keySet().iterator();
			}
				
			boolean hasNext = keyIter.hasNext();
			
			if (hasNext){
				key = keyIter.next();
			}
			
			return hasNext;
		}

		@Override
		public Object getFieldValue(JRField field) throws JRException {
			if (field.getName().equals("debtor")) {
				return key;
			}

			// Looked up after the debtor check; this needs next to have already placed key on an
			// existing entry.
			AccountInfo totals2 = totals.get(key);
			
			if (field.getName().equals("unallocated")) {
				return totals2.unallocated;
			}
			
			if (field.getName().equals("current")) {
				return totals2.current;
			}			
			
			if (field.getName().equals("period30")) {
				return totals2.period30;
			}			
			
			if (field.getName().equals("period60")) {
				return totals2.period60;
			}
			
			if (field.getName().equals("period90")) {
				return totals2.period90;
			}
			
			if (field.getName().equals("period120")) {
				return totals2.period120;
			}
			
			return null;
		}

	}
		
	
	
	protected AgeAnalysisSummaryReportDataSource(ISession model, Connection connection, AgeAnalysisSettings ageAnalysisSettings, Map<String, Object> params) {
		super(model, connection, ageAnalysisSettings, params);		
	}
	

	/**
	 * Retrieve data source to be used as sub report
	 * @return SummaryDataSource
	 */
	public JRDataSource getSummaryDataSource(){
		return summaryDataSource;
	}
	

	/**
	 * Adds into an existing entry or creates one. For example, two calls for the same key with
	 * current 100 and then 50 leave current at 150.
	 */
	protected void addAmount(String account, double unallocated, double current, double period30, double period60, double period90, double period120){

		SummaryDataSource.AccountInfo info;
		
		if (summaryDataSource.totals.containsKey(account)){
			info = summaryDataSource.totals.get(account);
			info.unallocated += unallocated;
			info.current += current;
			info.period30 += period30;
			info.period60 += period60;
			info.period90 += period90;
			info.period120 += period120;
		}else{
			info = new SummaryDataSource.AccountInfo();
			info.unallocated = unallocated;
			info.current = current;
			info.period30 = period30;
			info.period60 = period60;
			info.period90 = period90;
			info.period120 = period120;
		}
		summaryDataSource.totals.put(account, info);
	}
	
}
