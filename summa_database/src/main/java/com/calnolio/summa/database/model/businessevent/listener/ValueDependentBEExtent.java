/*
 * Persistent record of one value-dependent business event's stored state: the event, its journal's
 * time level as a byte id, the state type name, a dependency level and, for error states, a
 * message. The handler in this package never edits a record; it builds a new one and swaps it into
 * both indexes whenever the state or level changes. createBusinessEventState turns the stored name
 * and message back into a state object. The _ln_ methods expose the five fields to the persistence
 * layer by position.
 */
package com.calnolio.summa.database.model.businessevent.listener;

import com.calnolio.identifiable.database.model.AbstractModelRoot;
import com.calnolio.identifiable.database.model.Indexable;
import com.calnolio.summa.database.model.SummaIndexManager;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.shared.container.businessevent.BusinessEventState;

import java.util.Iterator;

import ln.base_data.Data;
import ln.base_data.text.Text;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;

public class ValueDependentBEExtent extends DefaultPersistentObject implements
		Indexable, DefaultObjectGraphMember {

	private ValueDependentBE valueDependentBE;

	/**
	 * Only the byte id is stored; getTimeLevel resolves it through the time level model on each
	 * call.
	 */
	private byte timeLevelId;

	/**
	 * Holds the BusinessEventState.Type name(), so the Expired type becomes the string "Expired",
	 * which is the value that both the state-based index and createBusinessEventState match on.
	 */
	private String persistentState;
	
	private int dependencyLevel;
	
	private Data message;

	// persistent field indices
	private static int timeLevelField = 0;
	private static int valueDependentBEField = 1;
	private static int persistentStateField = 2;
	private static int dependencyLevelField = 3;
	private static int messageField = 4;
	private static int fieldCount = 5;
	

	public ValueDependentBEExtent(ValueDependentBE valueDependentBE, BusinessEventState state, int dependencyLevel) {
		this.valueDependentBE = valueDependentBE;
		// Requires the event to already have a journal with a time level; a null anywhere in this
		// chain makes construction fail.
		this.timeLevelId = valueDependentBE.getJournal().getTimeLevel().getByteID();
		this.persistentState = state.getType().name();
		this.dependencyLevel = dependencyLevel;
		// A message is kept only when the state both reports a message state and is a
		// MessageBusinessEventState; every other state stores Text.NIL, so message is never null
		// after this constructor.
		if (state.isMessageState() && state instanceof BusinessEventState.MessageBusinessEventState) {
			message = ((BusinessEventState.MessageBusinessEventState) state).getMessage();
		} else {
			message = Text.NIL;
		}
	}

	/**
	 * @return the valueDependentBE
	 */
	public ValueDependentBE getValueDependentBE() {
		return valueDependentBE;
	}
	
	/**
	 * @return the timeLevel
	 */
	public TimeLevel getTimeLevel() {
		return (TimeLevel) SummaRoot.current().getTimeLevelModel().getIndexedIdentifiableManager().getIdentifiable(timeLevelId);
	}
	
	/**
	 * @return the state
	 */
	public String getPersistentState() {
		return persistentState;
	}

	public BusinessEventState createBusinessEventState() {
		// Valid and Expired are rebuilt without the stored message, and only Configuration_Error
		// reuses it. Any other stored name throws, so a new state type has to be handled here
		// before it is persisted.
		if (persistentState.equals(BusinessEventState.Type.Valid.name())) {
			return BusinessEventState.createValidState();
		} else if (persistentState.equals(BusinessEventState.Type.Expired.name())) {
			return BusinessEventState.createExpiredState();
		} else if (persistentState.equals(BusinessEventState.Type.Configuration_Error.name())) {
			return BusinessEventState.createErrorState(message);
		} else {
			throw new RuntimeException("unknown type: " + persistentState);
		}
	}

	public int getDependencyLevel() {
		return dependencyLevel;
	}

	@Override
	public boolean isDeleted(AbstractModelRoot root) {
		// The lookup key (event, state name, time level id) is built from the record's own
		// contents, so after the handler swaps in a new record, this old instance no longer
		// matches by identity and reports itself deleted.
		Iterator elements = SummaIndexManager.current().getValueDependentBEExtentByValueDependentBEIndex().getElements(new Object[]{valueDependentBE, persistentState, timeLevelId});
		while ( elements.hasNext()) {
			if(elements.next() == this){
				return false;
			}
		}
		return true;
	}

	public Object _ln_getFieldValue(int index) {
		switch (index) {
			case 0:
				return timeLevelId;
			case 1:
				return valueDependentBE;
			case 2:
				return persistentState;
			case 3:
				return dependencyLevel;
			case 4:
				return message;
			default:
				throw new IllegalStateException("wrong index: " + index);
		}
	}

	public void _ln_setFieldValue(int index, Object value) {
		switch (index) {
			case 0:
				// The persistence layer must pass a boxed Byte at position 0 and a boxed Integer
				// at position 3; any other wrapper type fails the cast.
				timeLevelId = (Byte) value;
				return;
			case 1:
				valueDependentBE = (ValueDependentBE) value;
				return;
			case 2:
				persistentState = (String) value;
				return;
			case 3:
				dependencyLevel = (Integer) value;
				return;
			case 4:
				message = (Data) value;
				return;
			default:
				throw new IllegalStateException("wrong index: " + index);
		}
	}

	@Override
	public int _ln_getFieldCount() {
		return 5;
	}

	public String _ln_getFieldName(int index) {
		switch (index) {
			case 0:
				return "timeLevel";
			case 1:
				return "valueDependentBE";
			case 2:
				return "persistentState";
			case 3:
				return "dependencyLevel";
			case 4:
				return "message";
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
			case 2:
				return false;
			case 3:
				return false;
			case 4:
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

	private Object readSwappedField(int index, Transaction transaction) {
		return transaction.readSwapData(this, index + super._ln_getFieldCount());
	}

	private void writeSwappedField(Object value, int index, Transaction transaction) {
		transaction.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
	}

	public ValueDependentBEExtent(LogConstructorElement element) {
		super(element);
	}

	public ValueDependentBEExtent(InstanceConstructorElement element) {
		super(element);
	}

}
