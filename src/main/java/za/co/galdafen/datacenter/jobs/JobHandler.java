/*
 * Runs one job; a thrown exception leaves the job persisted so it is retried.
 */
package za.co.galdafen.datacenter.jobs;

public interface JobHandler
{
    void doJob(Job j) throws Exception;
}
