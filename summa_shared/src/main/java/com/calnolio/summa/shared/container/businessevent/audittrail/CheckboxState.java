package com.calnolio.summa.shared.container.businessevent.audittrail;

/**
 * State of a permission checkbox. PARTLY_CHECKED covers a mix of met and unmet conditions.
 */
public enum CheckboxState {
    /**
     * The checkbox does fulfill it's conditions and therefore will be shown as checked
     */
    CHECKED,
    /**
     * Hte checkbox does NOT fulfill it's conditions and therefore will be shown as unchecked
     */
    UNCHECKED,
    /**
     * The checkbox fulfills some but not all it's conditions and therefore will be shown as partly checked
     */
    PARTLY_CHECKED;
}
