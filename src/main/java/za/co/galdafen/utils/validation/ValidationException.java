package za.co.galdafen.utils.validation;

import com.jgoodies.validation.ValidationResult;

/**
 * Thrown when an entity or a value fails validation. It may carry the full validation result.
 */
public class ValidationException extends Exception
{
    private static final long serialVersionUID = 1L;

    private final ValidationResult result;

    public ValidationException(String message)
    {
        super(message);
        // Plain-message exceptions carry no result, so getResult returns null.
        this.result = null;
    }

    public ValidationException(String message, Throwable cause)
    {
        super(message, cause);
        this.result = null;
    }

    /**
     * Wraps another exception; the result of a wrapped ValidationException is kept.
     */
    public ValidationException(Throwable cause)
    {
        // The message is taken from the cause. It is null when there is no cause.
        super(cause == null ? null : cause.getMessage(), cause);
        // The result is carried across only from a wrapped ValidationException. Any other cause
        // gives null.
        this.result = cause instanceof ValidationException ? ((ValidationException) cause).result : null;
    }

    public ValidationException(ValidationResult result)
    {
        // The message joins the texts of all messages in the result. A null result gives a null
        // message and a null getResult.
        super(result == null ? null : result.getMessagesText());
        this.result = result;
    }

    /**
     * @return the validation result this exception was created with, or <code>null</code>.
     */
    public ValidationResult getResult()
    {
        return result;
    }
}
