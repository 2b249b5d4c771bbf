package ln.base_data.uri;

import ln.base_data.AbstractDataType;
import ln.base_data.AbstractUnsortableData;
import ln.base_data.ParameterCategory;
import ln.base_data.i18n.UIName;
import ln.base_data.locale.DataFormatContext;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;

/**
 * The address of a web server or resource: a URI of the scheme http or https. Text without a
 * scheme (e.g. "server:8080") is taken as http.
 */
public final class HTTPURI extends AbstractUnsortableData<HTTPURI> {

	private static final long serialVersionUID = 1L;

	public static final HTTPURI NIL = new HTTPURI(NIL_INSTANCE);
	public static final Type TYPE = new Type();

	@NotNull
	private final URI uri;

	private HTTPURI(ValueType valueType) {
		super(valueType);
		uri = URI.NIL;
	}

	private HTTPURI(@NotNull URI uri) {
		this.uri = uri;
	}

	/** The address in the text; NIL for empty text. */
	@NotNull
	public static HTTPURI parse(@NotNull String text) {
		String trimmed = text.trim();
		if (trimmed.isEmpty()) {
			return NIL;
		}
		String lower = trimmed.toLowerCase(java.util.Locale.ROOT);
		if (!lower.startsWith("http://") && !lower.startsWith("https://")) {
			if (lower.matches("^[a-z][a-z0-9+.-]*://.*")) {
				throw new IllegalArgumentException("not an http address: " + text);
			}
			trimmed = "http://" + trimmed;
		}
		// drop trailing slashes, so paths can be appended
		while (trimmed.endsWith("/") && !trimmed.endsWith("://")) {
			trimmed = trimmed.substring(0, trimmed.length() - 1);
		}
		return new HTTPURI(URI.parse(trimmed));
	}

	@NotNull
	public URI getURI() {
		return uri;
	}

	/** The host (and port) part; NIL when there is none. */
	@NotNull
	public URIAuthority getAuthority() {
		return uri.getAuthority();
	}

	/** Whether the address uses https. */
	public boolean isSecure() {
		return !isNIL() && "https".equalsIgnoreCase(uri.getScheme().stringValue());
	}

	/** The address as text with all characters not allowed in a URI percent-encoded, e.g. for a request. */
	@NotNull
	public String urlEncoded() {
		if (isNIL()) {
			return "";
		}
		try {
			java.net.URI encoded = new java.net.URI(uri.getScheme().stringValue(), uri.getAuthority().isNIL() ? null : uri.getAuthority().stringValue(),
					uri.getPath().isNIL() ? null : uri.getPath().stringValue(), uri.getQuery().isNIL() ? null : uri.getQuery().toString(),
					uri.getFragment().isNIL() ? null : uri.getFragment().toString());
			return encoded.toASCIIString();
		} catch (java.net.URISyntaxException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The address as typed, without encoding. */
	@NotNull
	public String stringValue() {
		return uri.stringValue();
	}

	@NotNull
	@Override
	public Type getDataType() {
		return TYPE;
	}

	@Override
	protected boolean equalsNotNIL(HTTPURI that) {
		return uri.equals(that.uri);
	}

	@Override
	protected int hashCodeNotNIL() {
		return uri.hashCode();
	}

	@Override
	protected Text formatNotNIL(DataFormatContext context) {
		return Text.safeValueOf(uri.stringValue());
	}

	private Object readResolve() {
		return isNIL() ? NIL : this;
	}

	public static final class Type extends AbstractDataType<HTTPURI> {

		private static final long serialVersionUID = 1L;

		private Type() {
			super(198, NIL, ParameterCategory.STRING);
		}

		@NotNull
		@Override
		public UIName getUIName() {
			return UIName.DE("Web-Adresse");
		}

		@Override
		protected String encodeNotNIL(HTTPURI data) {
			return URI.TYPE.encode(data.uri);
		}

		@Override
		protected HTTPURI decodeNotNIL(String data) {
			return parse(data);
		}

		private Object readResolve() {
			return TYPE;
		}
	}
}
