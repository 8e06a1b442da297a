/*
 * Joins the messages of several exceptions and all their causes into one newline-separated string.
 * The LinkedHashSet drops repeated messages while keeping first-seen order. Null or empty messages
 * are skipped, and an empty list gives an empty string.
 */
package com.norlavik.foundation.utility;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ExceptionUtils {

    public static String extractErrorMessage(List<Throwable> exceptions) {
        Set<String> errorMessage = new LinkedHashSet<>();
        for (Throwable exception : exceptions) {
            while (exception != null) {
                if (org.springframework.util.StringUtils.hasLength(exception.getMessage())) {
                    errorMessage.add(exception.getMessage());
                }
                exception = exception.getCause();
            }
        }
        return String.join("\n", errorMessage);
    }
}
