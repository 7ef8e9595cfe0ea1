package za.co.galdafen.rss;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.HierarchyBoundsListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.TextAttribute;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.jdesktop.swingx.JXBusyLabel;
import org.jdesktop.swingx.JXCollapsiblePane;

import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.components.LayeredPanel;
import za.co.galdafen.oaf.layout.ColumnLayout;
import za.co.galdafen.oaf.layout.VerticalLayout;
import za.co.galdafen.practice.User;
import za.co.galdafen.services.Scheduler;
import za.co.galdafen.utils.Copyright;
import za.co.galdafen.utils.logging.LogUtils;

/**
 * This class represents the functionality for the rss feed display.
 * 
 */
@Copyright("2007 Example Vendor")
public class RSSLogo extends LayeredPanel
{
    // Create a popup menu to contain the rss feed Messages.
    private JPopupMenu popupMenu = new JPopupMenu();

    /** The layer that will be used as a overlay for adding the RSS logo icon. */
    private static final int RSS_LAYER = 1;

    /** The layer for the layer constraint. */
    private static final Integer RSS_LAYER_CONSTRAINT = new Integer(RSS_LAYER);

    /** Post fix for the old feed. */
    private static final String OLD_FILE_POST_FIX = "_old.rss";

    /** Post fix for the latest feed. */
    private static final String NEW_FILE_POST_FIX = "_new.rss";

    // Do not log the parser exceptions.
    private static final boolean LOG_EXCEPTION = false;

    // Not called from the scheduled task, the layer is not updated.
    private static final boolean SCHEDULED_TASK_FALSE = false;

    // Show new messages hint.
    private static final boolean SHOW_MESSAGE_HINT = true;

    // Hide new messages hint.
    private static final boolean HIDE_MESSAGE_HINT = false;

    /** The rss label. */
    private JLabel rSSLogoLabel;

    /** The rss logo url location. */
    private String url;

    /** The rss id that will be used to save the xml files. */
    private String id;

    /** The panel to add the rss messages too. */
    private RSSMessagePanel messagePanel;

    /**
     * Count of the number of message in the feed since the last check. The label will be called with [messageCount] new
     * message(s) if the messageCount is greater than 0.
     */
    private int messageCount;

    /**
     * Creates a new instance of RSSLogo.
     */
    public RSSLogo()
    {
        // Any resize or move of an ancestor rebuilds the overlay, so the logo label is positioned
        // again against the new bounds of the content components.
        addHierarchyBoundsListener(new HierarchyBoundsListener()
        {
            public void ancestorResized(HierarchyEvent e)
            {
                refresh();
            }

            public void ancestorMoved(HierarchyEvent e)
            {
                refresh();
            }
        });
    }

    /**
     * Gets the rss logo url location.
     * 
     * @return Returns the url.
     */
    public String getUrl()
    {
        return url;
    }

    /**
     * Sets the rss logo url location.
     * 
     * @param url The url to set.
     */
    public void setUrl(String url)
    {
        this.url = url;
    }

    /**
     * Sets the id for the rss logo. This id will be used to save the xml files and should be unique.
     * 
     * @param id The id to set.
     */
    public void setId(String id)
    {
        this.id = id;
    }

    /**
     * Returns the file name that will be used to save the rss feed without any extensions.
     * 
     * @return The file name.
     */
    public String getFileName()
    {
        // Null when no id has been set; callers then build paths starting with "null", so setId
        // must run before any feed is read or written.
        String fileName = null;
        if (id != null)
        {
            // Extract the id values to get the file name used for saving the
            // files.
            String[] data = id.split("_");
            // The last underscore-separated part is kept, e.g. an id of "desk_main_news" gives
            // "news"; an id with no underscore is used whole.
            if (data.length > 0)
            {
                fileName = data[data.length - 1];
            }
        }
        return fileName;
    }

    /**
     * Starts a {@link za.co.galdafen.services.ScheduledTask} to download and display the rss feed.
     */
    public void startScheduledTask()
    {
        // refresh runs straight away so the logo shows before the scheduled task first completes.
        Scheduler.getInstance().addTask(new FeedReaderTask(this));
        refresh();
    }

    /**
     * Refreshes the rss label, only ones added to the component.
     */
    public void refresh()
    {
        // Update the rss logo with the correct number of messages.
        updateRSSLayer();

        // Update the postion in the panel.
        getRSSComponent();
    }

    /**
     * Creates a preformatted rss logo label that shows the feed messages in a popup when clicked.
     * 
     * @return JLabel rss logo component.
     */
    private JLabel createRSSLogoLabel()
    {
        // The icon and text depend on messageCount, so a label is created again each time the
        // layer is rebuilt rather than updated in place.
        final JLabel label = new JLabel(getIcon());
        label.setForeground(Color.RED.darker());
        Map descriptionAttributes = new Hashtable();
        descriptionAttributes.put(TextAttribute.WEIGHT, TextAttribute.WEIGHT_ULTRABOLD);
        final Font descriptionNewFont = label.getFont().deriveFont(descriptionAttributes);
        label.setFont(descriptionNewFont);
        label.setText(getInfoMessage(SHOW_MESSAGE_HINT));
        label.setSize(label.getPreferredSize());
        label.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                super.mouseClicked(e);

                // Ensure that the message count reflects the messages in the feed.
                messageCount = 0;
                label.setText(getInfoMessage(SHOW_MESSAGE_HINT));

                popupMenu.setPreferredSize(new Dimension(400, 300));

                // The xOffset and yOffset solution is hardcoded based on the popup size as there does not seem to be a
                // way of getting a position based on a specific screen coordinate. The popup will drop from the left up
                // to the right.
                popupMenu.show(rSSLogoLabel, -380, -310);
                // The previous panel is removed after show so each click starts from an empty
                // popup with a new message panel.
                popupMenu.removeAll();

                // Set the border to null.
                popupMenu.setBorder(null);
                popupMenu.setOpaque(false);

                // Create the message panel.
                messagePanel = new RSSMessagePanel();
                messagePanel.setBusy(true);

                // Add the content(s) to the popup.
                popupMenu.add(messagePanel);
                popupMenu.validate();
                popupMenu.repaint();

                // Check if the file exists and add the content(s).
                messagePanel.addContent(getSavedContent());

                // Add the content(s) to the popup.
                popupMenu.validate();
                popupMenu.repaint();

                // Get the rss feeds.
                new RSSWorker().execute();

                // Update the label and reset the new message count.
                updateRSSLayer();
            }

            /**
             * Returns the saved content for the popup menu.
             * 
             * @return JComponent
             */
            private JComponent getSavedContent()
            {
                // Parse the saved feeds.
                Feed feed = RSSLogo.parseSavedFeed(RSSLogo.this, LOG_EXCEPTION);
                if (feed != null)
                {
                    List<FeedMessage> messages = feed.getMessages();
                    // false keeps this path off the network: messages without a cached logo show a
                    // loading placeholder.
                    return addMessagesToWindow(feed, messages, false);
                }
                return null;
            }

            /*
             * (non-Javadoc)
             * @see java.awt.event.MouseAdapter#mouseEntered(java.awt.event.MouseEvent)
             */
            @Override
            public void mouseEntered(MouseEvent e)
            {
                setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            }

            /*
             * (non-Javadoc)
             * @see java.awt.event.MouseAdapter#mouseExited(java.awt.event.MouseEvent)
             */
            @Override
            public void mouseExited(MouseEvent e)
            {
                setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            }
        });
        return label;
    }

    /**
     * Returns an icon to be used to display the feed logo.
     * 
     * @return An icon
     */
    private Icon getIcon()
    {
        // Display the orange icon or red icon when there are new messages.
        URL url =
                messageCount > 0 ? RSSLogo.class.getResource("icons/tiny/rssRed.png") : RSSLogo.class
                        .getResource("icons/tiny/rssOrange.png");
        if (url != null)
        {
            return new ImageIcon(url);
        }
        return null;
    }

    /**
     * Returns true if the rss feed is a webinar, either with new webinars or old.
     * 
     * @return The webinar test.
     */
    public boolean isWebinar()
    {
        if (url != null)
        {
            // Only the end of the trimmed url is checked, so "…/webinar" matches and "…/webinars"
            // does not.
            return url.trim().endsWith("webinar");
        }
        return false;
    }

    /**
     * Returns the info message to be displayed with the messageCount.
     * 
     * @param showWhenEmpty Show the message hint when the message count is 0.
     * @return String.
     */
    public String getInfoMessage(boolean showWhenEmpty)
    {
        // An empty string is returned for a non-webinar feed with no new messages, whatever
        // showWhenEmpty is; e.g. count 3 gives "3 New Message(s)".
        String mText = "";
        // Display webinars instead of messages.
        if (isWebinar())
        {
            if (messageCount > 0)
            {
                mText = messageCount + " New Webinar(s)";
            }
            else if (showWhenEmpty)
                mText = "Webinar(s)";
        }
        else if (messageCount > 0)
        {
            mText = messageCount + " New Message(s)";
        }
        return mText;
    }

    /**
     * Updates seen value of the old message for the new messages based on the title.
     * 
     * @param messages The messages from the new feed.
     * @param previousMessages The message from the old feed.
     */
    public static void updateSeenMessages(List<FeedMessage> messages, List<FeedMessage> previousMessages)
    {
        // Check for new messages.
        for (FeedMessage message : messages)
        {
            for (FeedMessage previousMessage : previousMessages)
            {
                if (previousMessage.getTitle().equals(message.getTitle()))
                {
                    message.setSeen(previousMessage.isSeen());
                    break;
                }
            }
        }
    }

    /**
     * Add the content(s) to the popup window.
     * 
     * @param feed The feed the messages belong to.
     * @param messages The messages to display.
     * @param fetchImages Load the images from the url when they are not saved on disk.
     * @return JPanel
     */
    private JPanel addMessagesToWindow(final Feed feed, List<FeedMessage> messages, boolean fetchImages)
    {
        JPanel panel = new JPanel();
        // Each message adds two cells, the image or placeholder and then the text panel, so their
        // order here must stay image first.
        panel.setLayout(new ColumnLayout(2, 5, 2));

        for (final FeedMessage msg : messages)
        {
            JPanel mPanel = new JPanel();
            mPanel.setLayout(new VerticalLayout());

            // Title label.
            JLabel titleLabel = new JLabel(msg.getTitle());
            titleLabel.setPreferredSize(new Dimension(260, 12));

            // Format the description.
            String description = msg.getFormattedDescription();

            // Logo Icon.
            ImageIcon iconLogo = null;
            Image imgLogo = null;
            // The cached logo is read from the message's own file name; saveLogos writes to the
            // same path.
            File fImgLogo = new File(msg.getFileName());
            if (fImgLogo.exists())
            {
                try
                {
                    imgLogo = ImageIO.read(fImgLogo);
                }
                catch (IOException e)
                {
                    LogUtils.logException(e);
                }

            }

            // Could not get the icon from disk, load it from the url.
            if (fetchImages && imgLogo == null)
            {
                iconLogo = new ImageIcon(msg.getURL());
            }

            // Check to see if the icon exist.
            JLabel imageLabel = null;
            Icon icon;
            JXBusyLabel loadingLabel = null;
            // The placeholder is shown when there is no cached image and fetching is off, so saved
            // content never blocks on the network.
            if (iconLogo == null && imgLogo == null)
            {
                loadingLabel = new JXBusyLabel();
                loadingLabel.setText("<html>Loading<br>Image</html>");
                loadingLabel.setBusy(true);
                loadingLabel.setEnabled(true);
                loadingLabel.setBounds(2, 2, 70, 70);
                loadingLabel.setPreferredSize(new Dimension(70, 70));
                panel.add(loadingLabel);
            }
            else
            {
                if (imgLogo == null)
                {
                    imgLogo = iconLogo.getImage();
                }

                // Images are scaled to the fixed 70 by 70 cell used by the placeholder as well.
                Image newImg = imgLogo.getScaledInstance(70, 70, Image.SCALE_SMOOTH);
                icon = new ImageIcon(newImg);
                imageLabel = new JLabel(icon);
                imageLabel.setBounds(2, 2, 70, 70);
                panel.add(imageLabel);
            }

            JLabel mDescriptionLabel = new JLabel("<html>" + description + "</html>");

            // Create the fonts based on the status.
            Map attributes = new Hashtable();
            attributes.put(TextAttribute.WEIGHT, TextAttribute.WEIGHT_REGULAR);
            final Font normalFont = titleLabel.getFont().deriveFont(attributes);

            attributes.put(TextAttribute.WEIGHT, TextAttribute.WEIGHT_ULTRABOLD);
            final Font boldFont = titleLabel.getFont().deriveFont(attributes);

            mDescriptionLabel.setForeground(Color.GRAY);
            if (msg.isSeen())
            {
                titleLabel.setFont(normalFont);
                titleLabel.setForeground(Color.GRAY);
                mDescriptionLabel.setForeground(Color.LIGHT_GRAY);
            }
            else
            {
                titleLabel.setFont(boldFont);
            }

            titleLabel.addMouseListener(new MouseAdapter()
            {
                @Override
                public void mouseExited(MouseEvent e)
                {
                    titleLabel.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

                    if (msg.isSeen())
                    {
                        titleLabel.setFont(normalFont);
                    }
                    else
                    {
                        titleLabel.setFont(boldFont);
                    }
                }

                @Override
                public void mouseEntered(MouseEvent e)
                {
                    titleLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

                    // The hover font is derived from the current font and underlined; mouseExited
                    // resets to the stored fonts, which drops the underline.
                    Map attributes = new Hashtable();
                    attributes.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
                    if (msg.isSeen())
                    {
                        attributes.put(TextAttribute.WEIGHT, TextAttribute.WEIGHT_REGULAR);
                    }
                    else
                    {
                        attributes.put(TextAttribute.WEIGHT, TextAttribute.WEIGHT_ULTRABOLD);
                    }
                    titleLabel.setFont(titleLabel.getFont().deriveFont(attributes));
                }

                @Override
                public void mouseClicked(MouseEvent e)
                {
                    // Open the url to the text site.
                    if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
                    {
                        try
                        {
                            // Set the message state to seen (true).
                            msg.setSeen(true);

                            // Update the old feed.
                            RSSFeedWriter writer = new RSSFeedWriter(feed, getFileName() + NEW_FILE_POST_FIX);
                            try
                            {
                                writer.write();

                                // Copy the new file.
                                copyfile(RSSLogo.this);
                            }
                            catch (Exception ex)
                            {
                                LogUtils.logException(ex);
                            }

                            // Open the text site.
                            Desktop.getDesktop().browse(new URI(msg.getLink()));
                        }
                        catch (Exception ex)
                        {
                            Application.showException(ex);
                        }
                    }
                }
            });

            mPanel.add(titleLabel);
            mPanel.add(mDescriptionLabel);
            panel.add(mPanel);
        }
        return panel;
    }

    /**
     * Parses the saved feeds.
     * 
     * @param rssLogo The rss logo url and id.
     * @param logException This indicates the exception should be logged or should the exceptions be ignored.
     * @return Feed
     */
    public static Feed parseSavedFeed(RSSLogo rssLogo, boolean logException)
    {
        RSSFeedParser parser = new RSSFeedParser(rssLogo.getUrl(), logException);
        // The saved file name joins the file name, the current user's id and the old suffix, so
        // each user keeps separate seen state.
        return parser.readFeed(rssLogo.getFileName() + User.getCurrentUser().getId() + OLD_FILE_POST_FIX);
    }

    /**
     * Parses the new and old feeds. <br>
     * 1. True, the values should be updated on the layer. <br>
     * 2. False, compare the messages and do not update the layer.
     * 
     * @param rssLogo The rss logo url and id.
     * @param updateLayer If the layer should be updated.
     * @param logException This indicates the exception should be logged or should the exceptions be ignored.
     * @return Feed.
     */
    public static Feed parseFeeds(RSSLogo rssLogo, boolean updateLayer, boolean logException)
    {
        // Parser.
        RSSFeedParser parser = new RSSFeedParser(rssLogo.getUrl(), logException);

        // Get the new feeds.
        Feed feeds = parser.readFeed(null);

        // Parse the saved feeds.
        Feed oldFeed = parser.readFeed(rssLogo.getFileName() + User.getCurrentUser().getId() + OLD_FILE_POST_FIX);

        if (feeds != null)
        {
            // Save the feeds to disk(new file).
            RSSFeedWriter writer = new RSSFeedWriter(feeds, rssLogo.getFileName() + NEW_FILE_POST_FIX);

            // Save the logo icons from the url.
            saveLogos(feeds);

            // Update the seen messages.
            if (oldFeed != null && feeds != null)
            {
                RSSLogo.updateSeenMessages(feeds.getMessages(), oldFeed.getMessages());
            }

            // Write to disk.
            try
            {
                writer.write();
            }
            catch (Exception ex)
            {
                LogUtils.logException(ex);
            }

            // Update the label.
            if (updateLayer)
            {
                // Check the saved feeds and get the new messages.
                if (oldFeed != null && feeds != null)
                {
                    RSSLogo.compareMessages(rssLogo, feeds.getMessages(), oldFeed.getMessages(), updateLayer);
                }
            }
            else
            {
                // Check the saved feeds and get the new messages.
                if (oldFeed != null && feeds != null)
                {
                    RSSLogo.compareMessages(rssLogo, feeds.getMessages(), oldFeed.getMessages(), updateLayer);
                }

                // Copy the new file.
                copyfile(rssLogo);
            }
            return feeds;
        }
        return null;
    }

    /**
     * Saves the logo's of the feed messages to their files.
     * 
     * @param feeds The feed with the messages.
     */
    private static void saveLogos(Feed feeds)
    {
        for (FeedMessage msg : feeds.getMessages())
        {
            // Check if the file exists.
            File file = new File(msg.getFileName());
            if (file.exists())
            {
                continue;
            }

            // Save the icon/url to a file to the disk.
            ImageIcon icon = null;
            try
            {
                icon = new ImageIcon(msg.getURL());
                if (icon != null)
                {
                    Image image = null;
                    RenderedImage renderedImage = null;
                    image = icon.getImage();
                    if (image instanceof RenderedImage)
                    {
                        renderedImage = (RenderedImage) image;
                    }
                    else
                    {
                        // Images that are not already RenderedImage are drawn into a buffer of the
                        // icon's own size, transparent parts on white; a failed load reports -1
                        // here and the logo is skipped.
                        int width = icon.getIconWidth();
                        int height = icon.getIconHeight();
                        if (width <= 0 || height <= 0)
                        {
                            continue;
                        }
                        BufferedImage bufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
                        Graphics2D g = bufferedImage.createGraphics();
                        g.drawImage(image, 0, 0, Color.WHITE, null);
                        g.dispose();
                        renderedImage = bufferedImage;
                    }
                    File fimg = new File(msg.getFileName());
                    // Cached logos are removed when the JVM exits, so each session downloads them
                    // again.
                    fimg.deleteOnExit();
                    // Stored as JPEG whatever the source format; the buffer is RGB without alpha,
                    // which JPEG writers accept.
                    ImageIO.write(renderedImage, "JPEG", fimg);
                }
            }
            catch (MalformedURLException ex)
            {
                LogUtils.logThrowable(Level.INFO, ex);
            }
            catch (IOException ex)
            {
                LogUtils.logThrowable(Level.INFO, ex);
            }
        }
    }

    /**
     * Compare two feed messages
     * 
     * @param rssLogo The rss logo url and id.
     * @param messages The new messages from the rss feed.
     * @param previousMessages The old messages.
     * @param updateLayer If the label should be updated or update the popupupmenu.
     */
    public static void compareMessages(RSSLogo rssLogo, List<FeedMessage> messages,
            List<FeedMessage> previousMessages, boolean updateLayer)
    {
        // Either list being null leaves the count unchanged.
        if (messages == null)
        {
            return;
        }

        if (previousMessages == null)
        {
            return;
        }

        // A message counts as new when no old message has an equal title, e.g. 5 new titles
        // against 3 old ones sharing 2 gives a count of 3.
        int messageCount = 0;

        // Check for new messages.
        for (FeedMessage message : messages)
        {
            boolean mFound = false;
            for (FeedMessage previousMessage : previousMessages)
            {
                if (previousMessage.getTitle().equals(message.getTitle()))
                {
                    // Match found.
                    mFound = true;
                    break;
                }
            }
            if (!mFound)
            {
                messageCount++;
            }
        }

        // Update the label.
        if (messageCount > 0)
        {
            rssLogo.updateWebinarCount(messageCount, updateLayer);
        }
    }

    private void updateWebinarCount(final int messageCount, final boolean updateLabel)
    {
        // The feed is read off the event thread; the label and the popup are changed on it.
        if (!SwingUtilities.isEventDispatchThread())
        {
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    updateWebinarCount(messageCount, updateLabel);
                }
            });
            return;
        }
        // When the label is not updated, the popup panel is updated only if a popup has been
        // opened.
        this.messageCount = messageCount;
        // Update the label.
        if (updateLabel)
        {
            updateRSSLayer();
        }
        // Update the popupmenu.
        else if (messagePanel != null)
        {
            messagePanel.setNewMessages(getInfoMessage(HIDE_MESSAGE_HINT), Color.RED.darker());
        }
    }

    /**
     * Copies the new feeds to the old file, ensuring that the user id is associated at logon.
     */
    public static void copyfile(RSSLogo rssLogo)
    {
        try
        {
            File in = new File(rssLogo.getFileName() + NEW_FILE_POST_FIX);
            // Source and target differ: the new file is shared by all users, the old file is per
            // user.
            File out = new File(rssLogo.getFileName() + User.getCurrentUser().getId() + OLD_FILE_POST_FIX);

            FileInputStream fis = new FileInputStream(in);
            FileOutputStream fos = new FileOutputStream(out);
            byte[] buf = new byte[1024];
            int i;
            // Streams are closed only when the loop completes; on an I/O error they stay open.
            while ((i = fis.read(buf)) > 0)
            {
                fos.write(buf, 0, i);
            }
            fis.close();
            fos.close();
        }
        catch (FileNotFoundException ex)
        {
            Application.showError("Failed to find the rss xml file " + ex.getMessage());
        }
        catch (IOException ex)
        {
            Application.showError("Failed to copy the rss feed xml " + ex.getMessage());
        }
    }

    /**
     * This will initiate the rss layout component.
     */
    public void updateRSSLayer()
    {
        // Disable the checks for the root pane.
        setRootPaneCheckingEnabled(false);

        // Clear the rss layers.
        clearRSSLogoLayer();

        // Add the rss layer.
        addRSSComponents(getContentPane(), 80, -70);

        // Enable the checks for the root pane.
        setRootPaneCheckingEnabled(true);

        // Repaint the panel.
        repaint();
    }

    /**
     * Despite its name, refresh only reads this field; it positions nothing.
     */
    public JComponent getRSSComponent()
    {
        return this.rSSLogoLabel;
    }

    /**
     * Adds the rss logo label for the visible components directly in the container.<br>
     * 
     * @param container The container to traverse.
     * @param xOffset The x offset of the label.
     * @param yOffset The y offset of the label.
     */
    private void addRSSComponents(Container container, int xOffset, int yOffset)
    {
        // Return if the container is null.
        if (container == null)
        {
            return;
        }

        // Return if the container is collapsed.
        if (container instanceof JXCollapsiblePane && ((JXCollapsiblePane) container).isCollapsed())
        {
            return;
        }

        // Process the components.
        synchronized (container.getTreeLock())
        {
            int count = container.getComponentCount();
            for (int i = 0; i < count; i++)
            {
                // Get the component.
                Component component = container.getComponent(i);

                // Ignore invisible components.
                if (!component.isVisible())
                {
                    continue;
                }

                // Only add the rss layout to the component and not sub
                // containers. They are responsible for
                // adding their rss components.
                if (component instanceof JComponent && getLayer(component) != RSS_LAYER)
                {
                    addRSSLogoComponent((JComponent) component, xOffset, yOffset);
                }
            }
        }
    }

    /**
     * Removes the rss layer from the layered pane.
     */
    private void clearRSSLogoLayer()
    {
        // Lock the container.
        synchronized (this.getTreeLock())
        {
            // Removal runs from the end so indexes not yet visited do not shift.
            for (int i = getComponentCount() - 1; i >= 0; i--)
            {
                if (getLayer(getComponent(i)) == RSS_LAYER)
                {
                    remove(i);
                }
            }
        }
    }

    /**
     * Adds a rss logo label to the given component.
     * 
     * @param component The component to attach the label to.
     * @param xOffset The x offset of the label.
     * @param yOffset The y offset of the label.
     * @return Always true.
     */
    private boolean addRSSLogoComponent(JComponent component, int xOffset, int yOffset)
    {
        rSSLogoLabel = createRSSLogoLabel();

        // Attach the rss logo label to the component.
        if (rSSLogoLabel != null)
        {
            // Check the position of the component.
            Point pos = getOverlayPoistion(component);
            if (pos != null)
            {
                // Readjust the position.
                pos.translate(xOffset, yOffset);

                // Set the location.
                rSSLogoLabel.setLocation(pos);

                // Add the rss label to the rss layer.
                add(rSSLogoLabel, RSS_LAYER_CONSTRAINT);
            }
        }

        return true;
    }

    /**
     * Returns the position of the overlay based on the component where the desktop icons reside.
     * 
     * @param component The component with icons.
     * @return Point of the overlay.
     */
    private Point getOverlayPoistion(Component component)
    {
        // Find the correct position based on the start component (actual
        // layered pane location).
        int x = component.getX();
        // The label's bottom edge lines up with the component's bottom edge, so the label size
        // must be set before this call.
        int y = component.getY() + component.getHeight() - rSSLogoLabel.getHeight();
        return new Point(x, y);
    }

    /**
     * Runs in a background thread to load all the feeds to be displayed and it also will check for new messages. The
     * busy label is stopped in the <code>done()</code> method.
     */
    private final class RSSWorker extends SwingWorker<Void, Void>
    {
        /** The message panel of the popup this worker was started for. */
        private final RSSMessagePanel targetPanel = messagePanel;

        /** The feed read in the background. */
        private Feed feeds;

        /**
         * Creates a new instance of RSSWorker.
         */
        public RSSWorker()
        {
        }

        /*
         * (non-Javadoc)
         * @see javax.swing.SwingWorker#done()
         */
        @Override
        protected void done()
        {
            // Add the content(s) to the panel; images without a cached file are loaded from their url.
            if (feeds != null)
            {
                targetPanel.addContent(addMessagesToWindow(feeds, feeds.getMessages(), true));
            }

            // Stop the busy label.
            targetPanel.setBusy(false);

            // Reset the content(s) to the popup.
            popupMenu.validate();
            popupMenu.repaint();
        }

        /*
         * (non-Javadoc)
         * @see javax.swing.SwingWorker#doInBackground()
         */
        @Override
        protected Void doInBackground() throws Exception
        {
            // Parse the new and old feeds. Non-updates the label, and
            // performs a comparison.
            feeds = parseFeeds(RSSLogo.this, SCHEDULED_TASK_FALSE, LOG_EXCEPTION);
            return null;
        }
    }
}
