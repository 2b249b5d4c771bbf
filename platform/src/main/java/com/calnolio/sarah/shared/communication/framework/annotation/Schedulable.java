package com.calnolio.sarah.shared.communication.framework.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import com.calnolio.sarah.shared.delayedExecution.DelayedExecutionConfigurationType;

/**
 * Marks a servlet method whose call may be scheduled for delayed execution with the given configuration type.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Schedulable {

	DelayedExecutionConfigurationType value();
}
