package com.calnolio.sarah.server.model;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A resource (e.g. a script or a style sheet) the client downloads and keeps until its version
 * changes.
 */
public interface CachableResource {

	/** The version of the resource (e.g. its checksum); null while there is none. */
	@Nullable
	String getVersionString();

	/** The key the client downloads the resource with. */
	@NotNull
	String downloadResource() throws IOException;
}
