package com.calnolio.sarah.database.model.delayedexecution;

import com.calnolio.identifiable.database.model.DefaultIdentifiable;
import com.calnolio.identifiable.database.model.IdentifiableUtil;
import com.calnolio.sarah.shared.SarahKeys.Constants.ScheduledTaskState;
import com.calnolio.sarah.shared.datamodel.DelayedExecutionTaskTreeDataNode;

import ln.base_data.text.NameData;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;

import org.jetbrains.annotations.NotNull;

/**
 * A request scheduled to run later (by the delayed execution job) with its stored parameters and its state.
 */
public class DelayedExecutionTask extends DefaultIdentifiable implements DefaultObjectGraphMember {

	private static final int PARAMETERS = 0;
	private static final int STATE = 1;
	private static final int OWN_FIELD_COUNT = 2;

	private ParameterConfiguration parameters;
	private ScheduledTaskState state;

	public DelayedExecutionTask(@NotNull NameData name, @NotNull ParameterConfiguration parameters) {
		super();
		setNameWithoutFiring(name);
		Transaction txn = Transaction.current();
		write(parameters, PARAMETERS, txn);
		write(ScheduledTaskState.SCHEDULED, STATE, txn);
	}

	public DelayedExecutionTask(LogConstructorElement element) {
		super(element);
	}

	public DelayedExecutionTask(InstanceConstructorElement element) {
		super(element);
	}

	@NotNull
	public ParameterConfiguration getParameters() {
		return (ParameterConfiguration) read(PARAMETERS, Transaction.current());
	}

	@NotNull
	public ScheduledTaskState getState() {
		return (ScheduledTaskState) read(STATE, Transaction.current());
	}

	public void setState(@NotNull ScheduledTaskState state) {
		write(state, STATE, Transaction.current());
		scheduleModelEditEvent();
	}

	@Override
	public DelayedExecutionTaskTreeDataNode createIdentifiableView() {
		return new DelayedExecutionTaskTreeDataNode(getObjectID(), getNameData(), getClass().getName(),
				IdentifiableUtil.getURIPath(this), getNameData(), getState());
	}

	private Object read(int index, Transaction txn) {
		return _ln_getChangeManager(txn).getFieldValue(this, index + super._ln_getFieldCount(), txn);
	}

	private void write(Object value, int index, Transaction txn) {
		_ln_getChangeManager(txn).setFieldValue(this, index + super._ln_getFieldCount(), value, txn);
	}

	@Override
	public int _ln_getFieldCount() {
		return super._ln_getFieldCount() + OWN_FIELD_COUNT;
	}

	@Override
	public Object _ln_getFieldValue(int index) {
		int base = super._ln_getFieldCount();
		if (index < base) {
			return super._ln_getFieldValue(index);
		}
		switch (index - base) {
			case PARAMETERS: return parameters;
			case STATE: return state;
			default: throw new IllegalStateException("wrong index: " + index);
		}
	}

	@Override
	public void _ln_setFieldValue(int index, Object value) {
		int base = super._ln_getFieldCount();
		if (index < base) {
			super._ln_setFieldValue(index, value);
			return;
		}
		switch (index - base) {
			case PARAMETERS: parameters = (ParameterConfiguration) value; return;
			case STATE: state = (ScheduledTaskState) value; return;
			default: throw new IllegalStateException("wrong index: " + index);
		}
	}

	@Override
	public String _ln_getFieldName(int index) {
		int base = super._ln_getFieldCount();
		if (index < base) {
			return super._ln_getFieldName(index);
		}
		switch (index - base) {
			case PARAMETERS: return "parameters";
			case STATE: return "state";
			default: throw new IllegalStateException("wrong index: " + index);
		}
	}

	@Override
	public boolean _ln_isSwappedField(int index) {
		int base = super._ln_getFieldCount();
		return index < base && super._ln_isSwappedField(index);
	}
}
