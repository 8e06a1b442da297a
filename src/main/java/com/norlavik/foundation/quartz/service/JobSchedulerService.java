/*
 * Keeps Quartz jobs in step with job rows stored through SchedulerJobRepository and offers
 * listing, start, pause, resume and delete on them. At startup, when initialize-on-prop is set,
 * the JobProp entries of type SCHEDULER are first copied into rows for this application; then
 * every row of the application is scheduled or updated in Quartz. A job is identified in both
 * stores by its job name plus the AppNames display name, which serves as the Quartz group for both
 * the JobKey and the TriggerKey. Start, pause and resume write the row through save before calling
 * Quartz, while deleteJob removes the row first.
 */
package com.norlavik.foundation.quartz.service;

import com.norlavik.foundation.aop.logger.LogEntryAndExit;
import com.norlavik.foundation.logger.CustomLogger;
import com.norlavik.foundation.logger.CustomLoggerFactory;
import com.norlavik.foundation.prop.JobProp;
import com.norlavik.foundation.quartz.config.JobScheduler;
import com.norlavik.foundation.quartz.entity.JobRequest;
import com.norlavik.foundation.quartz.entity.SchedulerJobInfo;
import com.norlavik.foundation.quartz.entity.enums.AppNames;
import com.norlavik.foundation.quartz.repo.SchedulerJobRepository;

import jakarta.annotation.PostConstruct;
import jakarta.transaction.Transactional;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.List;

import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SchedulerMetaData;
import org.quartz.Trigger;
import org.quartz.TriggerKey;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.scheduling.quartz.QuartzJobBean;
import org.springframework.stereotype.Service;

@Service
@ConditionalOnProperty(value = "spring.quartz.enabled", havingValue = "true")
public class JobSchedulerService {
    private final CustomLogger log = CustomLoggerFactory.getLogger(JobSchedulerService.class);

    @Autowired
    private Scheduler scheduler;

    @Autowired
    private JobProp jobProp;

    @Autowired
    private SchedulerJobRepository schedulerJobRepository;

    @Autowired
    private JobScheduler jobScheduler;
    /**
     * Must equal one AppNames display name, such as "SupplyInbound", because every lookup here
     * goes through AppNames.get, which yields null otherwise.
     */
    @Value("${spring.application.name}")
    private String appName;

    /**
     * When false, startup schedules only rows already in the database.
     */
    @Value("${spring.quartz.job.initialize-on-prop}")
    private boolean syncFromProp;

    /**
     * Defaults to the JVM's default zone ID; an unknown ID makes ZoneId.of throw each time a
     * trigger is built.
     */
    @Value("${spring.quartz.job.time-zone:#{T(java.util.TimeZone).getDefault().getID()}}")
    private String timezone;

    @LogEntryAndExit
    public SchedulerMetaData getMetaData() throws SchedulerException {
        return scheduler.getMetaData();
    }

    /**
     * Runs once after injection; the property step goes first so that the database step in the
     * same startup reads back the rows it writes.
     */
    @PostConstruct
    @LogEntryAndExit
    public void syncJobsToQuartz() {
        initializeJobFromProp();
        syncJobsFromDb();
    }

    private void syncJobsFromDb() {
        try {
            log.info("initialize Job from DB ");
            List<SchedulerJobInfo> jobInfos = schedulerJobRepository.findByAppName(AppNames.get(appName));
            // A failing job is logged and the jobs after it are still scheduled.
            for (SchedulerJobInfo jobInfo : jobInfos) {
                try {
                    saveOrUpdate(jobInfo);
                } catch (Exception e) {
                    log.error("Failed to initialize the quartz job - {}-{}", appName, jobInfo.getJobName(), e);
                }
            }
        } catch (Exception e) {
            // Reached when the lookup of the app's rows fails, in which case no job is scheduled.
            log.error("Failed to initialize the quartz job for app - {} ", appName, e);
        }
    }


    /**
     * For each SCHEDULER entry, overwrites the class, enabled flag, cron and description from the
     * property and saves the row; Quartz is not touched here, only in syncJobsFromDb.
     */
    private void initializeJobFromProp() {
        if (!syncFromProp) {
            return;
        }
        log.info("initialize Jobs from Props ");
        jobProp.values().stream()
                .filter(jobDetail -> JobProp.JobType.SCHEDULER.equals(jobDetail.getType()))
                .forEach(jobDetail -> {
                    try {
                        // Reuses the row kept under the same app and job name, so a changed class
                        // updates that row.
                        SchedulerJobInfo jobInfo = schedulerJobRepository
                                .findByJobNameAndAppName(jobDetail.getJobName(), AppNames.get(appName))
                                .orElseGet(() -> SchedulerJobInfo.builder()
                                        .appName(AppNames.get(appName))
                                        .jobName(jobDetail.getJobName())
                                        .build());
                        jobInfo.setJobClass(jobDetail.getJobClass());
                        jobInfo.setIsEnabled(jobDetail.isIsenabled());
                        jobInfo.setCronExpression(jobDetail.getCron());
                        // Property jobs always use a cron trigger, so generateTriggers ignores any
                        // repeat time left on a reused row.
                        jobInfo.setCronJob(true);
                        jobInfo.setDescription(jobDetail.getDescription());
                        schedulerJobRepository.save(jobInfo);
                    } catch (Exception e) {
                        log.error("Failed to create or update the job from property file - {}", jobDetail.getJobName(), e);
                    }
                });
    }

    @LogEntryAndExit
    public List<SchedulerJobInfo> getAllJobList() {
        // Covers the rows of every app; jobStatus is refreshed from Quartz on the returned objects
        // and is not saved by this method.
        List<SchedulerJobInfo> schedulerJobInfos = schedulerJobRepository.findAll();
        for (SchedulerJobInfo jobInfo : schedulerJobInfos) {
            updateStatus(jobInfo);
        }

        return schedulerJobInfos;
    }

    @LogEntryAndExit
    public List<SchedulerJobInfo> getByJobNameOrAppName(String jobName, AppNames appName) {
        // Rows match on either argument, so a shared job name also returns rows of other apps.
        List<SchedulerJobInfo> schedulerJobInfos = schedulerJobRepository.findByJobNameOrAppName(jobName, appName);
        for (SchedulerJobInfo jobInfo : schedulerJobInfos) {
            updateStatus(jobInfo);
        }

        return schedulerJobInfos;
    }


    /**
     * Adopts the stored id when a row with the same name and app exists, so the later save updates
     * that row instead of inserting a new one. An enabled job whose detail or trigger is missing
     * from Quartz is scheduled fresh; everything else goes to handleExistingJob. Example: a
     * disabled job absent from Quartz is saved as disabled and paused, not scheduled.
     */
    @LogEntryAndExit
    public void saveOrUpdate(SchedulerJobInfo jobInfo) throws SchedulerException, ClassNotFoundException {
        try {
            // A job already kept under this name and app is updated, not added again.
            schedulerJobRepository.findByJobNameAndAppName(jobInfo.getJobName(), jobInfo.getAppName()).ifPresent(saved -> jobInfo.setJobId(saved.getJobId()));
            // Both are built before any check, so an unloadable class fails here; a class that is
            // not a QuartzJobBean throws ClassCastException from asSubclass, which the catch below
            // does not handle.
            JobDetail jobDetail = createJobDetail(jobInfo);
            Trigger trigger = generateTriggers(jobInfo);

            if ((!existsJobDetail(jobDetail) || !existsTrigger(trigger)) && jobInfo.getIsEnabled()) {
                //Job doesn't exist in Quartz table, we schedule the job
                scheduleNewJob(jobDetail, trigger);
                // Status is read after scheduling, so the saved row shows the new trigger's state.
                save(jobInfo, true);
                logJob(jobInfo, "created");
            } else {
                handleExistingJob(jobInfo);
            }
        } catch (ClassNotFoundException e) {
            log.error("Class [{}] Not Found - {}-{}", jobInfo.getJobClass(), jobInfo.getAppName(), jobInfo.getJobName(), e);
            throw e;
        }
    }

    /**
     * Loads the job class by its stored name and uses the app's display name as the Quartz group.
     */
    private JobDetail createJobDetail(SchedulerJobInfo jobInfo) throws ClassNotFoundException {
        return jobScheduler.createJob(
                Class.forName(jobInfo.getJobClass()).asSubclass(QuartzJobBean.class),
                false,
                jobInfo.getJobName(),
                jobInfo.getAppName().getName(),
                jobInfo.getJobData());
    }

    /**
     * Saves the row with its own enabled flag, then either replaces and reschedules the Quartz job
     * or pauses it.
     */
    private void handleExistingJob(SchedulerJobInfo jobInfo) throws SchedulerException, ClassNotFoundException {
        logJob(jobInfo, "already exist");
        save(jobInfo, jobInfo.getIsEnabled());
        if (jobInfo.getIsEnabled()) {
            // The detail and trigger are rebuilt here, so the trigger's start time is taken
            // afresh.
            reScheduleJob(createJobDetail(jobInfo), generateTriggers(jobInfo));
        } else {
            // Looks the row up again by name and app; it was saved above.
            pauseJob(JobRequest.builder().appName(jobInfo.getAppName()).jobName(jobInfo.getJobName()).build());
        }
    }

    /**
     * Fires the stored job once now, leaving its enabled flag and schedule as they are. An unknown
     * name and app makes orElseThrow raise NoSuchElementException, which passes through without
     * the error log.
     */
    @LogEntryAndExit
    public boolean startJobNow(JobRequest jobInfo) throws SchedulerException {
        try {
            SchedulerJobInfo getJobInfo = getJobInfoByJobNameAndJobGroup(jobInfo.getJobName(), jobInfo.getAppName());
            save(getJobInfo, getJobInfo.getIsEnabled());
            scheduler.triggerJob(new JobKey(getJobInfo.getJobName(), getJobInfo.getAppName().getName()));
            logJob(getJobInfo, "scheduled and started now");
            return true;
        } catch (SchedulerException e) {
            log.error("Failed to start new job - {}-{}", jobInfo.getAppName(), jobInfo.getJobName(), e);
            throw e;
        }
    }

    /**
     * Saves the row as disabled before pausing the job's triggers in Quartz; the same lookup rule
     * and NoSuchElementException apply as in startJobNow.
     */
    @LogEntryAndExit
    public boolean pauseJob(JobRequest jobInfo) throws SchedulerException {
        try {
            SchedulerJobInfo getJobInfo = getJobInfoByJobNameAndJobGroup(jobInfo.getJobName(), jobInfo.getAppName());
            save(getJobInfo, false);
            scheduler.pauseJob(new JobKey(getJobInfo.getJobName(), getJobInfo.getAppName().getName()));
            logJob(getJobInfo, "paused");
            return true;
        } catch (SchedulerException e) {
            log.error("Failed to pause job - {}-{}", jobInfo.getAppName(), jobInfo.getJobName(), e);
            throw e;
        }
    }

    /**
     * Saves the row as enabled, then resumes the job's triggers in Quartz.
     */
    @LogEntryAndExit
    public boolean resumeJob(JobRequest jobInfo) throws SchedulerException {
        try {
            SchedulerJobInfo getJobInfo = getJobInfoByJobNameAndJobGroup(jobInfo.getJobName(), jobInfo.getAppName());
            save(getJobInfo, true);
            scheduler.resumeJob(new JobKey(getJobInfo.getJobName(), getJobInfo.getAppName().getName()));
            logJob(getJobInfo, "resumed");
            return true;
        } catch (SchedulerException e) {
            log.error("Failed to resume job - {}-{}", jobInfo.getAppName(), jobInfo.getJobName(), e);
            throw e;
        }
    }

    @Transactional(rollbackOn = SchedulerException.class)
    @Modifying
    @LogEntryAndExit
    public boolean deleteJob(JobRequest jobInfo) throws SchedulerException {
        try {
            SchedulerJobInfo getJobInfo = getJobInfoByJobNameAndJobGroup(jobInfo.getJobName(), jobInfo.getAppName());
            // The database row is deleted before Quartz removes the job, and kept when Quartz
            // fails; the return value reports only whether Quartz found the job.
            schedulerJobRepository.delete(getJobInfo);
            logJob(getJobInfo, "deleted");
            return scheduler.deleteJob(new JobKey(getJobInfo.getJobName(), getJobInfo.getAppName().getName()));
        } catch (SchedulerException e) {
            log.error("Failed to delete job - - {}-{}", jobInfo.getAppName(), jobInfo.getJobName(), e);
            throw e;
        }
    }

    /**
     * jobStatus is read before the caller's Quartz change, so it shows the prior state; for
     * example, pauseJob on a job whose trigger is NORMAL stores status NORMAL with isEnabled
     * false.
     */
    @Transactional
    public void save(SchedulerJobInfo schedulerJobInfo, boolean isEnabled) {
        updateStatus(schedulerJobInfo);
        schedulerJobInfo.setIsEnabled(isEnabled);
        schedulerJobRepository.save(schedulerJobInfo);
    }

    /**
     * Uses the trigger state name as the status; Quartz reports NONE for a trigger it does not
     * hold, and a SchedulerException sets the status to null.
     */
    private void updateStatus(SchedulerJobInfo jobInfo) {
        try {
            jobInfo.setJobStatus(scheduler.getTriggerState(getTriggerKey(jobInfo)).name());
        } catch (SchedulerException e) {
            log.error("Failed to get job - {}-{}", jobInfo.getAppName(), jobInfo.getJobName(), e);
            jobInfo.setJobStatus(null);
        }
    }

    /**
     * Throws NoSuchElementException when no row has this name and app.
     */
    private SchedulerJobInfo getJobInfoByJobNameAndJobGroup(String jobName, AppNames appName) {
        return schedulerJobRepository.findByJobNameAndAppName(jobName, appName).orElseThrow();
    }

    private void scheduleNewJob(JobDetail jobDetail, Trigger trigger) throws SchedulerException {
        try {
            scheduler.scheduleJob(jobDetail, trigger);
            log.info(">>>>> appName = [{}], jobName = [{}] scheduled.", jobDetail.getKey().getGroup(), jobDetail.getKey().getName());
        } catch (SchedulerException e) {
            log.error("Failed to create job in quartz- {}-{}", jobDetail.getKey().getGroup(), jobDetail.getKey().getName(), e);
            throw e;
        }
    }

    /**
     * Finds the trigger under the job's own name and group, the same key getTriggerKey builds.
     */
    private void reScheduleJob(JobDetail jobDetail, Trigger trigger) throws SchedulerException {
        try {
            // The stored job is replaced first, so a changed class or job data takes effect.
            scheduler.addJob(jobDetail, true, true);
            scheduler.rescheduleJob(
                    TriggerKey.triggerKey(jobDetail.getKey().getName(), jobDetail.getKey().getGroup()),
                    trigger);
            log.info(">>>>> appName = [{}], jobName = [{}] updated and re-scheduled.", jobDetail.getKey().getGroup(), jobDetail.getKey().getName());
        } catch (SchedulerException e) {
            log.error("Failed to re-schedule job in quartz- {}-{}", jobDetail.getKey().getGroup(), jobDetail.getKey().getName(), e);
            throw e;
        }
    }

    private Trigger generateTriggers(SchedulerJobInfo jobInfo) {
        // Start time is now; converting through the zone keeps the same instant, so the zone
        // matters only as the value handed to createCronTrigger.
        Date date = Date.from(ZonedDateTime.now(ZoneId.of(timezone)).toInstant());
        // Cron rows use cronExpression; all others get a simple trigger built from repeatTime.
        return jobInfo.getCronJob()
                ? jobScheduler.createCronTrigger(jobInfo.getJobName(), jobInfo.getAppName().getName(), date, timezone, jobInfo.getCronExpression())
                : jobScheduler.createSimpleTrigger(jobInfo.getJobName(), jobInfo.getAppName().getName(), date, jobInfo.getRepeatTime());
    }

    private TriggerKey getTriggerKey(SchedulerJobInfo schedulerJobInfo) {
        return new TriggerKey(schedulerJobInfo.getJobName(), schedulerJobInfo.getAppName().getName());
    }

    private void logJob(SchedulerJobInfo jobInfo, String event) {
        log.info(">>>>> appName = [{}], jobName = [{}] {}.", jobInfo.getAppName(), jobInfo.getJobName(), event);
    }


    /**
     * Any failure counts as absent, which leads saveOrUpdate to schedule the job anew when it is
     * enabled.
     */
    private boolean existsJobDetail(JobDetail jobDetail) {
        try {
            return scheduler.checkExists(jobDetail.getKey());
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Same rule as existsJobDetail, applied to the trigger key.
     */
    private boolean existsTrigger(Trigger trigger) {
        try {
            return scheduler.checkExists(trigger.getKey());
        } catch (Exception e) {
            return false;
        }
    }
}
