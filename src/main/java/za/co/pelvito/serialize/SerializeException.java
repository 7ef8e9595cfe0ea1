/*
 * Checked exception that wraps a stream or parse failure, with or without a message.
 */
package za.co.pelvito.serialize;

public class SerializeException extends Exception {
    public SerializeException(String msg, Exception e){
        super(msg, e);
    }

    public SerializeException(Exception e){
        super(e);
    }
}
