/*
 * Keeps the model's user-defined attributes in an ordered list, along with the root folder they
 * are sorted into. Both are persistent fields, 0 and 1, read and written through the change
 * manager of the current transaction. Adding rejects a key that is already present and files a
 * parentless attribute under the root folder; removing drops the attribute from the list and
 * clears its parent. Lookups scan the list in insertion order, and the _ln_ methods expose the two
 * fields by index to the persistence layer.
 */
package com.calnolio.sarah.database.model.attribute;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.calnolio.identifiable.database.model.listener.PersistentNotificationKey;
import com.calnolio.identifiable.shared.notification.NotificationKey;
import com.calnolio.sarah.shared.datamodel.attribute.AttributableDimensionType;

import ln.base_data.i18n.UIName;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The user-defined attributes of the model, in the order they were added.
 */
public class AttributeModel extends DefaultPersistentObject implements DefaultObjectGraphMember, PersistentNotificationKey {

	/**
	 * Field 0 for the persistence layer; model code reads it through list().
	 */
	private PersistentArrayList<PersistentAttribute> attributes;
	private PersistentAttributeFolder rootFolder;

	public AttributeModel() {
		Transaction txn = Transaction.current();
		// Set through the change manager rather than assigned directly, as every read in this
		// class also goes through it; a transaction must be current here.
		_ln_getChangeManager(txn).setFieldValue(this, 0, new PersistentArrayList<PersistentAttribute>(), txn);
		_ln_getChangeManager(txn).setFieldValue(this, 1, new PersistentAttributeFolder(UIName.DE("Attribute")), txn);
	}

	/**
	 * Restoring from a log or snapshot element only passes the element on and creates no new list
	 * or root folder.
	 */
	public AttributeModel(LogConstructorElement element) {
		super(element);
	}

	public AttributeModel(InstanceConstructorElement element) {
		super(element);
	}

	/**
	 * The unchecked cast matches what the constructor stores in field 0.
	 */
	@SuppressWarnings("unchecked")
	private List<PersistentAttribute> list() {
		return (List<PersistentAttribute>) _ln_getChangeManager(Transaction.current()).getFieldValue(this, 0, Transaction.current());
	}

	/**
	 * @throws IllegalArgumentException if an attribute with the same key exists
	 */
	public void addAttribute(@NotNull PersistentAttribute attribute) {
		// A linear scan by key: adding "color" when "color" exists throws before the list changes.
		if (getAttribute(attribute.getKey()) != null) {
			throw new IllegalArgumentException("attribute key exists: " + attribute.getKey());
		}
		list().add(attribute);
		// Only an attribute without a parent is filed under the root folder; one already placed in
		// a folder stays there.
		if (attribute.getParent() == null) {
			attribute.setParent(getRootFolder());
		}
	}

	public void removeAttribute(@NotNull PersistentAttribute attribute) {
		list().remove(attribute);
		// The parent is cleared even when the attribute was not in the list.
		attribute.setParent(null);
	}

	/** The root of the folders the attributes are sorted into; an attribute added without a folder lands here. */
	@NotNull
	public PersistentAttributeFolder getRootFolder() {
		return (PersistentAttributeFolder) _ln_getChangeManager(Transaction.current()).getFieldValue(this, 1, Transaction.current());
	}

	/** The attribute with the key, null if there is none. */
	@Nullable
	public PersistentAttribute getAttribute(@NotNull String key) {
		// Returns the first match in insertion order, and null when the list is empty or no key is
		// equal.
		for (PersistentAttribute attribute : list()) {
			if (attribute.getKey().equals(key)) {
				return attribute;
			}
		}
		return null;
	}

	/**
	 * @param withModelLocaleAttributes whether the attributes that follow the model locale are
	 *            included
	 */
	@NotNull
	public List<PersistentAttribute> getAttributes(boolean withModelLocaleAttributes) {
		List<PersistentAttribute> result = new ArrayList<>();
		for (PersistentAttribute attribute : list()) {
			// With attributes A (model locale) and B, false gives [B] and true gives [A, B].
			if (withModelLocaleAttributes || !attribute.isModelLocale()) {
				result.add(attribute);
			}
		}
		return result;
	}

	@NotNull
	public List<PersistentAttribute> getAllAttributesAssignedToAttributableDimension(@NotNull AttributableDimensionType dimension) {
		List<PersistentAttribute> result = new ArrayList<>();
		for (PersistentAttribute attribute : list()) {
			if (attribute.isAssignedTo(dimension)) {
				result.add(attribute);
			}
		}
		return result;
	}

	/** The data type IDs of the attributes assigned to the dimension, by attribute key. */
	@NotNull
	public Map<String, Byte> getAllAttributeDataTypesForKeys(@NotNull AttributableDimensionType dimension) {
		Map<String, Byte> map = new LinkedHashMap<>();
		// The LinkedHashMap keeps the list's order; attributes that share a key would leave the
		// later one's type.
		for (PersistentAttribute attribute : getAllAttributesAssignedToAttributableDimension(dimension)) {
			map.put(attribute.getKey(), attribute.getType());
		}
		return map;
	}

	/** The attributes by key. */
	@NotNull
	public Map<String, PersistentAttribute> buildAttributeMap() {
		Map<String, PersistentAttribute> map = new LinkedHashMap<>();
		for (PersistentAttribute attribute : list()) {
			map.put(attribute.getKey(), attribute);
		}
		return map;
	}

	/** The key that tells of changes to the attributes of the current model. */
	@NotNull
	public static PersistentNotificationKey getPersistentNotificationKey() {
		// The attribute model itself is the notification key, so changes are keyed by the current
		// model root's instance.
		return com.calnolio.sarah.database.model.ModelRoot.current().getAttributeModel();
	}

	/**
	 * This count and the index mapping below must agree: 0 is the attribute list, 1 is the root
	 * folder, and any other index throws.
	 */
	@Override
	public int _ln_getFieldCount() {
		return 2;
	}

	@Override
	public Object _ln_getFieldValue(int index) {
		if (index == 0) {
			return attributes;
		}
		if (index == 1) {
			return rootFolder;
		}
		throw new IllegalStateException("wrong index: " + index);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void _ln_setFieldValue(int index, Object value) {
		// The unchecked cast relies on field 0 holding the attribute list.
		if (index == 0) {
			attributes = (PersistentArrayList<PersistentAttribute>) value;
		} else if (index == 1) {
			rootFolder = (PersistentAttributeFolder) value;
		} else {
			throw new IllegalStateException("wrong index: " + index);
		}
	}

	@Override
	public String _ln_getFieldName(int index) {
		if (index == 0) {
			return "attributes";
		}
		if (index == 1) {
			return "rootFolder";
		}
		throw new IllegalStateException("wrong index: " + index);
	}

	@Override
	public boolean _ln_isSwappedField(int index) {
		// Neither field is swapped.
		if (index == 0 || index == 1) {
			return false;
		}
		throw new IllegalStateException("wrong index: " + index);
	}
}
