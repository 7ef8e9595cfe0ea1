/*
 * Wraps a job for the priority queue and the running set. Equality and hash use the job id alone,
 * while ordering puts a null job first, then lower priority numbers, then ids by Utils.compare.
 */
package za.co.galdafen.datacenter.jobs;

import java.util.Comparator;

import za.co.galdafen.utils.Utils;

class JobQueueEntry implements Comparable<JobQueueEntry>, Comparator<Job>
{
	private Job job;

	JobQueueEntry(Job job)
	{
		this.job = job;
	}

	@Override
	public int compare(Job o1, Job o2)
	{
		if(o1 == o2)
		{
			return 0;
		}
		else if(o1 == null)
		{
			return -1;
		}
		else if(o2 == null)
		{
			return 1;
		}
		else
		{
			int compare = Integer.valueOf(o1.getPriority()).compareTo(o2.getPriority());
			// Example: priorities 1 and 3 give a negative result, so priority 1 is taken first;
			// equal priorities fall through to the id comparison.
			return compare == 0 ? Utils.compare(o1.getId(), o2.getId()) : compare;
		}
	}

	@Override
	public int compareTo(JobQueueEntry o)
	{
		return o == null ? 1 : compare(this.job, o.job);
	}

	public Job getJob(){
		return job;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		int jobId = job == null ? 0 : job.getId().hashCode();
		result = prime * result + jobId;
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		JobQueueEntry other = (JobQueueEntry) obj;
		if (job == null)
		{
			if (other.job != null)
				return false;
		}
		else if (!job.getId().equals(other.job.getId()))
			return false;
		return true;
	}

}
