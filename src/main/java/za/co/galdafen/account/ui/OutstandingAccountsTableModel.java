/*
 * Provides a Swing table model that lists outstanding accounts from raw database rows held in
 * `records` and adds one tick-box column per messaging service helper resolved from the
 * application's object container. Each displayed column is mapped to a raw row slot through two
 * separate index sets: `COLUMN_*` for the table and `*_IDX` for `records`. Plugin tick values are
 * kept apart in `pluginValues`. Mode flags set by the caller (interest, final notice, admin fee,
 * liability, write-off, status change) pick how the Amount column is derived and which checks run
 * when a row is ticked. Ticking a row with unallocated money can open the payment allocation step,
 * after which `updateAllocatedRecord` refreshes the affected rows. `setRecords` must be called
 * before any row is read or written.
 */
package za.co.galdafen.account.ui;

import com.jgoodies.validation.util.ValidationUtils;

import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;

import za.co.galdafen.account.Account;
import za.co.galdafen.account.AccountTypes;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.data.Transaction;
import za.co.galdafen.ioc.IObjectContainer;
import za.co.galdafen.messaging.ClientMessagingServiceHelper;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.components.PluginTableColumn;
import za.co.galdafen.payments.ui.ViewUnalocatedPaymentsStep;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.utils.SQLUtils;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;

/**
 * The columns are the 17 fixed names in colNames followed by the plugin columns, so with 2 plugins
 * there are 19 columns and table column 18 is plugin 1.
 */
public class OutstandingAccountsTableModel extends AbstractTableModel {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Boolean column bound to one messaging service helper; it reads and writes its cells through
	 * the outer model's pluginValues using its ordinal.
	 */
	final class OutstandingAccountsPluginColumn implements PluginTableColumn<Account> {
	
		/**
		 * Position of this column in pluginColumns and also the second index into pluginValues,
		 * assigned in loading order starting at 0.
		 */
		private int ordinal = -1;
		private ClientMessagingServiceHelper serviceHelper;

		private OutstandingAccountsPluginColumn(ClientMessagingServiceHelper serviceHelper, int ordinal) {
			this.serviceHelper = serviceHelper;
			this.ordinal = ordinal;
		}

		public int getOrdinal() {
			return ordinal;
		}

		public ClientMessagingServiceHelper getServiceHelper() {
			return serviceHelper;
		}

		@Override
		public String getName() {
			return serviceHelper.getServiceDisplayName();
		}

		@Override
		public int getMinimumWidth() {
			return 22;
		}

		@Override
		public int getPreferredWidth() {
			return 25;
		}

		@Override
		public int getMaximumWidth() {
			return 50;
		}

		@Override
		public Class<?> getColumnClass() {
			return Boolean.class;
		}

		@Override
		public boolean isSummable() {
			return false;
		}

		@Override
		public Number getSummableValue(int rowIndex, Account object) {
			return null;
		}

		/**
		 * A cell never touched is null in pluginValues and then shows ticked exactly when the row
		 * is editable. Once a value is stored, the cell is ticked only if the row is still
		 * editable and the stored value reads as true.
		 */
		@Override
		public Object getValue(int rowIndex, Account object) {
			if (pluginValues[rowIndex][ordinal] == null) {
				return isEditable(rowIndex, object);
				} else {
					return isEditable(rowIndex, object) 
							&& SQLUtils.fieldToBoolean(pluginValues[rowIndex][ordinal]);
				}
		}

		/**
		 * The ordinal picks the pluginValues slot, while columnIndex is the table column used for
		 * the update event; the two differ by colNames.length.
		 */
		@Override
		public void setValue(Object value, int rowIndex, int columnIndex) {
			pluginValues[rowIndex][ordinal] = value;
			fireTableCellUpdated(rowIndex, columnIndex);		
		}
	
		@Override
		public void setHeaderRenderer(TableCellRenderer renderer) {
			//TODO: Not yet implemented
		}
		
		/**
		 * A row can only be ticked for this service when the service gives a non-blank display
		 * address for the account's contact details.
		 */
		@Override
		public boolean isEditable(int rowIndex, Account object) {
			return !ValidationUtils.isBlank(serviceHelper.getDisplayAddress(object.getContactDetails()));			 
		}
	}
	
	/**
	 * Plugin columns in display order; an element's list position equals its ordinal.
	 */
	private Vector<OutstandingAccountsPluginColumn> pluginColumns = new Vector<OutstandingAccountsPluginColumn>();

	/**
	 * Cache from account type code to its description, filled lazily by getValueAt for the Type
	 * column.
	 */
	private HashMap<Integer, String> accountTypes = new HashMap<Integer, String>();

	/**
	 * Raw rows addressed by the *_IDX constants; null means no rows are shown.
	 */
	private Object[][] records = null;

	/**
	 * Plugin tick values as [row][plugin ordinal], recreated by setRecords with the same row count
	 * as records.
	 */
	private Object[][] pluginValues = null;
	
	/**
	 * Account and row remembered when the user chooses to allocate payments for a single row, so
	 * updateAllocatedRecord can refresh that row later.
	 */
	private Account unallocatedAccount = null;

	private int unallocatedAccountRow;

	private boolean chargeInterest = false;

	private boolean finalNotice = false;

	/**
	 * When true, final notices are checked against the Patient Due column, otherwise against the
	 * Overdue column.
	 */
	private boolean usePatientDue = true;
	
	private boolean addAdminFee = false;
	
	private boolean makeLiable = false;
	
	private boolean writeOff = false;
	
	private boolean changeStatus = false;
	
	/**
	 * When false, WCA totals are subtracted from the money columns and the WCA column can report
	 * true.
	 */
	private boolean includeWCA = true;

	/**
	 * Target account status for the change-status mode; rows already at this status cannot be
	 * ticked.
	 */
	private int status;

	/**
	 * When false, no validation message is shown and unallocatedAmount does nothing, so no
	 * allocation dialog appears.
	 */
	private boolean showValidationError = true;
	
	/**
	 * Table column indexes as seen by the JTable; these differ from the *_IDX raw row slots below.
	 */
	public static final int COLUMN_SELECT = 0;
	public static final int COLUMN_ACCNO = 1;
	public static final int COLUMN_ACCNAME = 2;
	public static final int COLUMN_TEL = 3;
	public static final int COLUMN_CELL = 4;
	public static final int COLUMN_EMAIL = 5;
	public static final int COLUMN_STATUS = 6;
	public static final int COLUMN_AMOUNT = 7;	
	public static final int COLUMN_TOT_OS = 8;
	public static final int COLUMN_OVERDUE = 9;
	public static final int COLUMN_PAT_OVERDUE = 10;	
	public static final int COLUMN_MEDAID = 11;	
	public static final int COLUMN_PATDUE = 12;
	public static final int COLUMN_STMT = 13;
	public static final int COLUMN_NOTICE = 14;
	public static final int COLUMN_UNALLOC = 15;
	public static final int COLUMN_TYPE = 16;
	public static final int COLUMN_ISWCA = 26;
	
	/**
	 * Slots within each records row; 15 is not used by any constant here.
	 */
	public static final int SELECTED_IDX = 0;
	public static final int ACCNO_IDX = 1;
	public static final int ACC_NAME_IDX = 2;
	public static final int TELNO_IDX = 3;
	public static final int CELL_IDX = 4;
	public static final int EMAIL_IDX = 5;
	public static final int ACC_STATUS_IDX = 6;
	public static final int TOTAL_OS_IDX = 7;
	public static final int MEDAID_AMNT_IDX = 8;
	public static final int PAT_DUE_IDX = 9;	
	public static final int UNALLOC_IDX = 10;
	public static final int TOTAL_OVERDUE_IDX = 11;	
	public static final int TOTAL_MA_OVERDUE_IDX = 12;
	public static final int TOTAL_PL_OVERDUE_IDX = 13;
	public static final int TOTAL_INTEREST_IDX = 14;
	public static final int INTEREST_CHARGED_IDX = 16;
	public static final int ADMINFEE_CHARGED_IDX = 17;
	public static final int WCA_IDX = 18;
	public static final int FINAL_NOTICE_DATE_IDX = 19;
	public static final int STMNT_DATE_IDX = 20;
	public static final int AMOUNT_IDX = 21;
	public static final int ADMIN_FEE_IDX = 22;
	public static final int ACC_TYPE_IDX = 23;
	public static final int WCA_TOTAL_IDX = 24;
	public static final int WCA_PL_TOTAL_IDX = 25;
	public static final int WCA_MA_TOTAL_IDX = 26;
	
	/**
	 * Plugin columns must exist before the first data event so getColumnCount includes them.
	 */
	public OutstandingAccountsTableModel() {
		loadPluginColumns();
		fireTableDataChanged();
	}

	/**
	 * One entry per fixed column; its length is the boundary where plugin columns start.
	 */
	private static final String[] colNames = { 
			"", // 0
			"Acc. No", // 1 
			"Account Name", //2 
			"TelNo", //3 
			"CellNo", //4 
			"Mail", //5
			"Status", //6
			"Amount", //7 
			"Outstanding", //8
			"Overdue", //9
			"Pat. Overdue", //10
			"Med. Aid", //11
			"Pat. Due", //12
			"Last Stmt.", //13 
			"Last Notice", //14
			"Unalloc.", //15
			"Type"
	};
	
	private boolean columnsLoaded = false;

	/**
	 * Set whenever the select cell is written while interest charging is on; cleared by
	 * resetSelectionChanged and setRecords.
	 */
	private boolean selectionUpdated = false;

	/**
	 * Chosen in the allocation dialog; makes updateAllocatedRecord refresh every row instead of
	 * the single remembered one.
	 */
	private boolean recalcAllUnallocated;
	
	/**
	 * Runs at most once per model. On failure the exception is shown and the flag is still set, so
	 * the columns added before the failure are kept and loading is not retried.
	 */
	private void loadPluginColumns() {
		if (columnsLoaded) {
			return;
		}
		
		try {
			int pluginCounter = 0;				
			Iterable<ClientMessagingServiceHelper> serviceHelpers = Application.getInstance().getManager(IObjectContainer.class).resolveAll(ClientMessagingServiceHelper.class);
			for (ClientMessagingServiceHelper messagingServiceHelper : serviceHelpers) {				
				// The post-increment gives ordinals 0, 1, 2 … matching the order in which the
				// helpers are added.
				pluginColumns.add(new OutstandingAccountsPluginColumn(messagingServiceHelper, pluginCounter++));
			}
		}catch (Exception e) {		
			Application.showException(e);
		}
		columnsLoaded = true;
	}
	
	@Override
	public Class<?> getColumnClass(int column) {
		switch (column) {
		case COLUMN_SELECT: // selected (tick box)
			return Boolean.class;
		case COLUMN_ACCNO: //acc no
			return Long.class;
		case COLUMN_ACCNAME: //accName
		case COLUMN_TEL: //telNo
		case COLUMN_CELL: //cell
		case COLUMN_EMAIL:
		case COLUMN_STATUS: // acc status
		case COLUMN_TYPE: // acc type
			return String.class;
		case COLUMN_AMOUNT: // amount
		case COLUMN_TOT_OS: // totalOS
		case COLUMN_OVERDUE: // Overdue
		case COLUMN_PAT_OVERDUE: // Overdue (patient)
		case COLUMN_MEDAID: // Medaid Balance
		case COLUMN_PATDUE: // Patient Balance
		case COLUMN_UNALLOC: // Unalloc
			return Double.class;
		case COLUMN_STMT: //last stmt date
		case COLUMN_NOTICE: // last notice date
			return Date.class;			
		default:
			// Columns past the fixed ones are plugin columns, which hold Booleans; any other index
			// falls back to Object.
			int pluginColIdx = column - colNames.length;
			if (pluginColIdx >= 0 && pluginColIdx < pluginColumns.size()) {
				return Boolean.class;			
			} 
			
			return Object.class;
		}
	}

	public String getColumnName(int column) {
		int pluginColIdx = column - colNames.length;
		if (pluginColIdx >= 0 && pluginColIdx < pluginColumns.size()) {			
			return pluginColumns.get(pluginColIdx).getName();			
		} 
		return colNames[column];
	}
	
	public int getColumnCount() {		
		return colNames.length + pluginColumns.size();
	}

	public int getRowCount() {
		return records == null ? 0 : records.length;
	}

	/**
	 * Each branch converts the raw slot with SQLUtils, and several money columns subtract a WCA
	 * total when includeWCA is false.
	 */
	public Object getValueAt(int row, int column) {
		if (column == COLUMN_SELECT) {
			return (records[row][SELECTED_IDX] == null) ? Boolean.FALSE : records[row][SELECTED_IDX];
		} else if (column == COLUMN_ACCNO) {
			return SQLUtils.fieldToLong(records[row][ACCNO_IDX]);
		} else if (column == COLUMN_ACCNAME) {
			return SQLUtils.fieldToString(records[row][ACC_NAME_IDX]);
		} else if (column == COLUMN_TEL) {
			return SQLUtils.fieldToString(records[row][TELNO_IDX]);
		} else if (column == COLUMN_CELL) {
			return SQLUtils.fieldToString(records[row][CELL_IDX]);
		} else if (column == COLUMN_EMAIL) {
			return SQLUtils.fieldToString(records[row][EMAIL_IDX]);
		} else if (column == COLUMN_STATUS) {
			// Negative codes show as NORMAL; any other unmatched code is shown with its number,
			// for example "UNKNOWN 7".
			final int status = SQLUtils.fieldToInt(records[row][ACC_STATUS_IDX]);
			switch (status) {
			case Account.STATUS_NORMAL:
				return "NORMAL";
			case Account.STATUS_BAD_DEBT:
				return "BAD DEBT";
			case Account.STATUS_HANDED_OVER:
				return "HANDED OVER";
			case Account.STATUS_SUSPENDED:
				return "SUSPENDED";
			default:
				if (status < 0) {
					return "NORMAL";
				}
				return "UNKNOWN " + status;
			}
		} else if (column == COLUMN_AMOUNT) { // Amount
			if (chargeInterest) {
				return SQLUtils.fieldToDouble(records[row][AMOUNT_IDX]);
			} else if (addAdminFee) {
				return SQLUtils.fieldToDouble(records[row][ADMIN_FEE_IDX]);
			} else if (makeLiable) {
				double wcaAmount = 0.0;
				if(!includeWCA) {
					wcaAmount = SQLUtils.fieldToDouble(records[row][WCA_MA_TOTAL_IDX]);
				}
				return SQLUtils.fieldToDouble(records[row][AMOUNT_IDX])-wcaAmount;
			} else {
				double wcaAmount = 0.0;
				if(!includeWCA) {
					wcaAmount = SQLUtils.fieldToDouble(records[row][WCA_TOTAL_IDX]);
				}
				// The positive test uses the raw outstanding before the WCA subtraction; an
				// outstanding of 0 or less leaves the cell empty (null).
				return SQLUtils.fieldToDouble(records[row][TOTAL_OS_IDX]) > 0 ? SQLUtils.fieldToDouble(records[row][TOTAL_OS_IDX])-wcaAmount : null;
			}
		} else if (column == COLUMN_TOT_OS) { // TotalOS
			double wcaAmount = 0.0;
			if(!includeWCA) {
				wcaAmount = SQLUtils.fieldToDouble(records[row][WCA_TOTAL_IDX]);
			}
			return SQLUtils.fieldToDouble(records[row][TOTAL_OS_IDX]) - wcaAmount;
		} else if (column == COLUMN_OVERDUE) { // Overdue
			// In interest mode interest already accrued is taken off, e.g. 1000 overdue with 50
			// interest shows 950; WCA is not subtracted in this mode.
			if (chargeInterest) {
				return SQLUtils.fieldToDouble(records[row][TOTAL_OVERDUE_IDX]) - SQLUtils.fieldToDouble(records[row][TOTAL_INTEREST_IDX]);
			} else {
				double wcaAmount = 0.0;
				if(!includeWCA) {
					wcaAmount = SQLUtils.fieldToDouble(records[row][WCA_TOTAL_IDX]);
				}
				return SQLUtils.fieldToDouble(records[row][TOTAL_OVERDUE_IDX]) - wcaAmount;
			}
		} else if (column == COLUMN_PAT_OVERDUE) { // Patient Overdue
			if (chargeInterest) {
				return SQLUtils.fieldToDouble(records[row][TOTAL_PL_OVERDUE_IDX]) - SQLUtils.fieldToDouble(records[row][TOTAL_INTEREST_IDX]);
			} else {
				double wcaAmount = 0.0;
				if(!includeWCA) {
					wcaAmount = SQLUtils.fieldToDouble(records[row][WCA_PL_TOTAL_IDX]);
				}
				return SQLUtils.fieldToDouble(records[row][TOTAL_PL_OVERDUE_IDX]) - wcaAmount;
			}
		} else if (column == COLUMN_MEDAID) { // medaid due		
			double wcaAmount = 0.0;
			if(!includeWCA) {
				wcaAmount = SQLUtils.fieldToDouble(records[row][WCA_MA_TOTAL_IDX]);
			}
			return SQLUtils.fieldToDouble(records[row][MEDAID_AMNT_IDX]) - wcaAmount;
		} else if (column == COLUMN_PATDUE) { // patient due
			double wcaAmount = 0.0;
			if(!includeWCA) {
				wcaAmount = SQLUtils.fieldToDouble(records[row][WCA_PL_TOTAL_IDX]);
			}
			return SQLUtils.fieldToDouble(records[row][PAT_DUE_IDX]) - wcaAmount;
		} else if (column == COLUMN_STMT) { // last statement date
			return SQLUtils.fieldToDate(records[row][STMNT_DATE_IDX]);
		} else if (column == COLUMN_NOTICE) { // last notice date
			return SQLUtils.fieldToDate(records[row][FINAL_NOTICE_DATE_IDX]);
		} else if (column == COLUMN_UNALLOC){ // Unallocated
			return SQLUtils.fieldToDouble(records[row][UNALLOC_IDX]);
		} else if (column == COLUMN_TYPE) {
			final int type = SQLUtils.fieldToInt(records[row][ACC_TYPE_IDX]);
			// Integer.MIN_VALUE from fieldToInt is shown as an empty cell rather than looked up.
			if (type == Integer.MIN_VALUE) {
				return null;
			}
			// The description is looked up once per type code and then served from accountTypes.
			String strType = accountTypes.get(type);
			if (strType == null) {
				strType = AccountTypes.getType(type).description;
				accountTypes.put(type, strType);
			}
			return strType;
		} else if (column == COLUMN_ISWCA) {
			if(includeWCA) {
				return false;
			}
			
			if (SQLUtils.fieldToBoolean(records[row][WCA_IDX])) {
				if (Utils.roundDecimalValue(SQLUtils.fieldToDouble(records[row][TOTAL_OS_IDX])-SQLUtils.fieldToDouble(records[row][WCA_TOTAL_IDX])) > 0) {
					return false;
				} else {
					return true;
				}
			} else {
				return false;
			}
		}
		
		// Plugin cells are resolved against the row's Account, looked up again on each call.
		int pluginColIdx = column - colNames.length;
		if (pluginColIdx >= 0 && pluginColIdx < pluginColumns.size()) {			
			OutstandingAccountsPluginColumn pluginCol = pluginColumns.get(pluginColIdx);
			return pluginCol.getValue(row, getAccount(row));
		}
		return null;
	}

	/**
	 * Fixed columns are handled in this model; plugin columns are delegated to their column
	 * object.
	 */
	public void setValueAt(Object value, int row, int column) {
		if (column < colNames.length) {
			if (column == COLUMN_SELECT) {
				// Any write to the select cell in interest mode counts as a change, including
				// unticking.
				if (chargeInterest) {
					selectionUpdated = true;
				}
				// Only ticking runs a mode's checks, and the first set flag decides which;
				// unticking always falls to the final else and is stored as given.
				if (SQLUtils.fieldToBoolean(value) && chargeInterest) {
					records[row][SELECTED_IDX] = value;
					// The tick is stored first and then withdrawn when there is no positive amount
					// to charge; NaN also counts as nothing to charge.
					if (SQLUtils.fieldToDouble(records[row][AMOUNT_IDX]) <= 0 || Double.isNaN(SQLUtils.fieldToDouble(records[row][AMOUNT_IDX])))  {
						records[row][SELECTED_IDX] = false;
					}
					// Column 15 is the Unallocated column; a non-zero value offers payment
					// allocation before interest is charged.
					if (SQLUtils.fieldToDouble(getValueAt(row, 15)) != 0) {
						unallocatedAmount(row);
					}
					
					// This is only a warning: the row stays ticked even if interest was charged
					// recently.
					if (interestAlreadyCharged(row) && showValidationError) {	
						Application.showValidationError("<html><b>Interest</b> has been <b>charged</b> within the last"
								+ " <b>" + Practice.getInstance().getInterestChargeGapInDays() + "</b> Days</html>");
					}					
				} else if (SQLUtils.fieldToBoolean(value) && finalNotice) {
					// Final notice checks Patient Due (column 12) or Overdue (column 9), both
					// after any WCA subtraction, and refuses 0 or less.
					records[row][SELECTED_IDX] = value;
					if (usePatientDue) {
						if (SQLUtils.fieldToDouble(getValueAt(row, 12)) <= 0.0) {
							records[row][SELECTED_IDX] = false;
							if (showValidationError) {
								Application.showValidationError("<html>Cannot <i>create</i> a <b>Final Notice</b>"
										+ " Letter with a <b>Patient Due</b> Amount of <b>0.00</b></html>");
							}
						}
					} else {
						if (SQLUtils.fieldToDouble(getValueAt(row, 9)) <= 0.0) {
							records[row][SELECTED_IDX] = false;
							if (showValidationError) {
								Application.showValidationError("<html>Cannot <i>create</i> a <b>Final Notice</b>"
										+ " Letter with an <b>Overdue Amount</b> of <b>0.00</b></html>");
							}
						}						
					}					
					// Runs even when the tick was just withdrawn above, so a row with unallocated
					// money still offers allocation.
					if (SQLUtils.fieldToDouble(getValueAt(row, 15)) != 0) {
						unallocatedAmount(row);
					}
				} else if (SQLUtils.fieldToBoolean(value) && addAdminFee) {
					records[row][SELECTED_IDX] = value;

					// Same rule as interest: no positive admin fee means the tick is withdrawn. A
					// recent fee only produces a warning.
					if (SQLUtils.fieldToDouble(records[row][ADMIN_FEE_IDX]) <= 0 || Double.isNaN(SQLUtils.fieldToDouble(records[row][ADMIN_FEE_IDX])))  {
						records[row][SELECTED_IDX] = false;
					}
					
					if (adminFeeAlreadyCharged(row) && showValidationError) {	
						Application.showValidationError("<html>An <b>Admin Fee</b> has been <b>charged</b> within the last"
								+ " <b>" + Practice.getInstance().getInterestChargeGapInDays() + "</b> Days</html>");
					}
				} else if (SQLUtils.fieldToBoolean(value) && makeLiable) {
					records[row][SELECTED_IDX] = value;
					
					// Making the patient liable needs a positive medical-aid amount on claim.
					if (SQLUtils.fieldToDouble(records[row][MEDAID_AMNT_IDX]) <= 0 || Double.isNaN(SQLUtils.fieldToDouble(records[row][MEDAID_AMNT_IDX])))  {
						records[row][SELECTED_IDX] = false;
						if (showValidationError) {
							Application.showValidationError("<html>There is <u>nothing</u> <b>On Claim</b> to make <b>Patient Liable</b></html>");
						}
					}
				} else if (SQLUtils.fieldToBoolean(value) && writeOff) {
					// Write-off needs a positive total outstanding.
					records[row][SELECTED_IDX] = value;
					
					if (SQLUtils.fieldToDouble(records[row][TOTAL_OS_IDX]) <= 0 || Double.isNaN(SQLUtils.fieldToDouble(records[row][TOTAL_OS_IDX])))  {
						records[row][SELECTED_IDX] = false;
						if (showValidationError) {
							Application.showValidationError("<html>There is no small amount to write off</b></html>");
						}
					}
				} else if(SQLUtils.fieldToBoolean(value) && changeStatus) {
					// A row whose current status already equals the target status is left
					// unticked.
					if(SQLUtils.fieldToInt(records[row][ACC_STATUS_IDX]) == status) {
						records[row][SELECTED_IDX] = false;
						if (showValidationError) {
							Application.showValidationError("<html>The account status is already set to this</b></html>");
						}
					} else {
						records[row][SELECTED_IDX] = value;
					}
					
				} else {
					records[row][SELECTED_IDX] = value;
				}
			} else {
				// Other fixed columns are written to the records slot with the same number as the
				// table column; isCellEditable only allows the select column and plugin columns to
				// be edited from the table.
				records[row][column] = value;
				fireTableCellUpdated(row, column);
			}
			
		} else {
			
			int pluginColIdx = column - colNames.length;
			if (pluginColIdx >= 0 && pluginColIdx < pluginColumns.size()) {								
				OutstandingAccountsPluginColumn pluginCol = pluginColumns.get(pluginColIdx);
				pluginCol.setValue(value, row, column);
			} 
			
		}
	}

	/**
	 * Lets the user allocate unallocated payments for one row or for all rows. Cancelling in
	 * interest or final-notice mode unticks the row.
	 */
	private void unallocatedAmount(int row) {
		if (showValidationError) {
			AllocatePaymentsDialog apd = AllocatePaymentsDialog.showAllocatePaymentsDialog();
			if (!apd.isCancelled()) {
				// Kept so that updateAllocatedRecord knows whether to refresh all rows or only the
				// remembered one.
				recalcAllUnallocated = apd.isAllAccounts();
				if (apd.isAllAccounts()) {
					allocatePayments(getAllAccounts());
				} else {
					// get the current account
					unallocatedAccount = getAccount(row);
					// The row index is remembered as it was when the dialog was shown.
					unallocatedAccountRow = row;
					if (unallocatedAccount != null) {
						allocatePayments(unallocatedAccount);
					}
				}
			} else {
				if (chargeInterest || finalNotice) {
					records[row][SELECTED_IDX] = false;
					fireTableCellUpdated(row, 0);
				}
			}
		}
	}

	/**
	 * Builds one Account per row from its account number, in row order; returns null when there
	 * are no records.
	 */
	private Account[] getAllAccounts() {
		if (records != null) {
			ArrayList<Account> accounts = new ArrayList<Account>();
			for (int i = 0; i < records.length; i++) {
				accounts.add(Account.getAccount(SQLUtils.fieldToLong(records[i][ACCNO_IDX])));
			}
			return accounts.toArray(new Account[accounts.size()]);
		}
		return null;
	}

	/**
	 * The charged flags count as set only when the slot converts to exactly 1.
	 */
	private boolean interestAlreadyCharged(int row) {
		if (SQLUtils.fieldToInt(records[row][INTEREST_CHARGED_IDX]) == 1) {
			return true;
		}
		return false;
	}
	
	private boolean adminFeeAlreadyCharged(int row) {
		if (SQLUtils.fieldToInt(records[row][ADMINFEE_CHARGED_IDX]) == 1) {
			return true;
		}		
		return false;
	}

	/**
	 * Only the select column and plugin columns whose row has a display address for that service
	 * are editable.
	 */
	public boolean isCellEditable(int row, int column) {
		if (column == COLUMN_SELECT) {
			return true;		
		}
		
		int pluginColIdx = column - colNames.length;		
		if (pluginColIdx >= 0 && pluginColIdx < pluginColumns.size()) {			
			OutstandingAccountsPluginColumn pluginCol = pluginColumns.get(pluginColIdx);
			return pluginCol.isEditable(row, getAccount(row));						
		}		
		return false;
	}

	/**
	 * Opens the unallocated payments step in the main frame; a CacheException is only logged.
	 */
	public void allocatePayments(Account... accounts) {
		try {
			GaldaFen.getMainFrame().setUiStep(new ViewUnalocatedPaymentsStep(accounts));
		} catch (CacheException e) {
			LogUtils.logException(e);
		}
	}

	/**
	 * After allocation, each affected row gets its unallocated total recomputed from the account's
	 * unallocated credits, e.g. credits of 100 and 50.5 give 150.5. The row is ticked only if no
	 * credits remain.
	 */
	public void updateAllocatedRecord() {
		if (recalcAllUnallocated) {
			for (int i = 0; i < records.length; i++) {
				Account a = Account.getAccount(SQLUtils.fieldToLong(records[i][ACCNO_IDX]));
				if (a != null) {
					// The account's balance on claim is recalculated here, and its result is not
					// used.
					a.getBalanceOnClaim(true);
					try {
						Double unallocated = 0d;
						Transaction[] creditTransactions = Transaction.getUnallocatedCreditsForAccount(a, true); 
						for (int j = 0; j < creditTransactions.length; j++) {
							unallocated += creditTransactions[j].getUnallocatedAmount();
						}
						records[i][UNALLOC_IDX] = unallocated;
						fireTableCellUpdated(i, 15);

						if (creditTransactions.length < 1) {
							// With no unallocated credits left the row can proceed and is ticked;
							// any remaining credit unticks it.
							records[i][SELECTED_IDX] = true;
							fireTableCellUpdated(i, 0);
						} else {
							records[i][SELECTED_IDX] = false;
							fireTableCellUpdated(i, 0);
						}
					} catch (CacheException e) {
						LogUtils.logException(e);
					}
				}
			}
			// Only the all-rows refresh clears its flag; unallocatedAccount stays set, so later
			// calls refresh that single row again.
			recalcAllUnallocated = false;
			
		} else if (unallocatedAccount != null) {
			unallocatedAccount.getBalanceOnClaim(true);
			try {
				Double unallocated = 0d;
				Transaction[] creditTransactions = Transaction.getUnallocatedCreditsForAccount(unallocatedAccount, true); 
				for (int i = 0; i < creditTransactions.length; i++) {
					unallocated += creditTransactions[i].getUnallocatedAmount();
				}
				records[unallocatedAccountRow][UNALLOC_IDX] = unallocated;
				fireTableCellUpdated(unallocatedAccountRow, 15);
	
				if (creditTransactions.length < 1) {
					records[unallocatedAccountRow][SELECTED_IDX] = true;
					fireTableCellUpdated(unallocatedAccountRow, 0);
				} else {
					records[unallocatedAccountRow][SELECTED_IDX] = false;
					fireTableCellUpdated(unallocatedAccountRow, 0);
				}
			} catch (CacheException e) {
				LogUtils.logException(e);
			}
		}
	}

	/**
	 * Looks up the Account by the row's account number; needs records to be set.
	 */
	public Account getAccount(int row) {
		return Account.getAccount(SQLUtils.fieldToLong(records[row][ACCNO_IDX]));				
	}

	public boolean getSelectionChanged() {
		return this.selectionUpdated;
	}

	public void resetSelectionChanged() {
		this.selectionUpdated = false;
	}

	/**
	 * The mode setters below only store flags and fire no table event; only setIncludeWCA
	 * repaints, because many money columns depend on it.
	 */
	public void setChargeInterest(boolean value) {
		this.chargeInterest = value;
	}
	
	public void setAddAdminFee(boolean value) {
		addAdminFee = value;
	}
	
	public void setMakeLiable(boolean value) {
		makeLiable = value;
	}
	
	public void setWriteOff(boolean value) {
		writeOff = value;
	}
	
	public void setChangeStatus(boolean value, int status) {
		this.changeStatus = value;
		this.status = status;
	}
	
	public void setIncludeWCA(boolean value) {
		this.includeWCA = value;
		fireTableDataChanged();
	}
	
	public void setStatus(int status) {
		this.status = status;
	}
	
	/**
	 * Turning final notice on also unticks already selected rows whose unallocated amount is not
	 * zero, firing an update for each.
	 */
	public void setFinalNotice(boolean value, boolean pat) {
		this.finalNotice = value;
		this.usePatientDue = pat;

		if (records != null) {
			for (int i = 0; i < records.length; i++) {
				if (SQLUtils.fieldToBoolean(records[i][SELECTED_IDX])) {
					if (value) {
						// set to false if unallc amount is not 0
						if(SQLUtils.fieldToDouble(records[i][UNALLOC_IDX]) != 0) {
							records[i][SELECTED_IDX] = false;
							fireTableCellUpdated(i, 0);
						}									
					}
				}
			}	
		}
	}

	/**
	 * Replacing the rows resets every plugin cell to null, and so to its default tick, and clears
	 * the selection-changed flag.
	 */
	public void setRecords(Object[][] records) {
		this.records = records;
		this.pluginValues = records == null ? null : new Object[records.length][pluginColumns.size()];
		this.selectionUpdated = false;		
		fireTableDataChanged();
	}
	
	protected List<OutstandingAccountsPluginColumn> getPluginColumns() {
		return pluginColumns;
	}
	
	public void setShowValidationError(boolean value) {
		this.showValidationError = value;
	}
	
	// Ticks the given column (fixed or plugin) for every row
	private void updateSelected(int idx) {
		// Writes straight into the arrays, so none of the per-mode checks in setValueAt run; an
		// idx below 17 uses the same number as a records slot.
		for (int i = 0; i < records.length; i++) {
			if (idx < colNames.length) {
		      records[i][idx] = true;
		    } else {
		      pluginValues[i][idx-colNames.length] = true;
		    }
		}		
		
		// The data-changed event is posted to the Swing event thread rather than fired inline.
		EventQueue.invokeLater(new Runnable() {
			
			@Override
			public void run() {
				fireTableDataChanged();
			}
		});
	}

	/**
	 * Does nothing when there are no rows.
	 */
	public void setSelected(int idx) {
		if (records != null && records.length > 0) {
			updateSelected(idx);
		}
	}

	/**
	 * Linear search comparing the account number as a Long with each row's raw account number;
	 * returns -1 when no row matches.
	 */
	public int getRowIndex(Account account) {
		for (int i = 0; i < records.length; i++) {
			if (Utils.equals(Long.valueOf(account.getNumber()), records[i][ACCNO_IDX])){
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Maps a plugin column back to its table column by adding the number of fixed columns to its
	 * list position.
	 */
	public int getColumnIndex(OutstandingAccountsPluginColumn pluginCol) {
		return colNames.length + pluginColumns.indexOf(pluginCol);
	}
	
	/**
	 * Reads the select column, which getValueAt reports as false when the slot is null.
	 */
	public boolean isRowSelected(int rowIndex) {
		return Boolean.TRUE.equals(getValueAt(rowIndex, 0));
	}
}
