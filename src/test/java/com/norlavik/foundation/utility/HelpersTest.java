/*
 * Unit checks for the static helpers in the utility package and the map column converter, with one
 * test per area. They pin down edge cases where null, blank or unparseable input mostly comes back
 * as null, zero or empty rather than as an exception.
 */
package com.norlavik.foundation.utility;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.norlavik.foundation.quartz.convertor.MapAttributeConverter;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

import lombok.Data;

import org.apache.logging.log4j.ThreadContext;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.batch.core.JobParametersBuilder;

class HelpersTest {

    @Test
    void dates() {
        // February 30 is rejected rather than rolled into March, so the parsing is strict.
        assertThat(DateUtils.getDateByFormat("02/30/2024 10:00", DateUtils.SHORT_DATE_TIME_FORMAT)).isNull();
        assertThat(DateUtils.getDateByFormat(null, DateUtils.SHORT_DATE_TIME_FORMAT)).isNull();
        // Month, day, year, hour and minute are kept, then zero seconds and milliseconds are
        // appended, giving 17 digits.
        assertThat(DateUtils.convertDateFormat("01/02/2024 10:30")).isEqualTo("01022024103000000");
        assertThat(DateUtils.convertDateFormat("2024-01-02", DateUtils.SHORT_DATE_FORMAT, "dd.MM.yyyy")).isEqualTo("02.01.2024");
        // The +02 offset subtracts two hours, so 03:04:05 becomes 01:04:05, printed with
        // milliseconds.
        assertThat(DateUtils.convertZonedToUTC("2024-01-02T03:04:05+02")).isEqualTo("2024-01-02T01:04:05.000");
        // Unparseable input falls back to the current UTC time, which is checked to the hour.
        assertThat(DateUtils.convertZonedToUTC("yesterday")).startsWith(DateUtils.getCurrentUTCTimeStampInString("yyyy-MM-dd'T'HH"));
        assertThat(DateUtils.isFutureDate(DateUtils.addDaysToCurrentDate(1))).isTrue();
        assertThat(DateUtils.isFutureDate(DateUtils.getCurrentDate())).isFalse();
        assertThat(DateUtils.isFutureDate("")).isFalse();
        // The bucket counts days ahead up to and including the given number, so +2 is in with
        // bucket 2 and +3 is out.
        assertThat(DateUtils.isDateInFutureBucket(DateUtils.addDaysToCurrentDate(2), 2)).isTrue();
        assertThat(DateUtils.isDateInFutureBucket(DateUtils.addDaysToCurrentDate(3), 2)).isFalse();
        // 2024 is a leap year, so one day past February 28 is the 29th.
        assertThat(DateUtils.addDaysToDate("2024-02-28", 1)).isEqualTo("2024-02-29");
        assertThat(DateUtils.addDaysToDate(null, 1)).isNull();
        assertThat(DateUtils.compareTo("2024-01-01", "2024-01-02")).isNegative();
        assertThat(DateUtils.getCurrentTimeInString()).hasSize(17);
    }

    @Test
    void jsonAndMapColumn() {
        // 6,000,000 nanoseconds is 6 ms, so the date-time is written as an ISO string ending in
        // .006 rather than as numbers.
        assertThat(JsonUtils.convert(Map.of("at", LocalDateTime.of(2024, 1, 2, 3, 4, 5, 6_000_000)))).isEqualTo("{\"at\":\"2024-01-02T03:04:05.006\"}");
        assertThat(JsonUtils.convert(null)).isNull();
        assertThat(JsonUtils.convertToObject("not json", Map.class)).isNull();
        // The unknown extra property is ignored instead of failing the conversion.
        assertThat(JsonUtils.convertToObject(Map.of("sku", "A1", "extra", 1), Item.class).getSku()).isEqualTo("A1");
        MapAttributeConverter converter = new MapAttributeConverter();
        assertThat(converter.convertToEntityAttribute(converter.convertToDatabaseColumn(Map.of("k", "v")))).containsEntry("k", "v");
        assertThat(converter.convertToDatabaseColumn(null)).isNull();
        // Blank and malformed column text both read back as null.
        assertThat(converter.convertToEntityAttribute(" ")).isNull();
        assertThat(converter.convertToEntityAttribute("{broken")).isNull();
    }

    @Test
    void stringsAndNumbers() {
        // The first digit is 1 to 9, so four digits always form a true four-digit number.
        assertThat(StringUtils.generateRandomNumber(4)).matches("[1-9]\\d{3}");
        assertThat(StringUtils.remove("a-b-c", "-", "")).isEqualTo("abc");
        assertThat(StringUtils.remove(" ", "-", "")).isEmpty();
        // Digits are pulled out and joined, so 1, 2 and 3 give 123, and a string with no digits
        // gives zero.
        assertThat(StringUtils.extractNumber("AB12C3")).isEqualTo(123);
        assertThat(StringUtils.extractNumber("none")).isZero();
        assertThat(StringUtils.toUpperCase(null)).isNull();
        // The field name passed first appears in the error raised for an empty value.
        assertThatThrownBy(() -> StringUtils.hasLength("sku", "")).hasMessageContaining("sku");
        // 2.345 is expected to round up to 2.35, and 12.9 truncates to 12.
        assertThat(MathUtils.roundOffAmount(2.345)).isEqualTo(2.35);
        assertThat(MathUtils.decimalToInt("12.9")).isEqualTo(12);
        assertThat(MathUtils.stringToDecimal("")).isNull();
    }

    @Data
    public static class Item {
        private String sku;
        private String target;
        private List<String> tags;
    }

    @Test
    void mergeCopiesNonEmptyValues() {
        Item source = new Item();
        source.setSku("A1");
        source.setTags(List.of("old"));
        Item request = new Item();
        request.setTarget("shelf");
        request.setTags(List.of());
        // Only non-empty request values are copied over. target is set, sku stays because the
        // request's is null, and the empty tags list leaves old in place.
        ObjectUtils.merge(source, request);
        assertThat(source).extracting(Item::getSku, Item::getTarget, Item::getTags).containsExactly("A1", "shelf", List.of("old"));
        // An argument of another type leaves the source unchanged.
        ObjectUtils.merge(source, "not an item");
        assertThat(source.getTarget()).isEqualTo("shelf");
    }

    @Test
    void failureFilesAndPaths(@TempDir Path dir) throws Exception {
        String path = dir.resolve("MAOError/day/orders.csv_failed").toString();
        // The missing MAOError/day folders are created, and each append writes a newline before
        // its text, hence the leading newline.
        FileUtils.appendIntoFile(path, "line 1");
        FileUtils.appendIntoFile(path, "line 2");
        assertThat(Files.readString(Path.of(path))).isEqualTo("\nline 1\nline 2");
        FileUtils.deleteFileIfExist(new File(path));
        assertThat(new File(path)).doesNotExist();
        // The failure path goes two levels up from the file into MAOError with _failed appended,
        // joined by backslashes as asserted.
        assertThat(FileUtils.getFailureDirPath(Path.of("root/in/orders.csv"), "orders.csv")).isEqualTo("root\\MAOError\\orders.csv_failed");
        // The placeholders {0} to {2} are filled in order.
        assertThat(FileUtils.generatePath("{0}/{1}/{2}", "root", "success", "a.csv")).isEqualTo("root/success/a.csv");
    }

    @Test
    void headersLogContextAndJobParameters() {
        assertThat(QueueHeaderUtils.generateQueueHeaders("org", "ref", "id", Map.of("User", "svc")))
                .containsEntry("Organization", "org").containsEntry("User", "svc").containsEntry("MSG_ID_PK", "id");
        // Without extra headers, User defaults to mao_interface.
        assertThat(QueueHeaderUtils.generateQueueHeaders("org", "ref", "id", null)).containsEntry("User", "mao_interface");
        LoggerUtils.setJobLogAttributes(Map.of("jobId", "j1", "interfaceType", "ITEMS"));
        LoggerUtils.setTransactionNuInContext("t1");
        // The jobId is also copied to traceId.
        assertThat(ThreadContext.get("traceId")).isEqualTo("j1");
        LoggerUtils.clearJobLogAttributes();
        // Clearing job attributes leaves the transaction number, and clearAllLogAttributes then
        // empties the context so later tests on this thread start clean.
        assertThat(ThreadContext.getContext()).doesNotContainKeys("jobId", "traceId", "interfaceType").containsEntry("transactionNo", "t1");
        LoggerUtils.clearAllLogAttributes();
        // Parameter values come back as strings, so the long 3 becomes "3".
        assertThat(JobUtils.getParametersMap(new JobParametersBuilder().addString("filename", "f.csv").addLong("rows", 3L)))
                .isEqualTo(Map.of("filename", "f.csv", "rows", "3"));
    }
}
