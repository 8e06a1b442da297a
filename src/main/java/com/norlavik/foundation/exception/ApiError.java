/*
 * Serializes an API error as JSON with a status, a message and a debug message, and describes each
 * rejected request field with the nested ApiSubError. NON_NULL leaves any unset field out of the
 * output, and Lombok supplies getters, setters, a builder and both constructors.
 */
package com.norlavik.foundation.exception;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Error of an API call, carried by {@link com.norlavik.foundation.exception.error.Result}.
 */
@Getter
@Setter
@ToString
@Builder
@AllArgsConstructor
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ApiError {

    @JsonProperty("status")
    private Integer status;

    @JsonProperty("message")
    private String message;

    @JsonProperty("debugMessage")
    private String debugMessage;

    /**
     * Error of one request parameter.
     */
    @Getter
    @Setter
    @ToString
    @Builder
    @AllArgsConstructor
    @NoArgsConstructor
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class ApiSubError {

        @JsonProperty("field")
        private String field;

        /**
         * Typed as Object so that a rejected value of any type is written as it was given.
         */
        @JsonProperty("rejectedValue")
        private Object rejectedValue;

        @JsonProperty("message")
        private String message;
    }
}
