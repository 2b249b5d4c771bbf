package com.calnolio.lisa.io;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.jetbrains.annotations.NotNull;

/**
 * Creates the JSON object mappers used for exchanged data.
 */
public final class ObjectMapperUtil {

	private ObjectMapperUtil() {
	}

	/** A mapper that ignores properties unknown to the target type, so newer data still reads. */
	@NotNull
	public static ObjectMapper createDefaultObjectMapper() {
		return new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	}
}
