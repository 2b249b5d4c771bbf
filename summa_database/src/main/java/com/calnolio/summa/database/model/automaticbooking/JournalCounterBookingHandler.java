package com.calnolio.summa.database.model.automaticbooking;

import com.calnolio.identifiable.database.model.DefaultIdentifiable;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.lisa.license.LicenseModule;
import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.sarah.database.modelaccess.NotificationHandler;
import com.calnolio.sarah.server.license.LicenseController;
import com.calnolio.summa.database.model.businessevent.Journal;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.notification.CounterBookingInsertEvent;
import com.calnolio.summa.database.notification.CounterBookingRemoveEvent;
import com.calnolio.summa.shared.container.automaticbooking.CounterBookingContainerValueType;
import com.calnolio.summa.shared.container.automaticbooking.CounterBookingLockContainer;
import com.calnolio.summa.shared.notification.CounterBookingKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.other.UITextBlockGlobalBuilder;
import ln.base_data.i18n.UIText;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.maps.PersistentHashMap;
import ln.imdb.persistent.maps.PersistentMap;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The counter booking rules (automatic counter bookings) of one {@link Journal}: at most one
 * {@link CounterBooking} per {@link CounterBookingOwner} (an account or a position folder). An
 * owner without its own rule uses the rule of its nearest parent owner that has one (see
 * {@link JournalCounterBookingHandlerUtil#getAssociatedOwner}).
 */
public class JournalCounterBookingHandler extends DefaultIdentifiable implements DefaultObjectGraphMember,
        com.calnolio.changeevent.database.model.ChangeEventContext {

    private static final String COUNTER_BOOKING_TAG = "CounterBooking";

    private static final int JOURNAL_INDEX = 0;
    private static final int COUNTER_BOOKINGS_INDEX = 1;
    private static final int OWN_FIELD_COUNT = 2;

    private Journal journal;
    private PersistentMap<CounterBookingOwner, CounterBooking> counterBookings;

    public JournalCounterBookingHandler(@NotNull Journal journal) {
        super();
        Transaction t = Transaction.current();
        writeField(journal, JOURNAL_INDEX, t);
        writeField(new PersistentHashMap<CounterBookingOwner, CounterBooking>(), COUNTER_BOOKINGS_INDEX, t);
    }

    /**
     * Restores the handler written by {@link #getXMLElement(String)}. Rules written by older
     * versions (without class name) go through the {@link LegacyJournalCounterBookingImportHandler}.
     */
    public JournalCounterBookingHandler(@NotNull LNElement element) {
        super(element);
        Transaction t = Transaction.current();
        Identifiable journalIdentifiable = XMLRestoreContext.getIdentifiableThrowRuntimeException(element, "journalOID");
        writeField(journalIdentifiable, JOURNAL_INDEX, t);
        writeField(new PersistentHashMap<CounterBookingOwner, CounterBooking>(), COUNTER_BOOKINGS_INDEX, t);
        Journal restoredJournal = getJournal();
        for (Iterator<LNElement> it = element.getChildren(COUNTER_BOOKING_TAG).iterator(); it.hasNext();) {
            LNElement child = it.next();
            String className = XMLUtil.getString(child, "counterBookingClassName");
            CounterBooking counterBooking;
            if (className == null || className.isEmpty()) {
                counterBooking = LegacyJournalCounterBookingImportHandler.importBooking(child, this);
            } else if (className.equals(FolderCounterBookingConfigurationHandler.class.getName())) {
                counterBooking = new FolderCounterBookingConfigurationHandler(child, restoredJournal.getFinancialArea(),
                        restoredJournal.getTimeLevel());
            } else {
                counterBooking = new ValueHolderCounterBookingConfigurationHandler(child,
                        restoredJournal.getFinancialArea(), restoredJournal.getTimeLevel(), false, true);
            }
            addCounterBooking(counterBooking, false);
        }
    }

    public Journal getJournal() {
        return (Journal) readField(JOURNAL_INDEX, Transaction.current());
    }

    public FinancialArea getFinancialArea() {
        return getJournal().getFinancialArea();
    }

    public TimeLevel getTimeLevel() {
        return getJournal().getTimeLevel();
    }

    @SuppressWarnings("unchecked")
    private PersistentMap<CounterBookingOwner, CounterBooking> getCounterBookingMap() {
        return (PersistentMap<CounterBookingOwner, CounterBooking>) readField(COUNTER_BOOKINGS_INDEX, Transaction.current());
    }

    // ---------------------------------------------------------------------------------------------

    public boolean containsCounterBooking(@Nullable CounterBookingOwner owner) {
        return owner != null && getCounterBookingMap().containsKey(owner);
    }

    /** The rule of the owner itself, or null. */
    @Nullable
    public CounterBooking getCounterBooking(@Nullable CounterBookingOwner owner) {
        return owner == null ? null : getCounterBookingMap().get(owner);
    }

    /** The data per value type of the owner's own rule (empty if the owner has no rule). */
    @NotNull
    public Map<CounterBookingContainerValueType, CounterBookingData> getCounterBookingData(@Nullable CounterBookingOwner owner) {
        CounterBooking counterBooking = getCounterBooking(owner);
        Map<CounterBookingContainerValueType, CounterBookingData> result = new EnumMap<>(CounterBookingContainerValueType.class);
        if (counterBooking != null) {
            for (Map.Entry<CounterBookingContainerValueType, CounterBookingData> entry : counterBooking.getData().entrySet()) {
                if (entry.getValue() != null) {
                    result.put(entry.getKey(), entry.getValue());
                }
            }
        }
        return result;
    }

    /** The data of the owner's own rule for the value type, or null. */
    @Nullable
    public CounterBookingData getCounterBookingData(@Nullable CounterBookingOwner owner,
            @Nullable CounterBookingContainerValueType containerValueType) {
        CounterBooking counterBooking = getCounterBooking(owner);
        return counterBooking == null || containerValueType == null ? null : counterBooking.getData(containerValueType);
    }

    public Iterator<CounterBooking> getAllCounterBookings() {
        return Collections.unmodifiableCollection(new ArrayList<>(getCounterBookingMap().values())).iterator();
    }

    /**
     * Registers the rule under its owner and tells the clients' rule models of it. A rule registered
     * before for the owner is replaced (and killed if killReplaced is set and it is another rule).
     */
    public void addCounterBooking(@NotNull CounterBooking counterBooking, boolean killReplaced) {
        CounterBooking old = getCounterBookingMap().put(counterBooking.getOwner(), counterBooking);
        if (killReplaced && old != null && old != counterBooking) {
            old.kill();
        }
        NotificationHandler.current().schedule(new CounterBookingInsertEvent(new CounterBookingKey(getFinancialArea().getObjectID(),
                getTimeLevel().getObjectID(), counterBooking.getOwner().getObjectID()), counterBooking));
    }

    /**
     * Registers the changed rule under its owner (like addCounterBooking) and rebooks the
     * auto-complete events that use it.
     */
    public void updateCounterBooking(@NotNull CounterBooking counterBooking, boolean killReplaced) {
        addCounterBooking(counterBooking, killReplaced);
        counterBooking.rebookAutoCompleteBEs();
    }

    /** Removes the owner's rule from this journal (without killing it), tells the clients' rule models and returns it. */
    @Nullable
    public CounterBooking removeCounterBooking(@Nullable CounterBookingOwner owner) {
        CounterBooking removed = owner == null ? null : getCounterBookingMap().remove(owner);
        if (removed != null) {
            NotificationHandler.current().schedule(new CounterBookingRemoveEvent(new CounterBookingKey(getFinancialArea().getObjectID(),
                    getTimeLevel().getObjectID(), owner.getObjectID()), owner));
        }
        return removed;
    }

    /**
     * Sets the rules of the owner as {@link #applyCounterBooking} does, where the licence allows
     * the rule ({@link CounterBooking#isLicensed}). A refused rule (by the licence, or as in use) gets its
     * former data back, as the rules keep their data outside what the write access rolls back.
     * No data deletes the owner's rule (e.g. the rule cut from it).
     *
     * @throws IllegalUserActionException if the licence doesn't allow the rule
     */
    public void setCounterBooking(@NotNull CounterBookingOwner owner,
            @NotNull Map<CounterBookingContainerValueType, CounterBookingData> data) {
        if (data.values().stream().allMatch(java.util.Objects::isNull)) {
            deleteCounterBooking(owner);
            return;
        }
        CounterBooking existing = getCounterBooking(owner);
        Map<CounterBookingContainerValueType, CounterBookingData> former = existing == null ? null : existing.getData();
        try {
            if (!applyCounterBooking(owner, data).isLicensed(LicenseController.getInstance().getLicense())) {
                throw new IllegalUserActionException(UIText.textDE("Ihnen fehlt die Lizenz '%1', um Buchungsregeln verwenden zu können!")
                        .param("%1", LicenseModule.FI_BUDGETING.getTechnicalName()).build());
            }
        } catch (RuntimeException e) {
            if (existing != null) {
                existing.setData(former, existing);
            }
            throw e;
        }
    }

    /**
     * Sets the rules of the owner: the existing rule gets the new data (and rebooks the auto-complete
     * events using it); without a rule a new one is created, a folder rule for owners without
     * account type (one data per value type), a value holder rule otherwise. Returns the rule.
     *
     * @throws IllegalUserActionException if data lacks a property it needs (e.g. the Bankkonto of a payment rule)
     */
    @NotNull
    public CounterBooking applyCounterBooking(@NotNull CounterBookingOwner owner,
            @NotNull Map<CounterBookingContainerValueType, CounterBookingData> data) {
        List<Data> invalidProperties = new ArrayList<>();
        for (CounterBookingData counterBookingData : data.values()) {
            if (counterBookingData != null) {
                counterBookingData.validateProperties(invalidProperties);
            }
        }
        if (!invalidProperties.isEmpty()) {
            UITextBlockGlobalBuilder text = UITextBlockGlobalBuilder.create();
            text.append("Bitte tragen Sie folgende Informationen nach:").appendLine().appendLine();
            for (Data invalidProperty : invalidProperties) {
                text.append(" - ").append(invalidProperty).appendLine();
            }
            throw new IllegalUserActionException((Data) text.toUITextBlock());
        }
        CounterBooking existing = getCounterBooking(owner);
        if (existing != null) {
            existing.setData(data, existing);
            addCounterBooking(existing, false);
            return existing;
        }
        CounterBooking counterBooking;
        if (owner.getAccountType() == null) {
            ValueHolderCounterBookingConfigurationHandler valueHolder = new ValueHolderCounterBookingConfigurationHandler(
                    data.get(CounterBookingContainerValueType.SALDO_PERIODIC_UPDATE), owner, getFinancialArea(),
                    getTimeLevel(), false);
            counterBooking = new FolderCounterBookingConfigurationHandler(valueHolder,
                    data.get(CounterBookingContainerValueType.DELTA));
        } else {
            counterBooking = new ValueHolderCounterBookingConfigurationHandler(
                    data.get(JournalCounterBookingHandlerUtil.getContainerValueType(owner)), owner, getFinancialArea(),
                    getTimeLevel(), true);
        }
        addCounterBooking(counterBooking, true);
        return counterBooking;
    }

    /**
     * Copies the rules of the given owners (parents before children) from this journal to the
     * journals of every given financial area and time level. With fillEmptyOnly, owners already
     * having rules in a target journal keep them.
     *
     * @param statusName name of the status shown to the user, may be null
     */
    public void createCopy(@Nullable String statusName, @NotNull List<? extends CounterBookingOwner> owners,
            @NotNull Set<? extends FinancialArea> financialAreas, @NotNull Set<? extends TimeLevel> timeLevels,
            boolean fillEmptyOnly) {
        for (TimeLevel timeLevel : timeLevels) {
            for (FinancialArea financialArea : financialAreas) {
                JournalCounterBookingHandler target =
                        JournalCounterBookingHandlerUtil.getJournalCounterBookingHandler(timeLevel, financialArea);
                if (target == this) {
                    continue;
                }
                for (CounterBookingOwner owner : owners) {
                    Map<CounterBookingContainerValueType, CounterBookingData> sourceData = getCounterBookingData(owner);
                    if (sourceData.isEmpty() || fillEmptyOnly && target.containsCounterBooking(owner)) {
                        continue;
                    }
                    Map<CounterBookingContainerValueType, CounterBookingData> copies =
                            new EnumMap<>(CounterBookingContainerValueType.class);
                    for (Map.Entry<CounterBookingContainerValueType, CounterBookingData> entry : sourceData.entrySet()) {
                        copies.put(entry.getKey(), entry.getValue().createCopy(financialArea, timeLevel, entry.getKey()));
                    }
                    target.setCounterBooking(owner, copies);
                }
            }
        }
    }

    /** Removes and kills the rule of the owner. Returns whether there was one. */
    public boolean deleteCounterBooking(@Nullable CounterBookingOwner owner) {
        CounterBooking counterBooking = removeCounterBooking(owner);
        if (counterBooking == null) {
            return false;
        }
        counterBooking.kill();
        return true;
    }

    /** The rules of this journal are edited under the lock of this handler. */
    public CounterBookingLockContainer createCounterBookingLockContainer() {
        return new CounterBookingLockContainer(getObjectID(), getObjectID());
    }

    @Override
    protected void doKill(Set<OptionalStructureChangeHint> hints) {
        for (CounterBooking counterBooking : new ArrayList<>(getCounterBookingMap().values())) {
            counterBooking.kill();
        }
        getCounterBookingMap().clear();
        super.doKill(hints);
    }

    public LNElement getXMLElement(String tagName) {
        LNElement element = new LNElement(tagName);
        element.setAttribute("objectID", XMLUtil.toString(getObjectID()));
        element.setAttribute("journalOID", XMLUtil.toString(getJournal().getObjectID()));
        for (CounterBooking counterBooking : getCounterBookingMap().values()) {
            element.addChild(counterBooking.getXMLElement(COUNTER_BOOKING_TAG));
        }
        return element;
    }

    // ---------------------------------------------------------------------------------------------
    // static helpers

    /**
     * Called before an owner gets a new parent. The rules are kept per owner, so an owner with its
     * own rules keeps them; an owner without rules inherits from its new parent from now on. The
     * rules of the moved owner must still be allowed for its value type, which is checked in every
     * journal.
     */
    public static void notifyOfParentChange(@NotNull CounterBookingOwner owner, @Nullable CounterBookingOwner newParent,
            @Nullable CounterBookingOwner oldParent) {
        for (Iterator<Journal> it = com.calnolio.summa.database.model.businessevent.JournalIterator.getAllJournalsIterator(true); it.hasNext();) {
            CounterBooking counterBooking = it.next().getJournalCounterBookingHandler().getCounterBooking(owner);
            if (counterBooking != null) {
                for (CounterBookingData data : counterBooking.getData().values()) {
                    if (data != null) {
                        counterBooking.validateCounterBookingData(data);
                    }
                }
            }
        }
    }

    /** The message why rules used by auto-complete events cannot be switched off. */
    public static Data createInUseMessage(@NotNull Set<AutoCompleteBE> registeredAutoCompleteBEs,
            @NotNull FinancialArea financialArea, @NotNull TimeLevel timeLevel, @Nullable CounterBookingData data) {
        return createRegisteredBEsMessage(registeredAutoCompleteBEs, financialArea, timeLevel, data);
    }

    /** Lists the auto-complete events still booked with the rule. */
    public static Data createRegisteredBEsMessage(@NotNull Set<AutoCompleteBE> registeredAutoCompleteBEs,
            @NotNull FinancialArea financialArea, @NotNull TimeLevel timeLevel, @Nullable CounterBookingData data) {
        UITextBlockGlobalBuilder text = UITextBlockGlobalBuilder.create();
        text.append(UIText.textDE("Die automatische Gegenbuchung im Journal (Datenebene %1, Buchungskreis %2) kann nicht "
                + "deaktiviert werden, da sie noch von folgenden Buchungen verwendet wird:")
                .param("%1", timeLevel.getNameData())
                .param("%2", financialArea.getNameData())
                .build());
        List<AutoCompleteBE> sorted = new ArrayList<>(registeredAutoCompleteBEs);
        for (AutoCompleteBE be : sorted) {
            text.appendLine();
            text.append(UIText.textDE("- %1").param("%1", be.getNameData()).build());
        }
        return (Data) text.toUITextBlock();
    }

    // ---------------------------------------------------------------------------------------------
    // persistence

    private Object readField(int index, Transaction t) {
        return _ln_getChangeManager(t).getFieldValue(this, index + super._ln_getFieldCount(), t);
    }

    private void writeField(Object value, int index, Transaction t) {
        _ln_getChangeManager(t).setFieldValue(this, index + super._ln_getFieldCount(), value, t);
    }

    @Override
    public Object _ln_getFieldValue(int i) {
        int own = i - super._ln_getFieldCount();
        if (own < 0) {
            return super._ln_getFieldValue(i);
        }
        switch (own) {
        case JOURNAL_INDEX: return journal;
        case COUNTER_BOOKINGS_INDEX: return counterBookings;
        default: throw new IllegalStateException("wrong index: " + i);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void _ln_setFieldValue(int i, Object value) {
        int own = i - super._ln_getFieldCount();
        if (own < 0) {
            super._ln_setFieldValue(i, value);
            return;
        }
        switch (own) {
        case JOURNAL_INDEX: journal = (Journal) value; return;
        case COUNTER_BOOKINGS_INDEX: counterBookings = (PersistentMap<CounterBookingOwner, CounterBooking>) value; return;
        default: throw new IllegalStateException("wrong index: " + i);
        }
    }

    @Override
    public int _ln_getFieldCount() {
        return super._ln_getFieldCount() + OWN_FIELD_COUNT;
    }

    @Override
    public String _ln_getFieldName(int i) {
        int own = i - super._ln_getFieldCount();
        if (own < 0) {
            return super._ln_getFieldName(i);
        }
        switch (own) {
        case JOURNAL_INDEX: return "journal";
        case COUNTER_BOOKINGS_INDEX: return "counterBookings";
        default: throw new IllegalStateException("wrong index: " + i);
        }
    }

    @Override
    public boolean _ln_isSwappedField(int i) {
        int own = i - super._ln_getFieldCount();
        if (own < 0) {
            return super._ln_isSwappedField(i);
        }
        if (own < OWN_FIELD_COUNT) {
            return false;
        }
        throw new IllegalStateException("wrong index: " + i);
    }

    public JournalCounterBookingHandler(LogConstructorElement element) {
        super(element);
    }

    public JournalCounterBookingHandler(InstanceConstructorElement element) {
        super(element);
    }
}
