/*
 * Starts the whole application twice in turn on one MariaDB database, which is dropped first, and
 * checks what the second start finds. The first run keeps batch purge off, creates two repeating
 * jobs over REST and pauses one of them. The second run changes the class of the settings job and
 * leaves purge at its default. Both runs share the port-0 server, the database URL and the Quartz
 * scheduler name that args builds.
 */
package com.norlavik.foundation;

import static org.assertj.core.api.Assertions.assertThat;

import com.norlavik.foundation.quartz.CountingJob;

import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;

/* The service stopped and started again on the same database */
class RestartTest {

    /**
     * createDatabaseIfNotExist lets the driver create the database again after dropDatabase has
     * removed it.
     */
    private static final String URL = "--spring.datasource.url=jdbc:mariadb://localhost:3306/foundation_restart?createDatabaseIfNotExist=true";
    // Quartz keeps its data sources by scheduler name for the whole JVM
    private static final String SCHEDULER = "--spring.quartz.scheduler-name=restart";

    /**
     * Differs from CountingJob only in its class name, which is what the second run checks.
     */
    public static class RenamedJob extends CountingJob {
    }

    /* A SCHEDULER job of the settings, with the given class */
    private static String[] args(Class<?> jobClass, String... more) {
        // Port 0 lets the server pick a free port, and the 2099 cron keeps the settings job from
        // firing during the test. The extra arguments follow the fixed ones.
        return Stream.concat(Stream.of("--server.port=0", URL, SCHEDULER, "--jobs.prop.jobName=propJob", "--jobs.prop.type=SCHEDULER",
                "--jobs.prop.isenabled=true", "--jobs.prop.cron=0 0 0 1 1 ? 2099", "--jobs.prop.jobClass=" + jobClass.getName()), Stream.of(more)).toArray(String[]::new);
    }

    private static TestRestTemplate rest(ConfigurableApplicationContext context) {
        // local.server.port holds the port actually chosen, since 0 was asked for.
        return new TestRestTemplate(new org.springframework.boot.web.client.RestTemplateBuilder()
                .rootUri("http://localhost:" + context.getEnvironment().getProperty("local.server.port")));
    }

    private static void send(TestRestTemplate rest, HttpMethod method, String path, Map<String, Object> body) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        assertThat(rest.exchange("/api/v1/jobs" + path, method, new HttpEntity<>(body, headers), Map.class).getStatusCode()).isEqualTo(HttpStatus.OK);
    }

    private static Map<String, Object> job(TestRestTemplate rest, String name) {
        List<Map<String, Object>> jobs = rest.getForObject("/api/v1/jobs?jobName=" + name, List.class);
        assertThat(jobs).hasSize(1);
        return jobs.get(0);
    }

    private static int procedures(ConfigurableApplicationContext context) {
        // Counts the purge procedure in this schema: the test expects 0 while purge is disabled
        // and 1 once it is enabled.
        return context.getBean(JdbcTemplate.class).queryForObject("SELECT COUNT(*) FROM information_schema.ROUTINES"
                + " WHERE ROUTINE_SCHEMA = 'foundation_restart' AND ROUTINE_NAME = 'BATCH_TABLE_CLEANUP'", Integer.class);
    }

    @Test
    void jobsAndStatesOutliveARestartAndPurgeIsOnlyThereWhenEnabled() throws Exception {
        ServiceTest.dropDatabase("foundation_restart");
        // The nanoTime suffix keeps these job names unique.
        String name = "kept" + System.nanoTime();
        try (ConfigurableApplicationContext first = SpringApplication.run(FoundationApplication.class, args(CountingJob.class,
                "--purge.batch.enabled=false"))) {
            TestRestTemplate rest = rest(first);
            for (String job : List.of(name + "a", name + "p")) {
                // cronJob false makes each of them a repeating job rather than a cron one; the p
                // job is paused next, and the a job stays active.
                send(rest, HttpMethod.POST, "", Map.of("jobName", job, "jobClass", "com.norlavik.foundation.quartz.CountingJob",
                        "appName", "MAOUTILITIES", "cronJob", false, "repeatTime", 3_600_000, "isEnabled", true));
            }
            send(rest, HttpMethod.PUT, "/pause", Map.of("jobName", name + "p", "appName", "MAOUTILITIES"));
            // With purge disabled, the purge endpoint is not there at all.
            assertThat(rest.getForEntity("/purge/batch-tables", String.class).getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
            assertThat(procedures(first)).isZero();
        }
        // No purge flag is given here, so the default applies, and under it the test expects the
        // procedure to exist.
        try (ConfigurableApplicationContext second = SpringApplication.run(FoundationApplication.class, args(RenamedJob.class))) {
            TestRestTemplate rest = rest(second);
            // the job of the settings changed its class: its one row and its Quartz job take the new class
            assertThat(job(rest, "propJob")).containsEntry("jobClass", RenamedJob.class.getName()).containsEntry("jobStatus", "NORMAL");
            // The Quartz job is keyed by the settings job's name in the group MAOUtilities.
            assertThat(second.getBean(Scheduler.class).getJobDetail(new JobKey("propJob", "MAOUtilities")).getJobClass()).isEqualTo(RenamedJob.class);
            assertThat(job(rest, name + "a")).containsEntry("jobStatus", "NORMAL");
            // The pause made before the restart survives it, and the enabled flag stays off as
            // well.
            assertThat(job(rest, name + "p")).containsEntry("jobStatus", "PAUSED").containsEntry("isEnabled", false);
            assertThat(procedures(second)).isOne();
        }
    }
}
