/*
 * Unchecked exception for a missing entity record, carrying a type label and a map of record
 * details, with Lombok-generated builder, getters and equality that includes superclass state.
 */
package com.norlavik.foundation.exception.custom;

import java.util.Map;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Builder
@Getter
@ToString
@EqualsAndHashCode(callSuper = true)
public class EntityRecordNotFound extends RuntimeException {

    private final String type;
    private final Map<String, Object> entityInfo;

    public EntityRecordNotFound(String type, Map<String, Object> entityInfo) {
        // The message is fixed, so cases differ only through type and entityInfo.
        super("Entity record not found");
        this.type = type;
        this.entityInfo = entityInfo;
    }
}
