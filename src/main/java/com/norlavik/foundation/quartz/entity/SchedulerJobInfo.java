/*
 * JPA entity, and also request body, for one scheduled job definition stored in
 * scheduler_job_info, where each pair of jobName and jobClass must be unique. It records the job
 * class name, a cron expression, a repeat interval in milliseconds, a cronJob flag, an enabled
 * flag, the owning app and a data map stored as JSON. jobStatus is transient and never written to
 * the table.
 */
package com.norlavik.foundation.quartz.entity;

import static com.norlavik.foundation.quartz.conts.EntityConstants.SCHEDULER_JOB_INFO_TABLE;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.norlavik.foundation.quartz.convertor.MapAttributeConverter;
import com.norlavik.foundation.quartz.entity.enums.AppNames;

import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

import java.util.HashMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table(name = SCHEDULER_JOB_INFO_TABLE,
	uniqueConstraints = @UniqueConstraint(name = "jobName_jobClass_unq", columnNames = {"jobName", "jobClass"}))
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SchedulerJobInfo {

	// The database assigns the id on insert through an identity column, so it stays null on a new
	// instance until that instance is saved.
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long jobId;
	/**
	 * Specify name of Job
	 */
	@NotEmpty
	@NotNull
	private String jobName;
	/**
	 * Job status, not persisted
	 */
	private transient String jobStatus;
	/**
	 * Specify the java class that Job belong to
	 */
	@NotEmpty
	@NotNull
	private String jobClass;
	/**
	 * Cron Expression: Specify Job Cron
	 */
	private String cronExpression;
	/**
	 * Job description
	 */
	private String description;
	// Stored as the constant's name, so renaming an AppNames constant breaks loading of rows saved
	// under the old name.
	@NotNull
	@Enumerated(EnumType.STRING)
	private AppNames appName;
	/**
	 * repeatTime: interval between runs in milliseconds for simple triggers
	 */
	@Builder.Default
	private Long repeatTime = 1L;
	// Has no default, so it is null unless the request or the builder sets it.
	private Boolean cronJob;
	// @Builder.Default makes builder-built instances start disabled with an empty mutable map
	// instead of null.
	@Builder.Default
	private Boolean isEnabled = false;
	// Written as a JSON string by MapAttributeConverter. A blank or unparsable stored value loads
	// back as null, not as an empty map.
	@Builder.Default
	@Convert(converter = MapAttributeConverter.class)
	private Map<String, String> jobData = new HashMap<>();

}
