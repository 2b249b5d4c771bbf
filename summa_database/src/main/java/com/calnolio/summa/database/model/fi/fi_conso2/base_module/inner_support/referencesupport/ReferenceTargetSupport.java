/*
 * Keeps a persistent list of references that point at an owner object and passes changes on the
 * owner to each of them: rename, sort, symbol, row format, edit events and kill. Adding or
 * removing a reference changes the list first and then schedules a model edit event on the owner.
 * The `_ln_` methods expose the two fields to the persistence layer by index, with owner at 0 and
 * references at 1. The two constructors that take persistence elements leave both fields unset;
 * they are filled later through `_ln_setFieldValue`.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.referencesupport;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.referencesupport.Reference;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.other.Symbol;
import ln.base_data.text.NameData;
import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.persistent.collections.PersistentList;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;

@Persistent
public class ReferenceTargetSupport<R extends Reference> extends DefaultPersistentObject implements DefaultObjectGraphMember {

	/**
	 * Field index 0. Every add or remove schedules an edit event on this object, so a null owner
	 * makes those calls fail with a NullPointerException.
	 */
	private Identifiable owner;
	/**
	 * Field index 1. The notification methods below visit references in this list's iteration
	 * order.
	 */
	private PersistentList<R> references;

	/**
	 * Constructor for new objects: starts with an empty list and stores the owner without checking
	 * it.
	 */
	public ReferenceTargetSupport(Identifiable owner) {
		super();
		this.references = new PersistentArrayList<>();
		this.owner = owner;
	}

	public void addReference(R reference) {
		references.add(reference);
		// Runs after the list change, so the owner's edit event is scheduled once the new
		// reference is already visible through getReferences.
		owner.scheduleModelEditEvent();
	}

	public void removeReference(R reference) {
		references.remove(reference);
		// The owner event is scheduled whether or not the list actually contained the reference.
		owner.scheduleModelEditEvent();
	}

	/**
	 * Passes the new name to each reference as a target rename; unlike add and remove, the owner
	 * gets no edit event here.
	 */
	public void handleRename(NameData newName) {
		Iterator i = references.iterator();

		while (i.hasNext()) {
			Reference reference = (Reference)i.next();

			reference.handleTargetRename(newName);
		}
	}

	/**
	 * The same visitors list is handed unchanged to every reference.
	 */
	public void handleSort(List visitors) {
		Iterator i = references.iterator();

		while (i.hasNext()) {
			Reference reference = (Reference)i.next();

			reference.handleSort(visitors);
		}
	}

	/**
	 * A symbol change on the owner reaches each reference as a target icon change.
	 */
	public void handleSymbolChange(Symbol symbol) {
		Iterator i = references.iterator();

		while (i.hasNext()) {
			Reference reference = (Reference)i.next();

			reference.handleTargetIconChange(symbol);
		}
	}

	public void handleRowFormatIDChange(int rowFormatID) {
		Iterator i = references.iterator();

		while (i.hasNext()) {
			Reference reference = (Reference)i.next();

			reference.handleTargetRowFormatChange(rowFormatID);
		}
	}

	/**
	 * Read-only view over the live list, so callers see later changes but must use addReference
	 * and removeReference to change it.
	 */
	public List<R> getReferences() {
		return Collections.unmodifiableList(references);
	}

	/**
	 * Schedules edit events on the references only, not on the owner.
	 */
	public void scheduleModelEditEvent() {
		Iterator i = references.iterator();

		while (i.hasNext()) {
			Reference reference = (Reference)i.next();

			reference.scheduleModelEditEvent();
		}
	}

	/**
	 * Forwards the structure change hints to each reference's kill; the list itself is not cleared
	 * here.
	 */
	public void kill(Set<OptionalStructureChangeHint> modelStructureChangeHints) {
		Iterator i = references.iterator();

		while (i.hasNext()) {
			Reference reference = (Reference)i.next();

			reference.kill(modelStructureChangeHints);
		}
	}

	/**
	 * Persistence-layer constructor: owner and references stay unset until `_ln_setFieldValue`
	 * fills them.
	 */
	public ReferenceTargetSupport(LogConstructorElement logElement) {
		super(logElement);
	}

	public ReferenceTargetSupport(InstanceConstructorElement fetchGroupElement) {
		super(fetchGroupElement);
	}

	/**
	 * These indexes match the switch cases in the `_ln_` accessors.
	 */
	private static int ownerIndex = 0;
	private static int referencesIndex = 1;
	private static int fieldCount = 2;

	public Object _ln_getFieldValue(int index) {
		switch (index) {
			case 0: return owner;
			case 1: return references;
			default: throw new IllegalStateException("wrong index: " + index);
		}
	}

	@SuppressWarnings("unchecked")
	public void _ln_setFieldValue(int index, Object value) {
		switch (index) {
			case 0: owner = (Identifiable)value; return;
			// The cast is unchecked, so a value of the wrong type fails only when the list is
			// used; a non-Identifiable owner fails at once with a ClassCastException.
			case 1: references = (PersistentList<R>) value; return;
			default: throw new IllegalStateException("wrong index: " + index);
		}
	}

	@Override
	public int _ln_getFieldCount() {
		return 2; // fields
	}

	public String _ln_getFieldName(int index) {
		switch (index) {
			case 0: return "owner";
			case 1: return "references";
			default: throw new IllegalStateException("wrong index: " + index);
		}
	}

	/**
	 * Neither field is stored as swap data.
	 */
	public boolean _ln_isSwappedField(int index) {
		switch (index) {
			case 0: return false;
			case 1: return false;
			default: throw new IllegalStateException("wrong index: " + index);
		}
	}

	private Object readFieldValue(int index, Transaction txn) {
		return _ln_getChangeManager(txn).getFieldValue(this, 0 + index, txn);
	}

	private void writeFieldValue(Object value, int index, Transaction txn) {
		_ln_getChangeManager(txn).setFieldValue(this, 0 + index, value, txn);
	}

	private Object readSwapField(int index, Transaction txn) {
		// Swap data indexes are shifted by the superclass field count, whereas readFieldValue and
		// writeFieldValue pass the index through unshifted.
		return txn.readSwapData(this, super._ln_getFieldCount() + index);
	}

	private void writeSwapField(Object value, int index, Transaction txn) {
		txn.writeSwapData(this, super._ln_getFieldCount() + index, (Data)value);
	}

}
