/*
 * Holds the table name used by SchedulerJobInfo's @Table mapping.
 */
package com.norlavik.foundation.quartz.conts;

public class EntityConstants {

	public static final String SCHEDULER_JOB_INFO_TABLE = "scheduler_job_info";

}
