package com.calnolio.summa.database.model.businessevent.audittrail;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a persistent class whose state is derived from other model objects; copyConstructor tells
 * whether it is copied with a copy constructor.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DerivedObject {

	boolean copyConstructor() default false;
}
