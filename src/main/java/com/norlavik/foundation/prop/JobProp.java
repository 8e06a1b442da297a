/*
 * Binds each jobs.<key>.* group of settings into a JobDetail stored under <key>, so the tests'
 * jobs.counted.jobName=propJob yields an entry named counted whose jobName is propJob. A
 * Destination then maps interface names to queues or to file paths.
 */
package com.norlavik.foundation.prop;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Jobs by key, bound from the jobs.* settings.
 */
@Component
@ConfigurationProperties(prefix = "jobs")
public class JobProp extends HashMap<String, JobProp.JobDetail> {

    public enum JobType {
        SCHEDULER
    }

    public enum DestType {
        AZURE_BUS, JMS, PUB_SUB, SFTP, MAO_API, POST_MIF, CUSTOM
    }

    @Data
    public static class JobDetail {
        private String jobName;
        private String jobClass;
        /**
         * A primitive, so a job that never sets it binds as false.
         */
        private boolean isenabled;
        private String cron;
        private String description;
        private JobType type;
        private String rootDirectory;
        private String dropDirectory;
        private Destination destination;
        /**
         * Primitive longs, so an unset value binds as 0.
         */
        private long pollFrequencyInSecond;
        private long maxFilesPerPoll;
    }

    @Data
    public static class Destination {
        private DestType destType;
        // keyed by interface name
        private Map<String, QueueInfo> queues = new HashMap<>();
        // keyed by interface name
        private Map<String, FileInfo> paths = new HashMap<>();
    }

    @Data
    public static class QueueInfo {
        private String name;
        /**
         * Starts empty, so a queue with no headers set gets an empty map rather than null.
         */
        private Map<String, String> headers = new HashMap<>();
    }

    @Data
    public static class FileInfo {
        private String path;
    }
}
