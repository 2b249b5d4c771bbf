/*
 * Represents the senior configuration booking type, which keeps no rule data of its own. It has no
 * report generator, and the panel map methods do nothing. Cloning creates a fresh instance with
 * the same value type.
 */
package com.calnolio.summa.shared.container.automaticbooking;

import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;

import java.util.Map;

public final class SeniorConfigurationRulesDataContainer extends AbstractCounterBookingRulesDataContainer {

    /**
     * This constructor passes a null container type, unlike the two-argument one.
     */
    public SeniorConfigurationRulesDataContainer(final CounterBookingContainerValueType valueType) {
        super(null, valueType);
    }

    /**
     * The node argument is not used; only the type and the value type reach the base class.
     */
    public SeniorConfigurationRulesDataContainer(final TimeLevelTreeDataNode node, final CounterBookingContainerValueType valueType) {
        super(CounterBookingContainerType.TYPE_SENIOR_CONFIGURATION, valueType);
    }

    @Override
    public CounterBookingRulesDataContainer.ReportGenerator getReportGenerator(final TimeLevelTreeDataNode node) {
        // Callers must handle a null generator for this type.
        return null;
    }

    @Override
    public void updateBy(final Map<String, Object> valueMap, final CounterBookingContainerValueType valueType) {

    }

    @Override
    public void fillPanelDataMap(final Map<String, Object> valueMap, final CounterBookingContainerValueType valueType) {

    }

    @Override
    public CounterBookingRulesDataContainer cloneContainer() {
        // Clones keep only the value type, and the node passed is null.
        return new SeniorConfigurationRulesDataContainer(null, this.getCounterBookingValueType());
    }
}
