/*
 * Booking entry that adds two persistent fields, a currency converter and additional booking data,
 * after the nine fields of BookingEntry. The _ln_ methods address all fields by one index: indices
 * below nine go to the base class and 9 and 10 go to the two new fields, giving a field count of
 * 11. Additional booking data is read and written through the current transaction's change
 * manager, while the currency converter is held in its plain field. The two element constructors
 * only pass their element to the base class.
 */
package com.calnolio.summa.database.model.businessevent;

import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.datalevel.ValuationLevelDelta;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.fi.fi_currency2.api.CurrencyConverter;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;

import ln.base_data.Data;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;

public class ExtendedEntry extends BookingEntry implements DefaultObjectGraphMember {

    private CurrencyConverter currencyConverter;
    private AdditionalBookingData additionalBookingData;
    
    /**
     * Number of fields owned by BookingEntry. Slot ids in this class are added to it, so slot 1
     * becomes field index 10, and it must match the base class's field count.
     */
    private static final int BASE_CLASS_FIELD_COUNT = 9;
    private static int CURRENCY_CONVERTER_INDEX = 0;
    private static int ADDITIONAL_BOOKING_DATA_INDEX = 1;
    private static int SPARE_INDEX = 2;
    
    /**
     * The additional booking data is written through the change manager of the current
     * transaction, while the converter goes straight into its field.
     */
    public ExtendedEntry(BusinessEvent event, ValuationLevelDelta valuationLevel, Account account, ProfitCenter profitCenter, int day, long value, TransactionType transactionType, LegalEntityPartnerItem legalEntityPartnerItem, CurrencyConverter currencyConverter, AdditionalBookingData abd, TransactionCurrency transCurrency)  {
		super(event, valuationLevel, account, profitCenter, transactionType, legalEntityPartnerItem, transCurrency, day, value);

        Transaction txn = Transaction.current();
        this.currencyConverter = currencyConverter;
        writeFieldValue(abd, ADDITIONAL_BOOKING_DATA_INDEX, txn);
    }
    
    @Override
    public CurrencyConverter getCurrencyConverter() {
        return currencyConverter;
    }

    @Override
    public AdditionalBookingData getAdditionalBookingData() {
        Transaction txn = Transaction.current();
        // Reads the transactional value at field index 10, not the raw field.
        return (AdditionalBookingData)readFieldValue(ADDITIONAL_BOOKING_DATA_INDEX, txn);
    }

    @Override
    public void setAdditionalBookingData(AdditionalBookingData abd) {
        Transaction txn = Transaction.current();
        writeFieldValue(abd, ADDITIONAL_BOOKING_DATA_INDEX, txn);
    }

    @Override
    public String toString() {
        Transaction txn = Transaction.current();
        // Reads the additional booking data through the current transaction, like the getter.
        AdditionalBookingData abd = (AdditionalBookingData)readFieldValue(ADDITIONAL_BOOKING_DATA_INDEX, txn);
        return "ExtendedEntry{"+
            ", currencyConverter=" + currencyConverter +
            ", additionalBookingData=" + abd +
            "}" + super.toString();
    }

    @Override
    public Object _ln_getFieldValue(int index) {
        if (index < BASE_CLASS_FIELD_COUNT) {
            return super._ln_getFieldValue(index);
        }

        // Example: index 10 gives 10 - 9 = 1, the additional booking data; index 11 or higher
        // reaches the exception.
        switch (index - BASE_CLASS_FIELD_COUNT) {
        case 0:
            return this.currencyConverter;
        case 1:
            return this.additionalBookingData;
        }

        throw new IllegalStateException("wrong index: " + index);
    }

    @Override
    public void _ln_setFieldValue(int index, Object value) {
        if (index < BASE_CLASS_FIELD_COUNT) {
            super._ln_setFieldValue(index, value);
            return;
        }

        switch (index - BASE_CLASS_FIELD_COUNT) {
        case 0:
            this.currencyConverter = (CurrencyConverter)value;
            return;
        case 1:
            this.additionalBookingData = (AdditionalBookingData)value;
            return;
        }

        throw new IllegalStateException("wrong index: " + index);
    }

    @Override
    public int _ln_getFieldCount() {
        // Nine base fields plus the two declared here. Change this together with the switch cases
        // and BASE_CLASS_FIELD_COUNT when fields change.
        return 11;
    }

    @Override
    public String _ln_getFieldName(int index) {
        if (index < BASE_CLASS_FIELD_COUNT) {
            return super._ln_getFieldName(index);
        }

        switch (index - BASE_CLASS_FIELD_COUNT) {
        case 0:
            return "currencyConverter";
        case 1:
            return "additionalBookingData";
        }

        throw new IllegalStateException("wrong index: " + index);
    }

    @Override
    public boolean _ln_isSwappedField(int index) {
        // Neither of the two fields added here is swapped.
        if (index < BASE_CLASS_FIELD_COUNT) {
            return super._ln_isSwappedField(index);
        }

        switch (index - BASE_CLASS_FIELD_COUNT) {
        case 0:
            return false;
        case 1:
            return false;
        }

        throw new IllegalStateException("wrong index: " + index);
    }

    /**
     * Turns a slot id into a field index by adding BASE_CLASS_FIELD_COUNT, then reads through the
     * given transaction's change manager.
     */
    private Object readFieldValue(int slotId, Transaction txn) {
        return _ln_getChangeManager(txn).getFieldValue(this, slotId+BASE_CLASS_FIELD_COUNT, txn);
    }

    /**
     * Same index mapping as readFieldValue, for writes.
     */
    private void writeFieldValue(Object v, int slotId, Transaction txn) {
        _ln_getChangeManager(txn).setFieldValue(this, slotId+BASE_CLASS_FIELD_COUNT, v, txn);
    }

    private Object readSwapField11(int slotId, Transaction txn) {
        return txn.readSwapData(this, slotId+super._ln_getFieldCount());
    }

    private void writeSwapField11(Object v, int slotId, Transaction txn) {
        txn.writeSwapData(this, slotId+super._ln_getFieldCount(), (Data) v);
    }


    /**
     * Restore constructor that passes the element to the base class only.
     */
    public ExtendedEntry(LogConstructorElement el) { super(el); }

    public ExtendedEntry(InstanceConstructorElement el) { super(el); }

}
