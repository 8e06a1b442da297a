/*
 * Reads Feign request and response bodies. getResponseBody drains the response body stream, so
 * cloneResponse can rebuild a response around the bytes already read for any later reader.
 */
package com.norlavik.foundation.utility;

import com.fasterxml.jackson.core.type.TypeReference;
import com.norlavik.foundation.logger.CustomLogger;
import com.norlavik.foundation.logger.CustomLoggerFactory;

import feign.Request;
import feign.Response;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class FeignUtils {

    private static final CustomLogger log = CustomLoggerFactory.getLogger(FeignUtils.class);

    public static Map<String, Object> getRequestBody(Response response) {
        // Stays an empty map when there is no body or when JsonUtils cannot read the body as a
        // JSON object.
        Map<String, Object> requestBody = new HashMap<>();
        Request request = response.request();
        byte[] requestBodyBytes = request.body();  // Get the request body bytes

        if (requestBodyBytes != null) {
            TypeReference<Map<String, Object>> mapType = new TypeReference<Map<String, Object>>() {
            };

            try {
                // new String without a charset decodes the bytes with the platform default.
                requestBody = JsonUtils.convertToObject(new String(requestBodyBytes), mapType);
            } catch (IOException e) {
                log.error("Unable to convert request Object into Map - {}", e.getMessage());
            }
        }
        return requestBody;
    }

    public static Response cloneResponse(Response response, byte[] body) {
        // Copies the request, status, reason and headers from the original and swaps in the given
        // body.
        return Response.builder()
                .request(response.request())
                .status(response.status())
                .reason(response.reason())
                .headers(response.headers())
                .body(body)
                .build();
    }

    public static String getResponseBody(Response response) {
        Response.Body body = response.body();
        if (body == null) {
            return null;
        }

        // Try-with-resources closes the stream. Null is returned on a read failure as well as when
        // there is no body.
        try (InputStream inputStream = body.asInputStream()) {
            return new String(inputStream.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            log.error("Failed while converting the response to bytes: {}", e.getMessage());
            return null;
        }
    }

}
