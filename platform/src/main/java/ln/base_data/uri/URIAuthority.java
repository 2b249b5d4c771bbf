/*
 * Wraps the authority text of a URI, with NIL for none. valueOf maps null and "" to NIL, so a
 * non-NIL value always has non-empty text, and stringValue gives "" for NIL. Equality compares the
 * text as is, so "Host:80" and "host:80" differ.
 */
package ln.base_data.uri;

import java.io.Serializable;
import java.util.Objects;

/**
 * The authority part of a URI (host and port); NIL where the URI has none.
 */
public final class URIAuthority implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final URIAuthority NIL = new URIAuthority(null);

	private final String value;

	private URIAuthority(String value) {
		this.value = value;
	}

	public static URIAuthority valueOf(String value) {
		return value == null || value.isEmpty() ? NIL : new URIAuthority(value);
	}

	public boolean isNIL() {
		return value == null;
	}

	public String stringValue() {
		return value == null ? "" : value;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof URIAuthority && Objects.equals(((URIAuthority) o).value, value);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(value);
	}

	@Override
	public String toString() {
		return stringValue();
	}
}
