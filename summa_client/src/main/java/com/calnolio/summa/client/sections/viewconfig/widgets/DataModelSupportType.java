/*
 * Lists the kinds of extra selection a dimension config field can offer besides dimension grid
 * rows, with each constant pairing its own acceptance check and the TreeAdapter that supplies its
 * choices. validateDimensionConfig is the entry point: it rejects a null config, then passes the
 * config's selected view and grid type to the constant's validateSelection, which throws
 * SelectionException with a German message on failure. Most constants reject a null selection when
 * the grid type is NO_GRID, and otherwise accept only nodes of their own tree data node class.
 * INCLUDING_FIXED_PERIOD uses a different rule based on the grid type and one shared fixed-period
 * node.
 */
package com.calnolio.summa.client.sections.viewconfig.widgets;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.selection.SelectionException;
import com.calnolio.summa.shared.container.financialviewconfig.FinancialViewConfig;
import com.calnolio.summa.shared.container.financialviewconfig.ValueFinancialViewColumnConfig;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.OrganisationElementTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.partner.LegalEntityPartnerValueProviderTreeDataNode;
import com.calnolio.summa.shared.fi.fi_currency2.gui.DisplayCurrencyTreeDataNode;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.ValuationLevelGroupTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.ValuationLevelTreeDataNode;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

/**
 * Defines the possible types for the Data Model Support. Each type contains I18N information and the validation
 * method for the type.
 */
public enum DataModelSupportType {

    /**
     * Only Dimension config grid rows can be selected.
     */
    ONLY_DIMENSION_ROWS {

        // Created once together with the enum constant, so every createSupport call on this
        // constant returns the same adapter instance. The other constants build a new adapter on
        // each call.
        private final TreeAdapter adapter = new EmptyTreeAdapter();

        @Override
        void validateSelection(IdentifiableView selection, FinancialViewConfig.DimensionGridType diGridType) throws SelectionException {
            // Only a missing selection without a grid is rejected; any non-null selection passes,
            // whatever its node type.
            if (selection == null && diGridType == FinancialViewConfig.DimensionGridType.NO_GRID) {
                throw new SelectionException(UIText.DE("Bitte wählen Sie eine Zeile der Dimensionsleiste!"));
            }
        }

        @Override
        TreeAdapter createSupport() {
            return adapter;
        }
    },

    /**
     * Valuation levels or valuation groups can be selected.
     */
    INCLUDING_VALUATION_LEVELS {
        @Override
        void validateSelection(IdentifiableView selection, FinancialViewConfig.DimensionGridType diGridType) throws SelectionException {
            // && binds tighter than ||, so this rejects either no selection with NO_GRID, or a
            // non-null selection that is neither a valuation level nor a valuation level group.
            if (selection == null && diGridType == FinancialViewConfig.DimensionGridType.NO_GRID || isNotGroupOrLevel(selection)) {
                throw new SelectionException(UIText.DE("Bitte wählen Sie eine Zeile der Dimensionsleiste, eine Bewertungsebene oder eine Bewertungsebenengruppe!"));
            }
        }

        private boolean isNotGroupOrLevel(IdentifiableView selection) {
            // A null selection counts as acceptable here, because the null case is decided by the
            // grid check in validateSelection.
            return selection != null && ! (selection instanceof ValuationLevelGroupTreeDataNode) && ! (selection instanceof ValuationLevelTreeDataNode);
        }

        @Override
        TreeAdapter createSupport() {
            return new ValuationLevelTreeAdapter();
        }
    },

    /**
     * Time levels can be selected.
     */
    INCLUDING_TIME_LEVELS {
        @Override
        void validateSelection(IdentifiableView selection, FinancialViewConfig.DimensionGridType diGridType) throws SelectionException {
            // A null selection passes when a grid row is chosen. For example, null with FIRST_GRID
            // is accepted, while a non-null node that is not a time level is always rejected.
            if (selection == null && diGridType == FinancialViewConfig.DimensionGridType.NO_GRID || (selection != null && ! (selection instanceof TimeLevelTreeDataNode))) {
                throw new SelectionException(UIText.DE("Bitte wählen Sie eine Zeile der Dimensionsleiste oder eine Datenebene!"));
            }
        }

        @Override
        TreeAdapter createSupport() {
            return new TimeLevelDimensionConfigSelectionFieldDataModelSupport();
        }
    },

    /**
     * Consolidatables can be selected.
     */
    INCLUDING_CONSOLIDATABLES {
        @Override
        void validateSelection(IdentifiableView selection, FinancialViewConfig.DimensionGridType diGridType) throws SelectionException {
            // isConsolidatableSelection returns true for selections that must be refused, so a
            // true result throws here.
            if (selection == null && diGridType == FinancialViewConfig.DimensionGridType.NO_GRID || isConsolidatableSelection(selection)) {
                throw new SelectionException(UIText.DE("Bitte wählen Sie eine Zeile der Dimensionsleiste oder ein Organisationselement!"));
            }
        }

        private boolean isConsolidatableSelection(IdentifiableView selection) {
            // Rejects any non-null node that is not an organisation element, and rejects
            // organisation elements whose delegate class is the persistent organisation folder.
            // Because || short-circuits, getDelegateClass is called only on organisation element
            // nodes.
            return selection != null && (! (selection instanceof OrganisationElementTreeDataNode) ||
                    selection.getDelegateClass().equals("com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.PersistentOrganisationFolder"));
        }

        @Override
        TreeAdapter createSupport() {
            return new FilteredOrganisationTreeAdapter();
        }
    },

    /**
     * Transaction currencies can be selected.
     */
    INCLUDING_TRANSACTION_CURRENCIES {
        @Override
        void validateSelection(IdentifiableView selection, FinancialViewConfig.DimensionGridType diGridType) throws SelectionException {
            // Accepts either a null selection with a grid other than NO_GRID, or a
            // TransactionCurrencyTreeDataNode, the same pattern as the display currency and
            // partner checks.
            if (selection == null && diGridType == FinancialViewConfig.DimensionGridType.NO_GRID || (selection != null && ! (selection instanceof TransactionCurrencyTreeDataNode))) {
                throw new SelectionException(UIText.DE("Bitte wählen Sie eine Zeile der Dimensionsleiste oder eine Transaktionswährung!"));
            }
        }

        @Override
        TreeAdapter createSupport() {
            return new PartialCurrencyTreeAdapter();
        }
    },

    /**
     * Display currencies can be selected.
     */
    INCLUDING_DISPLAY_CURRENCIES {
        @Override
        void validateSelection(IdentifiableView selection, FinancialViewConfig.DimensionGridType diGridType) throws SelectionException {
            if (selection == null && diGridType == FinancialViewConfig.DimensionGridType.NO_GRID || (selection != null && ! (selection instanceof DisplayCurrencyTreeDataNode))) {
                throw new SelectionException(UIText.DE("Bitte wählen Sie eine Zeile der Dimensionsleiste oder eine Anzeigewährung!"));
            }
        }

        @Override
        TreeAdapter createSupport() {
            return new CurrencyTreeAdapter();
        }
    },

    /**
     * Legal entity partners can be selected.
     */
    INCLUDING_LEGALENTITYPARTNERS {
        @Override
        void validateSelection(IdentifiableView selection, FinancialViewConfig.DimensionGridType diGridType) throws SelectionException {
            if (selection == null && diGridType == FinancialViewConfig.DimensionGridType.NO_GRID || (selection != null && ! (selection instanceof LegalEntityPartnerValueProviderTreeDataNode))) {
                throw new SelectionException(UIText.DE("Bitte wählen Sie eine Zeile der Dimensionsleiste, einen Partner oder eine Partnergruppe!"));
            }
        }

        @Override
        TreeAdapter createSupport() {
            return new LegalEntityPartnerTreeAdapter();
        }
    },

    /**
     * Fixed Period is the only additional item that can be selected.
     */
    INCLUDING_FIXED_PERIOD {
        @Override
        void validateSelection(IdentifiableView selection, FinancialViewConfig.DimensionGridType diGridType) throws SelectionException {
            // Compares by identity against the one shared fixed-period node, so only that exact
            // instance counts as selected.
            boolean fixedPeriodIsSelected = (selection == PeriodDimensionConfigSelectionFieldDataModelSupport.FIXED_PERIOD_TREE_DATA_NODE);
            boolean dimensionGridIsFirstOrSecondGrid = diGridType == FinancialViewConfig.DimensionGridType.FIRST_GRID ||
                    diGridType == FinancialViewConfig.DimensionGridType.SECOND_GRID;

            // Passes when the grid is FIRST_GRID or SECOND_GRID regardless of the selection, or
            // when the fixed period is chosen. For example, NO_GRID with a null selection, or with
            // any other node, is rejected.
            if (dimensionGridIsFirstOrSecondGrid || fixedPeriodIsSelected) {
                //everything ok
            } else {
                throw new SelectionException(UIText.DE("Bitte wählen Sie eine Zeile der Dimensionsleiste oder einen festen Zeitraum!"));
            }
        }

        @Override
        TreeAdapter createSupport() {
            return new PeriodDimensionConfigSelectionFieldDataModelSupport();
        }
    };

    /**
     * Validates the current user input against this data model selection type
     * @param selection The current selected {@link IdentifiableView}.
     * @param diGridType The current selected {@link FinancialViewConfig.DimensionGridType}.
     * @throws SelectionException Thrown if the input is not matching this data model selection type.
     */
    abstract void validateSelection(IdentifiableView selection, FinancialViewConfig.DimensionGridType diGridType) throws SelectionException;

    /**
     * Validates the given {@link ValueFinancialViewColumnConfig.DimensionConfig} against this data model selection type
     * @param dimensionConfig  The {@link ValueFinancialViewColumnConfig.DimensionConfig} to validate
     * @throws SelectionException Thrown if the input is not matching this data model selection type.
     */
    void validateDimensionConfig(ValueFinancialViewColumnConfig.DimensionConfig dimensionConfig) throws SelectionException {
        // A missing config is reported with its own message before any type-specific check runs.
        if (dimensionConfig == null) {
            throw new SelectionException(UIText.DE("Bitte treffen Sie eine Auswahl!"));
        }
        // Delegates to the constant's own rule, using the view and grid type stored in the config.
        validateSelection(dimensionConfig.getDimensionIdentifiableView(), dimensionConfig.getDimensionGridType());
    }

    /**
     * Returns the tree adapter used by this data model selection type.
     */
    abstract TreeAdapter createSupport();
}
