package com.norlavik.foundation.batch.policy;

import org.springframework.batch.item.file.separator.SimpleRecordSeparatorPolicy;
import org.springframework.util.StringUtils;

/* custom record separator policy which dont consider blank lines */
public class BlankLineRecordSeparatorPolicy extends SimpleRecordSeparatorPolicy {

    public boolean isEndOfRecord(final String line) {
        // An empty or whitespace-only line never ends a record, so blank lines are joined to the
        // next line rather than closing a record of their own.
        return StringUtils.hasText(line) && super.isEndOfRecord(line);
    }


    public String postProcess(final String record) {
        // An empty or whitespace-only record becomes null, which the reader treats as end of input.
        if (!StringUtils.hasText(record)) {
            return null;
        }
        return super.postProcess(record);
    }
}
