/*
 * Stores a booking text as persistent AdditionalBookingData in one field that is read and written
 * through the change manager of Transaction.current(). The create factory returns null for a NIL
 * text, so only non-NIL texts get an object that way. equals and hashCode both work on the stored
 * text, and equals treats two NIL texts as equal.
 */
package com.calnolio.summa.database.model.businessevent;

import ln.base_data.Data;
import ln.base_data.text.TextData;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BookingTextData extends DefaultPersistentObject implements AdditionalBookingData, DefaultObjectGraphMember {
	/**
	 * Field index 0; the accessors reach it only through the change manager.
	 */
	private TextData bookingText;

	//field indices for fields with index, for fields defined in this class
	private static int BOOKING_TEXT_INDEX = 0;
	private static int SWAP_INDEX = BOOKING_TEXT_INDEX + 1;

	/**
	 * bookingText must not be null because isNIL is called on it, and callers must handle the null
	 * result for a NIL text.
	 */
	@Nullable
	public static BookingTextData create(@NotNull TextData bookingText) {
		if (bookingText.isNIL()) {
			return null;
		}

		return new BookingTextData(bookingText);
	}

	/**
	 * Writes through the current transaction, so one must be active; unlike create, this
	 * constructor accepts a NIL text.
	 */
	public BookingTextData(@NotNull TextData bookingText) {
		Transaction _ln_t = Transaction.current();
		setBookingTextField(bookingText, BOOKING_TEXT_INDEX, _ln_t);
	}

	/**
	 * The bookingEntry argument is not used, so the same text comes back for any entry.
	 */
	@Override
	@NotNull
	public final TextData getBookingText(BookingEntry bookingEntry) {
		Transaction _ln_t = Transaction.current();
		return (TextData) getBookingTextField(BOOKING_TEXT_INDEX, _ln_t);
	}

	/**
	 * If this text is not NIL, the result is TextData.equals on both texts. If it is NIL, the
	 * result is true only when the other text is NIL too. Example: NIL against NIL gives true, and
	 * NIL against a non-NIL text gives false.
	 */
	@Override
	public boolean equals(Object obj) {
		Transaction _ln_t = Transaction.current();
		if (this == obj) return true;
		if (!(obj instanceof BookingTextData)) return false;
		BookingTextData that = (BookingTextData) obj;
		if (!((TextData) getBookingTextField(BOOKING_TEXT_INDEX, _ln_t)).isNIL()) {
			if (((TextData) getBookingTextField(BOOKING_TEXT_INDEX, _ln_t)).equals((TextData) that.getBookingTextField(BOOKING_TEXT_INDEX, _ln_t)))
				return true;
			return false;
		}
		if (((TextData) that.getBookingTextField(BOOKING_TEXT_INDEX, _ln_t)).isNIL()) return true;
		return false;
	}

	/**
	 * Uses the hash of the stored text, read through the current transaction.
	 */
	@Override
	public int hashCode() {
		Transaction _ln_t = Transaction.current();
		return ((TextData) getBookingTextField(BOOKING_TEXT_INDEX, _ln_t)).hashCode();
	}

	public Object _ln_getFieldValue(int index) {
		switch (index) {
			case 0:
				return bookingText;

			default:
				throw new IllegalStateException("wrong index: " + index);
		}
	}

	public void _ln_setFieldValue(int index, Object value) {
		switch (index) {
			case 0:
				this.bookingText = (TextData) value;
				return;

			default:
				throw new IllegalStateException("wrong index: " + index);
		}
	}

	@Override
	public int _ln_getFieldCount() {
		return 1;
	}

	public String _ln_getFieldName(int index) {
		switch (index) {
			case 0:
				return "bookingText";

			default:
				throw new IllegalStateException("wrong index: " + index);
		}
	}

	/**
	 * The single field is not swapped.
	 */
	public boolean _ln_isSwappedField(int index) {
		switch (index) {
			case 0:
				return false;

			default:
				throw new IllegalStateException("wrong index: " + index);
		}
	}


	/**
	 * No offset is added, because this class has no persistent superclass fields before index 0.
	 */
	private Object getBookingTextField(int index, Transaction _ln_t) {
		return _ln_getChangeManager(_ln_t).getFieldValue(this, index + 0, _ln_t);
	}


	private void setBookingTextField(Object newValue, int index, Transaction _ln_t) {
		_ln_getChangeManager(_ln_t).setFieldValue(this, index + 0, newValue, _ln_t);
	}


	private Object readSwapBookingText(int index, Transaction _ln_t) {
		return _ln_t.readSwapData(this, index + super._ln_getFieldCount());
	}


	private void writeSwapBookingText(Object data, int index, Transaction _ln_t) {
		_ln_t.writeSwapData(this, index + super._ln_getFieldCount(), (Data) data);
	}

	/**
	 * Both constructors only hand the element to DefaultPersistentObject; the booking text is not
	 * set here.
	 */
	public BookingTextData(LogConstructorElement element) {
		super(element);
	}

	public BookingTextData(InstanceConstructorElement element) {
		super(element);
	}
}
