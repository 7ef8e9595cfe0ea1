/*
 * Collects period-end report lines and per-category totals and serves them to JasperReports as two
 * data sources. Subclasses feed detail rows through addDetailLine, keyed by a sequence string plus
 * a numeric id, and running totals through addAmount, keyed by the sequence alone.
 * DetailsDataSource walks the detail keys once, in an order chosen by a static sort type that
 * every instance shares. For each key it maps the leading letter to a group heading and returns
 * columns of the stored row by index. All detail lines must be added before the first next call.
 */
package za.co.galdafen.reporting;

import java.io.IOException;
import java.util.Comparator;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import za.co.galdafen.account.Account;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.utils.HashPair;

public abstract class NewDetailedPeriodEndReportDataSource
extends ReportDataSource {
    
    /**
     * Serves one row per detail key: reportLines holds each row's data, and sortedKeys fixes the
     * order of iteration.
     */
    protected static final class DetailsDataSource implements JRDataSource {
        
        private static final String INCOME = "Income";
        private static final String INCOME_JOURNALS = "Income Journals";
        private static final String DISCOUNTS_WRITEOFFS = "Discounts & WriteOffs";
        private static final String DISCOUNTS_WRITEOFFS_JOURNALS =
            "Discount & WriteOff Journals";
        private static final String RECEIPTS = "Payments Received";
        private static final String RECEIPTS_JOURNALS =
            "Payment Received Journals";
        private static final String OTHER = "Debit Notes No Vat & Interest";
        private static final String OTHER_JOURNALS = "Other Journals";
        
        /**
         * Keyed by sequence + "|" + id; each value is the raw column array of one detail line.
         */
        private TreeMap<String, Object[]> reportLines;
        /**
         * Created on the first next call and never reset, so the rows can be read only once.
         */
        private Iterator<String> keyIter;
        
        protected static final int SORT_TYPE_SORT_ORDER = 0;
        protected static final int SORT_TYPE_QUERY_ORDER = 1;
        /**
         * Static, so setSortType on any instance changes the ordering for every DetailsDataSource,
         * including ones already filled.
         */
        protected static int sortType = SORT_TYPE_SORT_ORDER;
        
        // Query order: by group prefix (A..H), then by the trailing numeric id
        Comparator<String> comparator = new Comparator<String>() {
            // In sort-order mode, keys compare as plain strings. In query-order mode, the prefixes
            // A| to H| rank 0 to 7, any other prefix ranks 0 like A, and equal ranks are settled
            // by the number after the last "|". For example, "A|x|10" comes before "A|x|9" as
            // strings, but after it in query order.
            @Override
            public int compare(String o1, String o2) {
                if (sortType == SORT_TYPE_SORT_ORDER) {
                    return o1.compareTo(o2);
                }
                
                int a1 = 0;
                int a2 = 0;
                
                if (o1.startsWith("A|")) {
                    a1 = 0;
                } else if (o1.startsWith("B|")) {
                    a1 = 1;
                } else if (o1.startsWith("C|")) {
                    a1 = 2;
                } else if (o1.startsWith("D|")) {
                    a1 = 3;
                } else if (o1.startsWith("E|")) {
                    a1 = 4;
                } else if (o1.startsWith("F|")) {
                    a1 = 5;
                } else if (o1.startsWith("G|")) {
                    a1 = 6;
                } else if (o1.startsWith("H|")) {
                    a1 = 7;
                } 
                
                if (o2.startsWith("A|")) {
                    a2 = 0;
                } else if (o2.startsWith("B|")) {
                    a2 = 1;
                } else if (o2.startsWith("C|")) {
                    a2 = 2;
                } else if (o2.startsWith("D|")) {
                    a2 = 3;
                } else if (o2.startsWith("E|")) {
                    a2 = 4;
                } else if (o2.startsWith("F|")) {
                    a2 = 5;
                } else if (o2.startsWith("G|")) {
                    a2 = 6;
                } else if (o2.startsWith("H|")) {
                    a2 = 7;
                } 
                
                if (a1 > a2) {
                    return 1;
                } else if (a2 > a1) {
                    return -1;
                } else {
                    // Equal rank and equal id compare as 0, so sortedKeys keeps only one such key
                    // even though reportLines stores both. The tail after the last "|" must parse
                    // as an int, which addDetailLine ensures by appending its int id.
                    int i1 = Integer.parseInt(o1.substring(o1.lastIndexOf("|") + 1));
                    int i2 = Integer.parseInt(o2.substring(o2.lastIndexOf("|") + 1));
                    
                    if (i1 > i2) {
                        return 1;
                    } else if (i2 > i1) {
                        return -1;
                    }
                }
                
                return 0;
            }
        };
        /**
         * Each key is placed by the ordering in force when it is added, so the sort type must be
         * set before any lines go in.
         */
        private SortedSet<String> sortedKeys = new TreeSet<String>(comparator);
        private String key;
        private String group;
        private String tranType;
        
        public DetailsDataSource() {
            reportLines = new TreeMap<String, Object[]>();
        }
        
        /*
         * (non-Javadoc)
         * @see net.sf.jasperreports.engine.JRDataSource#next()
         */
        @Override
        public boolean next() throws JRException {
            if (keyIter == null) {
                keyIter = sortedKeys.iterator();
            }
            
            boolean hasNext = keyIter.hasNext();
            
            if (hasNext) {
                // tranType drops the first four characters of the key, so it keeps the rest of the
                // sequence and the trailing "|id". A key without an A| to H| prefix leaves group
                // and tranType as the previous row set them.
                key = keyIter.next();
                
                if (key.startsWith("A|")) {
                    tranType = key.substring(4);
                    group = INCOME;
                } else if (key.startsWith("B|")) {
                    tranType = key.substring(4);
                    group = INCOME_JOURNALS;
                } else if (key.startsWith("C|")) {
                    tranType = key.substring(4);
                    group = DISCOUNTS_WRITEOFFS;
                } else if (key.startsWith("D|")) {
                    tranType = key.substring(4);
                    group = DISCOUNTS_WRITEOFFS_JOURNALS;
                } else if (key.startsWith("E|")) {
                    tranType = key.substring(4);
                    group = RECEIPTS;
                } else if (key.startsWith("F|")) {
                    tranType = key.substring(4);
                    group = RECEIPTS_JOURNALS;
                } else if (key.startsWith("G|")) {
                    tranType = key.substring(4);
                    group = OTHER;
                } else if (key.startsWith("H|")) {
                    tranType = key.substring(4);
                    group = OTHER_JOURNALS;
                }
            }
            
            return hasNext;
        }

        /*
         * (non-Javadoc)
         * @see net.sf.jasperreports.engine.JRDataSource#getFieldValue(net.sf.jasperreports.engine.JRField)
         */
        @Override
        public Object getFieldValue(JRField field) throws JRException {
            // tranType and group come from the current key. Every other field reads the stored
            // row, with the column position fixed by the index in each branch.
            try {
                if (field.getName().equals("tranType")) {
                    return tranType;
                } else if (field.getName().equals("group")) {
                    return group;
                }
                
                Object[] values = reportLines.get(key);
                
                if (field.getName().equals("vat")) {
                    // The VAT column is read as a nullable double, and a NaN is returned as null
                    // so the template sees a missing VAT rather than NaN.
                    Double vat = SQLUtils.nullableFieldToDouble(values[8]);
                    if (Double.isNaN(vat)) {
                        vat = null;
                    }
                    return vat;
                }
                
                if (field.getName().equals("total")) {
                    // This fully qualified SQLUtils is the za.co.galdafen.utils class, not the
                    // imported core.old class used for vat.
                    return za.co.galdafen.utils.SQLUtils.fieldToDouble(values[7]);
                }
                
                if (field.getName().equals("Price")) {
                    return values[6];
                }
                
                if (field.getName().equals("MADisc")) {
                    return values[9];
                }
                
                if (field.getName().equals("WriteOff")) {
                    return values[10];
                }
                
                if (field.getName().equals("Code")) {
                    return values[13];
                }
                
                if (field.getName().equals("Description")) {
                    return values[3];
                }
                
                if (field.getName().equals("qty")) {
                    return values[23];
                }
                
                // Account number -9999999 is shown as SUSPENSE. Any other value is turned into
                // text by string concatenation, so a null column yields the text "null".
                if (field.getName().equals("AccNo")) {
                    if (values[4] != null
                            && SQLUtils.fieldToLong(values[4]) == -9999999) {
                        return "SUSPENSE";
                    }
                    
                    return values[4] + "";
                }
                
                // Looks up the account from column 4 and returns an empty string when that column
                // is null or no account is found.
                if (field.getName().equals("FileRef")) {
                    if (values[4] != null) {
                        Account acc = Account.getAccount(za.co.galdafen.utils.SQLUtils.fieldToLong(values[4]));
                        if (acc != null) {
                            return acc.getFilingReference();
                        }
                    }
                    
                    return "";
                    
                }
                
                // Prefers the patient from column 5. If that column is null or no patient is
                // found, it falls back to the name of the account in column 4. An IOException from
                // the patient lookup is wrapped in a JRException.
                if (field.getName().equals("Patient")) {
                    Patient patient = null;
                    if (values[5] != null) {
                        try {
                            patient = Patient.getPatient(
                                    za.co.galdafen.utils.SQLUtils.fieldToLong(values[5]));
                            
                            if (patient != null) {
                                return patient.getShortDisplayName();
                            }
                        } catch (IOException e) {
                            throw new JRException(e);
                        }
                    }
                    
                    if (patient == null) {
                        Account acc = Account.getAccount(za.co.galdafen.utils.SQLUtils.fieldToLong(values[4]));
                        if (acc != null) {
                            return acc.getName();
                        }
                    }
                    
                    return null;
                }
                
                if (field.getName().equals("RefNo")) {
                    return SQLUtils.fieldToString(values[12]);
                }
                
                if (field.getName().equals("serviceDate")) {
                    return values[14];
                }
                
            } catch (CacheException ce) {
                throw new JRException(ce);
            }

            // Field names not matched above yield null.
            return null;
        }
    }
    
    private DetailsDataSource detailsDataSource = new DetailsDataSource();
    
    /**
     * addAmount writes straight into this source's totals and sortedKeys.
     */
    private PeriodEndReportDataSource.SummaryDataSource summaryDataSource =
        new PeriodEndReportDataSource.SummaryDataSource();
    
    public JRDataSource getDetailsDataSource() {
        return detailsDataSource;
    }
    
    /**
     * Sets the shared static field, so call it before the first addDetailLine on any instance.
     */
    protected void setSortType(int type) {
        DetailsDataSource.sortType = type;
    }
    
    public JRDataSource getSummaryDataSource() {
        return summaryDataSource;
    }
    
    /**
     * The same key goes into both structures, and adding the same sequence and id again replaces
     * the stored row.
     */
    protected void addDetailLine(String sequence, Object[] data, int id) {
        detailsDataSource.reportLines.put(sequence + "|" + id, data);
        detailsDataSource.sortedKeys.add(sequence + "|" + id);
    }
    
    /**
     * Accumulates per sequence: quantity adds with null counted as 0, amount adds, and VAT adds
     * only when it is not NaN. For example, a first call (qty 2, amount 100, vat NaN) stores 2,
     * 100, null. A second call (3, 50, 7) then gives 5, 150, 7, because a null VAT total is
     * replaced by the first real value.
     */
    protected void addAmount(String sequence, Integer qty, Double amount, Double vat) {
        HashPair amountData = summaryDataSource.totals.get(sequence);
        Amounts amounts = null;
        
        if (amountData != null) {
            qty = SQLUtils.fieldToInt(amountData.getFirst() == null ? 0
                    : ((Integer) amountData.getFirst()).intValue())
                 + SQLUtils.fieldToInt(qty == null ? 0 : qty.intValue());

            // If the stored pair has no Amounts object, amounts stays null and a fresh one is
            // started below from this call's values alone, while qty still carries the summed
            // count.
            if (amountData.getSecond() != null) {

                amounts = ((Amounts) amountData.getSecond());

                amounts.setAmount(amounts.getAmount() + amount);

                if (!Double.isNaN(vat)) {
                    if (amounts.getVat() == null) {
                        amounts.setVat(vat);
                    } else {
                        amounts.setVat(amounts.getVat() + vat);
                    }

                }

            }

            
        }

        // On the first entry a NaN VAT is stored as null, so the first valid value replaces it.
        if (amounts == null) {
            amounts = new Amounts();
            amounts.setAmount(amount);
            amounts.setVat(vat != null && Double.isNaN(vat) ? null : vat);
        }
        // A new pair replaces the old one on each call; an existing Amounts object has already
        // been updated in place above.
        summaryDataSource.totals.put(sequence, new HashPair(qty, amounts));

        summaryDataSource.sortedKeys.add(sequence);
    }
}
