package com.norlavik.foundation.utility;

import com.norlavik.foundation.consts.CommonConstants;

import java.util.Map;

import org.apache.logging.log4j.ThreadContext;

public class LoggerUtils {

    /**
     * The job id is stored under both jobId and the trace id key so log lines carry it twice.
     */
    public static void setJobLogAttributes(Map<String, String> parameter) {
        ThreadContext.put("jobId", parameter.get("jobId"));
        ThreadContext.put(CommonConstants.TRACE_ID, parameter.get("jobId"));
        ThreadContext.put("interfaceType", parameter.get("interfaceType"));
    }

    public static void setFileNameInContext(String fileName) {
        ThreadContext.put("filename", fileName);
    }

    public static void setTransactionNuInContext(String transactionNo) {
        ThreadContext.put("transactionNo", transactionNo);
    }

    public static void setInContext(String key, Object value) {
        ThreadContext.put(key, String.valueOf(value));
    }

    public static void setInContext(Map<String, Object> values) {
        values.forEach((key, value) -> ThreadContext.put(key, String.valueOf(value)));
    }

    /**
     * Removes only the job keys and filename; transactionNo and keys set through setInContext stay
     * until clearAllLogAttributes.
     */
    public static void clearJobLogAttributes() {
        ThreadContext.remove("jobId");
        ThreadContext.remove("interfaceType");
        ThreadContext.remove("filename");
        ThreadContext.remove(CommonConstants.TRACE_ID);
    }

    public static void clearAllLogAttributes() {
        ThreadContext.clearAll();
    }

}
