/*
 * Keeps one persisted value, the release name, placed after the three fields of its base class.
 * Reads and writes go through the transaction's change manager, with the local index shifted by
 * SUPER_FIELD_COUNT. The _ln_ methods map absolute indexes back to the backing field. getRelease
 * looks up the release category member by that name each time it is called, and toString shows the
 * name.
 */
package com.calnolio.adam.database.model.translation;

import com.calnolio.adam.database.model.develop.SimpleCategoryMember;
import com.calnolio.adam.database.model.translation.rql.SourceRQLCapable;
import com.calnolio.adam.shared.develop.SimpleCategories;
import com.calnolio.identifiable.database.model.DefaultIdentifiable;
import com.calnolio.summa.database.model.SummaRoot;

import ln.base_data.text.Name;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A release under whose name source code strings are integrated; it stands for the release
 * category member of the same name.
 */
public class ReleaseKey extends DefaultIdentifiable implements SourceRQLCapable, DefaultObjectGraphMember {

	/**
	 * Backing value for absolute index 3, set and read only through _ln_setFieldValue and
	 * _ln_getFieldValue.
	 */
	private Name releaseKeyName;

	/**
	 * Taken as the base class's field count, so own local field 0 is absolute index 3.
	 */
	private static final int SUPER_FIELD_COUNT = 3;
	private static final int NAME_FIELD = 0;

	public ReleaseKey(@NotNull String name) {
		super();
		// Written through the change manager, so the name is recorded in the current transaction
		// like any later rename.
		writeField(Name.valueOf(name), NAME_FIELD, Transaction.current());
		handleDomainID();
	}

	public ReleaseKey(LogConstructorElement element) {
		super(element);
	}

	public ReleaseKey(InstanceConstructorElement element) {
		super(element);
	}

	@Override
	public ReleaseKey getCastedInstance() {
		return this;
	}

	@NotNull
	public Name getReleaseKeyName() {
		return (Name) readField(NAME_FIELD, Transaction.current());
	}

	public void setReleaseKeyName(@NotNull Name name) {
		writeField(name, NAME_FIELD, Transaction.current());
	}

	/** The release category member with this key's name, or null. */
	@Nullable
	public SimpleCategoryMember getRelease() {
		// Resolved by name on every call, so renaming the key or removing the member changes the
		// result or gives null.
		return SummaRoot.current().getSimpleCategoryModel()
				.getCategoryMemberByName(SimpleCategories.RELEASE, getReleaseKeyName().stringValue());
	}

	@Override
	public String toString() {
		return getReleaseKeyName().stringValue();
	}

	@Override
	public Object _ln_getFieldValue(int index) {
		if (index < SUPER_FIELD_COUNT) {
			return super._ln_getFieldValue(index);
		}
		// Example: index 3 minus 3 gives NAME_FIELD 0; index 4 or more throws.
		if (index - SUPER_FIELD_COUNT == NAME_FIELD) {
			return releaseKeyName;
		}
		throw new IllegalStateException("wrong index: " + index);
	}

	@Override
	public void _ln_setFieldValue(int index, Object value) {
		if (index < SUPER_FIELD_COUNT) {
			super._ln_setFieldValue(index, value);
			return;
		}
		if (index - SUPER_FIELD_COUNT == NAME_FIELD) {
			releaseKeyName = (Name) value;
			return;
		}
		throw new IllegalStateException("wrong index: " + index);
	}

	@Override
	public int _ln_getFieldCount() {
		// 3 + 1 = 4 fields, the last being the name.
		return SUPER_FIELD_COUNT + 1;
	}

	@Override
	public String _ln_getFieldName(int index) {
		if (index < SUPER_FIELD_COUNT) {
			return super._ln_getFieldName(index);
		}
		if (index - SUPER_FIELD_COUNT == NAME_FIELD) {
			return "releaseKeyName";
		}
		throw new IllegalStateException("wrong index: " + index);
	}

	@Override
	public boolean _ln_isSwappedField(int index) {
		if (index < SUPER_FIELD_COUNT) {
			return super._ln_isSwappedField(index);
		}
		if (index - SUPER_FIELD_COUNT == NAME_FIELD) {
			return false;
		}
		throw new IllegalStateException("wrong index: " + index);
	}

	private Object readField(int field, Transaction transaction) {
		// Adds the offset, so local field 0 reaches index 3, the same index the _ln_ methods
		// decode.
		return _ln_getChangeManager(transaction).getFieldValue(this, field + SUPER_FIELD_COUNT, transaction);
	}

	private void writeField(Object value, int field, Transaction transaction) {
		_ln_getChangeManager(transaction).setFieldValue(this, field + SUPER_FIELD_COUNT, value, transaction);
	}
}
