/*
 * Server response that turns an error reply into an exception. Processing reads an int severity
 * and a UTF message, then throws CommsException carrying both. Because it never returns a next
 * request, the CommsSession request loop ends with that exception.
 */
package za.co.galdafen.core.session;

import java.io.DataInputStream;
import java.io.IOException;

import za.co.galdafen.comms.client.ClientRequest;
import za.co.galdafen.comms.client.ServerResponse;
import za.co.galdafen.utils.Copyright;

@Copyright("2007 Example Vendor")
public class ErrorResponse extends ServerResponse {

  /**
   * Severity values: 0 for validation errors and 1 for severe ones, as read from the reply.
   */
  public static final int TYPE_VALIDATION = 0;
  public static final int TYPE_SEVERE = 1;

  private int severity;

  public int getType() {
    return MSG_TYPE_ERROR;
  }

  protected ClientRequest processResponse(ClientRequest request, DataInputStream stream) throws IOException {
    severity = stream.readInt();
    String message = stream.readUTF();
    throw new CommsException( severity, message );
  }

  public int getSeverity() {
    return severity;
  }
}
