/*
 * JAXB binding of a response status: the status text is the element content and the code is an
 * optional attribute.
 */
package za.co.galdafen.service.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * The status of a service response: its text, with an optional numeric code.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Status", propOrder = { "value" })
public class Status
   {
   @XmlValue
   protected String value;
   // An Integer rather than an int, so that a missing code attribute reads back as null and a null
   // code is not written.
   @XmlAttribute
   protected Integer code;

   public String getValue()
      {
      return value;
      }

   public void setValue(String value)
      {
      this.value = value;
      }

   public Integer getCode()
      {
      return code;
      }

   public void setCode(Integer value)
      {
      this.code = value;
      }
   }
