/*
 * Persistent link record that pairs one source journal with one value-dependent business event, so
 * the event can be found when that journal changes. The handler in this package adds each record
 * to two indexes, one keyed by source journal and one by the event, and removes it from both. The
 * _ln_ methods expose the two fields to the persistence layer by position 0 and 1. isDeleted
 * treats a record as live only while this exact instance is still in the source-journal index.
 */
package com.calnolio.summa.database.model.businessevent.listener;

import com.calnolio.identifiable.database.model.AbstractModelRoot;
import com.calnolio.identifiable.database.model.Indexable;
import com.calnolio.summa.database.model.SummaIndexManager;
import com.calnolio.summa.database.model.businessevent.Journal;

import java.util.Iterator;

import ln.base_data.Data;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;

public class SourceJournalExtent extends DefaultPersistentObject implements Indexable, DefaultObjectGraphMember {

	private Journal sourceJournal;
	private ValueDependentBE valueDependentBE;

	// persistent field indices
	private static int sourceJournalField = 0;
	/**
	 * Positions here match the switch cases below, and fieldCount and _ln_getFieldCount both give
	 * 2, so adding a field means updating every switch together.
	 */
	private static int valueDependentBEField = 1;
	private static int fieldCount = 2;
	
	public SourceJournalExtent(Journal sourceJournal, ValueDependentBE valueDep) {
		this.sourceJournal = sourceJournal;
		this.valueDependentBE = valueDep;
	}

	@Override
	public boolean isDeleted(AbstractModelRoot root) {
		// Looks up entries under the key (source journal, event) and compares by identity, so if
		// only an equal but different instance is in the index, this one still counts as deleted.
		Iterator elements = SummaIndexManager.current().getSourceJournalExtentBySourceJournalIndex().getElements(new Object[]{sourceJournal, valueDependentBE});
		while ( elements.hasNext()) {
			if(elements.next() == this){
				return false;
			}
		}
		return true;
	}
	
	public Journal getSourceJournal(){
		return sourceJournal;
	}
	
	public ValueDependentBE getValueDependentBE(){
		return valueDependentBE;
	}

	public Object _ln_getFieldValue(int index) {
		switch (index) {
			case 0:
				return sourceJournal;
			case 1:
				return valueDependentBE;
			default:
				throw new IllegalStateException("wrong index: " + index);
		}
	}

	public void _ln_setFieldValue(int index, Object value) {
		switch (index) {
			case 0:
				sourceJournal = (Journal) value;
				return;
			case 1:
				valueDependentBE = (ValueDependentBE) value;
				return;
			default:
				throw new IllegalStateException("wrong index: " + index);
		}
	}

	@Override
	public int _ln_getFieldCount() {
		// Must agree with the number of cases the indexed accessors handle, since they reject any
		// other index with IllegalStateException.
		return 2;
	}

	public String _ln_getFieldName(int index) {
		switch (index) {
			case 0:
				return "sourceJournal";
			case 1:
				return "valueDependentBE";
			default:
				throw new IllegalStateException("wrong index: " + index);
		}
	}

	public boolean _ln_isSwappedField(int index) {
		switch (index) {
			case 0:
				return false;
			case 1:
				return false;
			default:
				throw new IllegalStateException("wrong index: " + index);
		}
	}

	// reads a field value through the transaction's change manager
	private Object readField(int index, Transaction transaction) {
		return _ln_getChangeManager(transaction).getFieldValue(this, index + 0, transaction);
	}

	// writes a field value through the transaction's change manager
	private void writeField(Object value, int index, Transaction transaction) {
		_ln_getChangeManager(transaction).setFieldValue(this, index + 0, value, transaction);
	}

	/**
	 * Swap-data slots are numbered after the superclass's fields, so local index 0 maps to the
	 * slot equal to super._ln_getFieldCount().
	 */
	private Object readSwappedField(int index, Transaction transaction) {
		return transaction.readSwapData(this, index + super._ln_getFieldCount());
	}

	private void writeSwappedField(Object value, int index, Transaction transaction) {
		transaction.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
	}

	/**
	 * Builds the instance from a log or snapshot element; it sets no fields itself and hands the
	 * element to the superclass constructor.
	 */
	public SourceJournalExtent(LogConstructorElement element) {
		super(element);
	}

	public SourceJournalExtent(InstanceConstructorElement element) {
		super(element);
	}
}
