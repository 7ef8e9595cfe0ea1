/*
 * Carries one practice's notification query to the server. Only the practice id goes on the wire,
 * as a single long; the database name and the processor reference stay local for handling the
 * reply.
 */
package za.co.galdafen.datacenter.proxy;

import java.io.DataOutputStream;
import java.io.IOException;

import za.co.galdafen.comms.client.AbstractClientRequest;
import za.co.galdafen.utils.Copyright;

@Copyright("2007 Acme Health Systems")
public class NotificationRequest extends AbstractClientRequest {

	/**
	 * Starts at Long.MIN_VALUE, which is what writeData sends if setPracticeId is never called.
	 */
	private long practiceId = Long.MIN_VALUE;
	private String database;

	private NotificationProcessor processor;

	protected NotificationProcessor getProcessor() {
		return processor;
	}

	public NotificationRequest(NotificationProcessor processor) {
		this.processor = processor;
	}

	@Override
	public int getType() {
		return MSG_TYPE_NOTIFICATION;
	}

	@Override
	public short getVersion() {
		return 1;
	}

	@Override
	protected void writeData(DataOutputStream out) throws IOException {
		out.writeLong(getPracticeId());
		out.flush();
	}

	public long getPracticeId() {
		return practiceId;
	}

	public void setPracticeId(long practiceId) {
		this.practiceId = practiceId;
	}

	public void setDatabase(String database) {
		this.database = database;
	}

	public String getDatabase() {
		return database;
	}

}
