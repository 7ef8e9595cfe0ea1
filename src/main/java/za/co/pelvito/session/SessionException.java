/*
 * Unchecked exception for session failures, such as saving during an open batch.
 */
package za.co.pelvito.session;

public class SessionException
extends RuntimeException
{
	public SessionException(String message, Exception cause)
	{
		super(message, cause);
	}
	
	public SessionException(Exception cause)
	{
		super(cause);
	}

}
