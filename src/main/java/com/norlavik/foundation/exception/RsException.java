package com.norlavik.foundation.exception;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;

import org.springframework.web.client.HttpClientErrorException;

/**
 * Failure of a remote call: the status, the request and response bodies and the failing client
 * method travel with it.
 */
@Getter
@Setter
public class RsException extends RuntimeException {

    private Map<String, Object> request;
    private String response;
    private String rsMessage;
    private int status;

    public RsException(HttpClientErrorException exception) {
        super(exception.getMessage(), exception);
    }

    public RsException(String message, Throwable cause, Map<String, Object> request) {
        super(message, cause);
        this.request = request;
    }
}
