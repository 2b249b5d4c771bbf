/*
 * Keeps one counter-booking configuration (a single CounterBookingData) for one owner in one
 * financial area and time level, together with the auto-complete business entries currently booked
 * through it. Data arrives through the constructors, either directly or restored from XML, and
 * setData and setDataWithoutRebook both go through applyData. applyData validates the data against
 * the owner's container value type, optionally kills the replaced data, links the new data back to
 * this handler and rebooks registered entries when the data really changed. While any entry is
 * registered, switching to NoBooking or changing the owner's period type is refused.
 * propertyChange re-checks the data when the owner's account type is edited, and subjectKilled
 * drops dead entries.
 */
package com.calnolio.summa.database.model.automaticbooking;

import com.calnolio.identifiable.database.model.listener.ListenerRegistrationHelper;
import com.calnolio.identifiable.database.model.listener.PersistentListenerSubject;
import com.calnolio.identifiable.database.model.listener.PersistentNotificationKey;
import com.calnolio.identifiable.database.model.listener.PropertyChangeEvent;
import com.calnolio.identifiable.server.model.XMLClassNameConverter;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.license.License;
import com.calnolio.lisa.util.CollectionUtil;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.account.AccountUtil;
import com.calnolio.summa.database.model.businessevent.BookingEntry;
import com.calnolio.summa.database.model.businessevent.EntryUpdateValidatorProperties;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.shared.container.automaticbooking.CounterBookingContainerValueType;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.other.UITextBlockGlobalBuilder;
import ln.base_data.text.Text;
import ln.base_data.text.TextData;
import ln.base_reflection.ReflectionUtil;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.collections.PersistentHashSet;
import ln.imdb.persistent.collections.PersistentSet;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

/**
 * Counter booking configuration managing a single {@link CounterBookingData} object for a single {@link CounterBookingOwner}.
 */
public class ValueHolderCounterBookingConfigurationHandler
        extends DefaultPersistentObject
        implements CounterBooking, DefaultObjectGraphMember {

    /**
     * Set by the first constructor or resolved from the ownerOID attribute; its container value
     * type decides which data is allowed, and a null account type marks it as a folder.
     */
    private CounterBookingOwner owner;
    private FinancialArea financialArea;
    /**
     * Only the byte ID is kept; getTimeLevel resolves it through the SummaRoot time level model on
     * every call.
     */
    private byte timeLevelID;
    private CounterBookingData data;
    /**
     * Entries booked through this configuration; while non-empty they block NoBooking data and
     * period type changes.
     */
    private PersistentSet<AutoCompleteBE> registeredAutoCompleteBEs;

    /**
     * Constructor.
     *
     * @param data the initial data
     * @param owner The owner
     * @param financialArea the financial area
     * @param timeLevel the time level
     * @param rebook whether to set the data like setData, including rebooking
     */
    ValueHolderCounterBookingConfigurationHandler(CounterBookingData data, CounterBookingOwner owner,
            FinancialArea financialArea, TimeLevel timeLevel, boolean rebook) {
        super();
        // Must exist before setData runs, because rebookAutoCompleteBEs iterates this set.
        registeredAutoCompleteBEs = new PersistentHashSet<>();
        this.owner = owner;
        this.financialArea = financialArea;
        // timeLevel must be non-null here, unlike in the XML constructor.
        this.timeLevelID = timeLevel.getByteID();
        if (rebook) {
            // With rebook the full setData path runs; otherwise validation is forced on but no
            // rebooking or killing happens.
            setData(data, this);
        } else {
            setDataWithoutRebook(data, this, true);
        }
        // Folder owners (null account type) get no modification notification on construction.
        if (!isOwnerFolder()) {
            fireListenerModified();
        }
    }

    ValueHolderCounterBookingConfigurationHandler(
            LNElement element,
            FinancialArea financialArea, TimeLevel timeLevel, boolean rebook, boolean validate
    ) {
        super();
        registeredAutoCompleteBEs = new PersistentHashSet<>();
        this.financialArea = financialArea;
        // A null time level is stored as ID 0, which getTimeLevel then looks up like any other ID.
        this.timeLevelID = timeLevel == null ? (byte) 0 : timeLevel.getByteID();
        try {
            // restoreFromXml sets the owner before applying data, which validation needs to find
            // the container value type.
            restoreFromXml(element, rebook, validate);
        } catch (IdentifiableNotFoundException e) {
            // The checked lookup failure is rethrown as the runtime exception the exception itself
            // supplies.
            throw e.getRuntimeException();
        }
        if (!isOwnerFolder()) {
            fireListenerModified();
        }
    }

    @Override
    public void setData(Map<CounterBookingContainerValueType, CounterBookingData> data, CounterBooking counterBooking) {
        // Only the entry for the owner's container value type is used; a missing entry yields
        // null, which clears and kills the current data.
        setData(data.get(JournalCounterBookingHandlerUtil.getContainerValueType(this.owner)), counterBooking);
    }

    @Override
    public void setData(CounterBookingData data, CounterBooking counterBooking) {
        // Full path: validate, kill the old data, then rebook registered entries.
        applyData(data, counterBooking, true, true, true);
    }

    @Override
    public void setDataWithoutRebook(CounterBookingData data, CounterBooking counterBooking, boolean validate) {
        // The old data is neither killed nor are entries rebooked; validation is up to the caller.
        applyData(data, counterBooking, validate, false, false);
    }

    private void applyData(
            CounterBookingData data,
            CounterBooking counterBooking,
            boolean validate,
            boolean rebook,
            boolean kill
    ) {
        // Validation runs before the identity check, so passing the current instance again can
        // still throw.
        if (validate) {
            validateCounterBookingData(data);
        }
        // Without this, re-setting the same instance would kill the data that is then kept.
        if (this.data == data) {
            return;
        }
        // Only setData kills; setDataWithoutRebook leaves the replaced object alive.
        if (kill && this.data != null) {
            this.data.kill();
        }
        CounterBookingData oldData = this.data;
        this.data = data; // set data first, so rebookAutoCompleteBEs affects the correct data
        // Clearing returns before any rebooking, so registered entries are not updated when data
        // becomes null.
        if (this.data == null) {
            return;
        }
        // Back-reference so the data knows which configuration it belongs to.
        this.data.setCounterBooking(counterBooking);
        if (rebook) {
            // Equal replacement data skips the rebook, e.g. a restored copy identical to the old
            // configuration.
            if (this.data.isEqualTo(oldData)) {
                return;
            }
            rebookAutoCompleteBEs();
        }
    }

    @Override
    public void validateCounterBookingData(CounterBookingData counterBookingData) {
        CounterBookingContainerValueType containerValueType = JournalCounterBookingHandlerUtil.getContainerValueType(
                this.owner);
        if (CounterBookingUtil.isDataAllowed(containerValueType, counterBookingData)) {
            return;
        }
        if (!ModelRoot.isModelInitialized()) {
            // skip the check while the model is not initialized
            return;
        }
        // Message parameters: %1 the data's container type, %2 the owner's name, %3 the title of
        // the owner's value type.
        throw new IllegalUserActionException(
                UIText.textDE("Die festgelegte Konfiguration '%1' ist für '%2' vom Typ '%3' nicht zulässig!").param(
                        "%1",
                        counterBookingData.getCounterBookingContainerType().getTextData()).param("%2",
                        getOwner().getName()).param("%3", containerValueType.getTitle()).build());
    }

    @Override
    public boolean isValid() {
        // Null data counts as valid, since isDataAllowed returns true for null.
        return CounterBookingUtil.isDataAllowed(JournalCounterBookingHandlerUtil.getContainerValueType(this.owner),
                this.data);
    }

    @Override
    public Map<CounterBookingContainerValueType, CounterBookingData> getData() {
        // Always holds two keys: the owner's type mapped to the data, and the other of the two
        // period types mapped to null; for an owner of type DELTA the result is {DELTA: data,
        // SALDO_PERIODIC_UPDATE: null}.
        Map<CounterBookingContainerValueType, CounterBookingData> ret = new EnumMap<>(CounterBookingContainerValueType.class);
        CounterBookingContainerValueType containerValueType = JournalCounterBookingHandlerUtil.getContainerValueType(
                this.owner);
        ret.put(containerValueType, this.data);
        // If the owner's type is SALDO_PERIODIC_UPDATE the null key is DELTA, otherwise it is
        // SALDO_PERIODIC_UPDATE.
        ret.put(
                containerValueType == CounterBookingContainerValueType.SALDO_PERIODIC_UPDATE
                        ? CounterBookingContainerValueType.DELTA
                        : CounterBookingContainerValueType.SALDO_PERIODIC_UPDATE,
                null
        );
        return ret;
    }

    @Override
    public CounterBookingData getData(CounterBookingContainerValueType containerValueType) {
        // Any type other than the owner's yields null.
        if (containerValueType == JournalCounterBookingHandlerUtil.getContainerValueType(this.owner)) {
            return this.data;
        }
        return null;
    }

    @NotNull
    @Override
    public Data getName() {
        // Produces e.g. "Buchungsregel: <owner> [<time level>|<financial area>]".
        return UIText.textGlobal("%1 %2 [%3|%4]")
                .param("%1", UIText.DE("Buchungsregel:"))
                .param("%2", this.owner.getNameData())
                .param("%3", this.getTimeLevel().getNameData())
                .param("%4", this.getFinancialArea().getNameData())
                .build();
    }

    @Override
    public TimeLevel getTimeLevel() {
        return (TimeLevel) SummaRoot.current().getTimeLevelModel().getIndexedIdentifiableManager()
                .getIdentifiable(this.timeLevelID);
    }

    @Override
    public FinancialArea getFinancialArea() { return this.financialArea; }

    @Override
    public void setDataRebookLater(
            Set<AutoCompleteBE> allEntries,
            Map<CounterBookingContainerValueType, CounterBookingData> passedUpData,
            CounterBooking counterBooking
    ) {
        CounterBookingData newData;
        // With two entries the one matching the owner's corresponding value type is taken; with
        // one entry its value is taken whatever its key; zero or more than two entries throw.
        if (passedUpData.size() == 2) {
            // take the data for the value type corresponding to the owner
            newData = passedUpData.get(AccountUtil.getCorrespondingCounterBookingContainerValueType(this.owner));
        } else if (passedUpData.size() == 1) {
            newData = passedUpData.values().iterator().next();
        } else {
            throw new IllegalStateException("snh");
        }
        // A different previous data object is first cleared through setData, which kills it; the
        // null path skips rebooking.
        if (this.data != null && this.data != newData) {
            setData((CounterBookingData) null, counterBooking);
        }
        // Assigned without validation or rebooking; the caller rebooks later using the entries
        // collected into allEntries.
        this.data = newData;
        if (this.data != null) {
            this.data.setCounterBooking(counterBooking);
        }

        if (!this.registeredAutoCompleteBEs.isEmpty() && (this.data instanceof CounterBookingData.NoBooking)) {
            throw new IllegalUserActionException(JournalCounterBookingHandler.createInUseMessage(this.registeredAutoCompleteBEs, getFinancialArea(), getTimeLevel(), newData));
        }
        // Collects this handler's entries so the caller can rebook them together.
        allEntries.addAll(this.registeredAutoCompleteBEs);
    }

    @Override
    public CounterBookingOwner getOwner() { return owner; }

    @NotNull
    @Override
    public TextData getBookingText(BookingEntry entry) {
        // The booking text is the owner's display name; the entry is not consulted.
        return Text.safeValueOf(DisplayDataFormatContextManager.toDisplayString(this.owner.getNameData()));
    }

    @Override
    public boolean isValid(BookingEntry entry) {
        // Identity check: only entries whose additional booking data is this very instance
        // qualify.
        return entry.getAdditionalBookingData() == this;
    }

    @Override
    public boolean isLicensed(License license) {
        // Without the counter booking rules licence only NoBooking data passes; null data also
        // fails, since null is not an instance of NoBooking and the method returns false.
        if (!license.areCounterBookingRulesEnabled() && !(this.data instanceof CounterBookingData.NoBooking)) {
            return false;
        }
        return true;
    }

    @Override
    public void rebookAutoCompleteBEs() {
        // Checked before any entry is touched, so a refused NoBooking leaves all entries
        // unchanged.
        if (!this.registeredAutoCompleteBEs.isEmpty() && (this.data instanceof CounterBookingData.NoBooking)) {
            throw new IllegalUserActionException(
                    JournalCounterBookingHandler.createInUseMessage(
                            this.registeredAutoCompleteBEs,
                            getFinancialArea(),
                            getTimeLevel(),
                            this.data
                    )
            );
        }
        for (AutoCompleteBE be : this.registeredAutoCompleteBEs) {
            // Each entry is updated against this handler with the all-validator properties.
            be.update(null, this, EntryUpdateValidatorProperties.getAllValidator());
        }
    }

    @Override
    public Set<AutoCompleteBE> getRegisteredAutoCompleteBEs() {
        // Callers get a read-only view of the internal set.
        return CollectionUtil.unmodifiableSet(this.registeredAutoCompleteBEs);
    }

    @Override
    public void registerAutoCompleteBE(CounterBookingData.BookingHandler registeredHandler) {
        CounterBookingContainerValueType containerValueType = JournalCounterBookingHandlerUtil.getContainerValueType(
                this.owner);
        // Entries whose handler lacks a master account of the expected value type are silently not
        // registered; a duplicate add leaves the set unchanged but still fires a modification.
        if (containsMasterAccountWithExpectedValueType(registeredHandler, containerValueType)) {
            this.registeredAutoCompleteBEs.add(registeredHandler.getCaller());
            fireListenerModified();
        }
    }

    @Override
    public void deregisterAutoCompleteBE(AutoCompleteBE registered) {
        // Unknown entries are rejected rather than ignored.
        if (!this.registeredAutoCompleteBEs.contains(registered)) {
            throw new IllegalArgumentException("Unknown BE: " + registered);
        }
        this.registeredAutoCompleteBEs.remove(registered);
        fireListenerModified();
    }

    @Override
    public void register(ListenerRegistrationHelper helper) {
        // Subscribes to every registered entry and the owner, which is how propertyChange and
        // subjectKilled get called.
        helper.registerAll(this.registeredAutoCompleteBEs);
        helper.register(this.owner);
    }

    /**
     * Reacts to an account type change of the owner, which may make the current data no longer allowed.
     */
    public void propertyChange(PersistentNotificationKey key, PropertyChangeEvent propertyChangeEvent) {
        // Only events from this handler's owner, matched by object ID, are handled.
        if (!(key instanceof CounterBookingOwner)) return;
        if (this.owner.getObjectID() != ((CounterBookingOwner)key).getObjectID()) return;
        if (this.data == null) { return; }

        // Folders have no container value type to check against, so they are skipped.
        if(isOwnerFolder()) {return;}

        if (!propertyChangeEvent.getPropertyName().equals("accounttypechanged")) return; // only care for changes in
        // containerValueType
        if (propertyChangeEvent.getEventType() != PropertyChangeEvent.EventType.Edit) return;

        // Checks the current data against the owner's value type after the edit.
        boolean allowed = JournalCounterBookingHandlerUtil.getContainerValueType(this.owner)
                .isCounterBookingDataAllowed(this.data.getCounterBookingContainerType());
        JournalCounterBookingHandler handler = JournalCounterBookingHandlerUtil.getJournalCounterBookingHandler(
                getTimeLevel(),
                getFinancialArea()
        );
        // Disallowed data is refused while entries are registered; otherwise the owner's
        // configuration is removed from the journal handler.
        if (!allowed) {
            if (!registeredAutoCompleteBEs.isEmpty()) {
                throwPeriodTypeLocked();
            }
            handler.removeCounterBooking(this.owner);
        }
        // Re-added whether or not the data was allowed.
        handler.addCounterBooking(this, false);
    }

    public void subjectKilled(PersistentListenerSubject listenerSubject) {
        // A killed entry is dropped from the set; an entry not in the set is treated as an error.
        if (listenerSubject instanceof AutoCompleteBE) {
            AutoCompleteBE registered = (AutoCompleteBE)listenerSubject;
            if (!this.registeredAutoCompleteBEs.contains(registered)) {
                throw new IllegalArgumentException("Unknown BE: " + listenerSubject);
            }
            this.registeredAutoCompleteBEs.remove(registered);
        } else if (!(listenerSubject instanceof CounterBookingOwner)) {
            throw new IllegalArgumentException(
                    "snh: i was notified of death of object: " + listenerSubject.getClass() + " but i only care for AutoCompleteBEs!");
        }
    }

    private void throwPeriodTypeLocked() {
        CounterBookingContainerValueType containerValueType = JournalCounterBookingHandlerUtil.getContainerValueType(
                this.owner);

        // The message names the other period type: for an owner now of type SALDO_PERIODIC_UPDATE
        // it names DELTA.
        UIText periodText = containerValueType == CounterBookingContainerValueType.SALDO_PERIODIC_UPDATE
                ? CounterBookingContainerValueType.DELTA.getTitle()
                : CounterBookingContainerValueType.SALDO_PERIODIC_UPDATE.getTitle();

        // Accounts and other owners get the same message with different wording ("Konto" versus
        // "Position").
        if(this.owner instanceof Account) {
            throw new IllegalUserActionException(UITextBlock.textDE(
                    "Für das Konto in Kombination mit dem Periodentyp '%1' wurde eine Buchungsregel definiert, " +
                            "die in Geschäftsvorfällen verwendet wird.\nDer Periodentyp darf deshalb nicht verändert werden!"
            ).param("%1", periodText).build());
        } else {
            throw new IllegalUserActionException(UITextBlock.textDE(
                    "Für die Position in Kombination mit dem Periodentyp '%1' wurde eine Buchungsregel definiert, " +
                            "die in Geschäftsvorfällen verwendet wird.\nDer Periodentyp darf deshalb nicht verändert werden!"
            ).param("%1", periodText).build());
        }


    }

    @Override
    public LNElement getXMLElement(String localName) {
        LNElement element = new LNElement(localName);
        // Written attributes mirror what restoreFromXml reads: ownerOID, the handler class, and,
        // only with non-null data, the data class plus a Data child.
        element.setAttribute("ownerOID", XMLUtil.toString(owner.getObjectID()));
        element.setAttribute(
                "counterBookingClassName",
                XMLUtil.toString(this.getClass().getName())
        );
        if (data != null) {
            element.setAttribute(
                    "dataClassName",
                    XMLUtil.toString(this.data.getClass().getName())
            );
            element.addChild(this.data.getXMLElement("Data"));
        }
        return element;
    }

    private void restoreFromXml(LNElement element, boolean rebook, boolean validate)
            throws IdentifiableNotFoundException {
        // Resolved first; a missing owner raises IdentifiableNotFoundException, which the
        // constructor converts.
        this.owner = (CounterBookingOwner) XMLRestoreContext.getIdentifiable(element, "ownerOID");

        LNElement child = element.getChild("Data");
        // Without a Data child the data stays null.
        if (child != null) {
            CounterBookingData passedData = CounterBookingUtil.createCounterBookingData(
                    XMLUtil.getString(element, "dataClassName"),
                    child,
                    this
            );
            // rebook chooses between the full setData path and setDataWithoutRebook with the
            // caller's validate flag.
            if (rebook) {
                setData(passedData, this);
            } else {
                setDataWithoutRebook(passedData, this, validate);
            }
            List<Data> properties = new ArrayList<>();
            // Checked after the data has been applied; each missing property is listed as " -
            // name" below a German prompt in the thrown message.
            passedData.validateProperties(properties);
            if (!properties.isEmpty()) {
                UITextBlockGlobalBuilder blockGlobalBuilder = UITextBlockGlobalBuilder.create();
                blockGlobalBuilder.append("Bitte tragen Sie folgende Informationen nach:").appendLine().appendLine();
                for (Data name : properties) {
                    blockGlobalBuilder.append(" - ").append(name).appendLine();
                }
                throw new IllegalArgumentException("CounterBookingData: " + passedData + " invalid!\n" + blockGlobalBuilder);
            }
        }
    }

    @Override
    public void kill() {
        // Clearing kills the current data; listeners are told of the kill afterwards.
        setData((CounterBookingData) null, this);
        fireListenerKilled();
    }

    @Override
    public boolean isOwnerFolder() {
        // A null account type marks the owner as a folder.
        if (this.owner.getAccountType() == null) {
            return true;
        }
        return false;
    }

    static class CounterBookingUtil {
        /**
         * Null data is always allowed, as the Contract annotation states.
         */
        @Contract("_, null -> true")
        static boolean isDataAllowed(CounterBookingContainerValueType valueType, CounterBookingData data) {
            if (data == null) {
                return true;
            }
            return valueType.isCounterBookingDataAllowed(data.getCounterBookingContainerType());
        }

        static CounterBookingData createCounterBookingData(
                String className,
                LNElement element,
                CounterBooking counterBooking
        ) {
            try {
                // The class name is first passed through XMLClassNameConverter, then instantiated
                // with the XML element and the handler's financial area as constructor arguments;
                // a SecurityException is wrapped in an IllegalStateException.
                return (CounterBookingData) ReflectionUtil.newInstanceForClassName(
                        XMLClassNameConverter.convertIfConvertable(className),
                        element,
                        counterBooking.getFinancialArea()
                );
            } catch (SecurityException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
