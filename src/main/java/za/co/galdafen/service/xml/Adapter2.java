package za.co.galdafen.service.xml;

import java.util.Date;

import javax.xml.bind.annotation.adapters.XmlAdapter;

import za.co.galdafen.services.message.util.DateAdapter;

/**
 * Adapts <b>XML</b> date values of the <b>Java</b> binding of the <b>XML</b> schema
 * to {@link Date} objects.
 * <p>The Marshaller calls the {@link #marshal(Date)} method to translate a {@link Date}
 * to a {@link String} object. Conversely when unmarshalling, the value read from XML is passed
 * into the {@link #unmarshal(String)} method to return the appropriate {@link Date} object.</p>
 */
public class Adapter2 extends XmlAdapter <String, Date>
   {

   /**
    * Parses out an XML date string to a {@link Date} object.
    * 
    * @see DateAdapter#parseDate
    */
   @Override
   public Date unmarshal(String s) 
      {
      // This is the date-only counterpart of Adapter1. The accepted xs:date forms, and what
      // happens on null or bad text, are decided in DateAdapter.parseDate.
      return DateAdapter.parseDate(s);
      }


   /**
    * Formats a date {@link String} from a {@link Date} object.
    * 
    * @see DateAdapter#printDate
    */
   @Override
   public String marshal(Date d) 
      {
      // Keep in step with unmarshal, so that a printed date parses back to the same day.
      return DateAdapter.printDate(d);
      }
   
   }
