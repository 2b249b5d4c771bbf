/*
 * Keeps a scheduled request's five values (parameters, state, planner, servlet key, method key) as
 * IMDB fields placed after the superclass's fields. The getters and setState reach them through
 * read and write, which go through the change manager of the current transaction. The _ln_ methods
 * give the IMDB raw access by absolute index: indices below the superclass's field count go to the
 * superclass, and the rest go to the lazily made fields array. setState is the only setter, and
 * besides writing the state it schedules a model edit event and notifies the state view.
 */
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
 * A request scheduled to run later (by the delayed execution job) with its stored parameters and its state, the user
 * who planned it and the servlet method it calls (by the keys of its servlet and method).
 */
public class DelayedExecutionTask extends DefaultIdentifiable implements DefaultObjectGraphMember {

	/**
	 * These indices are relative to the task's own fields, and read and write add
	 * super._ln_getFieldCount(); with four superclass fields, STATE would be absolute field 5.
	 */
	private static final int PARAMETERS = 0;
	private static final int STATE = 1;
	private static final int PLANNER = 2;
	private static final int SERVLET_KEY = 3;
	private static final int METHOD_KEY = 4;
	private static final int OWN_FIELD_COUNT = 5;
	/**
	 * Must list one name per index constant, in the same order and OWN_FIELD_COUNT long, because
	 * _ln_getFieldName indexes it by the relative index.
	 */
	private static final String[] FIELD_NAMES = { "parameters", "state", "planner", "servletKey", "methodKey" };

	/** The field values; made on first use, as the IMDB may set them while the superclass is built. */
	private Object[] fields;

	/**
	 * @param planner the anonymous user name of the user who planned the request
	 */
	public DelayedExecutionTask(@NotNull NameData name, @NotNull ParameterConfiguration parameters, @NotNull String planner,
			int servletKey, int methodKey) {
		super();
		setNameWithoutFiring(name);
		Transaction txn = Transaction.current();
		write(parameters, PARAMETERS, txn);
		// Every new task starts as SCHEDULED; only setState changes the state afterwards.
		write(ScheduledTaskState.SCHEDULED, STATE, txn);
		write(planner, PLANNER, txn);
		// The int keys are stored boxed as Integer, which getServletKey and getMethodKey cast back
		// and unbox.
		write(servletKey, SERVLET_KEY, txn);
		write(methodKey, METHOD_KEY, txn);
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

	/** The anonymous user name of the user who planned the request. */
	@NotNull
	public String getPlanner() {
		return (String) read(PLANNER, Transaction.current());
	}

	public int getServletKey() {
		return (Integer) read(SERVLET_KEY, Transaction.current());
	}

	public int getMethodKey() {
		return (Integer) read(METHOD_KEY, Transaction.current());
	}

	public void setState(@NotNull ScheduledTaskState state) {
		write(state, STATE, Transaction.current());
		// The model edit event concerns this element, while tellStateView schedules a
		// StateModelEvent for the scheduled-tasks state type, so both the element and the
		// planned-actions list are reported as changed.
		scheduleModelEditEvent();
		DelayedExecutionManager.tellStateView();
	}

	@Override
	public DelayedExecutionTaskTreeDataNode createIdentifiableView() {
		// The name data is passed twice, as the second and the fifth argument, and the current
		// state is passed last.
		return new DelayedExecutionTaskTreeDataNode(getObjectID(), getNameData(), getClass().getName(),
				IdentifiableUtil.getURIPath(this), getNameData(), getState());
	}

	/**
	 * Reads through the change manager rather than the fields array, so the value comes as the
	 * given transaction sees it.
	 */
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
		// With a superclass field count of 4, index 6 maps to fields[2], the planner.
		return index < base ? super._ln_getFieldValue(index) : fields()[index - base];
	}

	@Override
	public void _ln_setFieldValue(int index, Object value) {
		int base = super._ln_getFieldCount();
		if (index < base) {
			super._ln_setFieldValue(index, value);
		} else {
			fields()[index - base] = value;
		}
	}

	/**
	 * Holds one slot per index constant, OWN_FIELD_COUNT in all.
	 */
	private Object[] fields() {
		if (fields == null) {
			fields = new Object[OWN_FIELD_COUNT];
		}
		return fields;
	}

	@Override
	public String _ln_getFieldName(int index) {
		int base = super._ln_getFieldCount();
		return index < base ? super._ln_getFieldName(index) : FIELD_NAMES[index - base];
	}

	@Override
	public boolean _ln_isSwappedField(int index) {
		int base = super._ln_getFieldCount();
		// Only superclass fields can be swapped; none of the task's own fields ever are.
		return index < base && super._ln_isSwappedField(index);
	}
}
