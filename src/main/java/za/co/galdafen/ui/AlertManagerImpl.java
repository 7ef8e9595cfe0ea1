/*
 * Keeps one process-wide registry of alert types, built from plugin extensions and practice and
 * user settings, plus a map of live alerts keyed by id. Adding, removing or clearing alerts
 * updates the map, redraws the work area through showAlerts and tells registered listeners with an
 * AlertEvent. showAlerts sorts visible alerts into popup and dialog groups on the calling thread,
 * then shows them and marks them seen on the Swing event thread. Display settings are read during
 * construction and written back per practice and user by saveSettings.
 */
package za.co.galdafen.ui;

import java.awt.EventQueue;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Logger;

import javax.swing.JComponent;

import org.java.plugin.registry.Extension;
import org.java.plugin.registry.Extension.Parameter;
import org.java.plugin.registry.ExtensionPoint;

import za.co.galdafen.administration.AlertPracticeSettings;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.alerts.Alert;
import za.co.galdafen.oaf.alerts.AlertEvent;
import za.co.galdafen.oaf.alerts.AlertListener;
import za.co.galdafen.oaf.alerts.AlertManager;
import za.co.galdafen.oaf.alerts.AlertType;
import za.co.galdafen.oaf.components.alert.AlerterPane;
import za.co.galdafen.oaf.components.alert.UserAlertConfigDialog;
import za.co.galdafen.oaf.events.ApplicationNavigationEvent;
import za.co.galdafen.oaf.events.ApplicationNavigationListener;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.utils.Settings;
import za.co.galdafen.utils.logging.LogUtils;

/** Manages alerts and the registered alert types */
class AlertManagerImpl implements AlertManager, ApplicationNavigationListener
{
  /** Logger for this class */
  protected static Logger logger = Logger.getLogger(AlertManager.class
      .getName());

  /** The singleton instance */
  private static final AlertManager instance = new AlertManagerImpl();

  /** Reference to the alert practice settings */
  Settings settings;

  /**
   * Returns the singleton instance
   */
  public static synchronized AlertManager getInstance()
  {
    // The instance is created eagerly when the class loads, so the constructor, settings load and
    // extension scan have already run before this returns; the lock does not guard creation.
    return instance;
  }

  /**
   * Constructor
   */
  private AlertManagerImpl()
  {
    // Settings must be assigned before initialize, which loads them and reads them for every alert
    // type.
    settings = AlertPracticeSettings.getInstance();
    // Field initializers such as alertTypeMap run before this constructor body even though they
    // are declared below, so initialize can already add types to them.
    initialize();
  }

  /** Alert objects */
  private HashMap<String, Alert> alertMap = new HashMap<String, Alert>(5);

  /** AlertType objects */
  private HashMap<String, AlertType> alertTypeMap = new HashMap<String, AlertType>(
      5);

  /**
   * Listeners are called in registration order; duplicates are not filtered, so a listener added
   * twice is notified twice.
   */
  private Vector<AlertListener> listeners = new Vector<AlertListener>(1);

  /**
   * getAlertOverides returns this array itself, not a copy; "administrators" is also the default
   * override applied in initialize.
   */
  private String[] alertOverides =
  {
      "nobody", "everyone", "administrators"
  };

  /**
   * Display methods are compared in lower case in showAlerts, while methods loaded from settings
   * are stored in upper case.
   */
  private String[] alertMethods =
  {
      "popup", "dialog", "none"
  };

  /** Initialise this object */
  private void initialize()
  {
    logger.info("Initializing AlertManager");

    // A failed settings load is only logged, and initialization carries on with the settings
    // object as it stands.
    try
    {
      settings.load();
    }
    catch (IOException e)
    {
      LogUtils.logException(e);
    }

    // Registers with the application so uninitialize can remove it later; currentStepChanged does
    // nothing with the events.
    addNavigationLister();

    // Loads the Extension Points
    try
    {
      // Each extension connected to the core plugin's "alertType" point describes one alert type.
      // Any exception in this block ends the scan for the remaining extensions and is only logged.
      ExtensionPoint extensionPoint = GaldaFen.getInstance().getPluginManager()
          .getRegistry().getExtensionPoint("za.co.galdafen.plugin.core",
              "alertType");
      Collection<?> connections = extensionPoint.getConnectedExtensions();
      Iterator<?> it = connections.iterator();

      while (it.hasNext())
      {
        Extension extension = (Extension) it.next();
        Parameter className = extension.getParameter("name");
        Parameter moduleName = extension.getParameter("module");
        Parameter alertDesc = extension.getParameter("description");
        Parameter alertNote = extension.getParameter("note");
        Parameter alertMode = extension.getParameter("mode");

        /**
         * If there is a name, then add the alert type
         */
        if (className != null)
        {
          // If description or module is missing, valueAsString on null throws and the catch below
          // ends the scan, so types after that extension are not registered.
          AlertType alert = new AlertType(className.valueAsString(), alertDesc
              .valueAsString(), moduleName.valueAsString());

          if (alertNote != null)
            alert.setNote(alertNote.valueAsString());
          // The extension's mode is only a default; a practice-level setting keyed
          // "<practiceId>.<name>.AlertMethod" replaces it below.
          if (alertMode != null)
            alert.setDisplayMethod(alertMode.valueAsString());
          String alertMethod = null;
          if (Practice.getInstance() != null)
          {
            alertMethod = settings.getString(Practice.getInstance().getId()
                + "." + className.valueAsString() + ".AlertMethod");

            if (alertMethod != null)
              alert.setDisplayMethod(alertMethod.toUpperCase());
          }

          // With no current practice showAlert is false; otherwise it reads
          // "<practiceId>.<name>.ShowAlerts", defaulting to true.
          boolean showAlert = Practice.getInstance() == null ? false : settings
              .getBoolean(
                  Practice.getInstance().getId() + "."
                      + className.valueAsString() + ".ShowAlerts",
                  Boolean.valueOf(true)).booleanValue();
          alert.setHidden(showAlert);

          /**
           * The applicable Alert Overide here
           */
          alert.setOverride(settings.getString(
              Practice.getInstance() == null ? "administrators" : Practice
                  .getInstance().getId()
                  + "." + className.valueAsString() + ".AlertOveride",
              "administrators"));

          // The fallback for the user-level method is the practice method if set, else the
          // extension mode, else "POPUP"; for example, no practice setting and mode "dialog"
          // passes "dialog", which loadUserSettings stores as "DIALOG".
          loadUserSettings(alert, alertMethod == null ? alertMode == null
              ? "POPUP" : alertMode.valueAsString() : alertMethod, showAlert);
          // Types are keyed by name, so a later extension with the same name replaces an earlier
          // one.
          addAlertType(alert);
        }
      }
    }
    catch (Exception e)
    {
      LogUtils.logException(e);
    }
  }

  /**
   * User-level keys "<practiceId>.<userId>.<name>..." override the practice values, and without a
   * current practice nothing changes. The type ends up hidden exactly when the stored or default
   * ShowAlerts value is false.
   */
  private void loadUserSettings(AlertType alert, String def, boolean showAlerts)
  {
    if (Practice.getInstance() != null)
    {
      Long userid = GaldaFen.getInstance().getUser().getId();
      Long pracid = Practice.getInstance().getId();
      alert.setDisplayMethod(settings.getString(
          pracid + "." + userid + "." + alert.getName() + ".AlertMethod", def)
          .toUpperCase());
      alert.setHidden(settings.getBoolean(
          pracid + "." + userid + "." + alert.getName() + ".ShowAlerts",
          Boolean.valueOf(showAlerts)).equals(false));
    }
  }

  /**
   * Clear all alerts
   */
  @SuppressWarnings("unchecked")
  public void clearAlerts()
  {
    // The alerts are copied before the map is cleared so the removal event can still carry them.
    ArrayList<Alert> alertList = new ArrayList<Alert>(alertMap.values());

    if (alertList.size() > 0)
    {
      Iterator<String> it = alertMap.keySet().iterator();
      String[] idArray = new String[alertMap.size()];
      int count = 0;

      while (it.hasNext())
      {
        idArray[count] = it.next();
        count++;
      }

      // The map is emptied before showAlerts runs, so the display sees zero alerts and takes its
      // empty-map branch.
      alertMap.clear();

      showAlerts(Application.getInstance().getApplicationFrame().getWorkArea());
      // One event carries every cleared alert; with no alerts, nothing is redrawn and no event
      // fires.
      fireAlertRemovedEvent(new AlertEvent(alertList
          .toArray(new Alert[alertList.size()])));
    }
  }

  public void addAlert(Alert alert)
  {
    // An alert with an existing id replaces the old one and still causes a redraw, but
    // alertReceived fires only for a new id.
    Alert previous = alertMap.put(alert.getId(), alert);

    showAlerts(Application.getInstance().getApplicationFrame().getWorkArea());

    if (previous == null)
      fireAlertRecievedEvent(new AlertEvent(alert));
  }

  public void removeAlert(Alert alert)
  {
    // The removal event fires even when the id was not in the map.
    removeAlert0(alert);

    showAlerts(Application.getInstance().getApplicationFrame().getWorkArea());
  }

  private void removeAlert0(Alert alert)
  {
    alertMap.remove(alert.getId());
    fireAlertRemovedEvent(new AlertEvent(alert));
  }

  /** Gets all the alerts */
  public Alert[] getAllAlerts()
  {
    // The order follows HashMap iteration, not insertion order.
    return alertMap.values().toArray(new Alert[alertMap.size()]);
  }

  public Alert getAlert(String key)
  {
    return alertMap.get(key);
  }

  public void showAlerts(final JComponent comp)
  {
    showAlerts(comp, false);
  }

  /**
   * force makes the popup message appear even when no unseen popup alert exists, and it is passed
   * on to AlerterPane.
   */
  public void showAlerts(final JComponent comp, final boolean force)
  {
    final ArrayList<Alert> popupAlerts = new ArrayList<Alert>();
    final ArrayList<Alert> dialogAlerts = new ArrayList<Alert>();
    boolean oShowMessage = force;

    for (Iterator<Alert> it = alertMap.values().iterator(); it.hasNext();)
    {
      Alert alert = it.next();
      // Alerts whose type id is not registered get a null type and are shown as popups.
      AlertType alertType = alertTypeMap.get(alert.getAlertTypeID());
      if (!alert.isHidden())
      {
        // A hidden or session-hidden type suppresses its alerts completely; they are not marked
        // seen either.
        if (alertType != null
            && (alertType.isHidden() || alertType.isSessionHidden()))
          continue;
        else if (alertType != null
            && "dialog".equals(alertType.getDisplayMethod().toLowerCase()))
          dialogAlerts.add(alert);
        else
        {
          // Only an unseen alert of popup type, or of no registered type, triggers the message; if
          // every alert has been seen and force is false, showMessage stays false and the popup
          // pane is skipped unless the map is empty.
          if (!alert.isSeen()
              && (alertType == null || "popup".equals(alertType
                  .getDisplayMethod().toLowerCase())))
          {
            oShowMessage = true;
          }

          popupAlerts.add(alert);
        }
      }
    }

    // Copied into a final variable so the anonymous Runnable can capture it.
    final boolean showMessage = oShowMessage;

    // The panes are shown on the event dispatch thread; the lists are built beforehand, but
    // alertMap.size() is read only when run executes.
    EventQueue.invokeLater(new Runnable()
    {
      public void run()
      {
        // An empty map also reaches showMessage, with an empty array, so clearing or removing the
        // last alert passes the pane an empty list.
        if (showMessage || alertMap.size() == 0)
          AlerterPane.showMessage(
              comp, popupAlerts.toArray(new Alert[popupAlerts.size()]),
              null, force);

        if (dialogAlerts.size() > 0)
        {
          AlerterPane.showDialog(comp, dialogAlerts.toArray(new Alert[dialogAlerts.size()]), "Alerts", -1, force);
        }

        // Alerts are marked seen only after being handed to the panes, so a later showAlerts
        // without force does not raise the message for them again.
        for (Iterator<Alert> it = popupAlerts.iterator(); it.hasNext();)
          it.next().setSeen(true);

        for (Iterator<Alert> it = dialogAlerts.iterator(); it.hasNext();)
          it.next().setSeen(true);
      }
    });
  }

  public void addAlertListener(AlertListener listener)
  {
    synchronized (listener)
    {
      listeners.add(listener);
    }
  }

  public void removeAlertListener(AlertListener listener)
  {
    synchronized (listener)
    {
      listeners.remove(listener);
    }
  }

  /**
   * Listeners run on the calling thread in registration order while the event object is locked.
   */
  private void fireAlertRecievedEvent(AlertEvent evt)
  {
    synchronized (evt)
    {
      for (AlertListener listener : listeners)
        listener.alertReceived(evt);
    }
  }

  private void fireAlertRemovedEvent(AlertEvent evt)
  {
    synchronized (evt)
    {
      for (AlertListener listener : listeners)
        listener.alertRemoved(evt);
    }
  }

  /**
   * Returns the number of alerts in the queue
   */
  public int getAlertCount()
  {
    return alertMap.size();
  }

  /**
   * Returns an array of the Alert overrid values.
   */
  public String[] getAlertOverides()
  {
    // Returns the internal array, so any change a caller makes is seen by every later caller.
    return alertOverides;
  }

  public String[] getAlertMethods()
  {
    return alertMethods;
  }

  public AlertType[] getAllAlertTypes()
  {
    return alertTypeMap.values().toArray(
        new AlertType[alertTypeMap.size()]);
  }

  /**
   * Adds a type of alert.
   * 
   * @param type
   *          an alert type
   */
  public void addAlertType(AlertType type)
  {
    // An existing type with the same name is replaced.
    alertTypeMap.put(type.getName(), type);
  }

  /**
   * Does nothing; navigation changes are ignored.
   */
  public void currentStepChanged(ApplicationNavigationEvent evt)
  {

  }

  private void addNavigationLister()
  {
    Application.getInstance().addNavigationListener(this);
  }

  private void removeNavigationListener()
  {
    Application.getInstance().removeNavigationListener(this);
  }

  /**
   * Show the alert configuration dialog for use settings only
   * 
   * @see za.co.galdafen.oaf.alerts.AlertManager#showUserAlertConfigDialog()
   */
  public void showUserAlertConfigDialog()
  {
    new UserAlertConfigDialog(Application.getInstance().getApplicationFrame())
        .setVisible(true);
  }

  /**
   * Checks that the alerts user is an Administrator.
   * 
   * @see za.co.galdafen.oaf.alerts.AlertManager#isAlertedUserAdmin()
   */
  public boolean isAlertedUserAdmin()
  {
    return GaldaFen.getInstance().getUser().isAdministrator();
  }

  /**
   * Saves the stored AlertType settings to the user settings in the alert
   * practice settings.
   * 
   * @see za.co.galdafen.oaf.alerts.AlertManager#saveSettings()
   */
  public void saveSettings()
  {
    // The types come from the application's registered AlertManager, and the settings are reloaded
    // from storage before the per-user values are written over them.
    AlertType[] alertTypes = Application.getInstance()
        .getManager(AlertManager.class).getAllAlertTypes();
    Settings settings = AlertPracticeSettings.getInstance();

    try
    {
      settings.load();
    }
    catch (IOException e)
    {
      LogUtils.logException(e);
    }

    Long userid = GaldaFen.getInstance().getUser().getUserId();
    Long pracid = Practice.getInstance().getId();

    // Each type writes two keys, "<practiceId>.<userId>.<name>.AlertMethod" and ".ShowAlerts", and
    // ShowAlerts is stored as the inverse of hidden, the same way loadUserSettings reads it.
    for (int loop = 0; loop < alertTypes.length; loop++)
    {
      settings.putString(pracid + "." + userid + "." + alertTypes[loop].getName()
          + ".AlertMethod", alertTypes[loop].getDisplayMethod());
      settings.putBoolean(pracid + "." + userid + "." + alertTypes[loop].getName()
          + ".ShowAlerts", !alertTypes[loop].isHidden());
    }

    try
    {
      // A failed save is only logged; the types in memory keep their changed values.
      settings.save();
    }
    catch (IOException e)
    {
      LogUtils.logException(e);
    }
  }

  public void uninitialize()
  {
    // Only the navigation listener is removed; alerts, types and alert listeners stay in memory.
    removeNavigationListener();
  }

  public AlertType getAlertType(String className)
  {
    // Types are keyed by the extension's name parameter, so this looks up that name.
    return alertTypeMap.get(className);
  }
}
