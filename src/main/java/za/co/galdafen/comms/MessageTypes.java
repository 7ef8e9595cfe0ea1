/*
 * Integer codes that identify each kind of message exchanged with the server; request and response
 * types get these codes by implementing the interface.
 */
package za.co.galdafen.comms;

public interface MessageTypes {
	/**
	 * Negative codes are control replies. ServerResponse reads error replies raw, with no version
	 * or gzip layer.
	 */
	static final int MSG_TYPE_SERVER_ACK = -2;
	static final int MSG_TYPE_ERROR = -1;
	@Deprecated
	static final int MSG_TYPE_LOGON = 0;
	@Deprecated
	static final int MSG_TYPE_QUERY = 1;
	@Deprecated
	static final int MSG_TYPE_EXECUTE = 2;
	@Deprecated
	static final int MSG_TYPE_UPDATE = 3;
	@Deprecated
	static final int MSG_TYPE_UPDATEMADETAILS = 4;
	/**
	 * Value 5 is not assigned to any constant.
	 */
	@Deprecated
	static final int MSG_TYPE_UPDATEACCOUNT = 6;

	static final int MSG_TYPE_NOTIFICATION = 7;
	static final int MSG_TYPE_SUBMIT_CLAIM = 8;
	static final int MSG_TYPE_CCPAYMENT = 9;
	static final int MSG_TYPE_REVERSE_CLAIM = 10;
	static final int MSG_TYPE_NOTIFICATION_ACK = 11;
	static final int MSG_TYPE_REGISTER_PRACTICE = 12;
	static final int MSG_TYPE_SUBMIT_SCRIPT = 13;
	static final int MSG_TYPE_ASPEN_SUBMISSION_SCRIPT = 14;
	static final int MSG_TYPE_SERVICE_REQUEST = 15;
	static final int MSG_TYPE_DATA_REQUEST = 16;
}
