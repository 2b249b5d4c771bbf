package com.calnolio.summa.shared.container.businessevent.legalconsolidation;

/**
 * Options how far the consolidation should be done.
 */
public enum LegalConsolidationUpdateType {
    /**
     * The lowest level of consolidation process: only the values for the consolidation relations or combinations are updated.
     */
    COMBINATION_VALUES,

    /**
     * The combination values are calculated, but the relations are not.
     */
    COMBINATIONS_COMPLETE,

    /**
     * Executes the whole consolidation process: Creates relations and combinations and updates the values of all of them afterwards.
     */
    COMPLETE
}
