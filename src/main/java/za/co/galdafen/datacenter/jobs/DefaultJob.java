/*
 * Holds one job's id, name, priority, payload, status and creation time behind the Job interface.
 * The two-argument constructor fills in a random id and the current time, while the empty
 * constructor leaves both null so a reader can set each field one by one afterwards.
 */
package za.co.galdafen.datacenter.jobs;

import java.util.Date;
import java.util.UUID;

/**
 * A job as the JobManager creates it (new id, PENDING, created now) or as JobLoader reads it back
 * from the jobs table.
 */
public class DefaultJob implements Job {

    private UUID id;
    private String name;
    private int priority;
    private byte[] payload;
    /**
     * Starts as PENDING, and nothing in this class changes it.
     */
    private Status status = Status.PENDING;
    private Date created;

    public DefaultJob() {
    }

    public DefaultJob(String name, int priority) {
        this.id = UUID.randomUUID();
        this.name = name;
        this.priority = priority;
        this.created = new Date();
    }

    @Override
    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    @Override
    public byte[] getPayload() {
        // Returns the stored array itself, so a caller that changes its bytes changes this job's
        // payload too.
        return payload;
    }

    @Override
    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    @Override
    public Status getStatus() {
        return status;
    }

    @Override
    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }
}
