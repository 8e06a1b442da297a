package com.norlavik.foundation.quartz.config;

import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

import org.quartz.CronScheduleBuilder;
import org.quartz.CronTrigger;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.SimpleTrigger;
import org.quartz.TriggerBuilder;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.scheduling.quartz.QuartzJobBean;
import org.springframework.stereotype.Component;

/**
 * Registered only when spring.quartz.enabled is "true"; with the property absent or false no bean
 * exists, so injection points need the same condition.
 */
@ConditionalOnProperty(value = "spring.quartz.enabled", havingValue = "true")
@Component
public class JobScheduler {

	/**
	 * Builds a job detail keyed by name and group; a durable job stays stored even when no trigger
	 * points at it.
	 */
	public JobDetail createJob(final Class<? extends QuartzJobBean> jobClass,
							   final boolean isDurable,
							   final String jobName,
							   final String jobGroup,
		Map<String, String> jobData) {
		// The map is wrapped in a new JobDataMap, so changes to the caller's map after this call
		// do not reach the job.
		return JobBuilder.newJob(jobClass)
			.withIdentity(jobName, jobGroup)
			.storeDurably(isDurable)
			.usingJobData(new JobDataMap(jobData))
			.build();
	}

	/**
	 * Create a cron trigger that fires according to a cron expression in the given time zone,
	 * starting at the given start time. Misfires are ignored.
	 */
	public CronTrigger createCronTrigger(String triggerName,
										 String triggerGroup,
										 Date startTime,
										 String timeZone,
										 String cronExpression) {
		return TriggerBuilder.newTrigger()
			.withIdentity(triggerName, triggerGroup)
			.startAt(startTime)
			.withSchedule(CronScheduleBuilder.cronSchedule(cronExpression)
				.withMisfireHandlingInstructionDoNothing()
				.inTimeZone(TimeZone.getTimeZone(timeZone)))
			.build();
	}

	/**
	 * Creates a Quartz simple trigger.
	 *
	 * @return SimpleTrigger that repeats forever every repeatTime milliseconds from the start time
	 */
	public SimpleTrigger createSimpleTrigger(final String triggerName,
											 final String triggerGroup,
											 final Date startTime,
											 final Long repeatTime) {
		// The interval is a boxed Long, so a null repeatTime fails on unboxing before the builder
		// runs.
		return TriggerBuilder.newTrigger()
			.withIdentity(triggerName, triggerGroup)
			.startAt(startTime)
			.withSchedule(SimpleScheduleBuilder.simpleSchedule()
				.withIntervalInMilliseconds(repeatTime)
				.repeatForever()
				.withMisfireHandlingInstructionNextWithExistingCount())
			.build();
	}

}
