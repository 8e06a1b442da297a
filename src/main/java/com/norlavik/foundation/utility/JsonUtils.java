/*
 * Wraps one shared Jackson ObjectMapper, configured once in a static block, to turn objects into
 * JSON strings or bytes and JSON or objects back into typed values. Most methods log a failure and
 * return null. The TypeReference overload is the one that throws IOException to its caller
 * instead.
 */
package com.norlavik.foundation.utility;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.fasterxml.jackson.datatype.jsr310.ser.LocalDateTimeSerializer;
import com.norlavik.foundation.logger.CustomLogger;
import com.norlavik.foundation.logger.CustomLoggerFactory;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class JsonUtils {

    private static final ObjectMapper objectMapper = new ObjectMapper();
    private static final CustomLogger log = CustomLoggerFactory.getLogger(JsonUtils.class);

    static {
        objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        objectMapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        JavaTimeModule module = new JavaTimeModule();
        LocalDateTimeSerializer localDateTimeSer = new LocalDateTimeSerializer(DateTimeFormatter.ofPattern(DateUtils.LONG_DATE_FORMAT));
        module.addSerializer(LocalDateTime.class, localDateTimeSer);
        objectMapper.registerModule(module);
    }

    /**
     * Maps an already-built structure, such as a Map, onto the target type without parsing text. A
     * String argument chooses the String overload below, which parses it as JSON.
     */
    public static <T> T convertToObject(Object o, Class<T> classType) {
        T obj = null;
        try {
            obj = objectMapper.convertValue(o, classType);
        } catch (Exception e) {
            log.error("Unable to convert json string to required class type {} ", o, e);
        }
        return obj;
    }

    /**
     * Returns null on malformed JSON or a type mismatch, so callers cannot tell a failure from a
     * JSON null literal.
     */
    public static <T> T convertToObject(String jsonString, Class<T> classType) {
        T obj = null;
        try {
            obj = objectMapper.readValue(jsonString, classType);
        } catch (Exception e) {
            log.error("Unable to convert json string to required class type {} ", jsonString, e);
        }
        return obj;
    }

    public static <T> T convertToObject(String jsonString, TypeReference<T> typeReference) throws IOException {
        return objectMapper.readValue(jsonString, typeReference);
    }

    /**
     * Returns null both for null input and for a serialization failure.
     */
    public static String convert(Object object) {
        try {
            if (object == null) return null;
            return objectMapper.writeValueAsString(object);
        } catch (Exception e) {
            log.error("Unable to convert object to json string {}", object, e);
            return null;
        }
    }

    public static byte[] getBytes(Object object) {
        try {
            if (object == null) return null;
            return objectMapper.writeValueAsBytes(object);
        } catch (Exception e) {
            log.error("Unable to convert object to bytes {}", object, e);
            return null;
        }
    }

}
