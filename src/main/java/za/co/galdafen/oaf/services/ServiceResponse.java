/*
 * Read-only view of a service response; reading its request id may throw IOException.
 */
package za.co.galdafen.oaf.services;

import java.io.IOException;
import java.util.Date;

public interface ServiceResponse
{
	long getId();

	long getRequestId() throws IOException;

	String getXml();

	String getServiceName();

	int getStatus();

	Date getResponseDate();

	String getStatusText();
}
