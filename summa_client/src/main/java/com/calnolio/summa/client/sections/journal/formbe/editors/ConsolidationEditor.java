package com.calnolio.summa.client.sections.journal.formbe.editors;

import com.calnolio.lisa.widgets.table.LNTableCellType;

/**
 * This class defines some consolidation table cell editors.
 */
public final class ConsolidationEditor implements Editor {
    /**
     * Cell type identifier for consolidation hierarchies.
     */
    private static final String CONSOLIDATION_HIERARCHY_TYPE = "CONSOLIDATION_HIERARCHY";

    /**
     * Cell type identifier for units.
     */
    private static final String ABSTRACT_UNIT_TYPE = "ABSTRACT_UNIT";

    /**
     * A consolidation hierarchy is selected, multiple selection is allowed.
     */
    public static ConsolidationEditor CONSOLIDATION_HIERARCHY_EDITOR =
            new ConsolidationEditor(true, true, false, CONSOLIDATION_HIERARCHY_TYPE);
    /**
     * A unit can only be selected from a list of units, no limitation concerning
     * the number of selectable elements.
     */
    public static ConsolidationEditor MULTIPLE_SELECTION_UNIT_EDITOR =
            new ConsolidationEditor(false, true, true, ABSTRACT_UNIT_TYPE);
    /**
     * A unit can only be selected from a list of units, here has to be only
     * single selection.
     */
    public static ConsolidationEditor UNIT_EDITOR =
            new ConsolidationEditor(false, false, true, ABSTRACT_UNIT_TYPE);

    /**
     * Determines whether a consolidation hierarchy is used.
     */
    private final boolean useConsolidationHierarchy;

    /**
     * Determines whether multiple selection is allowed or not.
     */
    private final boolean allowMultipleSelection;

    /**
     * Determines whether only profit centers of the financial area are offered.
     */
    private final boolean onlyProfitCentersOfFinancialArea;

    /**
     * The name of the cell type (used for {@link #getCellType()}).
     */
    private final String cellTypeName;

    /**
     * Creates a new editor.
     *
     * @param cellTypeName the name of the new cell type
     */
    private ConsolidationEditor(boolean useConsolidationHierarchy, boolean allowMultipleSelection, boolean onlyProfitCentersOfFinancialArea, String cellTypeName) {
        // The constructor is private and the class final, so the three static editors above are
        // the only instances.
        this.useConsolidationHierarchy = useConsolidationHierarchy;
        this.allowMultipleSelection = allowMultipleSelection;
        this.onlyProfitCentersOfFinancialArea = onlyProfitCentersOfFinancialArea;
        this.cellTypeName = cellTypeName;
    }

    public boolean isUseConsolidationHierarchy() {
        return useConsolidationHierarchy;
    }

    public boolean isAllowMultipleSelection() {
        return allowMultipleSelection;
    }

    public boolean isOnlyProfitCentersOfFinancialArea() {
        return onlyProfitCentersOfFinancialArea;
    }

    /** {@inheritDoc} */
    @Override
    public LNTableCellType getCellType() {
        // A new cell type object is created on each call. Both unit editors share the name
        // ABSTRACT_UNIT and differ only in allowMultipleSelection.
        return new LNTableCellType(cellTypeName);
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        ConsolidationEditor consolidationEditor = (ConsolidationEditor) obj;
        if (allowMultipleSelection != consolidationEditor.allowMultipleSelection) {
            return false;
        }
        if (onlyProfitCentersOfFinancialArea != consolidationEditor.onlyProfitCentersOfFinancialArea) {
            return false;
        }
        if (useConsolidationHierarchy != consolidationEditor.useConsolidationHierarchy) {
            return false;
        }
        if (cellTypeName != consolidationEditor.cellTypeName) {
            return false;
        }

        return true;
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        // cellTypeName is never null, because it is only set from the two constants. For
        // UNIT_EDITOR (false, false, true) the result is 31 * (31 * (31 * 0 + 0) + 1) + the name's
        // hash, i.e. 31 + the name's hash.
        int result = useConsolidationHierarchy ? 1 : 0;
        result = 31 * result + (allowMultipleSelection ? 1 : 0);
        result = 31 * result + (onlyProfitCentersOfFinancialArea ? 1 : 0);
        result = 31 * result + cellTypeName.hashCode();
        return result;
    }
}
