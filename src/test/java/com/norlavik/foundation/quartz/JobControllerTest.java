/*
 * Drives the /api/v1/jobs endpoints of the shared service. POST creates or updates a job, and GET
 * lists jobs filtered by jobName or jobGroup. PUT /sync, /pause, /resume and /trigger, and DELETE,
 * act on one job named by jobName and appName. Each test checks the listed row's jobStatus and
 * isEnabled, and relies on ServiceTest's settings jobs: propJob is the one that sync writes,
 * pollJob has no type, and brokenJob names a class that does not exist. JUnit builds a new
 * instance for each test, so the nanoTime name differs in each one and tests sharing one database
 * and scheduler never meet.
 */
package com.norlavik.foundation.quartz;

import static org.assertj.core.api.Assertions.assertThat;

import com.norlavik.foundation.ServiceTest;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

class JobControllerTest extends ServiceTest {

    private static final String JOBS = "/api/v1/jobs";
    private final String name = "job" + System.nanoTime();

    /**
     * Every call sends JSON and reads the answer, whether a job or an error, as a map.
     */
    private ResponseEntity<Map> call(HttpMethod method, String path, Object body) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        return rest.exchange(JOBS + path, method, new HttpEntity<>(body, headers), Map.class);
    }

    private ResponseEntity<Map> create(String jobName, boolean cron, boolean enabled) {
        // The 2099 cron keeps cron jobs from firing on their own, which the trigger test relies
        // on.
        return call(HttpMethod.POST, "", Map.of("jobName", jobName, "jobClass", CountingJob.class.getName(), "appName", "MAOUTILITIES",
                "cronJob", cron, "cronExpression", "0 0 0 1 1 ? 2099", "repeatTime", 3_600_000, "isEnabled", enabled));
    }

    private Map<String, Object> job(String jobName) {
        List<Map<String, Object>> jobs = rest.getForObject(JOBS + "?jobName=" + jobName, List.class);
        // Gives null when no row has that name.
        return jobs.isEmpty() ? null : jobs.get(0);
    }

    private Map<String, String> request(String jobName) {
        return Map.of("jobName", jobName, "appName", "MAOUTILITIES");
    }

    @Test
    void syncWritesSchedulerJobsOfTheSettingsOnce() {
        assertThat(call(HttpMethod.PUT, "/sync", null).getStatusCode()).isEqualTo(HttpStatus.OK);
        // A second sync must leave propJob's single row as it was.
        assertThat(call(HttpMethod.PUT, "/sync", null).getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(rest.getForObject(JOBS + "?jobName=propJob", List.class)).hasSize(1);
        assertThat(job("propJob")).containsEntry("jobStatus", "NORMAL").containsEntry("isEnabled", true);
        // pollJob has no SCHEDULER type, so sync writes no row for it.
        assertThat(job("pollJob")).isNull();
    }

    @Test
    void syncSchedulesAResumedJobThoughAnEarlierJobHasNoClass() {
        create(name, true, false);
        // The job was created disabled; resume turns it on before the sync.
        call(HttpMethod.PUT, "/resume", request(name));
        // brokenJob's class cannot be loaded, yet sync still answers 200 and schedules this job.
        assertThat(call(HttpMethod.PUT, "/sync", null).getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(job(name)).containsEntry("jobStatus", "NORMAL").containsEntry("isEnabled", true);
    }

    @Test
    void createdJobsAreListedAndFiltered() {
        assertThat(create(name + "c", true, true).getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(create(name + "r", false, true).getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(create(name + "d", true, false).getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(job(name + "c")).containsEntry("jobStatus", "NORMAL").containsEntry("cronJob", true);
        assertThat(job(name + "r")).containsEntry("jobStatus", "NORMAL").containsEntry("cronJob", false);
        assertThat(job(name + "d")).containsEntry("isEnabled", false);
        List<Map<String, Object>> group = rest.getForObject(JOBS + "?jobGroup=MAOUTILITIES", List.class);
        List<Map<String, Object>> all = rest.getForObject(JOBS, List.class);
        // propJob is expected in the MAOUTILITIES group beside the created jobs.
        assertThat(group).extracting(j -> j.get("jobName")).contains(name + "c", name + "r", name + "d", "propJob");
        assertThat(all).hasSizeGreaterThanOrEqualTo(group.size());
        // metaData reports whether the Quartz scheduler has started.
        assertThat(rest.getForObject(JOBS + "/metaData", Map.class)).containsEntry("started", true);
    }

    @Test
    void updatingAJobReschedulesTheSameRow() {
        create(name, true, true);
        Map<String, Object> body = Map.of("jobName", name, "jobClass", CountingJob.class.getName(), "appName", "MAOUTILITIES",
                "cronJob", true, "cronExpression", "0 0 0 2 1 ? 2099", "isEnabled", true);
        // A POST for an existing name updates that job, leaving still one row, now with the new
        // cron.
        assertThat(call(HttpMethod.POST, "", body).getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(rest.getForObject(JOBS + "?jobName=" + name, List.class)).hasSize(1);
        assertThat(job(name)).containsEntry("cronExpression", "0 0 0 2 1 ? 2099").containsEntry("jobStatus", "NORMAL");
    }

    @Test
    void pauseAndResumeChangeQuartzStateAndEnabledFlag() {
        create(name, true, true);
        assertThat(call(HttpMethod.PUT, "/pause", request(name)).getStatusCode()).isEqualTo(HttpStatus.OK);
        // Pausing also clears isEnabled, and resuming sets it again.
        assertThat(job(name)).containsEntry("jobStatus", "PAUSED").containsEntry("isEnabled", false);
        assertThat(call(HttpMethod.PUT, "/resume", request(name)).getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(job(name)).containsEntry("jobStatus", "NORMAL").containsEntry("isEnabled", true);
    }

    @Test
    void triggerRunsTheJobNow() throws InterruptedException {
        create(name, true, true);
        assertThat(CountingJob.runs).doesNotContainKey(name);
        assertThat(call(HttpMethod.PUT, "/trigger", request(name)).getStatusCode()).isEqualTo(HttpStatus.OK);
        // Quartz runs the job on its own thread, so the test waits up to 100 × 100 ms, ten
        // seconds.
        for (int i = 0; i < 100 && !CountingJob.runs.containsKey(name); i++) {
            Thread.sleep(100);
        }
        assertThat(CountingJob.runs).containsEntry(name, 1);
    }

    @Test
    void deleteRemovesRowAndQuartzJob() {
        create(name, false, true);
        assertThat(call(HttpMethod.DELETE, "", request(name)).getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(job(name)).isNull();
        // After deletion, the job cannot be triggered and the answer is 400.
        assertThat(call(HttpMethod.PUT, "/trigger", request(name)).getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
    }

    @Test
    void unknownJobOrClassAnswers400WithAMessage() {
        for (String path : List.of("/trigger", "/pause", "/resume")) {
            ResponseEntity<Map> answer = call(HttpMethod.PUT, path, request("missing" + name));
            assertThat(answer.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
            // Each unknown job answers 400 with this message.
            assertThat(answer.getBody()).containsEntry("msg", "No value present");
        }
        ResponseEntity<Map> answer = call(HttpMethod.POST, "", Map.of("jobName", name, "jobClass", "no.such.Job", "appName", "MAOUTILITIES", "cronJob", true));
        assertThat(answer.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        // An unloadable class answers 400 with only the class name as the message.
        assertThat(answer.getBody()).containsEntry("msg", "no.such.Job");
        // The failures leave the scheduler running.
        assertThat(rest.getForObject(JOBS + "/metaData", Map.class)).containsEntry("started", true);
    }
}
