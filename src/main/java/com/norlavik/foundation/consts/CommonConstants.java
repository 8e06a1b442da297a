/*
 * Shared string keys: the trace header name and log-context key read by the MVC interceptor, plus
 * message-type, direction and file-extension names.
 */
package com.norlavik.foundation.consts;

public class CommonConstants {
    public static String TRACE_HEADER = "X-Trace-Id";
    public static String TRACE_ID = "traceId";

    public static String MSG_TYPE = "msg_type";

    public static String SPLITTER = "-";
    public static String INBOUND = "inbound";

    public static String OUTBOUND = "outbound";

    public static String FILE_EXTENSION = "fileExtension";

}
