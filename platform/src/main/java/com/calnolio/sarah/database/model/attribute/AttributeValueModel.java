package com.calnolio.sarah.database.model.attribute;

import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;

import com.calnolio.identifiable.database.model.DefaultIdentifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.lisa.locale.UILocale;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.database.modelaccess.NotificationHandler;
import com.calnolio.sarah.shared.datamodel.attribute.AttributableDimensionType;

import ln.base_data.Data;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_data.text.Text;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.maps.PersistentHashMap;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The attribute values of the model's attributables: per attributable (by object ID) a map from
 * attribute key to value. It is an identifiable under a fixed object ID, by which the servlets and
 * the model find it.
 */
public class AttributeValueModel extends DefaultIdentifiable implements DefaultObjectGraphMember {

	public static final long OBJECT_ID = 3802L;

	private PersistentHashMap<Long, PersistentHashMap<String, Data<?>>> values;

	public AttributeValueModel() {
		super(OBJECT_ID, Name.valueOf("AttributeValueModel"));
		Transaction txn = Transaction.current();
		_ln_getChangeManager(txn).setFieldValue(this, super._ln_getFieldCount(),
				new PersistentHashMap<Long, PersistentHashMap<String, Data<?>>>(), txn);
	}

	public AttributeValueModel(LogConstructorElement element) {
		super(element);
	}

	public AttributeValueModel(InstanceConstructorElement element) {
		super(element);
	}

	@SuppressWarnings("unchecked")
	private Map<Long, PersistentHashMap<String, Data<?>>> map() {
		return (Map<Long, PersistentHashMap<String, Data<?>>>) _ln_getChangeManager(Transaction.current())
				.getFieldValue(this, super._ln_getFieldCount(), Transaction.current());
	}

	/**
	 * The value of the attribute for the attributable, in the plain form of getAttributeValueMap (a
	 * text value as string, another value as its data); null where none is set.
	 */
	@Nullable
	public Object getAttributeValue(@NotNull Attributable attributable, @NotNull String attributeKey) {
		Map<String, Data<?>> own = map().get(attributable.getObjectID());
		Data<?> value = own == null ? null : own.get(attributeKey);
		return value instanceof ln.base_data.text.UnicodeData ? ((ln.base_data.text.UnicodeData<?>) value).stringValue() : value;
	}

	/** The values set for the attributable, by attribute key. */
	@NotNull
	public Map<String, Data<?>> getAttributeValues(@NotNull Attributable attributable) {
		Map<String, Data<?>> own = map().get(attributable.getObjectID());
		return own == null ? Collections.emptyMap() : Collections.unmodifiableMap(new LinkedHashMap<>(own));
	}

	/**
	 * Like getAttributeValues, as a map of plain objects: text values as strings, other values as their data
	 * (updateAttributeValues takes both back).
	 */
	@NotNull
	public Map<String, Object> getAttributeValueMap(@NotNull Attributable attributable) {
		Map<String, Object> map = new LinkedHashMap<>();
		for (Map.Entry<String, Data<?>> entry : getAttributeValues(attributable).entrySet()) {
			Data<?> value = entry.getValue();
			map.put(entry.getKey(), value instanceof ln.base_data.text.UnicodeData
					? ((ln.base_data.text.UnicodeData<?>) value).stringValue() : value);
		}
		return map;
	}

	/**
	 * Sets the given values (converted to the data type of their attribute); a null or NIL value
	 * removes the value. The key of a user interface language names its model locale attribute (see
	 * createModelLocaleAttribute); keys of other unknown attributes are refused.
	 *
	 * @throws IllegalArgumentException for an unknown attribute key
	 */
	public void updateAttributeValues(@NotNull Attributable attributable, @NotNull Map<String, ?> newValues) {
		AttributeModel attributes = ModelRoot.current().getAttributeModel();
		PersistentHashMap<String, Data<?>> own = map().get(attributable.getObjectID());
		if (own == null) {
			own = new PersistentHashMap<>();
			map().put(attributable.getObjectID(), own);
		}
		for (Map.Entry<String, ?> entry : newValues.entrySet()) {
			PersistentAttribute attribute = attributes.getAttribute(entry.getKey());
			if (attribute == null) {
				attribute = createModelLocaleAttribute(attributes, entry.getKey());
			}
			if (attribute == null) {
				throw new IllegalArgumentException("unknown attribute: " + entry.getKey());
			}
			Data<?> value = AttributableUtil.convertToData(entry.getValue(), attribute.getType());
			if (value == null || value.isNIL()) {
				own.remove(entry.getKey());
			} else {
				own.put(entry.getKey(), value);
			}
		}
		if (own.isEmpty()) {
			map().remove(attributable.getObjectID());
		}
		NotificationHandler.current().schedule(new AttributeValueChangeEvent(attributable));
	}

	/**
	 * The model locale attribute of the user interface language with the key (e.g. "de_DE"), the names of the
	 * elements in that language, made when a name in it is first set; null for a key of no such language.
	 */
	@Nullable
	private static PersistentAttribute createModelLocaleAttribute(@NotNull AttributeModel attributes, @NotNull String key) {
		UILocale locale = UILocale.getUILocale(key);
		if (locale == null || !locale.getKey().equals(key)) {
			return null;
		}
		PersistentAttribute attribute = new PersistentAttribute(key, (NameData) locale.getNameData(), (byte) Text.TYPE.getID(), true,
				EnumSet.allOf(AttributableDimensionType.class));
		attributes.addAttribute(attribute);
		return attribute;
	}

	/** Like updateAttributeValues, for the attributable with the object ID. */
	public void updateAttributeValues(long attributableOID, @NotNull Map<String, ?> newValues) {
		updateAttributeValues((Attributable) IdentifiableManager.current().getIdentifiableThrowRuntimeException(attributableOID), newValues);
	}

	/** The value of the attribute for the attributable with the object ID; null where none is set. */
	@Nullable
	public Data<?> getAttributeValue(long attributableOID, @NotNull String attributeKey) {
		Map<String, Data<?>> own = map().get(attributableOID);
		return own == null ? null : own.get(attributeKey);
	}

	/** The object IDs of all attributables that have values. */
	@NotNull
	public java.util.List<Long> getAttributableOIDs() {
		return new java.util.ArrayList<>(map().keySet());
	}

	/** The values of the attributable with the object ID; empty where it has none. */
	@NotNull
	public Map<String, Data<?>> getAttributeValues(long attributableOID) {
		Map<String, Data<?>> own = map().get(attributableOID);
		return own == null ? java.util.Collections.emptyMap() : java.util.Collections.unmodifiableMap(new java.util.LinkedHashMap<>(own));
	}

	/** The value of the attribute as reports show it: the value set, or null where none is set. */
	@Nullable
	public Object getAttributeValueForReporting(@NotNull Attributable attributable, @NotNull String attributeKey) {
		return getAttributeValue(attributable, attributeKey);
	}

	/** Gives the target the values of the source (e.g. for a copy); the target's own values are replaced. */
	public void copyAttributeValueMap(@NotNull Attributable source, @NotNull Attributable target) {
		Map<String, Data<?>> values = map().get(source.getObjectID());
		if (values == null || values.isEmpty()) {
			map().remove(target.getObjectID());
		} else {
			PersistentHashMap<String, Data<?>> copy = new PersistentHashMap<>();
			copy.putAll(values);
			map().put(target.getObjectID(), copy);
		}
		NotificationHandler.current().schedule(new AttributeValueChangeEvent(target));
	}

	/** Forgets all values of the attributable (e.g. when it is deleted). */
	public void removeAttributable(@NotNull Attributable attributable) {
		map().remove(attributable.getObjectID());
	}

	/** Forgets the values of the attribute for all attributables. */
	public void removeAttribute(@NotNull String attributeKey) {
		for (PersistentHashMap<String, Data<?>> own : map().values()) {
			own.remove(attributeKey);
		}
	}

	@Override
	public int _ln_getFieldCount() {
		return super._ln_getFieldCount() + 1;
	}

	@Override
	public Object _ln_getFieldValue(int index) {
		int base = super._ln_getFieldCount();
		if (index < base) {
			return super._ln_getFieldValue(index);
		}
		if (index == base) {
			return values;
		}
		throw new IllegalStateException("wrong index: " + index);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void _ln_setFieldValue(int index, Object value) {
		int base = super._ln_getFieldCount();
		if (index < base) {
			super._ln_setFieldValue(index, value);
			return;
		}
		if (index != base) {
			throw new IllegalStateException("wrong index: " + index);
		}
		values = (PersistentHashMap<Long, PersistentHashMap<String, Data<?>>>) value;
	}

	@Override
	public String _ln_getFieldName(int index) {
		int base = super._ln_getFieldCount();
		if (index < base) {
			return super._ln_getFieldName(index);
		}
		if (index == base) {
			return "values";
		}
		throw new IllegalStateException("wrong index: " + index);
	}

	@Override
	public boolean _ln_isSwappedField(int index) {
		int base = super._ln_getFieldCount();
		if (index < base) {
			return super._ln_isSwappedField(index);
		}
		if (index == base) {
			return false;
		}
		throw new IllegalStateException("wrong index: " + index);
	}
}
