package com.calnolio.app_descriptor;

import org.jetbrains.annotations.NotNull;

/**
 * Service (looked up with {@link java.util.ServiceLoader}) that provides the descriptor of one
 * app.
 */
public interface AppDescriptorService {

	@NotNull
	AppDescriptor providedAppDescriptor();
}
