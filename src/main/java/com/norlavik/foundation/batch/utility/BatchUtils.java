/*
 * Turns a list of job exceptions into one text report. Each exception yields a block: a header for
 * flat-file parse or file-validation errors, then the distinct messages along its cause chain.
 * Blocks are keyed by line number and joined in ascending key order.
 */
package com.norlavik.foundation.batch.utility;

import com.norlavik.foundation.exception.custom.FileValidationException;

import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.springframework.batch.item.file.FlatFileParseException;
import org.springframework.util.StringUtils;

public class BatchUtils {
  public static String extractErrorMessage(List<Throwable> exceptions) {
    // A TreeMap sorts blocks by line number whatever order the exceptions arrive in. An empty list
    // gives an empty string.
    Map<Integer, String> errorMap = new TreeMap<>();
    // Carries over between iterations, so an exception of another type takes the previous key plus
    // one, or 0 if it comes first.
    int erroredLine = 0;
    for (Throwable exception : exceptions) {
      List<String> errorMessages = new LinkedList<>();
      if (exception instanceof FlatFileParseException flatFileParseException) {
        erroredLine = flatFileParseException.getLineNumber();
        errorMessages.add(
            String.format("Error at line - %s: \n", flatFileParseException.getLineNumber()));
      } else if (exception instanceof FileValidationException fileValidationException) {
        erroredLine = fileValidationException.erredLineNumber();
        errorMessages.add(
            String.format(
                "Error processing lines %s to %s starting at line %s:  \n",
                fileValidationException.startLineNumber(),
                fileValidationException.endLineNumber(),
                fileValidationException.erredLineNumber()));
      }

      // Use a set to avoid duplicate messages
      Set<String> errors = new LinkedHashSet<>();
      // Walks the whole cause chain. The LinkedHashSet keeps first-seen order and drops repeated
      // messages.
      while (exception != null) {
        if (StringUtils.hasLength(exception.getMessage())) {
          errors.add(exception.getMessage() + "\n");
        }
        exception = exception.getCause();
      }
      errorMessages.addAll(errors);
      // A later exception with the same key replaces the earlier block.
      errorMap.put(erroredLine, String.join("", errorMessages));
      erroredLine++;
    }
    return String.join("", errorMap.values());
  }
}
