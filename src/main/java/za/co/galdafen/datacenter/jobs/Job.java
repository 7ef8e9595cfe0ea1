/*
 * A named, prioritised unit of work with a byte payload, an id, a status and a creation time.
 */
package za.co.galdafen.datacenter.jobs;

import java.util.Date;
import java.util.UUID;

public interface Job
{
	enum Status {
		PENDING,
		IN_PROGRESS,
		DONE
	}

	byte[] getPayload();
	void setPayload(byte[] payload);

	String getName();

	int getPriority();

	UUID getId();

	Status getStatus();

	Date getCreated();
}
