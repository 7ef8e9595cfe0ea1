/*
 * Client request for DataCenter data, identified by practice ID, subtype and a GET or POST action.
 * It can carry string parameters and an optional binary payload. writeData builds the body in a
 * buffer so it can be sent prefixed with its byte length. readResponse maps reply type 0x10 to a
 * DataResponse.
 */
package za.co.galdafen.core.session;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;

import za.co.galdafen.comms.client.AbstractClientRequest;
import za.co.galdafen.comms.client.ServerResponse;

public class DataRequest extends AbstractClientRequest {

  private String subType;

  public enum Action {
    GET, POST
  };
  
  private HashMap<String, String> parameters = new HashMap<String, String>();

  private long practiceID;
  
  private Action action;

  private byte[] payload;

  private static final String ERA_BATCH_REQUEST = "era_batch_request";

  /**
   * Uses subtype era_batch_request with the GET action.
   */
  @Deprecated
  public DataRequest( long practiceID ) {
    this.practiceID = practiceID;
    this.subType = ERA_BATCH_REQUEST;
    this.action = Action.GET;
  }

  public DataRequest( long practiceID, String type, Action action ) {
    this.practiceID = practiceID;
    this.subType = type;
    this.action = action;
  }
  
  public int getType() {
    return MSG_TYPE_DATA_REQUEST;
  }

  public short getVersion() {
    return 2;
  }

  /**
   * Body layout: practice ID as a long, subtype and action name as UTF, parameter count, key and
   * value UTF pairs in HashMap order, then payload length (0 when null) and payload bytes. For
   * example, subtype "x", GET, no parameters and no payload give 8+3+5+4+4 = 24 bytes after the
   * length prefix.
   */
  protected void writeData( DataOutputStream stream ) throws IOException {
    ByteArrayOutputStream bout = new ByteArrayOutputStream();
    DataOutputStream dout = new DataOutputStream( bout );
    dout.writeLong( practiceID );
    dout.writeUTF(subType);
    dout.writeUTF(action.name());
    dout.writeInt( parameters.size() );
    if (parameters.size() > 0) {
      for (String key : parameters.keySet()) {
        dout.writeUTF( key );
        // A null parameter value makes writeUTF throw NullPointerException partway through the
        // body.
        dout.writeUTF( parameters.get(key) );
      }

    }
    dout.writeInt( payload == null ? 0 : payload.length );
    if( payload != null ) {
      dout.write( payload );
    }
    dout.flush();
    byte[] bytes = bout.toByteArray();
    stream.writeInt( bytes.length );
    stream.write( bytes );
  }

  public String getSubType() {
    return subType;
  }

  public void addParameter( String key, String value ) {
    parameters.put( key, value );
  }
  
  /**
   * Any other type returns null, which makes CommsSession.sendRequest raise an
   * unrecognised-response CommsException.
   */
  public ServerResponse readResponse( int commandID, DataInputStream stream ) throws IOException {
    switch( commandID ) {
      case 0x10:
        return new DataResponse();
    }
    return null;
  }

    public byte[] getPayload() {
        return payload;
    }

    public void setPayload( byte[] payload ) {
        // Stores a copy, so later changes to the caller's array are not sent. A null argument
        // throws NullPointerException.
        this.payload = Arrays.copyOf(payload, payload.length);
    }
}
