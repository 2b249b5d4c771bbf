/*
 * Wraps another CounterBooking and takes over the CounterBookingData for one value type (always
 * DELTA as the constructors set it), while every other value type, the owner, name, time level and
 * area come from the wrapped delegate. Data maps flow through in two halves: the DELTA entry stays
 * here and the rest, or the SALDO_PERIODIC_UPDATE entry, goes on to the delegate. AutoCompleteBEs
 * are tracked in two sets, one here for BEs whose master accounts match the held value type and
 * one at the delegate, and queries union them. Replacing the held data kills the old object and
 * rebooks this handler's own BEs unless the new data is equal. The _ln_ methods expose the four
 * persistent fields by index for the in-memory database.
 */
package com.calnolio.summa.database.model.automaticbooking;

import com.calnolio.identifiable.database.model.listener.ListenerRegistrationHelper;
import com.calnolio.identifiable.database.model.listener.PersistentListenerSubject;
import com.calnolio.identifiable.database.model.listener.PersistentNotificationKey;
import com.calnolio.identifiable.database.model.listener.PropertyChangeEvent;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.license.License;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.summa.database.model.account.AccountUtil;
import com.calnolio.summa.database.model.businessevent.BookingEntry;
import com.calnolio.summa.database.model.businessevent.EntryUpdateValidatorProperties;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.shared.container.automaticbooking.CounterBookingContainerValueType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.UITextBlockGlobalBuilder;
import ln.base_data.text.TextData;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentHashSet;
import ln.imdb.persistent.collections.PersistentSet;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

/**
 * A {@link CounterBooking} that holds its own {@link CounterBookingData} for one
 * {@link CounterBookingContainerValueType} and delegates everything else to a wrapped {@link CounterBooking}.
 */
public class FolderCounterBookingConfigurationHandler extends DefaultPersistentObject
                                                             implements CounterBooking, DefaultObjectGraphMember {
    /** The own data. May be <b>null</b> */
    private CounterBookingData data;
    /** The delegate counter booking */
    private CounterBooking counterBooking;
    /** The value type whose data is held by this object */
    private CounterBookingContainerValueType supportedCounterBookingContainerValueType;
    /** The {@link AutoCompleteBE}s registered with the own data */
    private PersistentSet<AutoCompleteBE> registeredAutoCompleteBEs;

    /** Creates a handler wrapping the given counter booking with the given data */
    FolderCounterBookingConfigurationHandler(CounterBooking cbf, CounterBookingData cbd) {
        // The held value type is fixed here, before the delegate is consulted, because setData
        // below reads the map by this key.
        supportedCounterBookingContainerValueType = CounterBookingContainerValueType.DELTA;
        registeredAutoCompleteBEs = new PersistentHashSet<>();
        // set parent
        this.counterBooking = cbf;
        // The delegate's map gets the given data under DELTA, and the map overload of setData then
        // splits it again: the SALDO_PERIODIC_UPDATE entry back to the delegate and the DELTA
        // entry into this handler, with this handler as listener.
        Map<CounterBookingContainerValueType, CounterBookingData> allCounterBookingSettings = cbf.getData();
        allCounterBookingSettings.put(supportedCounterBookingContainerValueType, cbd);
        setData(allCounterBookingSettings, this);
    }

    /** Creates a handler from the given XML */
    FolderCounterBookingConfigurationHandler(LNElement xmlElement, FinancialArea fiArea, TimeLevel filter) {
        // Fixed before readFromXML, whose setData call validates against this value type.
        supportedCounterBookingContainerValueType = CounterBookingContainerValueType.DELTA;
        registeredAutoCompleteBEs = new PersistentHashSet<>();
        // set the parent
        counterBooking = new ValueHolderCounterBookingConfigurationHandler(xmlElement.getChild("CounterBooking"),
                fiArea, filter, false, true);

        // Reading the own data can throw if the stored data lacks required properties, which
        // aborts construction.
        readFromXML(xmlElement);

        // Hands the delegate its own data map back with this wrapper as the listener, so the
        // delegate's data is tied to this handler rather than to the delegate itself.
        counterBooking.setData(counterBooking.getData(), this);
    }

    /**
     * Only two entries of the map are read; any other value types in it are ignored. The delegate
     * is set first, then the own data, whose setter may rebook this handler's registered BEs.
     */
    @Override
    public void setData(Map<CounterBookingContainerValueType, CounterBookingData> baseContainer,
            CounterBooking listener) {
        CounterBookingData baseCbd = baseContainer.get(supportedCounterBookingContainerValueType);
        CounterBookingData atuomaticBookingCbd =
                baseContainer.get(CounterBookingContainerValueType.SALDO_PERIODIC_UPDATE);
        counterBooking.setData(atuomaticBookingCbd, listener);
        setData(baseCbd, listener);
    }

    /**
     * fetches all data from the delegate and then overrides it with counter bookings from 'this'
     */
    @Override
    public Map<CounterBookingContainerValueType, CounterBookingData> getData() {
        // The held data replaces whatever the delegate had under the same key, even when it is
        // null, so callers always see this handler's view of the DELTA entry.
        Map<CounterBookingContainerValueType, CounterBookingData> allCounterBookingSettings = counterBooking.getData();
        allCounterBookingSettings.put(supportedCounterBookingContainerValueType, data);
        return allCounterBookingSettings;
    }

    /**
     * returns the {@link CounterBookingOwner} of this object.
     */
    @Override
    public CounterBookingOwner getOwner() {
        return counterBooking.getOwner();
    }

    /**
     * Identity comparison is enough because the value types are enum-like constants.
     */
    @Override
    public CounterBookingData getData(CounterBookingContainerValueType counterBookingContainerValueType) {
        if (supportedCounterBookingContainerValueType == counterBookingContainerValueType) {
            return data;
        }
        return counterBooking.getData(counterBookingContainerValueType);
    }

    @Override
    public @NotNull Data getName() {
        return counterBooking.getName();
    }

    @Override
    public TimeLevel getTimeLevel() {
        return counterBooking.getTimeLevel();
    }

    @Override
    public FinancialArea getFinancialArea() {
        return counterBooking.getFinancialArea();
    }

    /**
     * replaces the own data with the entry for the supported value type removed from the given map, adds all
     * registered autocompleteBEs to the given set and then calls ´setDataRebookLater´ of the counterBooking delegate
     * 
     * @param deletedAutoCompleteBEs Set of AutoCompleteBEs to be filled with all BEs which are affected by this cb-data
     *            change
     * @param allCounterBookingSettings Map storing all CounterBookingData values set for the counter booking owner
     * @param object Listener that is registered for this CounterBooking, which is not necessarily the CounterBooking
     *            itself
     */
    @Override
    public void setDataRebookLater(Set<AutoCompleteBE> deletedAutoCompleteBEs,
            Map<CounterBookingContainerValueType, CounterBookingData> allCounterBookingSettings, CounterBooking object) {

        // Removing the entry means the delegate, called at the end with the same map, never sees
        // the DELTA data.
        CounterBookingData cbdToBeDeleted = allCounterBookingSettings.remove(supportedCounterBookingContainerValueType);

        // The old data is killed through setData(null) only when it is a different object; if the
        // same object comes back it is kept alive and reused.
        if (data != null && data != cbdToBeDeleted) {
            setData((CounterBookingData) null, object);
        }
        // The new data is tied to this handler, not to the passed listener, unlike in setData.
        data = cbdToBeDeleted;
        if (data != null) {
            data.setCounterBooking(this);
        }
        // A NoBooking configuration cannot be set while BEs still depend on this handler; the
        // message lists those BEs.
        if (!registeredAutoCompleteBEs.isEmpty() && data instanceof CounterBookingData.NoBooking) {
            throw new IllegalUserActionException(JournalCounterBookingHandler.createRegisteredBEsMessage(registeredAutoCompleteBEs,
                    getFinancialArea(), getTimeLevel(), cbdToBeDeleted));
        }
        // The caller collects every BE affected by the change and rebooks them later, so nothing
        // is rebooked here.
        deletedAutoCompleteBEs.addAll(registeredAutoCompleteBEs);

        counterBooking.setDataRebookLater(deletedAutoCompleteBEs, allCounterBookingSettings, object);
    }

    @Override
    public @NotNull TextData getBookingText(BookingEntry be) {
        return counterBooking.getBookingText(be);
    }

    /**
     * A booking entry counts as valid only if it was produced with this exact handler as its
     * additional booking data.
     */
    @Override
    public boolean isValid(BookingEntry be) {
        return be.getAdditionalBookingData() == this;
    }

    @Override
    public boolean isLicensed(License license) {
        // NoBooking data produces no bookings, so it needs no license even when the delegate is
        // unlicensed.
        if (counterBooking.isLicensed(license) || data instanceof CounterBookingData.NoBooking) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Rebooks all registered {@link AutoCompleteBE}s of this {@link #data}.
     */
    @Override
    public void rebookAutoCompleteBEs() {
        // Same guard as in setDataRebookLater: BEs registered here would have nothing to book
        // against under NoBooking.
        if (!registeredAutoCompleteBEs.isEmpty() && data instanceof CounterBookingData.NoBooking) {
            throw new IllegalUserActionException(JournalCounterBookingHandler.createRegisteredBEsMessage(registeredAutoCompleteBEs,
                    getFinancialArea(), getTimeLevel(), data));
        }
        // Only BEs registered at this handler are rebooked; those registered at the delegate are
        // left to it.
        for (AutoCompleteBE be : registeredAutoCompleteBEs) {
            be.update(null, this, EntryUpdateValidatorProperties.getAllValidator());
        }

    }

    @Override
    public Set<AutoCompleteBE> getRegisteredAutoCompleteBEs() {
        // A fresh copy is filled with both sets and wrapped unmodifiable, so callers cannot change
        // either registry through it.
        Set<AutoCompleteBE> registered = new HashSet<AutoCompleteBE>(registeredAutoCompleteBEs);
        registered.addAll(counterBooking.getRegisteredAutoCompleteBEs());
        return Collections.unmodifiableSet(registered);
    }

    @Override
    public void registerAutoCompleteBE(CounterBookingData.BookingHandler handler) {
        // A BE is kept here only if its master accounts fit the held value type, but it is
        // forwarded to the delegate in every case, so one BE can sit in both sets.
        if (containsMasterAccountWithExpectedValueType(handler, supportedCounterBookingContainerValueType)) {
            AutoCompleteBE completer = handler.getCaller();
            registeredAutoCompleteBEs.add(completer);
            fireListenerModified();
        }
        counterBooking.registerAutoCompleteBE(handler);
    }

    @Override
    public void deregisterAutoCompleteBE(AutoCompleteBE autoCompleter) {
        // Removes the BE from every registry that holds it and fails only if neither this handler
        // nor the delegate knew it.
        boolean deregistered = false;
        if (registeredAutoCompleteBEs.contains(autoCompleter)) {
            registeredAutoCompleteBEs.remove(autoCompleter);
            fireListenerModified();
            deregistered = true;
        }
        if (counterBooking.getRegisteredAutoCompleteBEs().contains(autoCompleter)) {
            counterBooking.deregisterAutoCompleteBE(autoCompleter);
            deregistered = true;
        }
        if (!deregistered) {
            throw new IllegalArgumentException("Unknown BE: " + autoCompleter);
        }
    }

    /**
     * Deaths of the owner are ignored because the owner is registered as a subject in register();
     * any other non-BE subject is rejected.
     */
    public void subjectKilled(PersistentListenerSubject subject) {
        if (!(subject instanceof AutoCompleteBE)) {
            if (subject instanceof CounterBookingOwner) {
                return;
            }
            throw new IllegalArgumentException(
                    "snh: i was notified of death of object: " + subject.getClass() + " but i only care for AutoCompleteBEs!");
        }
        AutoCompleteBE autoCompleter = (AutoCompleteBE)subject;
        // Only this handler's own set is checked and cleaned; a BE that sits only at the delegate
        // makes this throw.
        if (!registeredAutoCompleteBEs.contains(autoCompleter)) {
            throw new IllegalArgumentException("Unknown BE: " + subject);
        }
        registeredAutoCompleteBEs.remove(autoCompleter);

    }

    /**
     * Listens to its own BEs and to the owner, then lets the delegate add its subjects to the same
     * helper.
     */
    @Override
    public void register(ListenerRegistrationHelper helper) {
        helper.registerAll(registeredAutoCompleteBEs);
        helper.register(counterBooking.getOwner());
        counterBooking.register(helper);
    }

    public void propertyChange(PersistentNotificationKey source, PropertyChangeEvent event) {
        // don't care
    }

    @Override
    public void kill() {
        // Clears and kills the own data before killing the delegate; validation lets null through,
        // so this never throws for a disallowed type.
        setData((CounterBookingData) null, this);
        counterBooking.kill();
    }

    @Override
    public void setData(CounterBookingData data, CounterBooking writer) {
        validateCounterBookingData(data);
        if (this.data != null) {
            this.data.kill();
        }
        // The old reference is kept only to compare it with the new data after the switch.
        CounterBookingData oldData = this.data;
        this.data = data;
        if (data == null) {
            return;
        }

        data.setCounterBooking(writer);
        if (data.isEqualTo(oldData)) {
            return;
        }
        rebookAutoCompleteBEs();
    }

    @Override
    public void setDataWithoutRebook(CounterBookingData data, CounterBooking writer, boolean validate) {
        if (validate) {
            validateCounterBookingData(data);
        }
        if (this.data != null) {
            this.data.kill();
        }
        this.data = data;
        if (data != null) {
            data.setCounterBooking(writer);
        }
    }

    @Override
    public void validateCounterBookingData(CounterBookingData data) {
        // A disallowed value is rejected only when it is non-null and the model is already
        // initialized, so during loading disallowed data passes without an error.
        if (!ValueHolderCounterBookingConfigurationHandler.CounterBookingUtil.isDataAllowed(supportedCounterBookingContainerValueType,
                data)) {
            if (data != null && ModelRoot.isModelInitialized()) {
                throw new IllegalUserActionException(
                        UIText.textDE("Die festgelegte Konfiguration '%1' ist für '%2' vom Typ '%3' nicht zulässig!")
                                .param("%1", data.getCounterBookingContainerType().getTextData())
                                .param("%2", getOwner().getName_2())
                                .param("%3", supportedCounterBookingContainerValueType.getTitle())
                                .build());
            }
        }
    }

    @Override
    public boolean isValid() {
        // Both this handler's data and the delegate must be valid; a null or disallowed own data
        // makes the whole handler invalid.
        return ValueHolderCounterBookingConfigurationHandler.CounterBookingUtil.isDataAllowed(supportedCounterBookingContainerValueType,
                data) && counterBooking.isValid();
    }

    @Override
    public boolean isOwnerFolder() {
        return counterBooking.isOwnerFolder();
    }

    /**
     * Groups the {@link AutoCompleteBE}s registered at the delegate by the value types of their master accounts.
     */
    private Map<CounterBookingContainerValueType, Set<AutoCompleteBE>> getAutoCompleteBEsByValueType() {
        // A BE is added once for each value type its master accounts map to; one with accounts
        // mapping to DELTA and SALDO_PERIODIC_UPDATE ends up in both sets.
        Map<CounterBookingContainerValueType, Set<AutoCompleteBE>> beMap = new HashMap<>();
        counterBooking.getRegisteredAutoCompleteBEs().stream().forEach((ab) -> groupByValueType(beMap, ab));
        return beMap;
    }

    private void groupByValueType(Map<CounterBookingContainerValueType, Set<AutoCompleteBE>> beMap,
            AutoCompleteBE ab) {
        ab.getAllMasterAccounts().stream().forEach((acc) -> {
            CounterBookingContainerValueType correspondingType =
                    AccountUtil.getCorrespondingCounterBookingContainerValueType(acc);
            Set<AutoCompleteBE> set = beMap.get(correspondingType);
            // The set for a value type is created lazily on its first BE.
            if (set == null) {
                set = new HashSet<>();
                beMap.put(correspondingType, set);
            }
            set.add(ab);
        });
    }

    // /////////////////////////////////////XML/////////////////////////////////////
    @Override
    public LNElement getXMLElement(String tagName) {
        // The class name is written so the loader can recreate this handler type; the delegate
        // always goes under "CounterBooking", the data and its class only when data is set.
        LNElement xmlElement = new LNElement(tagName);
        xmlElement.setAttribute("counterBookingClassName", XMLUtil.toString(this.getClass().getName()));
        xmlElement.addChild(counterBooking.getXMLElement("CounterBooking"));
        if (data != null) {
            xmlElement.setAttribute("dataClassName", XMLUtil.toString(data.getClass().getName()));
            xmlElement.addChild(data.getXMLElement("Data"));
        }
        return xmlElement;
    }

    // ////////////////////////////////////////INITIALIZATION////////////////////////////////////////

    private void readFromXML(LNElement xmlElement) {
        // Mirrors getXMLElement: no "Data" child means the handler starts without own data.
        LNElement dataE = xmlElement.getChild("Data");
        if (dataE != null) {
            CounterBookingData data = ValueHolderCounterBookingConfigurationHandler.CounterBookingUtil.createCounterBookingData(XMLUtil.getString(xmlElement, "dataClassName"),
                    dataE, this);
            // The data is stored before its properties are checked, so the rebook runs over the
            // still empty BE set during construction.
            setData(data, this);
            List<Data> invalidProperties = new ArrayList<Data>();
            data.validateProperties(invalidProperties);
            // All missing properties are collected and reported together in one exception instead
            // of failing on the first.
            if (!invalidProperties.isEmpty()) {
                UITextBlockGlobalBuilder b = UITextBlockGlobalBuilder.create();
                b.append("Bitte tragen Sie folgende Informationen nach:");
                b.appendLine().appendLine();
                for (Data invalidProperty : invalidProperties) {
                    b.append(" - ").append(invalidProperty).appendLine();
                }
                throw new IllegalArgumentException("CounterBookingData: " + data + " invalid!\n" + b);
            }
        }
    }

    /**
     * These positions match the switch cases in the _ln_ accessors below.
     */
    private static int DATA_INDEX = 0;
    private static int COUNTER_BOOKING_INDEX = 1;
    private static int VALUE_TYPE_INDEX = 2;
    private static int REGISTERED_BES_INDEX = 3;
    private static int SPARE_INDEX = 4;

    /**
     * Each index 0 to 3 maps to the same field in the getter, setter and name lookup; any other
     * index throws.
     */
    public Object _ln_getFieldValue(int index) {
        switch (index) {
            case 0:
                return data;
            case 1:
                return counterBooking;
            case 2:
                return supportedCounterBookingContainerValueType;
            case 3:
                return registeredAutoCompleteBEs;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    public void _ln_setFieldValue(int index, Object value) {
        switch (index) {
            case 0:
                data = (CounterBookingData)value;
                break;
            case 1:
                counterBooking = (CounterBooking)value;
                break;
            case 2:
                supportedCounterBookingContainerValueType = (CounterBookingContainerValueType)value;
                break;
            case 3:
                registeredAutoCompleteBEs = (PersistentSet<AutoCompleteBE>)value;
                break;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    @Override
    public int _ln_getFieldCount() {
        // Must equal the number of indexed fields handled in the switches above.
        return 4;
    }

    public String _ln_getFieldName(int index) {
        switch (index) {
            case 0:
                return "data";
            case 1:
                return "counterBooking";
            case 2:
                return "supportedCounterBookingContainerValueType";
            case 3:
                return "registeredAutoCompleteBEs";
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    /**
     * None of the four fields is stored as swap data.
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
        default:
            throw new IllegalStateException("wrong index: " + index);
    }
    }

    private Object readField(int index, Transaction txn) {
        // Plain fields start at index 0 in the change manager, while swap fields below are placed
        // after the superclass's field count.
        return this._ln_getChangeManager(txn).getFieldValue(this, index + 0, txn);
    }

    private void writeField(Object value, int index, Transaction txn) {
        this._ln_getChangeManager(txn).setFieldValue(this, index + 0, value, txn);
    }

    private Object readSwapField(int index, Transaction txn) {
        return txn.readSwapData(this, index + super._ln_getFieldCount());
    }
    
    private void writeSwapField(Object value, int index, Transaction txn) {
        txn.writeSwapData(this, index + super._ln_getFieldCount(), (Data)value);
    }
    
    /**
     * These constructors only pass the element to the superclass and, unlike the others, set
     * neither the value type nor the registered set.
     */
    public FolderCounterBookingConfigurationHandler(LogConstructorElement elem) {
        super(elem);
    }

    public FolderCounterBookingConfigurationHandler(InstanceConstructorElement elem) {
        super(elem);
    }

}
