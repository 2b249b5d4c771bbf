/*
 * Lets resources take the current request's model key by injection. The binder creates this
 * factory once per request, and get reads the key through ModelKeyRequiredFilter's reader. That
 * reader reuses a key already stored on the request, or parses the header.
 */
package com.calnolio.sarah.servlet.rest.filter.modelkey;

import java.util.function.Supplier;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.ws.rs.container.ContainerRequestContext;

import ln.imdb.string.ModelKey;

import org.glassfish.jersey.internal.inject.AbstractBinder;
import org.glassfish.jersey.process.internal.RequestScoped;

/**
 * Supplies the model key of the current request to resources (@Context ModelKey).
 */
public class ModelKeyFactory implements Supplier<ModelKey> {

	private final Provider<ContainerRequestContext> request;

	@Inject
	public ModelKeyFactory(Provider<ContainerRequestContext> request) {
		this.request = request;
	}

	@Override
	public ModelKey get() {
		// Null if the request has no valid key header; on methods marked ModelKeyRequired, the
		// filter has already refused such requests with 400.
		return ModelKeyRequiredFilter.readModelKey(request.get());
	}

	/**
	 * Registers the factory with an API.
	 */
	public static class Binder extends AbstractBinder {
		@Override
		protected void configure() {
			bindFactory(ModelKeyFactory.class).to(ModelKey.class).in(RequestScoped.class);
		}
	}
}
