package za.co.galdafen.oaf.actions;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.net.URISyntaxException;

import javax.swing.AbstractAction;

import za.co.galdafen.oaf.Application;
import za.co.galdafen.utils.Copyright;

/**
 * An Action that can be used to open a link in the users default browser
 */
@Copyright("2008 Sample Health Systems. All rights reserved")
public class BrowseAction extends AbstractAction {

    /**
     * The link to browse to when the action is triggered
     */
    private String url = null;
    
    public BrowseAction(final String url) {
        // The URL doubles as the action's display name, so menus and buttons show the link text.
        super(url);
        this.url = url;
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public void actionPerformed(final ActionEvent e) {
        try {
            // Failures in opening the browser or parsing the URL are reported to the user instead
            // of propagating.
            Application.getInstance().browseTo(url);
        } catch(IOException ue) {
            Application.showException(ue);            
        } catch (URISyntaxException ue) {
            Application.showException(ue);
        }
    }

}
