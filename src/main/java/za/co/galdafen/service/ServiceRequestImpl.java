/*
 * Holds one service request as a plain bean, filled through its setters (for example from a cached
 * row in ServiceManagerImpl) and read back through the ServiceRequest getters.
 */
package za.co.galdafen.service;

import java.util.Date;
import java.util.Map;

import za.co.galdafen.oaf.services.ServiceRequest;

public final class ServiceRequestImpl implements ServiceRequest
{
    protected long id;
    private String xml;
    private String name;
    private String funderId;
    private String key;
    private int status = 0;
    private Date requestDate;
    /**
     * Starts at Long.MIN_VALUE, so a request whose user was never set reports that value, and
     * ServiceManagerImpl writes it to the cache as given.
     */
    private long userId = Long.MIN_VALUE;
    private Map<String, Object> parameters;
    
    @Override
    public String getXml()
    {
        return xml;
    }

    @Override
    public String getServiceName()
    {
        return name;
    }

    @Override
    public String getFunderId()
    {
        return funderId;
    }

    @Override
    public String getKey()
    {
        return key;
    }

    @Override
    public int getStatus()
    {
        return status;
    }

    public void setFunderId(String funderId)
    {
        this.funderId = funderId;
    }

    public void setId(long id)
    {
        this.id = id;
    }

    @Override
    public long getId()
    {
        return id;
    }

    public void setKey(String key)
    {
        this.key = key;
    }

    public void setServiceName(String serviceName)
    {
        // ServiceManagerImpl compares this name with plugin Service ids to find the provider,
        // display name and description.
        this.name = serviceName;
    }

    public void setStatus(int status)
    {
        this.status = status;
    }

    @Override
    public long getUserId()
    {
        return userId;
    }
    public void setUserId(long userId)
    {
        this.userId = userId;
    }

    public void setRequestDate(Date requestDate)
    {
        this.requestDate = requestDate;
    }
    
    @Override
    public Date getRequestDate()
    {
        return requestDate;
    }

    public void setXml(String xml)
    {
        this.xml = xml;
    }
}
