/*
 * Pairs a name with a string-keyed map of attribute values. The valueOf overloads turn RMap and
 * ReadableDataMap keys into strings and all end in the Map overload, which returns NIL for a NIL
 * name. Equality and hash use both the name and the map, display uses only the name, and the
 * nested Type writes both as length-prefixed fields of XML-encoded data.
 */
package ln.base_data.i18n;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import ln.base_data.AbstractDataType;
import ln.base_data.AbstractUnsortableData;
import ln.base_data.Data;
import ln.base_data.ParameterCategory;
import ln.base_data.locale.DataFormatContext;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_data.text.Text;
import ln.base_encode.Encodings;

import org.jetbrains.annotations.NotNull;

/**
 * The name of a new element together with the attribute values it is created with.
 */
public final class NameAndAttributes extends AbstractUnsortableData<NameAndAttributes> implements NameData<NameAndAttributes> {

	private static final long serialVersionUID = 1L;

	public static final NameAndAttributes NIL = new NameAndAttributes(NIL_INSTANCE);
	public static final Type TYPE = new Type();

	private final NameData<?> name;
	private final LinkedHashMap<String, Data<?>> attributes;

	private NameAndAttributes(ValueType valueType) {
		super(valueType);
		name = Name.NIL;
		// NIL gets Name.NIL and an empty map rather than nulls, so accessors such as getAttributes
		// work on it.
		attributes = new LinkedHashMap<>();
	}

	private NameAndAttributes(@NotNull NameData<?> name, @NotNull Map<String, ? extends Data<?>> attributes) {
		this.name = name;
		// Copies the map, so later changes to the caller's map do not reach this value; the copy
		// keeps the caller's iteration order.
		this.attributes = new LinkedHashMap<>(attributes);
	}

	/**
	 * A NIL name gives NIL.
	 */
	@NotNull
	public static NameAndAttributes valueOf(@NotNull NameData<?> name) {
		return valueOf(name, Map.of());
	}

	private static String keyString(Data<?> key) {
		// A text key gives its plain string, any other key gives its toString, and a null key
		// gives the string null.
		return key instanceof ln.base_data.text.UnicodeData ? ((ln.base_data.text.UnicodeData<?>) key).stringValue() : String.valueOf(key);
	}

	/** The name with the attributes of the map (keyed by their text). */
	@NotNull
	public static NameAndAttributes valueOf(@NotNull NameData<?> name,
			@NotNull com.calnolio.base.collection.map.RMap<? extends Data<?>, ? extends Data<?>> attributes) {
		Map<String, Data<?>> map = new java.util.LinkedHashMap<>();
		for (com.calnolio.base.collection.map.RMap.Entry<? extends Data<?>, ? extends Data<?>> entry : attributes) {
			// Two keys with the same text collapse to one entry, and the later value wins.
			map.put(keyString(entry.key()), entry.value());
		}
		return valueOf(name, map);
	}

	/** The name with the attributes of the map (keyed by their text). */
	@NotNull
	public static NameAndAttributes valueOf(@NotNull NameData<?> name,
			@NotNull ln.base_data.collection.ReadableDataMap<? extends Data, ? extends Data> attributes) {
		Map<String, Data<?>> map = new java.util.LinkedHashMap<>();
		for (Map.Entry<? extends Data, ? extends Data> entry : attributes.toMap().entrySet()) {
			map.put(keyString(entry.getKey()), entry.getValue());
		}
		return valueOf(name, map);
	}

	@NotNull
	public static NameAndAttributes valueOf(@NotNull NameData<?> name, @NotNull Map<String, ? extends Data<?>> attributes) {
		return name.isNIL() ? NIL : new NameAndAttributes(name, attributes);
	}

	/**
	 * The name the element is created with.
	 */
	@NotNull
	public Name getGlobalElementName() {
		// A plain Name is returned as it is; any other kind of name is reduced to its global name.
		return name instanceof Name ? (Name) name : name.getGlobalName();
	}

	/** The name the element is created with, with all its translations. */
	@NotNull
	public NameData<?> getElementName() {
		return name;
	}

	@NotNull
	@Override
	public Name getGlobalName() {
		return name.getGlobalName();
	}

	@NotNull
	public Map<String, Data<?>> getAttributes() {
		// A read-only view: callers can see the attributes but not change them.
		return Collections.unmodifiableMap(attributes);
	}

	@NotNull
	@Override
	public Type getDataType() {
		return TYPE;
	}

	@Override
	protected boolean equalsNotNIL(NameAndAttributes that) {
		return name.equals(that.name) && attributes.equals(that.attributes);
	}

	@Override
	protected int hashCodeNotNIL() {
		// Map equality and hash ignore order, so two values with the same entries in a different
		// order are equal.
		return name.hashCode() * 31 + attributes.hashCode();
	}

	@Override
	protected Text formatNotNIL(DataFormatContext context) {
		return name.format(context);
	}

	public static final class Type extends AbstractDataType<NameAndAttributes> implements NameData.NameDataType<NameAndAttributes> {
		private static final long serialVersionUID = 1L;

		private Type() {
			super(13, NIL, ParameterCategory.NONE);
		}

		@NotNull
		@Override
		public UIName getUIName() {
			return UIName.DE("Name und Attribute");
		}

		// The encoded name, then per attribute its key and encoded value, each field as length#text.
		@Override
		protected String encodeNotNIL(NameAndAttributes data) {
			StringBuilder sb = new StringBuilder();
			// Example: the key size is written as 4#size; the length prefix lets field text
			// contain # without breaking the split.
			field(sb, Encodings.encodeToXML(data.name));
			data.attributes.forEach((key, value) -> {
				field(sb, key);
				field(sb, Encodings.encodeToXML(value));
			});
			return sb.toString();
		}

		@Override
		protected NameAndAttributes decodeNotNIL(String data) {
			java.util.List<String> fields = new java.util.ArrayList<>();
			int i = 0;
			while (i < data.length()) {
				int hash = data.indexOf('#', i);
				// Reads the digits up to the next # as the field length, then takes exactly that
				// many characters. Lengths count UTF-16 units, matching String.length in field.
				int length = Integer.parseInt(data.substring(i, hash));
				fields.add(data.substring(hash + 1, hash + 1 + length));
				i = hash + 1 + length;
			}
			Map<String, Data<?>> attributes = new LinkedHashMap<>();
			// Field 0 is the name, the rest are read as key and value pairs, and an unpaired last
			// field is ignored.
			for (int f = 1; f + 1 < fields.size(); f += 2) {
				attributes.put(fields.get(f), Encodings.decodeFromXML(fields.get(f + 1)));
			}
			// valueOf again turns a decoded NIL name into NIL.
			return valueOf((NameData<?>) Encodings.decodeFromXML(fields.get(0)), attributes);
		}

		private static void field(StringBuilder sb, String value) {
			sb.append(value.length()).append('#').append(value);
		}

		private Object readResolve() {
			return TYPE;
		}
	}
}
