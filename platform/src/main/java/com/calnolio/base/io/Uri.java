package com.calnolio.base.io;

import java.io.Serializable;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * A resource identifier, e.g. a resource file in a package ({@code resource:pkg/path/file}).
 */
public final class Uri implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final String RESOURCE_SCHEME = "resource";

	@NotNull
	private final String value;

	private Uri(@NotNull String value) {
		this.value = value;
	}

	/**
	 * The resource with the given file name in the given package (dotted name).
	 */
	@NotNull
	public static Uri ofResource(@NotNull String packageName, @NotNull String fileName) {
		return new Uri(RESOURCE_SCHEME + ":" + packageName.replace('.', '/') + "/" + fileName);
	}

	@NotNull
	public String stringValue() {
		return value;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Uri && value.equals(((Uri) o).value);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(value);
	}

	@Override
	public String toString() {
		return value;
	}
}
