package com.calnolio.lisa.applicationframe.navigation;

import org.jetbrains.annotations.NotNull;

/**
 * Resolves internal URLs to the navigation points they lead to.
 */
public interface NavigationPointFactory {

	/**
	 * The navigation point of the internal URL.
	 *
	 * @throws NavigationException if the URL cannot be resolved; the exception may still carry the
	 *                             point the navigation would go to
	 */
	@NotNull
	NavigationPoint toInternalNavigationPoint(@NotNull InternalURL url) throws NavigationException;
}
