/*
 * Generic JSON response envelope. Lombok generates the accessors, a builder, and no-argument and
 * all-argument constructors. Null fields are left out of the JSON, and unknown properties are
 * ignored when reading. Two hand-written constructors cover the common cases of data alone and
 * data with a success flag.
 */
package com.norlavik.foundation.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.springframework.http.HttpStatusCode;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(Include.NON_NULL)
@AllArgsConstructor
@NoArgsConstructor
@Builder
@Getter
@Setter
public class RsResponse<T> {

    /**
     * Builder.Default keeps true when a builder call does not set success.
     */
    @JsonProperty("success")
    @Builder.Default
    private Boolean success = true;

    @JsonProperty("data")
    private T data;

    @JsonProperty("message")
    private String message;

    /**
     * Serialised as "errorResponse", while the Java field is errorsResponse.
     */
    @JsonProperty("errorResponse")
    private Map<String, Object> errorsResponse;

    @JsonProperty("request")
    private Object request;

    @JsonProperty("eventType")
    private String eventType;

    @JsonProperty("statusCode")
    private Integer statusCode;

    /**
     * Never serialised. Only the numeric statusCode reaches the JSON.
     */
    @JsonIgnore
    private HttpStatusCode status;

    public RsResponse(T data) {
        this.data = data;
    }

    /**
     * Sets an explicit outcome along with the data.
     */
    public RsResponse(T data, Boolean success) {
        this.success = success;
        this.data = data;
    }
}
