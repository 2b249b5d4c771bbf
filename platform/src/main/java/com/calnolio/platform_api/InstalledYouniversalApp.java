/*
 * Holds one installed app as an immutable, serializable value: the object ID of the app's root
 * node and its descriptor. The constructor throws a NullPointerException for a null descriptor,
 * and identity rests on the ID alone.
 */
package com.calnolio.platform_api;

import com.calnolio.app_descriptor.AppDescriptor;

import java.io.Serializable;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * An app installed in a model: the object ID of the app's root node and the app's descriptor.
 */
public final class InstalledYouniversalApp implements Serializable {

	private static final long serialVersionUID = 1L;

	private final long appRootObjectId;
	@NotNull
	private final AppDescriptor appDescriptor;

	public InstalledYouniversalApp(long appRootObjectId, @NotNull AppDescriptor appDescriptor) {
		this.appRootObjectId = appRootObjectId;
		this.appDescriptor = Objects.requireNonNull(appDescriptor);
	}

	public long appRootObjectId() {
		return appRootObjectId;
	}

	@NotNull
	public AppDescriptor appDescriptor() {
		return appDescriptor;
	}

	@Override
	public boolean equals(Object o) {
		// Only the root object ID counts, so two instances with different descriptors but the same
		// ID are equal; hashCode hashes the ID alone to match.
		return o instanceof InstalledYouniversalApp other && appRootObjectId == other.appRootObjectId;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(appRootObjectId);
	}

	@Override
	public String toString() {
		// Gives the display name followed by the ID in brackets, e.g. "Name (42)".
		return appDescriptor.getDisplayName() + " (" + appRootObjectId + ")";
	}
}
