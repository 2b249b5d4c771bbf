package com.calnolio.actor.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The id of an actor API: the vendor id and the class id within the vendor. Operation ids of the
 * API are "vendorId,classId/queryNumber".
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ActorApiId {

	int vendorId();

	int classId();
}
