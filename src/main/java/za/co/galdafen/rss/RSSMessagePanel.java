package za.co.galdafen.rss;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.font.TextAttribute;
import java.util.Hashtable;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

import org.jdesktop.swingx.JXBusyLabel;
import org.jdesktop.swingx.VerticalLayout;

import za.co.galdafen.plaf.MesBorders;

/**
 * This class represents the functionality for the rss feed display.
 * 
 */
public class RSSMessagePanel extends JPanel
{
    private JXBusyLabel busyLabel;

    private JLabel infoLabel;

    private JScrollPane scrollPane;

    private JPanel contentPanel;

    private JPanel bottomPanel;

    /**
     * Creates a new instance of RSSMessagePanel.
     */
    public RSSMessagePanel()
    {
        setLayout(new BorderLayout(2, 2));
        setBorder(new MesBorders.RoundedBorder(10));
        add(getScrollPane(), BorderLayout.CENTER);
        add(getBottomPanel(), BorderLayout.SOUTH);
    }

    /**
     * Returns the content(s) scroll pane.
     * 
     * @return JScrollPane
     */
    private JScrollPane getScrollPane()
    {
        if (scrollPane == null)
        {
            scrollPane = new JScrollPane(getContentPanel());
            scrollPane.setBorder(null);
            // The vertical bar is always shown so the width stays the same when content is
            // swapped.
            scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        }
        return scrollPane;
    }

    /**
     * Returns the content panel.
     * 
     * @return JPanel
     */
    private JPanel getContentPanel()
    {
        if (contentPanel == null)
        {
            contentPanel = new JPanel();
            contentPanel.setLayout(new VerticalLayout());
        }
        return contentPanel;
    }

    /**
     * Returns the bottom panel, i.e. information and busy label.
     * 
     * @return JPanel
     */
    private JPanel getBottomPanel()
    {
        if (bottomPanel == null)
        {
            bottomPanel = new JPanel();
            bottomPanel.setLayout(new BorderLayout(2, 2));
            bottomPanel.add(getInfoLabel(), BorderLayout.WEST);
            bottomPanel.add(getBusyLabel(), BorderLayout.EAST);
        }
        return bottomPanel;
    }

    /**
     * Sets the busy label.
     * 
     * @param busy True or false.
     */
    public void setBusy(boolean busy)
    {
        // Get the busy label.
        getBusyLabel();

        // Enable the busy label, false will disable it.
        if (busy)
        {
            // The label is disabled when idle so it shows no spinner.
            busyLabel.setEnabled(true);
        }
        else
        {
            busyLabel.setEnabled(false);
        }

        // Set the busy label.
        busyLabel.setBusy(busy);
    }

    /**
     * Returns the busy label displayed on the right.
     * 
     * @return JXBusyLabel
     */
    private JXBusyLabel getBusyLabel()
    {
        if (busyLabel == null)
        {
            busyLabel = new JXBusyLabel();
        }
        return busyLabel;
    }

    /**
     * Returns the label that describes content.
     * 
     * @return JLabel
     */
    private JLabel getInfoLabel()
    {
        if (infoLabel == null)
        {
            infoLabel = new JLabel("");
            Map descriptionAttributes = new Hashtable();
            descriptionAttributes.put(TextAttribute.WEIGHT, TextAttribute.WEIGHT_ULTRABOLD);
            final Font descriptionNewFont = infoLabel.getFont().deriveFont(descriptionAttributes);
            infoLabel.setFont(descriptionNewFont);
        }
        return infoLabel;
    }

    /**
     * Adds the component to the contentPanel.
     * 
     * @param component The component to show, or null to only clear the panel.
     */
    public void addContent(JComponent component)
    {
        // Each call replaces the content; the saved feed shown first is removed when the live feed
        // arrives.
        getContentPanel().removeAll();
        if (component != null)
        {
            getContentPanel().add(component);
        }
        getContentPanel().revalidate();
        getContentPanel().repaint();
    }

    /**
     * Sets the new info
     * 
     * @param infoMessage The message to display.
     * @param color The color of the message.
     */
    public void setNewMessages(String infoMessage, Color color)
    {
        getInfoLabel().setText(infoMessage);
        // The color is set on the field directly; getInfoLabel above has already created it.
        infoLabel.setForeground(color);
    }
}
