/*
 * Wraps a Log4j extended logger, keeping its name and message factory, and adds two trace-level
 * helpers that record a method's arguments on entry and its result on exit. Both build a map from
 * each non-null value's class name to either the value itself, for classes whose name contains
 * "java.lang", or JsonUtils.convert of it. They then format that map into a fixed entry or exit
 * pattern, and build nothing when trace is disabled.
 */
package com.norlavik.foundation.logger;

import com.norlavik.foundation.utility.JsonUtils;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.spi.ExtendedLogger;
import org.apache.logging.log4j.spi.ExtendedLoggerWrapper;

/**
 * Logger Implementation with method entry and exit tracing.
 */
public class CustomLogger extends ExtendedLoggerWrapper {

    /**
     * {0} takes the method name and {1} the map, which MessageFormat renders through the map's
     * string form.
     */
    private static final String METHOD_ENTRY_FORMAT = "Entry [{0}] ----> Parameter:-> {1} >> ";
    private static final String METHOD_EXIT_FORMAT = "Exit [{0}] ----> {1} << ";

    public CustomLogger(ExtendedLogger logger) {
        super(logger, logger.getName(), logger.getMessageFactory());
    }

    /**
     * Used for capturing Method arguments.
     */
    public void methodEntryArr(String method, Object[] parameter) {
        /** Log if Trace level logging is enabled **/
        if (isTraceEnabled()) {
            // Keys are class names, so two arguments of one class keep only the later one: ("a",
            // "b") logs just java.lang.String=b; HashMap also gives no fixed order.
            Map<String, Object> typeValue = new HashMap<>();
            // parameter itself must not be null; null elements are skipped and add no key.
            for (Object obj : parameter) {
                if (null != obj) {
                    if(!obj.getClass().getName().contains("java.lang")){
                        typeValue.put(obj.getClass().getName(), JsonUtils.convert(obj));
                    }else{
                        typeValue.put(obj.getClass().getName(),obj);
                    }
                }
            }
            trace(MessageFormat.format(METHOD_ENTRY_FORMAT, method, typeValue));
        }
    }

    /**
     * Used for capturing the Method result.
     */
    public void methodExit(String method, Object result) {
        /** Log if Trace level logging is enabled **/
        if (isTraceEnabled()) {
            Map<String, Object> typeValue = new HashMap<>();
            if (null != result) {
                if(!result.getClass().getName().contains("java.lang")){
                    typeValue.put(result.getClass().getName(), JsonUtils.convert(result));
                }else{
                    typeValue.put(result.getClass().getName(),result);
                }
            }
            // A null result leaves the map empty, so the exit line shows {}.
            trace(MessageFormat.format(METHOD_EXIT_FORMAT, method, typeValue));
        }
    }
}
