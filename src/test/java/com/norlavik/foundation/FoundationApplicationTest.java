/*
 * Checks two effects of the running service's settings. The OpenAPI document served at
 * /v3/api-docs carries the configured title, and the log lines written while a request is handled
 * carry the service name and the trace id from its X-Trace-Id header.
 */
package com.norlavik.foundation;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;

@ExtendWith(OutputCaptureExtension.class)
class FoundationApplicationTest extends ServiceTest {

    @Test
    void apiDocsCarryTheTitleFromSettings() {
        assertThat(rest.getForObject("/v3/api-docs", String.class)).contains("\"title\":\"Foundation API Documentation\"");
    }

    @Test
    void requestLogLinesCarryTraceIdAndServiceName(CapturedOutput output) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.set("X-Trace-Id", "abc");
        // The class does not exist, so the answer is not checked; the test needs only the
        // controller's log lines for this request.
        rest.postForEntity("/api/v1/jobs", new HttpEntity<>("{\"jobName\":\"traced\",\"jobClass\":\"no.such.Job\",\"appName\":\"MAOUTILITIES\"}", headers), String.class);
        assertThat(output.getOut().lines().filter(line -> line.contains("[MAOUtilities] [abc]") && line.contains("JobController")))
                .isNotEmpty();
    }
}
