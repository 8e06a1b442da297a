package com.norlavik.foundation;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.properties.EnableConfigurationProperties;

@SpringBootApplication(scanBasePackages = {"com.norlavik"})
@EnableConfigurationProperties
public class FoundationApplication {
    // Starts the Spring context of the service with the annotations above.
    public static void main(String[] args) {
        SpringApplication.run(FoundationApplication.class, args);
    }
}
