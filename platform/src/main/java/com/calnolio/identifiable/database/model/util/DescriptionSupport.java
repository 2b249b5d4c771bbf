/*
 * Keeps an identifiable's description as a persistent object with two indexed fields, 0 the owner
 * and 1 the stored document, which the _ln_ accessors expose by index. Reads and writes of the
 * document go through the change manager with the current transaction, or null outside one. Each
 * write stores a whole new stored form instead of editing the old one. The client sees a
 * MediaDocument built from that stored form. getLNXMLElement writes the document as a Description
 * child, which doXMLImport reads back.
 */
package com.calnolio.identifiable.database.model.util;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.lisa.doc.html.MediaDocument;

import ln.base_data.other.Binary;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The description (a media document) of an identifiable. Changes are undone on rollback.
 */
public class DescriptionSupport extends DefaultPersistentObject implements DefaultObjectGraphMember {

	private static final String TAG = "Description";

	private Identifiable owner;
	private PersistentMediaDocument document;

	private DescriptionSupport(Identifiable owner, PersistentMediaDocument document) {
		this.owner = owner;
		this.document = document;
	}

	public DescriptionSupport(LogConstructorElement element) {
		super(element);
	}

	public DescriptionSupport(InstanceConstructorElement element) {
		super(element);
	}

	/** An empty description of the owner. */
	public static DescriptionSupport createNewInstance(@NotNull Identifiable owner) {
		return new DescriptionSupport(owner, new PersistentMediaDocument());
	}

	/** A description of the owner holding the document (an empty one for null). */
	public static DescriptionSupport createNewInstance(@NotNull Identifiable owner, @Nullable PersistentMediaDocument document) {
		return new DescriptionSupport(owner, document != null ? document : new PersistentMediaDocument());
	}

	/** The description written by getLNXMLElement; empty for a null element. */
	public static DescriptionSupport doXMLImport(@NotNull Identifiable owner, @Nullable LNElement element) {
		if (element == null) {
			return createNewInstance(owner);
		}
		// fromXMLElement gives null when the element has no Description child, since no legacy
		// attribute name is passed. The field then holds null, and getMediaDocument still yields
		// an empty document.
		return new DescriptionSupport(owner,
			PersistentMediaDocument.fromXMLElement(element, TAG, null, owner.getObjectID()));
	}

	private Transaction transaction() {
		return Transaction.containsTransaction() ? Transaction.current() : null;
	}

	public PersistentMediaDocument getPersistentMediaDocument() {
		return (PersistentMediaDocument) _ln_getChangeManager(transaction()).getFieldValue(this, 1, transaction());
	}

	@NotNull
	public MediaDocument getMediaDocument() {
		return PersistentMediaDocument.toMediaDocument(getPersistentMediaDocument());
	}

	public void setMediaDocument(@Nullable MediaDocument mediaDocument) {
		// updateBy returns a new stored form that keeps the old embedded objects. For a null
		// mediaDocument it returns the old form itself, so writing it back leaves the description
		// unchanged.
		PersistentMediaDocument updated = PersistentMediaDocument.updateBy(getPersistentMediaDocument(), mediaDocument,
			owner.getObjectID());
		_ln_getChangeManager(transaction()).setFieldValue(this, 1, updated, transaction());
	}

	/** The description as bytes for the REST interface; NIL when empty. */
	@NotNull
	public Binary toBinary() {
		MediaDocument mediaDocument = getMediaDocument();
		if (mediaDocument.isEmpty()) {
			return Binary.NIL;
		}
		// serialize yields Base64 text of the Java-serialized document, so decoding it gives the
		// raw serialized bytes.
		return Binary.valueOf(java.util.Base64.getDecoder().decode(PersistentMediaDocument.serialize(mediaDocument)));
	}

	/** A copy of the description for another owner. */
	public DescriptionSupport createCopy(@NotNull Identifiable newOwner) {
		return new DescriptionSupport(newOwner,
			PersistentMediaDocument.createCopy(getPersistentMediaDocument(), newOwner.getObjectID()));
	}

	/** Frees the embedded objects of the description. */
	public void kill() {
		// delete frees the embedded objects and returns null, so the field is cleared and later
		// reads give an empty document.
		_ln_getChangeManager(transaction()).setFieldValue(this, 1,
			PersistentMediaDocument.delete(getPersistentMediaDocument()), transaction());
	}

	public LNElement getLNXMLElement(String tagName) {
		LNElement element = new LNElement(tagName);
		// Adds no child when the field is null, and doXMLImport then reads the element back as a
		// null document.
		PersistentMediaDocument.fillXMLElement(element, getPersistentMediaDocument(), TAG);
		return element;
	}

	@Override
	public int _ln_getFieldCount() {
		// Must match the indices the switches below accept: 0 for owner, 1 for document.
		return 2;
	}

	@Override
	public Object _ln_getFieldValue(int i) {
		switch (i) {
			case 0:
				return owner;
			case 1:
				return document;
			default:
				throw new IllegalStateException("wrong index: " + i);
		}
	}

	@Override
	public void _ln_setFieldValue(int i, Object o) {
		switch (i) {
			case 0:
				owner = (Identifiable) o;
				break;
			case 1:
				document = (PersistentMediaDocument) o;
				break;
			default:
				throw new IllegalStateException("wrong index: " + i);
		}
	}

	@Override
	public String _ln_getFieldName(int i) {
		switch (i) {
			case 0:
				return "owner";
			case 1:
				return "document";
			default:
				throw new IllegalStateException("wrong index: " + i);
		}
	}

	@Override
	public boolean _ln_isSwappedField(int i) {
		// No field is swapped; indices outside 0..1 fail like in the other accessors.
		if (i < 0 || i > 1) {
			throw new IllegalStateException("wrong index: " + i);
		}
		return false;
	}
}
