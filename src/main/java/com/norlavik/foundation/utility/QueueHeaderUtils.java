/*
 * Builds the header map for a queue message from fixed keys plus optional extras supplied by the
 * caller.
 */
package com.norlavik.foundation.utility;

import java.util.HashMap;
import java.util.Map;

public class QueueHeaderUtils {

    public static final String ORG = "Organization";
    public static final String USER = "User";
    public static final String REF_KEY_1 = "REF_KEY_1";
    public static final String MSG_ID_PK = "MSG_ID_PK";
    public static final String USER_VALUE = "mao_interface";

    /**
     * The fixed entries go in first and putAll runs last, so an extra with the same key, for
     * example "User", replaces the fixed value. Null arguments are stored as null values, and a
     * null extras map is skipped.
     */
    public static HashMap<String, String> generateQueueHeaders(String org, String refKey1, String msgId,
                                                               Map<String, String> queueHeader) {
        HashMap<String, String> queueHeaders = new HashMap<>();
        queueHeaders.put(ORG, org);
        queueHeaders.put(USER, USER_VALUE);
        queueHeaders.put(REF_KEY_1, refKey1);
        queueHeaders.put(MSG_ID_PK, msgId);
        if (queueHeader != null)
            queueHeaders.putAll(queueHeader);
        return queueHeaders;
    }
}
