package com.calnolio.sarah.shared.communication.framework.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import com.calnolio.http.HttpMethod;

/**
 * Publishes a servlet method through the public REST API with the given HTTP method from the given API version on.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface PublicAPI {

	HttpMethod method();

	int minVersion();
}
