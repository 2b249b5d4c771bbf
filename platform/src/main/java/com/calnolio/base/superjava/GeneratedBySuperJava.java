/*
 * A marker annotation with no members, kept at runtime for reflection.
 */
package com.calnolio.base.superjava;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface GeneratedBySuperJava {
}
