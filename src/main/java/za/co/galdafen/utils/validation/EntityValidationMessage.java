package za.co.galdafen.utils.validation;

import com.jgoodies.validation.Severity;
import com.jgoodies.validation.message.AbstractValidationMessage;

/**
 * A validation message about a property of an entity, or of one item (e.g. a table row) of it.
 * Its key is <code>role.property</code>, followed by the item's hash code for an item message.
 */
public class EntityValidationMessage extends AbstractValidationMessage
{
    private static final long serialVersionUID = 1L;

    private final Object target;

    private final Object item;

    private final String role;

    private final String property;

    public EntityValidationMessage(Severity severity, Object target, String role, Object item, String property,
        String text)
    {
        // The key is computed from the arguments, because the superclass takes it before the
        // fields are set.
        super(text, severity, createKey(role, item, property));
        this.target = target;
        this.role = role;
        this.item = item;
        this.property = property;
    }

    private static String createKey(String role, Object item, String property)
    {
        // Without a property the key is the role alone, and any item is ignored.
        if (property == null)
        {
            return role;
        }
        String key = role + "." + property;
        // The hash code is appended with no separator. Role "patient", property "name" and an item
        // hashing to 42 give "patient.name42".
        return item == null ? key : key + item.hashCode();
    }

    /**
     * @return the entity validated.
     */
    public Object getTarget()
    {
        return target;
    }

    /**
     * @return the item the message is about, or <code>null</code> when it is about the entity.
     */
    public Object getItem()
    {
        return item;
    }

    public String getRole()
    {
        return role;
    }

    public String getProperty()
    {
        return property;
    }

    /**
     * @return the text of the message.
     */
    @Override
    public String formattedText()
    {
        // This returns the text exactly as passed in, without severity or key.
        return text();
    }
}
