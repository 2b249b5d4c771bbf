/*
 * Defines how computed value arrays reach persistent storage. updatePersistentValue writes a map
 * of keyed value arrays into a value index, and updatePositionSaldoSwitchValue writes one long
 * array into the position-saldo-switch totals store. UPDATE_IMMEDIATELY applies both directly
 * against the current databases. The static helper finds or creates the matching PersistentValue
 * in an index, merges the values and removes the value if it became empty. It then returns the
 * value so callers can still test its emptiness.
 */
package com.calnolio.summa.database.accountvalue.database;

import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialValueHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartner;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.database.model.financial.FinancialPosition;
import com.calnolio.summa.database.model.financial.ValueHolder;

import java.util.Map;

import ln.imdb.persistent.LongArray;
import ln.imdb.persistent.indices.MultiKeyIndex;

interface PersistentValueUpdater2 {
  /**
   * Each call writes at once into the current databases; nothing is buffered between calls.
   */
  PersistentValueUpdater2 UPDATE_IMMEDIATELY = new PersistentValueUpdater2() {
    @Override
    public void updatePersistentValue(ValueHolder valueHolder, FinancialValueHolder financialValueHolder,
        TimeLevel timeLevel,
        ValuationLevel valuationLevel,
        DisplayCurrency currencyTo,
        LegalEntityPartner partner, TransactionCurrency transactionCurrency,
        TransactionType businessEventValueFlow,
        boolean addValues, boolean clearIfEmpty, Map<EnhancedValueKey, LongArray> plainValues) {
      DefaultValuesDatabase valuesDatabase = DefaultValuesDatabase.currentDatabase();
      // The index is keyed by valueHolder and is created on demand when absent.
      MultiKeyIndex<PersistentValue> index =
          valuesDatabase.getOrCreateIndex(valueHolder);
      PersistentValue persistentValue = PersistentValueUpdater2.updatePersistentValueInIndex(
          valuesDatabase, index, valueHolder, financialValueHolder, timeLevel, valuationLevel, currencyTo,
          partner, transactionCurrency, businessEventValueFlow, addValues, clearIfEmpty, plainValues);
      // The helper has already removed an empty value from the index. When the value ended up
      // empty, the holder's index is then passed to removeEmptyIndex, which decides whether to
      // drop it.
      if (persistentValue.isEmpty()) {
        valuesDatabase.removeEmptyIndex(index, valueHolder);
      }
    }

    @Override
    public void updatePositionSaldoSwitchValue(FinancialPosition valueHolder, FinancialValueHolder financialValueHolder,
        TimeLevel timeLevel,
        ValuationLevel valuationLevel,
        DisplayCurrency currencyTo,
        LegalEntityPartnerItem partner,
        TransactionType businessEventValueFlow, boolean transactionCurrency, LongArray plainValues) {
      // Looks up or creates the total for this exact key combination. A TransactionCurrency is not
      // part of this key; the boolean flag is handed to applyLongArray together with the values
      // instead.
      AbstractPersistentValue value = PositionSaldoSwitchTotalValuesDatabase.getCurrentDatabase()
          .getOrCreateValue(valueHolder, financialValueHolder, timeLevel, valuationLevel,
              currencyTo, partner, businessEventValueFlow);
      value.applyLongArray(plainValues, transactionCurrency);
      // Called after applying, so a total that nets to empty is cleared right away.
      value.clearIfEmpty();
    }
  };

  /**
   * addValues and clearIfEmpty are passed on to PersistentValue.addAllValueEntries. The map holds
   * one long array per EnhancedValueKey.
   */
  void updatePersistentValue(ValueHolder valueHolder, FinancialValueHolder financialValueHolder, TimeLevel timeLevel,
      ValuationLevel valuationLevel,
      DisplayCurrency currencyTo, LegalEntityPartner partner, TransactionCurrency transactionCurrency,
      TransactionType businessEventValueFlow,
      boolean addValues, boolean clearIfEmpty, Map<EnhancedValueKey, LongArray> plainValues);

  /**
   * Compared with updatePersistentValue, this takes a LegalEntityPartnerItem, a boolean flag in
   * place of a TransactionCurrency, and a single array in place of a keyed map.
   */
  void updatePositionSaldoSwitchValue(FinancialPosition valueHolder, FinancialValueHolder financialValueHolder,
      TimeLevel timeLevel,
      ValuationLevel valuationLevel,
      DisplayCurrency currencyTo, LegalEntityPartnerItem ownplan, TransactionType businessEventValueFlow,
      boolean transactionCurrency,
      LongArray plainValues);

  /**
   * index must be the index of valuesDatabase for valueHolder. The value is returned even after
   * being removed from the index, so callers can still call isEmpty on it.
   */
  static PersistentValue updatePersistentValueInIndex(DefaultValuesDatabase valuesDatabase,
      MultiKeyIndex<PersistentValue> index,
      ValueHolder valueHolder, FinancialValueHolder financialValueHolder, TimeLevel timeLevel,
      ValuationLevel valuationLevel,
      DisplayCurrency currencyTO, LegalEntityPartner legalEntityPartner,
      TransactionCurrency transactionCurrency,
      TransactionType businessEventValueFlow, boolean addValues,
      boolean clearIfEmpty, Map<EnhancedValueKey, LongArray> plainValues) {
    // finds or creates the exact PersistentValue
    PersistentValue persistentValue = valuesDatabase.getOrCreateValueInIndex(index, valueHolder,
        financialValueHolder, timeLevel, valuationLevel,
        currencyTO, legalEntityPartner, transactionCurrency, businessEventValueFlow);
    // update with new values
    persistentValue.addAllValueEntries(plainValues, addValues, clearIfEmpty);
    // remove empty values
    valuesDatabase.removeEmptyValue(index, persistentValue);
    return persistentValue;
  }
}
