/*
 * JAXB binding of one named value: the name is a required attribute and the value is the element's
 * text.
 */
package za.co.galdafen.service.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * A named value of a service message: <code>&lt;parameter name="..."&gt;value&lt;/parameter&gt;</code>.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Parameter", propOrder = { "value" })
public class Parameter
   {
   // Bound as the element's text content, so a parameter has no child elements.
   @XmlValue
   protected String value;
   @XmlAttribute(required = true)
   protected String name;

   public String getValue()
      {
      return value;
      }

   public void setValue(String value)
      {
      this.value = value;
      }

   public String getName()
      {
      return name;
      }

   public void setName(String value)
      {
      this.name = value;
      }
   }
