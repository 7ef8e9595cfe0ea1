/*
 * Gathers validation messages about one target into a single ValidationResult that callers read
 * through getResult. Each addError or addWarning call goes through add, which wraps the text in an
 * EntityValidationMessage carrying the target and role fixed at construction.
 */
package za.co.galdafen.utils.validation;

import com.jgoodies.validation.Severity;
import com.jgoodies.validation.ValidationResult;

/**
 * Collects the validation messages about one entity (the target), given a role name that prefixes
 * the message keys (see {@link EntityValidationMessage}).
 */
public class EntityValidationSupport
{
    private final Object target;

    private final String role;

    /**
     * getResult hands out this same object, so messages added after a caller has fetched it still
     * appear in it.
     */
    private final ValidationResult result = new ValidationResult();

    public EntityValidationSupport(Object target, String role)
    {
        this.target = target;
        this.role = role;
    }

    /**
     * @return the messages collected so far.
     */
    public ValidationResult getResult()
    {
        return result;
    }

    /**
     * Adds all messages of another result.
     */
    public void addAll(ValidationResult other)
    {
        // A null result is skipped instead of failing.
        if (other != null)
        {
            result.addAllFrom(other);
        }
    }

    public void addError(String text)
    {
        // With no property the message key is the role alone, so every entity-wide message shares
        // one key.
        add(Severity.ERROR, null, null, text);
    }

    public void addError(String property, String text)
    {
        add(Severity.ERROR, null, property, text);
    }

    public void addError(Object item, String property, String text)
    {
        // With an item the key gains the item's hash code: role "order", property "qty" and hash
        // 42 give "order.qty42".
        add(Severity.ERROR, item, property, text);
    }

    public void addWarning(String text)
    {
        add(Severity.WARNING, null, null, text);
    }

    public void addWarning(String property, String text)
    {
        add(Severity.WARNING, null, property, text);
    }

    public void addWarning(Object item, String property, String text)
    {
        add(Severity.WARNING, item, property, text);
    }

    private void add(Severity severity, Object item, String property, String text)
    {
        result.add(new EntityValidationMessage(severity, target, role, item, property, text));
    }
}
