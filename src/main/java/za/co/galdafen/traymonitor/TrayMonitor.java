/*
 * Hosts one monitor service and presents it either as a system tray icon with a popup menu or,
 * when no tray is supported or adding the icon fails, as a small window with a menu bar and
 * labels. show builds the chosen presentation, registers a listener that moves the service's
 * status and message changes onto the event thread, and displays the current status. Whether
 * trayIcon is null decides every later display: showStatus and showMessage update the icon when it
 * exists and the labels otherwise. Exit, from the menu or the window's close button, stops the
 * service and ends the process.
 */
package za.co.galdafen.traymonitor;

import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.WindowConstants;

import za.co.galdafen.monitorclient.DataCenterMonitorService;

/**
 * The tray monitor host: starts a monitor service and shows its status and menu, as a system tray
 * icon where the desktop has a tray, else as a small window with the same menu and a status label.
 */
public class TrayMonitor {

    private static final Logger LOG = Logger.getLogger(TrayMonitor.class.getName());

    private final AbstractMonitorService service;
    private TrayIcon trayIcon;
    private JLabel statusLabel;
    private JLabel messageLabel;

    public TrayMonitor(AbstractMonitorService service) {
        this.service = service;
    }

    public static void main(String[] args) {
        // Showing runs before starting on the event thread, so the listener is registered before
        // the service can report its first status change.
        final TrayMonitor monitor = new TrayMonitor(new DataCenterMonitorService());
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                monitor.show();
                monitor.service.start();
            }
        });
    }

    /**
     * Shows the status and menu, and follows the service's status and messages.
     */
    void show() {
        // The window path runs when the desktop has no tray or adding the icon failed. In that
        // case showTrayIcon has left trayIcon null, so the status and message methods fall back to
        // the labels.
        if (!SystemTray.isSupported() || !showTrayIcon()) {
            showWindow();
        }
        service.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(final PropertyChangeEvent evt) {
                // The service may fire changes from any thread, so the Swing and tray updates are
                // moved onto the event thread.
                EventQueue.invokeLater(new Runnable() {
                    public void run() {
                        if (AbstractMonitorService.PROPERTY_STATUS.equals(evt.getPropertyName())) {
                            showStatus((Integer) evt.getNewValue());
                        } else if (AbstractMonitorService.PROPERTY_MESSAGE.equals(evt.getPropertyName())) {
                            showMessage((Message) evt.getNewValue());
                        }
                    }
                });
            }
        });
        // Shows the status the service already has, because the listener only hears later changes.
        showStatus(service.getStatus());
    }

    private boolean showTrayIcon() {
        PopupMenu menu = new PopupMenu();
        String group = null;
        for (final MonitorAction action : service.getActions()) {
            // A separator goes between consecutive actions whose group ids differ, so groups A, A,
            // B give A, A, separator, B. A null group id on the previous action adds no separator.
            if (group != null && !group.equals(action.getGroupId())) {
                menu.addSeparator();
            }
            group = action.getGroupId();
            final MenuItem item = new MenuItem((String) action.getValue(MonitorAction.NAME));
            item.setEnabled(action.isEnabled());
            item.addActionListener(action);
            // AWT menu items do not follow an Action. The item's enabled state is therefore copied
            // whenever the action's enabled property changes.
            action.addPropertyChangeListener(new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent evt) {
                    if ("enabled".equals(evt.getPropertyName())) {
                        item.setEnabled(action.isEnabled());
                    }
                }
            });
            menu.add(item);
        }
        menu.addSeparator();
        MenuItem exit = new MenuItem("Exit");
        exit.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                exit();
            }
        });
        menu.add(exit);

        Dimension size = SystemTray.getSystemTray().getTrayIconSize();
        // Starts with the image for status 0, which is red, until show calls showStatus with the
        // service's status.
        trayIcon = new TrayIcon(statusImage(0, size), "DataCenter Monitor", menu);
        trayIcon.setImageAutoSize(true);
        try {
            SystemTray.getSystemTray().add(trayIcon);
            return true;
        } catch (AWTException e) {
            LOG.info("No system tray: " + e.getMessage());
            // Cleared so that showStatus and showMessage use the window labels instead.
            trayIcon = null;
            return false;
        }
    }

    private void showWindow() {
        JMenu menu = new JMenu("Monitor");
        String group = null;
        for (MonitorAction action : service.getActions()) {
            if (group != null && !group.equals(action.getGroupId())) {
                menu.addSeparator();
            }
            group = action.getGroupId();
            // A Swing menu item built from the action follows the action's name and enabled state
            // by itself.
            menu.add(new JMenuItem(action));
        }
        menu.addSeparator();
        JMenuItem exit = new JMenuItem("Exit");
        exit.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                exit();
            }
        });
        menu.add(exit);
        JMenuBar menuBar = new JMenuBar();
        menuBar.add(menu);

        statusLabel = new JLabel();
        messageLabel = new JLabel(" ");
        statusLabel.setBorder(BorderFactory.createEmptyBorder(8, 8, 4, 8));
        messageLabel.setBorder(BorderFactory.createEmptyBorder(4, 8, 8, 8));

        JFrame frame = new JFrame("DataCenter Monitor");
        // Closing the window goes through exit, so the service is stopped before the process ends.
        frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                exit();
            }
        });
        frame.setJMenuBar(menuBar);
        frame.getContentPane().add(statusLabel, BorderLayout.NORTH);
        frame.getContentPane().add(messageLabel, BorderLayout.CENTER);
        frame.setSize(420, 140);
        frame.setVisible(true);
    }

    private void showStatus(int status) {
        String text = getStatusText(status);
        if (trayIcon != null) {
            trayIcon.setImage(statusImage(status, SystemTray.getSystemTray().getTrayIconSize()));
            trayIcon.setToolTip("DataCenter Monitor: " + text);
        } else {
            // The window shows a fixed 16 by 16 square beside the status text.
            statusLabel.setIcon(new ImageIcon(statusImage(status, new Dimension(16, 16))));
            statusLabel.setText(text);
        }
    }

    private void showMessage(Message message) {
        String text = message.getMessage();
        // Falls back to the exception's text when the message has none. Details are appended after
        // a dash, so a message "Disk low" with details "2 GB left" shows "Disk low - 2 GB left".
        if (text == null && message.getException() != null) {
            text = message.getException().toString();
        }
        if (message.getDetails() != null) {
            text = text + " - " + message.getDetails();
        }
        LOG.info(message.getSeverity() + ": " + text);
        if (trayIcon != null) {
            // ERROR and WARNING select the tray types of the same name; any other severity is
            // shown as info.
            TrayIcon.MessageType type = message.getSeverity() == Message.Severity.ERROR ? TrayIcon.MessageType.ERROR
                    : message.getSeverity() == Message.Severity.WARNING ? TrayIcon.MessageType.WARNING
                            : TrayIcon.MessageType.INFO;
            trayIcon.displayMessage("DataCenter Monitor", text, type);
        } else {
            messageLabel.setText(message.getSeverity() + ": " + text);
        }
    }

    /**
     * The text of the monitor service's status codes.
     */
    static String getStatusText(int status) {
        // Codes not listed, including 0, read as Unknown.
        switch (status) {
            case 5:
                return "Stopping";
            case 10:
                return "Stopped";
            case 11:
                return "Starting";
            case 20:
                return "Updating";
            case 21:
                return "Busy";
            case 22:
                return "Clients disconnected";
            case 23:
                return "Checking notifications";
            case 99:
                return "Ready";
            default:
                return "Unknown";
        }
    }

    /**
     * A square of the status colour: green ready, red stopped or unknown, orange otherwise.
     */
    private static Image statusImage(int status, Dimension size) {
        BufferedImage image = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        // Green for 99 (Ready), red for 10 (Stopped) or 0, and orange for any other code. The
        // 2-pixel margin leaves a transparent border, so a 16 by 16 size gets a 12 by 12 square at
        // (2, 2).
        g.setColor(status == 99 ? Color.GREEN.darker() : (status == 10 || status == 0) ? Color.RED : Color.ORANGE);
        g.fillRect(2, 2, size.width - 4, size.height - 4);
        g.dispose();
        return image;
    }

    private void exit() {
        // The service is stopped first, then the tray icon is removed, and System.exit ends the
        // process even if other windows or threads remain.
        service.stop();
        if (trayIcon != null) {
            SystemTray.getSystemTray().remove(trayIcon);
        }
        System.exit(0);
    }
}
