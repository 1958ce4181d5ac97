/*
 * Marks methods with a string id, kept at runtime so reflection can read it.
 */
package com.syvivia.sample;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@interface MsgHandler {
    public String id();
}
