/*
 * Binds each tokenized line onto a new target bean, then validates the bean and rejects the line
 * when any rule is broken.
 */
package com.norlavik.foundation.batch.reader;

import com.norlavik.foundation.exception.custom.DataValidationException;
import com.norlavik.foundation.utility.DataValidator;

import java.util.List;

import lombok.NoArgsConstructor;
import lombok.Setter;

import org.springframework.batch.item.file.mapping.BeanWrapperFieldSetMapper;
import org.springframework.batch.item.file.transform.FieldSet;
import org.springframework.validation.BindException;

/* used to validates the mapper fields */

@Setter
@NoArgsConstructor
public class ValidationAwareFieldSetMapper<T> extends BeanWrapperFieldSetMapper<T> {

    private String interfaceName;

    /**
     * Sets the target type that the bean-wrapper binding instantiates; the no-arg constructor
     * leaves it to be set later.
     */
    public ValidationAwareFieldSetMapper(Class<? extends T> targetType) {
        super();
        this.setTargetType(targetType);
    }

    @Override
    public T mapFieldSet(FieldSet fieldSet) throws BindException {

        T mappedObject = super.mapFieldSet(fieldSet);

        List<String> violations = DataValidator.validate(mappedObject);
        if (!violations.isEmpty()) {
            // All violations for the line travel together with the interface name, so one
            // exception reports every broken field.
            throw new DataValidationException(interfaceName,violations);
        }

        return mappedObject;
    }
}
