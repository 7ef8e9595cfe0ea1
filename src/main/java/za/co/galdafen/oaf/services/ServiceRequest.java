/*
 * Read-only view of a stored service request, with its XML body, status and requesting user.
 */
package za.co.galdafen.oaf.services;

import java.util.Date;

public interface ServiceRequest
{
	long getId();

	String getXml();

	String getServiceName();

	String getKey();

	String getFunderId();

	int getStatus();

	Date getRequestDate();
	
	long getUserId();
}
