/*
 * Gives cache keys value equality over all six fields. Two keys built from the same IDs and value
 * type therefore find the same map entry, and the setters let one key be refilled field by field.
 */
package com.calnolio.summa.database.model.businessevent.accountvalueupdate.ledger;

/**
 * Key of a cached value array: valuation level, display currency, partner, financial value holder,
 * transaction group and value type. A mutable key: changing a field while the key sits in a hash
 * map breaks lookups for that entry.
 */
class LedgerCacheKey {
  /**
   * Marks an ID field that has not been filled.
   */
  private static final long UNSET_VALUE = -1L;

  private long valuationLevelId;
  private long displayCurrencyId;
  private long partnerId;
  private long financialValueHolderId;
  private long transactionGroupId;
  private SaldoSwitchValueType valueType;

  /**
   * Starts with every ID unset and the DEFAULT value type; the setters fill in the fields
   * afterwards.
   */
  LedgerCacheKey() {
    this(UNSET_VALUE, UNSET_VALUE, UNSET_VALUE, UNSET_VALUE, UNSET_VALUE, SaldoSwitchValueType.DEFAULT);
  }

  LedgerCacheKey(
    long valuationLevelId,
    long displayCurrencyId,
    long partnerId,
    long financialValueHolderId,
    long transactionGroupId,
    SaldoSwitchValueType valueType) {
    this.valuationLevelId = valuationLevelId;
    this.displayCurrencyId = displayCurrencyId;
    this.partnerId = partnerId;
    this.financialValueHolderId = financialValueHolderId;
    this.transactionGroupId = transactionGroupId;
    this.valueType = valueType;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    LedgerCacheKey that = (LedgerCacheKey) o;

    // Two keys are equal only when all five IDs and the value type match. A key with an unset
    // partner (-1) never equals one with a real partner ID.
    return valuationLevelId == that.valuationLevelId && displayCurrencyId == that.displayCurrencyId &&
      partnerId == that.partnerId &&
      financialValueHolderId == that.financialValueHolderId &&
      transactionGroupId == that.transactionGroupId && valueType == that.valueType;

  }

  @Override
  public int hashCode() {
    // Long.hashCode folds the high and low 32 bits of each ID. The results are combined with the
    // factor 31, so the same IDs in different fields usually give different hashes.
    int result = Long.hashCode(valuationLevelId);
    result = 31 * result + Long.hashCode(displayCurrencyId);
    result = 31 * result + Long.hashCode(partnerId);
    result = 31 * result + Long.hashCode(financialValueHolderId);
    result = 31 * result + Long.hashCode(transactionGroupId);
    result = 31 * result + valueType.hashCode();
    return result;
  }

  void setValuationLevelId(long id) {
    valuationLevelId = id;
  }

  void setDisplayCurrencyId(long id) {
    displayCurrencyId = id;
  }

  void setPartnerId(long id) {
    partnerId = id;
  }

  void setFinancialValueHolderId(long id) {
    financialValueHolderId = id;
  }

  void setTransactionGroupId(long id) {
    transactionGroupId = id;
  }

  void setValueType(SaldoSwitchValueType type) {
    valueType = type;
  }
}
