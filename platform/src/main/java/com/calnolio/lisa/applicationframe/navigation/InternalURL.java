package com.calnolio.lisa.applicationframe.navigation;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A reference to a place inside the application: a name and key/value properties, written as
 * {@code lnfc://name?key=value&key=value} with URL-encoded parts.
 */
public final class InternalURL implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final String PROTOCOL = "lnfc://";
	private static final String OBJECT_ID_KEY = "oid";
	private static final String TYPE_KEY = "type";
	private static final String DATABASE_KEY = "db";
	/** The name of the place the URL points to, as a link to it shows it. */
	public static final String NAME_KEY = "name";

	private final String name;
	private final LinkedHashMap<String, String> properties = new LinkedHashMap<>();

	private InternalURL(@NotNull String name) {
		this.name = name;
	}

	@NotNull
	public static InternalURL create(@Nullable String name) {
		return new InternalURL(name == null ? "" : name);
	}

	/** A URL without a name that points to the object with the given ID. */
	@NotNull
	public static InternalURL create(long objectID) {
		InternalURL url = new InternalURL("");
		url.putObjectID(objectID);
		return url;
	}

	/**
	 * A URL without a name that points to the object with the given ID in the database of the
	 * current transaction (its model key under "db").
	 */
	@NotNull
	public static InternalURL createIncludingDB(long objectID) {
		InternalURL url = create(objectID);
		url.put(DATABASE_KEY, ln.imdb.txn.Transaction.current().getIMDB().getDatabase().getModelKey().toString());
		return url;
	}

	/** A copy of this URL that names the model it belongs to (its model key under "db"). */
	@NotNull
	public InternalURL withDatabase(@NotNull ln.imdb.string.ModelKey modelKey) {
		InternalURL url = new InternalURL(name);
		url.properties.putAll(properties);
		url.put(DATABASE_KEY, modelKey.toString());
		return url;
	}

	/** Parses a reference written by {@link #toString()}. */
	@NotNull
	public static InternalURL tryParseInternalReference(@Nullable String reference) throws MalformedURLException {
		if (reference == null || !reference.startsWith(PROTOCOL)) {
			throw new MalformedURLException("not an internal reference: " + reference);
		}
		String rest = reference.substring(PROTOCOL.length());
		int query = rest.indexOf('?');
		InternalURL url = new InternalURL(decode(query < 0 ? rest : rest.substring(0, query)));
		if (query >= 0 && query < rest.length() - 1) {
			for (String pair : rest.substring(query + 1).split("&")) {
				int eq = pair.indexOf('=');
				if (eq <= 0) {
					throw new MalformedURLException("bad property '" + pair + "' in " + reference);
				}
				url.properties.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
			}
		}
		return url;
	}

	/** True if the text is an internal reference (starts with the protocol). */
	/** The protocols of references that lead into the application: internal ones and web client links. */
	public static final String[] ALL_PROTOCOLS = {PROTOCOL, "http://", "https://"};

	/** An internal URL without name and properties ("lnfc://"). */
	@NotNull
	public static InternalURL createEmptyLnfcUri() {
		return create("");
	}

	/**
	 * The first part of the text (split at white space) that starts with one of the protocols.
	 *
	 * @throws MalformedURLException when there is none
	 */
	@NotNull
	public static String filterReference(@Nullable String text, @NotNull String... protocols) throws MalformedURLException {
		if (text != null) {
			for (String part : text.trim().split("\\s+")) {
				for (String protocol : protocols) {
					if (part.regionMatches(true, 0, protocol, 0, protocol.length())) {
						return part;
					}
				}
			}
		}
		throw new MalformedURLException("no reference in: " + text);
	}

	/**
	 * @throws MalformedURLException when the text is no internal reference
	 */
	@NotNull
	public static InternalURL parseInternalReference(@Nullable String reference) throws MalformedURLException {
		return tryParseInternalReference(reference);
	}

	public static boolean startsWithCalnoLioProtocol(@Nullable String text) {
		return text != null && text.startsWith(PROTOCOL);
	}

	/** A hyperlink to this reference for a media document, showing the name of the place (else the URL's name). */
	@NotNull
	public com.calnolio.lisa.doc.html.HyperlinkContent toMediaDocumentHyperlink() {
		return new com.calnolio.lisa.doc.html.HyperlinkContent(containsKey(NAME_KEY) ? getString(NAME_KEY) : getName(), toString());
	}

	@NotNull
	public String getName() {
		return name;
	}

	public void put(@NotNull String key, @Nullable String value) {
		if (value == null) {
			properties.remove(key);
		} else {
			properties.put(key, value);
		}
	}

	public void put(@NotNull String key, long value) {
		properties.put(key, String.valueOf(value));
	}

	/** Stores the numbers comma-separated; null removes the key. */
	public void put(@NotNull String key, @Nullable java.util.List<Long> values) {
		if (values == null) {
			properties.remove(key);
		} else {
			StringBuilder sb = new StringBuilder();
			for (Long value : values) {
				if (sb.length() > 0) {
					sb.append(',');
				}
				sb.append(value);
			}
			properties.put(key, sb.toString());
		}
	}

	/** The comma-separated numbers stored under the key; empty when the key is missing. */
	@NotNull
	public java.util.List<Long> getLongList(@NotNull String key) {
		java.util.List<Long> result = new java.util.ArrayList<>();
		String value = properties.get(key);
		if (value != null && !value.trim().isEmpty()) {
			for (String part : value.split(",")) {
				result.add(Long.parseLong(part.trim()));
			}
		}
		return result;
	}

	public void put(@NotNull String key, boolean value) {
		properties.put(key, String.valueOf(value));
	}

	public boolean containsKey(@NotNull String key) {
		return properties.containsKey(key);
	}

	@Nullable
	public String getString(@NotNull String key) {
		return properties.get(key);
	}

	/** The number stored under the key; 0 when the key is missing. */
	public long getLong(@NotNull String key) {
		String value = properties.get(key);
		return value == null ? 0L : Long.parseLong(value.trim());
	}

	/** The number stored under the key; 0 when the key is missing. */
	public int getInteger(@NotNull String key) {
		String value = properties.get(key);
		return value == null ? 0 : Integer.parseInt(value.trim());
	}

	/** The flag stored under the key; false when the key is missing. */
	public boolean getBoolean(@NotNull String key) {
		return Boolean.parseBoolean(properties.get(key));
	}

	/** The number stored under the key; 0 when the key is missing. */
	public byte getByte(@NotNull String key) {
		String value = properties.get(key);
		return value == null ? 0 : Byte.parseByte(value.trim());
	}

	public void putType(@Nullable String type) {
		put(TYPE_KEY, type);
	}

	@Nullable
	public String getType() {
		return properties.get(TYPE_KEY);
	}

	public void putObjectID(long objectID) {
		properties.put(OBJECT_ID_KEY, String.valueOf(objectID));
	}

	/** The object ID; 0 when the URL holds none. */
	public long getObjectID() {
		return getLong(OBJECT_ID_KEY);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof InternalURL)) {
			return false;
		}
		InternalURL that = (InternalURL) o;
		return name.equals(that.name) && properties.equals(that.properties);
	}

	@Override
	public int hashCode() {
		return 31 * name.hashCode() + properties.hashCode();
	}

	@Override
	public String toString() {
		return toInternalForm(true);
	}

	/** The reference as text; encoded, its parts are URL-encoded (as {@link #toString()}), else written as they are. */
	@NotNull
	public String toInternalForm(boolean encoded) {
		java.util.function.UnaryOperator<String> encode = encoded ? InternalURL::encode : t -> t;
		StringBuilder result = new StringBuilder(PROTOCOL).append(encode.apply(name));
		char separator = '?';
		for (Map.Entry<String, String> entry : properties.entrySet()) {
			result.append(separator).append(encode.apply(entry.getKey())).append('=').append(encode.apply(entry.getValue()));
			separator = '&';
		}
		return result.toString();
	}

	private static String encode(String text) {
		try {
			return URLEncoder.encode(text, StandardCharsets.UTF_8.name());
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String decode(String text) throws MalformedURLException {
		try {
			return URLDecoder.decode(text, StandardCharsets.UTF_8.name());
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			throw new MalformedURLException("bad encoding in '" + text + "'");
		}
	}
}
