/*
 * Reversal booking text data that adds one long, originalBEOID, to StornoBookingTextData. It
 * exposes that long to the ln.imdb persistence layer through the indexed _ln_ accessors. Indexes
 * below 1 are delegated to the superclass and index 1 is originalBEOID, so getters, setters, names
 * and the swap flag must keep the same mapping. SchukoWizardBookingHandler recognises reversal
 * lines by an instanceof check against this class.
 */
package com.calnolio.summa.database.model.legalconsolidation;

import com.calnolio.summa.database.model.businessevent.StornoBookingTextData;

import ln.base_data.Data;
import ln.base_data.text.Text;
import ln.base_data.text.TextData;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;

import org.jetbrains.annotations.NotNull;

public class SchukoStornoBookingData extends StornoBookingTextData implements DefaultObjectGraphMember {
	private long originalBEOID;

	public SchukoStornoBookingData(@NotNull TextData textData, long originalBEOID) {
		super(textData);
		this.originalBEOID = originalBEOID;
	}

	public SchukoStornoBookingData(long originalBEOID) {
		// Uses Text.NIL as the text when a reversal needs no booking text.
		this(Text.NIL, originalBEOID);
	}

	public final long getOriginalBEOID() {
		return originalBEOID;
	}

	@Override
	public boolean equals(Object o) {
		if(this == o) {
			return true;
		} else if(o == null || getClass() != o.getClass()) {
			return false;
		} else if(!super.equals(o)) {
			return false;
		} else {
			SchukoStornoBookingData other = (SchukoStornoBookingData)o;
			return originalBEOID == other.originalBEOID;
		}
	}

	@Override
	public int hashCode() {
		// The long is folded into an int by XORing its high and low halves. For example,
		// originalBEOID = (1L<<32)|5 gives (1L<<32)|4, which truncates to 4.
		return 31 * super.hashCode() + (int)(originalBEOID ^ originalBEOID >>> 32);
	}

	@Override
	public Object _ln_getFieldValue(int fieldIndex) {
		// Index 0 goes to the superclass, index 1 returns originalBEOID boxed as Long, and any
		// higher index throws.
		return fieldIndex < 1 ? super._ln_getFieldValue(fieldIndex) : switch (fieldIndex - 1) {
			case 0 -> originalBEOID;
			default -> throw new IllegalStateException("wrong index: " + fieldIndex);
		};
	}

	@Override
	public void _ln_setFieldValue(int fieldIndex, Object newValue) {
		if(fieldIndex < 1) {
			super._ln_setFieldValue(fieldIndex, newValue);
		} else {
			switch (fieldIndex - 1) {
				// The unboxing cast throws ClassCastException for a non-Long value and
				// NullPointerException for null.
				case 0 -> originalBEOID = (Long)newValue;
				default -> throw new IllegalStateException("wrong index: " + fieldIndex);
			}
		}

	}

	@Override
	public int _ln_getFieldCount() {
		// Counts index 0 from the superclass plus originalBEOID at index 1; this total must match
		// the switch ranges in the accessors.
		return 2;
	}

	@Override
	public String _ln_getFieldName(int fieldIndex) {
		return fieldIndex < 1 ? super._ln_getFieldName(fieldIndex) : switch(fieldIndex - 1) {
			case 0 -> "originalBEOID";
			default -> throw new IllegalStateException("wrong index: " + fieldIndex);
		};

	}

	@Override
	public boolean _ln_isSwappedField(int fieldIndex) {
		return fieldIndex < 1 ? super._ln_isSwappedField(fieldIndex) : switch(fieldIndex - 1) {
			// originalBEOID is held directly in the object rather than in the transaction's swap
			// data.
			case 0 -> false;
			default -> throw new IllegalStateException("wrong index: " + fieldIndex);
		};
	}

	private Object getChangedFieldValue(int fieldIndex, Transaction transaction) {
		// Shifts a local index by one, so local 0 addresses absolute field 1.
		return _ln_getChangeManager(transaction).getFieldValue(this, fieldIndex + 1, transaction);
	}

	private void setChangedFieldValue(Object newValue, int fieldIndex, Transaction transaction) {
		_ln_getChangeManager(transaction).setFieldValue(this, fieldIndex + 1, newValue, transaction);
	}

	private Object readSwappedField(int fieldIndex, Transaction transaction) {
		// Unlike the change-manager helpers, the swap helpers offset by the superclass field count
		// instead of by a fixed 1.
		return transaction.readSwapData(this, fieldIndex + super._ln_getFieldCount());
	}

	private void writeSwappedField(Object newValue, int fieldIndex, Transaction transaction) {
		transaction.writeSwapData(this, fieldIndex + super._ln_getFieldCount(), (Data)newValue);
	}

	/**
	 * Persistence reconstruction constructors; neither assigns originalBEOID itself, so it keeps
	 * the long default 0 unless set through _ln_setFieldValue index 1.
	 */
	public SchukoStornoBookingData(LogConstructorElement elem) {
		super(elem);
	}

	public SchukoStornoBookingData(InstanceConstructorElement elem) {
		super(elem);
	}
}
