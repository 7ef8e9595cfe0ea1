package za.co.galdafen.service.xml;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * <p>This class implements the message element of the XSD.</p>
 * <p>Java class for Message complex type.</p>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Message", propOrder = {
    "entities",
    "parameters"
})
@XmlSeeAlso({
    // Makes ResponseMessage known wherever Message is bound. A message element typed as
    // ResponseMessage can then unmarshal to the subclass that ResponseUmarshaller casts to.
    ResponseMessage.class
})
public class Message 
   {

   // With FIELD access these unannotated fields are still elements. propOrder writes entities
   // before parameters, and a subclass's own elements come after both.
   protected Entities entities;
   protected Parameters parameters;
   // type has no default value. The two required longs are primitives, so they are always written,
   // as 0 when never set.
   @XmlAttribute(required = true)
   protected String type;
   @XmlAttribute(required = true)
   protected long requestno;
   @XmlAttribute(required = true)
   protected long practiceid;
   // Wrapper types keep an absent attribute null, so it is left out on marshalling, unlike the
   // primitive longs above.
   @XmlAttribute
   protected Integer statuscode;
   // Read and written as xs:dateTime through Adapter1, not in Adapter2's date-only form.
   @XmlAttribute
   @XmlJavaTypeAdapter(Adapter1 .class)
   @XmlSchemaType(name = "dateTime")
   protected Date date;
   @XmlAttribute
   protected Short version;

   /**
    * Gets the value of the entities property.
    *
    * @return possible object is {@link Entities }
    */
   public Entities getEntities() 
      {
      // Null when the entities element was absent. Unlike the list getters below, nothing is
      // created here.
      return entities;
      }


   /**
    * Sets the value of the entities property.
    *
    * @param value  allowed object is {@link Entities }
    */
   public void setEntities(Entities value) 
      {
      this.entities = value;
      }


   /**
    * Gets the value of the parameters property.
    *
    * @return possible object is {@link Parameters }
    */
   public Parameters getParameters() 
      {
      return parameters;
      }


   /**
    * Sets the value of the parameters property.
    *
    * @param value  allowed object is {@link Parameters }
    */
   public void setParameters(Parameters value) 
      {
      this.parameters = value;
      }


   /**
    * Gets the value of the type property.
    *
    * @return possible object is {@link String }
    */
   public String getType() 
      {
      return type;
      }


   /**
    * Sets the value of the type property.
    *
    * @param value  allowed object is {@link String }
    */
   public void setType(String value) 
      {
      this.type = value;
      }


   /**
    * Gets the value of the requestno property.
    */
   public long getRequestno() 
      {
      // Returns 0 when the attribute was never set, because the field is primitive.
      return requestno;
      }


   /**
    * Sets the value of the requestno property.
    */
   public void setRequestno(long value) 
      {
      this.requestno = value;
      }


   /**
    * Gets the value of the practiceid property.
    */
   public long getPracticeid() 
      {
      return practiceid;
      }


   /**
    * Sets the value of the practiceid property.
    */
   public void setPracticeid(long value) 
      {
      this.practiceid = value;
      }


   /**
    * Gets the value of the statuscode property.
    *
    * @return possible object is {@link Integer }
    */
   public Integer getStatuscode() 
      {
      return statuscode;
      }


   /**
    * Sets the value of the statuscode property.
    *
    * @param value  allowed object is {@link Integer }
    */
   public void setStatuscode(Integer value) 
      {
      this.statuscode = value;
      }


   /**
    * Gets the value of the date property.
    *
    * @return possible object is {@link Date }
    */
   public Date getDate() 
      {
      return date;
      }


   /**
    * Sets the value of the date property.
    *
    * @param value  allowed object is {@link Date }
    */
   public void setDate(Date value) 
      {
      this.date = value;
      }


   /**
    * Gets the value of the version property.
    *
    * @return possible object is {@link Short }
    */
   public Short getVersion() 
      {
      return version;
      }


   /**
    * Sets the value of the version property.
    *
    * @param value  allowed object is {@link Short }
    */
   public void setVersion(Short value) 
      {
      this.version = value;
      }


   /**
    * 
    * <p>This class implements the entities element of the XSD.</p>
    * <p></p>
    * <p>Java class for anonymous complex type.
    * <p>The following schema fragment specifies the expected content contained within this class.</p>
    * <p></p>
    * <pre>
    * &lt;complexType&gt;
    *   &lt;complexContent&gt;
    *     &lt;restriction base=&quot;{http://www.w3.org/2001/XMLSchema}anyType&quot;&gt;
    *       &lt;sequence&gt;
    *         &lt;element ref=&quot;{}entity&quot; maxOccurs=&quot;unbounded&quot;/&gt;
    *       &lt;/sequence&gt;
    *     &lt;/restriction&gt;
    *   &lt;/complexContent&gt;
    * &lt;/complexType&gt;
    * </pre>
    */
   @XmlAccessorType(XmlAccessType.FIELD)
   @XmlType(name = "", propOrder = {
       "entity"
   })
   public static class Entities 
      {

      // Created lazily. An empty list still marshals as an empty entities element, although the
      // fragment above asks for at least one entity.
      protected List<EntityType> entity;

      /**
       * Gets the value of the entity property.
       *
       * <p>This accessor method returns a reference to the live list,
       * not a snapshot. Therefore any modification you make to the
       * returned list will be present inside the JAXB object.
       * This is why there is not a <CODE>set</CODE> method for the entity property.</p>
       *
       * <p>For example, to add a new item, do as follows:
       * <pre>
       *    getEntity().add(newItem);
       * </pre>
       *
       * <p>Objects of the following type(s) are allowed in the list
       * {@link EntityType }
       * </p>
       *
       * @return the live list of entities
       */
      public List<EntityType> getEntity() 
         {
         // Created on first access, so this getter never returns null and callers can always add
         // to it.
         if (entity == null)
            {
            entity = new ArrayList<EntityType>();
            }
         // Returns the field itself, not a copy, so callers' additions and removals change what is
         // marshalled.
         return this.entity;
         }
      }


   /**
    * 
    * <p>This class implements the parameters element of the XSD.</p>
    * <p></p>
    * <p>Java class for anonymous complex type.
    * <p>The following schema fragment specifies the expected content contained within this class.</p>
    * <p></p>
    * <pre>
    * &lt;complexType&gt;
    *   &lt;complexContent&gt;
    *     &lt;restriction base=&quot;{http://www.w3.org/2001/XMLSchema}anyType&quot;&gt;
    *       &lt;sequence&gt;
    *         &lt;element ref=&quot;{}parameter&quot; maxOccurs=&quot;unbounded&quot;/&gt;
    *       &lt;/sequence&gt;
    *     &lt;/restriction&gt;
    *   &lt;/complexContent&gt;
    * &lt;/complexType&gt;
    * </pre>
    */
   @XmlAccessorType(XmlAccessType.FIELD)
   @XmlType(name = "", propOrder = {
       "parameter"
   })
   public static class Parameters 
      {

      // Created lazily, in the same way as the entity list. The fragment above asks for at least
      // one parameter element.
      protected List<Parameter> parameter;

      /**
       * Gets the value of the parameter property.
       *
       * <p>This accessor method returns a reference to the live list,
       * not a snapshot. Therefore any modification you make to the
       * returned list will be present inside the JAXB object.
       * This is why there is not a <CODE>set</CODE> method for the parameter property.</p>
       *
       * <p>For example, to add a new item, do as follows:
       * <pre>
       *    getParameter().add(newItem);
       * </pre>
       *
       * <p>Objects of the following type(s) are allowed in the list
       * {@link Parameter }
       * </p>
       *
       * @return the live list of parameters
       */
      public List<Parameter> getParameter() 
         {
         // Never returns null, so getParameter().add(...) is always safe.
         if (parameter == null)
            {
            parameter = new ArrayList<Parameter>();
            }
         return this.parameter;
         }
      }
   }
