/*
 * Selects which ledgers are wanted: sub ledger only, general ledger only, or both.
 */
package com.calnolio.summa.database.model.businessevent;

public enum WantedPlacementType {
  ONLY_SUB_LEDGER, 
  ONLY_GENERAL_LEDGER, 
  GENERAL_AND_SUB_LEDGER;
}
