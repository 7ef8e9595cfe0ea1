/*
 * Holds a set of bank account fields. The setters mark the object dirty only when a value really
 * changes, and a nested JGoodies Validator checks the fields. A fully blank record validates as
 * empty, so bank details can be left out. Once any field is filled, account name, account number
 * and bank name are required, plus at least one of branch name or branch code. The validator is
 * created lazily and keeps a reference back to this object, so each validate call reads the
 * current field values.
 */
package za.co.galdafen.core.common;

import com.jgoodies.validation.ValidationResult;
import com.jgoodies.validation.Validator;

import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.validation.EntityValidationSupport;
import za.co.galdafen.utils.validation.ValidationUtils;

public class BankDetails {
    
    /**
     * Reads the outer object's private fields directly, so it sees edits made after it was
     * created.
     */
    private static final class BankDetailsValidator implements Validator {

        private BankDetails bankDetails = null;

        public BankDetailsValidator(final BankDetails bankDetails) {
            this.bankDetails = bankDetails;
        }

        /**
         * The target argument is ignored; validation always runs against the BankDetails given to
         * the constructor.
         */
        public ValidationResult validate(Object target) { return validate(); } // Validator 2.x entry
        public ValidationResult validate() {
            final EntityValidationSupport validationSupport = new EntityValidationSupport(bankDetails, "Bank Details");

            if(ValidationUtils.isBlank(bankDetails.accountName)) {
                validationSupport.addError("AccName", "Account Name is a mandatory field");
            }
            if(ValidationUtils.isBlank(bankDetails.accountNo)) {
                validationSupport.addError("AccNo", "Account Number is a mandatory field");
            }
            if(ValidationUtils.isBlank(bankDetails.bankName)) {
                validationSupport.addError("BankName", "Bank Name is a mandatory field");
            }
            // Both branch checks fire under the same condition. When neither branch name nor
            // branch code is given, two errors are added, one under each key. Either one alone
            // satisfies both checks.
            if(ValidationUtils.isBlank(bankDetails.branchCode) && ValidationUtils.isBlank(bankDetails.branchName)) {
                validationSupport.addError("BranchName", "Branch Name is a mandatory field");
            }
            if(ValidationUtils.isBlank(bankDetails.branchName) && ValidationUtils.isBlank(bankDetails.branchCode)) {  
                validationSupport.addError("BranchCode", "Branch Code is a mandatory field");
            }
            return validationSupport.getResult();
        }
    }

    private String bankName = null;
    private String branchName = null;
    private String branchCode = null;
    private String accountNo = null;
    private String accountName = null;
    private String swiftCode = null;
    
    /**
     * Set by any setter that changes a value and never cleared here.
     */
    private boolean dirty = false;
    
    private BankDetailsValidator bankDetailsValidator = null;
    
    public String getAccountName() {
        return accountName;
    }

    public String getAccountNo() {
        return accountNo;
    }
    
    public String getBankName() {
        return bankName;
    }

    public void setAccountName(final String accountName) {
        // A value that Utils.equals reports as unchanged returns early and leaves dirty as it was.
        // The other setters follow the same pattern.
        if(Utils.equals(this.accountName, accountName)) {
            return;
        }
        
        this.accountName = accountName;
        this.dirty = true;
    }

    public void setAccountNo(final String accountNo) {
        if(Utils.equals(this.accountNo, accountNo)) {
            return;
        }
        
        this.accountNo = accountNo;
        this.dirty = true;
    }

    public void setBankName(final String bankName) {
        if(Utils.equals(this.bankName, bankName)) {
            return;
        }
        
        this.bankName = bankName;
        this.dirty = true;
    }
    
    public String getBranchCode() {
        return branchCode;
    }

    public void setBranchCode(final String branchCode) {
        if(Utils.equals(this.branchCode, branchCode)) {
            return;
        }
        
        this.branchCode = branchCode;
        this.dirty = true;
    }

    public String getBranchName() {
        return branchName;
    }
    
    public void setBranchName(final String branchName) {
        if(Utils.equals(this.branchName, branchName)) {
            return;
        }
        
        this.branchName = branchName;
        this.dirty = true;
    }

    public String getSwiftCode() {
        return swiftCode;
    }

    public void setSwiftCode(final String swiftCode) {
        if(Utils.equals(this.swiftCode, swiftCode)) {
            return;
        }
        
        this.swiftCode = swiftCode;
        this.dirty = true;
    }
    
    /**
     * swiftCode counts toward emptiness, but the validator doesn't check it. A record with only a
     * SWIFT code is therefore not empty and gets five errors: three for the mandatory fields and
     * two for the branch.
     */
    public boolean isEmpty() {
        return ValidationUtils.isBlank(bankName) && ValidationUtils.isBlank(branchName) &&
                    ValidationUtils.isBlank(branchCode) && ValidationUtils.isBlank(accountNo) && 
                    ValidationUtils.isBlank(accountName) && ValidationUtils.isBlank(swiftCode);
    }
    
    /**
     * Copies the six field values but not the dirty flag or the cached validator. The copy starts
     * clean and builds its own validator, bound to itself.
     */
    public BankDetails copy() {
        final BankDetails result = new BankDetails();
        result.bankName = this.bankName;
        result.branchName = this.branchName;
        result.branchCode = this.branchCode;
        result.accountNo = this.accountNo;
        result.accountName = this.accountName;
        result.swiftCode = this.swiftCode;
        return result;
    }
    
    public ValidationResult validate() {
        
        // Returns the shared ValidationResult.EMPTY without running the validator.
        if(isEmpty()) {
            return ValidationResult.EMPTY;
        }
        
        return getBankDetailsValidator().validate();
    }
    
    private BankDetailsValidator getBankDetailsValidator() {
        if(bankDetailsValidator == null) {
            bankDetailsValidator = new BankDetailsValidator(this);
        }
        
        return bankDetailsValidator;
    }

    public boolean isDirty() {
        return dirty;
    }
}
