/*
 * Shows a modal logon dialog and runs the logon on a background thread. logon() builds a hidden,
 * off-screen owner frame that carries the application icons. It then picks a database server from
 * the "db" parameter or a server list, shows the dialog, and blocks until the dialog is hidden or
 * disposed. Pressing OK disables the inputs, routes GaldaFen log messages into a text area and
 * starts StartupJob, which hashes the password and calls GaldaFen logon. The result lands in the
 * static isOk flag; startupDone then either closes the dialog or re-enables the inputs for another
 * attempt, and logon() returns the flag.
 */
package za.co.galdafen.ui;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.prefs.Preferences;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.core.session.CommsSession;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.components.text.UppercaseDocument;
import za.co.galdafen.oaf.layout.ColumnLayout;
import za.co.galdafen.oaf.layout.VerticalLayout;
import za.co.galdafen.utils.Encryptor;
import za.co.galdafen.utils.Utils;

/**
 * The logon dialog.
 */
final class LogonDialog extends JDialog implements ActionListener
{
	/**
	 * Shared between the dialog instance, its background job and the static logon(). It is set
	 * false at the start of every button action, set true only by a successful GaldaFen logon, and
	 * returned by logon() once the modal dialog closes.
	 */
	private static boolean isOk;

   private JTextField userNameText;

   private JPasswordField passwordText;

   private JTextArea logText;

   private JButton okButton;

   private JButton cancelButton;

   /**
    * Handler added to GaldaFen.logger for one OK attempt so that INFO messages appear in the log
    * area; startupDone removes it again.
    */
   private Handler logHandler;

   /**
    * @see javax.swing.JDialog#processWindowEvent(java.awt.event.WindowEvent)
    */
   protected void processWindowEvent(WindowEvent e)
   {
      // logon() makes the dialog always-on-top before showing it. Once the dialog has opened, it
      // is brought to the front on the next event cycle and the always-on-top flag is dropped, so
      // it does not stay above other windows.
      if (e.getID() == WindowEvent.WINDOW_OPENED)
      {
         EventQueue.invokeLater(new Runnable()
         {
            public void run()
            {
               toFront();
            }
         });
         setAlwaysOnTop(false);
      }
      
      super.processWindowEvent(e);
   }

   /**
    * Selects the database server and returns false when no server list was obtained or the choice
    * was cancelled. A "db" start-up parameter picks the server directly with no prompt. Otherwise
    * the list comes from CommsSession, and a failure to fetch it goes to
    * Application.showFatalException.
    */
   private static boolean choosePracticeDB(JFrame owner)
   {
      boolean success = false;

      String server = (String)GaldaFen.getInstance().getParameters().get("db");

      if (server != null)
      {
         try
         {
            CacheManager.setServerNumber(server);
         }
         catch (CacheException e)
         {
            GaldaFen.showException(e);
         }
         success = true;
      }
      else
      {
         try
         {
            String[] serverList = CommsSession.getInstance().getServerList();

            if (serverList != null && serverList.length > 0)
            {
               success = chooseServer(owner, serverList);
            }
         }
         catch (IOException e)
         {
            Application.showFatalException("Failed to retrieve the list of databases.", e);
         }
      }

      return success;
   }

   /**
    * Sorts the entries and splits each on '|', using the first field as the server number; for
    * example "07|Branch" gives {"07", "Branch"} and server "07". A single entry is used without
    * asking, while several open ChooseServerDialog. A null selection or a CacheException returns
    * false, and an empty array skips all of this and returns true.
    */
   private static boolean chooseServer(JFrame owner, String[] serverList)
   {
      String[] theServer = null;
      
      Arrays.sort(serverList);
      String[][] servers = new String[serverList.length][];
      if (servers.length > 0)
      {
         for (int i = 0; i < serverList.length; i++)
         {
            servers[i] = serverList[i].split("\\|");
         }

         theServer = servers[0];
         if (servers.length > 1)
         {
            ChooseServerDialog dialog = new ChooseServerDialog(owner, servers);
            dialog.setVisible(true);
            theServer = dialog.getSelection();
         }

         if (theServer == null)
         {
            return false;
         }
         else
         {
            try
            {
               CacheManager.setServerNumber(theServer[0]);
            }
            catch (CacheException e)
            {
               GaldaFen.showException(e);
               return false;
            }
         }
      }
      return true;
   }
   
   /**
    * Returns null when GaldaFen.getResource finds no such resource.
    */
   private static Image loadAppIcon(String fileName)
   {
      URL iconURL = GaldaFen.getResource(fileName);
      Image icon = null;
      if (iconURL != null)
      {
         ImageIcon imageIcon = new ImageIcon(iconURL);
         icon = imageIcon.getImage();
      }
      return icon;
   }

   /**
    * Runs the whole flow on the event thread through Application.safeInvokeAndWait and returns
    * isOk afterwards. Because the dialog is modal, setVisible does not return until startupDone
    * hides it or a cancel or failure disposes it. Exceptions thrown by the flow are shown, and the
    * current isOk is returned.
    */
   public static boolean logon()
   {
      try
      {
         Application.safeInvokeAndWait(new Runnable()
         {
            public void run()
            {
               JFrame invisibleFrame = new JFrame("Log on to GaldaFen");
               // The frame is undecorated, zero-sized and placed off screen, so it is never seen
               // but still gives the dialog an owner that carries the application icons.
               invisibleFrame.setBounds(-1000, -1000, 0, 0);
               invisibleFrame.setUndecorated(true);
               
               ArrayList<Image> icons = new ArrayList<Image>(3);
               icons.add(loadAppIcon("images/galdafen16.png"));
               icons.add(loadAppIcon("images/galdafen32.png"));
               icons.add(loadAppIcon("images/galdafen48.png"));
               invisibleFrame.setIconImages(icons);
               
               invisibleFrame.setVisible(true);
               invisibleFrame.toFront();

               // If no server was chosen, the dialog is never shown and logon() reports failure.
               if (!choosePracticeDB(invisibleFrame))
               {
                  isOk = false;
               }
               else
               {
                  LogonDialog dlg = new LogonDialog(invisibleFrame);
                  try
                  {
                     dlg.setLocationRelativeTo(null);
                     dlg.setAlwaysOnTop(true);
                     dlg.setVisible(true);
                  }
                  finally
                  {
                     // Disposing both windows in finally releases them whether the dialog closed
                     // normally or setVisible threw.
                     dlg.dispose();
                     invisibleFrame.dispose();
                  }
               }
            }
         });
      }
      catch (Exception e)
      {
         GaldaFen.showException(e);
      }

      return isOk;
   }

   /**
    * Creates a new instance of LogonDialog.
    */
   private LogonDialog(JFrame owner)
   {
      super(owner);

      // Modal, so that setVisible in logon() blocks until the dialog is hidden or disposed.
      setModal(true);
      setTitle(Strings.getString("LogonDialog.GaldaFenLogon"));

      setResizable(false);

      getContentPane().setLayout(new VerticalLayout(3));

      JPanel controls = new JPanel(new ColumnLayout(2, 3, 3));
      controls.setBorder(new EmptyBorder(5, 5, 5, 5));

      getContentPane().add(controls);

      controls.add(new FieldLabel(Strings.getString("LogonDialog.UserName")));
      userNameText = new JTextField(25);
      userNameText.setDocument(new UppercaseDocument(15));
      controls.add(userNameText);

      controls.add(new FieldLabel(Strings.getString("LogonDialog.Password")));
      passwordText = new JPasswordField(25);
      controls.add(passwordText);

      // A "user" start-up parameter takes precedence. When it is absent or empty, the name that
      // startupDone saved under the LastUserName preference is used, defaulting to empty.
      String lastUserName = (String)GaldaFen.getInstance().getParameters().get("user");
      if (lastUserName == null || lastUserName.length() == 0)
      {
         Preferences prefs = Preferences.userNodeForPackage(getClass());
         lastUserName = prefs.get("LastUserName", "");
      }
      userNameText.setText(lastUserName);

      JPanel buttonsContainer = new JPanel(new FlowLayout(FlowLayout.RIGHT));
      JPanel buttons = new JPanel(new GridLayout(1, 0, 3, 3));

      okButton = new JButton(Strings.getString("LogonDialog.Ok"));
      okButton.setDefaultCapable(true);
      okButton.setMnemonic('o');
      okButton.setActionCommand("OK");
      okButton.addActionListener(this);
      buttons.add(okButton);

      cancelButton = new JButton(Strings.getString("LogonDialog.Cancel"));
      cancelButton.setDefaultCapable(true);
      cancelButton.setMnemonic('c');
      cancelButton.setActionCommand("CANCEL");
      cancelButton.addActionListener(this);
      buttons.add(cancelButton);

      buttonsContainer.add(buttons);
      getContentPane().add(buttonsContainer);

      pack();
   }

   /**
    * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
    */
   public void actionPerformed(ActionEvent e)
   {
      // Cleared first so that only the attempt started here can set it to true.
      isOk = false;
      if (e.getActionCommand().equals("OK"))
      {
         // The inputs stay disabled while StartupJob runs, so OK cannot start a second job;
         // startupDone re-enables them after a failed logon.
         okButton.setEnabled(false);
         userNameText.setEnabled(false);
         passwordText.setEnabled(false);

         // The log area is created once and reused on later attempts; the dialog is packed again
         // to make room for it.
         if (logText == null)
         {
            // The log text has not been added yet; add it.
            JPanel topPanel = new JPanel(new GridLayout(1, 0));
            topPanel.setBorder(new EmptyBorder(5, 5, 5, 5));

            logText = new JTextArea();
            logText.setMargin(new Insets(3, 3, 3, 3));
            logText.setEditable(false);
            JScrollPane scrollPane = new JScrollPane(logText);
            scrollPane.setPreferredSize(new Dimension(100, 100));
            topPanel.add(scrollPane);

            getContentPane().add(topPanel);

            doLayout();
            pack();

            invalidate();
         }

         // Now start-up GaldaFen
         logHandler = new TextComponentLogHandler(logText);
         logHandler.setLevel(Level.INFO);
         GaldaFen.logger.addHandler(logHandler);

         // Logon runs on its own thread so that the event thread stays free to show log messages
         // as they arrive and to run startupDone when the job posts it.
         Thread t = new Thread(new StartupJob(), "Startup");
         t.setPriority(Thread.NORM_PRIORITY);
         t.start();

      }
      else if (e.getActionCommand().equals("CANCEL"))
      {
         // Cancel shuts GaldaFen down and disposes the dialog, which ends the modal wait in
         // logon() with isOk false.
         GaldaFen.getInstance().shutdown();
         isOk = false;

         dispose();
      }
   }

   /**
    * Runs on the event thread after a completed logon attempt. Success stores the user name for
    * the next start and hides the dialog, releasing logon(). Failure leaves the dialog open with
    * the inputs enabled again.
    */
   private void startupDone()
   {
      GaldaFen.logger.removeHandler(logHandler);

      if (isOk)
      {
         Preferences prefs = Preferences.userNodeForPackage(getClass());
         prefs.put("LastUserName", userNameText.getText());

         setVisible(false);
      }
      else
      {
         okButton.setEnabled(true);
         userNameText.setEnabled(true);
         passwordText.setEnabled(true);
      }
   }

   /**
    * Background logon job. The password characters are converted to bytes and MD5-hashed, then
    * passed with the user name to GaldaFen logon. An Error from that call is shown wrapped in a
    * RuntimeException, and the attempt still finishes through startupDone with isOk false. Any
    * other exception or Error escaping the job is shown and the dialog is disposed, which ends
    * logon() with isOk false.
    */
   private class StartupJob implements Runnable
   {
      public void run()
      {
         try
         {
            // Hash the password
            byte[] password = Utils.toByteArray(passwordText.getPassword());
            password = Encryptor.hashBytes(password, "MD5");

            try
            {
               isOk = GaldaFen.getInstance().logon(userNameText.getText(), password);
            }
            catch (Error e)
            {
               GaldaFen.showException(LogonDialog.this, new RuntimeException(e));
            }
            invokeStartupDone();
         }
         catch (Exception e)
         {
            GaldaFen.showException(LogonDialog.this, e);
            LogonDialog.this.dispose();
         }
         catch (Error e)
         {
            GaldaFen.showThrowable(LogonDialog.this, e.getMessage(), e);
            LogonDialog.this.dispose();
         }
      }

      private void invokeStartupDone()
      {
         // startupDone touches Swing components, so it is posted to the event thread rather than
         // run on this job's thread.
         SwingUtilities.invokeLater(new Runnable()
         {
            public void run()
            {
               startupDone();
            }
         });
      }
   }
}
