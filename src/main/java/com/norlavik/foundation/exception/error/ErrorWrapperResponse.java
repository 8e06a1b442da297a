/*
 * Top-level JSON body for an error reply, pairing a Result with a list of parameter-level
 * sub-errors, and leaving out any field that is null.
 */
package com.norlavik.foundation.exception.error;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.norlavik.foundation.exception.ApiError;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Wrapper for error responses.
 *
 */
@Getter
@Setter
@ToString
@Builder
@AllArgsConstructor
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ErrorWrapperResponse {

    @JsonProperty("result")
    private Result result;

    /**
     * Serialised under the name parameterErrors rather than the Java field name.
     */
    @JsonProperty("parameterErrors")
    private List<ApiError.ApiSubError> subErrors;

}
