package com.calnolio.summa.client.sections.audittrail.dpsectiontabs.permissions;

/**
 * Cell kinds of the period permission table; the builder rejects UNKNOWN.
 */
public enum AuditTrailPeriodTableItemType {
    SELECT_ALL_AREA,
    SELECT_COMPLETE_ROW,
    SELECT_COMPLETE_COLUMN,
    SELECT_ITEM,
    UNKNOWN
}
