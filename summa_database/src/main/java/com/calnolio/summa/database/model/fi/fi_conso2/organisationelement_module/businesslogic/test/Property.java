/*
 * Defines single checkable aspects of a consolidatable element for the snapshot tests. Each
 * implementation holds an expected value and check compares it with the element; getName labels
 * the property in the "Wrong property" message produced by ConsolidatableSnapshotElement. The
 * nested classes compare name, symbol, row format ID, the individual-settings flag and attribute
 * values.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.test;

import com.calnolio.lisa.util.CollectionUtil;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.ConsolidatableElement;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.OrganisationElementReference;

import java.util.HashMap;
import java.util.Map;

import ln.base_data.other.RowFormat;
import ln.base_data.other.Symbol;
import ln.base_locale.BaseLocaleManager;
import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;

public interface Property {

    /**
     * Returns true when the element has the expected value; a false result becomes an error line
     * for that element.
     */
    boolean check(@NotNull ConsolidatableElement<?> organisationElement);

    String getName();

    class NameProperty implements Property {

        private final String expectedName;

        public NameProperty(String expectedName) {
            this.expectedName = expectedName;
        }

        @Override
        public boolean check(@NotNull ConsolidatableElement<?> organisationElement) {
            // Formats the name the same way ConsolidatableSnapshotElement.check does, so both
            // comparisons agree on what the name text is.
            return Util.equals(organisationElement.getNameData().format(BaseLocaleManager.getDataFormatContext()).stringValue(), expectedName);
        }

        @Override
        public String getName() {
            // Reports the simple class name, e.g. "SymbolProperty", not the expected value.
            return this.getClass().getSimpleName();
        }
    }

    class SymbolProperty implements Property {

        private final Symbol symbol;

        public SymbolProperty(Symbol symbol) {
            this.symbol = symbol;
        }

        @Override
        public boolean check(@NotNull ConsolidatableElement<?> organisationElement) {
            return Util.equals(organisationElement.getSymbol(), symbol);
        }

        @Override
        public String getName() {
            return this.getClass().getSimpleName();
        }
    }

    class RowFormatProperty implements Property {

        private final int rowFormatId;

        public RowFormatProperty(RowFormat rowFormat) {
            // Only the ID is kept, so the check compares IDs and not RowFormat objects.
            this.rowFormatId = rowFormat.getRowFormatID();
        }

        public RowFormatProperty(int rowFormatId) {
            this.rowFormatId = rowFormatId;
        }

        @Override
        public boolean check(@NotNull ConsolidatableElement<?> organisationElement) {
            return Util.equals(organisationElement.getRowFormatID(), rowFormatId);
        }

        @Override
        public String getName() {
            return this.getClass().getSimpleName();
        }
    }

    class UseIndividualSettingsProperty implements Property {

        private final boolean useIndividualSettings;

        public UseIndividualSettingsProperty(boolean useIndividualSettings) {
            this.useIndividualSettings = useIndividualSettings;
        }

        @Override
        public boolean check(@NotNull ConsolidatableElement<?> organisationElement) {
            // Elements that are not an OrganisationElementReference always fail, even when false
            // is expected.
            return organisationElement instanceof OrganisationElementReference
                    && Util.equals(((OrganisationElementReference) organisationElement).useIndividualProperties(), useIndividualSettings);
        }

        @Override
        public String getName() {
            return this.getClass().getSimpleName();
        }
    }

    class AttributeValueMapProperty implements Property {


        private final Map<String, Object> attributeValues = new HashMap<>();

        public AttributeValueMapProperty(@NotNull final Map<String, Object> map) {

            // The given entries are copied at construction, so later changes to the caller's map
            // do not change what is checked.
            this.attributeValues.putAll(map);

        }

        @Override
        public boolean check(@NotNull ConsolidatableElement<?> organisationElement) {

            Map organisationElementAttributeValuesMap =

                    ModelRoot.current().getAttributeValueModel().getAttributeValueMap(organisationElement);

            return CollectionUtil.hasSameContent(attributeValues, organisationElementAttributeValuesMap);

        }

        @Override
        public String getName() {
            return this.getClass().getSimpleName();
        }

    }

}
