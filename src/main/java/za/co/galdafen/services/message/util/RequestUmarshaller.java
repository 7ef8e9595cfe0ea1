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

import za.co.galdafen.service.xml.Message;

/**
 * Uses <b>JAXB</b> to download an <b>XML</b> formatted text from an {@link InputStream} or
 * {@link Reader} into {@link Message} object.
 * <p>Refer to {@link za.co.galdafen.service.xml.ObjectFactory} for details.</p>
 */
public class RequestUmarshaller 
   {

   // Input factory with DTDs and external entities turned off.
   private static XMLInputFactory newInputFactory()
      {
      // A fresh factory is made on every call. The properties are set before any reader is
      // created, because readers take their factory's settings at creation.
      XMLInputFactory factory = XMLInputFactory.newInstance();
      // Keeps DOCTYPE declarations, and the entities they declare, from being processed into the
      // message.
      factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
      factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
      return factory;
      }


   /**
    * Downloads a {@link Message} object from the supplied {@link InputStream}.
    *
    * @param xmlSource source of {@link Message} {@link String}.
    *
    * @return a {@link Message} object.
    * 
    * @throws IOException thrown if unable to read the stream.
    */
   public static Message umarshall(InputStream xmlSource)
   throws IOException 
      {
      Message request = null;
      try
         {
         // Binding by package name depends on the package's ObjectFactory. The context is rebuilt
         // on every call.
         JAXBContext ctx = JAXBContext.newInstance("za.co.galdafen.service.xml");
         Unmarshaller m = ctx.createUnmarshaller();
         // Only the message element is declared, so any other root element raises a JAXBException.
         // The result is a JAXBElement wrapper, not a Message. The caller keeps ownership of the
         // stream, and nothing here closes it.
         request = ((JAXBElement<Message>) m.unmarshal(newInputFactory().createXMLStreamReader(xmlSource))).getValue();
         }
      catch (JAXBException ex)
         {
         // Parse and binding failures both reach callers as an IOException, with the original
         // cause kept.
         throw new IOException (ex);
         }
      catch (XMLStreamException ex)
         {
         throw new IOException (ex);
         }
      return request;
      }


   /**
    * Downloads a {@link Message} object from the supplied {@link Reader}.
    *
    * @param xmlSource source of {@link Message} {@link String}.
    *
    * @return a {@link Message} object.
    * 
    * @throws IOException thrown if unable to read the stream.
    */
   public static Message umarshall(Reader xmlSource)
   throws IOException 
      {
      Message request = null;
      try
         {
         JAXBContext ctx = JAXBContext.newInstance("za.co.galdafen.service.xml");
         Unmarshaller m = ctx.createUnmarshaller();
         // Same steps as the InputStream overload; the caller still owns and closes the Reader.
         request = ((JAXBElement<Message>) m.unmarshal(newInputFactory().createXMLStreamReader(xmlSource))).getValue();
         }
      catch (JAXBException ex)
         {
         throw new IOException (ex);
         }
      catch (XMLStreamException ex)
         {
         throw new IOException (ex);
         }
      return request;
      }
   }
