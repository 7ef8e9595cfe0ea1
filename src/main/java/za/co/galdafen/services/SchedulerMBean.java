/*
 * Management interface for starting and stopping the scheduler.
 */
package za.co.galdafen.services;

import za.co.galdafen.utils.Copyright;

@Copyright("2007 Sample Vendor Services")
public interface SchedulerMBean {

	void startup();
	void shutdown();

}
