/*
 * Lists the ways an organisation element can be broken down for display. Each constant fixes a UI
 * message, a hierarchy type, a valuation level type and the workspace types where it applies. The
 * is* predicates compare the stored hierarchy or valuation level against a single value, so
 * callers can test behaviour without switching on constants. toString renders the message through
 * the display formatting context, so UI components show the enum as its text.
 */
package com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement;

import com.calnolio.summa.shared.fi.fi_conso2.datamodel.base.ConsolidatableWorkspaceType;

import java.io.Serializable;

import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;

import org.jetbrains.annotations.NotNull;

public enum PresentationType implements Serializable {

    /**
     * This is the only constant listed for two workspace types, accounting area and consolidation
     * area, and it selects no hierarchy.
     */
    NONE(UIText.GLOBAL("-"),
            HierarchyType.NONE,
            ValuationLevelType.COMBINED,
            ConsolidatableWorkspaceType.ACCOUNTING_AREA_WORKSPACE, ConsolidatableWorkspaceType.CONSOLIDATION_AREA_WORKSPACE
    ),
    /**
     * Both accounting area constants apply only to the accounting area workspace and combine
     * valuation levels.
     */
    ACCOUNTING_AREA_PRIMARY_HIERARCHY(
            UIText.DE("Aufriss nach Kostenstellen - Standardhierarchie des Buchungskreises"),
            HierarchyType.PRIMARY, ValuationLevelType.COMBINED,
            ConsolidatableWorkspaceType.ACCOUNTING_AREA_WORKSPACE
    ),
    ACCOUNTING_AREA_INDIVIDUAL_HIERARCHY(
            UIText.DE("Aufriss nach Kostenstellen - Hierarchie individuell festlegen"),
            HierarchyType.INDIVIDUAL, ValuationLevelType.COMBINED,
            ConsolidatableWorkspaceType.ACCOUNTING_AREA_WORKSPACE
    ),
    /**
     * Only this constant and the next use SEPARATED, so isSeperated is true for exactly these two.
     */
    CONSOLIDATION_AREA_VALUATION_LEVEL_SEPARATED_PRIMARY_HIERARCHY(
            UIText.DE("Bewertungsebenen getrennt - Standardhierarchie des Konsolidierungskreises"),
            HierarchyType.PRIMARY, ValuationLevelType.SEPARATED,
            ConsolidatableWorkspaceType.CONSOLIDATION_AREA_WORKSPACE
    ),
    CONSOLIDATION_AREA_VALUATION_LEVEL_SEPARATED_INDIVIDUAL_HIERARCHY(
            UIText.DE("Bewertungsebenen getrennt - Hierarchie individuell festlegen"),
            HierarchyType.INDIVIDUAL, ValuationLevelType.SEPARATED,
            ConsolidatableWorkspaceType.CONSOLIDATION_AREA_WORKSPACE
    ),
    CONSOLIDATION_AREA_VALUATION_LEVEL_COMBINED_PRIMARY_HIERARCHY(
            UIText.DE("Bewertungsebenen zusammen - Standardhierarchie des Konsolidierungskreises"),
            HierarchyType.PRIMARY, ValuationLevelType.COMBINED,
            ConsolidatableWorkspaceType.CONSOLIDATION_AREA_WORKSPACE
    ),
    CONSOLIDATION_AREA_VALUATION_LEVEL_COMBINED_INDIVIDUAL_HIERARCHY(
            UIText.DE("Bewertungsebenen zusammen - Hierarchie individuell festlegen"),
            HierarchyType.INDIVIDUAL, ValuationLevelType.COMBINED,
            ConsolidatableWorkspaceType.CONSOLIDATION_AREA_WORKSPACE
    ),
    // Group:
    CONSOLIDATION_UNIT_GROUP_PRIMARY_HIERARCHY(
            UIText.DE("Standardhierarchie des Konsolidierungskreises"),
            HierarchyType.PRIMARY, ValuationLevelType.COMBINED,
            ConsolidatableWorkspaceType.CONSOLIDATION_AREA_WORKSPACE
    ),
    /**
     * This constant and the previous one serve unit groups; they differ only in hierarchy and both
     * combine valuation levels.
     */
    CONSOLIDATION_UNIT_GROUP_INDIVIDUAL_HIERARCHY(
            UIText.DE("Hierarchie individuell festlegen"),
            HierarchyType.INDIVIDUAL, ValuationLevelType.COMBINED,
            ConsolidatableWorkspaceType.CONSOLIDATION_AREA_WORKSPACE
    );

    private final UIText      message;
    private final HierarchyType       hierarchyType;
    private final ValuationLevelType valuationLevelType;
    /**
     * Comes from the constructor's varargs, so it holds each constant's workspace types in the
     * order they are listed.
     */
    private       ConsolidatableWorkspaceType[]
                              consolidatableWorkspaceTypes;

    //~ Creation ------------------------------------------------------------------------------------------

    PresentationType( @NotNull final UIText message,
                      final HierarchyType hierarchyType,
                      final ValuationLevelType valuationLevelType,
                      final ConsolidatableWorkspaceType... forConsolidatableWorkspaceTypes ) {
        this.message = message;
        this.hierarchyType = hierarchyType;
        this.valuationLevelType = valuationLevelType;
        this.consolidatableWorkspaceTypes = forConsolidatableWorkspaceTypes;
    }

    //~ Methods -------------------------------------------------------------------------------------------

    /**
     * Returns the UIText used for the User Interface.
     *
     * @return the displayed message.
     */
    @NotNull
    public UIText getMessage() {
        return message;
    }


    /**
     * Returns the value for #consolidatableWorkspaceType.
     *
     * @return the value of consolidatableWorkspaceType.
     */
    @NotNull
    public ConsolidatableWorkspaceType[] getConsolidatableWorkspaceType() {
        // Returns the constant's own array, not a copy. Callers must not write into it, or they
        // change the constant for every user.
        return consolidatableWorkspaceTypes;
    }

    public boolean isIndividual() {
        // NONE gives false here and in isPrimary.
        return hierarchyType == HierarchyType.INDIVIDUAL;
    }

    public boolean isPrimary() {
        return hierarchyType == HierarchyType.PRIMARY;
    }

    /**
     * True for seven of the nine constants, including NONE.
     */
    public boolean isCombined() {
        return valuationLevelType == ValuationLevelType.COMBINED;
    }
    public boolean isSeperated() {
        return valuationLevelType == ValuationLevelType.SEPARATED;
    }

    public HierarchyType getHierarchyType() {
        return hierarchyType;
    }

    // Returns the String used for the User Interface.
    @Override
    public String toString() {
        return DisplayDataFormatContextManager.toDisplayString( getMessage() );
    }
}
