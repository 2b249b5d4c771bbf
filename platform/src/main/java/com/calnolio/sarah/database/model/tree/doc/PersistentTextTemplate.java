/*
 * Keeps a named text template whose only own persistent value, the stored media document, sits in
 * the field slot right after those of the superclass. Reads and writes go through the change
 * manager of the current transaction at index DOCUMENT plus the superclass field count. The _ln_
 * methods give the persistence layer raw access to the backing field by that same index. The
 * name-and-document constructor builds a new object in the current transaction, while the two
 * element constructors leave restoring to the superclass.
 */
package com.calnolio.sarah.database.model.tree.doc;

import com.calnolio.identifiable.database.model.DefaultIdentifiable;
import com.calnolio.identifiable.database.model.util.PersistentMediaDocument;
import com.calnolio.lisa.doc.html.MediaDocument;

import ln.base_data.text.NameData;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A named text (a media document) that other documents take in where they refer to it.
 */
public class PersistentTextTemplate extends DefaultIdentifiable implements DefaultObjectGraphMember {

	/**
	 * Slot offset relative to the superclass's field count; with, say, 5 superclass fields, the
	 * document has absolute index 5.
	 */
	private static final int DOCUMENT = 0;
	private static final int OWN_FIELD_COUNT = 1;

	private PersistentMediaDocument document;

	public PersistentTextTemplate(@NotNull NameData name, @Nullable MediaDocument document) {
		super();
		setNameWithoutFiring(name);
		// The stored form is built from the given document with no earlier value and with this
		// template's object ID, and it is written in the current transaction after the name is
		// set.
		write(PersistentMediaDocument.updateBy(null, document, getObjectID()), Transaction.current());
	}

	public PersistentTextTemplate(LogConstructorElement element) {
		super(element);
	}

	public PersistentTextTemplate(InstanceConstructorElement element) {
		super(element);
	}

	/** The text of the template; an empty document where none was set. */
	@NotNull
	public MediaDocument getMediaDocument() {
		// Reads through the change manager, so the value seen is the one of the current
		// transaction, not the raw field.
		return PersistentMediaDocument.toMediaDocument(read(Transaction.current()));
	}

	private PersistentMediaDocument read(Transaction txn) {
		return (PersistentMediaDocument) _ln_getChangeManager(txn).getFieldValue(this, DOCUMENT + super._ln_getFieldCount(), txn);
	}

	private void write(PersistentMediaDocument value, Transaction txn) {
		_ln_getChangeManager(txn).setFieldValue(this, DOCUMENT + super._ln_getFieldCount(), value, txn);
	}

	@Override
	public int _ln_getFieldCount() {
		return super._ln_getFieldCount() + OWN_FIELD_COUNT;
	}

	@Override
	public Object _ln_getFieldValue(int index) {
		int base = super._ln_getFieldCount();
		// Indices below the superclass count belong to the superclass; the first index at or above
		// it is the document, and any higher index is rejected.
		if (index < base) {
			return super._ln_getFieldValue(index);
		}
		if (index - base == DOCUMENT) {
			return document;
		}
		throw new IllegalStateException("wrong index: " + index);
	}

	@Override
	public void _ln_setFieldValue(int index, Object value) {
		int base = super._ln_getFieldCount();
		if (index < base) {
			super._ln_setFieldValue(index, value);
			return;
		}
		if (index - base != DOCUMENT) {
			throw new IllegalStateException("wrong index: " + index);
		}
		document = (PersistentMediaDocument) value;
	}

	@Override
	public String _ln_getFieldName(int index) {
		int base = super._ln_getFieldCount();
		if (index < base) {
			return super._ln_getFieldName(index);
		}
		if (index - base == DOCUMENT) {
			return "document";
		}
		throw new IllegalStateException("wrong index: " + index);
	}

	@Override
	public boolean _ln_isSwappedField(int index) {
		int base = super._ln_getFieldCount();
		// Only superclass fields can be swapped; the document slot and any higher index give
		// false.
		return index < base && super._ln_isSwappedField(index);
	}
}
