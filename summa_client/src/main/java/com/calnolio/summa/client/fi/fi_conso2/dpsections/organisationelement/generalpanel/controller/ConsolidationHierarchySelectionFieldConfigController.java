/*
 * Supplies a selection-field config; the nested Adapter returns the one passed to its constructor
 * on every call, with no null check.
 */
package com.calnolio.summa.client.fi.fi_conso2.dpsections.organisationelement.generalpanel.controller;

import com.calnolio.summa.client.fi.fi_conso2.selectionfields.organisationelement.OrganisationElementSelectionFieldConfig;

public interface ConsolidationHierarchySelectionFieldConfigController {
    OrganisationElementSelectionFieldConfig getConfig();

    class Adapter implements ConsolidationHierarchySelectionFieldConfigController {
        private final OrganisationElementSelectionFieldConfig config;

        public Adapter(OrganisationElementSelectionFieldConfig config) {
            this.config = config;
        }

        @Override
        public OrganisationElementSelectionFieldConfig getConfig() {
            return config;
        }
    }
}
