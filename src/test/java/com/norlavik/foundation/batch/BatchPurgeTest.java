/*
 * Checks the purge of Spring Batch's metadata tables. runOldAndNew launches a one-step job twice
 * and dates the first execution 61 days back. The endpoint test then calls /purge/batch-tables on
 * the shared service, while the cron test starts a second application on its own database with a
 * purge cron that fires every second, and polls until the old execution is gone. In both tests,
 * only the old execution may disappear.
 */
package com.norlavik.foundation.batch;

import static org.assertj.core.api.Assertions.assertThat;

import com.norlavik.foundation.FoundationApplication;
import com.norlavik.foundation.ServiceTest;

import org.junit.jupiter.api.Test;
import org.springframework.batch.core.Job;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.JobParametersBuilder;
import org.springframework.batch.core.job.builder.JobBuilder;
import org.springframework.batch.core.launch.JobLauncher;
import org.springframework.batch.core.repository.JobRepository;
import org.springframework.batch.core.step.builder.StepBuilder;
import org.springframework.batch.repeat.RepeatStatus;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.PlatformTransactionManager;

class BatchPurgeTest extends ServiceTest {

    /**
     * Counts the joined rows of one execution. The LEFT JOINs keep an execution with no steps or
     * parameters at 1, so 0 means the execution row itself is gone.
     */
    private static final String COUNT = "SELECT COUNT(*) FROM BATCH_JOB_EXECUTION e"
            + " JOIN BATCH_JOB_INSTANCE i ON i.JOB_INSTANCE_ID = e.JOB_INSTANCE_ID"
            + " LEFT JOIN BATCH_STEP_EXECUTION s ON s.JOB_EXECUTION_ID = e.JOB_EXECUTION_ID"
            + " LEFT JOIN BATCH_JOB_EXECUTION_PARAMS p ON p.JOB_EXECUTION_ID = e.JOB_EXECUTION_ID WHERE e.JOB_EXECUTION_ID = ?";

    /* Runs a real batch job twice and dates the first execution back past the retention days */
    static JobExecution[] runOldAndNew(ApplicationContext context) throws Exception {
        JobRepository repository = context.getBean(JobRepository.class);
        Job job = new JobBuilder("purgeSample", repository)
                .start(new StepBuilder("step", repository).tasklet((contribution, chunk) -> RepeatStatus.FINISHED,
                        context.getBean(PlatformTransactionManager.class)).build())
                .build();
        JobLauncher launcher = context.getBean(JobLauncher.class);
        // A fresh run parameter makes each launch a new job instance; equal parameters would find
        // the first instance already complete.
        JobExecution old = launcher.run(job, new JobParametersBuilder().addLong("run", System.nanoTime()).toJobParameters());
        JobExecution recent = launcher.run(job, new JobParametersBuilder().addLong("run", System.nanoTime()).toJobParameters());
        // Sixty-one days put this execution past the retention window, while the second execution
        // keeps its current time.
        context.getBean(JdbcTemplate.class).update("UPDATE BATCH_JOB_EXECUTION SET CREATE_TIME = NOW() - INTERVAL 61 DAY WHERE JOB_EXECUTION_ID = ?", old.getId());
        return new JobExecution[]{old, recent};
    }

    static int rows(ApplicationContext context, JobExecution execution) {
        return context.getBean(JdbcTemplate.class).queryForObject(COUNT, Integer.class, execution.getId());
    }

    static int instances(ApplicationContext context, JobExecution execution) {
        // Counts the job instance row, to check that it goes together with its execution.
        return context.getBean(JdbcTemplate.class).queryForObject("SELECT COUNT(*) FROM BATCH_JOB_INSTANCE WHERE JOB_INSTANCE_ID = ?",
                Integer.class, execution.getJobInstance().getId());
    }

    @Test
    void endpointRemovesOnlyExecutionsPastRetention(ApplicationContext context) throws Exception {
        JobExecution[] runs = runOldAndNew(context);
        assertThat(rows(context, runs[0])).isPositive();
        // The endpoint answers with this fixed text once the purge has run.
        assertThat(rest.getForObject("/purge/batch-tables", String.class)).isEqualTo("batch tables purging Finished");
        assertThat(rows(context, runs[0])).isZero();
        assertThat(instances(context, runs[0])).isZero();
        assertThat(rows(context, runs[1])).isPositive();
        assertThat(instances(context, runs[1])).isOne();
    }

    @Test
    void cronRunsThePurgeOnItsSchedule() throws Exception {
        try (ConfigurableApplicationContext context = SpringApplication.run(FoundationApplication.class, "--server.port=0",
                "--spring.datasource.url=jdbc:mariadb://localhost:3306/foundation_purge?createDatabaseIfNotExist=true",
                "--purge.batch.cron=* * * * * *", "--spring.quartz.scheduler-name=purge")) {
            JobExecution[] runs = runOldAndNew(context);
            // Waits at most 50 × 100 ms, five seconds, for a purge run.
            for (int i = 0; i < 50 && rows(context, runs[0]) > 0; i++) {
                Thread.sleep(100);
            }
            assertThat(rows(context, runs[0])).isZero();
            assertThat(rows(context, runs[1])).isPositive();
        }
    }
}
