/*
 * Keeps the properties in a map sorted by key, so equals, hashCode and the encoding do not depend
 * on insertion order; ConfigType writes them as length-prefixed fields and decodes them back into
 * a value through the subclass's factory.
 */
package ln.base_data.connection;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;

import ln.base_data.AbstractDataType;
import ln.base_data.AbstractUnsortableData;
import ln.base_data.ParameterCategory;
import ln.base_data.locale.DataFormatContext;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The settings of a connection to an outside system (host, database, user ...), held as named
 * properties.
 */
public abstract class AbstractConnectionConfig<T extends AbstractConnectionConfig<T>> extends AbstractUnsortableData<T> {

	private static final long serialVersionUID = 1L;

	public static final String NAME = "name";

	/**
	 * Sorted by key, so every config with equal properties encodes to the same string.
	 */
	private final TreeMap<String, String> properties;

	protected AbstractConnectionConfig(ValueType valueType) {
		super(valueType);
		properties = new TreeMap<>();
	}

	protected AbstractConnectionConfig(@NotNull Map<String, String> properties) {
		// Copied, so later changes to the caller's map do not show in this value.
		this.properties = new TreeMap<>(properties);
	}

	@NotNull
	public Map<String, String> getProperties() {
		// A read-only view; callers can't change the properties through it.
		return Collections.unmodifiableMap(properties);
	}

	@Nullable
	public String getProperty(@NotNull String key) {
		return properties.get(key);
	}

	@Override
	protected boolean equalsNotNIL(T that) {
		return properties.equals(((AbstractConnectionConfig<?>) that).properties);
	}

	@Override
	protected int hashCodeNotNIL() {
		return properties.hashCode();
	}

	/**
	 * Shows the name property, else the class of connection.
	 */
	@Override
	protected Text formatNotNIL(DataFormatContext context) {
		String name = properties.get(NAME);
		// Without a name property the text is the type's UI name in the given context.
		return Text.safeValueOf(name != null ? name : getDataType().getUIName().format(context).toString());
	}

	/**
	 * Encodes the properties as length-prefixed key and value fields ("4#host9#localhost").
	 */
	protected abstract static class ConfigType<T extends AbstractConnectionConfig<T>> extends AbstractDataType<T> {
		private static final long serialVersionUID = 1L;

		/**
		 * Not serialized; a deserialized type holds null here unless it resolves to the single
		 * instance of its class.
		 */
		private final transient Function<Map<String, String>, T> factory;

		protected ConfigType(int id, @NotNull T nil, @NotNull Function<Map<String, String>, T> factory) {
			super(id, nil, ParameterCategory.OTHER);
			this.factory = factory;
		}

		@Override
		protected String encodeNotNIL(T data) {
			StringBuilder sb = new StringBuilder();
			data.getProperties().forEach((key, value) -> {
				// The length counts characters, so keys and values may contain '#' or digits: key
				// "host" with value "localhost" gives "4#host9#localhost"; a config with no
				// properties encodes to "", which decodes back as NIL.
				sb.append(key.length()).append('#').append(key);
				sb.append(value.length()).append('#').append(value);
			});
			return sb.toString();
		}

		@Override
		protected T decodeNotNIL(String data) {
			Map<String, String> properties = new TreeMap<>();
			int i = 0;
			String key = null;
			// Trace of "4#host9#localhost": hash 1, length 4, field "host", i 6; then hash 7,
			// length 9, field "localhost", i 17, which ends the loop.
			while (i < data.length()) {
				int hash = data.indexOf('#', i);
				int length = Integer.parseInt(data.substring(i, hash));
				String field = data.substring(hash + 1, hash + 1 + length);
				i = hash + 1 + length;
				// Fields alternate key, value; a trailing key with no value is not stored, and
				// malformed text throws a runtime exception that decode wraps in
				// DecodingException.
				if (key == null) {
					key = field;
				} else {
					properties.put(key, field);
					key = null;
				}
			}
			return factory.apply(properties);
		}
	}
}
