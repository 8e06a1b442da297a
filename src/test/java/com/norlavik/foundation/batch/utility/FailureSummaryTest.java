/*
 * Pins the text of two failure summaries. BatchUtils orders failures by line, giving a range
 * header to a FileValidationException and a line header to a FlatFileParseException, and puts
 * failures with no line last. ExceptionUtils joins messages and causes, naming each only once.
 */
package com.norlavik.foundation.batch.utility;

import static org.assertj.core.api.Assertions.assertThat;

import com.norlavik.foundation.exception.custom.FileValidationException;
import com.norlavik.foundation.utility.ExceptionUtils;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.batch.item.file.FlatFileParseException;

class FailureSummaryTest {

    private final Throwable cause = new IllegalArgumentException("bad qty");

    @Test
    void batchSummaryOrdersByLineWithCausesOnceEach() {
        FlatFileParseException parse = new FlatFileParseException("Parsing error at line: 5", cause, "x", 5);
        FileValidationException invalid = new FileValidationException("bad qty", cause).startLineNumber(1).endLineNumber(3).erredLineNumber(2);
        assertThat(BatchUtils.extractErrorMessage(List.of(parse, new RuntimeException("after five"), invalid))).isEqualTo(
                "Error processing lines 1 to 3 starting at line 2:  \nbad qty\n"
                        + "Error at line - 5: \nParsing error at line: 5\nbad qty\n"
                        + "after five\n");
        assertThat(BatchUtils.extractErrorMessage(List.of())).isEmpty();
    }

    @Test
    void exceptionSummaryJoinsMessagesOnceEach() {
        // The second exception has no message, and its cause is already named, so it adds nothing.
        assertThat(ExceptionUtils.extractErrorMessage(List.of(new RuntimeException("step failed", cause), new RuntimeException(null, cause))))
                .isEqualTo("step failed\nbad qty");
        assertThat(ExceptionUtils.extractErrorMessage(List.of())).isEmpty();
    }
}
