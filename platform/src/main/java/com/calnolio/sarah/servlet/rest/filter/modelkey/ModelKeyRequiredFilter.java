package com.calnolio.sarah.servlet.rest.filter.modelkey;

import java.io.IOException;

import javax.annotation.Priority;
import javax.ws.rs.Priorities;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

import ln.imdb.string.ModelKey;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads the model key of requests of methods marked {@link ModelKeyRequired} from the header the
 * client sends it in; a request without a valid model key is refused (400).
 */
@Provider
@ModelKeyRequired
@Priority(Priorities.AUTHENTICATION)
public class ModelKeyRequiredFilter implements ContainerRequestFilter {

	public static final String MODEL_KEY_HEADER = "X-CalnoLio-Model-Key";
	/** The request property holding the request's ModelKey. */
	public static final String MODEL_KEY_PROPERTY = ModelKey.class.getName();

	@Override
	public void filter(ContainerRequestContext requestContext) throws IOException {
		if (readModelKey(requestContext) == null) {
			requestContext.abortWith(Response.status(Response.Status.BAD_REQUEST)
					.entity("missing or invalid header '" + MODEL_KEY_HEADER + "'").build());
		}
	}

	/**
	 * The model key of the request, also kept as request property; null if it has none.
	 */
	@Nullable
	static ModelKey readModelKey(@NotNull ContainerRequestContext requestContext) {
		Object known = requestContext.getProperty(MODEL_KEY_PROPERTY);
		if (known instanceof ModelKey) {
			return (ModelKey) known;
		}
		String value = requestContext.getHeaderString(MODEL_KEY_HEADER);
		if (value == null || value.isEmpty()) {
			return null;
		}
		try {
			ModelKey modelKey = new ModelKey(value);
			requestContext.setProperty(MODEL_KEY_PROPERTY, modelKey);
			return modelKey;
		} catch (Exception e) {
			return null;
		}
	}
}
