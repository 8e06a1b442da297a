/*
 * Registers the custom Feign error decoder and retryer as beans, only when Feign's ErrorDecoder
 * and Retryer classes are on the classpath.
 */
package com.norlavik.foundation.feign;

import feign.Retryer;
import feign.codec.ErrorDecoder;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;

@Configuration
@ConditionalOnClass({ErrorDecoder.class, Retryer.class})
public class GenericFeignConfig {

    // Primary makes this bean the one injected when another ErrorDecoder bean also exists.
    @Bean
    @Primary
    public ErrorDecoder genericFeignClientErrorDecoder() {
        return new GenericFeignClientErrorDecoder();
    }

    // Primary likewise makes this retryer win over any other Retryer bean.
    @Bean
    @Primary
    public Retryer genericFeignRetry() {
        return new GenericFeignRetry();
    }
}
