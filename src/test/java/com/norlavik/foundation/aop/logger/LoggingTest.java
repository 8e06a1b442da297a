/*
 * Builds a small context holding only the logging aspect, LoggerServiceUtil and a Greeter bean,
 * with AspectJ proxies turned on so that calls to Greeter's annotated methods pass through the
 * aspect. Each test captures standard output and checks the lines the aspect wrote. Tests that
 * need entry and exit lines first raise Greeter's logger to TRACE through Log4j, and the level
 * test puts com.norlavik back to INFO in a finally block.
 */
package com.norlavik.foundation.aop.logger;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.norlavik.foundation.logger.CustomLoggerFactory;
import com.norlavik.foundation.logger.LoggerServiceUtil;

import java.util.Map;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.logging.LogLevel;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.context.annotation.Import;

/* The logging aspect on a calling service's bean, and the log level at run time */
@SpringBootTest(classes = LoggingTest.Config.class)
@ExtendWith(OutputCaptureExtension.class)
class LoggingTest {

    /**
     * Without auto-proxying, the injected Greeter would be the plain object and no annotation
     * would log anything.
     */
    @Configuration
    @EnableAspectJAutoProxy
    @Import({LoggingAspect.class, LoggerServiceUtil.class, Greeter.class})
    static class Config {
    }

    public static class Greeter {
        @LogTime(message = "greeting")
        public String greet(String name) {
            return "hi " + name;
        }

        @LogEntryAndExit
        public Map<String, Integer> count(String word, Integer times) {
            // Map.of with one pair returns ImmutableCollections$Map1, which is why the exit line
            // names that class beside the JSON of the map.
            return Map.of(word, times);
        }

        @LogTimeWithEntryAndExit
        public String fail(String why) {
            // Always throws, and the test expects the time, entry and exit lines to be written
            // anyway, with an empty exit result.
            throw new IllegalStateException(why);
        }
    }

    @Autowired
    private Greeter greeter;

    @Autowired
    private LoggerServiceUtil loggerServiceUtil;

    @Test
    void logTimeLogsTheMessageAndTheTime(CapturedOutput output) {
        assertThat(greeter.greet("ann")).isEqualTo("hi ann");
        assertThat(output.getOut()).containsPattern("greet \\(\\) - greeting took \\d+ ms to process");
    }

    @Test
    void entryAndExitAreLoggedAtTraceOnly(CapturedOutput output) {
        Configurator.setLevel(Greeter.class.getName(), Level.TRACE);
        greeter.count("apples", 2);
        // Parameters are logged as a map from each argument's type name to its value.
        assertThat(output.getOut()).contains("Entry [count] ----> Parameter:-> {java.lang.String=apples, java.lang.Integer=2}")
                .contains("Exit [count] ----> {java.util.ImmutableCollections$Map1={\"apples\":2}}");
        Configurator.setLevel(Greeter.class.getName(), Level.INFO);
        // Back at INFO, nothing is logged for this call, which the word pears lets the test check.
        greeter.count("pears", 1);
        assertThat(output.getOut()).doesNotContain("pears");
    }

    @Test
    void timeEntryAndExitAreLoggedWhenTheMethodThrows(CapturedOutput output) {
        Configurator.setLevel(Greeter.class.getName(), Level.TRACE);
        assertThatThrownBy(() -> greeter.fail("boom")).isInstanceOf(IllegalStateException.class);
        assertThat(output.getOut()).contains("Entry [fail] ----> Parameter:-> {java.lang.String=boom}")
                .containsPattern("fail\\(\\) took \\d+ ms").contains("Exit [fail] ----> {}");
    }

    @Test
    void logLevelChangesAtRunTime(CapturedOutput output) {
        try {
            // setLogLevel answers with the name of the level it set.
            assertThat(loggerServiceUtil.setLogLevel("DEBUG", "com.norlavik")).isEqualTo("DEBUG");
            assertThat(loggerServiceUtil.getCurrentLogLevel("com.norlavik")).isEqualTo(LogLevel.DEBUG);
            // only the named package changes, not its parent
            assertThat(loggerServiceUtil.getCurrentLogLevel("org.sample")).isEqualTo(LogLevel.INFO);
            CustomLoggerFactory.getLogger("com.norlavik.sample").debug("now at debug");
            assertThat(output.getOut()).contains("now at debug");
            // A name that is not a log level is refused with IllegalArgumentException.
            assertThatThrownBy(() -> loggerServiceUtil.setLogLevel("LOUD", "com.norlavik")).isInstanceOf(IllegalArgumentException.class);
        } finally {
            // Restores INFO even when an assertion fails, so that later tests see the usual level.
            loggerServiceUtil.setLogLevel("INFO", "com.norlavik");
        }
        CustomLoggerFactory.getLogger("com.norlavik.sample").debug("back at info");
        assertThat(output.getOut()).doesNotContain("back at info");
    }
}
