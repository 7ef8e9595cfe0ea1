package za.co.galdafen.oaf;

import java.awt.event.WindowEvent;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import za.co.galdafen.oaf.components.GlassComponent;
import za.co.galdafen.session.ClientSession;
import za.co.galdafen.utils.Copyright;

/**
 * Implementation classes should always execute the super class' processWindowEvent for this abstract class to function
 */
@Copyright("2007 Medical EDI Services. All rights reserved")
public abstract class ApplicationFrame extends JFrame
{
    protected ApplicationFrame()
    {
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        setGlassPane(new GlassComponent());
    }
    
    /**
     * WINDOW_CLOSING is handled here and is not passed to the superclass. The app shuts down only
     * after the user confirms, and a refused close leaves the window open.
     */
    protected void processWindowEvent(WindowEvent e)
    {
        if (e.getID() == WindowEvent.WINDOW_CLOSING)
        {
            if (close())
            {
                Application.getInstance().shutdown();
            }
        }
        else
        {
            super.processWindowEvent(e);
        }
    }

    /**
     * Asks the user to confirm and runs cleanup() only if they answer yes. Returns true only in
     * that case.
     */
    public final boolean close()
    {
        String message = String.format(Messages.getString("ApplicationFrame.ExitTitle"), Application.getInstance().getName());
        if (JOptionPane.showConfirmDialog(Application.getInstance().getApplicationFrame(), Messages.getString("ApplicationFrame.ExitPrompt"), message, JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
        {
            cleanup();
            return true;
        }

        return false;
    }

    /**
     * Hook for application specific preparation of the ui
     */
    protected void prepare()
    {

    }

    /**
     * Any application cleanup to be run on closing. This will be after a user has positively responded to whether he wants to exit this application or not
     */
    protected abstract void cleanup();

    /**
     * Any application component needs to set the current ui step to be displayed
     * 
     * @param step
     *            'Step' to be displayed in the ui
     */
    public abstract void setCurrentStep(UIStep step);

    protected abstract JComponent getInitialComponent();

    /**
     * The glass pane covers the frame and takes mouse input while it is visible.
     */
    public void blockInput()
    {
        getGlassPane().setVisible(true);
    }

    public void allowInput()
    {
        getGlassPane().setVisible(false);
    }

    public void setClientSession(ClientSession session)
    {

    }

    public abstract JComponent getWorkArea();
}
