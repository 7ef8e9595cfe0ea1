/*
 * Creates a script for a patient through a scripting service, letting the user pick one when
 * several exist. After the inherited validate() passes, createScript loads the services once into
 * scriptServices. It then either calls the only service directly or asks the user to choose one
 * through showScriptingServiceChoice. The list holds the services contributed by plugins on the
 * core plugin's scriptingService extension point, with the built in service appended last, so it
 * is never empty.
 */
package za.co.galdafen.billing.ui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import javax.swing.JOptionPane;

import org.java.plugin.PluginClassLoader;
import org.java.plugin.PluginManager;
import org.java.plugin.registry.Extension;
import org.java.plugin.registry.ExtensionPoint;
import org.java.plugin.registry.PluginRegistry;

import za.co.galdafen.billing.Diagnosis;
import za.co.galdafen.billing.ScriptingService;
import za.co.galdafen.billing.Venue;
import za.co.galdafen.medicalaids.Option;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.Task;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.practice.Doctor;
import za.co.galdafen.ui.GaldaFen;

public class ScriptCreator extends CreatorValidator {

   /**
    * Filled on the first createScript call and reused afterwards by this instance.
    */
   private ScriptingService[] scriptServices;

   public ScriptCreator(Patient patient, Doctor doctor, Date dateOfService, Option option, Venue venue) {
      super(patient, doctor, dateOfService, option, venue);
   }

   public boolean createScript() {

      if (!validate())
         return false;

      if (scriptServices == null) {
         loadScriptingServices();
      }

      // With no plugin services only the built in one is loaded, so it runs without a prompt; a
      // failure is shown and the method still returns true.
      if (scriptServices.length == 1) {
         try {
            scriptServices[0].createScript(patient, null);
         } catch (Exception ex) {
            GaldaFen.showException(ex);
         }
      } else {
         showScriptingServiceChoice();
      }

      return true;
   }

   /**
    * Lets the user pick one of the loaded scripting services and creates the
    * script with it.
    */
   private void showScriptingServiceChoice() {
      assert (scriptServices != null);

      String[] names = new String[scriptServices.length];

      for (int i = 0; i < names.length; i++) {
         names[i] = scriptServices[i].getName();
      }

      // The returned index lines up with names and scriptServices, and names[0] is the preselected
      // choice.
      int selectedValue = JOptionPane.showOptionDialog(Application.getInstance().getApplicationFrame(),
            "Please select a Scripting Service", "Script Only", JOptionPane.DEFAULT_OPTION,
            JOptionPane.QUESTION_MESSAGE, null, names, names[0]);

      // showOptionDialog returns -1 when the dialog is closed without a choice, the same value as
      // DEFAULT_OPTION, so closing it creates nothing.
      if (selectedValue != JOptionPane.DEFAULT_OPTION) {
         try {
            scriptServices[selectedValue].createScript(patient, null);
         } catch (Exception ex) {
            GaldaFen.showException(ex);
         }
      }
   }

   /**
    * Loads the scripting services of the installed plugins, followed by the
    * built in one.
    */
   private void loadScriptingServices() {

      ArrayList<ScriptingService> l = new ArrayList<ScriptingService>();
      ScriptingService scriptingService;

      /* Add in the GaldaFen Scripting service */
      scriptingService = new ScriptingService() {

         public String getShortDescription() {
            return "Built in Scripting support";
         }

         public String getName() {
            return "GaldaFen Scripting";
         }

         // Ignores the diagnoses and moves the main frame to a ScriptOnlyStep whose parent is the
         // step that is current at call time.
         public void createScript(Patient patient, Diagnosis[] diagnoses) throws Exception {

            UIStep parentStep = Application.getInstance().getCurrentStep();
            Task task = parentStep.getCurrentTask();

            GaldaFen.getMainFrame().setUiStep(new ScriptOnlyStep("Script Only", task, parentStep, patient));
         }
      };

      PluginManager pluginManager = GaldaFen.getInstance().getPluginManager();

      // Now load installed plugins
      PluginRegistry registry = pluginManager.getRegistry();

      ExtensionPoint extensionPoint = registry.getExtensionPoint("za.co.galdafen.plugin.core", "scriptingService");
      Collection<Extension> c = extensionPoint.getConnectedExtensions();

      // Each extension names its class in a class parameter, loaded through the declaring plugin's
      // class loader and built with its no-argument constructor; one without the parameter, or
      // whose class fails to load or cast, is skipped after any error is shown.
      for (Extension extension : c) {
         Extension.Parameter param = extension.getParameter("class");
         ScriptingService service = null;

         if (param != null) {
            PluginClassLoader pcl = pluginManager.getPluginClassLoader(extension
                  .getDeclaringPluginDescriptor());
            try {
               service = (ScriptingService) pcl.loadClass(param.valueAsString()).newInstance();
            } catch (Exception ex) {
               GaldaFen.showException(ex);
            }
         }

         if (service != null)
            l.add(service);
      }

      // Appended after the plugins, so it is listed last in the choice dialog.
      l.add(scriptingService);
      scriptServices = l.toArray(new ScriptingService[l.size()]);
   }

}
