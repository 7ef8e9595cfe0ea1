package za.co.galdafen.core.notifications;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;

import za.co.galdafen.session.ClientSession;
import za.co.galdafen.utils.logging.LogUtils;

/**
 * A notification carrying an informative text message.
 */
public final class InfoNotification extends Notification {

  /**
   * The notification type.
   */
  public static final String TYPE = "info";
  
  protected InfoNotification( final ClientSession session ) {
    super( session );
  }

  /**
   * {@inheritDoc}
   * @see za.co.galdafen.core.notifications.Notification#getType()
   */
  @Override
  public String getType() {
    return TYPE;
  }
  
  /**
   * Sets the informative message.
   * @param message the informative message
   */
  public void setMessage( final String message ) {
    try {
      // A null message clears the content; otherwise the text is stored as UTF-8 bytes, which
      // getMessage decodes with the same charset.
      this.content = message == null ? null : message.getBytes( "UTF-8" );
    } catch (UnsupportedEncodingException e) {
      // ignore - record the error and continue
      LogUtils.logException( e );
      // use default encoding
      this.content = message.getBytes();
    }
  }
  
  /**
   * Gets the informative message.
   * @return the informative message.
   * @throws SQLException 
   * @throws IOException 
   */
  public String getMessage() throws SQLException, IOException {
    String message = null;
    // getContent may go to the database when content is unset and localId is assigned, so this
    // call can throw SQLException.
    if (this.getContent() != null) {
      try {
        message = new String( this.getContent(), "UTF-8" );
      } catch (UnsupportedEncodingException e) {
        // ignore - record the error and continue
        LogUtils.logException( e );
        // use default encoding
        message = new String( content );
      }
    }
    return message;
  }

}
