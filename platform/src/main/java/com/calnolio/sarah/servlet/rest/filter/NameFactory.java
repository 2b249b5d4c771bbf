package com.calnolio.sarah.servlet.rest.filter;

import com.calnolio.sarah.servlet.rest.filter.modelkey.ModelKeyAuthenticationFilter;

import java.util.function.Supplier;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.ws.rs.container.ContainerRequestContext;

import org.glassfish.jersey.internal.inject.AbstractBinder;
import org.glassfish.jersey.process.internal.RequestScoped;

/**
 * Supplies the name of the authenticated user of the current request to resources
 * (@Context String).
 */
public class NameFactory implements Supplier<String> {

	private final Provider<ContainerRequestContext> request;

	@Inject
	public NameFactory(Provider<ContainerRequestContext> request) {
		this.request = request;
	}

	@Override
	public String get() {
		Object name = request.get().getProperty(ModelKeyAuthenticationFilter.USER_NAME_PROPERTY);
		return name == null ? null : name.toString();
	}

	/**
	 * Registers the factory with an API.
	 */
	public static class Binder extends AbstractBinder {
		@Override
		protected void configure() {
			bindFactory(NameFactory.class).to(String.class).in(RequestScoped.class);
		}
	}
}
