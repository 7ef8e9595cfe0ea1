/*
 * Holds one set of bank account fields as strings, each starting empty. The fields can be
 * converted to and from a pipe-separated line and through Java serialization. writeToString and
 * readFromString use the same field order, and so do writeObject and readObject. Changing one
 * order without the other would break the round trip.
 */
package za.co.galdafen.common;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class BankDetails implements Serializable {
  private String bankName = "";
  private String branchName = "";
  private String branchCode = "";
  private String accountNo = "";
  private String accountName = "";
  private String swiftCode = "";


  public BankDetails() {
  }

  public String getAccountName() {
    return accountName;
  }

  public String getAccountNo() {
    return accountNo;
  }

  public String getBankName() {
    return bankName;
  }

  public void setAccountName(String accountName) {
    this.accountName = accountName;
  }

  public void setAccountNo(String accountNo) {
    this.accountNo = accountNo;
  }

  public void setBankName(String bankName) {
    this.bankName = bankName;
  }

  public String getBranchCode() {
    return branchCode;
  }

  public void setBranchCode(String branchCode) {
    this.branchCode = branchCode;
  }

  public String getBranchName() {
    return branchName;
  }

  public void setBranchName(String branchName) {
    this.branchName = branchName;
  }

  public String getSwiftCode() {
    return swiftCode;
  }

  public void setSwiftCode(String swiftCode) {
    this.swiftCode = swiftCode;
  }

  public String writeToString() {
    // A pipe inside any field would shift every later field when the line is read back.
    return bankName + '|' + branchName + '|' + branchCode  + '|' +
           accountNo + '|' + accountName + '|' + swiftCode;
  }

  public void readFromString(String contents) {
    // The -1 limit keeps trailing empty fields, so "Bank|||||" splits into six tokens. An empty
    // string yields no tokens. Fields with no matching token keep their current values.
    String[] tok = contents.length() == 0 ? new String[0] : contents.split("\\|", -1);

    if(tok.length > 0) {
      bankName = tok[0];
    }
    if(tok.length > 1) {
      branchName = tok[1];
    }
    if(tok.length > 2) {
      branchCode = tok[2];
    }
    if(tok.length > 3) {
      accountNo = tok[3];
    }
    if(tok.length > 4) {
      accountName = tok[4];
    }
    if(tok.length > 5) {
      swiftCode = tok[5];
    }
  }

  /**
   * The six fields are written as modified UTF-8 through a DataOutputStream that wraps the object
   * stream, in the order readObject reads them. writeUTF throws NullPointerException for a null
   * field.
   */
  private void writeObject(ObjectOutputStream out) throws IOException {
    DataOutputStream output = new DataOutputStream(out);

    output.writeUTF(bankName);
    output.writeUTF(branchName);
    output.writeUTF(branchCode);
    output.writeUTF(accountNo);
    output.writeUTF(accountName);
    output.writeUTF(swiftCode);
  }

  private void readObject(ObjectInputStream in)
     throws IOException, ClassNotFoundException {
    DataInputStream input = new DataInputStream(in);

    bankName = input.readUTF();
    branchName = input.readUTF();
    branchCode = input.readUTF();
    accountNo = input.readUTF();
    accountName = input.readUTF();
    swiftCode = input.readUTF();
  }

  public boolean isEmpty() {
    // True only when all six fields have zero length.
    return bankName.length() == 0 && branchName.length()==0 && branchCode.length()==0 && 
      accountNo.length()==0 && accountName.length()==0 && swiftCode.length()==0;
  }
}
