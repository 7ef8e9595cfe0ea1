/*
 * Declares operations for sending service requests and fetching stored requests and responses,
 * either by numeric id or by the related object. It also looks up a request's provider,
 * description and service name, and checks a service type's availability for a provider, with a
 * quick flag.
 */
package za.co.galdafen.oaf.services;

import java.io.IOException;
import java.io.InputStream;

public interface ServiceManager
{
	ServiceResponse send(ServiceRequest request) throws IOException;
	
	boolean getServiceAvalability(String serviceType, ServiceProvider serviceProvider, boolean quick);

	ServiceRequest getLastValidServiceRequest(String serviceType, String key);
	
	ServiceResponse getServiceResponse(long requestId) throws IOException;

	ServiceRequest getServiceRequest(long responseId) throws IOException;

	ServiceResponse getServiceResponse(ServiceRequest request) throws IOException;

	ServiceResponse createResponseFromStream(InputStream source) throws IOException;

	ServiceProvider getServiceProvider(ServiceRequest request);

	String getDescription(ServiceRequest request) throws IOException;

	String getServiceName(ServiceRequest request) throws IOException;
}
