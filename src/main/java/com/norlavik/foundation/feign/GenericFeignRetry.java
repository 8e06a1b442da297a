/*
 * Feign retry policy that stops at once when a retryable failure was caused by an I/O error,
 * logging the unreachable URL and raising RsException; other failures keep the default backoff
 * retries.
 */
package com.norlavik.foundation.feign;

import com.norlavik.foundation.exception.RsException;
import com.norlavik.foundation.logger.CustomLogger;
import com.norlavik.foundation.logger.CustomLoggerFactory;

import feign.RetryableException;
import feign.Retryer;

import java.io.IOException;

public class GenericFeignRetry extends Retryer.Default {

    private static final CustomLogger log = CustomLoggerFactory.getLogger(GenericFeignRetry.class);

    @Override
    public void continueOrPropagate(RetryableException exception) {

        if (exception.getCause() != null && IOException.class.isAssignableFrom(exception.getCause().getClass())) {
            String errorMessage = "Url : " + exception.request().url() + " is not reachable";
            log.error(errorMessage);
            throw new RsException(errorMessage, exception, null);
        }
        super.continueOrPropagate(exception);
    }

    /**
     * Feign clones the retryer for each request, so a fresh instance keeps attempt counts separate
     * per call.
     */
    @Override
    public Retryer clone() {
        return new GenericFeignRetry();
    }
}
