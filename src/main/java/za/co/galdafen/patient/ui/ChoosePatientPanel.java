/*
 * Lets the user pick a patient by surname and initials, account number, filing reference or a
 * search dialog, then shows that patient's details, account, medical aid, recent bills and any
 * views contributed by plugins. Every route ends in setPatient, which pushes the patient into each
 * sub-panel and plugin view, stores it as the "patient" attribute of the current application node,
 * and notifies PatientListeners when it really changed. The inner panels are non-static, so they
 * read and change the outer patient field directly. Input is routed between fields: a number typed
 * into the surname field moves to the account field, and a non-digit typed into the account field
 * moves to the surname field.
 */
package za.co.galdafen.patient.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.DefaultFocusTraversalPolicy;
import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.beans.Beans;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;

import org.java.plugin.PluginClassLoader;
import org.java.plugin.PluginManager;
import org.java.plugin.registry.Extension;
import org.java.plugin.registry.Extension.Parameter;
import org.java.plugin.registry.ExtensionPoint;
import org.java.plugin.registry.PluginDescriptor;

import za.co.galdafen.account.Account;
import za.co.galdafen.account.ui.AccountInfoPanel;
import za.co.galdafen.account.ui.AccountSearchDialog;
import za.co.galdafen.account.ui.ChooseAccountMemberDialog;
import za.co.galdafen.account.ui.ViewBillsPanel;
import za.co.galdafen.billing.Bill;
import za.co.galdafen.billing.ui.BillHistoryStep;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.SimpleTask;
import za.co.galdafen.oaf.components.ValueLabel;
import za.co.galdafen.oaf.components.text.NumberDocument;
import za.co.galdafen.oaf.components.text.UppercaseDocument;
import za.co.galdafen.oaf.layout.VerticalLayout;
import za.co.galdafen.oaf.lookup.LookupAdaptor;
import za.co.galdafen.oaf.lookup.LookupController;
import za.co.galdafen.oaf.lookup.LookupDocument;
import za.co.galdafen.patient.ContactDetails;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.ui.AddressPanel;
import za.co.galdafen.ui.FieldLabel;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.ObjectSelectionEvent;
import za.co.galdafen.ui.ObjectSelectionListener;
import za.co.galdafen.ui.Strings;
import za.co.galdafen.ui.TitledPanel;
import za.co.galdafen.utils.Utils;

public final class ChoosePatientPanel extends JPanel
{
   /**
    * Currently chosen patient, or null when none; it is written only through setPatient.
    */
   private Patient patient;
   
   private PatientInfoPanel patientPanel;
   /**
    * Built after patientPanel because its account field's document keeps a reference to
    * patientPanel, which would still be null if the order were swapped.
    */
   private AccountPanel accountPanel;
   private MedAidInfoPanel medAidPanel;
   private ViewBillsPanel viewBillsPanel;
   
   /**
    * Plugin-supplied views; stays null at design time, which is why setPatient checks for null
    * before iterating.
    */
   private ArrayList<ChoosePatientView> views;
   
   public ChoosePatientPanel()
   {
      setLayout(new VerticalLayout(2));
      
      patientPanel = new PatientInfoPanel();
      add(patientPanel);
      
      // patient is still null at construction, so the account, medical aid and bills panels start
      // empty until setPatient or activate fills them.
      accountPanel = new AccountPanel(patient == null ? null : patient.getAccount());
      add(accountPanel);
      
      medAidPanel = new MedAidInfoPanel(patient);
      add(medAidPanel);
      
      viewBillsPanel = new ViewBillsPanel(patient == null ? null : patient.getAccount(), 1);
      // Limits the embedded bill list to three entries.
      viewBillsPanel.setLimitSize(3);
      viewBillsPanel.addObjectSelectionListener(new ObjectSelectionListener()
      {
         public void objectSelected(ObjectSelectionEvent e)
         {
            // Only Bill selections open the bill history; any other selection is ignored.
            if (e.getSelection() instanceof Bill)
               billChosen((Bill) e.getSelection());
         }
      });
      add(viewBillsPanel);
      
      PluginManager pm = GaldaFen.getInstance().getPluginManager();

      // Plugin lookup is skipped inside a GUI builder, where no plugin registry is running.
      if (!Beans.isDesignTime())
      {
         ExtensionPoint ep = pm.getRegistry().getExtensionPoint("za.co.galdafen.plugin.core", "patientView");
         Iterator exts = ep.getConnectedExtensions().iterator();
         views = new ArrayList<ChoosePatientView>();
         
         while (exts.hasNext())
         {
            Extension extension = (Extension) exts.next();
            
            // Extensions without a "class" parameter are skipped without any error.
            Parameter param = extension.getParameter("class");
            ChoosePatientView chooseView = null;
            if (param != null)
            {
               PluginDescriptor plugin = extension.getDeclaringPluginDescriptor();
               // The class must be loaded through the declaring plugin's own class loader, because
               // the application class loader cannot see plugin classes.
               PluginClassLoader classLoader = pm.getPluginClassLoader(plugin);
               try
               {
                  Class libraryClass = classLoader.loadClass(param.valueAsString());
                  // Needs a public no-argument constructor; a missing class, failed construction
                  // or a class that is not a ChoosePatientView all land in the catch, are
                  // reported, and leave chooseView null so that extension is skipped.
                  chooseView = (ChoosePatientView) libraryClass.newInstance();
               }
               catch (Exception ex)
               {
                  GaldaFen.showException(ex);
               }
            }
            if (chooseView != null)
            {
               views.add(chooseView);
               
               TitledPanel panel = new TitledPanel(chooseView.getTitle());
               add(panel);
               
               // A one-row, any-column grid lets the single view component fill the titled panel.
               panel.setLayout(new GridLayout(1, 0));
               panel.add(chooseView.getUI());
            }
         }
      }
   }

   public Patient getPatient()
   {
      return patient;
   }
   
   /**
    * Switches the main frame to a bill history step for the selected bill, passing the current
    * step along; any failure is reported as fatal.
    */
   private void billChosen(Bill bill)
   {
      try
      {
         GaldaFen.getMainFrame().setUiStep(BillHistoryStep.createBillHistoryStep(bill, new SimpleTask("Bill History"), 
                                         Application.getInstance().getCurrentStep()));
      }
      catch (Exception ex)
      {
         GaldaFen.showFatalException("Failed to load Bill History", ex);
      }
   }
   
   /**
    * Same reference returns at once, so repeated calls from several input routes do no repeated
    * work. patientChanged is false only when the old patient is non-null and equals the new one:
    * replacing patient A with an equal but different instance of A refreshes the panels but fires
    * no event, while null to A, A to null or A to B all fire.
    */
   public void setPatient(Patient patient)
   {
      if (this.patient == patient) return;
      
      boolean patientChanged = !(this.patient != null && this.patient.equals(patient));
      this.patient = patient;
      
      // The info panel reads the outer patient field, so the assignment above must happen before
      // this refresh.
      patientPanel.refresh();
      accountPanel.setAccount(patient == null ? null : patient.getAccount());
      medAidPanel.setPatient(patient);
      viewBillsPanel.setPatient(patient);
      // Reloads the bill list for the new patient right after it is set.
      viewBillsPanel.activate(null);
      if (views != null)
      {
         Iterator i = views.iterator();
         while (i.hasNext())
            ((ChoosePatientView) i.next()).setPatient(patient);
      }
      
      if (patientChanged)
      {
         // Publishes the choice on the current node so later steps can read it; passing null also
         // overwrites any previous patient there.
         Application.getInstance().getCurrentNode().putAttribute("patient", patient);
         firePatientChosenEvent();
      }
   }

   public void addPatientListener(PatientListener listener)
   {
      // listenerList is the EventListenerList inherited from JComponent.
      listenerList.add(PatientListener.class, listener);
   }

   public void removePatientListener(PatientListener listener)
   {
      listenerList.remove(PatientListener.class, listener);
   }

   /**
    * The listener list stores class and listener in alternating slots, so the loop steps by two
    * from the last pair down to the first and notifies listeners in reverse order of registration.
    * For three registered listeners the array has six slots, and i visits 4, 2 and 0.
    */
   private void firePatientChosenEvent()
   {
      Object[] listeners = listenerList.getListenerList();
      PatientChoiceEvent ev = new PatientChoiceEvent(patient);
      for (int i = listeners.length - 2; i >= 0; i -= 2)
      {
         if (listeners[i] == PatientListener.class)
            ((PatientListener) listeners[i + 1]).patientChosen(ev);
      }
   }
   
   /**
    * Called when the panel is shown again; re-applies the current patient's account and node
    * attribute, refreshes the views, then moves focus to surname.
    */
   public void activate()
   {
      if (patient != null)
      {
         accountPanel.setAccount(patient.getAccount());
         Application.getInstance().getCurrentNode().putAttribute("patient", patient);
      }
      
      patientPanel.refresh();
      medAidPanel.refresh();
      // Focus is requested on a later pass of the event queue so it runs after the current event
      // is done and the panel is showing.
      EventQueue.invokeLater(new Runnable()
      {
         public void run()
         {
            patientPanel.surnameText.requestFocusInWindow();
         }
      });
   }

   private class PatientInfoPanel extends TitledPanel
   {
      private JTextField surnameText;
      private JTextField initialsText;
 
      private ValueLabel namesField, titleField;
      private ValueLabel idField;
      private ValueLabel dobField;
      private ValueLabel langField, genderField;
      private AddressPanel addressField;
      private ValueLabel homeTelField, workTelField, cellField, faxField;
      
      private ChoosePatientLookup patientLookup;
      
      /**
       * Focus order starts at surname; leaving a blank surname skips the initials field and goes
       * straight to whatever follows it.
       */
      private class FocusPolicy extends DefaultFocusTraversalPolicy
      {
         public FocusPolicy()
         {
         }
         
         public Component getFirstComponent(Container c)
         {
            return surnameText;
         }
         
         public Component getComponentAfter(Container c, Component comp)
         {
            if (comp == surnameText)
            {
               // Recursing with initialsText as the current component returns the component after
               // initials, not initials itself.
               if (surnameText.getText().trim().length() == 0)
                  return getComponentAfter(c, initialsText);
               return initialsText;
            }
            else return super.getComponentAfter(c, comp);
         }
      }
      
      public PatientInfoPanel()
      {
         super(Strings.getString("Patient"));
         // Makes this panel supply its own focus traversal policy, so the custom order above
         // applies within it.
         setFocusTraversalPolicyProvider(true);
         setFocusTraversalPolicy(new FocusPolicy());
         setLayout(new GridLayout(1, 1));
         
         JPanel ccPanel = new JPanel();
         add(ccPanel);
         ccPanel.setLayout(new GridBagLayout());
         ccPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 3, 3));
         
         // Six-column grid: row 0 holds labels, row 1 holds surname (columns 0-1), initials (2),
         // full names (3-5) and title (6); later rows hold ID, birth date, language, gender, a
         // four-row address block and the telephone numbers.
         GridBagConstraints gbc = new GridBagConstraints();
         // This left inset of 3 is the same 3 added to px below when the lookup popup is placed.
         gbc.insets.left = 3;
         gbc.anchor = GridBagConstraints.SOUTHWEST;
         gbc.fill = GridBagConstraints.BOTH;
         gbc.gridy = 0;
         gbc.gridwidth = 2;
         ccPanel.add(new FieldLabel(Strings.getString("Surname")), gbc);

         gbc.gridwidth = 1;
         ccPanel.add(new FieldLabel(Strings.getString("Initials")), gbc);
         
         gbc.gridwidth = 3;
         ccPanel.add(new FieldLabel(Strings.getString("FullNames")), gbc);
         
         gbc.gridwidth = 1;
         ccPanel.add(new FieldLabel(Strings.getString("Title")), gbc);
         
         surnameText = new JTextField(25);
         surnameText.setDocument(new UppercaseDocument(30));
         surnameText.putClientProperty("infotext", "surnameInfoText");
         gbc.gridy = 1;
         gbc.gridwidth = 2;
         ccPanel.add(surnameText, gbc);
         // The lookup attaches itself to surnameText in its constructor, so the instance need not
         // be kept; the popup is placed at offset 0,0 with size 240 by 100.
         new ExtSurnameLookup(surnameText, 0, 0, 240, 100);
         // The verifier always returns true, so focus is never held in the surname field; it is
         // used only to sync the lookup and to clear a patient whose surname no longer matches.
         surnameText.setInputVerifier(new InputVerifier()
         {
            public boolean verify(JComponent input)
            {
               return validateSurname();
            }
         });
         
         // F3 or Ctrl+F in the surname field opens the account search dialog.
         Action searchAction = new AbstractAction()
         {
            public void actionPerformed(ActionEvent e)
            {
               AccountSearchDialog dlg = new AccountSearchDialog();
               dlg.setVisible(true);
               
               if (dlg.getAccount() != null)
               {
                  // Setting the account and validating it may already choose a member and call
                  // setPatient; the later setPatient with the same patient then returns at once.
                  accountPanel.setAccount(dlg.getAccount());
                  accountPanel.validateAccNo();
               }
               if (dlg.getPatient() != null)
                  setPatient(dlg.getPatient());
            }
         };
         surnameText.getActionMap().put("search", searchAction);
         InputMap im = surnameText.getInputMap();
         im.put(KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0), "search");
         im.put(KeyStroke.getKeyStroke(KeyEvent.VK_F, KeyEvent.CTRL_DOWN_MASK), "search");
         
         initialsText = new JTextField(6);
         initialsText.setDocument(new UppercaseDocument(6));
         gbc.gridwidth = 1;
         // Align the lookup popup with the left edge of the surname field
         int px = surnameText.getPreferredSize().width + 3;
         // The popup hangs off the initials field but is shifted left by px, at a y offset of 1
         // and a size of 610 by 185. Its selection is read back in validateInitials.
         patientLookup = ChoosePatientLookup.attachChoosePatientLookup(initialsText, -px, 1, 610, 185);
         initialsText.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               initialsTextActionPerformed(e);
            }
         });
         ccPanel.add(initialsText, gbc);
         
         namesField = new ValueLabel();
         namesField.setColumns(28);
         gbc.gridwidth = 3;
         gbc.weightx = 1;
         ccPanel.add(namesField, gbc);
         
         titleField = new ValueLabel();
         titleField.setColumns(5);
         gbc.gridwidth = 1;
         gbc.weightx = 0;
         ccPanel.add(titleField, gbc);
         
         gbc.gridwidth = 1;
         gbc.gridy = 2;
         ccPanel.add(new FieldLabel(Strings.getString("IDNumber")), gbc);
         
         ccPanel.add(new FieldLabel(Strings.getString("DateOfBirth")), gbc);
         
         gbc.gridwidth = 2;
         ccPanel.add(new FieldLabel(Strings.getString("Address")), gbc);
         
         gbc.gridwidth = 2;
         ccPanel.add(new FieldLabel(Strings.getString("ContactDetails")), gbc);
         
         idField = new ValueLabel();
         idField.setColumns(13);
         gbc.gridwidth = 1;
         gbc.gridy = 3;
         ccPanel.add(idField, gbc);

         dobField = new ValueLabel();
         ccPanel.add(dobField, gbc);
         
         addressField = new AddressPanel();
         gbc.gridwidth = 2;
         // The address block spans columns 2-3 and rows 3-6, so the telephone labels and values to
         // its right begin at column 4.
         gbc.gridheight = 4;
         gbc.weightx = 0.5;
         ccPanel.add(addressField, gbc);
         
         gbc.gridwidth = 1;
         gbc.gridheight = 1;
         gbc.weightx = 0;
         ccPanel.add(new JLabel(Strings.getString("ChoosePatientPanel.__Home_Tel"), JLabel.RIGHT), gbc);
         homeTelField = new ValueLabel();
         homeTelField.setColumns(17);
         gbc.gridwidth = 2;
         ccPanel.add(homeTelField, gbc);
         
         gbc.gridy = 4;
         // From row 4 on, explicit gridx values are used because the address block occupies
         // columns 2-3 in these rows, so relative placement cannot be relied on.
         gbc.gridx = 0;
         gbc.gridwidth = 1;
         ccPanel.add(new FieldLabel(Strings.getString("Language")), gbc);
         
         gbc.gridx = 1;
         ccPanel.add(new FieldLabel(Strings.getString("Gender")), gbc);
         
         gbc.insets.top = 2;
         gbc.gridx = 4;
         ccPanel.add(new JLabel(Strings.getString("WorkTel"), JLabel.RIGHT), gbc);
         workTelField = new ValueLabel();
         workTelField.setColumns(17);
         gbc.gridx = 5;
         gbc.gridwidth = 2;
         ccPanel.add(workTelField, gbc);
         // The extra top inset applies only to the work telephone row and is reset before the next
         // components are added.
         gbc.insets.top = 0;
         
         langField = new ValueLabel();
         langField.setColumns(12);
         gbc.gridy = 5;
         gbc.gridx = 0;
         gbc.gridwidth = 1;
         ccPanel.add(langField, gbc);
         
         genderField = new ValueLabel();
         genderField.setHorizontalAlignment(JLabel.CENTER);
         genderField.setColumns(3);
         gbc.gridx = 1;
         // VERTICAL fill keeps the narrow, centred gender value from stretching across its cell.
         gbc.fill = GridBagConstraints.VERTICAL;
         ccPanel.add(genderField, gbc);
         
         gbc.insets.top = 2;
         gbc.gridx = 4;
         gbc.fill = GridBagConstraints.BOTH;
         ccPanel.add(new JLabel(Strings.getString("Cell"), JLabel.RIGHT), gbc);
         cellField = new ValueLabel();
         cellField.setColumns(15);
         gbc.gridx = 5;
         gbc.gridwidth = 2;
         ccPanel.add(cellField, gbc);
         
         gbc.gridy = 6;
         gbc.gridx = 4;
         gbc.gridwidth = 1;
         ccPanel.add(new JLabel(Strings.getString("Fax"), JLabel.RIGHT), gbc);
         faxField = new ValueLabel();
         faxField.setColumns(15);
         gbc.gridx = 5;
         gbc.gridwidth = 2;
         ccPanel.add(faxField, gbc);
      }
      
      /**
       * With no patient, only the value labels are cleared and the method returns; the surname and
       * initials fields keep whatever the user typed so the search can go on.
       */
      final void refresh()
      {
         if (patient == null)
         {
            namesField.setText("");
            titleField.setText("");
            idField.setText("");
            dobField.setText("");
            titleField.setText("");
            langField.setText("");
            genderField.setText("");
            homeTelField.setText("");
            workTelField.setText("");
            faxField.setText("");
            cellField.setText("");
            return;
         }
         
         // Reloads the initials lookup before the fields are filled from the patient.
         patientLookup.reload();
         
         surnameText.setText(patient.getSurname() == null ? "" : patient.getSurname());
         initialsText.setText(patient.getInitials() == null ? "" : patient.getInitials());
         namesField.setText(patient.getFullNames() == null ? "" : patient.getFullNames());
         titleField.setText(patient.getTitle() == null ? "" : patient.getTitle());
         idField.setText(patient.getIdNumber() == null ? "" : patient.getIdNumber());
         dobField.setText(Utils.dateToString(patient.getDateOfBirth()));
         langField.setText(patient.getLanguage() == null ? "" : patient.getLanguage());
         // String concatenation turns the gender value into text whatever its type.
         genderField.setText("" + patient.getGender());
         ContactDetails contacts = patient.getContactDetails();
         if (contacts != null)
         {
            addressField.setAddress(contacts.getResidentialAddress());
            homeTelField.setText(contacts.getHomeTel());
            workTelField.setText(contacts.getWorkTel());
            faxField.setText(contacts.getFaxNumber());
            cellField.setText(contacts.getCellNumber());
         }
         else
         {
            addressField.setAddress(null);
            homeTelField.setText("");
            workTelField.setText("");
            faxField.setText("");
            cellField.setText("");
         }
      }
      
      /**
       * Pushes the trimmed surname into the initials lookup, then drops the current patient if the
       * text no longer matches their surname. For example, patient SMITH with field text SMYTH
       * calls setPatient(null), while " SMITH " keeps the patient. A patient with no surname is
       * never cleared here.
       */
      private boolean validateSurname()
      {
         String str = surnameText.getText().trim();
        
         patientLookup.setSurname(str);
         
         if (patient != null && patient.getSurname() != null)
         {
            if (!str.equals(patient.getSurname().trim()))
            {
               setPatient(null);
            }
         }

         return true;
      }
      
      /**
       * Pressing Enter in initials picks the patient and, when one is set, hands control to the
       * navigation bar.
       */
      protected void initialsTextActionPerformed(ActionEvent e)
      {
         if (!validateInitials())
            return;
         
         if (patient != null)
         {
            GaldaFen.getMainFrame().getNavBar().activate();
         }
      }
      
      /**
       * Blank initials are accepted only when the surname is also blank. Otherwise the patient
       * selected in the lookup is used, falling back to the current patient when their trimmed
       * initials equal the field. If neither applies, setPatient(null) clears the choice, and the
       * method still returns true.
       */
      private boolean validateInitials()
      {
         String str = initialsText.getText().trim();
         
         if (str.length() == 0)
         {
            if (surnameText.getText().length() == 0)
               return true;
            
            GaldaFen.showValidationError(Strings.getString("InitialsRequired"));
            initialsText.requestFocus();
            return false;
         }
         
         Patient p = patientLookup.getSelectedPatient();
         
         if (p == null)
         {
            if (patient != null &&
                  patient.getInitials() != null &&
                  patient.getInitials().trim().equals(str))
               p = patient;
         }
         
         setPatient(p);
         
         return true;
      }
   }
   
   /**
    * Carries the patient passed to PatientListeners; the patient may be null when the choice was
    * cleared.
    */
   public static class PatientChoiceEvent
   {
      private Patient patient;
      
      public PatientChoiceEvent(Patient patient)
      {
         this.patient = patient;
      }
      
      public Patient getPatient()
      {
         return patient;
      }
   }
   
   /**
    * Surname lookup that diverts numeric input to the account field.
    */
   private class ExtSurnameLookup extends SurnameLookup
   {
      protected ExtSurnameLookup(JTextComponent field, int px, int py, int pw, int ph)
      {
         super(field, px, py, pw, ph);
      }
      
      /**
       * Text that starts with a digit and parses as a whole long is treated as an account number.
       * For example, "12345" is moved to the account field, while "12A" or a number too big for a
       * long throws NumberFormatException and falls through to the normal surname search.
       */
      public void find(String str)
      {
         if (str != null && str.trim().length() > 0)
         {
            str = str.trim();
            
            if (Character.isDigit(str.charAt(0)))
            {
               try
               {
                  Long.parseLong(str);
                  accountPanel.getAccText().requestFocus();
                  accountPanel.getAccText().setText(str);
     
                  // Runs after the current event so the surname field is emptied and the caret is
                  // placed at the end of the account text only once the move has settled.
                  EventQueue.invokeLater(new Runnable()
                  {
                     public void run()
                     {
                        int pos = accountPanel.getAccText().getText().length();
                        patientPanel.surnameText.setText("");
                        accountPanel.getAccText().select(pos,pos);
                     }
                  });

                  return;
               }
               catch (NumberFormatException ex)
               {
                  // Do nothing, use default get patients
               }
            }
         }
         
         super.find(str);
      }
      
      /**
       * Swaps in a lookup document that catches numeric text before it reaches the surname field.
       */
      protected LookupController createController(JTextComponent f)
      {
         return new LookupController(f, adaptor, false)
         {
            protected LookupDocument createLookupDocument(JTextComponent f, LookupAdaptor adaptor,
                  boolean allowRegExps)
            {
               return new LookupDocument(f.getDocument(), adaptor, allowRegExps)
               {
                  public void insertString(int offs, String str, AttributeSet a) throws BadLocationException
                  {
                     // The check applies to each inserted chunk, such as one typed key or a whole
                     // paste. A chunk that is entirely a long goes to the account field instead
                     // and is not inserted here, and requestFocus(false) asks for a permanent
                     // focus change.
                     if (str.length() > 0 && Character.isDigit(str.charAt(0)))
                     {
                        try
                        {
                           Long.parseLong(str);
                           accountPanel.getAccText().requestFocus(false);
                           accountPanel.getAccText().setText(str);
                           
                           return;
                        }
                        catch (NumberFormatException ex)
                        {
                           // Do nothing
                        }
                     }
                        
                     super.insertString(offs, str, a);
                  }
               };
            }
         };
      }
   }
   
   /**
    * Account panel whose account number and filing reference fields can each select a patient.
    */
   private class AccountPanel extends AccountInfoPanel
   {
      public AccountPanel(Account acc)
      {
         super(acc);
         
         // Takes the accText and fileRefText fields from AccountInfoPanel and makes them work as
         // inputs for choosing a patient.
         setHighlight(0);
         
         accText.putClientProperty("selectOnFocus", Boolean.FALSE);
         // Limits the account field to 13 characters and routes non-digit input to the surname
         // field.
         accText.setDocument(new AccNumberDocument(patientPanel, this, 13));
         accText.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               validateAccNo();
            }
         });
         
         fileRefText.setEditable(true);
         fileRefText.setFocusable(true);
         // When the practice prefers it, the filing reference field takes focus first; this is
         // skipped at design time, where no Practice exists.
         if (!Beans.isDesignTime() && Practice.getInstance().defaultFocusToFilingRef())
         {
            fileRefText.setEnabled(true);
            fileRefText.requestFocus();
         }
         fileRefText.setDocument(new UppercaseDocument(15));
         fileRefText.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               validateFileRef();
            }
         });
      }
      
      public JTextField getAccText()
      {
         return accText;
      }
      
      public JTextField getFileRefText()
      {
         return fileRefText;
      }
      
      /**
       * An empty field is refilled with the current patient's account number and accepted.
       * Otherwise the account is looked up: a missing account is an error, a single-member account
       * selects that member directly, and a multi-member account asks the user with the current
       * patient preselected. The navigation bar is activated later so the dialog and setPatient
       * finish first.
       */
      protected boolean validateAccNo()
      {
         String no = accText.getText().trim();
         
         if (no.length() == 0)
         {
            if (patient != null && patient.getAccount() != null)
            {
               no = Long.toString(patient.getAccount().getNumber());

               accText.setText(no);
            }
            
            return true;
         }
         
         try
         {
            Account acc = Account.getAccount(Long.parseLong(no));

            if (acc == null)
            {
               GaldaFen.showValidationError("Account does not exist.");
               return false;
            }
            else
            {
               Patient p = null;
                  
               if (acc.getMemberCount() == 1)
                  p = acc.getMembers()[0];
               else
               {
                  ChooseAccountMemberDialog dlg = new ChooseAccountMemberDialog(acc);
                  dlg.setSelectedPatient(patient);
                  dlg.setVisible(true);

                  p = dlg.getSelectedPatient();
               }
               
               if (p != null)
               {
                  setPatient(p);
                  SwingUtilities.invokeLater(new Runnable()
                  {
                     public void run()
                     {
                        GaldaFen.getMainFrame().getNavBar().activate();
                     }
                  });
               }
            }
            
            return true;
         }
         catch (CacheException ex)
         {
            // Cache failures are reported and the input is rejected.
            Application.showException(ex);
            return false;
         }
      }
      
      /**
       * Like validateAccNo but keyed by filing reference: an empty value is accepted with no
       * change, and the member dialog is shown even when the account has only one member.
       */
      protected boolean validateFileRef()
      {
         String ref = fileRefText.getText().trim();

         if (ref.length() == 0)
            return true;
         
         Account acc = Account.getAccountFromFileRef(ref);
         
         if (acc == null)
         {
            GaldaFen.showValidationError("Account does not exist.");
            return false;
         }
         
         ChooseAccountMemberDialog dlg = new ChooseAccountMemberDialog(acc);
         dlg.setSelectedPatient(patient);
         dlg.setVisible(true);
         
         if (dlg.getSelectedPatient() != null)
         {
            setPatient(dlg.getSelectedPatient());
            SwingUtilities.invokeLater(new Runnable()
            {
               public void run()
               {
                  GaldaFen.getMainFrame().getNavBar().activate();
               }
            });
         }
        
         return true;
      }
   }
   
   /**
    * Static class, so it receives both panels explicitly instead of reaching the outer instance.
    */
   private static class AccNumberDocument extends NumberDocument
   {
      private PatientInfoPanel patientPanel;
      private AccountPanel accountPanel;
      
      public AccNumberDocument(PatientInfoPanel patientPanel, AccountPanel accountPanel, int maxLen)
      {
         super(maxLen);
         
         this.patientPanel = patientPanel;
         this.accountPanel = accountPanel;
      }
      
      public void insertString(int offs, String str, AttributeSet a) throws BadLocationException
      {
         // Non-numeric input is redirected to the surname field
         String txt = getText(getStartPosition().getOffset(),getLength()) + str;
         // Only the first character of the combined text is checked. For example, typing "S" into
         // an empty field gives "S", so the text moves to the surname field, while typing "5"
         // after "12" gives "125" and is inserted normally.
         if (txt.length() > 0 && !Character.isDigit(txt.charAt(0)))
         {
            patientPanel.surnameText.requestFocus();
            patientPanel.surnameText.setText(txt);
    
            // The account field is cleared only after this insert has returned; the caret then
            // goes to the end of the surname text.
            EventQueue.invokeLater(new Runnable()
            {
               public void run()
               {
                  int pos = patientPanel.surnameText.getText().length();
                  accountPanel.getAccText().setText("");
                  patientPanel.surnameText.select(pos,pos);
               }
            });
         }
         else
            super.insertString(offs, str, a);
      }
   }

   /**
    * Redraws the patient, account and medical aid views without changing the chosen patient.
    */
   public void refresh()
   {
      patientPanel.refresh();
      accountPanel.refresh(false);
      medAidPanel.refresh();
   }
}
