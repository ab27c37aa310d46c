/*
 * Holds repeated FixerRegistry annotations on one fixer class, kept at runtime so they can be read
 * reflectively.
 */
package com.intel.dpct.autofix;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Container of the repeated {@link FixerRegistry} annotations.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface FixerRegistries {
    FixerRegistry[] value();
}
