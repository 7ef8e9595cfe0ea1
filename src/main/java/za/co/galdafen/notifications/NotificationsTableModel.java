/*
 * Swing table model listing notifications by date, priority and description. refresh reloads the
 * whole list from Notification.getNotifications, and removeNotification drops one row by local id.
 * Reads and edits lock the Vector itself, the same monitor its own methods use.
 */
package za.co.galdafen.notifications;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Vector;
import java.util.logging.Logger;

import javax.swing.table.AbstractTableModel;

import za.co.galdafen.ui.Strings;
import za.co.galdafen.utils.logging.LogUtils;

public final class NotificationsTableModel extends AbstractTableModel {
    private static final Logger LOG = Logger.getLogger(NotificationsTableModel.class.getName());
    
    private static String[] colNames = {Strings.getString("Date"), Strings.getString("Priority"), Strings.getString("Description")};
    
    private int numColumns = colNames.length;
    
    /**
     * A Vector, so single calls such as size and indexOf are synchronized on the list.
     */
    private List<Notification> notifications = new Vector<Notification>();

    public NotificationsTableModel() {    
    }
    
    public int getRowCount() {
        return notifications.size();
    }

    public int getColumnCount() {
        return numColumns;
    }

    public Object getValueAt(int rowIndex, int columnIndex) {
        Notification n = null;
        
        Object ret = null;
        
        synchronized(notifications) {
            // Out-of-range rows yield null for every column.
            n = (rowIndex < 0 || rowIndex >= notifications.size())?null:notifications.get(rowIndex);
        }
        if(n == null) {
            return ret;
        }

        switch(columnIndex) {
            case 0:
                return n.getDate();
            case 1:
                // The int priority is boxed to Integer, matching getColumnClass.
                return n.getPriority();
            case 2:
                return n.getDescription();
        }

        return ret;
    }
    
    public Notification getNotification(int rowIndex) {
        synchronized(notifications) {
            return (rowIndex < 0 || rowIndex >= notifications.size())?null:notifications.get(rowIndex);
        }
    }
    
    public Class<?> getColumnClass(int columnIndex) {
        if(columnIndex == 0) {
            return Date.class;
        } else if(columnIndex == 1) {
            return Integer.class;
        }
        
        return String.class;
    }
    
    public String getColumnName(int column) { return colNames[column]; }

    public boolean isCellEditable(int rowIndex, int columnIndex) { return false; }

    /**
     * Clearing and reloading happen under one lock, and if loading throws, the error is logged and
     * the table is left empty. Listeners are told only after the lock is released.
     */
    public void refresh() {
        synchronized(notifications) {
            notifications.clear();
    
            try {
                notifications.addAll(Arrays.asList(Notification.getNotifications()));
            } catch(Exception e) {
                LogUtils.logException(LOG, e);
            }
        }

        fireTableDataChanged();
    }
    
    /**
     * Uses Notification.equals, so a match needs the same class and localId.
     */
    public int indexOf(Notification n) {
        return (n == null)?-1:notifications.indexOf(n);
    }


	/**
	 * Removes the first row whose localId equals the given id, fires a single-row delete for its
	 * old index and returns that index, or -1 when none matches.
	 */
	public int removeNotification(Long notificationID) {
		if(notifications!=null){
			synchronized(notifications){
				for (int i=0; i<notifications.size();i++) {
					Notification notification = notifications.get(i);
					if (notification.getLocalId() == notificationID) {
						notifications.remove(notification);
						fireTableRowsDeleted(i, i);
						return i;
					}
				}
				return -1;
			}
		}
		return -1;
	}
}
