package za.co.galdafen.core.notifications;

import com.jgoodies.validation.ValidationResult;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Date;
import java.util.logging.Logger;

import za.co.galdafen.core.Entity;
import za.co.galdafen.core.data.Strings;
import za.co.galdafen.datamanager.ConnectionManager;
import za.co.galdafen.session.ClientSession;
import za.co.galdafen.utils.Copyright;
import za.co.galdafen.utils.SQLUtils;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.galdafen.utils.validation.ValidationException;

/**
 * The <code>Notification</code> bean represents a notification stored in the database.
 */

@Copyright("2007 Acme Software")
public abstract class Notification implements Entity {

  public static final int PRIORITY_HIGH = 1;
  public static final int PRIORITY_MEDIUM = 2;
  public static final int PRIORITY_LOW = 3;
  public static final int PRIORITY_INFO = 4;
  /**
   * 32768 bytes; enforced both when reading from a stream and in validate.
   */
  public static final int MAX_CONTENT_LEN = 32 * 1024;

  /**
   * Long.MIN_VALUE marks a notification not yet stored; write and getContent test for it.
   */
  protected long localId = Long.MIN_VALUE; // The database ID.
  protected long practiceId = Long.MIN_VALUE; // The practice ID.
  protected String globalId = null;
  protected int priority; // The notification priority.
  protected String type; // The notification type.
  protected Date date; // The date of the notification.
  protected String description; // The description of the notification.
  protected boolean read; // Flag holding whether the notification has been read.

  /**
   * -1 is the default when no authorization has been assigned.
   */
  protected long authId = -1; // The authorization ID

  protected byte[] content; // The notification content.
  protected ClientSession session;

  /**
   * Constructs a new <code>Notification</code>.
   * 
   * @param session The current session.
   */
  protected Notification( final ClientSession session ) {
    this.session = session;
  }

  public long getAuthId() {
    return authId;
  }

  public void setAuthId( final long authId ) {
    this.authId = authId;
  }

  public byte[] getContent() throws SQLException, IOException {
    byte[] request = null;

    // if the content has not been set in this instance, retrieve it from the database if a local ID is set
    if (content == null && localId != Long.MIN_VALUE) {
      // Each call opens and closes its own connection and does not cache the fetched bytes in
      // content.
      String query =
          Strings.formatString( "Notification.GetContent", SQLUtils.valueToParam( Long.valueOf( localId ) ) );

      Connection connection = ConnectionManager.getInstance().createConnection();
      try {
        Object result = ConnectionManager.getInstance().executeScalar( connection, query );
        if (result != null) {
          request = SQLUtils.fieldToByteArray( result );
        }
      } finally {
        if (connection != null) {
          try {
            connection.close();
          } catch (SQLException e) {
            // ignore this exception
            LogUtils.logException( e );
          }
        }
      }
    } else {
      // the content has been set in this instance. return a copy of it, or null if it is not set.
      // Persistent store is NOT updated yet
      request = content == null ? null : new byte[content.length];
      if (request != null) {
        System.arraycopy( content, 0, request, 0, content.length );
      }
    }

    return request;
  }

  public void setContent( final byte[] request ) {
    if (request != null) {
      // Copies the array so later changes to the caller's array do not alter this notification.
      content = new byte[request.length];
      System.arraycopy( request, 0, content, 0, request.length );
    } else {
      content = null;
    }
  }

  public String getDescription() {
    return description;
  }

  public void setDescription( final String description ) {
    this.description = description;
  }

  public String getGlobalId() {
    return globalId;
  }

  public void setGlobalId( final String globalId ) {
    this.globalId = globalId;
  }

  public long getLocalId() {
    return localId;
  }

  public void setLocalId( final long localId ) {
    this.localId = localId;
  }

  public long getPracticeId() {
    return practiceId;
  }

  public void setPracticeId( final long practiceId ) {
    this.practiceId = practiceId;
  }

  public int getPriority() {
    return priority;
  }

  public void setPriority( final int priority ) {
    this.priority = priority;
  }

  public boolean isRead() {
    return read;
  }

  public void setRead( final boolean read ) {
    this.read = read;
  }

  /**
   * Gets the notification type.
   * 
   * @return the notification type.
   */
  public abstract String getType();

  public Date getDate() {
    return Utils.cloneDate( date );
  }

  public void setDate( final Date date ) {
    this.date = Utils.cloneDate( date );
  }

  /**
   * Construct the notification from a {@link DataInputStream}.
   * 
   * @param in the {@link DataInputStream}.
   */
  public void readFromDataInputStream( final DataInputStream in ) {
    try {
      localId = in.readLong();
      practiceId = in.readLong();
      globalId = in.readUTF();
      priority = in.readInt();

      // Length is checked before allocating, so a corrupt stream cannot force a huge array; 0
      // gives an empty content.
      int len = in.readInt();
      if (len < 0 || len > MAX_CONTENT_LEN) {
        throw new IOException( "Invalid notification content length: " + len );
      }
      content = new byte[len];
      in.readFully( content );
      date = new Date( in.readLong() );
      description = in.readUTF();
      // An empty description in the stream is read back as null.
      if (description.length() == 0) {
        description = null;
      }
      read = in.readBoolean();
      authId = in.readLong();
    } catch (Exception e) {
      Logger.getLogger( getClass().getName() ).severe( e.getMessage() );
      LogUtils.logException( e );
    }
  }

  /**
   * Column order here must match the query that supplies row: type, local ID, practice ID, global
   * ID, priority, date, description, read, auth ID.
   */
  private void readFromArray( final Object[] row ) {
    int pos = 0;

    type = SQLUtils.fieldToString( row[pos++] );
    localId = SQLUtils.fieldToLong( row[pos++] );
    practiceId = SQLUtils.fieldToLong( row[pos++] );
    globalId = SQLUtils.fieldToString( row[pos++] );
    priority = SQLUtils.fieldToInt( row[pos++] );
    date = SQLUtils.fieldToDate( row[pos++] );
    description = SQLUtils.fieldToString( row[pos++] );
    read = SQLUtils.fieldToBoolean( row[pos++] );
    authId = SQLUtils.fieldToLong( row[pos++] );
  }

  @Override
  public ValidationResult validate() {
    ValidationResult errors = new ValidationResult();

    // check the length of the content
    if (content != null && content.length > MAX_CONTENT_LEN) {
      // MAX_CONTENT_LEN is a byte count, so the message reports 32768 rather than 32.
      errors.addError( "Content exceeds the maximum allowed length (Max length : " + MAX_CONTENT_LEN + " KB)" );
    }

    return errors;
  }

  /**
   * Performs the notification action.
   * 
   * @return true if successful, false otherwise.
   */
  public final boolean action() {
    boolean result = false;
    NotificationReaderRegistry registry = NotificationReaderRegistry.getInstance();
    // Dispatch goes through the reader registry; with no reader for this type the result is false.
    NotificationReader reader = registry.getReaderForType( this.getType() );
    if (reader != null) {
      result = reader.readNotification( this );
    }
    return result;    
  }
  
  /**
   * Creates a <code>Notification</code> of type <code>type</code>
   * @param session the related client session.
   * @param type the requested <code>Notification</code> type.
   * @return a reference to the <code>Notification</code> or <code>null</code> if the factory for <code>type</code> cannot be found.
   */
  public static Notification createNotification( final ClientSession session, final String type ) {
    Notification n = null;
    NotificationFactoryRegistry registry = NotificationFactoryRegistry.getInstance();
    NotificationFactory factory = registry.getFactoryForType( type );
    if (factory != null) {
      n = factory.createNotification( session, type );
    }
    return n;
  }

  /**
   * Gets the <strong>string</strong> representation of this notification's priority setting.
   * 
   * @return the <strong>string</strong> representation of this notification's priority setting.
   */
  public String getPriorityDescription() {
    return getPriorityDescription( priority );
  }

  /**
   * Gets the <strong>string</strong> representation of a notification's priority setting.
   * 
   * @param priority the priority value.
   * @return the <strong>string</strong> representation of a notification's priority setting.
   */
  public static String getPriorityDescription( final int priority ) {
    String description;
    switch (priority) {
      case PRIORITY_HIGH:
        description = "High";
        break;
      case PRIORITY_MEDIUM:
        description = "Medium";
        break;
      case PRIORITY_LOW:
        description = "Low";
        break;
      case PRIORITY_INFO:
        description = "Information";
        break;
      // Unknown priority values are described as "Information".
      default:
        // default behaves as info
        description = "Information";
        break;
    }
    return description;
  }

  @Override
  public void write( final Connection c ) throws ValidationException, SQLException {
    ValidationResult v = validate();
    if (v.hasErrors()) {
      throw new ValidationException( v );
    }

    // A global ID on an unsaved notification is first mapped to an existing local ID, so a
    // repeated import updates the stored row instead of inserting a duplicate.
    boolean insert = localId == Long.MIN_VALUE ? true : false;

    if (insert && globalId != null && globalId.length() > 0) {
      String query =
          Strings.formatString( "Notification.GetLocalIdForGlobalId", SQLUtils.valueToParam( globalId ) );
      // This assumes fieldToLong yields Long.MIN_VALUE when no row matches, so that insert stays
      // true.
      localId = SQLUtils.fieldToLong( ConnectionManager.getInstance().executeScalar( c, query ) );
      insert = localId == Long.MIN_VALUE ? true : false;
    }

    // A local ID with no matching row is still inserted rather than updated.
    if (!insert) {
      String query =
          Strings.formatString( "Notification.Exists", SQLUtils.valueToParam( Long.valueOf( localId ) ) );
      insert = !ConnectionManager.getInstance().exists( c, query );
    }

    String query =
        insert ? Strings.formatString( "Notification.Insert", getParams() ) : Strings.formatString(
            "Notification.Update", getParams() );

    Object[] keys = ConnectionManager.getInstance().executeUpdate( c, query );

    // Only an unassigned (negative) local ID is replaced by the generated key.
    if (localId < 0 && keys.length > 0) {
      localId = SQLUtils.fieldToLong( keys[0] );
    }

    // Content is written in a separate statement after the row, because it needs the final
    // localId; null content leaves the stored content unchanged.
    if (content != null) {
      PreparedStatement ps = c.prepareStatement( Strings.getString( "Notification.WriteContent" ) );
      try {
        ps.setBinaryStream( 1, new ByteArrayInputStream( content ), content.length );
        ps.setLong( 2, localId );
        ps.execute();
      } finally {
        ps.close();
      }
    }
  }

  /**
   * Gets the query parameters
   * 
   * @return the query parameters.
   */
  private Object[] getParams() {
    // The parameter order must match the placeholders in the Notification.Insert and
    // Notification.Update strings.
    Object[] params = new Object[9];
    int pos = 0;

    params[pos++] = SQLUtils.valueToParamDefault( localId );
    params[pos++] = SQLUtils.valueToParam( Long.valueOf( practiceId ) );
    params[pos++] = SQLUtils.valueToParam( globalId );
    params[pos++] = SQLUtils.valueToParam( Integer.valueOf( priority ) );
    params[pos++] = SQLUtils.valueToParam( this.getType() );
    // A missing date is set to the current time here, and that change is kept on the instance.
    params[pos++] = SQLUtils.valueToParam( this.date == null ? this.date = new java.util.Date() : this.date );
    params[pos++] = SQLUtils.valueToParam( description );
    params[pos++] = SQLUtils.valueToParam( Boolean.valueOf( read ) );
    params[pos++] = SQLUtils.valueToParam( Long.valueOf( authId ) );

    return params;
  }

  public void delete( final Connection c ) throws SQLException {
    String query = Strings.formatString( "Notification.Delete", SQLUtils.valueToParam( Long.valueOf( localId ) ) );
    ConnectionManager.getInstance().executeUpdate( c, query );
  }

}
