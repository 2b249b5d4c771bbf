/*
 * Loads and edits the counter-booking rule containers of the tree node currently selected in the
 * explorer, with one container per value type. loadData takes the owner from the context and looks
 * up that owner's wrapper from the manager by financial area and time level. It then runs
 * doLoadContainer once for each value type, and each run writes an ordered batch of panel values
 * into the model's key-value store through super.set. Later calls to set with a container key go
 * through doSetContainer and rebuild the same batch of keys. getContainer reads both containers
 * back and updates them from the current model map.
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

/**
 * Model for the detail panel section that provides the methods to
 * edit counter booking.
 */
public class CounterBookingRulesFolderDPSectionModel extends AbstractCounterBookingRulesDPSectionModel {

    public void activate() {
        // void
    }

    public void deactivate() {
        // void
    }

    /**
     * The owner must be set first, because the wrapper lookup and every doLoadContainer call read
     * it; a null wrapper from the map lookup makes each value type start from an empty container.
     * The changed flag is cleared only after all super.set calls of the load have run.
     */
    public void loadData() throws LoadDataException {
        setCounterBookingOwner((TreeDataNode) context.getCurrentExplorerNode());
        CounterBookingContainerMapWrapper wrapper = getManager().getCounterBookingMap(getFinancialArea(), getTimeLevel()).get(getCounterBookingOwner());
        loadAllContainers(wrapper);
        propHasChanged().set(false);
    }

    /**
     * Only the two container keys are routed to doSetContainer; a value that is not a container
     * throws ClassCastException at the cast, while null passes the cast and leaves only the three
     * context keys to be rewritten.
     */
    @Override
    public void set(String s, Object o) {
        // In this model we manage separately the two containers using key-value mechanism
        if (Util.equals(s, "SaldoWithPeriodicUpdateContainer")) {
            doSetContainer((CounterBookingRulesDataContainer) o, CounterBookingContainerValueType.SALDO_PERIODIC_UPDATE);
        } else if (Util.equals(s, "DeltaContainer")) {
            doSetContainer((CounterBookingRulesDataContainer) o, CounterBookingContainerValueType.DELTA);
        } else {
            super.set(s, o); // manages everything else
        }
    }

    /**
     * Returns the single edit-mode lock OID if at least one container key holds a container
     * instance, and an empty set otherwise; instanceof is false for null, so unset keys never
     * trigger a lock.
     */
    protected Set<Long> getOIDsToLock() {
        if (get("SaldoWithPeriodicUpdateContainer") instanceof CounterBookingRulesDataContainer
                || get("DeltaContainer") instanceof CounterBookingRulesDataContainer) {
            // only locks if any of the containers is set
            return Collections.singleton(getCounterBookingLockContainer().getEditModeLockObjectOID());
        } else {
            return Collections.emptySet();
        }
    }

    @Override
    protected void doLoadContainer(CounterBookingContainerMapWrapper containerWrapper, CounterBookingContainerValueType valueType) {
        // LinkedHashMap keeps insertion order, so super.set receives TimeLevel, financialArea and
        // Owner before the panel values and container keys; a key that fillPanelDataMap writes
        // again keeps its first position.
        Map<String, Object> accumulationMap = new LinkedHashMap<String, Object>();
        accumulationMap.put("TimeLevel", getTimeLevel());
        accumulationMap.put("financialArea", getFinancialArea());
        accumulationMap.put("Owner", getCounterBookingOwner());
        // A null wrapper gives a null container and therefore the empty-container branch below.
        CounterBookingRulesDataContainer counterBookingRulesDataContainer = containerWrapper != null ? containerWrapper
                .getCounterBookingRulesDataContainer(valueType) : null;

        // Only SALDO_PERIODIC_UPDATE selects the SaldoWithPeriodicUpdate keys; every other value
        // type writes to the Delta keys.
        boolean isSaldoWithPeriodicUpdate = valueType == CounterBookingContainerValueType.SALDO_PERIODIC_UPDATE;

        if (counterBookingRulesDataContainer != null) {
            // When a stored container exists, it supplies the panel values, acts as its own
            // associated container with the current owner as associated owner, and the editable
            // slot receives the result of cloneContainer rather than the wrapper's instance.
            counterBookingRulesDataContainer.fillPanelDataMap(accumulationMap, valueType);
            accumulationMap
                    .put(isSaldoWithPeriodicUpdate ? "SaldoWithPeriodicUpdateAssociatedContainer" : "DeltaAssociatedContainer",
                            counterBookingRulesDataContainer);
            accumulationMap.put(
                    valueType == CounterBookingContainerValueType.SALDO_PERIODIC_UPDATE ? "SaldoWithPeriodicUpdateAssociatedOwner"
                            : "DeltaAssociatedOwner", getCounterBookingOwner());
            accumulationMap.put(isSaldoWithPeriodicUpdate ? "SaldoWithPeriodicUpdateContainer" : "DeltaContainer",
                    counterBookingRulesDataContainer.cloneContainer());
        } else {
            // create empty container
            CounterBookingRulesDataContainer dc = CounterBookingContainerType.TYPE_SENIOR_CONFIGURATION.createEmptyContainer(
                    getTimeLevel(), valueType);
            dc.fillPanelDataMap(accumulationMap, valueType);
            CounterBookingRulesDataContainer associatedCounterBookingRulesDataContainer = getManager().getAssociatedContainer(
                    getFinancialArea(), getTimeLevel(), getCounterBookingOwner(), valueType);
            accumulationMap.put(isSaldoWithPeriodicUpdate ? "SaldoWithPeriodicUpdateAssociatedContainer" : "DeltaAssociatedContainer",
                    associatedCounterBookingRulesDataContainer != null ? associatedCounterBookingRulesDataContainer : null);
            accumulationMap.put(
                    valueType == CounterBookingContainerValueType.SALDO_PERIODIC_UPDATE ? "SaldoWithPeriodicUpdateAssociatedOwner"
                            : "DeltaAssociatedOwner",
                    getManager().getAssociatedOwner(getFinancialArea(), getTimeLevel(), getCounterBookingOwner(), valueType));
            accumulationMap.put(isSaldoWithPeriodicUpdate ? "SaldoWithPeriodicUpdateContainer" : "DeltaContainer", dc);
        }

        // Writing through super.set bypasses this class's set override, so the container keys are
        // stored directly and are not routed back into doSetContainer.
        for (Map.Entry<String, Object> entry : accumulationMap.entrySet()) {
            super.set(entry.getKey(), entry.getValue());
        }
    }

    @Override
    protected void doSetContainer(CounterBookingRulesDataContainer container, CounterBookingContainerValueType valueType) {
        Map<String, Object> accumulationMap = new LinkedHashMap<String, Object>();
        accumulationMap.put("TimeLevel", getTimeLevel());
        accumulationMap.put("financialArea", getFinancialArea());
        accumulationMap.put("Owner", getCounterBookingOwner());

        // A null container skips this block, so only the three context keys are written.
        if (container != null) {
            boolean isSaldoWithPeriodicUpdate = valueType == CounterBookingContainerValueType.SALDO_PERIODIC_UPDATE;
            // A senior-configuration container does not go into the editable slot. Its panel
            // values are taken, the associated data is resolved against the owner's parent, and
            // the slot receives a fresh empty container of the same type.
            if (container.getType() == CounterBookingContainerType.TYPE_SENIOR_CONFIGURATION) {
                container.fillPanelDataMap(accumulationMap, valueType);

                // These read the financial area and time level that are already stored in the
                // model, not the batch being built, which is applied only at the end.
                FinancialAreaTreeDataNode financialArea = (FinancialAreaTreeDataNode) get("financialArea");
                TimeLevelTreeDataNode timeLevel = (TimeLevelTreeDataNode) get("TimeLevel");
                TreeDataNode owner = getCounterBookingOwner().getParent();
                // A root owner with no parent is used as its own lookup owner.
                owner = owner == null ? getCounterBookingOwner() : owner;

                CounterBookingRulesDataContainer associatedCounterBookingRulesDataContainer = getManager().getAssociatedContainer(
                        financialArea, timeLevel, owner, valueType);

                accumulationMap.put(isSaldoWithPeriodicUpdate ? "SaldoWithPeriodicUpdateAssociatedContainer"
                        : "DeltaAssociatedContainer",
                associatedCounterBookingRulesDataContainer != null ? associatedCounterBookingRulesDataContainer : null);
                accumulationMap.put(
                        valueType == CounterBookingContainerValueType.SALDO_PERIODIC_UPDATE ? "SaldoWithPeriodicUpdateAssociatedOwner"
                                : "DeltaAssociatedOwner", getManager().getAssociatedOwner(financialArea, timeLevel, owner, valueType));
                accumulationMap.put(isSaldoWithPeriodicUpdate ? "SaldoWithPeriodicUpdateContainer" : "DeltaContainer",
                        container.getType().createEmptyContainer(timeLevel, valueType));
            } else {
                // Any other container type becomes the associated container and the editable
                // container, with the current owner as associated owner.
                container.fillPanelDataMap(accumulationMap, valueType);
                accumulationMap.put(isSaldoWithPeriodicUpdate ? "SaldoWithPeriodicUpdateAssociatedContainer" : "DeltaAssociatedContainer",
                        container);
                accumulationMap.put(
                        valueType == CounterBookingContainerValueType.SALDO_PERIODIC_UPDATE ? "SaldoWithPeriodicUpdateAssociatedOwner"
                                : "DeltaAssociatedOwner",
                        getCounterBookingOwner());
                accumulationMap.put(isSaldoWithPeriodicUpdate ? "SaldoWithPeriodicUpdateContainer" : "DeltaContainer", container);
            }
        }

        for (Map.Entry<String, Object> entry : accumulationMap.entrySet()) {
            super.set(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Each collected container is updated from the whole model map for its own value type, so
     * panel edits are folded back in before the map is returned in enum declaration order.
     */
    protected Map<CounterBookingContainerValueType, CounterBookingRulesDataContainer> getContainer() {
        Map<String, Object> targetBookingDataContainerMap = getMap();
        Map<CounterBookingContainerValueType, CounterBookingRulesDataContainer> result = collectContainers();
        for (Map.Entry<CounterBookingContainerValueType, CounterBookingRulesDataContainer> entry : result.entrySet()) {
            entry.getValue().updateBy(targetBookingDataContainerMap, entry.getKey());
        }
        return result;
    }

    private Map<CounterBookingContainerValueType, CounterBookingRulesDataContainer> collectContainers() {
        // The map is filled from exactly the two container keys, and each stored value is cast as
        // it is read.
        Map<CounterBookingContainerValueType, CounterBookingRulesDataContainer> result = new EnumMap<CounterBookingContainerValueType, CounterBookingRulesDataContainer>(
                CounterBookingContainerValueType.class);
        result.put(CounterBookingContainerValueType.SALDO_PERIODIC_UPDATE,
                (CounterBookingRulesDataContainer) get("SaldoWithPeriodicUpdateContainer"));
        result.put(CounterBookingContainerValueType.DELTA, (CounterBookingRulesDataContainer) get("DeltaContainer"));
        return result;
    }

    /**
     * Loads all containers in the container wrapper. If wrapper is null, new empty containers will be used instead.
     */
    private void loadAllContainers(CounterBookingContainerMapWrapper wrapper) {
        // Each pass writes its own value-type keys and also writes the shared TimeLevel,
        // financialArea and Owner keys again.
        for (CounterBookingContainerValueType type : CounterBookingContainerValueType.values()) {
            doLoadContainer(wrapper, type);
        }
    }

}
