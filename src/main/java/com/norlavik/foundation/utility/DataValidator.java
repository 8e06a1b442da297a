package com.norlavik.foundation.utility;

import jakarta.validation.Validation;
import jakarta.validation.Validator;

import java.util.List;

/* Jakarta Bean Validation of a mapped item */
public class DataValidator {

    private static final Validator validator = Validation.buildDefaultValidatorFactory().getValidator();

    /**
     * One text per violated constraint, naming the field; empty when the item is valid.
     */
    public static List<String> validate(Object item) {
        return validator.validate(item).stream()
                .map(violation -> violation.getPropertyPath() + " " + violation.getMessage())
                .sorted()
                .toList();
    }
}
