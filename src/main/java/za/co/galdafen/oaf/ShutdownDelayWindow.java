/*
 * Undecorated dialog, placed at the bottom-right corner of the usable screen, that shows a
 * shutdown message and a seconds counter. startCountDown runs a background worker that counts down
 * from 30 seconds and publishes progress so the label is updated on the event thread. When the
 * count ends, the dialog is disposed and the application is shut down.
 */
package za.co.galdafen.oaf;

import java.awt.BorderLayout;
import java.awt.SystemColor;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;

import za.co.galdafen.utils.Copyright;
import za.co.galdafen.utils.Utils;

@Copyright("2007 Acme Software. All rights reserved")
class ShutdownDelayWindow extends JDialog {
    private JPanel mainPanel;
    private JLabel messageLabel = null;
    private JLabel timerLabel = null;
    
    public ShutdownDelayWindow() {
        super();
        initialize();
    }
    private void initialize() {
        setUndecorated(true);
        getRootPane().setWindowDecorationStyle(JRootPane.INFORMATION_DIALOG);
        setResizable(false);
        setTitle(Messages.getString("ShutdownRequested"));
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setContentPane(getMainPanel());
        pack();
        // pack runs first so getWidth and getHeight hold the final size; example: a 1280 by 800
        // usable area and a 300 by 80 dialog place it at 980, 720.
        setLocation(Utils.getUsableScreenSize().width - getWidth(), Utils.getUsableScreenSize().height - getHeight());
    }
    /**
     * Builds the panel once and caches it, creating both labels that the countdown later updates.
     */
    private JPanel getMainPanel() {
        if(mainPanel == null) {
            timerLabel = new JLabel();
            timerLabel.setText(Messages.getString("ShutdownDelayWindow.30secs"));
            timerLabel.setHorizontalAlignment(SwingConstants.CENTER);
            messageLabel = new JLabel();
            messageLabel.setText(String.format(Messages.getString("ShutdownDelayWindow.message"), Application.getInstance().getName()));
            mainPanel = new JPanel();
            mainPanel.setLayout(new BorderLayout());
            mainPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
            mainPanel.setBackground(SystemColor.window);
            mainPanel.add(messageLabel, BorderLayout.CENTER);
            mainPanel.add(timerLabel, BorderLayout.SOUTH);
        }
        return mainPanel;
    }
    public void startCountDown() {
        new SwingWorker<Object, Object>() {
            private int secondsLeft = 30;
            // The chunks are ignored and the label shows the current secondsLeft, so when several
            // publishes are merged the latest value is still displayed.
            protected void process(List<Object> chunks) {
                timerLabel.setText(String.format(Messages.getString("ShutdownDelayWindow.secs"), secondsLeft));
                timerLabel.repaint();
            }
            @Override
            protected void done() {
                dispose();
                // done runs on the event thread after doInBackground returns or throws, so the
                // shutdown is requested in either case.
                Application.getInstance().shutdown();
            }
            @Override
            protected Object doInBackground() throws Exception {
                long startTime = System.currentTimeMillis();
                // Polls every 250 ms and subtracts only whole elapsed seconds, restarting the
                // clock each time at least one second has passed.
                while(secondsLeft > 0) {
                    Thread.sleep(250);
                    int secondsElapsed = (int)((System.currentTimeMillis() - startTime) / 1000);
                    if(secondsElapsed > 0) {
                        startTime = System.currentTimeMillis();
                        secondsLeft -= secondsElapsed;
                        publish(secondsLeft);
                    }
                }
                return null;
            }
        }.execute();
    }
}
