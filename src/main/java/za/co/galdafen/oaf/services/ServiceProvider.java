/*
 * Describes a service provider by service id, key and funder id; getDescription declares XML
 * parser and XPath exceptions.
 */
package za.co.galdafen.oaf.services;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.xml.sax.SAXException;

public interface ServiceProvider
{
	String getServiceId();

	void setServiceId(String id);

	String getKey();

	String getFunderId();

	String getDescription(String id, String key) 
		throws ParserConfigurationException, SAXException, IOException, XPathExpressionException;
}
