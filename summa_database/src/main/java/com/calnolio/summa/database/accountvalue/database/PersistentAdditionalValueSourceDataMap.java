package com.calnolio.summa.database.accountvalue.database;

import ln.base_data.Data;
import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Persistent
public class PersistentAdditionalValueSourceDataMap extends DefaultPersistentObject implements DefaultObjectGraphMember {

	private long oid;
	private byte transactionGroupID;

	/**
	 * These index values and the count of 2 match the literals used in the switches and in
	 * _ln_getFieldCount; adding a field means updating both.
	 */
	private static int OID_INDEX = 0;
	private static int TRANSACTION_GROUP_ID_INDEX = 1;
	private static int FIELD_COUNT = 2;

	private PersistentAdditionalValueSourceDataMap(@NotNull AdditionalValueSourceDataMap sourceDataMap) {
		oid = sourceDataMap.getOid();
		transactionGroupID = sourceDataMap.getTransactionGroupID();
	}

	/**
	 * Null input gives null; any other input gives a new wrapper on every call, as the Contract
	 * annotation states.
	 */
	@Contract("null -> null; !null -> new")
	static PersistentAdditionalValueSourceDataMap of(@Nullable AdditionalValueSourceDataMap sourceDataMap) {
		return sourceDataMap == null ? null : new PersistentAdditionalValueSourceDataMap(sourceDataMap);
	}

	/**
	 * Each call builds a new map from the two stored values only.
	 */
	AdditionalValueSourceDataMap toMap() {
		return new AdditionalValueSourceDataMap(oid, transactionGroupID);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) { return true; }
		// Requires the exact same runtime class, so a subclass instance never equals this one.
		if (o == null || getClass() != o.getClass()) { return false; }

		PersistentAdditionalValueSourceDataMap that = (PersistentAdditionalValueSourceDataMap) o;

		if (oid != that.oid) { return false; }
		return transactionGroupID == that.transactionGroupID;
	}

	@Override
	public int hashCode() {
		// XORs the oid's high and low 32 bits, then adds the byte after sign extension. For
		// example, oid 5 with group 2 gives 31*5+2 = 157, and group -1 would add -1.
		return 31 * (int) (oid ^ (oid >>> 32)) + transactionGroupID;
	}

	public Object _ln_getFieldValue(int index) {
		switch (index) {
			case 0:
				return oid;
			case 1:
				return transactionGroupID;
			default:
				throw new IllegalStateException("wrong index: " + index);
		}
	}

	/**
	 * The value is cast to a boxed Long or Byte. Another type throws ClassCastException, and null
	 * fails on unboxing.
	 */
	public void _ln_setFieldValue(int index, Object value) {
		switch (index) {
			case 0:
				oid = (Long) value;
				return;
			case 1:
				transactionGroupID = (Byte) value;
				return;
			default:
				throw new IllegalStateException("wrong index: " + index);
		}
	}

	@Override
	public int _ln_getFieldCount() {
		return 2;
	}

	public String _ln_getFieldName(int index) {
		switch (index) {
			case 0:
				return "oid";
			case 1:
				return "transactionGroupID";
			default:
				throw new IllegalStateException("wrong index: " + index);
		}
	}

	/**
	 * Neither field is stored as swap data.
	 */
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

	/**
	 * Plain fields are addressed at index+0, while swapped fields are addressed after the
	 * superclass's field count.
	 */
	private Object readFieldValue(int index, Transaction transaction) {
		return _ln_getChangeManager(transaction).getFieldValue(this, index + 0, transaction);
	}

	private void writeFieldValue(Object value, int index, Transaction transaction) {
		_ln_getChangeManager(transaction).setFieldValue(this, index + 0, value, transaction);
	}

	private Object readSwappedFieldValue(int index, Transaction transaction) {
		return transaction.readSwapData(this, index + super._ln_getFieldCount());
	}

	private void writeSwappedFieldValue(Object value, int index, Transaction transaction) {
		transaction.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
	}

	/**
	 * Persistence-layer constructors; they hand the element to the superclass and set no fields
	 * here.
	 */
	public PersistentAdditionalValueSourceDataMap(LogConstructorElement element) {
		super(element);
	}

	public PersistentAdditionalValueSourceDataMap(InstanceConstructorElement element) {
		super(element);
	}
}
