package com.calnolio.sarah.servlet.rest.validation;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.glassfish.jersey.server.ParamException;

/**
 * Answers requests whose parameters can't be read (e.g. "abc" for a number) with 400 and the name
 * of the parameter.
 */
@Provider
public class ParameterExceptionMapper implements ExceptionMapper<ParamException> {

	@Override
	public Response toResponse(ParamException exception) {
		return Response.status(Response.Status.BAD_REQUEST)
				.entity("invalid parameter '" + exception.getParameterName() + "'").build();
	}
}
