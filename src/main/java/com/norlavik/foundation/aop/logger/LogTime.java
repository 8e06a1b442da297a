package com.norlavik.foundation.aop.logger;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/* Annotation used to calculate the time taken by a method */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface LogTime {
    /**
     * The placeholder is not filled by the aspect; this text is logged as it stands after the
     * method name.
     */
    String message() default "{} method took";
}
