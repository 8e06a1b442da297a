/*
 * Lets JPA store a string-to-string map as a single JSON text column and read it back. A null
 * value maps to null in both directions.
 */
package com.norlavik.foundation.quartz.convertor;

import com.fasterxml.jackson.core.type.TypeReference;
import com.norlavik.foundation.utility.JsonUtils;

import jakarta.persistence.AttributeConverter;
import jakarta.persistence.Converter;

import java.io.IOException;
import java.util.Map;

@Converter
public class MapAttributeConverter implements AttributeConverter<Map<String, String>, String> {

	@Override
	public String convertToDatabaseColumn(final Map<String, String> map) {
		if (map == null) {
			return null;
		}
		return JsonUtils.convert(map);
	}

	@Override
	public Map<String, String> convertToEntityAttribute(final String json) {
		// isBlank already covers isEmpty, so a whitespace-only column value reads as null instead
		// of being handed to the parser.
		if (json == null || json.isEmpty() || json.isBlank()) {
			return null;
		}

		Map<String, String> map = null;
		try {
			// The anonymous subclass keeps the generic Map<String, String> type at runtime, so the
			// parser knows the target element types.
			final TypeReference<Map<String, String>> mapType = new TypeReference<>() {
			};
			map = JsonUtils.convertToObject(json, mapType);
		} catch (final IOException ex) {
			// unparsable JSON yields null
		}
		return map;
	}
	
}
