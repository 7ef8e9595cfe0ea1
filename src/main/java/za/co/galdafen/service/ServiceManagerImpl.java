package za.co.galdafen.service;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;

import org.java.plugin.PluginClassLoader;
import org.java.plugin.PluginManager;
import org.java.plugin.registry.Extension;
import org.java.plugin.registry.Extension.Parameter;
import org.java.plugin.registry.ExtensionPoint;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.core.session.CommsSession;
import za.co.galdafen.data.Strings;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.services.Service;
import za.co.galdafen.oaf.services.ServiceManager;
import za.co.galdafen.oaf.services.ServiceProvider;
import za.co.galdafen.oaf.services.ServiceRequest;
import za.co.galdafen.oaf.services.ServiceResponse;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.utils.SQLUtils;
import za.co.galdafen.utils.logging.LogUtils;

/**
 * The service manager is responsible for sending service requests. Clients
 * obtain an instance.
 * 
 * 
 */
public class ServiceManagerImpl implements ServiceManager
{
    /** the singleton instance. */
    private static ServiceManagerImpl instance;

    /** a service request. */
    private ServiceRequest serviceRequest;

    /** a collection of services. */
    private ArrayList<Service> services = new ArrayList<Service>();

    /**
     * Get an instance of the service manager.
     * 
     * 
     * @return an instance of the service manager.
     */
    public static synchronized ServiceManagerImpl getInstance()
    {
        // The first call creates the instance and loads the plugin services; the method is
        // synchronized, so concurrent first callers cannot create two instances or load the
        // plugins twice.
        if (instance == null)
        {
            instance = new ServiceManagerImpl();
            // The service list is filled only once, here. Plugins connected later are not seen
            // until the process restarts.
            instance.services = loadPluginServices();
        }
        return instance;
    }

    /**
     * Load services from plugins.
     * 
     */
    private static ArrayList<Service> loadPluginServices()
    {
        // An extension with no "class" parameter, or one whose class fails to load or instantiate,
        // is skipped. The rest of the list still loads.
        ArrayList<Service> services = new ArrayList<Service>();
        PluginManager manager = GaldaFen.getInstance().getPluginManager();
        ExtensionPoint extensionPoint = manager.getRegistry().getExtensionPoint(
                "za.co.galdafen.plugin.core", "service");

        Collection<Extension> collection = extensionPoint.getConnectedExtensions();
        for (Extension extension : collection)
        {
            Parameter class_Parameter = extension.getParameter("class");
            Parameter id_Parameter = extension.getParameter("id");
            Parameter name_Parameter = extension.getParameter("name");
            Parameter description_Parameter = extension.getParameter("description");

            Service service = null;
            // A missing "class" parameter leaves the extension out silently. Missing id, name or
            // description parameters only leave those fields unset.
            if (class_Parameter != null)
            {
                // The class has to be loaded through the declaring plugin's own class loader,
                // because the application class loader cannot see plugin classes.
                PluginClassLoader classLoader = manager.getPluginClassLoader(extension
                        .getDeclaringPluginDescriptor());

                try
                {
                    // This needs a public no-argument constructor. A class that does not implement
                    // Service fails the cast, and the error is logged here like any other load
                    // failure.
                    service = (Service) classLoader.loadClass(class_Parameter.valueAsString())
                            .newInstance();

                    if (service != null)
                    {
                        if (id_Parameter != null)
                        {
                            service.setId(id_Parameter.valueAsString());
                        }
                        if (name_Parameter != null)
                        {
                            service.setName(name_Parameter.valueAsString());
                        }
                        if (description_Parameter != null)
                        {
                            service.setDescription(description_Parameter.valueAsString());
                        }
                        services.add(service);
                    }
                }
                catch (Exception e)
                {
                    // The failure is logged and the extension is dropped, so one bad plugin cannot
                    // stop the others loading.
                    LogUtils.logException(e);
                }
            }
        }
        return services;
    }

    /**
     * Send a service request. The request is stored in the cache manager
     * before it is sent.
     * 
     * @param serviceRequest
     *            a service request.
     * 
     * @return a service response.
     * 
     * @throws IOException
     *             on IO errors.
     */
    public synchronized ServiceResponse send(ServiceRequest serviceRequest) throws IOException
    {
        // The request is kept in a field because writeServiceRequest and updateServiceRequest read
        // it from there. Sends are therefore serialized on the shared singleton so one call cannot
        // update another call's request.
        this.serviceRequest = serviceRequest;

        SubmitServiceRequest request = new SubmitServiceRequest(serviceRequest);

        // The request row is written before anything is sent, so a failed send still leaves a
        // stored record of the request. A write failure throws and stops the send.
        writeServiceRequest();

        return send(request);
    }

    /**
     * write a service request to the cache manager.
     * 
     * 
     */
    private void writeServiceRequest() throws IOException
    {
        // The positional arguments must match the placeholders of the "ServiceRequest.write"
        // statement. Reordering them here means changing that statement too.
        String sql = Strings.formatString("ServiceRequest.write",
                                          SQLUtils.valueToParam(serviceRequest.getId()),
                                          SQLUtils.valueToParam(serviceRequest.getServiceName()),
                                          SQLUtils.valueToParam(serviceRequest.getKey()),
                                          SQLUtils.valueToParam(serviceRequest.getXml()),
                                          SQLUtils.valueToParam(serviceRequest.getFunderId()),
                                          SQLUtils.valueToParam(serviceRequest.getStatus()),
                                          SQLUtils.valueToParam(serviceRequest.getUserId()));

        CacheManager.executeCommand(sql);
    }

    /**
     * update status of a request.
     * 
     * 
     */
    private void updateServiceRequest()
    {
        // The row to update is picked by service name, key and funder, not by request id, so every
        // row sharing those values gets this status.
        String sql = Strings.formatString("ServiceRequest.update",
                                          SQLUtils.valueToParam(serviceRequest.getServiceName()),
                                          SQLUtils.valueToParam(serviceRequest.getKey()),
                                          SQLUtils.valueToParam(serviceRequest.getFunderId()),
                                          SQLUtils.valueToParam(serviceRequest.getStatus()));
        // A failed status update is only logged, so the response already written is not lost and
        // send still returns.
        try
        {
            CacheManager.executeCommand(sql);
        }
        catch (CacheException e)
        {
            LogUtils.logException(e);
        }
    }

    /**
     * write a service response to the cache manager.
     * 
     * 
     * @param serviceResponse
     *            a service response.
     */
    public void writeServiceResponse(ServiceResponse serviceResponse) throws IOException
    {
        // The argument order must match the placeholders of the "ServiceResponse.Insert"
        // statement.
        String query = Strings.formatString("ServiceResponse.Insert",
                                            SQLUtils.valueToParam(serviceResponse.getRequestId()),
                                            SQLUtils.valueToParam(serviceResponse.getServiceName()),
                                            SQLUtils.valueToParam(serviceResponse.getXml()),
                                            SQLUtils.valueToParam(serviceResponse.getResponseDate()),
                                            SQLUtils.valueToParam(serviceResponse.getStatus()),
                                            SQLUtils.valueToParam(serviceResponse.getStatusText()));

        Object object = CacheManager.executeCommand(query);
        // The insert command is expected to return the new row's key. That key becomes this
        // response's id so later lookups by id work.
        long responseId = SQLUtils.fieldToLong(object);
        // the Id of the new records
        ((ServiceResponseImpl) serviceResponse).setId(responseId);
    }

    /**
     * Send a service request and obtain a service response.
     * 
     * @param request
     *            a request to send.
     * 
     * @return a service response.
     */
    private ServiceResponse send(SubmitServiceRequest request) throws IOException
    {
        // Blocks until the server replies. The cast holds because
        // SubmitServiceRequest.readResponse always creates a SubmitServiceResponse.
        SubmitServiceResponse response = (SubmitServiceResponse) CommsSession.getInstance()
                .simpleSendRequest(request);

        // The wire response is copied into a ServiceResponseImpl so it can be stored and handed
        // back through the ServiceResponse interface.
        ServiceResponseImpl impl = new ServiceResponseImpl();
        impl.setServiceName(response.getServiceName());
        impl.setRequestId(response.getRequestId());
        impl.setXml(response.getXml());
        impl.setResponseDate(response.getResponseDate());
        impl.setStatus(response.getStatus());
        impl.setStatusText(response.getStatusText());

        // The response is stored before the request status is updated. A failed store throws, so
        // the status update is skipped.
        writeServiceResponse(impl);
        updateServiceRequest();

        return impl;
    }

    /**
     * Get the last valid service request.
     * 
     * @param serviceName
     *            name of a service name.
     * @param funderId
     *            id of a funder.
     * 
     * @return the last valid service request matching the parameters or null if
     *         none could be found.
     */
    public ServiceRequest getLastValidServiceRequest(String serviceName, String funderId)
    {
        ServiceRequestImpl request = null;

        // Only the first row is used, so the "ServiceRequest.getLastValid" statement must put the
        // wanted request first.
        String query = Strings.formatString("ServiceRequest.getLastValid",
                                            SQLUtils.valueToParam(serviceName),
                                            SQLUtils.valueToParam(funderId));
        try
        {
            Object array[][] = CacheManager.executeQuery(query);
            // Column positions 0 to 7 must match the select order of the query. Zero rows, or a
            // query that fails and is only logged, both return null.
            if (array.length > 0)
            {
                request = new ServiceRequestImpl();

                request.setId(SQLUtils.fieldToLong(array[0][0]));
                request.setServiceName(SQLUtils.fieldToString(array[0][1]));
                request.setKey(SQLUtils.fieldToString(array[0][2]));
                request.setXml(SQLUtils.fieldToString(array[0][3]));
                request.setFunderId(SQLUtils.fieldToString(array[0][4]));
                request.setStatus(SQLUtils.fieldToInt(array[0][5]));
                request.setRequestDate(SQLUtils.fieldToDate(array[0][6]));
                request.setUserId(SQLUtils.fieldToLong(array[0][7]));
            }
        }
        catch (CacheException e)
        {
            LogUtils.logException(e);
        }
        return request;
    }

    /**
     * Get a service request.
     * 
     * @param requestId
     *            the id of a request.
     * 
     * @return the service request matching the parameters or null if none could
     *         be found.
     */
    @Override
    public ServiceRequest getServiceRequest(long requestId) throws IOException
    {
        ServiceRequestImpl request = null;

        // Unlike getLastValidServiceRequest, a cache failure here is not caught. It reaches the
        // caller.
        Object data[][] = CacheManager.executeQuery(Strings.formatString("ServiceRequest.Get",
                                                                         new Object[]
                                                                         { SQLUtils.valueToParam(requestId) }));

        if (data.length > 0)
        {
            request = new ServiceRequestImpl();

            request.setId(SQLUtils.fieldToLong(data[0][0]));
            request.setServiceName(SQLUtils.fieldToString(data[0][1]));
            request.setKey(SQLUtils.fieldToString(data[0][2]));
            request.setXml(SQLUtils.fieldToString(data[0][3]));
            request.setFunderId(SQLUtils.fieldToString(data[0][4]));
            request.setStatus(SQLUtils.fieldToInt(data[0][5]));
            request.setRequestDate(SQLUtils.fieldToDate(data[0][6]));
            request.setUserId(SQLUtils.fieldToLong(data[0][7]));
        }
        return request;
    }

    /**
     * Get availability for the provided service service name.
     * 
     * @param provider
     *            a service provider.
     * @param serviceName
     *            the name of the service.
     * @return true if the service is available.
     */
    public boolean getServiceAvalability(String serviceName,
                                         ServiceProvider provider,
                                         boolean isScheme)
    {
        // When the application is not running, every service is reported as unavailable, and no
        // query is made.
        if (Application.getInstance().isRunning() == false)
        {
            return false;
        }

        Object[] args = new Object[]
        { SQLUtils.valueToParam(serviceName), SQLUtils.valueToParam(provider.getFunderId()) };

        // check the excluded services lists
        String query = Strings.formatString("Services.getExcluded", args);
        // Scheme checks use separate exclusion and inclusion lists, with the same service name and
        // funder arguments.
        if (isScheme)
        {
            query = Strings.formatString("Services.getExcludedSchemes", args);
        }
        try
        {
            Object array[][] = CacheManager.executeQuery(query);
            // An exclusion always wins, whether or not an inclusion entry exists. If the exclusion
            // query fails, the error is logged and the check goes on to the inclusion list.
            if (array.length > 0)
            {
                return false;
            }
        }
        catch (CacheException e)
        {
            LogUtils.logException(e);
        }

        // check the included services lists, the service is only available if
        // it has an included entry
        query = Strings.formatString("Services.getIncluded", args);
        if (isScheme)
        {
            query = Strings.formatString("Services.getIncludedSchemes", args);
        }
        try
        {
            Object array[][] = CacheManager.executeQuery(query);
            if (array.length > 0)
            {
                return true;
            }
        }
        catch (CacheException e)
        {
            LogUtils.logException(e);
        }
        // Having no inclusion entry, or a failed inclusion query, means the service is not
        // available.
        return false;
    }

    /**
     * Get a service response matching the request id.
     * 
     * @param request
     *            a request to get the response for.
     * 
     * @return a service response for the request.
     */
    public ServiceResponse getServiceResponse(ServiceRequest request) throws IOException
    {
        // The query is expected to put the latest response first, because only the first row is
        // read.
        String query = Strings.formatString("ServiceResponse.getLatestForRequest",
                                            SQLUtils.valueToParam(request.getId()));
        return getServiceResponse(query);
    }

    /**
     * Get the latest service response matching a request.
     * 
     * @param query
     *            SQL statement to get a list of responses for a request.
     * 
     * @return a service response.
     */
    private ServiceResponse getServiceResponse(String query) throws IOException
    {
        ServiceResponseImpl serviceResponse = null;

        // Zero rows gives null. A cache failure is not caught here and reaches the caller.
        Object array[][] = CacheManager.executeQuery(query);

        // only get the first row
        if (array.length > 0)
        {
            serviceResponse = ServiceResponseImpl.createFromArray(array[0]);
        }

        return serviceResponse;
    }

    /**
     * Get a service response using a response Id.
     * 
     * @param responseId
     *            an id of a response.
     * 
     * @return a service response.
     */
    public ServiceResponse getServiceResponse(long responseId) throws IOException
    {
        String query = Strings.formatString("ServiceResponse.Get",
                                            SQLUtils.valueToParam(responseId));
        return getServiceResponse(query);
    }

    /**
     * Create a service response from an input stream.
     * 
     * @param inputStream
     *            stream to create a response from.
     * 
     * @return a service response.
     */
    @Override
    public ServiceResponse createResponseFromStream(InputStream inputStream) throws IOException
    {
        // The stream must hold the same length-prefixed UTF framing that ServiceResponseImpl.read
        // expects.
        ServiceResponseImpl response = new ServiceResponseImpl();
        response.read(inputStream);
        return response;
    }

    /**
     * Get the service provider for the service named in the request, see
     * ServiceRequestFactory.getServiceProvider.
     */
    @Override
    public ServiceProvider getServiceProvider(ServiceRequest request)
    {
        // Services are matched on their plugin id, which requests carry as their service name. An
        // unknown name returns null.
        for (Service service : services)
        {
            if (service.getId().equals(request.getServiceName()))
            {
                // The provider is looked up by the service's id.
                return ServiceRequestFactory.getInstance().getServiceProvider(service.getId());
            }
        }
        return null;
    }

    /**
     * 
     * Service name
     * 
     * @param request
     * @return Name of the service
     * @throws IOException
     */
    public String getServiceName(ServiceRequest request) throws IOException
    {
        // If no loaded service matches, the raw service name from the request is returned instead.
        for (Service service : services)
        {
            if (service.getId().equals(request.getServiceName()))
            {
                return service.getName();
            }
        }
        return request.getServiceName();
    }

    /**
     * Service description
     * 
     * @param request
     * @return return description of the service
     * @throws IOException
     */
    public String getDescription(ServiceRequest request) throws IOException
    {
        for (Service service : services)
        {
            if (service.getId().equals(request.getServiceName()))
            {
                return service.getDescription();
            }
        }
        // With no matching service, the service name is returned in place of a description.
        return request.getServiceName();
    }
}
