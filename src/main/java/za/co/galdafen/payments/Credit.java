/*
 * Contract for a credit entry that reports its type code and reference number, whether it is new
 * on a connection, and writes itself.
 */
package za.co.galdafen.payments;

import java.io.IOException;
import java.sql.Connection;

public interface Credit
{
  public static final int       CREDIT_TYPE_RECEIPT = 0;

  public boolean isNew(Connection conn);

  public void write(Connection conn) throws IOException;

  public int getType();

  public String getReferenceNumber();

}
