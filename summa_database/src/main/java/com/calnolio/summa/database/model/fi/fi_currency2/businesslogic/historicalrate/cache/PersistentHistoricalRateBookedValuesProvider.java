/*
 * Stores booked values for historical rates in the same way as the non-persistent provider, but as
 * a @Persistent object whose only field is a PersistentMap keyed by PersistentBookingsKey. Reads
 * and writes follow the same path: six object IDs form the key, and
 * HistoricalRatesBookedValuesDelegate looks it up or, in addBooking, creates a PersistentBookings
 * entry on first use. The _ln_ methods expose that one field to the persistence layer under index
 * 0. The two element constructors hand construction to DefaultPersistentObject without creating a
 * map, unlike the public no-argument constructor.
 */
package com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.historicalrate.cache;

import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevelDelta;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartner;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.api.HistoricalRateBookedValuesProvider;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.historicalrate.cache.cache_content.key.PersistentBookingsKey;
import com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.historicalrate.cache.cache_content.value.PersistentBookings;
import com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.historicalrate.cache.cache_content.value.data.ImmutableOffsetLongArray;

import ln.base_data.Data;
import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.maps.PersistentHashMap;
import ln.imdb.persistent.maps.PersistentMap;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Persistent
public final class PersistentHistoricalRateBookedValuesProvider extends DefaultPersistentObject
        implements HistoricalRateBookedValuesProvider, DefaultObjectGraphMember {

    // Field index of bookingsMap and number of persistent fields
    private static int bookingsMapFieldIndex = 0;
    /**
     * persistentFieldCount stays in step with _ln_getFieldCount and with the switches below, which
     * accept only index 0; adding a persistent field means updating all of them together.
     */
    private static int persistentFieldCount = 1;

    /**
     * Used for new providers: it starts with an empty PersistentHashMap, whereas the element
     * constructors at the end leave bookingsMap unassigned.
     */
    public PersistentHistoricalRateBookedValuesProvider() {
        bookingsMap = new PersistentHashMap<>();
    }

    @Nullable
    @Override
    public ImmutableOffsetLongArray getBookedValues(
            @NotNull ValuationLevel valuationLevel,
            @NotNull Account account,
            @NotNull ProfitCenter profitCenter,
            @NotNull TransactionCurrency currency,
            @NotNull DisplayCurrency displayCurrency,
            @NotNull LegalEntityPartner partner,
            @NotNull TransactionType type) {
        // The lookup key is built in the same component order as in addBooking; a missing key
        // makes the delegate return null without changing the map.
        return HistoricalRatesBookedValuesDelegate.getValues(
                new PersistentBookingsKey(
                        valuationLevel.getObjectID(),
                        account.getObjectID(),
                        profitCenter.getObjectID(),
                        partner.getObjectID(),
                        type.getObjectID(),
                        currency.getObjectID()),
                displayCurrency,
                bookingsMap);
    }

    /**
     * Not final because _ln_setFieldValue replaces it; it is the only field reported to the
     * persistence layer, under index 0 and the name bookingsMap.
     */
    private PersistentMap<PersistentBookingsKey, PersistentBookings> bookingsMap;

    @Override
    public void addBooking(
            @NotNull ValuationLevelDelta target,
            int expo,
            @NotNull BookableAccount account,
            @NotNull ProfitCenter profitCenter,
            @NotNull LegalEntityPartner partner,
            @NotNull TransactionType type,
            @NotNull TransactionCurrency transactionCurrency,
            @NotNull DisplayCurrency displayCurrency,
            long value) {
        // PersistentBookings::new is called only when the map has no entry for this key; the new
        // entry is put into bookingsMap and then receives the value at index expo for
        // displayCurrency.
        HistoricalRatesBookedValuesDelegate.addValue(
                new PersistentBookingsKey(
                        target.getObjectID(),
                        account.getObjectID(),
                        profitCenter.getObjectID(),
                        partner.getObjectID(),
                        type.getObjectID(),
                        transactionCurrency.getObjectID()),
                value,
                displayCurrency,
                expo,
                bookingsMap,
                PersistentBookings::new);
    }

    // Index based field access used by the persistence layer
    public Object _ln_getFieldValue(int i) {
        // Index 0 is the only valid index; any other, for example 1, reaches the exception with
        // the message wrong index: 1.
        switch (i) {
            case 0:
                return this.bookingsMap;
            default:
                break;
        }
        throw new IllegalStateException("wrong index: " + i);
    }

    @SuppressWarnings("unchecked")
    public void _ln_setFieldValue(int i, Object o) {
        switch (i) {
            case 0:
                // The cast checks at run time only that o is a PersistentMap, not its key and
                // value types; a null o is accepted and stored.
                this.bookingsMap = (PersistentMap<PersistentBookingsKey, PersistentBookings>) o;
                return;
            default:
                break;
        }
        throw new IllegalStateException("wrong index: " + i);
    }

    @Override
    public int _ln_getFieldCount() {
        // Fixed at 1 to match the single case in each switch.
        return 1;
    }

    public String _ln_getFieldName(int i) {
        switch (i) {
            case 0:
                return "bookingsMap";
            default:
                break;
        }
        throw new IllegalStateException("wrong index: " + i);
    }

    public boolean _ln_isSwappedField(int i) {
        switch (i) {
            case 0:
                // The one field is never reported as swapped.
                return false;
            default:
                break;
        }
        throw new IllegalStateException("wrong index: " + i);
    }

    private Object getFieldValue(int i, Transaction transaction) {
        // Own fields start at offset 0 for the change manager, while the swap-data helpers below
        // shift the index by the base class's field count.
        return _ln_getChangeManager(transaction).getFieldValue(this, i + 0, transaction);
    }

    private void setFieldValue(Object o, int i, Transaction transaction) {
        _ln_getChangeManager(transaction).setFieldValue(this, i + 0, o, transaction);
    }

    private Object readSwapData(int i, Transaction transaction) {
        return transaction.readSwapData(this, i + super._ln_getFieldCount());
    }

    private void writeSwapData(Object o, int i, Transaction transaction) {
        transaction.writeSwapData(this, i + super._ln_getFieldCount(), (Data) o);
    }

    /**
     * Hands the element to DefaultPersistentObject and creates no map here, so bookingsMap is
     * filled only through _ln_setFieldValue.
     */
    public PersistentHistoricalRateBookedValuesProvider(LogConstructorElement element) {
        super(element);
    }

    public PersistentHistoricalRateBookedValuesProvider(InstanceConstructorElement element) {
        super(element);
    }
}
