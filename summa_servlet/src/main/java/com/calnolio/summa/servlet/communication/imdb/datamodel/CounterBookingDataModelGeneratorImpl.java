/*
 * Serves counter bookings per journal, where a journal is identified by a financial area OID and a
 * time level OID. The initial model is empty. executeReadingRegister registers a CounterBookingKey
 * per journal and loads that journal's map from owner identifiable view to a container wrapper.
 * modelChanged then applies insert and remove events for a single owner to the matching journal
 * map. Each wrapper holds an EnumMap from value type to rules data container, built from the
 * booking's data.
 */
package com.calnolio.summa.servlet.communication.imdb.datamodel;

import com.calnolio.identifiable.database.notification.ModelEvent;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.sarah.server.modelaccess.NonBlockingEventCallback;
import com.calnolio.sarah.servlet.communication.imdb.datamodel.AbstractMapMapMADMG;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.datamodel.MapMapDataModel;
import com.calnolio.summa.database.model.automaticbooking.CounterBooking;
import com.calnolio.summa.database.model.automaticbooking.CounterBookingData;
import com.calnolio.summa.database.model.automaticbooking.CounterBookingOwner;
import com.calnolio.summa.database.model.automaticbooking.JournalCounterBookingHandlerUtil;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.notification.CounterBookingInsertEvent;
import com.calnolio.summa.database.notification.CounterBookingRemoveEvent;
import com.calnolio.summa.shared.communication.datamodel.CounterBookingDataModelGenerator;
import com.calnolio.summa.shared.container.accounttype.AccountType;
import com.calnolio.summa.shared.container.automaticbooking.CounterBookingContainerMapWrapper;
import com.calnolio.summa.shared.container.automaticbooking.CounterBookingContainerValueType;
import com.calnolio.summa.shared.container.automaticbooking.CounterBookingRulesDataContainer;
import com.calnolio.summa.shared.container.automaticbooking.NoBookingRulesDataContainer;
import com.calnolio.summa.shared.notification.AbstractJournalKey;
import com.calnolio.summa.shared.notification.CounterBookingKey;
import com.calnolio.summa.shared.notification.JournalKey;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class CounterBookingDataModelGeneratorImpl extends AbstractMapMapMADMG implements
        CounterBookingDataModelGenerator {
    /* (non-Javadoc)
     * @see com.calnolio.sarah.servlet.communication.imdb.datamodel.AbstractMapMapMADMG#getMapMapDataModel()
     */
    @Override
    public MapMapDataModel getMapMapDataModel() {
        // Always empty; journal maps arrive only through executeReadingRegister, so a model read
        // before any registration holds no journals.
        return new MapMapDataModel(dataModelGeneratorParameter);
    }

    /* (non-Javadoc)
     * @see com.calnolio.summa.shared.communication.datamodel.CounterBookingDataModelGenerator#executeReadingRegister(java.util.List)
     */
    public void executeReadingRegister(@NotNull final List<JournalKey> keyList) throws ServerAccessException {
        // An empty list does nothing. For each key, the notification key is registered first and
        // then the map is put. The map is null when the journal does not exist, and putMap
        // receives that null as is.
        for (JournalKey journalKey : keyList) {
            registerNotificationKey(new CounterBookingKey(journalKey.getFinancialAreaOID(),
                        journalKey.getTimeLevelOID()));
            putMap(journalKey, buildJournalMap(journalKey), NonBlockingEventCallback.INSTANCE);
        }
    }

    public void modelChanged(ModelEvent aEvent) {
        // Only CounterBookingKey notifications are accepted; any other key throws
        // ClassCastException naming the key's class.
        if (!(aEvent.getNotificationKey() instanceof CounterBookingKey)) {
            throw new ClassCastException(aEvent.getNotificationKey().getClass().getName());
        }

        CounterBookingKey key = (CounterBookingKey) aEvent.getNotificationKey();
        // An owner OID of -1 means no owner. Insert and remove both act on exactly one owner, so
        // such keys are rejected.
        if (key.getOwnerOID() == -1L) {
            throw new IllegalArgumentException("snh: no owner specified!");
        }

        if (aEvent instanceof CounterBookingInsertEvent) {
            CounterBookingInsertEvent insertEvent = ((CounterBookingInsertEvent) aEvent);
            CounterBooking addedCB = insertEvent.getNewCreatedCounterBooking();
            Map<CounterBookingContainerValueType, CounterBookingData> data = addedCB.getData();
            // An EnumMap keyed by value type, so entries iterate in enum declaration order.
            Map<CounterBookingContainerValueType, CounterBookingRulesDataContainer> cbcMap =
                new EnumMap<CounterBookingContainerValueType, CounterBookingRulesDataContainer>(CounterBookingContainerValueType.class);
            for (Iterator i = data.entrySet().iterator(); i.hasNext();) {
                Map.Entry<CounterBookingContainerValueType, CounterBookingData> entry =
                    (Map.Entry<CounterBookingContainerValueType, CounterBookingData>) i.next();
                CounterBookingData insertCBD = entry.getValue();
                // A null data value stays null here. No NoBookingRulesDataContainer placeholder is
                // created, unlike in fillCounterBookings.
                CounterBookingRulesDataContainer cbd =
                    insertCBD != null ? insertCBD.createDataContainer(entry.getKey()) : null;
                cbcMap.put(entry.getKey(), cbd);
            }
            // The owner's view serves as both the inner map key and the wrapper's node. The cast
            // assumes the view is a TreeDataNode.
            IdentifiableView view = addedCB.getOwner().createIdentifiableView();
            CounterBookingContainerMapWrapper container =
                new CounterBookingContainerMapWrapper((TreeDataNode) view, cbcMap);
            // A new JournalKey from the notification key's area and time level OIDs selects which
            // journal map receives the element.
            putElement(new JournalKey(key.getFinancialAreaOID(), key.getTimeLevelOID()),
                view,
                container,
                aEvent.getEventCallback());
        } else if (aEvent instanceof CounterBookingRemoveEvent) {
            CounterBookingRemoveEvent removeEvent = (CounterBookingRemoveEvent) aEvent;
            CounterBookingOwner owner = removeEvent.getOwner();
            // Removal uses a freshly created view of the owner as the inner key, so it relies on
            // view equality with the view stored at load or insert time.
            removeElement(new JournalKey(key.getFinancialAreaOID(), key.getTimeLevelOID()),
                owner.createIdentifiableView(),
                aEvent.getEventCallback());
        } else {
            // Any other event type throws ClassCastException naming the event class.
            throw new ClassCastException(aEvent.getClass().getName());
        }
    }

    /**
     * Builds map for given journal key.
     *
     * @param aKey
     *            a {@link AbstractJournalKey key} for the journal.
     *
     * @return the map, or <code>null</code> if journal for given key
     *         does not exist.
     */
    private Map buildJournalMap(AbstractJournalKey aKey) {
        // Both OIDs are resolved through getIdentifiable and cast; a key whose OIDs point to other
        // types throws here.
        FinancialArea journalFinanceArea = (FinancialArea) getIdentifiable(aKey.getFinancialAreaOID());
        TimeLevel journalTimeLevel = (TimeLevel) getIdentifiable(aKey.getTimeLevelOID());
        // No journal for this area and time level: null is returned instead of an empty map.
        if (journalTimeLevel.getJournal(journalFinanceArea) == null) {
            return null;
        }
        // A raw HashMap, filled with identifiable view keys and wrapper values by
        // fillCounterBookings.
        Map journalMap = new HashMap();
        fillCounterBookings(journalFinanceArea, journalTimeLevel, journalMap);
        return journalMap;
    }

    /**
     * Fills the given map with the counter bookings of the journal for the given area and time level.
     */
    private void fillCounterBookings(FinancialArea aFinancialArea, TimeLevel aTimeLevel,
            Map<IdentifiableView, CounterBookingContainerMapWrapper> aBookings) {
        // Walks every counter booking held by the journal's handler for this time level and area.
        Iterator cbIter = JournalCounterBookingHandlerUtil.getJournalCounterBookingHandler(aTimeLevel,
                aFinancialArea).getAllCounterBookings();
        while (cbIter.hasNext()) {
            CounterBooking cb = (CounterBooking) cbIter.next();
            Map data = cb.getData();
            Map<CounterBookingContainerValueType, CounterBookingRulesDataContainer> cbcMap =
                new EnumMap<CounterBookingContainerValueType, CounterBookingRulesDataContainer>(CounterBookingContainerValueType.class);
            for (Iterator i = data.entrySet().iterator(); i.hasNext();) {
                Map.Entry entry = (Map.Entry) i.next();
                CounterBookingData insertCBD = (CounterBookingData) entry.getValue();
                CounterBookingContainerValueType key = (CounterBookingContainerValueType) entry.getKey();
                CounterBookingRulesDataContainer cbd =
                    insertCBD != null ? insertCBD.createDataContainer(key) : null;
                // The owner's account type is read inside the entry loop, once per data entry.
                AccountType jcAT = cb.getOwner().getAccountType();
                // Worked cases: data value null and owner with no account type gives a
                // NoBookingRulesDataContainer for that value type; data value null but owner with
                // an account type leaves null in the map.
                if (cbd == null) {
                    if (jcAT == null) {
                        cbd = new NoBookingRulesDataContainer((CounterBookingContainerValueType) entry.getKey());
                    }
                }
                cbcMap.put(key, cbd);
            }
            CounterBookingContainerMapWrapper container =
                new CounterBookingContainerMapWrapper((TreeDataNode) cb.getOwner().createIdentifiableView(), cbcMap);
            // createIdentifiableView is called twice, once for the wrapper node and once for the
            // map key.
            aBookings.put(cb.getOwner().createIdentifiableView(), container);
        }
    }

}
