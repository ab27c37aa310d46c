package com.intel.dpct.autofix;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Registers a fixer class for a warning id; params are handed to the fixer's String[] constructor.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Repeatable(FixerRegistries.class)
public @interface FixerRegistry {
    String id();

    Class<? extends IFix> instance();

    String[] params() default {};
}
