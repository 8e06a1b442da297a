/*
 * Holds the settings for a delimited file layout and turns them, on request, into a fresh line
 * mapper that tokenizes selected columns and maps them through the validating field set mapper.
 */
package com.norlavik.foundation.batch.reader;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

import org.springframework.batch.item.file.mapping.DefaultLineMapper;
import org.springframework.batch.item.file.transform.DelimitedLineTokenizer;

/**
 * custom line mapper that is configured for {@link DelimitedLineTokenizer} and {@link ValidationAwareFieldSetMapper}
 * configured for included positions and in sync with included FieldNames
 */
@Data
@AllArgsConstructor
@Builder
public class ValidationAwareLineMapper<T> {

    private int[] includedIndexes;
    private String[] includedFieldNames;
    private String delimiter;
    private String interfaceName;
    private Class<? extends T> targetType;

    public DefaultLineMapper<T> lineMapper() {

        // All five settings must be non-null; any missing one ends in the IllegalStateException
        // below rather than a partly configured mapper.
        if (this.includedIndexes != null && this.includedFieldNames != null && this.delimiter != null && interfaceName != null && targetType != null) {
            return new DefaultLineMapper<>() {{
                setLineTokenizer(
                        new DelimitedLineTokenizer() {{
                            setIncludedFields(includedIndexes);
                            setNames(includedFieldNames);
                            setDelimiter(delimiter);
                        }}
                );

                setFieldSetMapper(
                        new ValidationAwareFieldSetMapper<>(targetType) {{
                            setInterfaceName(interfaceName);
                        }}
                );

            }};
        }
        throw new IllegalStateException("Not all required fields have been set");
    }
}
