package com.calnolio.summa.shared.datamodel;

import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;

/**
 * Optional hints that switch off single steps of an insert, delete or move operation. Each step
 * still runs unless its hint is given.
 */
public enum SummaOptionalStructureChangeHint implements OptionalStructureChangeHint
{

    /**
     * Optional information if list indices of sibling elements shall be updated when an insert, delete or move operation is executed
     */
    DO_NOT_UPDATE_LIST_INDICES_ON_SIBLINGS,

    /**
     * Optional information if children in the same list shall be checked for the same key when an insert or move operation is executed
     */
    DO_NOT_CHECK_CHILD_CONTAINED,

    /**
     * Optional information if values of all parents shall be updated when an insert, delete or move operation is executed
     */
    DO_NOT_UPDATE_PARENT_VALUES,

    DO_NOT_CALCULATE_CONSOLIDATION_BALANCE_SWITCH,

    DO_NOT_EXECUTE_CHANGE_ACTIONS,

}
