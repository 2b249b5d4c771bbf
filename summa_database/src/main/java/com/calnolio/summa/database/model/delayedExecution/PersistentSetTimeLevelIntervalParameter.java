/*
 * Stores the arguments of a delayed request that sets a time level's month interval: the time
 * level OID and a MonthInterval. Both are persistent fields read and written through the current
 * Transaction's change manager. Objects come from the transient SetTimeLevelIntervalParameter or
 * from an LNElement. toTransient, fillLNElement and getUIRepresentation turn the stored values
 * back into transient, XML and display form.
 */
package com.calnolio.summa.database.model.delayedExecution;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.sarah.database.model.delayedexecution.DefaultParameterConfiguration;
import com.calnolio.sarah.shared.delayedExecution.ParameterList;
import com.calnolio.sarah.shared.delayedExecution.SchedulableRequestMethodParameter;
import com.calnolio.sarah.shared.delayedExecution.TaskParameter;
import com.calnolio.summa.shared.delayedexecution.SetTimeLevelIntervalParameter;

import java.util.Optional;

import ln.base_data.Data;
import ln.base_data.time.interval.MonthInterval;
import ln.base_encode.Encodings;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

import static ln.base_data.i18n.UIText.DE;

/**
 * Persistent object implementation of SetTimeLevelIntervalParameter
 */
public class PersistentSetTimeLevelIntervalParameter extends DefaultParameterConfiguration
		implements DefaultObjectGraphMember {

	private long timeLevelOID;
	private MonthInterval newMonthInterval;

	/**
	 * Attribute names shared by readFromElement and fillLNElement; the interval sits in one
	 * attribute as an Encodings XML string.
	 */
	private static String timeLevelOidKey = "timeLevelOID";
	private static String monthIntervalKey = "monthInterval";
	/**
	 * Logical indices, shifted by 2 to real field indices: timeLevelOidIndex 0 becomes field 2,
	 * and monthIntervalIndex 1 becomes field 3.
	 */
	private static int timeLevelOidIndex = 0;
	private static int monthIntervalIndex = 1;
	private static int spareIndex = 2;

	/**
	 * No list has to be created first here, so readFromElement runs directly after the superclass
	 * constructor.
	 */
	PersistentSetTimeLevelIntervalParameter(LNElement element) {
		super(element);
		readFromElement(element);
	}

	PersistentSetTimeLevelIntervalParameter(@NotNull SetTimeLevelIntervalParameter parameter) {
		super(parameter);
		Transaction txn = Transaction.current();
		setStoredField(parameter.getTimeLevelOID(), timeLevelOidIndex, txn);
		setStoredField(parameter.getNewMonthInterval(), monthIntervalIndex, txn);
	}

	/**
	 * Unboxes the stored long and passes the stored MonthInterval unchanged.
	 */
	public SchedulableRequestMethodParameter toTransient() {
		Transaction txn = Transaction.current();
		return new SetTimeLevelIntervalParameter(
				(long)getStoredField(timeLevelOidIndex, txn),
				(MonthInterval)getStoredField(monthIntervalIndex, txn));
	}

	/**
	 * Returns Optional.empty() when the time level OID no longer resolves; unlike the paste
	 * parameter, the view is added without strip().
	 */
	public Optional<ParameterList> getUIRepresentation() {
		Transaction txn = Transaction.current();
		ParameterList parameters = new ParameterList();
		IdentifiableManager manager = IdentifiableManager.current();
		try {
			parameters.add(new TaskParameter(DE("Datenebene"), manager.getIdentifiable((long)getStoredField(timeLevelOidIndex, txn)).createIdentifiableView()));
		} catch (IdentifiableNotFoundException ex) {
			return Optional.empty();
		}
		parameters.add(new TaskParameter(DE("Neuer Zeitraum"), (MonthInterval)getStoredField(monthIntervalIndex, txn)));
		return Optional.of(parameters);
	}

	/** Reads all stored values from given xml element. */
	private void readFromElement(LNElement from) {
		Transaction txn = Transaction.current();
		setStoredField(XMLUtil.getLong(from, timeLevelOidKey), timeLevelOidIndex, txn);
		// The attribute string is decoded with Encodings.decodeFromXML and cast to MonthInterval.
		// fillLNElement writes it with encodeToXML, so the two must stay paired.
		setStoredField((MonthInterval) Encodings.decodeFromXML(XMLUtil.getString(from, monthIntervalKey)), monthIntervalIndex, txn);
	}

	public void fillLNElement(LNElement to) {
		Transaction txn = Transaction.current();
		to.setAttribute(timeLevelOidKey, XMLUtil.toString((long)getStoredField(timeLevelOidIndex, txn)));
		to.setAttribute(monthIntervalKey, Encodings.encodeToXML((MonthInterval)getStoredField(monthIntervalIndex, txn)));
	}

	// Field indices 0 and 1 belong to the superclass; own fields follow from 2 on.
	@Override
	public Object _ln_getFieldValue(int index) {
		if (index < 2) {
			return super._ln_getFieldValue(index);
		}
		// Real index 2 is the time level OID and real index 3 the interval; any higher index
		// throws.
		switch (index - 2) {
			case 0:
				return timeLevelOID;
			case 1:
				return newMonthInterval;
			default:
				throw new IllegalStateException("wrong index: " + index);
		}
	}

	@Override
	public void _ln_setFieldValue(int index, Object value) {
		if (index < 2) {
			super._ln_setFieldValue(index, value);
			return;
		}
		switch (index - 2) {
			case 0:
				timeLevelOID = (Long) value;
				return;
			case 1:
				newMonthInterval = (MonthInterval) value;
				return;
			default:
				throw new IllegalStateException("wrong index: " + index);
		}
	}

	@Override
	public int _ln_getFieldCount() {
		// Two superclass fields plus the two own fields at real indices 2 and 3.
		return 4;
	}

	@Override
	public String _ln_getFieldName(int index) {
		if (index < 2) {
			return super._ln_getFieldName(index);
		}
		switch (index - 2) {
			case 0:
				return "timeLevelOID";
			case 1:
				return "newMonthInterval";
			default:
				throw new IllegalStateException("wrong index: " + index);
		}
	}

	@Override
	public boolean _ln_isSwappedField(int index) {
		if (index < 2) {
			return super._ln_isSwappedField(index);
		}
		// Both own fields are reported as not swapped.
		switch (index - 2) {
			case 0:
			case 1:
				return false;
			default:
				throw new IllegalStateException("wrong index: " + index);
		}
	}

	/**
	 * Adds the superclass offset 2 before calling the change manager of txn.
	 */
	private Object getStoredField(int index, Transaction txn) {
		return _ln_getChangeManager(txn).getFieldValue(this, index + 2, txn);
	}

	private void setStoredField(Object value, int index, Transaction txn) {
		_ln_getChangeManager(txn).setFieldValue(this, index + 2, value, txn);
	}

	/**
	 * Swap data is addressed by the superclass field count plus the logical index.
	 */
	private Object readSwapField(int index, Transaction txn) {
		return txn.readSwapData(this, index + super._ln_getFieldCount());
	}

	private void writeSwapField(Object value, int index, Transaction txn) {
		txn.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
	}

	/**
	 * Only delegates to the superclass; no own field is set here.
	 */
	public PersistentSetTimeLevelIntervalParameter(LogConstructorElement element) {
		super(element);
	}

	public PersistentSetTimeLevelIntervalParameter(InstanceConstructorElement element) {
		super(element);
	}

}
