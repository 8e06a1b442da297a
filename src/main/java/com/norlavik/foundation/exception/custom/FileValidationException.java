/*
 * Unchecked exception for a failed file check, with fluent accessors for the input lines and the
 * start, failing and end line numbers, all set after construction.
 */
package com.norlavik.foundation.exception.custom;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Accessors(fluent = true)
@Setter
@Getter
public class FileValidationException extends RuntimeException {

    private List<String> inputs;
    private int startLineNumber;
    private int erredLineNumber;
    private int endLineNumber;

    public FileValidationException(String message, Throwable cause) {
        super(message, cause);
    }

}
