/*
 * Loads the counter booking container of the explorer node currently selected and mirrors it into
 * this model's key/value store. loadData takes that owner from the context, looks up its container
 * in the manager's map for the current financial area and time level, and passes it to
 * doLoadContainer. set sends writes to the owner's container key through doSetContainer. Both
 * helpers build an ordered map of panel values and push it entry by entry through super.set.
 * getContainer reads the working container back and updates it, and getOIDsToLock asks for a lock
 * only while a container is stored.
 */
package com.calnolio.summa.client.sections.journal.automaticbooking;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.section.detailpanel.LoadDataException;
import com.calnolio.summa.shared.container.automaticbooking.CounterBookingContainerMapWrapper;
import com.calnolio.summa.shared.container.automaticbooking.CounterBookingContainerType;
import com.calnolio.summa.shared.container.automaticbooking.CounterBookingContainerValueType;
import com.calnolio.summa.shared.container.automaticbooking.CounterBookingRulesDataContainer;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;

import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import ln.base_util.Util;

public class CounterBookingRulesDPSectionModel extends
        AbstractCounterBookingRulesDPSectionModel {

    @Override
    public void activate() {
        // no op
    }

    @Override
    public void deactivate() {
        // no op
    }

    /**
     * The owner has to be stored first, because getCounterBookingOwner and every key derived from
     * it depend on it. The map lookup can return null when the owner has no container, and
     * doLoadContainer then builds an empty one.
     */
    public void loadData() throws LoadDataException {
        setCounterBookingOwner((TreeDataNode) context
                .getCurrentExplorerNode());
        TreeDataNode counterBookingOwner = getCounterBookingOwner();
        doLoadContainer(
                getManager().getCounterBookingMap(getFinancialArea(),
                        getTimeLevel()).get(counterBookingOwner),
                CounterBookingRulesSectionUtil
                        .getCounterBookingContainerValueType(counterBookingOwner));
        // Resets the changed flag once loading has written all its values, so the freshly loaded
        // panel starts out unmodified.
        propHasChanged().set(false);
    }

    @Override
    public void set(String keyName, Object value) {
        TreeDataNode owner = getCounterBookingOwner();
        // Only a write under the owner's container key is handled here, and its value is cast to
        // CounterBookingRulesDataContainer. Every other key goes straight to the parent store.
        if (Util.equals(keyName,
                CounterBookingRulesSectionUtil.getContainerType(owner))) {
            doSetContainer((CounterBookingRulesDataContainer) value,
                    CounterBookingRulesSectionUtil
                            .getCounterBookingContainerValueType(owner));
        } else {
            super.set(keyName, value);
        }
    }

    protected Set<Long> getOIDsToLock() {
        TreeDataNode owner = getCounterBookingOwner();
        String containerKey = CounterBookingRulesSectionUtil
                .getContainerType(owner);
        Object container = get(containerKey);

        // Stays empty when nothing, or a non-container value, is stored under the owner's key.
        // Otherwise the single OID comes from the lock container, not from the stored container
        // itself.
        Set<Long> oidsToLock = Collections.emptySet();
        if (container instanceof CounterBookingRulesDataContainer) {
            long oidForLock = getCounterBookingLockContainer()
                    .getEditModeLockObjectOID();
            oidsToLock = Collections.singleton(oidForLock);
        }

        return oidsToLock;
    }

    /**
     * Note: the map contains always 2 entries (but the second one is null) one for delta and other for SPU
     */
    @Override
    protected Map<CounterBookingContainerValueType, CounterBookingRulesDataContainer> getContainer() {
        Map<CounterBookingContainerValueType, CounterBookingRulesDataContainer> res = new EnumMap<CounterBookingContainerValueType, CounterBookingRulesDataContainer>(
                CounterBookingContainerValueType.class);

        TreeDataNode owner = getCounterBookingOwner();
        String selectedContainerKey = CounterBookingRulesSectionUtil
                .getContainerType(owner);
        // Expects a container under the owner's key, which both load paths and the non-null set
        // paths put there.
        CounterBookingRulesDataContainer selectedContainer = (CounterBookingRulesDataContainer) get(selectedContainerKey);
        // Writes the panel's current values back into the container before it is returned.
        selectedContainer.updateBy(getMap(),
                CounterBookingRulesSectionUtil.getCounterBookingContainerValueType(owner));
        CounterBookingContainerValueType selectedContainerType = CounterBookingRulesSectionUtil
        .getCounterBookingContainerValueType(owner);
        res.put(selectedContainerType,
                selectedContainer);

        // Fills the other value type with null. For example, if DELTA is selected,
        // SALDO_PERIODIC_UPDATE maps to null, and if SALDO_PERIODIC_UPDATE is selected, DELTA maps
        // to null.
        res.put(selectedContainerType == CounterBookingContainerValueType.SALDO_PERIODIC_UPDATE ? CounterBookingContainerValueType.DELTA : CounterBookingContainerValueType.SALDO_PERIODIC_UPDATE,
                null);

        return res;
    }

    @Override
    protected void doLoadContainer(CounterBookingContainerMapWrapper wrapper,
            CounterBookingContainerValueType type) {
        // Insertion order is kept, so super.set receives the time level, financial area and owner
        // before the container-derived entries.
        Map<String, Object> map = new LinkedHashMap<>();
        TimeLevelTreeDataNode timeLevel = getTimeLevel();
        FinancialAreaTreeDataNode financialArea = getFinancialArea();
        TreeDataNode owner = getCounterBookingOwner();
        map.put("TimeLevel", timeLevel);
        map.put("financialArea", financialArea);
        map.put("Owner", owner);
        // A missing wrapper is treated the same as a wrapper without a container of this type, and
        // both take the else branch.
        CounterBookingRulesDataContainer container = wrapper != null ?wrapper
                .getCounterBookingRulesDataContainer(type) : null;

        if (container != null) {
            container.fillPanelDataMap(map, type);
            map.put(CounterBookingRulesSectionUtil
                    .getAssociatedKey(owner), container);
            map.put(type == CounterBookingContainerValueType.SALDO_PERIODIC_UPDATE ? "SaldoWithPeriodicUpdateAssociatedOwner"
                    : "DeltaAssociatedOwner", owner);
            // The working key gets the result of cloneContainer, while the associated key keeps
            // the looked-up instance.
            map.put(CounterBookingRulesSectionUtil.getContainerType(owner),
                    container.cloneContainer());
        } else {
            // create CounterBooking
            CounterBookingRulesDataContainer alternative = CounterBookingContainerType.TYPE_SENIOR_CONFIGURATION
                    .createEmptyContainer(timeLevel, type);
            // An empty senior-configuration container supplies the default panel data. The
            // associated container and associated owner then come from the manager's lookup for
            // this owner.
            alternative.fillPanelDataMap(map, type);
            CounterBookingRulesDataContainer associated = getManager()
                    .getAssociatedContainer(financialArea, timeLevel,
                            owner, type);
            map.put(CounterBookingRulesSectionUtil
                    .getAssociatedKey(owner),
                    associated != null ? associated : null);
            map.put(type == CounterBookingContainerValueType.SALDO_PERIODIC_UPDATE ? "SaldoWithPeriodicUpdateAssociatedOwner"
                    : "DeltaAssociatedOwner",
                    getManager().getAssociatedOwner(financialArea, timeLevel,
                            owner, type));
            map.put(CounterBookingRulesSectionUtil.getContainerType(owner),
                    alternative);
        }
        // Written before the map entries, and its value is the container key of the current owner.
        super.set("AccountTypeChanged",
                CounterBookingRulesSectionUtil.getContainerType(owner));

        for (Map.Entry<String, Object> entry : map.entrySet()) {
            super.set(entry.getKey(), entry.getValue());
        }
    }

    @Override
    protected void doSetContainer(CounterBookingRulesDataContainer container, CounterBookingContainerValueType type) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("TimeLevel",
                getTimeLevel());
        map.put("financialArea",
                getFinancialArea());
        map.put("Owner", getCounterBookingOwner());
        // With a null container, only the time level, financial area and owner are written.
        if (container != null) {
            // A senior-configuration container only supplies panel data. The working key receives
            // a new empty container of the same type, and the associated data is looked up from
            // the owner's parent instead of the owner.
            if (container.getType() == CounterBookingContainerType.TYPE_SENIOR_CONFIGURATION) {
                container.fillPanelDataMap(map, type);

                // These are read from the model store before the map is pushed, so they hold the
                // values already set, not the ones collected above.
                FinancialAreaTreeDataNode financialArea = (FinancialAreaTreeDataNode) get("financialArea");
                TimeLevelTreeDataNode timeLevel = (TimeLevelTreeDataNode) get("TimeLevel");
                // the associated data is taken from the parent
                TreeDataNode owner = getCounterBookingOwner().getParent();
                // A root owner has no parent, so the lookup falls back to the owner itself.
                if (owner == null) {
                    owner = getCounterBookingOwner();
                }
                CounterBookingRulesDataContainer associatedContainer = getManager()
                        .getAssociatedContainer(
                                financialArea, timeLevel, owner, type);
                map.put(CounterBookingRulesSectionUtil
                        .getAssociatedKey(getCounterBookingOwner()),
                        associatedContainer != null ? associatedContainer
                                : null);
                map.put(type == CounterBookingContainerValueType.SALDO_PERIODIC_UPDATE ? "SaldoWithPeriodicUpdateAssociatedOwner"
                        : "DeltaAssociatedOwner",
                        getManager().getAssociatedOwner(financialArea, timeLevel,
                                owner, type));
                map.put(CounterBookingRulesSectionUtil
                        .getContainerType(getCounterBookingOwner()),
                        container.getType().createEmptyContainer(timeLevel, type));
            } else {
                // Any other container type becomes both the associated and the working container,
                // and the current owner is recorded as its associated owner.
                container.fillPanelDataMap(map, type);
                map.put(CounterBookingRulesSectionUtil
                        .getAssociatedKey(getCounterBookingOwner()), container);
                map.put(type == CounterBookingContainerValueType.SALDO_PERIODIC_UPDATE ? "SaldoWithPeriodicUpdateAssociatedOwner"
                        : "DeltaAssociatedOwner", getCounterBookingOwner());
                map.put(CounterBookingRulesSectionUtil
                        .getContainerType(getCounterBookingOwner()), container);
            }
        }

        for (Map.Entry<String, Object> entry : map.entrySet()) {
            super.set(entry.getKey(), entry.getValue());
        }
    }
}
