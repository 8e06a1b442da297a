/*
 * Wraps public methods that carry one of three marker annotations with around advice that logs
 * through a logger named after the method's declaring class. The timing advice measures wall-clock
 * milliseconds around proceed() and logs in a finally block, so a duration is recorded even when
 * the target throws. The entry/exit advice logs the arguments before the call and the returned
 * value after it. Each advice rethrows any throwable unchanged and returns the target's result as
 * is.
 */
package com.norlavik.foundation.aop.logger;

import com.norlavik.foundation.logger.CustomLogger;
import com.norlavik.foundation.logger.CustomLoggerFactory;

import java.lang.reflect.Method;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.stereotype.Component;

/* Logging aspect */
@Aspect
@Component
public class LoggingAspect {

    @Pointcut("@annotation(LogTime) && execution(public * *(..))")
    public void pointCutToLogTime() {
    }

    /**
     * Limits the combined timing and entry/exit advice to executions of public methods annotated
     * with LogTimeWithEntryAndExit.
     */
    @Pointcut("@annotation(LogTimeWithEntryAndExit) && execution(public * *(..))")
    public void pointCutToLogTimeMethodEntryAndExit() {
    }

    @Pointcut("@annotation(LogEntryAndExit) && execution(public * *(..))")
    public void pointCutToLogMethodEntryAndExit() {
    }

    /**
     * Selects methods by the LogTime annotation alone, without the public-execution restriction of
     * the named pointcuts above.
     */
    @Around("@annotation(LogTime)")
    public Object LogTime(ProceedingJoinPoint proceedingJoinPoint) throws Throwable {
        long start = System.currentTimeMillis();
        CustomLogger LOGGER = CustomLoggerFactory.getLogger(proceedingJoinPoint.getSignature().getDeclaringType().getName());
        MethodSignature signature = (MethodSignature) proceedingJoinPoint.getSignature();
        Method method = signature.getMethod();
        // Reads the annotation from the resolved method so its message text can go into the log
        // line written after the call.
        LogTime logTime = method.getDeclaredAnnotation(LogTime.class);
        try {
            return proceedingJoinPoint.proceed();
        } catch (Throwable throwable) {
            throw throwable;
        } finally {
            long duration = System.currentTimeMillis() - start;
            // Example: a call that starts at 1000 ms and ends at 1250 ms logs a duration of 250,
            // whether it returned or threw.
            LOGGER.info("{} () - {} took {} ms to process", proceedingJoinPoint.getSignature().getName(), logTime.message(), duration);
            LOGGER = null;
        }

    }

    @Around("pointCutToLogTimeMethodEntryAndExit()")
    public Object LogTimeMethodEntryAndExit(final ProceedingJoinPoint proceedingJoinPoint) throws Throwable {
        // Stays null if proceed() throws, so the exit line then records null as the returned value
        // before the throwable propagates.
        Object value = null;
        final Object[] args = proceedingJoinPoint.getArgs();
        CustomLogger LOGGER = CustomLoggerFactory.getLogger(proceedingJoinPoint.getSignature().getDeclaringType().getName());
        LOGGER.methodEntryArr(proceedingJoinPoint.getSignature().getName(), args);
        // The clock starts after the entry line is written, so argument logging is not counted in
        // the duration.
        long start = System.currentTimeMillis();
        try {
            value = proceedingJoinPoint.proceed();
        } catch (Throwable throwable) {
            throw throwable;
        } finally {
            long duration = System.currentTimeMillis() - start;
            LOGGER.info("{}() took {} ms", proceedingJoinPoint.getSignature().getName(), duration);
            LOGGER.methodExit(proceedingJoinPoint.getSignature().getName(), value);
            LOGGER = null;
        }
        return value;
    }

    @Around("pointCutToLogMethodEntryAndExit()")
    public Object LogMethodEntryAndExit(final ProceedingJoinPoint proceedingJoinPoint) throws Throwable {
        Object value = null;
        final Object[] args = proceedingJoinPoint.getArgs();
        CustomLogger LOGGER = CustomLoggerFactory.getLogger(proceedingJoinPoint.getSignature().getDeclaringType().getName());
        LOGGER.methodEntryArr(proceedingJoinPoint.getSignature().getName(), args);
        try {
            value = proceedingJoinPoint.proceed();
        } catch (Throwable throwable) {
            throw throwable;
        } finally {
            LOGGER.methodExit(proceedingJoinPoint.getSignature().getName(), value);
            LOGGER = null;
        }
        return value;
    }
}
