/*
 * Emails a Jasper report through the "email" messaging helper taken from the application's object
 * container. The document and name can be given up front or left unset. actionPerformed fills a
 * missing document from the current step and a blank name from the document. It then stores the
 * practice id on the current interaction node, builds an attachment provider and runs a
 * SendSimpleMessageWorker inside a progress dialog. Any exception raised while resolving the
 * helper or starting the dialog is shown to the user instead of being thrown.
 */
package za.co.galdafen.printing;

import java.awt.event.ActionEvent;

import javax.mail.internet.MimeBodyPart;
import javax.swing.AbstractAction;

import za.co.galdafen.account.Account;
import za.co.galdafen.ioc.IObjectContainer;
import za.co.galdafen.messaging.ClientMessagingServiceHelper;
import za.co.galdafen.messaging.PracticeContactProvider;
import za.co.galdafen.messaging.ui.SendSimpleMessageWorker;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.Messages;
import za.co.galdafen.oaf.progress.WorkerPane;
import za.co.galdafen.oaf.usecase.InteractionNode;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.reports.JasperDocument;
import za.co.galdafen.services.messaging.AttachmentHelper;
import za.co.galdafen.services.messaging.MessagingException;
import za.co.galdafen.utils.StringUtils;
import za.co.galdafen.utils.validation.ValidationUtils;

public class EmailDocumentAction extends AbstractAction
{
    private static final String FILE_NAME_EXT = ".pdf";
    /**
     * Null until a constructor or setDocument supplies it; once actionPerformed fills it from the
     * current step it stays set, so later invocations reuse that same document.
     */
    private JasperDocument document;
    private String documentName;
    
    public EmailDocumentAction()
    {
        putAttributes();
    }
    
    /**
     * The name is read from the document here, so a null document throws NullPointerException.
     */
    public EmailDocumentAction( JasperDocument document )
    {
        this( document.getDocumentName(), document );
    }       
    
    public EmailDocumentAction( String documentName, JasperDocument document )
    {
        this.document = document;
        this.documentName = documentName;
        putAttributes();
    }
    
    private void putAttributes()
    {
        putValue( NAME, Messages.getString( "PrintPreviewStep.EmailDocument" ) );
        putValue( MNEMONIC_KEY, new Integer( 'E' ) );
    }

    public void actionPerformed( ActionEvent e )
    {
        // The cast assumes the current step is a PrintPreviewStep; any other step throws
        // ClassCastException before the try block, so it is not reported by the handler below.
        if ( document == null )
        {
            // this is only valid with jasper documents at the moment...
            document = ( ( PrintPreviewStep ) Application.getInstance().getCurrentStep() ).getDocument();
        }
        
        // Like document, a name filled in here is kept for every later invocation of this action.
        if ( ValidationUtils.isBlank( documentName ) )
        {
            documentName = document.getDocumentName();
        }
        
        InteractionNode parentNode = Application.getInstance().getCurrentNode();
        // The practice id is stored on the node before it is handed to the worker, so the worker
        // receives a node that already carries it.
        parentNode.put( "practiceId", Long.valueOf( Practice.getInstance().getId() ) );
        
        IObjectContainer container = Application.getInstance().getManager( IObjectContainer.class );
        
        try
        {
            ClientMessagingServiceHelper helper = container.resolve( ClientMessagingServiceHelper.class, "email" );
            
            ClientMessagingServiceHelper.ClientAttachmentProvider provider = helper.createAttachmentProviderForDocuments( document );
            
            // A blank name leaves the message name as "report"; otherwise the camel-case form of
            // the name is appended after a dot. The name can still be blank even after falling
            // back to the document's own name.
            String name = "report";
            if ( ValidationUtils.isNotBlank( documentName ) )
            {
                name = name + "." + StringUtils.toCamelCase( documentName );
            }
            SendSimpleMessageWorker worker =
                new SendSimpleMessageWorker( helper, parentNode, name,
                                             provider, new PracticeContactProvider(), Practice.getInstance() );
    
            WorkerPane.showDialog( Application.getInstance().getCurrentStep().getUI(), "Sending Email", worker );
        }
        catch( Exception ex )
        {
            Application.showException( "Could Not send email: ", ex );
        }
    }

    /**
     * Attaches the document as one PDF part named after the document plus ".pdf". The document
     * field is read when attachments are requested, not when the provider is built.
     */
    private ClientMessagingServiceHelper.ClientAttachmentProvider<Account> getAttachmentProvider()
    {
        return new ClientMessagingServiceHelper.ClientAttachmentProvider<Account>()
        {
            public MimeBodyPart[] getAttachments( InteractionNode context, Account account )
                throws MessagingException
            {
                AttachmentHelper helper = new AttachmentHelper();
                return new MimeBodyPart[] { helper.createPdfAttachment( document.getDocumentName() + FILE_NAME_EXT, document ) };
            }
        };
    }

    public JasperDocument getDocument()
    {
        return document;
    }

    /**
     * Only the document is replaced; documentName keeps any value taken earlier.
     */
    public void setDocument( JasperDocument document )
    {
        this.document = document;
    }
}
