package za.co.galdafen.service.xml;

import java.util.Date;

import javax.xml.bind.annotation.adapters.XmlAdapter;

import za.co.galdafen.services.message.util.DateAdapter;

/**
 * Adapts <b>XML</b> date time values of the <b>Java</b> binding of the <b>XML</b> schema
 * to {@link Date} objects.
 * <p>The Marshaller calls the {@link #marshal(Date)} method to translate a {@link Date}
 * to a {@link String} object. Conversely when unmarshalling, the value read from XML is passed
 * into the {@link #unmarshal(String)} method to return the appropriate {@link Date} object.</p>
 */
public class Adapter1 extends XmlAdapter <String, Date>
   {

   /**
    * Parses out an XML date time string to a {@link Date} object.
    * 
    * @see DateAdapter#parseDateTime
    */
   @Override
   public Date unmarshal(String s) 
      {
      // All parsing of xs:dateTime text, and its handling of null or malformed input, happens in
      // DateAdapter.parseDateTime. This adapter adds no rule of its own.
      return DateAdapter.parseDateTime(s);
      }


   /**
    * Formats a date time {@link String} from a {@link Date} object.
    * 
    * @see DateAdapter#printDateTime
    */
   @Override
   public String marshal(Date d) 
      {
      // Must stay the inverse of unmarshal, so that a date written to XML reads back as the same
      // instant.
      return DateAdapter.printDateTime(d);
      }
   }
