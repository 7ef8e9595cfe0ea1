/*
 * Feeds a JasperReports report from one service response and the request it answers. The
 * constructor only stores the response; build() must run first. It looks up the request and parses
 * the response XML twice, once as rows under /message/responses/response and once as the whole
 * document, and it parses the request XML rooted at /message. getFieldValue tries the row,
 * response and request sources in that order, then falls back to values computed from the response
 * and request objects. next() walks the response rows, or yields a single row when there is no
 * response XML, and addParameters hands the two whole-document sources to the report.
 */
package za.co.galdafen.reporting;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Map;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JRRewindableDataSource;
import net.sf.jasperreports.engine.data.JRXmlDataSource;
import net.sf.jasperreports.engine.util.JRProperties;
import net.sf.jasperreports.engine.util.xml.JRXPathExecuter;
import net.sf.jasperreports.engine.util.xml.JRXPathExecuterFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.services.ServiceManager;
import za.co.galdafen.oaf.services.ServiceRequest;
import za.co.galdafen.oaf.services.ServiceResponse;
import za.co.galdafen.practice.User;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.validation.ValidationUtils;

public final class ServiceResponseDataSource implements JRRewindableDataSource {
	
	private ServiceResponse serviceResponse = null;
	private ServiceRequest serviceRequest = null;
	
	/**
	 * Returns the same executor on every call; build registers this class by name so the
	 * JasperReports XML data sources use it.
	 */
	public static final class XPathExecuterFactory implements JRXPathExecuterFactory {
		private XPathExecutor executer = new XPathExecutor();
		
		@Override
		public JRXPathExecuter getXPathExecuter() {
			return executer;		 
		}
	}
	
	private static final class XPathExecutor implements JRXPathExecuter {
		/**
		 * One XPath object held in a static field and shared by all executors; each expression is
		 * compiled again on every call.
		 */
		private static final XPath xpath = XPathFactory.newInstance().newXPath();
		 
		@Override
		public NodeList selectNodeList(Node node, String expression) throws JRException {
			try {
				return (NodeList)xpath.compile(expression).evaluate(node, XPathConstants.NODESET);
			} catch (XPathExpressionException e) {
				throw new JRException(e);
			}		 
		}
		
		public Object selectObject(Node node, String expression) throws JRException {
			try {
				// Evaluates to a single node, the first match in document order, or null when
				// nothing matches.
				return xpath.compile(expression).evaluate(node, XPathConstants.NODE);
			} catch (XPathExpressionException e) {
				throw new JRException(e);
			}		 
		}
	}
	
	private JRXmlDataSource resultDataSource = null;
	private JRXmlDataSource responseDataSource = null;
	private JRXmlDataSource requestDataSource = null;
	
	private User user;
	/**
	 * Counts rows for the no-XML case, so next() returns true exactly once.
	 */
	private int rowNum = 0;
	
	public ServiceResponseDataSource(ServiceResponse response) throws JRException {
		this.serviceResponse = response;
	}
	
	/**
	 * A field is taken from the first XML source that gives a non-null value, so a response
	 * element overrides a request element with the same name. The computed fields apply only when
	 * all three sources return null.
	 */
	@Override
	public Object getFieldValue(JRField jrf) throws JRException {
		
		Object obj = null;
		
		if (resultDataSource != null)
			obj = resultDataSource.getFieldValue(jrf);
		if (obj == null && responseDataSource != null)
			obj = responseDataSource.getFieldValue(jrf);
		if (obj == null) {
			if (requestDataSource != null)
				obj = requestDataSource.getFieldValue(jrf);
			String fieldName = jrf.getName(); 
			if (obj == null) {
				if ("code".equals(fieldName)) 
					obj = serviceResponse.getStatus();
				else if ("status".equals(fieldName)) {
					if (serviceResponse.getStatusText() != null && serviceResponse.getStatusText().trim().length() > 0)
						obj = serviceResponse.getStatusText();
					else {
						// Used only when the status text is blank. Status values outside -1 to 3
						// leave the field null.
						switch (serviceResponse.getStatus()) {
							case -1 : 
								obj = "Rejected";
								break;
							case 0 :
								obj = "UNKNOWN STATUS";
								break;
							case 1 :
								obj = "Sent To Switch";
								break;
							case 2 :
								obj = "Initial Result";
								break;
							case 3 :
								obj = "Confirmed";
								break;
						}
					}
				} else if ("requestno".equals(fieldName)) {
					try {
						obj = Long.toString(serviceResponse.getRequestId());
					} catch (IOException e) {
						// If the request id cannot be read, this field alone comes back null.
						return null;
					}
				} else if ("type".equals(fieldName)) {
					// Null when no matching request was found in build().
					obj = serviceRequest == null ? null : serviceRequest.getServiceName();
				} else if ("responseno".equals(fieldName)) {
					// Long.MIN_VALUE marks a response without an id, so the field is null rather
					// than a number string.
					obj = serviceResponse.getId() == Long.MIN_VALUE ? null : Long.toString(serviceResponse.getId());
				} else if ("responsedate".equals(fieldName)) {
					obj = Utils.printXMLDate(serviceResponse.getResponseDate());
				} else if ("requestdate".equals(fieldName)) {
					obj = serviceRequest == null ? null : serviceRequest.getRequestDate();
				}
					
				
			}
		}
		
		return obj;
	}

	/**
	 * The executor factory is set as a global JasperReports property, so it also applies to XML
	 * data sources created later elsewhere.
	 */
	public void build() throws JRException {
		
		try {
			
			// Use my own special XPath executer 
			JRProperties.setProperty("net.sf.jasperreports.xpath.executer.factory",
					XPathExecuterFactory.class.getName());
	        
			ServiceManager sm = Application.getInstance().getManager(ServiceManager.class);
			// May return null, which leaves requestDataSource unset and makes the "type" and
			// "requestdate" fields null.
			serviceRequest = sm.getServiceRequest(serviceResponse.getRequestId());
	
			// With blank response XML, neither response source is created, and next() falls back
			// to a single row.
			if (!ValidationUtils.isBlank(serviceResponse.getXml())) {
				resultDataSource = new JRXmlDataSource(
						new ByteArrayInputStream(serviceResponse.getXml().getBytes("UTF-8")),
						"/message/responses/response"
					);
				// The same XML is parsed a second time so this source has its own cursor, separate
				// from the row iteration of resultDataSource.
				responseDataSource = new JRXmlDataSource(
						new ByteArrayInputStream(serviceResponse.getXml().getBytes("UTF-8")));
			}
			
			if (serviceRequest != null && !ValidationUtils.isBlank(serviceRequest.getXml()))  
				requestDataSource = new JRXmlDataSource(
					new ByteArrayInputStream(serviceRequest.getXml().getBytes("UTF-8")),
					"/message"
				);
		} catch (Exception e) { 
				throw new JRException(e);
		}
	}

	/**
	 * Without response rows, the first call sees rowNum 0, returns true and moves rowNum to 1;
	 * every later call returns false until moveFirst.
	 */
	public boolean next() throws JRException {
		if (resultDataSource != null)
			return resultDataSource.next();
		else
			return (rowNum++ < 1);
	}

	/**
	 * Must follow build(), or both values put into the map are null.
	 */
	public void addParameters(Map<String, Object> parms) {
		parms.put("responseDataSource", responseDataSource);
		parms.put("requestDataSource", requestDataSource);
	}
	
	/**
	 * Rewinds all three XML sources as well as the single-row counter, so a second pass gives the
	 * same values.
	 */
	public void moveFirst() throws JRException {
		rowNum = 0;
		if (resultDataSource != null)
			resultDataSource.moveFirst();
		if (responseDataSource != null)
			responseDataSource.moveFirst();
		if (requestDataSource != null)
			requestDataSource.moveFirst();
	}
	
}
