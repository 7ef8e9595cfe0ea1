/*
 * Runs one XSL transformation, reading from an input stream, styling it with a stylesheet stream
 * and writing to an output stream, and can be handed to a separate thread as a Runnable. run logs
 * any failure instead of throwing it. It then closes the output only when close is set, and always
 * closes the input.
 */
package za.co.pelvito.serialize;

import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.XMLConstants;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import za.co.pelvito.util.Log;

/**
 * Applies an XSL stylesheet to an input stream, writing the result to an output stream.
 */
public class XSLT implements Runnable {

    public static TransformerFactory tFactory;

    static {
        try {
            tFactory = TransformerFactory.newInstance();
            // Documents and stylesheets may carry a DOCTYPE; external DTDs and entities are not fetched.
            tFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        } catch (Exception e){
            // If the factory cannot be created, tFactory stays null and every later transform
            // fails.
            Log.Error(e);
        }
    }

    InputStream in;
    InputStream style;
    OutputStream out;

    boolean close = false;

    public XSLT(InputStream in, InputStream style, OutputStream out, boolean close){
        this.in = in;
        this.style = style;
        this.out = out;
        this.close = close;
    }//Constructor.

    public void run(){

        try {
            transform();
        } catch(Exception e){
            Log.Error(e);
        }

        // Each close has its own try, so a failed transform or a failed output close still lets
        // the input close.
        try {
            if(close) {
                out.close();
            }
        } catch (Exception e){
            Log.Error(e);
        }

        try {
            in.close();
        } catch (Exception e){
            Log.Error(e);
        }
    }

    public void transform() throws Exception {
        // A new Transformer is built from the stylesheet on every call. The flush pushes out
        // buffered output before run may close the stream.
        tFactory.newTransformer(new StreamSource(style)).transform(new StreamSource(in), new StreamResult(out));

        out.flush();
    }
}
