/*
 * Holds the settings of a simple counter booking: one extended booking detail (contra account,
 * transaction type, legal-entity partner) and a flag that picks where the partner comes from.
 * Instances are built from a rules container, from an XML element, or by the persistence layer,
 * and all reads and writes of the two own fields go through the current transaction's change
 * manager at indices shifted past the superclass fields. During booking calculation each booking
 * unit yields one counter value with the negated amount. The object listens to the detail's
 * account, and when that account's transaction category changes it clears the transaction type and
 * has the journal handler recompute the counter booking.
 */
package com.calnolio.summa.database.model.automaticbooking;

import com.calnolio.identifiable.database.model.listener.ListenerRegistrationHelper;
import com.calnolio.identifiable.database.model.listener.PersistentListenerSubject;
import com.calnolio.identifiable.database.model.listener.PersistentNotificationKey;
import com.calnolio.identifiable.database.model.listener.PersistentPropertyChangeListener;
import com.calnolio.identifiable.database.model.listener.PropertyChangeEvent;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.sarah.database.model.NotIdentifiableKillingVetoer;
import com.calnolio.summa.database.model.businessevent.BookingDataDetail;
import com.calnolio.summa.database.model.businessevent.ExtendedBookingDataDetail;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.shared.container.automaticbooking.CounterBookingContainerType;
import com.calnolio.summa.shared.container.automaticbooking.CounterBookingContainerValueType;
import com.calnolio.summa.shared.container.automaticbooking.SimpleCounterBookingRulesDataContainer;

import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.imdb.veto.KillingVetoableSet;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

/**
 * Concrete counter booking data whose own state is the two persistent fields below, numbered 2 and
 * 3 in the overall persistent field list after the superclass fields 0 and 1.
 */
public final class SimpleCounterBookingData
        extends com.calnolio.summa.database.model.automaticbooking.CounterBookingData
        implements com.calnolio.identifiable.database.model.listener.PersistentPropertyChangeListener
                  ,com.calnolio.sarah.database.model.NotIdentifiableKillingVetoer
                  ,DefaultObjectGraphMember
                  {

    /*** persistent fields ***/
    private ExtendedBookingDataDetail counterBookingDetail;
    /**
     * When true, calculateBookings takes the partner from each booking unit; when false, it uses
     * the one fixed partner stored in the detail.
     */
    private boolean disableManualLegalEntityPartner;

    // field indices relative to the fields of the super class
    private static int counterBookingDetailIndex = 0;
    /**
     * These indices count from zero among the own fields only; readField and writeField add 2 to
     * reach the overall index.
     */
    private static int disableManualLegalEntityPartnerIndex = 1;
    private static int ownFieldCount = 2;

    /*** constructors and initializers ***/
    public SimpleCounterBookingData(final SimpleCounterBookingRulesDataContainer container) {
        // Write both fields with defaults first, so the detail read back in the next step exists
        // and can be filled in place from the container.
        super(container);
        final Transaction transaction = Transaction.current();
        writeField(new ExtendedBookingDataDetail(), counterBookingDetailIndex, transaction);
        writeField(Boolean.FALSE, disableManualLegalEntityPartnerIndex, transaction);
        ((ExtendedBookingDataDetail) readField(counterBookingDetailIndex, transaction))
                .updateByContainer(container.getCounterBookingDetailContainer());
        // The container's flag then replaces the default false.
        writeField(Boolean.valueOf(container.isDisableManualLegalEntityPartner()),
                disableManualLegalEntityPartnerIndex, transaction);
        // The change is announced only after both fields hold their final values.
        fireListenerModified();
    }
    public SimpleCounterBookingData(final LNElement element, final FinancialArea financialArea) {
        super(element);
        final Transaction transaction = Transaction.current();
        // Defaults are written before parsing; readXMLAttributes then overwrites both fields,
        // including when the XML holds neither flag attribute.
        writeField(new ExtendedBookingDataDetail(), counterBookingDetailIndex, transaction);
        writeField(Boolean.FALSE, disableManualLegalEntityPartnerIndex, transaction);
        readXMLAttributes(element);
    }

    /**
     * Persistence constructor: it only delegates, and unlike the two constructors above it writes
     * no default field values.
     */
    public SimpleCounterBookingData(final LogConstructorElement element) {
        super(element);
    }

    public SimpleCounterBookingData(final InstanceConstructorElement element) {
        super(element);
    }

    /*** event listener ***/
    @Override
    public void propertyChange(final PersistentNotificationKey key, final PropertyChangeEvent propertyChangeEvent) {
        final Transaction transaction = Transaction.current();
        // Only a change of the transaction category matters; any other property name is ignored.
        if (propertyChangeEvent.getPropertyName().equals("property_transactionCategory")) {
            ((ExtendedBookingDataDetail) readField(counterBookingDetailIndex, transaction)).setTransactionType(null);
            final CounterBooking counterBooking = getCounterBooking();
            JournalCounterBookingHandlerUtil
                    .getJournalCounterBookingHandler(counterBooking.getTimeLevel(), counterBooking.getFinancialArea())
                    .updateCounterBooking(counterBooking, false);
        }
    }

    @Override
    public void register(final ListenerRegistrationHelper helper) {
        // Subscribes to the detail's current bookable account, which is where the category events
        // handled in propertyChange come from.
        final Transaction transaction = Transaction.current();
        helper.register(((ExtendedBookingDataDetail) readField(counterBookingDetailIndex, transaction))
                .getBookableAccount());
    }

    @Override
    public void subjectKilled(PersistentListenerSubject subject) {
        // nothing to do here
    }

    /**
     * abstract functionalities
     */
    @Override
    public CounterBookingContainerType getCounterBookingContainerType() {
        return CounterBookingContainerType.TYPE_SIMPLE_COUNTER_BOOKING;
    }
    @Override
    public void validateProperties(final @NotNull List<Data> invalidProperties) {
        final Transaction transaction = Transaction.current();
        // The only property checked is the contra account; a missing one adds one label to the
        // list, and a set one adds nothing.
        if (((ExtendedBookingDataDetail) readField(counterBookingDetailIndex, transaction))
                .getBookableAccount() == null) {
            invalidProperties.add(UIText.DE("Gegenkonto"));
        }
    }

    /**
     * copy methods
     */
    @Override
    public CounterBookingData createCopy(final FinancialArea financialArea, final TimeLevel timeLevel,
                                         final CounterBookingContainerValueType valueType) {
        // The copy is rebuilt from a container for the given value type, so the new object gets
        // its own fresh detail filled by updateByContainer instead of sharing this one.
        return new SimpleCounterBookingData(createDataContainer(valueType));
    }
    @Override
    public SimpleCounterBookingRulesDataContainer createDataContainer(final CounterBookingContainerValueType valueType) {
        final Transaction transaction = Transaction.current();
        return new SimpleCounterBookingRulesDataContainer(
                ((ExtendedBookingDataDetail) readField(counterBookingDetailIndex, transaction)).createContainer(),
                (Boolean) readField(disableManualLegalEntityPartnerIndex, transaction), valueType);
    }

    /**
     * killing vetoer - implementation
     */
    @Override
    public void fillKillingVetos(final KillingVetoableSet killingVetoableSet) {
        // Veto subjects come only from the detail; the flag contributes none.
        final Transaction transaction = Transaction.current();
        ((ExtendedBookingDataDetail) readField(counterBookingDetailIndex, transaction))
                .fillKillingVetoerSubjects(killingVetoableSet);
    }

    /**
     * equals for counter booking data
     */
    @Override
    public boolean isEqualTo(final CounterBookingData another) {
        final Transaction transaction = Transaction.current();
        // Identity and exact class are checked before the cast below, so a different subclass or
        // null yields false.
        if (this == another) return true;
        if (another == null || getClass() != another.getClass()) return false;

        final SimpleCounterBookingData that = (SimpleCounterBookingData) another;

        // The flag is compared first because it is cheap; a mismatch ends the comparison before
        // the details are read.
        if (((Boolean) readField(disableManualLegalEntityPartnerIndex, transaction)).booleanValue()
                != ((Boolean) that.readField(disableManualLegalEntityPartnerIndex, transaction)).booleanValue()) {
            return false;
        }
        final ExtendedBookingDataDetail detail =
                (ExtendedBookingDataDetail) readField(counterBookingDetailIndex, transaction);
        final ExtendedBookingDataDetail thatDetail =
                (ExtendedBookingDataDetail) that.readField(counterBookingDetailIndex, transaction);
        // A null detail counts as equal only to another null detail.
        return detail != null ? detail.equals(thatDetail) :
                    thatDetail == null;
    }

    @Override
    protected boolean adjustToMonthRange(final TimeLevel timeLevel, final MonthRange monthRange, final boolean isDebugMode) {
        // Returns false for every input and changes no field.
        return false;
    }

    @Override
    protected void calculateBookings(final BookingHandler bookingHandler) {
        final Transaction transaction = Transaction.current();
        // Each unit adds one counter value on the detail's account and transaction type with the
        // unit's profit center, day and currency; a unit value of 100 is posted as -100.
        for (final BookingHandler.BookingUnit bookingUnit : bookingHandler) {
            final LegalEntityPartnerItem partnerItem;
            // Flag true uses the unit's own partner, so partners vary per unit; false applies the
            // detail's single partner to every unit.
            if ((Boolean) readField(disableManualLegalEntityPartnerIndex, transaction)) {
                partnerItem = bookingUnit.getLegalEntityPartnerItem();
            } else {
                partnerItem = ((ExtendedBookingDataDetail) readField(counterBookingDetailIndex, transaction))
                        .getLegalEntityPartner();
            }

            bookingHandler.addCounterBookingValue(
                    ((ExtendedBookingDataDetail) readField(counterBookingDetailIndex, transaction)).getBookableAccount(),
                    bookingUnit.getProfitCenter(),
                    ((ExtendedBookingDataDetail) readField(counterBookingDetailIndex, transaction)).getTransactionType(),
                    partnerItem,
                    bookingUnit.getDay(), -bookingUnit.getValue(), bookingUnit.getTransactionCurrency());
        }
    }

    @Override
    protected LNElement getXMLElement(final String elementName) {
        final Transaction transaction = Transaction.current();
        // The superclass element carries the base attributes; the child name and attribute name
        // added here are the ones readXMLAttributes and loadDetail read back.
        final LNElement element = super.getXMLElement(elementName);

        element.addChild(((ExtendedBookingDataDetail) readField(counterBookingDetailIndex, transaction))
                .getXMLElement("counterBookingDetail"));
        element.setAttribute("disableManualLegalEntityPartner",
                XMLUtil.toString(((Boolean) readField(disableManualLegalEntityPartnerIndex, transaction)).booleanValue()));

        return element;
    }

    private void readXMLAttributes(final LNElement element) {
        final Transaction transaction = Transaction.current();
        // The detail comes either from the newer child element or from the older attributes on
        // this element.
        writeField(loadDetail(element, "counterBookingDetail", "contraAccountOID", "transactionTypeOID"),
                counterBookingDetailIndex, transaction);

        // The disable attribute wins if present; otherwise the older enable attribute is inverted,
        // so enable="true" gives false and enable="false" gives true; with neither, the flag is
        // false.
        if (XMLUtil.containsAttribute(element, "disableManualLegalEntityPartner")) {
            writeField(Boolean.valueOf(
                    XMLUtil.getBoolean(element, "disableManualLegalEntityPartner", false)),
                    disableManualLegalEntityPartnerIndex, transaction);
        } else if (XMLUtil.containsAttribute(element, "enableManualLegalEntityPartner")) {
            writeField(Boolean.valueOf(
                    !XMLUtil.getBoolean(element, "enableManualLegalEntityPartner", false)),
                    disableManualLegalEntityPartnerIndex, transaction);
        } else {
            writeField(Boolean.FALSE, disableManualLegalEntityPartnerIndex, transaction);
        }

        fireListenerModified();
    }

    private ExtendedBookingDataDetail loadDetail(final LNElement element, final String node,
                                                 final String contraAccountOIDTag, final String transactionTypeOIDTag) {
        // A counterBookingDetail child means the newer format, parsed with the
        // positive-for-master-account rule.
        final LNElement detailElement = element.getChild(node);
        if (detailElement != null) {
            return new ExtendedBookingDataDetail(detailElement, BookingDataDetail.USE_POSITIVE_FOR_MASTER_ACCOUNT);
        }

        // Without that child, the detail is built from the two OID attribute names on the parent
        // element itself.
        return ExtendedBookingDataDetail.createLegacy(element, contraAccountOIDTag, transactionTypeOIDTag);
    }

    /*** persistence support ***/
    @Override
    public Object _ln_getFieldValue(final int index) {
        // Overall indices 0 and 1 belong to the superclass; 2 maps to the detail, 3 to the flag,
        // and anything above throws.
        if (index < 2) {
            return super._ln_getFieldValue(index);
        }
        switch (index - 2) {
            case 0:
                return counterBookingDetail;
            case 1:
                // The primitive flag is boxed to a Boolean on return.
                return disableManualLegalEntityPartner;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    @Override
    public void _ln_setFieldValue(final int index, final Object value) {
        if (index < 2) {
            super._ln_setFieldValue(index, value);
            return;
        }
        switch (index - 2) {
            case 0:
                counterBookingDetail = (ExtendedBookingDataDetail) value;
                return;
            case 1:
                // The value must be a non-null Boolean, since it is unboxed into the primitive
                // field.
                disableManualLegalEntityPartner = (Boolean) value;
                return;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    @Override
    public int _ln_getFieldCount() {
        // Two superclass fields plus the two own fields.
        return 4;
    }

    @Override
    public String _ln_getFieldName(final int index) {
        if (index < 2) {
            return super._ln_getFieldName(index);
        }
        switch (index - 2) {
            case 0:
                return "counterBookingDetail";
            case 1:
                return "disableManualLegalEntityPartner";
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    @Override
    public boolean _ln_isSwappedField(final int index) {
        if (index < 2) {
            return super._ln_isSwappedField(index);
        }
        switch (index - 2) {
            case 0:
                // Neither own field is marked as swapped, so both are read through the change
                // manager rather than swap storage.
                return false;
            case 1:
                return false;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    // reads an own field through the transaction's change manager
    private Object readField(final int index, final Transaction transaction) {
        // Shifts the own index by the two superclass fields, so index 0 reads overall field 2.
        return _ln_getChangeManager(transaction).getFieldValue(this, index + 2, transaction);
    }

    // writes an own field through the transaction's change manager
    private void writeField(final Object value, final int index, final Transaction transaction) {
        _ln_getChangeManager(transaction).setFieldValue(this, index + 2, value, transaction);
    }

    private Object readSwapField(final int index, final Transaction transaction) {
        return transaction.readSwapData(this, index + super._ln_getFieldCount());
    }

    private void writeSwapField(final Object value, final int index, final Transaction transaction) {
        transaction.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
    }
}
