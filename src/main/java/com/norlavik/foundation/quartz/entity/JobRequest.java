/*
 * Request body naming one job by jobName and appName, used by the trigger, pause, resume and
 * delete endpoints. Unknown JSON fields are ignored, and null fields are omitted when serialized.
 */
package com.norlavik.foundation.quartz.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.norlavik.foundation.quartz.entity.enums.AppNames;

import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class JobRequest {

	/**
	 * Specify name of Job
	 */
	@NotEmpty
	@NotNull
	private String jobName;

	@NotNull
	private AppNames appName;

}
