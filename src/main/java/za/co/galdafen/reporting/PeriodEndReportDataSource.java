/*
 * Collects period-end totals keyed by a group letter, a two-digit order and a transaction type,
 * then feeds them to a JasperReports summary one key at a time. Subclasses call addAmount to add
 * quantity, amount and VAT per key into the nested SummaryDataSource, which shares its totals map
 * and sorted key set with the outer class. Once filling starts, next walks the keys in sorted
 * order and splits each into a display group and a type. getFieldValue then reads the current
 * key's totals, including graph values that net income against reversals or combine several keys.
 */
package za.co.galdafen.reporting;

import java.util.Comparator;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.utils.HashPair;
import za.co.galdafen.utils.Utils;

public abstract class PeriodEndReportDataSource	extends ReportDataSource {

	public static final class SummaryDataSource implements JRDataSource {
		
		private static final String INCOME = "Income";
		private static final String INCOME_JOURNALS = "Income Journals";
		private static final String DISCOUNTS_WRITEOFFS = "Discounts & WriteOffs";
		private static final String DISCOUNTS_WRITEOFFS_JOURNALS = "Discount & WriteOff Journals";
		private static final String RECEIPTS = "Payments Received";
		private static final String RECEIPTS_JOURNALS = "Payment Received Journals";
		private static final String OTHER = "Debit Notes No Vat & Interest";
		private static final String OTHER_JOURNALS = "Other Journals";
		
    	TreeMap<String, HashPair<Integer, Amounts>> totals;
		
    	private Iterator<String> keyIter;
    	
    	Comparator<String> comparator = new Comparator<String>() {
    		public int compare(String s1, String s2) { return s1.compareTo(s2); }
    	};
    	/**
    	 * The comparator is plain String order, so keys sort by group letter, then by the
    	 * two-digit order, then by type text: "A|01Consultations" comes before "A|02Procedures",
    	 * which comes before "B|01Consultation Reversals".
    	 */
    	SortedSet<String> sortedKeys = (SortedSet)new TreeSet<String>(comparator);
    	private String key;
		private String group;
		private String tranType;
    	
		public SummaryDataSource() {
			totals = new TreeMap<String, HashPair<Integer, Amounts>>();
		}

		public boolean next() throws JRException {
			// The iterator is created on the first call and kept, so every addAmount must come
			// before the report starts. A TreeSet iterator throws ConcurrentModificationException
			// once the set is added to after the iterator exists, and nothing here restarts the
			// walk.
			if(keyIter == null) keyIter = sortedKeys.iterator();
			boolean hasNext = keyIter.hasNext();
			if(hasNext) {
				key = keyIter.next(); // advance the iterator
				
				// keys are "<group letter>|<2-digit order><transaction type>"
				if(key.startsWith("A|")) {
					// substring(4) drops the letter, the bar and the two order digits, so
					// "A|01Consultations" gives "Consultations". A key with any other letter keeps
					// the group and tranType of the previous key.
					tranType = key.substring(4); 
					group = INCOME;
				}
				else if(key.startsWith("B|")) {
					tranType = key.substring(4); 
					group = INCOME_JOURNALS;
				}
				else if(key.startsWith("C|")) {
					tranType = key.substring(4); 
					group = DISCOUNTS_WRITEOFFS; 
				}
				else if(key.startsWith("D|")) {
					tranType = key.substring(4); 
					group = DISCOUNTS_WRITEOFFS_JOURNALS; 
				}
				else if(key.startsWith("E|")) {
					tranType = key.substring(4); 
					group = RECEIPTS;
				}
				else if(key.startsWith("F|")) {
					tranType = key.substring(4); 
					group = RECEIPTS_JOURNALS;
				}
				else if(key.startsWith("G|")) { 
					tranType = key.substring(4); 
					group = OTHER;
				}
				else if(key.startsWith("H|")) {
					tranType = key.substring(4); 
					group = OTHER_JOURNALS;
				}
			}
			return hasNext;
		}

		public Object getFieldValue(JRField field) throws JRException {
			if(field.getName().equals("tranType")) return tranType;

			HashPair pair = totals.get(key);
			
			if(field.getName().equals("group")) return group; 
			if(field.getName().equals("qty")) return pair.getFirst();

			Amounts amounts = (Amounts)pair.getSecond();
			
			if(field.getName().equals("amount")) { 
				// The stored amount includes VAT, so the "amount" field is the net value: stored
				// 115 with VAT 15 gives 100. A kind without VAT keeps NaN as its VAT.
				if(amounts.getVat() != null && !Double.isNaN(amounts.getVat())) return amounts.getAmount() - amounts.getVat();
				return amounts.getAmount();
			}
			if(field.getName().equals("vat")) { 
				if(amounts.getVat() != null && !Double.isNaN(amounts.getVat())) return amounts.getVat();
				return null;
			}
			if(field.getName().equals("total")) return amounts.getAmount();
			
			if(field.getName().equals("graphTranType")) return getGraphTranType();
			if(field.getName().equals("graphAmount")) return getGraphAmount();
			
			return null; 
		}

		private String getGraphTranType() {
			// Income rows keep their own type as the label. Every income-journal row is labelled
			// as a journal reversal, both discount groups share one label, and receipts and the
			// other groups fall through to "Consultations".
			if(group.equals(INCOME)) return tranType;
			if(group.equals(INCOME_JOURNALS)) return "Journal Reversal";
			if(group.equals(DISCOUNTS_WRITEOFFS)) return "Discounts & Writeoffs";
			if(group.equals(DISCOUNTS_WRITEOFFS_JOURNALS)) return "Discounts & Writeoffs";
			return "Consultations";
		}
		
		private double getGraphAmount() {
			double amount = 0;
			HashPair pair = totals.get(key); 
			if(pair != null) amount = ((Amounts)pair.getSecond()).getAmount();
			
			if(group.equals(INCOME)) {
				// income amounts are netted against their matching reversals
				if(key.equals("A|01Consultations")) 
					return getAmount(totals.get("B|01Consultation Reversals"), amount);
				else if(key.equals("A|02Procedures")) 
					return getAmount(totals.get("B|02Procedure Reversals"), amount);
				else if(key.equals("A|03Procedure Modifiers")) 
					return getAmount(totals.get("B|03Procedure Modifier Reversals"), amount);
				else if(key.equals("A|03Modifiers")) 
					return getAmount(totals.get("B|03Modifier Reversals"), amount);
				else if(key.equals("A|04Materials")) 
					return getAmount(totals.get("B|04Material Reversals"), amount);
				else if(key.equals("A|05Dispensed Acute Scripts")) 
					return getAmount(totals.get("B|05Dispensed Acute Script Reversals"), amount);
				else if(key.equals("A|06Dispensed Chronic Scripts")) 
					return getAmount(totals.get("B|06Dispensed Chronic Script Reversals"), amount);
				else if(key.equals("A|07Admin Fees")) 
					return getAmount(totals.get("B|07Admin Fee Reversals"), amount);
				else if(key.equals("A|08Anaesthetic Modifiers")) return getAmount(totals.get("B|08Anaesthetic Modifiers Reversals"), amount);
				else if(key.equals("A|08Anaesthetic Procedures")) return getAmount(totals.get("B|08Anaesthetic Procedure Reversals"), amount);
					
			}
			else if(group.equals(INCOME_JOURNALS)) {
				// Only the journal-reversal key plots its own amount; other income-journal keys
				// give 0.
				if(key.equals("B|07Journal Reversal")) return amount;
			}
			else if(group.equals(DISCOUNTS_WRITEOFFS) || group.equals(DISCOUNTS_WRITEOFFS_JOURNALS)) {
				// Every row of either discount group returns the same sum of these four keys, and
				// a missing key counts as nothing. For example, discounts of 20 and write-offs of
				// 30 with the other two absent give 50.
				amount = getAmount(totals.get("C|00Patient Discounts"), 0);
				amount = getAmount(totals.get("C|00Write Offs"), amount);
				amount = getAmount(totals.get("D|06Discount Reversal"), amount);
				amount = getAmount(totals.get("D|03Bad Debt"), amount);
				return amount;
			}
		  	else {
		  		// Receipt and other rows plot consultations plus consultation reversals, to match
		  		// their "Consultations" graph label.
		  		double consult = getAmount(totals.get("A|01Consultations"), 0);
				consult = getAmount(totals.get("B|01Consultation Reversals"), consult);
				return consult;
		  	}

			return 0.0;
		}

		/**
		 * Adds the pair's stored amount to amt, or returns amt unchanged when the key has no
		 * entry, so chained calls can sum optional keys.
		 */
		private double getAmount(HashPair<Integer, Amounts> pair, double amt) {
			if(pair == null) return amt;
			return amt + pair.getSecond().getAmount();
		}
	}
    
	private SummaryDataSource summaryDataSource = new SummaryDataSource();
	
	public JRDataSource getSummaryDataSource() { return summaryDataSource; }
	
	/**
	 * For a key already present, the quantity and amount are added to the stored ones, and VAT is
	 * added only when the new vat is neither null nor NaN. A new key stores the values as given,
	 * so its VAT may stay null or NaN. For example, adding qty 2 and amount 230, then qty 1 and
	 * amount 115, to one key gives qty 3 and amount 345.
	 */
	protected void addAmount(String key, Integer qty, Double amount, Double vat) {
	
		HashPair<Integer, Amounts> pair = summaryDataSource.totals.get(key);
		
		Amounts amounts = null;
		if(pair != null) {
			qty = SQLUtils.fieldToInt(pair.getFirst()==null?0:pair.getFirst()) 
				+SQLUtils.fieldToInt(qty==null?0:qty);
			if(pair.getSecond() != null) {
				amounts = pair.getSecond();
				amounts.setAmount(amounts.getAmount() + amount);
				if(vat != null && !Double.isNaN(vat.doubleValue()))
					amounts.setVat(Utils.toNonNullValue(amounts.getVat()) + vat);
			}
		}

		if(amounts == null) {
			amounts = new Amounts();
			amounts.setAmount(amount);
			amounts.setVat(vat);
		}
		
		// A new pair replaces the old one each time but reuses its Amounts; adding a key that is
		// already in the sorted set has no effect.
		summaryDataSource.totals.put(key, new HashPair<Integer, Amounts>(qty, amounts));
		summaryDataSource.sortedKeys.add(key);
	
	}
	
}
