package za.co.galdafen.services.message.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;

import za.co.galdafen.service.xml.ResponseMessage;

/**
 * Uses <b>JAXB</b> to download an <b>XML</b> formatted text from an {@link InputStream} or
 * {@link Reader} into {@link ResponseMessage} object.
 * <p>Refer to {@link za.co.galdafen.service.xml.ObjectFactory} for details.</p>
 */
public class ResponseUmarshaller 
   {

   // Input factory with DTDs and external entities turned off.
   private static XMLInputFactory newInputFactory()
      {
      // A fresh factory is made on every call, with DTD and external entity support switched off
      // before any reader is created.
      XMLInputFactory factory = XMLInputFactory.newInstance();
      factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
      factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
      return factory;
      }


   /**
    * Downloads a {@link ResponseMessage} object from the supplied {@link InputStream}.
    *
    * @param xmlSource source of {@link ResponseMessage} {@link String}.
    *
    * @return a {@link ResponseMessage} object.
    * 
    * @throws IOException thrown if unable to read the stream.
    */
   public static ResponseMessage umarshall(InputStream xmlSource)
   throws IOException 
      {
      ResponseMessage response = null;
      try
         {
         JAXBContext ctx = JAXBContext.newInstance("za.co.galdafen.service.xml");
         Unmarshaller m = ctx.createUnmarshaller();
         // Read as a wildcard because the declared element type is Message. The value is a
         // ResponseMessage only when the document types the element that way.
         JAXBElement<?> e = (JAXBElement<?>) m.unmarshal(newInputFactory().createXMLStreamReader(xmlSource));
         // A plain Message in the input makes this cast throw ClassCastException. That exception
         // is not caught here, so it is not wrapped in an IOException.
         response = (ResponseMessage)e.getValue();
         }
      catch (JAXBException ex)
         {
         // Parse and binding failures both reach callers as an IOException, with the original
         // cause kept. The caller still owns the stream.
         throw new IOException (ex);
         }
      catch (XMLStreamException ex)
         {
         throw new IOException (ex);
         }
      return response;
      }


   /**
    * Downloads a {@link ResponseMessage} object from the supplied {@link Reader}.
    *
    * @param xmlSource source of {@link ResponseMessage} {@link String}.
    *
    * @return a {@link ResponseMessage} object.
    * 
    * @throws IOException thrown if unable to read the stream.
    */
   public static ResponseMessage umarshall(Reader xmlSource)
   throws IOException 
      {
      ResponseMessage response = null;
      try
         {
         JAXBContext ctx = JAXBContext.newInstance("za.co.galdafen.service.xml");
         Unmarshaller m = ctx.createUnmarshaller();
         // Same steps as the InputStream overload, and a plain Message fails the cast below in the
         // same way.
         JAXBElement<?> e = (JAXBElement<?>) m.unmarshal(newInputFactory().createXMLStreamReader(xmlSource));
         response = (ResponseMessage)e.getValue();
         }
      catch (JAXBException ex)
         {
         throw new IOException (ex);
         }
      catch (XMLStreamException ex)
         {
         throw new IOException (ex);
         }
      return response;
      }
   }
