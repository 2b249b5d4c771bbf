/*
 * Turns any value into a 200 response whose body is the value written as JSON by one shared
 * Jackson mapper. A value the mapper can't write ends the request with a 500 instead.
 */
package com.calnolio.sarah.servlet.rest;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import javax.ws.rs.InternalServerErrorException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jetbrains.annotations.NotNull;

/**
 * Builds REST responses.
 */
public final class ResponseUtil {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	private ResponseUtil() {
	}

	/**
	 * A 200 response carrying the value written as JSON.
	 */
	@NotNull
	public static Response createJsonResponse(@NotNull Object value) {
		try {
			// Writing to a String here, rather than leaving it to the response's entity writer,
			// lets a serialisation failure be caught below.
			return Response.ok(MAPPER.writeValueAsString(value), MediaType.APPLICATION_JSON_TYPE).build();
		} catch (JsonProcessingException e) {
			throw new InternalServerErrorException(e);
		}
	}
}
