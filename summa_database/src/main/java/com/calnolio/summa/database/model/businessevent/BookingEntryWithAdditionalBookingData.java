/*
 * Extends a booking entry with one more persistent field, an AdditionalBookingData object, stored
 * at overall field index 9 after the nine inherited fields. Reads and writes of it go through the
 * change manager of Transaction.current(), so the constructor, getter, setter and toString all
 * need a current transaction. Each _ln_ method first passes indices below the inherited count to
 * BookingEntry, then maps the rest by subtracting that count.
 */
package com.calnolio.summa.database.model.businessevent;

import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.datalevel.ValuationLevelDelta;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;

import ln.base_data.Data;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;

public class BookingEntryWithAdditionalBookingData extends BookingEntry implements DefaultObjectGraphMember {
	/**
	 * Plain field filled by _ln_setFieldValue; the accessors below never read it directly, only
	 * through the change manager.
	 */
	private AdditionalBookingData additionalBookingData;

	//field indices for fields with index, for fields defined in this class
	private static int ADDITIONAL_BOOKING_DATA_INDEX = 0;
	/**
	 * Equals 1, one past the single local index of this class.
	 */
	private static int SWAP_INDEX = ADDITIONAL_BOOKING_DATA_INDEX + 1;

	public BookingEntryWithAdditionalBookingData(BusinessEvent businessEvent, ValuationLevelDelta valuationLevel,
											Account account, ProfitCenter profitCenter, TransactionType transactionType, LegalEntityPartnerItem legalEntityPartnerItem,
											int day, long value, AdditionalBookingData additionalBookingData,
											TransactionCurrency transactionCurrency) {

		// The inherited fields are assigned first, and the additional data is then written through
		// the transaction at local index 0; without an active transaction this step cannot record
		// the value.
		super(businessEvent, valuationLevel, account, profitCenter, transactionType, legalEntityPartnerItem, transactionCurrency, day, value);
		Transaction _ln_t = Transaction.current();
		setAdditionalBookingDataField(additionalBookingData, ADDITIONAL_BOOKING_DATA_INDEX, _ln_t);
	}


	/**
	 * Overrides the no-op in BookingEntry so the data is actually recorded, which is what
	 * getOldPositionModelOID and getRowIndex read back.
	 */
	@Override
	public void setAdditionalBookingData(AdditionalBookingData additionalBookingData) {
		Transaction _ln_t = Transaction.current();
		setAdditionalBookingDataField(additionalBookingData, ADDITIONAL_BOOKING_DATA_INDEX, _ln_t);
	}


	@Override
	public AdditionalBookingData getAdditionalBookingData() {
		Transaction _ln_t = Transaction.current();
		return (AdditionalBookingData) getAdditionalBookingDataField(ADDITIONAL_BOOKING_DATA_INDEX, _ln_t);
	}

	/**
	 * Prints only the additional data, none of the inherited fields.
	 */
	@Override
	public String toString() {
		Transaction _ln_t = Transaction.current();
		return "BookingEntryWithAdditionalBookingData{" +
				"additionalBookingData=" + (AdditionalBookingData) getAdditionalBookingDataField(ADDITIONAL_BOOKING_DATA_INDEX, _ln_t) +
				'}';
	}

	/**
	 * Example: with 9 inherited fields, index 3 goes to BookingEntry, index 9 becomes local 0 and
	 * gives additionalBookingData, and index 10 becomes local 1 and throws.
	 */
	public Object _ln_getFieldValue(int index) {
		if (index < super._ln_getFieldCount()) {
			return super._ln_getFieldValue(index);
		}
		switch (index - super._ln_getFieldCount()) {
			case 0:
				return additionalBookingData;

			default:
				throw new IllegalStateException("wrong index: " + index);
		}
	}

	public void _ln_setFieldValue(int index, Object value) {
		if (index < super._ln_getFieldCount()) {
			super._ln_setFieldValue(index, value);
			return;
		}
		switch (index - super._ln_getFieldCount()) {
			case 0:
				this.additionalBookingData = (AdditionalBookingData) value;
				return;

			default:
				throw new IllegalStateException("wrong index: " + index);
		}
	}

	@Override
	public int _ln_getFieldCount() {
		// 9 inherited plus 1, giving 10.
		return super._ln_getFieldCount() + 1;
	}

	public String _ln_getFieldName(int index) {
		if (index < super._ln_getFieldCount()) {
			return super._ln_getFieldName(index);
		}
		switch (index - super._ln_getFieldCount()) {
			case 0:
				return "additionalBookingData";

			default:
				throw new IllegalStateException("wrong index: " + index);
		}
	}

	/**
	 * The additional data is not swapped either, so every index answers false.
	 */
	public boolean _ln_isSwappedField(int index) {
		if (index < super._ln_getFieldCount()) {
			return super._ln_isSwappedField(index);
		}
		switch (index - super._ln_getFieldCount()) {
			case 0:
				return false;

			default:
				throw new IllegalStateException("wrong index: " + index);
		}
	}


	/**
	 * Local index 0 plus super._ln_getFieldCount(), which resolves to 9 from BookingEntry, gives
	 * overall index 9; the swap helpers below use the same offset.
	 */
	private Object getAdditionalBookingDataField(int index, Transaction _ln_t) {
		return _ln_getChangeManager(_ln_t).getFieldValue(this, index + super._ln_getFieldCount(), _ln_t);
	}

	private void setAdditionalBookingDataField(Object newValue, int index, Transaction _ln_t) {
		_ln_getChangeManager(_ln_t).setFieldValue(this, index + super._ln_getFieldCount(), newValue, _ln_t);
	}

	private Object readSwapAdditionalBookingData(int index, Transaction _ln_t) {
		return _ln_t.readSwapData(this, index + super._ln_getFieldCount());
	}

	private void writeSwapAdditionalBookingData(Object data, int index, Transaction _ln_t) {
		_ln_t.writeSwapData(this, index + super._ln_getFieldCount(), (Data) data);
	}

	/**
	 * Both constructors only pass the element to BookingEntry; the additional data is not set
	 * here.
	 */
	public BookingEntryWithAdditionalBookingData(LogConstructorElement element) {
		super(element);
	}

	public BookingEntryWithAdditionalBookingData(InstanceConstructorElement element) {
		super(element);
	}
}
