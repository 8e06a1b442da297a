/*
 * Exposes REST endpoints under api/v1/jobs that hand each request to JobSchedulerService: syncing
 * jobs, saving a job definition, reading metadata and job lists, and triggering, pausing, resuming
 * or deleting a job named by jobName and appName. The endpoints that wrap the service in try/catch
 * share one pattern. They start from a failed JobResponse and swap in a success only if the call
 * returns normally (or returns true, where it returns a boolean). Any exception's message is
 * copied into the body, and the body's valid flag then picks 200 or 400. The controller is
 * registered only when spring.quartz.enabled is true.
 */
package com.norlavik.foundation.quartz.controller;

import com.norlavik.foundation.aop.logger.LogEntryAndExit;
import com.norlavik.foundation.logger.CustomLogger;
import com.norlavik.foundation.logger.CustomLoggerFactory;
import com.norlavik.foundation.quartz.entity.JobRequest;
import com.norlavik.foundation.quartz.entity.JobResponse;
import com.norlavik.foundation.quartz.entity.SchedulerJobInfo;
import com.norlavik.foundation.quartz.entity.enums.AppNames;
import com.norlavik.foundation.quartz.service.JobSchedulerService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import org.quartz.SchedulerException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("api/v1/jobs")
@ConditionalOnProperty(value = "spring.quartz.enabled", havingValue = "true")
@Tag(name = "Job Service")
public class JobController {

	private final CustomLogger log = CustomLoggerFactory.getLogger(JobController.class);

	@Autowired
	private JobSchedulerService jobSchedulerService;

	@PutMapping("sync")
	@Operation(summary = "Sync Job from prop", description = "Sync Job from prop")
	@LogEntryAndExit
	public ResponseEntity<?> loadFromProp() {
		// The catch block calls setMsg on this same failure object, so valid stays false and the
		// exception text becomes msg, which may be null.
		JobResponse message = JobResponse.failure();
		try {
			jobSchedulerService.syncJobsToQuartz();
			message = JobResponse.success();
		} catch (final Exception e) {
			message.setMsg(e.getMessage());
			log.error("updateCron ex:", e);
		}
		// For example, if syncJobsToQuartz throws, the client gets status 400 with valid false and
		// msg set to the exception's message.
		return new ResponseEntity<>(message, message.isValid() ? HttpStatus.OK : HttpStatus.BAD_REQUEST);
	}

	@PostMapping
	@Operation(summary = "Create new Job", description = "Create new Job")
	@LogEntryAndExit
	public ResponseEntity<?> saveOrUpdate(@RequestBody @Valid SchedulerJobInfo job) {
		log.info("params, job = {}", job);
		JobResponse message = JobResponse.failure();
		try {
			// Because of @Valid, a body missing jobName, jobClass or appName is rejected during
			// binding, before this method runs.
			jobSchedulerService.saveOrUpdate(job);
			message = JobResponse.success();
		} catch (final Exception e) {
			message.setMsg(e.getMessage());
			log.error("updateCron ex:", e);
		}
		return new ResponseEntity<>(message, message.isValid() ? HttpStatus.OK : HttpStatus.BAD_REQUEST);
	}

	@GetMapping("metaData")
	@Operation(summary = "Get Job Metadata", description = "Get Job Metadata")
	@LogEntryAndExit
	public ResponseEntity<?> metaData() throws SchedulerException {
		// SchedulerException is not caught here, unlike the other endpoints, so it propagates to
		// Spring's exception handling instead of becoming a JobResponse.
		return new ResponseEntity<>(jobSchedulerService.getMetaData(), HttpStatus.OK);
	}

	@GetMapping
	@Operation(summary = "Get List of Jobs", description = "Get List of Jobs")
	@LogEntryAndExit
	public ResponseEntity<?> getAllJobs(@RequestParam(name = "jobName", required = false) final String jobName,
										@RequestParam(name = "jobGroup", required = false) final AppNames appName) {
		// The full list is returned only when neither filter is given, and an empty jobName counts
		// as absent. With either filter present, both values are passed on, so one of them may be
		// null. The jobGroup parameter is converted to an AppNames constant, so a value matching
		// no constant fails binding before this code runs.
		if (!(StringUtils.hasLength(jobName) || appName != null)) {
			return new ResponseEntity<>(jobSchedulerService.getAllJobList(), HttpStatus.OK);
		}
		return new ResponseEntity<>(jobSchedulerService.getByJobNameOrAppName(jobName, appName), HttpStatus.OK);
	}

	@PutMapping("trigger")
	@Operation(summary = "Trigger Job", description = "Trigger Job")
	@LogEntryAndExit
	public ResponseEntity<?> runJob(@RequestBody @Valid final JobRequest job) {
		JobResponse message = JobResponse.failure();
		try {
			// A false result keeps the failure response with no message, which gives the client
			// 400 with msg null.
			message = jobSchedulerService.startJobNow(job) ? JobResponse.success() : message;
		} catch (final Exception e) {
			message.setMsg(e.getMessage());
			log.error("runJob ex:", e);
		}
		return new ResponseEntity<>(message, message.isValid() ? HttpStatus.OK : HttpStatus.BAD_REQUEST);
	}

	@PutMapping(value = "pause", produces = {MediaType.APPLICATION_JSON_VALUE}, consumes = {MediaType.APPLICATION_JSON_VALUE})
	@Operation(summary = "Pause Job")
	@LogEntryAndExit
	public ResponseEntity<?> pauseJob(@RequestBody @Valid final JobRequest job) {
		JobResponse message = JobResponse.failure();
		try {
			// As in runJob, false from the service yields 400 with an empty msg.
			message = jobSchedulerService.pauseJob(job) ? JobResponse.success() : message;
		} catch (final Exception e) {
			message.setMsg(e.getMessage());
			log.error("pauseJob ex:", e);
		}
		return new ResponseEntity<>(message, message.isValid() ? HttpStatus.OK : HttpStatus.BAD_REQUEST);
	}

	@PutMapping(value = "resume", produces = {MediaType.APPLICATION_JSON_VALUE}, consumes = {MediaType.APPLICATION_JSON_VALUE})
	@Operation(summary = "Resume Job")
	@LogEntryAndExit
	public ResponseEntity<?> resumeJob(@RequestBody @Valid final JobRequest job) {
		JobResponse message = JobResponse.failure();
		try {
			message = jobSchedulerService.resumeJob(job) ? JobResponse.success() : message;
		} catch (final Exception e) {
			message.setMsg(e.getMessage());
			log.error("resumeJob ex:", e);
		}
		return new ResponseEntity<>(message, message.isValid() ? HttpStatus.OK : HttpStatus.BAD_REQUEST);
	}

	@DeleteMapping(produces = {MediaType.APPLICATION_JSON_VALUE}, consumes = {MediaType.APPLICATION_JSON_VALUE})
	@Operation(summary = "Delete Job")
	@LogEntryAndExit
	public ResponseEntity<?> deleteJob(@RequestBody @Valid final JobRequest job) {
		JobResponse message = JobResponse.failure();
		try {
			message = jobSchedulerService.deleteJob(job) ? JobResponse.success() : message;
		} catch (final Exception e) {
			message.setMsg(e.getMessage());
			log.error("deleteJob ex:", e);
		}
		return new ResponseEntity<>(message, message.isValid() ? HttpStatus.OK : HttpStatus.BAD_REQUEST);
	}

}
