/*
 * Copies the Spring application name into the Log4j thread context under the key service, on the
 * thread that runs bean initialisation.
 */
package com.norlavik.foundation.init;

import jakarta.annotation.PostConstruct;

import org.apache.logging.log4j.ThreadContext;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class ApplicationInit {

    /**
     * Empty when spring.application.name is unset.
     */
    @Value("${spring.application.name:}")
    private String applicationName;

    /**
     * Initialization Method to initiate the application variables
     */
    @PostConstruct
    public void init() {
        ThreadContext.put("service", applicationName);
    }
}
