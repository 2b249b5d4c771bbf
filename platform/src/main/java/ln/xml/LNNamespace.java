package ln.xml;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * An XML namespace with the prefix it is written with.
 */
public final class LNNamespace {

	@NotNull
	private final String prefix;
	@NotNull
	private final String uri;

	public LNNamespace(@NotNull String prefix, @NotNull String uri) {
		this.prefix = prefix;
		this.uri = uri;
	}

	@NotNull
	public String getPrefix() {
		return prefix;
	}

	@NotNull
	public String getURI() {
		return uri;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof LNNamespace && prefix.equals(((LNNamespace) o).prefix) && uri.equals(((LNNamespace) o).uri);
	}

	@Override
	public int hashCode() {
		return Objects.hash(prefix, uri);
	}

	@Override
	public String toString() {
		return prefix + "=" + uri;
	}
}
