/*
 * Chooses which valuation level deltas a read includes; see isDeltaIncluded.
 */
package com.calnolio.summa.database.accountvalue.database;

public enum ValuationLevelValueAccess {
    DEFAULT, EXCLUDE_CONSOLIDATION_DELTAS, CONSOLIDATION_DELTAS_ONLY
}
