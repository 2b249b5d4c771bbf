package com.calnolio.actor.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import com.calnolio.actor.ActorAddress;

import org.jetbrains.annotations.NotNull;

/**
 * Base of all actor APIs. Clients talk to an actor through a proxy implementing its API; the
 * proxies are created once per address and API.
 */
public interface ActorApi {

	/**
	 * The proxy for the API of the actor at the address; created with the factory on first use and
	 * reused afterwards.
	 */
	@NotNull
	static ActorApi getOrCreateApi(@NotNull ActorAddress address, @NotNull Class<? extends ActorApi> apiClass,
			@NotNull Function<ActorAddress, ? extends ActorApi> factory) {
		return Proxies.PROXIES.computeIfAbsent(new Proxies.Key(address, apiClass), key -> {
			ActorApi proxy = factory.apply(address);
			if (!apiClass.isInstance(proxy)) {
				throw new IllegalArgumentException("factory created " + proxy.getClass().getName()
						+ " which does not implement " + apiClass.getName());
			}
			return proxy;
		});
	}

	/**
	 * The proxy cache.
	 */
	final class Proxies {

		record Key(ActorAddress address, Class<?> apiClass) {
		}

		static final Map<Key, ActorApi> PROXIES = new ConcurrentHashMap<>();

		private Proxies() {
		}
	}
}
