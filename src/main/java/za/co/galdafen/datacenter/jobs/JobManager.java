/*
 * Contract for creating jobs, queueing them for processing, and invalidating them.
 */
package za.co.galdafen.datacenter.jobs;

/**
 * Interface to a JobManager
 */

public interface JobManager
{
	Job createJob(String jobName, int priority);

	void postJob(Job job) throws Exception;

	void invalidateJob(Job job) throws Exception;
}
