package com.norlavik.foundation.feign;

import com.norlavik.foundation.exception.RsException;
import com.norlavik.foundation.logger.CustomLogger;
import com.norlavik.foundation.logger.CustomLoggerFactory;
import com.norlavik.foundation.utility.FeignUtils;

import feign.Response;
import feign.codec.ErrorDecoder;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatusCode;
import org.springframework.web.client.HttpClientErrorException;

public class GenericFeignClientErrorDecoder implements ErrorDecoder {

    private static final CustomLogger log = CustomLoggerFactory.getLogger(GenericFeignClientErrorDecoder.class);
    private final ErrorDecoder delegate = new Default();

    @Override
    public Exception decode(String methodKey, Response response) {

        //converting feign headers to spring headers
        HttpHeaders responseHeaders = new HttpHeaders();
        response.headers().forEach((key, value) -> responseHeaders.put(key, new ArrayList<>(value)));

        // HttpStatusCode.valueOf also takes a code that Spring's HttpStatus does not name.
        HttpStatusCode statusCode = HttpStatusCode.valueOf(response.status());
        String statusText = String.valueOf(statusCode);
        String responseString = FeignUtils.getResponseBody(response);
        byte[] responseBody = null;
        if (responseString != null) {
            responseBody = responseString.getBytes(StandardCharsets.UTF_8);
        }

        //Response here is a stream object meaning it can be read only once and in FeignUtils we have already read the response stream object
        //If we don't clone the response, further feign library classes will throw exception error-->
        //Caused by: java.io.IOException: method POST target host http://localhost:8090 already closed: false
        //Which expects the response to be not closed but we have closed once by reading the stream
        Response copiedResponse = FeignUtils.cloneResponse(response, responseBody);
        log.error("Client Failure reason - {}", responseString);
        Map<String, Object> requestBody = FeignUtils.getRequestBody(response);
        // Every 4xx and 5xx status becomes an RsException thrown straight from decode, so the
        // delegate only sees statuses outside 400-599.
        if ((response.status() >= 400 && response.status() <= 499) || (response.status() >= 500 && response.status() <= 599)) {
            // A HttpClientErrorException wraps both client and server errors here; the body bytes
            // are the UTF-8 re-encoding of the text already read.
            RsException rsException = new RsException(new HttpClientErrorException(statusCode, statusText, responseHeaders, responseBody, null));
            if (requestBody != null) {
                rsException.setRequest(requestBody);
            }
            if (responseString != null) {
                rsException.setResponse(responseString);
            }
            // The Feign method key is stored as the message so callers can tell which client
            // method failed.
            rsException.setRsMessage(methodKey);
            rsException.setStatus(statusCode.value());
            throw rsException;
        }

        // The delegate gets the cloned response because the original body stream was consumed
        // above.
        return delegate.decode(methodKey, copiedResponse);
    }
}
