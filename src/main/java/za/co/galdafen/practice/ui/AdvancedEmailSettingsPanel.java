/*
 * A Swing form for editing an EmailSettings bean. The constructor lays out labelled fields and
 * check boxes on a FormLayout grid, and initDataBindings ties each widget two-way to one bean
 * property. setEmailSettings swaps the edited object by unbinding the current BindingGroup and
 * building a new one, so edits flow into the object last passed in. The Test button builds a
 * plain-text message to the settings' own address and sends it on a SwingWorker thread, then
 * reports success or the failure cause in a dialog. A main method shows the panel in a frame with
 * sample settings.
 */
package za.co.galdafen.practice.ui;

import com.jgoodies.forms.factories.FormFactory;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.concurrent.ExecutionException;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingWorker;
import javax.swing.UIManager;

import org.jdesktop.beansbinding.AutoBinding;
import org.jdesktop.beansbinding.BeanProperty;
import org.jdesktop.beansbinding.BindingGroup;
import org.jdesktop.beansbinding.Bindings;
import org.jdesktop.beansbinding.Converter;

import za.co.galdafen.oaf.components.DefaultValidatingPanel;
import za.co.galdafen.oaf.components.TitleSeparator;
import za.co.galdafen.plaf.MesLookAndFeel;
import za.co.galdafen.services.messaging.EmailSettings;
import za.co.galdafen.services.messaging.EmailUtils;
import za.co.galdafen.utils.logging.LogUtils;

public class AdvancedEmailSettingsPanel extends DefaultValidatingPanel
{
   /**
    * Converts between String and char[] for a binding. Neither direction accepts null, because
    * toCharArray and new String both throw NullPointerException on a null argument.
    */
   public static final class CharArrayConverter extends Converter<String, char[]>
   {
      @Override
      public char[] convertForward(String value)
      {
         return value.toCharArray();
      }

      @Override
      public String convertReverse(char[] value)
      {
         return new String(value);
      }
   }

   private JTextField emailField;
   private JTextField userNameField;
   private JPasswordField passwordField;
   private JTextField serverField;
   private JTextField portField;
   /**
    * The bean being edited. initDataBindings binds against whatever this holds when it runs, so it
    * must be assigned before the bindings are rebuilt.
    */
   private EmailSettings emailSettings;
   private JCheckBox starttlsCheck;
   private JCheckBox sslCheck;
   private JCheckBox authCheck;
   /**
    * The live bindings for emailSettings. They are replaced as a whole on each setEmailSettings
    * call so that the previous bean stops receiving edits.
    */
   private BindingGroup bindings;

   public AdvancedEmailSettingsPanel()
   {
      // Five columns: a right-aligned label column, a gap, and two growing columns. Most fields
      // span columns 3 to 5 ("3, n, 3, 1"), while the port field takes only column 3 so the
      // default-port hint fits in column 5. Odd rows hold content and even rows are gaps up to row
      // 21. Rows 21 and 22 are both content rows with no gap between them, which stacks the two
      // connection check boxes, and row 24 holds the buttons.
      getContentPane().setLayout(new FormLayout(new ColumnSpec[] { ColumnSpec.decode("right:default"),
            FormFactory.RELATED_GAP_COLSPEC, ColumnSpec.decode("default:grow"), FormFactory.RELATED_GAP_COLSPEC,
            ColumnSpec.decode("default:grow"), },
            new RowSpec[] { FormFactory.DEFAULT_ROWSPEC, FormFactory.RELATED_GAP_ROWSPEC,
                  FormFactory.DEFAULT_ROWSPEC, FormFactory.RELATED_GAP_ROWSPEC, FormFactory.DEFAULT_ROWSPEC,
                  FormFactory.RELATED_GAP_ROWSPEC, FormFactory.DEFAULT_ROWSPEC, FormFactory.NARROW_LINE_GAP_ROWSPEC,
                  FormFactory.DEFAULT_ROWSPEC, FormFactory.RELATED_GAP_ROWSPEC, FormFactory.DEFAULT_ROWSPEC,
                  FormFactory.RELATED_GAP_ROWSPEC, FormFactory.DEFAULT_ROWSPEC, FormFactory.RELATED_GAP_ROWSPEC,
                  FormFactory.DEFAULT_ROWSPEC, FormFactory.NARROW_LINE_GAP_ROWSPEC, FormFactory.DEFAULT_ROWSPEC,
                  FormFactory.RELATED_GAP_ROWSPEC, FormFactory.DEFAULT_ROWSPEC, FormFactory.RELATED_GAP_ROWSPEC,
                  FormFactory.DEFAULT_ROWSPEC, FormFactory.DEFAULT_ROWSPEC, FormFactory.RELATED_GAP_ROWSPEC,
                  FormFactory.DEFAULT_ROWSPEC, }));

      final TitleSeparator titleSeparator = new TitleSeparator();
      titleSeparator.setTitle("General");
      // Constraints read column, row, column span, row span, then horizontal and vertical
      // alignment. Each separator spans all five columns.
      getContentPane().add(titleSeparator, "1, 1, 5, 1, fill, fill");

      final JLabel emailAddressLabel = new JLabel("Email address");
      getContentPane().add(emailAddressLabel, "1, 3, right, default");

      emailField = new JTextField();
      getContentPane().add(emailField, "3, 3, 3, 1, fill, default");
      emailField.setColumns(10);

      final TitleSeparator smtpSeparator = new TitleSeparator();
      smtpSeparator.setTitle("SMTP Settings");
      getContentPane().add(smtpSeparator, "1, 5, 5, 1, fill, fill");

      final JLabel serverLabel = new JLabel("Server");
      getContentPane().add(serverLabel, "1, 7");

      serverField = new JTextField();
      getContentPane().add(serverField, "3, 7, 3, 1, fill, default");
      serverField.setColumns(10);

      final JLabel portLabel = new JLabel("Port");
      getContentPane().add(portLabel, "1, 9, right, default");

      portField = new JTextField();
      getContentPane().add(portField, "3, 9, fill, default");
      portField.setColumns(10);

      final JLabel defaultPortLabel = new JLabel("Default: 25");
      getContentPane().add(defaultPortLabel, "5, 9");

      final TitleSeparator authenticationSeparator = new TitleSeparator();
      authenticationSeparator.setTitle("Authentication");
      getContentPane().add(authenticationSeparator, "1, 11, 5, 1, fill, fill");

      authCheck = new JCheckBox("Authentication is required");
      getContentPane().add(authCheck, "1, 13, 5, 1");

      final JLabel userNameLabel = new JLabel("User Name");
      getContentPane().add(userNameLabel, "1, 15, right, default");

      userNameField = new JTextField();
      getContentPane().add(userNameField, "3, 15, 3, 1, fill, default");
      userNameField.setColumns(10);

      final JLabel passwordLabel = new JLabel("Password");
      getContentPane().add(passwordLabel, "1, 17, right, default");

      passwordField = new JPasswordField();
      getContentPane().add(passwordField, "3, 17, 3, 1, fill, default");

      final TitleSeparator connectionSeparator = new TitleSeparator();
      connectionSeparator.setTitle("Conneciton");
      getContentPane().add(connectionSeparator, "1, 19, 5, 1, fill, fill");

      starttlsCheck = new JCheckBox("Enable STARTTLS");

      getContentPane().add(starttlsCheck, "1, 21, 3, 1");

      sslCheck = new JCheckBox("Use Secure Sockets (SSL)");
      getContentPane().add(sslCheck, "1, 22, 3, 1");

      final JButton testButton = new JButton("Test");
      testButton.addActionListener(new ActionListener()
      {
         @Override
         public void actionPerformed(ActionEvent e)
         {
            testButtonActionPerformed(e);
         }
      });
      getContentPane().add(testButton, "3, 24, right, default");

      final JButton closeButton = new JButton("Close");
      closeButton.addActionListener(new ActionListener()
      {
         @Override
         public void actionPerformed(ActionEvent e)
         {
            closeButtonActionPerformed(e);
         }
      });
      getContentPane().add(closeButton, "5, 24, right, default");

      // Built last because each binding names a widget created above. At this point emailSettings
      // is still null, and setEmailSettings replaces these bindings once a bean is supplied.
      bindings = initDataBindings();
   }

   private void closeButtonActionPerformed(ActionEvent e)
   {

   }

   /**
    * setEmailSettings must have been called first, because the recipient is read from
    * emailSettings before the try. The test mail is addressed to the account being configured.
    */
   protected void testButtonActionPerformed(ActionEvent e)
   {
      final EmailUtils.EmailMessage msg = new EmailUtils.EmailMessage();
      msg.setBody("Your Practix email test was successfull");
      msg.setContentType(EmailUtils.EmailMessage.ContentType.PLAIN_TEXT);
      msg.setSubject("Practix email test message");
      msg.addRecipient(emailSettings.getEmailAddress());

      try
      {
         // Building the sender can fail before any thread starts. Such errors reach the outer
         // catch and are reported at once on the calling thread.
         final EmailUtils.EmailSender sender = EmailUtils.createSender(emailSettings, msg);

         new SwingWorker<Void, Void>()
         {
            @Override
            protected Void doInBackground() throws Exception
            {
               // Runs off the event dispatch thread so a slow server does not freeze the form. An
               // exception thrown here is stored by SwingWorker and rethrown from get() in done().
               sender.send(new EmailUtils.EmailCallbackAdapter());
               return null;
            }

            @Override
            protected void done()
            {
               // done() runs on the event dispatch thread, so showing dialogs here is allowed.
               // get() rethrows a send failure wrapped in ExecutionException, and its cause is
               // logged and shown.
               try
               {
                  get();
               }
               catch (InterruptedException ie)
               {
                  System.out.println("interupted");
               }
               catch (ExecutionException ee)
               {
                  LogUtils.logThrowable(ee.getCause());
                  JOptionPane.showMessageDialog(AdvancedEmailSettingsPanel.this,
                        "Email test failed: " + ee.getCause(), "Email test", JOptionPane.ERROR_MESSAGE);
                  return;
               }

               JOptionPane.showMessageDialog(AdvancedEmailSettingsPanel.this, "Done.");
            }
         }.execute();

      }
      catch (Exception e1)
      {
         e1.printStackTrace();
         JOptionPane.showMessageDialog(this, "Email test failed: " + e1, "Email test", JOptionPane.ERROR_MESSAGE);
      }
   }

   /**
    * Launch the application.
    */
   public static void main(String[] args)
   {
      // Starts the demo on the event dispatch thread. A look-and-feel failure is only printed, and
      // the frame still opens with the current look and feel.
      EventQueue.invokeLater(new Runnable()
      {
         @Override
         public void run()
         {
            try
            {
               UIManager.setLookAndFeel(new MesLookAndFeel());
            }
            catch (Exception e)
            {
               e.printStackTrace();
            }

            JFrame frame = new JFrame();
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

            AdvancedEmailSettingsPanel panel = new AdvancedEmailSettingsPanel();
            // Passing these sample settings through setEmailSettings rebinds every field to them,
            // which is what fills the form before it is shown.
            EmailSettings settings = new EmailSettings();
            settings.setOutgoingMailServer("smtp.example");
            settings.setUserName("jdoe");
            settings.setEmailAddress("jdoe@smtp.example");
            panel.setEmailSettings(settings);
            frame.getContentPane().add(panel);

            frame.pack();

            frame.setVisible(true);
         }
      });
   }

   /**
    * @return the emailSettings
    */
   public EmailSettings getEmailSettings()
   {
      return emailSettings;
   }

   /**
    * Set the new EmailSettings for editing
    * 
    * @param emailSettings
    */
   public void setEmailSettings(EmailSettings emailSettings)
   {
      // The old value is kept only to report it in the property change event.
      EmailSettings oldEmailSettings = this.emailSettings;
      this.emailSettings = emailSettings;
      // Unbinding first detaches the previous bean. Without it, the old bindings would stay live
      // on the same widgets and the old bean would keep receiving edits.
      bindings.unbind();
      bindings = initDataBindings();
      // Fired last, so listeners see the panel already bound to the new settings.
      firePropertyChange("emailSettings", oldEmailSettings, emailSettings);
   }

   /**
    * Creates one READ_WRITE AutoBinding per widget against the current emailSettings and binds
    * each one straight away. The widgets therefore show the bean's values at once, and later edits
    * flow back. The bindings are returned as a group so the caller can unbind them together.
    */
   protected BindingGroup initDataBindings()
   {
      BeanProperty<EmailSettings, String> emailSettingsBeanProperty_11 = BeanProperty.create("emailAddress");
      // text_ON_ACTION_OR_FOCUS_LOST writes to the bean only when the user presses Enter or leaves
      // the field. The plain "text" property used for server, port and password updates the bean
      // as each change is made.
      BeanProperty<JTextField, String> jTextFieldBeanProperty = BeanProperty
            .create("text_ON_ACTION_OR_FOCUS_LOST");
      AutoBinding<EmailSettings, String, JTextField, String> autoBinding = Bindings.createAutoBinding(
            AutoBinding.UpdateStrategy.READ_WRITE, emailSettings, emailSettingsBeanProperty_11, emailField,
            jTextFieldBeanProperty);
      autoBinding.bind();
      BeanProperty<EmailSettings, String> emailSettingsBeanProperty_1 = BeanProperty
            .create("outgoingMailServer");
      BeanProperty<JTextField, String> jTextFieldBeanProperty_1 = BeanProperty.create("text");
      AutoBinding<EmailSettings, String, JTextField, String> autoBinding_1 = Bindings.createAutoBinding(
            AutoBinding.UpdateStrategy.READ_WRITE, emailSettings, emailSettingsBeanProperty_1, serverField,
            jTextFieldBeanProperty_1);
      autoBinding_1.bind();
      BeanProperty<EmailSettings, Boolean> emailSettingsBeanProperty_2 = BeanProperty.create("starttls");
      // One "selected" BeanProperty serves all three check boxes. A BeanProperty holds only the
      // property path, not a particular source object, so the same instance can be passed for
      // each.
      BeanProperty<JCheckBox, Boolean> jCheckBoxBeanProperty = BeanProperty.create("selected");
      AutoBinding<EmailSettings, Boolean, JCheckBox, Boolean> autoBinding_2 = Bindings.createAutoBinding(
            AutoBinding.UpdateStrategy.READ_WRITE, emailSettings, emailSettingsBeanProperty_2, starttlsCheck,
            jCheckBoxBeanProperty);
      autoBinding_2.bind();
      BeanProperty<EmailSettings, Boolean> emailSettingsBeanProperty_3 = BeanProperty.create("ssl");
      AutoBinding<EmailSettings, Boolean, JCheckBox, Boolean> autoBinding_4 = Bindings.createAutoBinding(
            AutoBinding.UpdateStrategy.READ_WRITE, emailSettings, emailSettingsBeanProperty_3, sslCheck,
            jCheckBoxBeanProperty);
      autoBinding_4.bind();
      BeanProperty<EmailSettings, Boolean> emailSettingsBeanProperty_4 = BeanProperty
            .create("smtpAuthRequired");
      AutoBinding<EmailSettings, Boolean, JCheckBox, Boolean> autoBinding_5 = Bindings.createAutoBinding(
            AutoBinding.UpdateStrategy.READ_WRITE, emailSettings, emailSettingsBeanProperty_4, authCheck,
            jCheckBoxBeanProperty);
      autoBinding_5.bind();
      // The port is a String on both sides, so no numeric check or conversion happens here.
      // Whatever text is typed reaches outgoingMailPort.
      BeanProperty<EmailSettings, String> emailSettingsBeanProperty_5 = BeanProperty
            .create("outgoingMailPort");
      BeanProperty<JTextField, String> jTextFieldBeanProperty_2 = BeanProperty.create("text");
      AutoBinding<EmailSettings, String, JTextField, String> autoBinding_6 = Bindings.createAutoBinding(
            AutoBinding.UpdateStrategy.READ_WRITE, emailSettings, emailSettingsBeanProperty_5, portField,
            jTextFieldBeanProperty_2);
      autoBinding_6.bind();
      BeanProperty<EmailSettings, String> emailSettingsBeanProperty_6 = BeanProperty.create("userName");
      BeanProperty<JTextField, String> jTextFieldBeanProperty_3 = BeanProperty
            .create("text_ON_ACTION_OR_FOCUS_LOST");
      AutoBinding<EmailSettings, String, JTextField, String> autoBinding_7 = Bindings.createAutoBinding(
            AutoBinding.UpdateStrategy.READ_WRITE, emailSettings, emailSettingsBeanProperty_6, userNameField,
            jTextFieldBeanProperty_3);
      autoBinding_7.bind();
      // EmailSettings.getPassword returns a String, the same type as the field side, so this
      // binding needs no converter.
      BeanProperty<EmailSettings, String> emailSettingsBeanProperty_7 = BeanProperty.create("password");
      BeanProperty<JPasswordField, String> jPasswordFieldBeanProperty = BeanProperty.create("text");
      AutoBinding<EmailSettings, String, JPasswordField, String> autoBinding_12 = Bindings.createAutoBinding(
            AutoBinding.UpdateStrategy.READ_WRITE, emailSettings, emailSettingsBeanProperty_7, passwordField,
            jPasswordFieldBeanProperty);
      autoBinding_12.bind();
      // bind() has already been called on each binding above. The group is only the handle that
      // setEmailSettings uses to unbind them all.
      BindingGroup bindingGroup = new BindingGroup();
      bindingGroup.addBinding(autoBinding);
      bindingGroup.addBinding(autoBinding_1);
      bindingGroup.addBinding(autoBinding_2);
      bindingGroup.addBinding(autoBinding_4);
      bindingGroup.addBinding(autoBinding_5);
      bindingGroup.addBinding(autoBinding_6);
      bindingGroup.addBinding(autoBinding_7);
      bindingGroup.addBinding(autoBinding_12);
      return bindingGroup;
   }
}
