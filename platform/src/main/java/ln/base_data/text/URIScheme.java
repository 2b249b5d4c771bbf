package ln.base_data.text;

import java.io.Serializable;
import java.util.Locale;

/**
 * The scheme of a URI (e.g. "ln" for model objects, "file").
 */
public final class URIScheme implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Model objects, addressed by their resource path. */
	public static final URIScheme LN = new URIScheme("ln");
	public static final URIScheme FILE = new URIScheme("file");

	private final String name;

	private URIScheme(String name) {
		this.name = name;
	}

	public static URIScheme valueOf(String name) {
		return new URIScheme(name.toLowerCase(Locale.ROOT));
	}

	public String stringValue() {
		return name;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof URIScheme && ((URIScheme) o).name.equals(name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	public String toString() {
		return name;
	}
}
