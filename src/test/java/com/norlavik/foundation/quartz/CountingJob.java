package com.norlavik.foundation.quartz;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.quartz.JobExecutionContext;
import org.springframework.scheduling.quartz.QuartzJobBean;

/* A job class of a calling service: counts its runs by job name */
public class CountingJob extends QuartzJobBean {

    public static final Map<String, Integer> runs = new ConcurrentHashMap<>();

    @Override
    protected void executeInternal(JobExecutionContext context) {
        runs.merge(context.getJobDetail().getKey().getName(), 1, Integer::sum);
    }
}
