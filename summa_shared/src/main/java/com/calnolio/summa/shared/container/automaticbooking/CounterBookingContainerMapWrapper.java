/*
 * Holds the counter-booking rule containers of one tree node, keyed by value type, and answers
 * questions about the set as a whole. The constructor copies the given map into its own EnumMap,
 * so iteration follows enum order and later changes to the caller's map are not seen. The paste
 * summary joins the descriptions of the saldo and delta containers, and the check methods classify
 * entries as null, no-booking or active.
 */
package com.calnolio.summa.shared.container.automaticbooking;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.summa.shared.positionelement.TypeOwnerTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;

import java.io.Serializable;
import java.util.EnumMap;
import java.util.Map;

import ln.base_data.locale.DisplayDataFormatContextManager;

import org.jetbrains.annotations.NotNull;

public class CounterBookingContainerMapWrapper implements Serializable {

    /**
     * EnumMap rejects null keys but allows null values, and every check below treats a null value
     * as a possible entry.
     */
    private Map<CounterBookingContainerValueType, CounterBookingRulesDataContainer> containers = new EnumMap<>(
            CounterBookingContainerValueType.class);
    private TreeDataNode node;

    public CounterBookingContainerMapWrapper(TreeDataNode node, @NotNull Map<CounterBookingContainerValueType, CounterBookingRulesDataContainer> containers) {
        this.node = node;
        this.containers.putAll(containers);
    }

    public CounterBookingRulesDataContainer getCounterBookingRulesDataContainer(CounterBookingContainerValueType type) {
        return containers.get(type);
    }

    /**
     * An empty map yields the senior-configuration type text. Otherwise the result is "saldo |
     * delta", with a side left empty when its entry is missing: a lone delta container gives " |
     * <type>: <report text>".
     */
    public String generatePasteString(TimeLevelTreeDataNode container) {
        if (containers.isEmpty()) {
            return CounterBookingContainerType.TYPE_SENIOR_CONFIGURATION.toString();
        } else {
            StringBuilder sb = new StringBuilder();
            CounterBookingRulesDataContainer saldoPart = containers.get(CounterBookingContainerValueType.SALDO_PERIODIC_UPDATE);
            CounterBookingRulesDataContainer deltaPart = containers.get(CounterBookingContainerValueType.DELTA);
            sb.append(saldoPart != null ? describeContainer(saldoPart, container) : "");
            sb.append(" | ");
            sb.append(deltaPart != null ? describeContainer(deltaPart, container) : "");
            return sb.toString();
        }
    }

    /**
     * True when some entry is neither null nor a NoBookingRulesDataContainer. This is always the
     * negation of isOnlyNoBookingRulesDataContainer, so an empty map gives false here and true
     * there.
     */
    public boolean hasActiveConfiguration() {
        boolean hasAny = false;
        for (CounterBookingRulesDataContainer rulesDataContainer : containers.values()) {
            hasAny |= rulesDataContainer != null && !(rulesDataContainer instanceof NoBookingRulesDataContainer);
        }
        return hasAny;
    }

    public boolean isOnlyNoBookingRulesDataContainer() {
        boolean onlyNoBookingTypes = true;
        for (CounterBookingRulesDataContainer rulesDataContainer : containers.values()) {
            onlyNoBookingTypes &= rulesDataContainer == null || rulesDataContainer instanceof NoBookingRulesDataContainer;
        }
        return onlyNoBookingTypes;
    }

    private String describeContainer(CounterBookingRulesDataContainer container, TimeLevelTreeDataNode treeContext) {
        return container.getType().toString() + ": " + DisplayDataFormatContextManager.toDisplayString(container.getReportGenerator(treeContext).createTextOutput());
    }

    /**
     * For a TypeOwnerTreeDataNode with a null type, one null entry is enough; for any other node,
     * every entry must be null. For example, {SALDO: x, DELTA: null} counts as null only for a
     * typeless owner, and an empty map counts as null only in the second case.
     */
    public boolean isNull() {
        if (node instanceof TypeOwnerTreeDataNode && ((TypeOwnerTreeDataNode) node).getType() == null) {
            return anyContainerNull();
        } else {
            return allContainersNull();
        }
    }

    private boolean allContainersNull() {
        boolean allNull = true;
        for (CounterBookingRulesDataContainer dataContainer : containers.values()) {
            allNull &= dataContainer == null;
        }
        return allNull;
    }

    private boolean anyContainerNull() {
        for (CounterBookingRulesDataContainer dataContainer : containers.values()) {
            if (dataContainer == null) {
                return true;
            }
        }
        return false;
    }


}
