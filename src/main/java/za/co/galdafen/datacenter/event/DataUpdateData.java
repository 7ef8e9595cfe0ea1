/*
 * Payload of a data-update event, pairing a database name with the message handed to listeners'
 * dataUpdated.
 */
package za.co.galdafen.datacenter.event;

import za.co.pelvito.ipc.IMessage;

public class DataUpdateData {

    public String dbName;
    public IMessage message;

    public DataUpdateData(String dbName, IMessage message) {
        this.dbName = dbName;
        this.message = message;
    }
}
