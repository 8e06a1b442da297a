package com.norlavik.foundation.exception.custom;

import java.util.List;

/**
 * A mapped line broke the constraints of its bean; the message names the interface and every
 * violation.
 */
public class DataValidationException extends RuntimeException {

    public DataValidationException(String interfaceName, List<String> violations) {
        super(String.format("Validation failed for interface %s: %s", interfaceName, String.join(", ", violations)));
    }
}
