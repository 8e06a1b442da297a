package com.norlavik.foundation;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.properties.EnableConfigurationProperties;

@SpringBootApplication(scanBasePackages = {"com.norlavik"})
@EnableConfigurationProperties
public class FoundationApplication {
    // The body is empty, so running this main never starts a Spring context; it only carries the
    // annotations above.
    public static void main(String[] args) {
    }
}
