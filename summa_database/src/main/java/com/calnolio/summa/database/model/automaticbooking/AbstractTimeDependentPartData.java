package com.calnolio.summa.database.model.automaticbooking;

import com.calnolio.identifiable.database.model.listener.ListenerRegistrationHelper;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.time.PeriodFactory;
import com.calnolio.summa.database.model.account.AccountUtil;
import com.calnolio.summa.shared.container.automaticbooking.AbstractTimeDependentCounterBookingRulesDataContainer;

import java.util.List;

import ln.base_data.Data;
import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

/**
 * Persistent single part of a time-dependent counter booking, holding the part's month range.
 * It is the data model counterpart of
 * {@link AbstractTimeDependentCounterBookingRulesDataContainer.TimeDependentPartContainer};
 * subclasses such as {@link SalesTaxHolderPartData} and {@link AccrualTimeDependentPartData}
 * add their own fields.
 */
@Persistent
public abstract class AbstractTimeDependentPartData extends DefaultPersistentObject implements DefaultObjectGraphMember {

    /**
     * Persistent string form of the part's month range, at field index 0. Always read and write it
     * through the change manager with the current transaction, never directly.
     */
    private String monthRangeValue;

    /**
     * Must stay 0 to match case 0 in the _ln_ field switches. Any other value makes reads and
     * writes hit a different field or throw.
     */
    private static int monthRangeIndex = 0;

    private static int nextIndex = 1;

    public AbstractTimeDependentPartData(AbstractTimeDependentCounterBookingRulesDataContainer.TimeDependentPartContainer container) {
        super();
        setMonthRange(container.getMonthRange());
    }

    /* creates the part from its XML element */
    public AbstractTimeDependentPartData(LNElement part) {
        super();
        Transaction tx = Transaction.current();
        // Stores the attribute string as is, without parsing it. The key must match the attribute
        // written in createXMLElement.
        writePersistentField(XMLUtil.getString(part, "persistentMonthRange"), monthRangeIndex, tx);
    }

    public final MonthRange getMonthRange() {
        Transaction tx = Transaction.current();
        // Parses the stored string on every call. The cast requires the persistent form to
        // describe a month range.
        return (MonthRange) PeriodFactory.createPeriod((String) readPersistentField(monthRangeIndex, tx));
    }

    @Override
    public boolean equals(Object o) {
        Transaction tx = Transaction.current();
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AbstractTimeDependentPartData that = (AbstractTimeDependentPartData) o;
        // Equality uses only the exact class and the stored month range string, so subclass fields
        // are ignored. Two parts with null strings are equal.
        return !((String) readPersistentField(monthRangeIndex, tx) != null ? !((String) readPersistentField(monthRangeIndex, tx)).equals((String) that.readPersistentField(monthRangeIndex, tx)) : (String) that.readPersistentField(monthRangeIndex, tx) != null);
    }

    @Override
    public int hashCode() {
        Transaction tx = Transaction.current();
        // Kept consistent with equals: the string's hash, or 0 when no range is stored.
        return (String) readPersistentField(monthRangeIndex, tx) != null ? ((String) readPersistentField(monthRangeIndex, tx)).hashCode() : 0;
    }

    /**
     * Stores the given month range in its persistent string form.
     */
    protected void setMonthRange(MonthRange range) {
        Transaction tx = Transaction.current();
        // range must not be null because it is dereferenced. Only its persistent string is kept.
        writePersistentField(range.makePersistent(), monthRangeIndex, tx);
    }

    protected abstract void calculateBookings(CounterBookingData.BookingHandler parts, List<CounterBookingData.BookingHandler.BookingUnit> bookingUnits);

    protected abstract AbstractTimeDependentCounterBookingRulesDataContainer.TimeDependentPartContainer createDataContainer();

    protected abstract void validateProperties(@NotNull List<Data> parts, String propertyID);

    /**
     * Registers the accounts used by this part with the given helper.
     */
    protected abstract void registerAccounts(ListenerRegistrationHelper helper);

    /**
     * Applies a user move of accounts to this part.
     */
    abstract void applyUserMove(AccountUtil.UserMoveAccountHelper userMoveAccountHelper);

    /**
     * Writes the month range and then the subclass-specific fields.
     *
     * @return the part as an LNElement
     */
    final LNElement createXMLElement(String defaultName) {
        Transaction tx = Transaction.current();
        LNElement part = new LNElement(defaultName);
        // The attribute name must match the key read by the XML constructor and the name returned
        // for field 0.
        part.setAttribute("persistentMonthRange", XMLUtil.toString((String) readPersistentField(monthRangeIndex, tx)));
        // The month range is written first, so subclasses receive an element that already holds
        // it.
        fillXMLElement(part);
        return part;
    }

    /**
     * In the subclasses of AbstractTimeDependentPartData: write all fields relevant to the respective subclass into the
     * element passed in here.
     *
     * @param part an XML element that already contains the monthRange of the part (see
     *             {@link #createXMLElement}) and has to be filled with the subclass-specific fields
     */
    protected abstract void fillXMLElement(LNElement part);

    public Object _ln_getFieldValue(int fieldIndex) {
        switch (fieldIndex) {
            case 0:
                return monthRangeValue;
            default:
                throw new IllegalStateException("wrong index: " + fieldIndex);
        }
    }

    public void _ln_setFieldValue(int fieldIndex, Object value) {
        switch (fieldIndex) {
            case 0:
                monthRangeValue = (String) value;
                break;
            default:
                throw new IllegalStateException("wrong index: " + fieldIndex);
        }
    }

    @Override
    public int _ln_getFieldCount() {
        // Only one own field. Every _ln_ switch accepts index 0 alone and throws for any other
        // index.
        return 1;
    }

    public String _ln_getFieldName(int fieldIndex) {
        switch (fieldIndex) {
            case 0:
                return "persistentMonthRange";
            default:
                throw new IllegalStateException("wrong index: " + fieldIndex);
        }
    }

    public boolean _ln_isSwappedField(int fieldIndex) {
        switch (fieldIndex) {
            case 0:
                return false;
            default:
                throw new IllegalStateException("wrong index: " + fieldIndex);
        }
    }

    private Object readPersistentField(int i, Transaction tx) {
        // Own persistent fields start at offset 0.
        return this._ln_getChangeManager(tx).getFieldValue(this, i + 0, tx);
    }

    private void writePersistentField(Object v, int i, Transaction tx) {
        this._ln_getChangeManager(tx).setFieldValue(this, i + 0, v, tx);
    }

    private Object readSwappedField(int i, Transaction tx) {
        // Swapped fields are numbered after the superclass's fields.
        return tx.readSwapData(this, i + super._ln_getFieldCount());
    }

    private void writeSwappedField(Object v, int i, Transaction tx) {
        tx.writeSwapData(this, i + super._ln_getFieldCount(), (Data) v);
    }

    /**
     * Restoring from a log element only delegates to the superclass. No container or XML is read
     * here.
     */
    public AbstractTimeDependentPartData(LogConstructorElement element) {
        super(element);
    }

    public AbstractTimeDependentPartData(InstanceConstructorElement element) {
        super(element);
    }
}
