/*
 * Publishes the OpenAPI bean that titles and describes the generated API documentation from the
 * info.app.name and info.app.description properties.
 */
package com.norlavik.foundation.config;

import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.info.Info;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class SwaggerConfig {

    @Value("${info.app.name:''}")
    private String title;

    @Value("${info.app.description:''}")
    private String desc;

    /**
     * Method set API info.
     *
     * @return OpenAPI object.
     */
    @Bean
    public OpenAPI apiInfo() {
        // For example, an app name of Orders gives the title "Orders API Documentation".
        return new OpenAPI().info(new Info().title(String.format("%s API Documentation", title)).description(desc));
    }
}
