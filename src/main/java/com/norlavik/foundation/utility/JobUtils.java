/*
 * Flattens Spring Batch job parameters into a String-to-String map, from either a running
 * JobExecution or a JobParametersBuilder. Values go through String.valueOf, so a null value
 * becomes "null", and the HashMap keeps no ordering.
 */
package com.norlavik.foundation.utility;

import java.util.HashMap;
import java.util.Map;

import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.JobParametersBuilder;

public class JobUtils {

    public static Map<String, String> getParametersMap(JobExecution jobExecution) {
        Map<String, String> parameters = new HashMap<>();
        jobExecution.getJobParameters().getParameters().forEach((key, jobParameter) -> {
            parameters.put(key, String.valueOf(jobParameter.getValue()));
        });
        return parameters;
    }

    /**
     * Builds a JobParameters snapshot from the builder first, so later changes to the builder do
     * not show in the returned map.
     */
    public static Map<String, String> getParametersMap(JobParametersBuilder jobParameters) {
        Map<String, String> parameters = new HashMap<>();
        jobParameters.toJobParameters().getParameters().forEach((key, jobParameter) -> {
            parameters.put(key, String.valueOf(jobParameter.getValue()));
        });
        return parameters;
    }

}
