/*
 * Holds a URI split into scheme, authority, path, query and fragment, read from text by parse
 * through java.net.URI. stringValue joins the parts back as plain text and drives equality,
 * hashing and formatting. encodedValue builds a percent-encoded text from the same parts and is
 * used for storage and for toURL, so what the Type writes can be read back by parse. NIL has a
 * null scheme and NIL parts.
 */
package ln.base_data.uri;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

import ln.base_data.AbstractDataType;
import ln.base_data.AbstractUnsortableData;
import ln.base_data.ParameterCategory;
import ln.base_data.i18n.UIName;
import ln.base_data.locale.DataFormatContext;
import ln.base_data.text.Text;
import ln.base_data.text.URIScheme;
import ln.base_data.text.VarChar;

import org.jetbrains.annotations.NotNull;

/**
 * A URI: scheme, authority, path, query and fragment (the last three may be NIL).
 */
public final class URI extends AbstractUnsortableData<URI> {

	private static final long serialVersionUID = 1L;

	public static final URI NIL = new URI(NIL_INSTANCE);
	public static final Type TYPE = new Type();

	private final URIScheme scheme;
	private final URIAuthority authority;
	private final URIPath path;
	private final VarChar query;
	private final VarChar fragment;

	private URI(ValueType valueType) {
		super(valueType);
		// NIL's scheme is null; stringValue and encodedValue check isNIL before using it.
		scheme = null;
		authority = URIAuthority.NIL;
		path = URIPath.NIL;
		query = VarChar.NIL;
		fragment = VarChar.NIL;
	}

	private URI(URIScheme scheme, URIAuthority authority, URIPath path, VarChar query, VarChar fragment) {
		this.scheme = scheme;
		this.authority = authority;
		this.path = path;
		this.query = query;
		this.fragment = fragment;
	}

	@NotNull
	public static URI valueOf(@NotNull URIScheme scheme, @NotNull URIAuthority authority, @NotNull URIPath path,
			@NotNull VarChar query, @NotNull VarChar fragment) {
		return new URI(scheme, authority, path, query, fragment);
	}

	/**
	 * @throws IllegalArgumentException if the text is no URI
	 */
	@NotNull
	public static URI parse(@NotNull String text) {
		try {
			java.net.URI uri = new java.net.URI(text);
			if (uri.getScheme() == null) {
				throw new IllegalArgumentException("no scheme in " + text);
			}
			return new URI(URIScheme.valueOf(uri.getScheme()), URIAuthority.valueOf(uri.getRawAuthority()),
				uri.getPath() == null || uri.getPath().isEmpty() ? URIPath.NIL : URIPath.parse(uri.getPath()),
				VarChar.valueOf(uri.getQuery()), VarChar.valueOf(uri.getFragment()));
		} catch (URISyntaxException e) {
			// Syntax errors come out as IllegalArgumentException, the same as a missing scheme, so
			// callers catch one type.
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	public URIScheme getScheme() {
		return scheme;
	}

	public URIAuthority getAuthority() {
		return authority;
	}

	public URIPath getPath() {
		return path;
	}

	public VarChar getQuery() {
		return query;
	}

	public VarChar getFragment() {
		return fragment;
	}

	public URL toURL() throws MalformedURLException {
		try {
			// Encodes first, so a path holding a space still gives a valid URL. java.net.URI.toURL
			// throws IllegalArgumentException for a URI that isn't absolute, and that is turned
			// into MalformedURLException here too.
			return new java.net.URI(encodedValue()).toURL();
		} catch (URISyntaxException | IllegalArgumentException e) {
			throw new MalformedURLException(e.getMessage());
		}
	}

	public String stringValue() {
		if (isNIL()) {
			return "";
		}
		StringBuilder text = new StringBuilder(scheme.stringValue()).append(':');
		if (!authority.isNIL()) {
			text.append("//").append(authority.stringValue());
		}
		text.append(path.isNIL() ? "" : path.stringValue());
		if (!query.isNIL()) {
			text.append('?').append(query.toString());
		}
		if (!fragment.isNIL()) {
			text.append('#').append(fragment.toString());
		}
		return text.toString();
	}

	/** The text with the characters that path, query and fragment can't hold percent-encoded: parse reads it back. */
	private String encodedValue() {
		try {
			// The multi-argument java.net.URI constructor quotes what a path, query or fragment
			// may not hold, so the path "/a b" becomes "/a%20b". Scheme and authority are added
			// outside it, unchanged.
			return isNIL() ? "" : scheme.stringValue() + ':' + (authority.isNIL() ? "" : "//" + authority.stringValue())
					+ new java.net.URI(null, null, path.isNIL() ? null : path.stringValue(), query.isNIL() ? null : query.toString(),
							fragment.isNIL() ? null : fragment.toString());
		} catch (URISyntaxException e) {
			// Falls back to the plain, unencoded text when the parts can't be encoded.
			return stringValue();
		}
	}

	@NotNull
	@Override
	public Type getDataType() {
		return TYPE;
	}

	@Override
	protected boolean equalsNotNIL(URI that) {
		// Compares the joined, unencoded text of both URIs. hashCodeNotNIL hashes the same text,
		// so the two agree.
		return stringValue().equals(that.stringValue());
	}

	@Override
	protected int hashCodeNotNIL() {
		return stringValue().hashCode();
	}

	@Override
	protected Text formatNotNIL(DataFormatContext context) {
		return Text.safeValueOf(stringValue());
	}

	@Override
	public String toString() {
		return stringValue();
	}

	private Object readResolve() {
		return isNIL() ? NIL : this;
	}

	public static final class Type extends AbstractDataType<URI> {
		private static final long serialVersionUID = 1L;

		private Type() {
			super(192, NIL, ParameterCategory.STRING);
		}

		@NotNull
		@Override
		public UIName getUIName() {
			return UIName.DE("URI");
		}

		@Override
		protected String encodeNotNIL(URI data) {
			return data.encodedValue();
		}

		@Override
		protected URI decodeNotNIL(String data) {
			return parse(data);
		}

		private Object readResolve() {
			return TYPE;
		}
	}
}
