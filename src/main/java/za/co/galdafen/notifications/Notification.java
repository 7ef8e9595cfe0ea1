/*
 * Represents a stored notification and maps it to and from database rows. getNotifications loads
 * the plugin factories once, runs the query for the current practice and builds one object per
 * row. It uses a plugin factory whose name matches the row's class-name column, otherwise
 * reflection on that name, otherwise an UnknownNotification. readFromFieldArray and write share
 * one nine-column order, so a row written by write reads back into the same fields. Subclasses
 * decode their own parameter bytes in setParms, and action and canDelete decide what opening and
 * removing do.
 */
package za.co.galdafen.notifications;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.java.plugin.PluginClassLoader;
import org.java.plugin.PluginManager;
import org.java.plugin.registry.Extension;
import org.java.plugin.registry.ExtensionPoint;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.data.Strings;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;

public abstract class Notification {
    private static final Logger LOG = Logger.getLogger(Notification.class.getName());
    
    public static final int PRIORITY_HIGH = 1;
    public static final int PRIORITY_MEDIUM = 2;
    public static final int PRIORITY_LOW = 3;
    public static final int PRIORITY_INFO = 4;

    /**
     * Set when loadPlugins finishes, even after a failure, so plugin discovery is attempted a
     * single time.
     */
    private static boolean pluginsLoaded = false;
    
    /**
     * Factories keyed by each extension's name parameter; getNotifications compares these keys
     * with the class name stored in each row.
     */
    private static Map<String, PluginNotificationFactory> pluginNotifications;
    
    /**
     * Long.MIN_VALUE until write assigns a number from the counter.
     */
    protected long localId = Long.MIN_VALUE;
    protected long id = Long.MIN_VALUE;
    protected int priority;
    protected String description;
    protected Date date;
    protected boolean read;
    protected byte[] parms;
    /**
     * Stays Long.MIN_VALUE when no practice was given, in which case write stores the current
     * practice's id instead.
     */
    private long practiceId = Long.MIN_VALUE;

    protected String notificationClassName;

    public Notification() {
    }
    
    protected Notification(Practice practice) {
        this.practiceId = (practice == null) ? Long.MIN_VALUE : practice.getId();
    }
    
    public long getId() { return id; }
    
    public void setId(long id) { this.id = id; }
    
    public int getPriority() { return priority; }
    
    public void setPriority(int priority) { this.priority = priority; }
    
    public String getDescription() { return description; }
    
    public void setDescription(String description) { this.description = description; }
    
    public Date getDate() { return Utils.cloneDate(date); }
    
    public void setDate(Date date) { this.date = Utils.cloneDate(date); }
    
    public boolean isRead() { return read; }
        
    public String getNotificationClassName() { return notificationClassName; }
    
    public void setNotificationClassName(String className) { this.notificationClassName = className; }
    
    /**
     * Receives the raw bytes of the row's parameter column; each subclass decides whether to keep
     * and decode them.
     */
    protected abstract void setParms(byte[] parms);

    /**
     * Returns an empty array, not null, when no rows come back; a row whose class exists but
     * cannot be instantiated, cast or filled is logged and skipped.
     */
    public static Notification[] getNotifications() throws CacheException, SQLException {
        if(!pluginsLoaded) loadPlugins();
        
        Notification[] ret = null;

        Connection connection = null;

        PreparedStatement statement = null;
        
        try {
            connection = CacheManager.getConnection();

            statement = connection.prepareStatement(Strings.getString("Notification.GetNotifications")); //$NON-NLS-1$

            statement.setLong(1, Practice.getInstance().getId());

            Object[][] records = CacheManager.executePreparedQuery(statement);

            List<Notification> notifications = new ArrayList<Notification>();

            for(int i = 0; i < records.length; i++) {
                // Column 5 is the class name, the same position readFromFieldArray reads into
                // notificationClassName.
                String className = records[i][5].toString();
                
                // Plugin factories take precedence; only names without a factory fall back to
                // reflection, which needs a no-argument constructor.
                if(pluginNotifications.containsKey(className)) {
                    Notification newNotification = pluginNotifications.get(className).createNew();
                    newNotification.readFromFieldArray(records[i]);
                    notifications.add(newNotification);
                } else {
                    try {
                        Notification newNotification = (Notification) Class.forName(className).newInstance(); 

                        newNotification.readFromFieldArray(records[i]);

                        notifications.add(newNotification);
                    } catch(ClassNotFoundException e) {
                        Notification newNotification = new UnknownNotification();

                        newNotification.readFromFieldArray(records[i]);

                        notifications.add(newNotification);
                    } catch(Exception e) {
                        LogUtils.logException(LOG, e);
                    }
                }
            }

            ret = new Notification[notifications.size()];

            notifications.toArray(ret);
        } finally {
            if(statement != null) {
                statement.close();
            }
        }

        return ret;
    }

    /**
     * Reads columns in a fixed order: practice id, local id, id, priority, parameter bytes, class
     * name, date, description, read flag. The parameter column is cast straight to byte[] and
     * handed to the subclass's setParms.
     */
    private void readFromFieldArray(Object[] fields) {
        int idx = 0;

        practiceId = SQLUtils.fieldToLong(fields[idx++]);

        localId = SQLUtils.fieldToLong(fields[idx++]);
        id = SQLUtils.fieldToLong(fields[idx++]);
        priority = SQLUtils.fieldToInt(fields[idx++]);
        setParms((byte[]) fields[idx++]);
        notificationClassName = SQLUtils.fieldToString(fields[idx++]);
        date = SQLUtils.fieldToDate(fields[idx++]);
        description = SQLUtils.fieldToString(fields[idx++]);
        read = SQLUtils.fieldToBoolean(fields[idx++]);
    }

    public void write() throws IOException {
        write(CacheManager.getConnection());
    }

    public void write(Connection connection) throws IOException {
        // A negative localId, including the initial Long.MIN_VALUE, means this notification has
        // not been stored yet.
        boolean insert = localId < 0;

        if(insert) {
            // localId is assigned before the insert runs, and later updates and deletes reuse it.
            localId = CacheManager.getNextNumber("NEXT_NOTIFICATION");
        }

        if(date == null) {
            date = new Date();
        }

        // Defaulting to the runtime class name lets getNotifications rebuild the same subclass by
        // reflection when the row is read back.
        if(notificationClassName == null) {
            notificationClassName = getClass().getName();
        }

        // Parameters follow the same order that readFromFieldArray reads, and the statement text
        // is chosen by whether this is an insert or an update.
        CacheManager.executeCommand(
                connection,
                Strings.formatString(
                		insert?"Notification.Insert":"Notification.Update", //$NON-NLS-1$
                        SQLUtils.valueToParam(practiceId < 0?Practice.getInstance().getId():practiceId),
                        SQLUtils.valueToParam(localId),
                        SQLUtils.valueToParam(id),
                        SQLUtils.valueToParam(priority),
                        CacheManager.byteArrayToParam(getParms()),
                        SQLUtils.valueToParam(notificationClassName),
                        SQLUtils.valueToParam(date),
                        SQLUtils.valueToParam(description),
                        SQLUtils.valueToParam(read)
                )
        );
    }

    protected byte[] getParms() {
        return parms;
    }

    public abstract boolean action();

    public void setRead(boolean read) {
        this.read = read;
    }
    
    public abstract boolean canDelete();
    
    public void delete() throws CacheException {
        CacheManager.executeCommand(
            Strings.formatString(
                "Notification.Delete", //$NON-NLS-1$
                SQLUtils.valueToParam(localId)
            )
        );
    }

	public final long getLocalId() {
		return localId;
	}

	/**
	 * Folds the 64-bit localId into an int, consistent with equals comparing localId; for example,
	 * localId 5 gives 31 * 1 + 5 = 36.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (int) (localId ^ (localId >>> 32));
		return result;
	}

	/**
	 * Two notifications are equal when they are of exactly the same class and share a localId; the
	 * table model's indexOf relies on this.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Notification other = (Notification) obj;
		if (localId != other.localId)
			return false;
		return true;
	}
	
	/**
	 * Reads each connected extension's class and name parameters, loads the class through its
	 * plugin's class loader and registers an instance under the name. A failing extension is
	 * logged and skipped. The map is created first, so it is non-null even if the registry lookup
	 * throws.
	 */
	private static void loadPlugins() {
        try {
            pluginNotifications = new HashMap<String, PluginNotificationFactory>();
            
            PluginManager manager = GaldaFen.getInstance().getPluginManager();
            
            final ExtensionPoint interactPoint = manager.getRegistry().getExtensionPoint("za.co.galdafen.plugin.core", "notificationFactoryPlugin"); //$NON-NLS-1$ //$NON-NLS-2$
         
            
            for(Extension ext: interactPoint.getConnectedExtensions()) {
                Extension.Parameter className = ext.getParameter("class"); //$NON-NLS-1$
                
                Extension.Parameter name = ext.getParameter("name"); //$NON-NLS-1$
                
                Class<?> main = null;
                
                PluginClassLoader pcl = manager.getPluginClassLoader(ext.getDeclaringPluginDescriptor());
                
                if(className != null) {
                    try {
                        PluginNotificationFactory pn = (PluginNotificationFactory)pcl.loadClass(className.valueAsString()).newInstance();
                        
                        if(pn != null) {
                            pluginNotifications.put(name.valueAsString(), pn);
                        }
                    } catch (Exception e) {
                        LogUtils.logException(e);
                    }
                }
            }
        } catch (Exception e) {
            LogUtils.logException(e);
        } finally {
            pluginsLoaded = true;
        }
    }
}
