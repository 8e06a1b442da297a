/*
 * Reads a pipe-delimited file through the blank-line separator policy and
 * ValidationAwareLineMapper, wrapped in a SynchronizedFlatFileReader that returns the mapped items
 * in lists of up to two. The mapper keeps columns 0 and 2 as sku and qty and validates each Item.
 * A broken constraint surfaces as a FlatFileParseException whose cause is a
 * DataValidationException.
 */
package com.norlavik.foundation.batch.reader;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.norlavik.foundation.batch.policy.BlankLineRecordSeparatorPolicy;
import com.norlavik.foundation.exception.custom.DataValidationException;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Positive;

import java.nio.file.Files;
import java.nio.file.Path;

import lombok.Data;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.batch.item.ExecutionContext;
import org.springframework.batch.item.file.FlatFileItemReader;
import org.springframework.batch.item.file.FlatFileParseException;
import org.springframework.core.io.FileSystemResource;

class ValidatedFileReadingTest {

    @Data
    public static class Item {
        @NotBlank
        private String sku;
        @Positive
        private Integer qty;
    }

    @TempDir
    Path dir;

    private SynchronizedFlatFileReader<Item> reader(String content) throws Exception {
        Path file = Files.writeString(dir.resolve("items.txt"), content);
        FlatFileItemReader<Item> lines = new FlatFileItemReader<>();
        lines.setName("items");
        lines.setResource(new FileSystemResource(file));
        lines.setRecordSeparatorPolicy(new BlankLineRecordSeparatorPolicy());
        // Only columns 0 and 2 are kept: A1|x|3 maps to sku A1 and qty 3, and the middle column is
        // dropped.
        lines.setLineMapper(ValidationAwareLineMapper.<Item>builder().delimiter("|").includedIndexes(new int[]{0, 2})
                .includedFieldNames(new String[]{"sku", "qty"}).interfaceName("ITEMS").targetType(Item.class).build().lineMapper());
        // 2 is the number of items that each read gathers.
        SynchronizedFlatFileReader<Item> reader = new SynchronizedFlatFileReader<>(lines, 2);
        // The reader must be opened before the first read.
        reader.open(new ExecutionContext());
        return reader;
    }

    @Test
    void readsBeansInChunksPastBlankLines() throws Exception {
        // blank lines, some holding only spaces or tabs
        SynchronizedFlatFileReader<Item> reader = reader("A1|x|3\n\nB2|y|4\n \t\n\nC3|z|5\n\n  \n");
        assertThat(reader.read()).extracting(Item::getSku, Item::getQty).containsExactly(
                org.assertj.core.groups.Tuple.tuple("A1", 3), org.assertj.core.groups.Tuple.tuple("B2", 4));
        assertThat(reader.read()).extracting(Item::getSku).containsExactly("C3");
        // An exhausted file reads as null, not as an empty list.
        assertThat(reader.read()).isNull();
        reader.close();
    }

    @Test
    void aLineBreakingAConstraintFailsNamingInterfaceAndViolation() throws Exception {
        // The first line is valid, but the second has an empty sku and a qty of 0, so the read of
        // that chunk fails and the message names both violations, qty first.
        SynchronizedFlatFileReader<Item> reader = reader("A1|x|3\n|y|0\n");
        assertThatThrownBy(reader::read).isInstanceOf(FlatFileParseException.class)
                .cause().isInstanceOf(DataValidationException.class)
                .hasMessage("Validation failed for interface ITEMS: qty must be greater than 0, sku must not be blank");
    }

    @Test
    void aMapperMissingASettingIsRefused() {
        // No indexes, field names or interface name were given, so building the mapper is refused.
        assertThatThrownBy(() -> ValidationAwareLineMapper.<Item>builder().delimiter("|").targetType(Item.class).build().lineMapper())
                .isInstanceOf(IllegalStateException.class);
    }
}
