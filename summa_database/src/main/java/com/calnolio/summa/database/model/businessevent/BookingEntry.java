/*
 * Holds one persistent booking entry of a business event. It stores the event, the account, the
 * profit center, a day encoded as an int and a long value. The valuation level, transaction type,
 * legal entity partner item and transaction currency are kept only as small numeric IDs. The
 * getters turn those IDs back into objects through the managers and facades of
 * SummaRoot.current(), so they need that context to be set. The _ln_ methods give the persistence
 * layer the nine fields by index 0 to 8, and subclasses append their own fields after that range.
 * The createNoBookingExtent factories build placeholder entries whose day is the NO_BOOKING_DAY
 * marker that isNoBooking tests for.
 */
package com.calnolio.summa.database.model.businessevent;

import com.calnolio.lisa.time.LisaTimeLegacyUtil;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.businessevent.defaultbusinessevent.AppendixManager;
import com.calnolio.summa.database.model.businessevent.defaultbusinessevent.DefaultBusinessEventBookingEntryRow;
import com.calnolio.summa.database.model.businessevent.defaultbusinessevent.DefaultBusinessEventEntryCapable;
import com.calnolio.summa.database.model.businessevent.defaultbusinessevent.DefaultBusinessEventRowCapable;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevelDelta;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.fi.fi_currency2.api.CurrencyConverter;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;

import ln.base_data.Data;
import ln.base_data.time.point.Date;
import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;

import org.jetbrains.annotations.NotNull;

@Persistent
public class BookingEntry extends DefaultPersistentObject implements DefaultBusinessEventEntryCapable, DefaultObjectGraphMember {

	/**
	 * isNoBooking compares the stored day against this value, so a real booking must never carry
	 * this encoded day.
	 */
	private static int NO_BOOKING_DAY = Integer.MAX_VALUE; //dummy day that marks entries without a booking, see isNoBooking

	private BusinessEvent businessEvent;
	/**
	 * The ID fields hold the byte or short ID of the referenced object, or 0 when the constructor
	 * got null; the getters resolve them again on every call.
	 */
	private byte valuationLevelID;
	private byte transactionCurrencyByteID;
	private Account account;
	private ProfitCenter profitCenter;
	private short transactionTypeID;
	private short legalEntityPartnerItemID;
	private int day;
	private long value;

	//field indices of the persistent fields of this class
	private static int BUSINESS_EVENT_INDEX = 0;
	/**
	 * Each index is the previous one plus one, giving 0 to 8 in the same order as the cases of
	 * _ln_getFieldValue, _ln_setFieldValue, _ln_getFieldName and _ln_isSwappedField, so adding a
	 * field means keeping all of them in step.
	 */
	private static int VALUATION_LEVEL_ID_INDEX = BUSINESS_EVENT_INDEX + 1;
	private static int TRANSACTION_CURRENCY_INDEX = VALUATION_LEVEL_ID_INDEX + 1;
	private static int ACCOUNT_INDEX = TRANSACTION_CURRENCY_INDEX + 1;
	private static int PROFIT_CENTER_INDEX = ACCOUNT_INDEX + 1;
	private static int TRANSACTION_TYPE_INDEX = PROFIT_CENTER_INDEX + 1;
	private static int LEGAL_ENTITY_PARTNER_ITEM_INDEX = TRANSACTION_TYPE_INDEX + 1;
	private static int DAY_INDEX = LEGAL_ENTITY_PARTNER_ITEM_INDEX + 1;
	private static int VALUE_INDEX = DAY_INDEX + 1;
	/**
	 * Works out to 9, the first index left free for a subclass field, matching _ln_getFieldCount.
	 */
	private static int SUBCLASS_FIELD_OFFSET = VALUE_INDEX + 1; // field offset for subclasses

	/**
	 * Each overload fills only the business event and one dimension, leaving the other references
	 * null and the other IDs 0, with day NO_BOOKING_DAY and value Integer.MAX_VALUE widened to
	 * long.
	 */
	public static BookingEntry createNoBookingExtent(BusinessEvent businessEvent, Account account) {
		return new BookingEntry(businessEvent, null, account, null, null, null, null, NO_BOOKING_DAY, Integer.MAX_VALUE);
	}

	public static BookingEntry createNoBookingExtent(BusinessEvent businessEvent, LegalEntityPartnerItem partnerItem) {
		return new BookingEntry(businessEvent, null, null, null, null, partnerItem, null, NO_BOOKING_DAY, Integer.MAX_VALUE);
	}

	public static BookingEntry createNoBookingExtent(BusinessEvent businessEvent, ProfitCenter profitCenter) {
		return new BookingEntry(businessEvent, null, null, profitCenter, null, null, null, NO_BOOKING_DAY, Integer.MAX_VALUE);
	}

	public static BookingEntry createNoBookingExtent(
			BusinessEvent businessEvent,
			ValuationLevelDelta valuationLevel) {
		return new BookingEntry(businessEvent, valuationLevel, null, null, null, null, null, NO_BOOKING_DAY, Integer.MAX_VALUE);
	}

	public static BookingEntry createNoBookingExtent(BusinessEvent businessEvent, TransactionType type) {
		return new BookingEntry(businessEvent, null, null, null, type, null, null, NO_BOOKING_DAY, Integer.MAX_VALUE);
	}

	public static BookingEntry createNoBookingExtent(BusinessEvent businessEvent, TransactionCurrency transactionCurrency) {
		return new BookingEntry(businessEvent, null, null, null, null, null, transactionCurrency, NO_BOOKING_DAY, Integer.MAX_VALUE);
	}

	/**
	 * Here transactionCurrency comes before day and value, while the subclass constructor takes it
	 * last. Fields are assigned directly, not through the transaction change manager.
	 */
	public BookingEntry(BusinessEvent businessEvent, ValuationLevelDelta valuationLevel, Account account, ProfitCenter profitCenter,
			TransactionType transactionType, LegalEntityPartnerItem legalEntityPartnerItem,
			TransactionCurrency transactionCurrency, int day, long value) {
		this.businessEvent = businessEvent;
		this.valuationLevelID = (valuationLevel == null ? 0 : valuationLevel.getByteID());
		this.account = account;
		this.profitCenter = profitCenter;
		this.transactionTypeID = (transactionType == null ? 0 : transactionType.getShortID());
		this.legalEntityPartnerItemID = (legalEntityPartnerItem == null ? 0 : legalEntityPartnerItem.getShortID());
		this.day = day;
		this.value = value;
		this.transactionCurrencyByteID = transactionCurrency == null ? 0 : transactionCurrency.getByteID();
	}

	/**
	 * True only for entries built by createNoBookingExtent or any entry given Integer.MAX_VALUE as
	 * its day.
	 */
	public final boolean isNoBooking() {
		return day == NO_BOOKING_DAY;
	}

	public final long getValue() {
		return value;
	}

	public TimeLevel getTimeLevel() {
		return businessEvent.getTimeLevel();
	}

	/**
	 * Looks the byte ID up in the valuation level model of SummaRoot.current() on each call; no
	 * object is cached in this entry.
	 */
	public final ValuationLevelDelta getValuationLevel() {
		return (ValuationLevelDelta) SummaRoot.current().getValuationLevelModel().getIndexedIdentifiableManager().getIdentifiable(valuationLevelID);
	}

	public byte getValuationLevelID() {
		return valuationLevelID;
	}

	@Override
	public final Account getAccount() {
		return account;
	}

	@Override
	public final ProfitCenter getProfitCenter() {
		return profitCenter;
	}

	public BusinessEvent getBusinessEvent() {
		return businessEvent;
	}

	/**
	 * Decodes the stored int through LisaTimeLegacyUtil; getPersistentDay returns the raw encoded
	 * int instead, including the NO_BOOKING_DAY marker.
	 */
	@NotNull
	public final Date getDay() {
		return LisaTimeLegacyUtil.decodeDayToDate(day);
	}

	@Override
	public TransactionType getTransactionType() {
		return (TransactionType) SummaRoot.current().getTransactionTypeModel()
				.getTransactionTypeIndexedIdentifiableManager().getIdentifiable(transactionTypeID);
	}

	@Override
	public final LegalEntityPartnerItem getLegalEntityPartnerItem() {
		return (LegalEntityPartnerItem) SummaRoot.current().getLegalEntityPartnerFacade().getIndexedIdentifiableManager().getIdentifiable(legalEntityPartnerItemID);
	}

	public byte getTransactionCurrencyByteID() {
		return transactionCurrencyByteID;
	}

	/**
	 * Unlike the other ID lookups, an ID of 0 returns null here before the currency facade is
	 * asked.
	 */
	public TransactionCurrency getTransactionCurrency() {
		if (transactionCurrencyByteID == 0) {
			return null;
		}

		return SummaRoot.current().getCurrencyFacade().getTransactionCurrencyByByteID(transactionCurrencyByteID);
	}

	/**
	 * Base defaults: no carried-forward delta and no currency converter.
	 */
	public boolean isCarriedForwardOfTypeDelta() {
		return false;
	}

	public CurrencyConverter getCurrencyConverter() {
		return null;
	}

	/**
	 * Returns null here and the setter ignores its argument; BookingEntryWithAdditionalBookingData
	 * overrides both to store the data.
	 */
	public AdditionalBookingData getAdditionalBookingData()  {
		return null;
	}

	public void setAdditionalBookingData(AdditionalBookingData additionalBookingData)  {
	}

	public final int getPersistentDay() {
		return day;
	}

	/**
	 * Works only when getAdditionalBookingData returns an AppendixManager.Appendix, since the
	 * result is cast to that type; getRowIndex has the same requirement.
	 */
	@Override
	public Long getOldPositionModelOID() {
		return ((AppendixManager.Appendix) getAdditionalBookingData()).getPositionModelOID();
	}

	@Override
	public int getRowIndex() {
		return ((AppendixManager.Appendix) getAdditionalBookingData()).getRowIndex();
	}

	@Override
	public EntryType getEntryType() {
		return EntryType.WITH_VALUES;
	}

	/**
	 * Wraps this single entry in a new row on each call, so repeated calls give distinct row
	 * objects.
	 */
	@Override
	public DefaultBusinessEventRowCapable getAsRow() {
		DefaultBusinessEventBookingEntryRow row = new DefaultBusinessEventBookingEntryRow();
		row.add(this);
		return row;
	}

	/**
	 * Resolves the valuation level, transaction type and partner item through SummaRoot.current(),
	 * as their getters do, while day is printed as the raw encoded int.
	 */
	@Override
	public String toString() {
		return "BookingEntry{" +
				", businessEvent=" + businessEvent +
				", valuationLevel=" + getValuationLevel() +
				", account=" + account +
				", profitCenter=" + profitCenter +
				", transactionType=" + getTransactionType() +
				", legalEntityPartner=" + getLegalEntityPartnerItem() +
				", day=" + day +
				", value=" + value +
				'}';
	}

	/**
	 * Maps an index to the plain Java field without going through a transaction; the case order
	 * must match the index constants.
	 */
	public Object _ln_getFieldValue(int index) {
		switch (index) {
			case 0:
				return businessEvent;
			case 1:
				return valuationLevelID;
			case 2:
				return transactionCurrencyByteID;
			case 3:
				return account;
			case 4:
				return profitCenter;
			case 5:
				return transactionTypeID;
			case 6:
				return legalEntityPartnerItemID;
			case 7:
				return day;
			case 8:
				return value;

			default:
				throw new IllegalStateException("wrong index: " + index);
		}
	}

	/**
	 * Casts to the boxed type of each field, so index 1 needs a Byte, index 5 a Short, index 7 an
	 * Integer and index 8 a Long. Any other boxed type throws ClassCastException, and null throws
	 * NullPointerException on unboxing.
	 */
	public void _ln_setFieldValue(int index, Object value) {
		switch (index) {
			case 0:
				this.businessEvent = (BusinessEvent) value;
				return;
			case 1:
				this.valuationLevelID = (Byte) value;
				return;
			case 2:
				this.transactionCurrencyByteID = (Byte) value;
				return;
			case 3:
				this.account = (Account) value;
				return;
			case 4:
				this.profitCenter = (ProfitCenter) value;
				return;
			case 5:
				this.transactionTypeID = (Short) value;
				return;
			case 6:
				this.legalEntityPartnerItemID = (Short) value;
				return;
			case 7:
				this.day = (Integer) value;
				return;
			case 8:
				this.value = (Long) value;
				return;

			default:
				throw new IllegalStateException("wrong index: " + index);
		}
	}

	/**
	 * Nine fields; subclasses call this through super and add their own count on top.
	 */
	@Override
	public int _ln_getFieldCount() {
		return 9;
	}

	public String _ln_getFieldName(int index) {
		switch (index) {
			case 0:
				return "businessEvent";
			case 1:
				return "valuationLevelID";
			case 2:
				return "transactionCurrencyByteID";
			case 3:
				return "account";
			case 4:
				return "profitCenter";
			case 5:
				return "transactionTypeID";
			case 6:
				return "legalEntityPartnerItemID";
			case 7:
				return "day";
			case 8:
				return "value";

			default:
				throw new IllegalStateException("wrong index: " + index);
		}
	}


	/**
	 * No field of this class is swapped, so all nine indices answer false.
	 */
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
			case 5:
				return false;
			case 6:
				return false;
			case 7:
				return false;
			case 8:
				return false;

			default:
				throw new IllegalStateException("wrong index: " + index);
		}
	}


	/**
	 * Reads and writes through the change manager of the given transaction instead of the Java
	 * field, with no offset because these fields start at index 0.
	 */
	private Object getPersistentField(int index, Transaction _ln_t) {
		return _ln_getChangeManager(_ln_t).getFieldValue(this, index + 0, _ln_t);
	}


	private void setPersistentField(Object newValue, int index, Transaction _ln_t) {
		_ln_getChangeManager(_ln_t).setFieldValue(this, index + 0, newValue, _ln_t);
	}


	/**
	 * The swap helpers offset the index by the superclass field count and pass the data to the
	 * transaction's swap store.
	 */
	private Object readSwapField(int index, Transaction _ln_t) {
		return _ln_t.readSwapData(this, index + super._ln_getFieldCount());
	}


	private void writeSwapField(Object data, int index, Transaction _ln_t) {
		_ln_t.writeSwapData(this, index + super._ln_getFieldCount(), (Data) data);
	}

	/**
	 * Both constructors only hand the element to DefaultPersistentObject; no field of this class
	 * is set here.
	 */
	public BookingEntry(LogConstructorElement element) {
		super(element);
	}

	public BookingEntry(InstanceConstructorElement element) {
		super(element);
	}
}
