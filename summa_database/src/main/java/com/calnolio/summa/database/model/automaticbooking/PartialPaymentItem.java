/*
 * Persistent value object for one partial payment: a percentage and a relative payment date, with
 * the date kept as its persisted string. Every read and write goes through the current
 * Transaction's change manager by field index, 0 for the percentage and 1 for the date. The _ln_
 * methods map those indices to the Java fields for the persistence layer. Instances are built from
 * a data container, from XML, or from the persistence layer's log or instance elements.
 * getXMLElement and loadFromXML share the same attribute names, and equals and hashCode compare
 * the transactional values.
 */
package com.calnolio.summa.database.model.automaticbooking;

import com.calnolio.lisa.time.RelativeDate;
import com.calnolio.summa.shared.container.automaticbooking.BasePeriodMode;
import com.calnolio.summa.shared.container.automaticbooking.PartialPaymentItemContainer;

import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

@Persistent
public final class PartialPaymentItem extends DefaultPersistentObject implements DefaultObjectGraphMember {

    /**
     * Backing field for index 0. Only the _ln_ accessors touch it directly; other code goes
     * through readFieldValue.
     */
    private long percentage;

    /**
     * Backing field for index 1, holding the string from RelativeDate.makePersistent or null.
     */
    private String persistentRelativeDate;

    /**
     * These indices must match the switch cases of the _ln_ methods below.
     */
    private static int percentageIndex = 0;
    private static int paymentDateIndex = 1;
    private static int persistentFieldCount = 2;

    public PartialPaymentItem(PartialPaymentItemContainer partialPaymentItemContainer) {
        final Transaction txn = Transaction.current();
        writeFieldValue(partialPaymentItemContainer.getPercentage(), percentageIndex, txn);

        // A missing relative date is stored as null, which validateProperties later reports.
        final String persistentRelativeDate =
                partialPaymentItemContainer.getRelativeDate() != null
                        ? partialPaymentItemContainer.getRelativeDate().makePersistent() : null;

        writeFieldValue(persistentRelativeDate, paymentDateIndex, txn);

    }

    public PartialPaymentItem(LNElement xmlElement) {
        loadFromXML(xmlElement);
    }

    /**
     * The mode is needed to rebuild the RelativeDate from its stored string; the percentage is
     * passed on as stored.
     */
    public PartialPaymentItemContainer createDataContainer(final BasePeriodMode mode) {
        final Transaction txn = Transaction.current();
        return new PartialPaymentItemContainer(
                getRelativeDate(mode),
                (Long) readFieldValue(percentageIndex, txn));
    }

    /**
     * Appends one message per problem instead of throwing. idx is zero-based and shown plus one,
     * so the first item (idx 0) is reported as 1. Each message is the given prefix followed by the
     * German text.
     */
    public void validateProperties(@NotNull final List<Data> messages,
                                   final int idx, final String prefix) {
        final Transaction txn = Transaction.current();

        if ((long) readFieldValue(percentageIndex, txn) == 0) {
            messages.add(UIText.textGlobal(prefix + "%1").param("%1",
                    UIText.textDE("Zahlungsanteil gleich null in der %1.").param("%1", idx + 1).build()).build());
        }
        if ((String) readFieldValue(paymentDateIndex, txn) == null) {
            messages.add(UIText.textGlobal(prefix + "%1")
                    .param("%1", UIText.textDE("Zahlungsdatum in der %1.").param("%1", idx + 1).build()).build());
        }
    }

    public RelativeDate getRelativeDate(final BasePeriodMode mode) {
        final Transaction txn = Transaction.current();
        return mode.createRelativeDate((String) readFieldValue(paymentDateIndex, txn));
    }

    public long getPercentage() {
        final Transaction txn = Transaction.current();
        return (Long) readFieldValue(percentageIndex, txn);
    }

    @Override
    public boolean equals(final Object o) {
        final Transaction txn = Transaction.current();

        // Two items are equal when both the percentage and the date string match, and two null
        // dates count as equal; both objects are read in the current transaction.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final PartialPaymentItem that = (PartialPaymentItem) o;

        if ((long) readFieldValue(percentageIndex, txn) != (long) that.readFieldValue(percentageIndex, txn))
            return false;
        return (String) readFieldValue(paymentDateIndex, txn) != null
                ? ((String) readFieldValue(paymentDateIndex, txn)).equals((String) that.readFieldValue(paymentDateIndex, txn))
                : (String) that.readFieldValue(paymentDateIndex, txn) == null;

    }

    @Override
    public int hashCode() {
        final Transaction txn = Transaction.current();
        // Folds the long into an int as Long.hashCode does. For example, percentage 50 with a null
        // date gives 50, then 31 * 50 + 0 = 1550.
        int result = (int) ((long) readFieldValue(percentageIndex, txn) ^ ((long) readFieldValue(percentageIndex, txn) >>> 32));
        result = 31 * result + ((String) readFieldValue(paymentDateIndex, txn) != null ? ((String) readFieldValue(paymentDateIndex, txn)).hashCode() : 0);
        return result;
    }

    @Override
    public LNElement getXMLElement(String name) {
        final Transaction txn = Transaction.current();
        final LNElement ret = new LNElement(name);
        // The attribute names paymentDate and percentageLong must stay in step with loadFromXML.
        ret.setAttribute("paymentDate",
                XMLUtil.toString((String) readFieldValue(paymentDateIndex, txn)));
        ret.setAttribute("percentageLong",
                XMLUtil.toString((long) readFieldValue(percentageIndex, txn)));
        return ret;
    }

    private void loadFromXML(LNElement xmlElement) {
        final Transaction txt = Transaction.current();
        final String paymentDate = XMLUtil.getString(xmlElement, "paymentDate");
        // A missing or empty date is not written, so the field keeps whatever value it already
        // had.
        if (paymentDate != null && paymentDate.length() > 0) {
            writeFieldValue(paymentDate, paymentDateIndex, txt);
        }
        // The percentage is always written, whatever the date attribute holds.
        writeFieldValue(XMLUtil.getLong(xmlElement, "percentageLong"), percentageIndex, txt);
    }

    // Field access used by the persistence layer
    public Object _ln_getFieldValue(int index) {
        // Any index other than 0 or 1 throws IllegalStateException, as in the other _ln_ methods.
        switch (index) {
            case 0:
                return percentage;
            case 1:
                return persistentRelativeDate;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    public void _ln_setFieldValue(int index, Object value) {
        switch (index) {
            case 0:
                // The value must be a Long: null fails on unboxing and any other type fails on the
                // cast.
                percentage = (Long) value;
                return;
            case 1:
                persistentRelativeDate = (String) value;
                return;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    @Override
    public int _ln_getFieldCount() {
        // Must equal the number of indices handled by the switches.
        return 2;
    }

    public String _ln_getFieldName(int index) {
        switch (index) {
            case 0:
                return "percentage";
            case 1:
                return "persistentRelativeDate";
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    /**
     * Neither field is marked as swapped.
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

    private Object readFieldValue(int index, Transaction txn) {
        // Returns the value as the given transaction sees it through its change manager, not the
        // Java field.
        return _ln_getChangeManager(txn).getFieldValue(this, index, txn);
    }

    private void writeFieldValue(Object value, int index, Transaction txn) {
        _ln_getChangeManager(txn).setFieldValue(this, index, value, txn);
    }

    // Swapped fields are stored after the fields of the superclass
    private Object readSwapData(int index, Transaction txn) {
        // For example, with a superclass field count of 3, swapped index 0 is stored at slot 3.
        return txn.readSwapData(this, index + super._ln_getFieldCount());
    }

    private void writeSwapData(Object value, int index, Transaction txn) {
        txn.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
    }

    public PartialPaymentItem(LogConstructorElement element) {
        // Persistence-layer constructor that only passes the element on to the superclass.
        super(element);
    }

    public PartialPaymentItem(InstanceConstructorElement element) {
        super(element);
    }
}
