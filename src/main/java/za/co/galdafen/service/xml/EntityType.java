/*
 * JAXB binding of an entity: an optional attributes element holding a list of name-and-value
 * attribute entries, plus a required type attribute and an optional numeric id attribute. Because
 * of field access, the fields, not the getters, are bound.
 */
package za.co.galdafen.service.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * An entity carried by a service message: its type and id, and its attributes as named values.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "EntityType", propOrder = { "attributes" })
public class EntityType
   {
   // When null, no attributes element is written. It reads back as null when the element is
   // absent.
   protected EntityType.Attributes attributes;
   @XmlAttribute(required = true)
   protected String type;
   // A Long rather than a long, so that an absent id stays null instead of becoming zero.
   @XmlAttribute
   protected Long id;

   public EntityType.Attributes getAttributes()
      {
      return attributes;
      }

   public void setAttributes(EntityType.Attributes value)
      {
      this.attributes = value;
      }

   public String getType()
      {
      return type;
      }

   public void setType(String value)
      {
      this.type = value;
      }

   public Long getId()
      {
      return id;
      }

   public void setId(Long value)
      {
      this.id = value;
      }

   @XmlAccessorType(XmlAccessType.FIELD)
   @XmlType(name = "", propOrder = { "attribute" })
   public static class Attributes
      {
      protected List<EntityType.Attributes.Attribute> attribute;

      // Creates the list on the first call and returns the live list. Callers add attributes by
      // adding to this list, since there is no setter.
      public List<EntityType.Attributes.Attribute> getAttribute()
         {
         if (attribute == null)
            {
            attribute = new ArrayList<EntityType.Attributes.Attribute>();
            }
         return this.attribute;
         }

      /**
       * One named attribute value of an entity, written like a message parameter.
       */
      @XmlAccessorType(XmlAccessType.FIELD)
      @XmlType(name = "")
      public static class Attribute extends Parameter
         {
         }
      }
   }
