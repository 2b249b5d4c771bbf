/*
 * Persistent record of a scheduled request's kind and job name in the ln.imdb object store. Values
 * are written and read by field index through the change manager of the current transaction, while
 * the _ln_ methods give the store direct access to the backing fields by the same indexes. It can
 * be built from a transient request parameter or from the XML written by getLNXMLElement, or be
 * restored by the base class from log or snapshot elements. toTransient turns it back into a
 * request parameter.
 */
package com.calnolio.sarah.database.model.delayedexecution;

import java.util.Optional;

import com.calnolio.sarah.shared.delayedExecution.DelayedExecutionConfigurationType;
import com.calnolio.sarah.shared.delayedExecution.ParameterList;
import com.calnolio.sarah.shared.delayedExecution.SchedulableRequestMethodParameter;

import ln.base_data.i18n.UIText;
import ln.base_encode.DecodingException;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

/**
 * The stored parameters of a scheduled request that has only its kind and job name; subclasses add
 * their own fields after the 2 fields of this class (see _ln_getFieldCount).
 */
public class DefaultParameterConfiguration extends DefaultPersistentObject implements ParameterConfiguration, DefaultObjectGraphMember {

	private static final int TYPE = 0;
	private static final int JOB_TYPE_NAME = 1;
	/**
	 * Number of indexes handled by the switches below; it must grow with them.
	 */
	private static final int OWN_FIELD_COUNT = 2;

	/**
	 * Backing fields are set only by _ln_setFieldValue; the getters read through the change
	 * manager instead of from these fields.
	 */
	private DelayedExecutionConfigurationType type;
	private UIText jobTypeName;

	public DefaultParameterConfiguration(@NotNull SchedulableRequestMethodParameter parameter) {
		// Both writes go through Transaction.current(), so this constructor must run where a
		// transaction is current.
		Transaction txn = Transaction.current();
		writeOwn(parameter.getType(), TYPE, txn);
		writeOwn(parameter.getJobTypeName(), JOB_TYPE_NAME, txn);
	}

	/**
	 * Reads the attributes written by getLNXMLElement.
	 *
	 * @throws IllegalArgumentException if the job name can't be decoded
	 */
	public DefaultParameterConfiguration(@NotNull LNElement element) {
		Transaction txn = Transaction.current();
		// Enum.valueOf throws IllegalArgumentException for a name that isn't a constant of the
		// enum, and NullPointerException for null.
		writeOwn(DelayedExecutionConfigurationType.valueOf(element.getAttribute("configurationType")), TYPE, txn);
		String name = element.getAttribute("jobTypeName");
		try {
			// A missing job name becomes UIText.NIL; a present one is decoded from the form
			// written by encode() in getLNXMLElement.
			writeOwn(name == null ? UIText.NIL : UIText.TYPE.decode(name), JOB_TYPE_NAME, txn);
		} catch (DecodingException e) {
			throw new IllegalArgumentException("can't decode job name " + name, e);
		}
	}

	public DefaultParameterConfiguration(LogConstructorElement element) {
		// The base class restores the state; nothing is written here.
		super(element);
	}

	public DefaultParameterConfiguration(InstanceConstructorElement element) {
		super(element);
	}

	private void writeOwn(Object value, int index, Transaction txn) {
		_ln_getChangeManager(txn).setFieldValue(this, index, value, txn);
	}

	private Object readOwn(int index, Transaction txn) {
		return _ln_getChangeManager(txn).getFieldValue(this, index, txn);
	}

	@NotNull
	public DelayedExecutionConfigurationType getType() {
		return (DelayedExecutionConfigurationType) readOwn(TYPE, Transaction.current());
	}

	@NotNull
	public UIText getActionName() {
		return (UIText) readOwn(JOB_TYPE_NAME, Transaction.current());
	}

	/** The element of the scheduled request's parameters: the kind, the job name and the subclass's values. */
	@NotNull
	public LNElement getLNXMLElement(@NotNull String tagName) {
		LNElement element = new LNElement(tagName);
		element.setAttribute("configurationType", getType().name());
		element.setAttribute("jobTypeName", getActionName().encode());
		// Called after the two attributes are set, so that subclasses add their values to the same
		// element.
		fillLNElement(element);
		return element;
	}

	/** This configuration has no values besides those written by getLNXMLElement. */
	@Override
	public void fillLNElement(@NotNull LNElement element) {
	}

	/** This configuration has no parameters to show. */
	@NotNull
	@Override
	public Optional<ParameterList> getUIRepresentation() {
		// A present, empty list rather than an empty Optional.
		return Optional.of(new ParameterList());
	}

	@NotNull
	@Override
	public SchedulableRequestMethodParameter toTransient() {
		return new SchedulableRequestMethodParameter(getType(), getActionName());
	}

	@Override
	public int _ln_getFieldCount() {
		return OWN_FIELD_COUNT;
	}

	@Override
	public Object _ln_getFieldValue(int index) {
		switch (index) {
			case TYPE: return type;
			case JOB_TYPE_NAME: return jobTypeName;
			default: throw new IllegalStateException("wrong index: " + index);
		}
	}

	@Override
	public void _ln_setFieldValue(int index, Object value) {
		switch (index) {
			case TYPE: type = (DelayedExecutionConfigurationType) value; return;
			case JOB_TYPE_NAME: jobTypeName = (UIText) value; return;
			default: throw new IllegalStateException("wrong index: " + index);
		}
	}

	@Override
	public String _ln_getFieldName(int index) {
		switch (index) {
			case TYPE: return "type";
			case JOB_TYPE_NAME: return "jobTypeName";
			default: throw new IllegalStateException("wrong index: " + index);
		}
	}

	@Override
	public boolean _ln_isSwappedField(int index) {
		// Indexes below OWN_FIELD_COUNT are reported as not swapped; any other index throws.
		if (index < OWN_FIELD_COUNT) {
			return false;
		}
		throw new IllegalStateException("wrong index: " + index);
	}
}
