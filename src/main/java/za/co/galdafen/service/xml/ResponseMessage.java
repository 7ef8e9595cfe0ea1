package za.co.galdafen.service.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * <p>This class implements the Response Message element of the XSD.</p>
 * <p></p>
 * <p>Java class for ResponseMessage complex type.
 * <p>The following schema fragment specifies the expected content contained within this class.</p>
 * <p></p>
 * <pre>
 * &lt;complexType name=&quot;ResponseMessage&quot;&gt;
 *   &lt;complexContent&gt;
 *     &lt;extension base=&quot;{}Message&quot;&gt;
 *       &lt;sequence&gt;
 *         &lt;element ref=&quot;{}status&quot;/&gt;
 *         &lt;element name=&quot;responses&quot;&gt;
 *           &lt;complexType&gt;
 *             &lt;complexContent&gt;
 *               &lt;restriction base=&quot;{http://www.w3.org/2001/XMLSchema}anyType&quot;&gt;
 *                 &lt;sequence&gt;
 *                   &lt;element name=&quot;response&quot; maxOccurs=&quot;unbounded&quot; minOccurs=&quot;0&quot;&gt;
 *                     &lt;complexType&gt;
 *                       &lt;simpleContent&gt;
 *                         &lt;extension base=&quot;{http://www.w3.org/2001/XMLSchema}string&quot;&gt;
 *                           &lt;attribute name=&quot;code&quot; type=&quot;{http://www.w3.org/2001/XMLSchema}string&quot; /&gt;
 *                         &lt;/extension&gt;
 *                       &lt;/simpleContent&gt;
 *                     &lt;/complexType&gt;
 *                   &lt;/element&gt;
 *                 &lt;/sequence&gt;
 *               &lt;/restriction&gt;
 *             &lt;/complexContent&gt;
 *           &lt;/complexType&gt;
 *         &lt;/element&gt;
 *       &lt;/sequence&gt;
 *       &lt;attribute name=&quot;responseno&quot; type=&quot;{http://www.w3.org/2001/XMLSchema}long&quot; /&gt;
 *     &lt;/extension&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ResponseMessage", propOrder = {
    "status",
    "responses"
})
public class ResponseMessage extends Message 
   {

   // Both elements are required, and they are written after the base class's entities and
   // parameters, in propOrder order.
   @XmlElement(required = true)
   protected Status status;
   // The responses element must appear even when it holds no response. Only the inner response
   // element has minOccurs 0.
   @XmlElement(required = true)
   protected ResponseMessage.Responses responses;
   // Kept as a wrapper so the value is null, and the attribute is omitted, when it is absent.
   @XmlAttribute
   protected Long responseno;

   /**
    * Gets the value of the status property.
    *
    * @return possible object is {@link Status }
    */
   public Status getStatus() 
      {
      // The unmarshallers set no schema, and JAXB does not enforce required elements by default.
      // This can therefore be null after reading input that lacks status.
      return status;
      }


   /**
    * Sets the value of the status property.
    *
    * @param value  allowed object is {@link Status }
    */
   public void setStatus(Status value) 
      {
      this.status = value;
      }


   /**
    * Gets the value of the responses property.
    *
    * @return possible object is {@link Responses }
    */
   public ResponseMessage.Responses getResponses() 
      {
      // Null when the input had no responses element. Unlike the list inside it, it is not created
      // lazily.
      return responses;
      }


   /**
    * Sets the value of the responses property.
    *
    * @param value  allowed object is {@link Responses }
    */
   public void setResponses(ResponseMessage.Responses value) 
      {
      this.responses = value;
      }


   /**
    * Gets the value of the responseno property.
    *
    * @return possible object is {@link Long }
    */
   public Long getResponseno() 
      {
      return responseno;
      }


   /**
    * Sets the value of the responseno property.
    *
    * @param value  allowed object is {@link Long }
    */
   public void setResponseno(Long value) 
      {
      this.responseno = value;
      }


   /**
    * <p></p>
    * <p>Java class for anonymous complex type.
    * <p>The following schema fragment specifies the expected content contained within this class.</p>
    * <p></p>
    * <pre>
    * &lt;complexType&gt;
    *   &lt;complexContent&gt;
    *     &lt;restriction base=&quot;{http://www.w3.org/2001/XMLSchema}anyType&quot;&gt;
    *       &lt;sequence&gt;
    *         &lt;element name=&quot;response&quot; maxOccurs=&quot;unbounded&quot; minOccurs=&quot;0&quot;&gt;
    *           &lt;complexType&gt;
    *             &lt;simpleContent&gt;
    *               &lt;extension base=&quot;{http://www.w3.org/2001/XMLSchema}string&quot;&gt;
    *                 &lt;attribute name=&quot;code&quot; type=&quot;{http://www.w3.org/2001/XMLSchema}string&quot; /&gt;
    *               &lt;/extension&gt;
    *             &lt;/simpleContent&gt;
    *           &lt;/complexType&gt;
    *         &lt;/element&gt;
    *       &lt;/sequence&gt;
    *     &lt;/restriction&gt;
    *   &lt;/complexContent&gt;
    * &lt;/complexType&gt;
    * </pre>
    */
   @XmlAccessorType(XmlAccessType.FIELD)
   @XmlType(name = "", propOrder = {
       "response"
   })
   public static class Responses 
      {

      // Created lazily. An empty list marshals as an empty responses element, which the schema
      // allows.
      protected List<ResponseMessage.Responses.Response> response;

      /**
       * Gets the value of the response property.
       *
       * <p>This accessor method returns a reference to the live list,
       * not a snapshot. Therefore any modification you make to the
       * returned list will be present inside the JAXB object.
       * This is why there is not a <CODE>set</CODE> method for the response property.</p>
       *
       * <p>For example, to add a new item, do as follows:
       * <pre>
       *    getResponse().add(newItem);
       * </pre>
       *
       * <p>Objects of the following type(s) are allowed in the list
       * {@link Response }
       * </p>
       *
       * @return the live list of responses
       */
      public List<ResponseMessage.Responses.Response> getResponse() 
         {
         // Never returns null, so callers can add responses without a check.
         if (response == null)
            {
            response = new ArrayList<ResponseMessage.Responses.Response>();
            }
         // This is the live list held by this object, not a copy.
         return this.response;
         }


      /**
       * <p>Java class for anonymous complex type.
       * <p>The following schema fragment specifies the expected content contained within this class.</p>
       * <p></p>
       * <pre>
       * &lt;complexType&gt;
       *   &lt;simpleContent&gt;
       *     &lt;extension base=&quot;{http://www.w3.org/2001/XMLSchema}string&quot;&gt;
       *       &lt;attribute name=&quot;code&quot; type=&quot;{http://www.w3.org/2001/XMLSchema}string&quot; /&gt;
       *     &lt;/extension&gt;
       *   &lt;/simpleContent&gt;
       * &lt;/complexType&gt;
       * </pre>
       */
      @XmlAccessorType(XmlAccessType.FIELD)
      @XmlType(name = "", propOrder = {
          "value"
      })
      public static class Response 
         {

         // Holds the text content of the response element. A class with an XmlValue property may
         // only have attributes besides it, so code must stay an XmlAttribute.
         @XmlValue
         protected String value;
         // Optional, and null when the code attribute is absent.
         @XmlAttribute
         protected String code;

         /**
          * Gets the value of the value property.
          *
          * @return possible object is {@link String }
          */
         public String getValue() 
            {
            return value;
            }


         /**
          * Sets the value of the value property.
          *
          * @param value allowed object is {@link String }
          */
         public void setValue(String value) 
            {
            this.value = value;
            }


         /**
          * Gets the value of the code property.
          *
          * @return possible object is {@link String }
          */
         public String getCode() 
            {
            return code;
            }


         /**
          * Sets the value of the code property.
          *
          * @param value allowed object is {@link String }
          */
         public void setCode(String value) 
            {
            this.code = value;
            }
         }
      }
   }
