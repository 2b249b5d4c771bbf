/*
 * Before a resource method runs, checks by reflection on its parameters, found through the
 * injected ResourceInfo, that each query parameter marked Required is present and non-empty. The
 * first missing one aborts the request with 400, naming the parameter.
 */
package com.calnolio.sarah.servlet.rest.validation;

import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;

import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

/**
 * Refuses (400) requests that lack a query parameter their resource method marks {@link Required}.
 */
@Provider
public class RequiredQueryParameterValidationFilter implements ContainerRequestFilter {

	@Context
	private ResourceInfo resourceInfo;

	@Override
	public void filter(ContainerRequestContext requestContext) throws IOException {
		// With no resource method to inspect there is nothing to check, so the request passes
		// unchanged.
		Method method = resourceInfo == null ? null : resourceInfo.getResourceMethod();
		if (method == null) {
			return;
		}
		for (Parameter parameter : method.getParameters()) {
			QueryParam queryParam = parameter.getAnnotation(QueryParam.class);
			if (queryParam != null && parameter.isAnnotationPresent(Required.class)) {
				// Only the first value counts, and an empty value counts as missing. For example,
				// ?id=&id=5 is refused because getFirst gives the empty one.
				String value = requestContext.getUriInfo().getQueryParameters().getFirst(queryParam.value());
				if (value == null || value.isEmpty()) {
					requestContext.abortWith(Response.status(Response.Status.BAD_REQUEST)
							.entity("missing query parameter '" + queryParam.value() + "'").build());
					return;
				}
			}
		}
	}
}
