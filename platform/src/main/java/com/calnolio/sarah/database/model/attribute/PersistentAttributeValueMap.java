package com.calnolio.sarah.database.model.attribute;

import java.util.LinkedHashMap;
import java.util.Map;

import ln.base_data.Data;
import ln.base_data.DataType;
import ln.base_encode.DecodingException;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

/**
 * The XML form of the attribute values of one element: an entry with the element's object ID and
 * one "Value" child per attribute, holding the key and the encoded value.
 */
public final class PersistentAttributeValueMap {

	public static final String ENTRY_TAG = "AttributeValueMapEntry";
	private static final String VALUE_TAG = "Value";

	private PersistentAttributeValueMap() {
	}

	/** The entry for the values of the element with the object ID. */
	@NotNull
	public static LNElement createEntry(long attributableOID, @NotNull Map<String, ? extends Data<?>> values) {
		LNElement entry = new LNElement(ENTRY_TAG);
		entry.setAttribute("oid", XMLUtil.toString(attributableOID));
		for (Map.Entry<String, ? extends Data<?>> value : values.entrySet()) {
			entry.addChild(new LNElement(VALUE_TAG).setAttribute("key", value.getKey()).setAttribute("value", value.getValue().encode()));
		}
		return entry;
	}

	/** The object ID of the element an entry belongs to. */
	public static long getAttributableOID(@NotNull LNElement entry) {
		return XMLUtil.getLong(entry, "oid");
	}

	/**
	 * The values of an entry, each decoded with the data type of its attribute; values of
	 * attributes that are not in the given map (deleted since) are left out.
	 *
	 * @throws IllegalArgumentException if a value can't be decoded
	 */
	@NotNull
	public static Map<String, Data<?>> createAttributeValueMap(@NotNull LNElement entry,
			@NotNull Map<String, PersistentAttribute> attributes) {
		Map<String, Data<?>> result = new LinkedHashMap<>();
		for (LNElement value : entry.getChildren(VALUE_TAG)) {
			String key = value.getAttribute("key");
			PersistentAttribute attribute = attributes.get(key);
			if (attribute == null) {
				continue;
			}
			DataType<?> type = DataType.forID(attribute.getType());
			if (type == null) {
				throw new IllegalArgumentException("unknown data type " + attribute.getType() + " of attribute " + key);
			}
			try {
				result.put(key, (Data<?>) type.decode(value.getAttribute("value")));
			} catch (DecodingException e) {
				throw new IllegalArgumentException("can't decode the value of attribute " + key, e);
			}
		}
		return result;
	}
}
