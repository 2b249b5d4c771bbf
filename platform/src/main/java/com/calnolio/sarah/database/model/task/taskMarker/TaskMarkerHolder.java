/*
 * Holds the task markers of older workspace files as XML text, one string per marker element, in a
 * persistent list at field 0 of the transaction's change manager. The element constructor turns
 * each child into a string. getLNElement parses the strings back into children of a new element,
 * in the same order, so markers pass through a save unchanged.
 */
package com.calnolio.sarah.database.model.task.taskMarker;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The task markers of older workspace files. They are kept as read (each marker element as XML
 * text) and written back unchanged, so no marker is lost when the model is saved again.
 */
public class TaskMarkerHolder extends DefaultPersistentObject implements DefaultObjectGraphMember {

	/**
	 * Filled only by _ln_setFieldValue. Reads go through markers() in the current transaction.
	 */
	private PersistentArrayList<String> markers;

	public TaskMarkerHolder() {
		Transaction txn = Transaction.current();
		// Index 0 is the only field, since the superclass adds none.
		_ln_getChangeManager(txn).setFieldValue(this, 0, new PersistentArrayList<String>(), txn);
	}

	/** Reads the markers below the element (written by getLNElement). */
	public TaskMarkerHolder(@Nullable LNElement element) {
		// Creates the empty list before any marker is added. With a null element the holder simply
		// stays empty.
		this();
		if (element != null) {
			for (LNElement marker : element.getChildren()) {
				// Every child element is kept as text, whatever its tag.
				markers().add(XMLUtil.transformXMLElementToString(marker));
			}
		}
	}

	public TaskMarkerHolder(LogConstructorElement element) {
		super(element);
	}

	public TaskMarkerHolder(InstanceConstructorElement element) {
		super(element);
	}

	@SuppressWarnings("unchecked")
	private List<String> markers() {
		return (List<String>) _ln_getChangeManager(Transaction.current()).getFieldValue(this, 0, Transaction.current());
	}

	public int getMarkerCount() {
		return markers().size();
	}

	/** The markers as elements below an element of the given name. */
	@NotNull
	public LNElement getLNElement(@NotNull String tagName) {
		LNElement element = new LNElement(tagName);
		// Works on a copy, so the stored list is not walked while elements are being built.
		for (String marker : new ArrayList<>(markers())) {
			try {
				element.addChild(XMLUtil.transformStringToXMLElement(marker));
			} catch (IOException e) {
				// A stored string that doesn't parse back into XML stops the whole export with an
				// unchecked exception.
				throw new UncheckedIOException("task marker can't be read: " + marker, e);
			}
		}
		return element;
	}

	@Override
	public int _ln_getFieldCount() {
		return 1;
	}

	@Override
	public Object _ln_getFieldValue(int index) {
		if (index == 0) {
			return markers;
		}
		throw new IllegalStateException("wrong index: " + index);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void _ln_setFieldValue(int index, Object value) {
		if (index != 0) {
			throw new IllegalStateException("wrong index: " + index);
		}
		markers = (PersistentArrayList<String>) value;
	}

	@Override
	public String _ln_getFieldName(int index) {
		if (index == 0) {
			return "markers";
		}
		throw new IllegalStateException("wrong index: " + index);
	}

	@Override
	public boolean _ln_isSwappedField(int index) {
		if (index == 0) {
			return false;
		}
		throw new IllegalStateException("wrong index: " + index);
	}
}
