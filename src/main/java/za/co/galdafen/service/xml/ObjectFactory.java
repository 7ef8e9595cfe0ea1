package za.co.galdafen.service.xml;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each Java content interface 
 * and Java element interface generated in this package.
 * <p>
 * An ObjectFactory allows you to programatically construct new instances 
 * of the Java representation for XML content. The Java representation
 * of XML content can consist of schema derived interfaces and classes
 * representing the binding of schema type definitions, element 
 * declarations and model groups.
 * <p>
 * Factory methods for each of these are provided in this class.
 */
@XmlRegistry
public class ObjectFactory
   {

   // The qualified name of an {@link Message}.
   private final static QName _Message_QNAME = new QName("", "message");

   /**
    * Create a new ObjectFactory that can be used to create new instances of 
    * schema derived classes for package: za.co.galdafen.service.xml
    */
   public ObjectFactory() 
      {
      }


   /**
    * Create a new {@link Parameter} object.
    */
   public Parameter createParameter() 
      {
      // JAXBContext.newInstance on this package name locates this registry. Every bound type needs
      // to be reachable from a create method here.
      return new Parameter();
      }


   /**
    * Creates a {@link Message.Entities} object.
    */
   public Message.Entities createMessageEntities() 
      {
      return new Message.Entities();
      }


   /**
    * Creates a {@link EntityType.Attributes} object.
    */
   public EntityType.Attributes createEntityTypeAttributes() 
      {
      return new EntityType.Attributes();
      }


   /**
    * Creates a {@link ResponseMessage.Responses} object.
    */
   public ResponseMessage.Responses createResponseMessageResponses() 
      {
      return new ResponseMessage.Responses();
      }


   /**
    * Creates a {@link Message.Parameters} object.
    */
   public Message.Parameters createMessageParameters() 
      {
      return new Message.Parameters();
      }


   /**
    * Creates a {@link Status} object.
    */
   public Status createStatus() 
      {
      return new Status();
      }


   /**
    * Creates an {@link ResponseMessage.Responses.Response} object.
    */
   public ResponseMessage.Responses.Response createResponseMessageResponsesResponse() 
      {
      return new ResponseMessage.Responses.Response();
      }


   /**
    * Creates a {@link Message} object.
    */
   public Message createMessage() 
      {
      // Returns the bare object. Message has no XmlRootElement, so marshalling it needs the
      // JAXBElement wrapper built below.
      return new Message();
      }


   /**
    * Creates a {@link ResponseMessage} object.
    */
   public ResponseMessage createResponseMessage() 
      {
      // ResponseMessage has no element declaration of its own; it travels inside a message
      // element.
      return new ResponseMessage();
      }


   /**
    * Creates a {@link EntityType.Attributes.Attribute} object.
    */
   public EntityType.Attributes.Attribute createEntityTypeAttributesAttribute() 
      {
      return new EntityType.Attributes.Attribute();
      }


   /**
    * Creates an {@link EntityType} object.
    */
   public EntityType createEntityType() 
      {
      return new EntityType();
      }


   /**
    * Create an instance of {@link JAXBElement }{@code <}{@link Message}{@code >}
    */
   @XmlElementDecl(namespace = "", name = "message")
   public JAXBElement<Message> createMessage(Message value) 
      {
      // The empty namespace and the name "message" must match the XmlElementDecl above. The
      // unmarshallers receive this wrapper and unwrap it with getValue. A null scope makes the
      // declaration global.
      return new JAXBElement<Message> (_Message_QNAME, Message.class, null, value);
      }
   }
