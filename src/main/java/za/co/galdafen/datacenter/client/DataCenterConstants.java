/*
 * Integer codes grouped as commands, responses and statuses, notification kinds and client types.
 * Values repeat across groups, so zero is both COMMAND_RESTART and CLIENT_TYPE_MONITOR.
 */
package za.co.galdafen.datacenter.client;

public interface DataCenterConstants {

    // COMMANDS
    int COMMAND_RESTART = 0;

    int COMMAND_SHUTDOWN = 1;

    int COMMAND_COMPACT = 2;

    int COMMAND_DISCONNECT_CLIENTS = 3;

    int COMMAND_RECONNECT_CLIENTS = 4;

    int COMMAND_GET_PROPERTIES = 5;

    int COMMAND_PUT_PROPERTIES = 6;

    int COMMAND_GET_NOTIFICATIONS = 7;

    int COMMAND_GET_CONNECTIONS = 8;

    int COMMAND_CLOSE_CONNECTION = 9;

    int COMMAND_EXECUTE_SCRIPT = 10;

    int COMMAND_GET_PRAC_LIST = 11;

    int COMMAND_SEND_REMINDERS = 12;

    /**
     * Every command value, from 0 to 12 and 15, fits in the low four bits.
     */
    int COMMAND_CUSTOM = 15;

    // RESPONSES
    int NACK = 0x7f;

    int ACK = 0x80;

    /**
     * Each STATUS value lies from 240 (0xf0) to 0xff, so all four bits this mask selects are set.
     * ACK, NACK, commands and notifications leave at least one of them clear.
     */
    int STATUS_MASK = 0xf0;

    int STATUS_STARTING = 240;

    int STATUS_SHUTTING_DOWN = 241;

    int STATUS_UNKNOWN = 0xf2;

    int STATUS_CLIENTS_DISCONNECTED = 0xf3;

    int STATUS_APPLYING_UPDATES = 0xf4;

    int STATUS_CHECKING_NOTIFICATIONS = 0xf5;

    int STATUS_BUSY = 0xf6;

    int STATUS_STOPPED = 0xfe;

    int STATUS_READY = 0xff;

    // NOTIFICATIONS
    int NOTIFY_ERROR = 32;

    int NOTIFY_WARNING = 33;

    int NOTIFY_INFO = 34;

    int NOTIFY_DATA_UPDATE = 37;

    // CLIENTS
    int CLIENT_TYPE_MONITOR = 0;

    int CLIENT_TYPE_APPICATION = 1;

    int CLIENT_TYPE_PING = 2;

}
