/*
 * A small translucent button panel that opens the alert display of the application's AlertManager.
 * Clicking the button runs the show action against the frame's work area. A popup menu is built
 * once and handed to the mouse adaptor. It offers configuring alerts, refreshing alerts against
 * the current step's UI, and showing them. startAnimator pulses the panel's alpha to draw
 * attention.
 */
package za.co.galdafen.oaf;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPopupMenu;

import org.jdesktop.animation.timing.Animator;
import org.jdesktop.animation.timing.interpolation.PropertySetter;
import org.jdesktop.swingx.JXPanel;

import za.co.galdafen.oaf.alerts.AlertManager;
import za.co.galdafen.oaf.components.alert.ConfigureAlertsAction;
import za.co.galdafen.oaf.events.PopupAdaptor;

public final class AlertStatusPanel extends JXPanel
{
    private class RefreshAlertAction extends AbstractAction
    {
        public RefreshAlertAction()
        {
            putValue(NAME, Messages.getString("AlertStatusPanel.RefreshAlerts"));
            putValue(SHORT_DESCRIPTION, Messages.getString("AlertStatusPanel.RefreshAlerts"));
        }

        public void actionPerformed(ActionEvent e)
        {
            // Hides the menu first, because this action runs from a menu item in it.
            popupMenu.setVisible(false);
            // The refresh targets the UI of the current step, while ShowAlertsAction passes the
            // work area and true instead.
            Application.getInstance().getManager(AlertManager.class).showAlerts(Application.getInstance().getCurrentStep().getUI());
        }

    }

    private class ShowAlertsAction extends AbstractAction
    {
        public ShowAlertsAction()
        {
            putValue(NAME, Messages.getString("AlertStatusPanel.ShowAlerts"));
            putValue(SHORT_DESCRIPTION, Messages.getString("AlertStatusPanel.ShowAlerts"));
        }

        public void actionPerformed(ActionEvent e)
        {
            AlertStatusPanel.this.popupMenu.setVisible(false);
            Application.getInstance().getManager(AlertManager.class).showAlerts(Application.getInstance().getApplicationFrame().getWorkArea(), true);
        }

    }

    private JPopupMenu popupMenu = null;

    /**
     * Drives the panel's alpha property from 0.2 to 1.0; the constructor sets the starting alpha
     * to 0.2 so the first frame matches.
     */
    private final PropertySetter setter = new PropertySetter(this, "alpha", new Float[]
    { 0.2f, 1.0f });
    /**
     * Runs five cycles of 1500 ms, reversing each time, so the alpha rises, falls, rises, falls
     * and rises over about 7.5 seconds and ends at 1.0.
     */
    private final Animator animator = new Animator(1500, 5.0, Animator.RepeatBehavior.REVERSE, setter);
    /**
     * The button and the popup menu share this one instance, so the icon set on it in the
     * constructor belongs to the same action the menu runs.
     */
    private ShowAlertsAction showAlertsAction = new ShowAlertsAction();

    public AlertStatusPanel(Icon icon)
    {
        super();
        setOpaque(false);
        setAlpha(0.2f);

        setLayout(new BorderLayout());
        JButton button = new JButton();
        button.setRolloverEnabled(false);
        button.setOpaque(false);
        button.setBorder(null);
        button.setFocusable(false);
        showAlertsAction.putValue(Action.SMALL_ICON, icon);
        button.setAction(showAlertsAction);
        // getPopupMenu builds the menu here, before the adaptor receives it, so popupMenu is
        // already non-null when showPopup runs.
        button.addMouseListener(new PopupAdaptor(getPopupMenu())
        {

            @Override
            protected void showPopup(MouseEvent e)
            {
                // Subtracts the menu's preferred width and height from the click point, so the
                // menu opens above and to the left with its bottom-right corner at the mouse.
                AlertStatusPanel.this.popupMenu.show((Component) e.getSource(), e.getX() - AlertStatusPanel.this.popupMenu.getPreferredSize().width, e.getY() - AlertStatusPanel.this.popupMenu.getPreferredSize().height);
            }

        });
        // Only the icon shows: the action's name is hidden, and the tooltip that setAction copied
        // from SHORT_DESCRIPTION is cleared.
        button.setHideActionText(true);
        button.setToolTipText(null);

        add(button, BorderLayout.CENTER);
    }

    public void startAnimator()
    {
        // The check stops a second call from restarting an animation that is already running.
        if (!this.animator.isRunning())
        {
            this.animator.start();
        }
    }
    
    private JPopupMenu getPopupMenu()
    {
        if (this.popupMenu == null)
        {
            this.popupMenu = new JPopupMenu();
            this.popupMenu.add(new ConfigureAlertsAction());
            this.popupMenu.add(new RefreshAlertAction()).setIcon(Application.getInstance().getTinyIcon("refresh.png"));
            this.popupMenu.addSeparator();
            this.popupMenu.add(this.showAlertsAction).setIcon(Application.getInstance().getTinyIcon("blank.png"));
        }

        return this.popupMenu;
    }

}
