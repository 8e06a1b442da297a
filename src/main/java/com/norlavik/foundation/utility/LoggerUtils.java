/*
 * Fills and clears the Log4j ThreadContext of the current thread, so log lines carry job id, trace
 * id, interface type, input file name and transaction number. Values are set per thread, so work
 * handed to another thread does not carry them.
 */
package com.norlavik.foundation.utility;

import com.norlavik.foundation.consts.CommonConstants;
import com.norlavik.foundation.consts.JobConstants;

import java.util.Map;

import org.apache.logging.log4j.ThreadContext;

public class LoggerUtils {

    public static void setJobLogAttributes(Map<String, String> parameter) {
        ThreadContext.put(JobConstants.JOB_ID, parameter.get(JobConstants.JOB_ID));
        // The trace id reuses the job id, so one job run shares a single trace id.
        ThreadContext.put(CommonConstants.TRACE_ID, parameter.get(JobConstants.JOB_ID));
        ThreadContext.put(JobConstants.INTERFACE_TYPE, parameter.get(JobConstants.INTERFACE_TYPE));
    }

    public static void setFileNameInContext(String fileName) {
        ThreadContext.put(JobConstants.INPUT_FILE_NAME, fileName);
    }

    public static void setTransactionNuInContext(String transactionNo) {
        ThreadContext.put(JobConstants.TRANSACTION_NUMBER, transactionNo);
    }

    /**
     * String.valueOf turns a null value into the string "null" rather than removing the key.
     */
    public static void setInContext(String key, Object value) {
        ThreadContext.put(key, String.valueOf(value));
    }

    public static void setInContext(Map<String, Object> values) {
        values.forEach((key, value) -> ThreadContext.put(key, String.valueOf(value)));
    }

    /**
     * The transaction number and any keys added with setInContext are not removed here; only
     * clearAllLogAttributes removes them.
     */
    public static void clearJobLogAttributes() {
        ThreadContext.remove(JobConstants.JOB_ID);
        ThreadContext.remove(JobConstants.INTERFACE_TYPE);
        ThreadContext.remove(JobConstants.INPUT_FILE_NAME);
        ThreadContext.remove(CommonConstants.TRACE_ID);
    }

    public static void clearAllLogAttributes() {
        ThreadContext.clearAll();
    }

}
