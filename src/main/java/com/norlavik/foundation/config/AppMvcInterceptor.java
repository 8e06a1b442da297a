/*
 * Sets a per-request trace id in the Log4j ThreadContext before each MVC handler runs. It uses the
 * X-Trace-Id header when present and non-empty, and a new random UUID otherwise. The same value is
 * also stored under the job id key.
 */
package com.norlavik.foundation.config;

import com.norlavik.foundation.consts.CommonConstants;
import com.norlavik.foundation.consts.JobConstants;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.UUID;

import org.apache.logging.log4j.ThreadContext;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.HandlerInterceptor;

@Component
public class AppMvcInterceptor implements HandlerInterceptor {

    public AppMvcInterceptor() {
        // This runs once, on the thread that creates the bean, so requests on other threads do not
        // see this value.
        ThreadContext.put(CommonConstants.TRACE_ID, UUID.randomUUID().toString());
    }

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response,
                             Object handler) {

        String traceID = UUID.randomUUID().toString();

        if (request.getHeader(CommonConstants.TRACE_HEADER) != null
                && !request.getHeader(CommonConstants.TRACE_HEADER).isEmpty()) {
            traceID = request.getHeader(CommonConstants.TRACE_HEADER);
        }

        ThreadContext.put(CommonConstants.TRACE_ID, traceID);

        // The job id key gets the trace id, so log lines from request handling carry matching
        // values for both keys.
        ThreadContext.put(JobConstants.JOB_ID, traceID);

        // Always true: the request always proceeds to its handler.
        return true;
    }
}
