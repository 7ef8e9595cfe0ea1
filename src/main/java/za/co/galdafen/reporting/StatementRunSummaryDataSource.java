/*
 * Feeds a Jasper report that summarises a statement run: it walks the accounts passed in as the
 * printed list, then the emailed list, and answers field lookups for the current account. Besides
 * per-account fields, it turns the run's filter conditions at indexes 0 to 8 into sentences by
 * reading each condition's action and the values held in its Swing editor components or its SQL
 * filter text. The constructor reads condition 8's combo box once to decide whether amounts are
 * patient-liable balances or total outstanding balances. next() decides which list and which row
 * getFieldValue reads from.
 */
package za.co.galdafen.reporting;

import java.awt.Component;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import za.co.galdafen.account.Account;
import za.co.galdafen.account.AccountTypes;
import za.co.galdafen.oaf.components.EnumValue;

public class StatementRunSummaryDataSource extends za.co.galdafen.reports.ReportDataSource {


    /**
     * Accounts read first; getFieldValue reports these as Printed.
     */
    private ArrayList<Account> accounts                               = null;

    /**
     * Accounts read after the first list is used up; getFieldValue reports these as Emailed.
     */
    private ArrayList<Account> emailedAccounts                        = null;
    /**
     * Run filters by fixed position: getFieldValue reads indexes 0 to 8, each index tied to one
     * kind of filter and its own editor layout, so the list order must match that layout.
     */
    private ArrayList<QueryCondition> conditions                      = null;
    /**
     * Handed back whole for the exceptionList field, not split per row.
     */
    private ArrayList<Throwable> exceptionList                        = null;
    /**
     * False while rows come from accounts; next() sets it once that list is exhausted, after which
     * row indexes emailedAccounts.
     */
    private boolean printedAccounts                                   = false;
    /**
     * Stays true unless the constructor finds key 1 selected in condition 8's combo box; it picks
     * which balance the amount field shows and how condition8 is worded.
     */
    private boolean patientLiableFlag                                 = true;


    public StatementRunSummaryDataSource(ArrayList<Account> accounts, ArrayList<Account> emailedAccounts, 
                                         ArrayList<QueryCondition> conditions, ArrayList<Throwable> exceptionList) {
        this.accounts        = accounts;
        this.emailedAccounts = emailedAccounts;
        this.conditions      = conditions;
        this.exceptionList   = exceptionList;
        // Only the first JComboBox in condition 8's editor is checked; any other key, or an item
        // that is not an EnumValue, leaves the flag true.
        if (conditions != null && conditions.size() > 7) {
            QueryCondition cond = conditions.get(8);
            Component[] components = cond.getEditor().getComponents();
            for (int j = 0; j < components.length; ++j) {
                if (components[j] instanceof JComboBox) {
                    Object object = ((JComboBox) components[j]).getSelectedItem();
                    if (object instanceof EnumValue && ((EnumValue) object).getKey() == 1) {
                        patientLiableFlag = false;
                    }
                    break;
                }
            }
                
        }

    }


    /**
     * Does nothing: rows come entirely from the lists given to the constructor.
     */
    public void build() {
    }
    /**
     * Resolves one field for the current row, taking the account from whichever list next() is in;
     * unmatched names fall through to null. Fields other than account and exceptionList call
     * methods on the entry directly, so they need a non-null account at row.
     */
    @Override
    public Object getFieldValue(JRField field) throws JRException {
        Account account = printedAccounts ? emailedAccounts.get(row) : accounts.get(row);
        if (field.getName().equals("account")) {
          // An account number of -9999999 is shown as the text SUSPENSE instead of the number.
          if (account != null && account.getNumber() == -9999999L)
            return "SUSPENSE";
          return account == null ? null : account.getNumber() + "";
        } else if (field.getName().equals("exceptionList")) {
            return exceptionList;
        } else {
            if (field.getName().equals("accountName")) {
                return account.getName();
            } else if (field.getName().equals("howSent")) {
                // printedAccounts is true only during the second list, so rows from
                // emailedAccounts read Emailed and rows from accounts read Printed.
                return printedAccounts ? "Emailed" : "Printed";
            } else if (field.getName().equals("email")) {
                return account.getEmailAddress();
            } else if (field.getName().equals("amount")) {
                // getBalanceLiable when the constructor left the flag true, otherwise
                // getOutstandingBalance, both called with false.
                return patientLiableFlag ? account.getBalanceLiable(false) : account.getOutstandingBalance(false);
            } else if (field.getName().equals("condition0")) {
                // Any action above ACTION_IGNORE counts as chosen; an action that is then neither
                // include nor exclude makes the ternary return null, as in every condition branch
                // below.
                if (conditions.get(0).getAction() > QueryCondition.ACTION_IGNORE) {
                    QueryCondition condition = conditions.get(0);
                    Component[] components = condition.getEditor().getComponents();
                    // The selected item text of the first combo box ends the sentence; with no
                    // combo box it ends with an empty value.
                    String sValue = "";
                    for (int j = 0; j < components.length; ++j) {
                        if (components[j] instanceof JComboBox) {
                            sValue = ((JComboBox) components[j]).getSelectedItem().toString();
                            break;
                        }
                    }
                    return conditions.get(0).getAction() == QueryCondition.ACTION_INCLUDE ? ("Only Print Statements which have been Outstanding for more than " +  sValue) : 
                           conditions.get(0).getAction() == QueryCondition.ACTION_EXCLUDE ? ("Don't Print Statements which have been Outstanding for more than " +  sValue) : null;
                } else {
                    return "Outstanding for more than xxx days condition was not selected";
                }
            } else if (field.getName().equals("condition1")) {
                QueryCondition condition = conditions.get(1);
                Component[] components = condition.getEditor().getComponents();
                String sValue = "";
                for (int j = 0; j < components.length; ++j) {
                    if (components[j] instanceof JComboBox) {
                        sValue = ((JComboBox) components[j]).getSelectedItem().toString();
                        break;
                    }
                }
                String lValue = "";
                for (int j = 0; j < components.length; ++j) {
                    if (components[j] instanceof JSpinner) {
                        lValue = ((JSpinner) components[j]).getValue().toString();
                        break;
                    }
                }
                // Combo text and spinner value fill the sentence, e.g. Printed and 30 under
                // include give Only Print Accounts which have been Printed in the last 30 Days.
                if (conditions.get(1).getAction() > QueryCondition.ACTION_IGNORE) {
                    return conditions.get(1).getAction() == QueryCondition.ACTION_INCLUDE ? ("Only Print Accounts which have been " +  sValue + " in the last " + lValue + " Days") : 
                           conditions.get(1).getAction() == QueryCondition.ACTION_EXCLUDE ? ("Don't Print Accounts which have been " +  sValue + " in the last " + lValue + " Days") : null;
                } else {
                    return "Accounts which have been PRINTED EMAILED not selected";
                }
            } else if (field.getName().equals("condition2")) {
                QueryCondition condition = conditions.get(2);
                Component[] components = condition.getEditor().getComponents();
                String fromAcc = "";
                String toAcc = "";

                // Only the first JPanel is searched; the first text field with text becomes
                // fromAcc and the next field after it toAcc, e.g. fields 100 then 250 give From
                // Account 100 To Account 250. An empty field before them leaves fromAcc empty, so
                // the following field fills fromAcc instead.
                for (int j = 0; j < components.length; ++j) {
                    if (components[j] instanceof JPanel) {
                        Component[] components2 = ((JPanel) components[j]).getComponents();
                        for (int k = 0; k < components2.length; ++k) {
                            if (components2[k] instanceof JTextField) {
                                JTextField tf = (JTextField) components2[k];
                                if (fromAcc.length() >= 1) {
                                    toAcc = tf.getText();
                                    break;
                                } else
                                    fromAcc = tf.getText();
                            }
                        }
                        break;
                    }
                }
                if (conditions.get(2).getAction() > QueryCondition.ACTION_IGNORE) {
                    return conditions.get(2).getAction() == QueryCondition.ACTION_INCLUDE ? ("Only Print From Account " + fromAcc + " To Account " + toAcc) : 
                           conditions.get(2).getAction() == QueryCondition.ACTION_EXCLUDE ? ("Don't Print From Account " + fromAcc + " To Account " + toAcc) : null;
                } else {
                    return "From Account to Account not selected";
                }
            } else if (field.getName().equals("condition3")) {
                // The status text comes straight from the condition's getDataString.
                if (conditions.get(3).getAction() > QueryCondition.ACTION_IGNORE) {
                    return conditions.get(3).getAction() == QueryCondition.ACTION_INCLUDE ? ("Only Print Accounts with status of " +  conditions.get(3).getDataString()) : 
                           conditions.get(3).getAction() == QueryCondition.ACTION_EXCLUDE ? ("Don't Print Accounts with status of " +  conditions.get(3).getDataString()) : null;
                } else {
                    return "Accounts with a status of not selected";
                }
            } else if (field.getName().equals("condition4")) {
                String converted = "";
                String dataFromFilter = "";
                // The type list is recovered from the condition's SQL filter, built with an empty
                // argument, not from its editor.
                String filter4 = conditions.get(4).getSQLFilter("");
                if (filter4 != null) {
                    String[] split = filter4.split("\\(");
                    // A filter needs at least two "(" to have a split[2] to read.
                    if (split.length > 2) {
                        // Text up to the first ) is read as comma-separated integer type codes,
                        // e.g. a (b (2,5) gives 2,5, and each code's description is appended after
                        // a space; a non-numeric token makes Integer.parseInt throw
                        // NumberFormatException.
                        dataFromFilter = split[2].split("\\)")[0];
                        StringTokenizer stringTokenizer = new StringTokenizer(dataFromFilter, ",");
                        while (stringTokenizer.hasMoreTokens()) {
                            int type = Integer.parseInt(stringTokenizer.nextToken());
                            AccountTypes.Types t = AccountTypes.getType(type);
                            converted += " " + t.description;
                        }
                    }
                }

                if (conditions.get(4).getAction() > QueryCondition.ACTION_IGNORE) {
                    return conditions.get(4).getAction() == QueryCondition.ACTION_INCLUDE ? ("Only Print Types of " +  converted) : 
                           conditions.get(4).getAction() == QueryCondition.ACTION_EXCLUDE ? ("Don't Print Types of " +  converted) : null;
                } else {
                    return "Accounts with a type of not selected";
                }
            } else if (field.getName().equals("condition5")) {
                if (conditions.get(5).getAction() > QueryCondition.ACTION_IGNORE) {
                    return conditions.get(5).getAction() == QueryCondition.ACTION_INCLUDE ? ("Only Print Private Bills ") : 
                           conditions.get(5).getAction() == QueryCondition.ACTION_EXCLUDE ? ("Don't Print Private Bills ") : null;
                } else {
                    return "Accounts with Private Bills not selected";
                }
            } else if (field.getName().equals("condition6")) {
                if (conditions.get(6).getAction() > QueryCondition.ACTION_IGNORE) {
                    return conditions.get(6).getAction() == QueryCondition.ACTION_INCLUDE ? ("Only Print Company Accounts ") : 
                           conditions.get(6).getAction() == QueryCondition.ACTION_EXCLUDE ? ("Don't Print Company Accounts ") : null;
                } else {
                    return "Company Accounts not selected";
                }
            } else if (field.getName().equals("condition7")) {
                if (conditions.get(7).getAction() > QueryCondition.ACTION_IGNORE) {
                    return conditions.get(7).getAction() == QueryCondition.ACTION_INCLUDE ? ("Only Print Outstanding Bills ") : 
                           conditions.get(7).getAction() == QueryCondition.ACTION_EXCLUDE ? ("Don't Print Outstanding Bills ") : null;
                } else {
                    return "Outstanding Bills not selected";
                }
            } else if (field.getName().equals("condition8")) {
                if (conditions.get(8).getAction() > QueryCondition.ACTION_IGNORE) {
                    QueryCondition condition = conditions.get(8);
                    Component[] components = condition.getEditor().getComponents();
                    String sValue = "";
                    for (int j = 0; j < components.length; ++j) {
                        // The threshold is the text of the first JTextField placed directly in the
                        // editor.
                        if (components[j] instanceof JTextField) {
                            JTextField tf = (JTextField) components[j];
                            sValue =  tf.getText();
                            break;
                        }
                    }
                    // Wording follows the same flag as the amount field, so the sentence names the
                    // balance that is printed.
                    String descrip = "Total Outstanding Balance ";
                    if (patientLiableFlag) {
                        descrip = "Patient Liable Amount ";
                    }
                    return conditions.get(8).getAction() == QueryCondition.ACTION_INCLUDE ? ("Only Print Accounts with " + descrip + "greater than " +  sValue ) : 
                           conditions.get(8).getAction() == QueryCondition.ACTION_EXCLUDE ? ("Don't Print Accounts with " + descrip + "greater than " +  sValue ) : null;
                } else {
                    return "Accounts with Outstanding Balance not selected";
                }
            } 
            else if (field.getName().equals("condition10")) {
                // Rewords condition 2 from its SQL filter: text after the second ( if there is
                // one, else after the first, up to the next ), e.g. x (1,2) gives 1,2; a filter
                // without ( is used unchanged and a null filter appears as null in the sentence.
                String filter2 = conditions.get(2).getSQLFilter("");
                if (filter2 != null) {
                    String[] split = filter2.split("\\(");
                    if (split.length > 1) {
                        String dataFromFilter = split[1];
                        if (split.length > 2) {
                            dataFromFilter = split[2];
                        }
                        dataFromFilter = dataFromFilter.split("\\)")[0];
                        filter2 = dataFromFilter;
                    }
                }
                if (conditions.get(2).getAction() > QueryCondition.ACTION_IGNORE) {
                    return conditions.get(2).getAction() == QueryCondition.ACTION_INCLUDE ? ("Only Print Accounts " + filter2) : 
                           conditions.get(2).getAction() == QueryCondition.ACTION_EXCLUDE ? ("Don't Print Accounts " + filter2) : null;
                } else {
                    return "Individual Accounts not selected";
                }
            }

        }
        // Reached for unmatched names, including condition9, which has no branch.
        return null;
    }


    /**
     * Walks accounts and then emailedAccounts with the inherited row field. Trace with 2 accounts
     * and 1 emailed, row at 1: the call moves row to 2, switches lists, resets row to -1,
     * pre-increments it to 0 and returns true; the next call raises row to 1 and returns false.
     */
    public boolean next() throws JRException {
        boolean ret = true;
        if (!printedAccounts) {
            row++;
            // A null accounts list is skipped at once, so the run starts directly on the emailed
            // list.
            if (accounts == null || row >= accounts.size()) {
              printedAccounts = true;
              row             = -1;
            }
        }
        if (printedAccounts) {
          // A null or exhausted emailed list ends the data; each later call raises row again and
          // still returns false.
          if (emailedAccounts == null || ++row >= emailedAccounts.size()) {
            ret             = false;
          }
          
        }
        return ret;
    }

    /**
     * Returns null, as no query is involved.
     */
    protected String getQueryString() {
        return null;
    }

}
