/*
 * Feeds a Jasper report one row per statement line for one scheme and account. build runs a single
 * query, filled with the scheme code, account number, practice id and an optional outstanding-only
 * clause, and gathers diagnosis codes by the value in column 15. next walks the rows in order and
 * reloads bill-level state only when the bill number in column 22 changes. That state is the bill,
 * the injured party's address, the WCA claim, the employer and a roll-up of "0009" modifier
 * prices. getFieldValue answers each field from that state plus the current row, so next must have
 * returned true before it is called.
 */
package za.co.galdafen.reporting;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import za.co.galdafen.account.Account;
import za.co.galdafen.billing.Bill;
import za.co.galdafen.billing.BillItem;
import za.co.galdafen.billing.Employer;
import za.co.galdafen.billing.ModifierBillItem;
import za.co.galdafen.billing.ProcedureBillItem;
import za.co.galdafen.billing.WCABillDetails;
import za.co.galdafen.billing.WorkmansCompAClaim;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.common.Address;
import za.co.galdafen.data.Medicine;
import za.co.galdafen.data.Strings;
import za.co.galdafen.medicalaids.Option;
import za.co.galdafen.medicalaids.Scheme;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.practice.Doctor;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.utils.SQLUtils;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;

/**
 * Datasource for the W.C.A Statement report.
 */
public class WCAStatementDataSource implements JRDataSource {
	/**
	 * Query rows, filled by build on the first next call; columns are read by fixed index: 22 bill
	 * number, 23 item number, 8 medicine code, 15 the key for diagnoses and claimId.
	 */
	private Object[][] records;
	/**
	 * Current row; -1 until the first next, so reading fields before next would index out of
	 * range.
	 */
	private int idx = -1;
	private Medicine medicine;
	private Scheme scheme;
	private Account account;
	/**
	 * Bill number of the previous row; -1 makes the first row count as a new bill, and build
	 * resets it so a rebuilt result starts fresh.
	 */
	private long lastBillNo = -1l;
	private Bill bill;
	private WCABillDetails wcaDetails;
	private WorkmansCompAClaim claim;
	private Employer emp;
	private boolean newBill = true;
	/**
	 * Source of the inj* address fields: the patient's postal address when present, else the
	 * account's address.
	 */
	private Address injAddress;
	private BillItem billItem;
    private boolean outstandingFlag;
    /**
     * Diagnosis codes per column 15 value, each stored as a map from code to itself so that
     * repeats across rows collapse into one entry; filled once in build.
     */
    private HashMap<Long, HashMap<String, String>> diags;
    /**
     * Working map for build; the map made in the constructor is replaced on the first row.
     */
    private HashMap<String, String> diagsMap;
	/**
	 * Per-bill totals of "0009" modifier prices keyed by sibling id; replaced with a new map on
	 * every new bill.
	 */
	HashMap<Integer, RolledUpItem> rollUps = new HashMap<Integer, RolledUpItem>();
	/**
	 * True when the current row is the one "0009" item that carries its group's rolled-up total in
	 * lineTotal.
	 */
	private boolean tripleZeroNine;
	/**
	 * Running total for one sibling id: amount sums the prices of all its "0009" modifiers and
	 * itemNo keeps the item number of the last one seen, which is the row that will show the
	 * total.
	 */
	private static class RolledUpItem {
		private double amount;
		private int itemNo;
	}
	private double tripleZeroNineTotal = 0;
	/**
	 * Set for a "0009" row whose price is counted in another row's total; getFieldValue then
	 * returns null for every field tested after the ignore check.
	 */
	private boolean ignore = false;

	/**
	 * Only stores the query inputs; no query runs until the first next call. outstandingFlag adds
	 * a clause that keeps only rows with a charge above zero.
	 */
	public WCAStatementDataSource(Scheme scheme, Account account, boolean outstandingFlag) {
		this.scheme = scheme;
		this.account = account;
        this.outstandingFlag = outstandingFlag;
        diags = new HashMap<Long, HashMap<String, String>>(500);
        diagsMap = new HashMap<String, String>(20);
	}


	/**
	 * Advances to the next row and refreshes per-row state, returning false once past the last
	 * row. Bill-level state is reloaded only when the bill number differs from the previous row's,
	 * so consecutive rows of one bill share a single load.
	 */
	public boolean next() throws JRException {
		if ( records == null) build();
		// Cleared on every row so a row without a medicine code leaves it null, which makes the
		// nappi field return an empty string.
		medicine = null;
		idx++;
		if ( idx < records.length ) {
			long billNo = SQLUtils.fieldToLong(records[idx][22]);
			newBill = billNo != lastBillNo;
			if ( newBill ) {
				try {
					bill = Bill.getBill(SQLUtils.fieldToLong(records[idx][22]));
					Patient patient = bill.getPatient();
					if ( patient != null && patient.getContactDetails() != null && patient.getContactDetails().getPostalAddress() != null) {
						injAddress = patient.getContactDetails().getPostalAddress();
					} else {
						injAddress = bill.getAccount().getAddress();
					}
					wcaDetails = (WCABillDetails)bill.getAdditionalDetails();
					// claim and emp are only set when the bill has WCA details, and are cleared
					// for a bill without them.
					if ( wcaDetails != null ) {
						claim = wcaDetails.getClaim();
						emp = claim.getEmployer();
					} else {
						claim = null;
						emp = null;
					}
					// A new map per bill, so totals from an earlier bill never carry over.
					rollUps = new HashMap<Integer, RolledUpItem>();
					ProcedureBillItem[] procedureBillItems = bill.getProcedureBillItems();
					int length = procedureBillItems.length;
					// Sums the prices of every billable "0009" modifier of every procedure item,
					// per sibling id. Example: modifiers with sibling 5, items 7 then 9, priced
					// 10.00 and 15.50, give rollUps[5] = {itemNo 9, amount 25.50}, so the row for
					// item 9 shows 25.50.
					for (int i = 0; i < length; i++) {
						for (ModifierBillItem item : procedureBillItems[i].getBillableModifiers() ) {
							if ( item.getCode().equals("0009")) {
								if ( rollUps.containsKey(item.getSiblingId())) {
									RolledUpItem rollUp = rollUps.get(item.getSiblingId());
									if ( rollUp != null ) {
										rollUp.itemNo = item.getItemNo();
										rollUp.amount +=item.getPrice();
										rollUps.put(item.getSiblingId(), rollUp);
									}
								} else {
									RolledUpItem rollUp = new RolledUpItem();
									rollUp.itemNo = item.getItemNo();
									rollUp.amount = item.getPrice();
									rollUps.put(item.getSiblingId(), rollUp);
								}
							}
						}
					}
				} catch (CacheException e) {
					LogUtils.logException(e);
					throw new JRException(e);
				} catch (IOException e) {
					LogUtils.logException(e);
					throw new JRException(e);
				}
			}
			// Item number of this row, used below to find its bill item within the bill loaded
			// above.
			int itemNo = SQLUtils.fieldToInt(records[idx][23]);
			String medicineCode = SQLUtils.fieldToString(records[idx][8]);
			if ( medicineCode != null ) {
				if ( medicine == null ) {
					try {
						medicine = Medicine.getMedicine(medicineCode);
					} catch (CacheException e) {
						throw new JRException(e);
					}
				}
			}
			// Reset on every row; only the "0009" branch below sets it.
			ignore = false;
			try {
				billItem = BillItem.getItemForBill(bill, itemNo);
				// For a "0009" item with a roll-up entry, the item whose number matches the
				// entry's itemNo shows the whole total and the others with the same sibling id are
				// marked ignore.
				if ( billItem.getCode().equals("0009")) {
					RolledUpItem rollUp = rollUps.get(billItem.getSiblingId());
					if ( rollUp != null ) {
						if ( rollUp.itemNo == billItem.getItemNo() ) {
							tripleZeroNine = true; // This item carries the rolled-up total
							tripleZeroNineTotal = rollUp.amount;
						} else { // else ignore it
							tripleZeroNine = false;
							ignore = true;
						}
					} 
				} else {
					tripleZeroNine = false;
				}
			} catch (CacheException e) {
				throw new JRException(e);
			}

			// Stored last so the following call compares against this row's bill.
			lastBillNo = billNo;
			return true;
		} else {
			return false;
		}
	}


	/**
	 * Maps a report field name to a value from the current row or the cached bill state; unknown
	 * names return null. Fields tested before the ignore check (scheme, employer, injured party,
	 * claim, referring and treating doctor) are filled even on ignored "0009" rows, while
	 * diagnoses, date, modifier, description, qty, lineTotal and code return null for them.
	 */
	public Object getFieldValue(JRField field) throws JRException {
		if ( field.getName().equals("schemeName")) {
			try {
				// The option code in column 3 is resolved to its scheme's name; an option not
				// found gives null.
				Option option = Option.getOption(SQLUtils.fieldToString(records[idx][3]));
				if ( option == null ) return null;
				return option.getPlan().getScheme().getName();
			} catch (CacheException e) {
				throw new JRException(e);
			}
		} else if ( field.getName().equals("empName")) {
			if ( emp != null ) {
				return emp.getEmployerName();
			} else {
				return null;
			}


		} else if ( field.getName().equals("empAddr1")) {
			if ( emp != null ) {
				return emp.getAddr1();
			} else {
				return null;
			}

		} else if ( field.getName().equals("empAddr2")) {
			if ( emp != null ) {
				return emp.getAddr2();
			} else {
				return null;
			}

		} else if ( field.getName().equals("empCity")) {
			if ( emp != null ) {
				return emp.getCity();
			} else {
				return null;
			}

		} else if ( field.getName().equals("empPostCode")) {
			if ( emp != null ) {
				return emp.getPostCode();
			} else {
				return null;
			}

		} else if ( field.getName().equals("empPhone")) {
			if ( emp != null ) {
				return emp.getPhone();
			} else {
				return null;
			}

		} else if ( field.getName().equals("empFax")) {
			if ( emp != null ) {
				return emp.getFax();
			} else {
				return null;
			}

		} else if ( field.getName().equals("empRegNo")) {
			if ( emp != null ) {
				return emp.getRegNo();
			} else {
				return null;
			}

		} else if ( field.getName().equals("empVatNo")) {
			if ( emp != null ) {
				return emp.getVatNo();
			} else {
				return null;
			}

		} else if ( field.getName().equals("injName")) {
			if ( wcaDetails != null ) {
				return wcaDetails.getPatientName();
			} else {
				return null;
			}

		} else if ( field.getName().equals("injDOB")) {
			if ( wcaDetails != null ) {
				return wcaDetails.getPatientDOB();
			} else {
				return null;
			}

		} else if ( field.getName().equals("accidentDate")) {
			if ( claim != null ) {
				return claim.getDateOfAccident();
			} else {
				return null;
			}

		} else if ( field.getName().equals("accidentDetails")) {
			if ( claim != null ) {
				return claim.getDetailsOfAccident();
			} else {
				return null;
			}

		} else if ( field.getName().equals("employeeNo")) {
			if ( claim != null ) {
				return claim.getEmployeeNumber();
			} else {
				return null;
			}
		} else if ( field.getName().equals("claimNo")) {
			if ( claim != null ) {
				return claim.getClaimRef();
			} else {
				return null;
			}

		} else if ( field.getName().equals("claimId")) {
				// The same column 15 value that keys the diags map.
				return SQLUtils.fieldToLong(records[idx][15]);



		} else if ( field.getName().equals("memNo")) {

			return records[idx][0];

		} else if ( field.getName().equals("referringDr")) {
			if ( bill != null && bill.getReferringDoctor() != null ) {
				return bill.getReferringDoctor().getName();
			} else {
				return null;
			}

		} else if ( field.getName().equals("refDrMp")) {
			if ( bill != null && bill.getReferringDoctor() != null ) {
				return bill.getReferringDoctor().getMpNumber();
			} else {
				return null;
			}

		} else if ( field.getName().equals("refDrPractice")) {
			if ( bill != null && bill.getReferringDoctor() != null ) {
				return bill.getReferringDoctor().getPracticeNo();
			} else {
				return null;
			}

		} else if ( field.getName().equals("injAddr1")) {
			if ( injAddress != null ) {
				return injAddress.getLine1();
			} else {
				return null;
			}

		} else if ( field.getName().equals("injAddr2")) {
			if ( injAddress != null ) {
				return injAddress.getLine2();
			} else {
				return null;
			}

		} else if ( field.getName().equals("injCity")) {
			if ( injAddress != null ) {
				return injAddress.getCity() ;
			} else {
				return null;
			}

		} else if ( field.getName().equals("injPostCode")) {
			if ( injAddress != null ) {
				return injAddress.getPostCode();
			} else {
				return null;
			}

		} else if ( field.getName().equals("id")) {
			// Assumes a bill has been loaded.
			if ( bill.getPatient() != null ) {
				return bill.getPatient().getIdNumber();
			} else {
				return null;
			}


		} else if ( field.getName().equals("injTel")) {
			// Falls back to the account's telephone number when the patient, their contact details
			// or the home number is missing.
			if ( (bill.getPatient() != null) &&
				 (bill.getPatient().getContactDetails() != null) &&
				 (bill.getPatient().getContactDetails().getHomeTel() != null)) {
				return bill.getPatient().getContactDetails().getHomeTel();
			} else {
				return bill.getAccount().getTelNumber();
			}

		} else if ( field.getName().equals("injFax")) {
			if ( (bill.getPatient() != null) &&
				 (bill.getPatient().getContactDetails() != null) &&
				 (bill.getPatient().getContactDetails().getFaxNumber() != null)) {
				return bill.getPatient().getContactDetails().getFaxNumber();
			} else {
				return bill.getAccount().getFaxNumber();
			}

		}
		else if ( field.getName().equals("nappi")) {
			// An empty string rather than null when the row has no medicine.
			return medicine == null ? "" : medicine.getNappiCode();
		} else if ( field.getName().equals("drId")) {
			// When the bill has no doctor, drId, trtDrName and trtDrMPNo fall through to the final
			// return null.
			Doctor doctor = bill.getDoctor();
			if ( doctor != null ) return doctor.getId();
		} else if ( field.getName().equals("trtDrName")) {
			Doctor doctor = bill.getDoctor();
			if ( doctor != null ) return doctor.getName();
		} else if ( field.getName().equals("trtDrMPNo")) {
			Doctor doctor = bill.getDoctor();
			if ( doctor != null ) return doctor.getMpNumber();
		} else if ( field.getName().equals("trtDrPrNo")) {
			Doctor doctor = bill.getDoctor();
			String practiceNo = null;
			if (doctor != null ) practiceNo = doctor.getPracticeNo();
			// A missing or empty practice number on the doctor is replaced by the practice's own
			// number.
			if ( practiceNo == null || practiceNo.length() == 0 ) practiceNo = Practice.getInstance().getNumber();
			return practiceNo;

		} else if ( ignore) {
			return null;
		} else if ( field.getName().equals("diagnoses")) {

			// Returns the whole code-to-code map built in build for this row's column 15 value, or
			// null if that value has none.
			return diags.get(SQLUtils.fieldToLong(records[idx][15]));

		} else if ( field.getName().equals("date")) {
			return records[idx][1];
        } else if (field.getName().equals("modifier")) {
            if (billItem instanceof ProcedureBillItem) {
                return ((ProcedureBillItem) billItem).getPriceModifierCodes();
            } else {
                return null;
            }
        } else if (field.getName().equals("description")) {
            // Wraps the description in HTML and adds a Diag heading, an Auth heading, or both in
            // one h2 split by a line break. getLineDiagnosis and getAuth are recomputed on each
            // call here.
            if (getLineDiagnosis() != null || getAuth() != null) {
                if (getLineDiagnosis() == null) {
                    return "<HTML><font size=0>" + getDescription() + "<h3>Auth:&nbsp;" + getAuth() + "</h3></HTML>";
                } else if (getAuth() == null) {
                    return "<HTML><font size=0>" + getDescription() + "<h2>Diag:&nbsp;" + getLineDiagnosis() + "</h2></HTML>";
                } else {
                    return "<HTML><font size=0>" + getDescription() + "<h2>Diag:&nbsp;" + getLineDiagnosis() + "<br>Auth:&nbsp;" +
                           getAuth() + "</h2></HTML>";
                }
            } else {
                return "<HTML><font size=0>" + getDescription() + "</HTML>";
            }

		} else if ( field.getName().equals("qty")) {
			return SQLUtils.fieldToDouble(records[idx][9]);
		} else if ( field.getName().equals("lineTotal")) {
			// The chosen "0009" row reports the summed roll-up amount instead of its own column 4
			// value.
			if ( tripleZeroNine ) return tripleZeroNineTotal;
			return records[idx][4];

		} else if ( field.getName().equals("code")) {
			return records[idx][2];
		}
		return null;
	}

	/**
	 * Prefers the bill item's authorisation number when it is non-empty, else the bill's; null
	 * when neither gives a non-empty value. Example: item "" and bill "A12" gives "A12". Relies on
	 * billItem having been set by next.
	 */
	private String getAuth() {
		if ( bill != null ) {
			String billAuth = bill.getAuthorisationNumber();
			String billItemAuth = billItem.getAuthorisationNumber();
			if ( billAuth != null || billItemAuth != null ) {

				String auth = billItemAuth != null && billItemAuth.length() != 0 ? billItemAuth : billAuth;
				if ( auth != null && auth.length() > 0 )
					return auth;

			}
		}
		return null;
	}


    /**
     * Pairs the bill's primary diagnosis with the first match among secondary diagnoses 0 to 2. A
     * code ending "+" pairs with one ending "*" as primary / secondary; one ending "*" pairs with
     * one ending "+" as secondary / primary. A code starting S or T pairs with one whose code
     * starts V, W, X or Y; e.g. "S72.0" with "W19" gives "S72.0 / W19". Without a match, or for
     * other codes, the primary full code is returned alone; null means no primary diagnosis.
     */
    private String getLineDiagnosis() {
        String result = "";
        if (bill != null && bill.getPrimaryDiagnosis() != null) {
            String fullCode = bill.getPrimaryDiagnosis().getFullCode();
            if (fullCode.endsWith("+")) {
                for (int i = 0; i < 3; i++) {
                    if (bill.getSecondaryDiagnosis(i) != null && bill.getSecondaryDiagnosis(i).getFullCode().endsWith("*")) {
                        return fullCode + " / " + bill.getSecondaryDiagnosis(i).getFullCode();
                    }
                }
                return fullCode;
            } else if (fullCode.endsWith("*")) {
                for (int i = 0; i < 3; i++) {
                    if (bill.getSecondaryDiagnosis(i) != null && bill.getSecondaryDiagnosis(i).getFullCode().endsWith("+")) {
                        return bill.getSecondaryDiagnosis(i).getFullCode() + " / " + fullCode;
                    }
                }
                return fullCode;
            } else if (fullCode.startsWith("S") || fullCode.startsWith("T")) {
                for (int i = 0; i < 3; i++) {
                    if (bill.getSecondaryDiagnosis(i) != null &&
                        (bill.getSecondaryDiagnosis(i).getCode().startsWith("V") || bill.getSecondaryDiagnosis(i).getCode().startsWith("W")
                        || bill.getSecondaryDiagnosis(i).getCode().startsWith("X") ||
                        bill.getSecondaryDiagnosis(i).getCode().startsWith("Y"))) {
                        return fullCode + " / " + bill.getSecondaryDiagnosis(i).getFullCode();
                    }
                }
                return fullCode;
            } else {
                return fullCode;
            }
        } else {
            return null;
        }
    }


	/**
	 * Returns column 7, replaced by the medicine's full name when column 8 holds a code found in
	 * the cache. When column 19 is set and there is a start time or a positive duration (column
	 * 21, 0 when null), the text is cut to 45 characters and followed by a line break and the
	 * start, end and duration text.
	 */
	private String getDescription() throws JRException {
		String description = SQLUtils.fieldToString(records[idx][7]);
		String nappiCode = SQLUtils.fieldToString(records[idx][8]);
		if ( nappiCode != null && nappiCode.length() > 0 ) {
			Medicine medicine;
			try {
				medicine = Medicine.getMedicine(nappiCode);
			} catch (CacheException e) {
				throw new JRException(e);
			}
			if ( medicine != null ) {
				description = medicine.getFullName();
			}
		}
		if ( records[idx][19] != null ) {
			Date startDate = SQLUtils.fieldToDate(records[idx][19]);
			Date endDate = SQLUtils.fieldToDate(records[idx][20]);
			int duration = SQLUtils.fieldToInt(records[idx][21] == null ? 0 : records[idx][21]);

			if ( startDate != null || duration > 0 ) {
				// %-6.6s pads or cuts each time to exactly six characters, so "08:30" becomes
				// "08:30 ".
				String timeText = String.format("Start Time : %-6.6s End Time : %-6.6s  Duration : %dmin.", Utils.dateToTimeString(startDate), Utils.dateToTimeString(endDate), duration);
				if ( description.length() > 45 )
					description = description.substring(0, 45);
				return description + "<br> " + timeText;
			}
		}
		return description;
	}

	/**
	 * Runs the statement query and gathers diagnoses; next calls it on first use. The query text
	 * comes from a stored template, with the outstanding clause inserted as SQL text rather than
	 * as a value.
	 */
	public void build() throws JRException {
		lastBillNo = -1l;
        String outstandingClause = "";
        if (outstandingFlag) {
            // Keeps only rows where either the BI or the SI charge is above zero.
            outstandingClause = "AND ((BI.CHARGED) >  ROUND(0.0, 2) OR (SI.CHARGED) >  ROUND(0.0, 2)) ";
        }
		Object[] params = new Object[]{SQLUtils.valueToParam(scheme.getCode()), SQLUtils.valueToParam(Long.valueOf(account.getNumber())), SQLUtils.valueToParam(Long.valueOf(Practice.getInstance().getId())), outstandingClause };
		try {
			records = CacheManager.executeQuery(Strings.formatString("WCAStatementDataSource.GetQueryString", params));
            // Merges diagnosis columns 11 to 14 of every row into one map per column 15 value, so
            // rows sharing that value share one set. A trailing "null" text is stripped: "A01null"
            // becomes "A01".
            for (int i = 0; i < records.length; i++) {
                diagsMap = diags.get(SQLUtils.fieldToLong(records[i][15]));
                if (diagsMap == null) {
                    diagsMap = new HashMap<String, String>(20);
                }
                for (int col = 11; col < 15; col++) {
                    if (records[i][col] != null) {
                        String diag = records[i][col].toString();
                        if (diag.endsWith("null")) {
                            diag = diag.substring(0, diag.length() - 4);
                        }
                        diagsMap.put(diag, diag);
                    }
                }
                diags.put(SQLUtils.fieldToLong(records[i][15]), diagsMap);
            }


		} catch (CacheException e) {
			throw new JRException(e);
		}
	}

	/**
	 * Number of query rows; valid only after build has run.
	 */
	public int getRowCount() {
		return records.length;
	}
}
