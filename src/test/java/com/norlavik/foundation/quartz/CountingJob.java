package com.norlavik.foundation.quartz;

import java.util.concurrent.atomic.AtomicInteger;

import org.quartz.JobExecutionContext;
import org.springframework.scheduling.quartz.QuartzJobBean;

/* A job class of a calling service: counts its runs */
public class CountingJob extends QuartzJobBean {

    public static final AtomicInteger runs = new AtomicInteger();

    @Override
    protected void executeInternal(JobExecutionContext context) {
        runs.incrementAndGet();
    }
}
