package com.calnolio.summa.database.model.businessevent.accountvalueupdate.ledger;

/**
 * A mutable key. Changing a field while the key sits in a hash map breaks lookups for that entry.
 */
class LedgerCacheKey {
  private static final long UNSET_VALUE = -1L;

  private long accountId;
  private long timeLevelId;
  private long periodId;
  private long valuationLevelId;
  private long financialHolderId;
  private SaldoSwitchValueType valueType;

  LedgerCacheKey() {
    // All ids start at -1 with the DEFAULT type until the setters fill them.
    this(UNSET_VALUE, UNSET_VALUE, UNSET_VALUE, UNSET_VALUE, UNSET_VALUE, SaldoSwitchValueType.DEFAULT);
  }

  /**
   * The parameter order differs from the field order: the period comes before the valuation level,
   * and the time level comes last.
   */
  LedgerCacheKey(
    long accountId,
    long periodId,
    long valuationLevelId,
    long financialHolderId,
    long timeLevelId,
    SaldoSwitchValueType valueType) {
    this.accountId = accountId;
    this.periodId = periodId;
    this.valuationLevelId = valuationLevelId;
    this.financialHolderId = financialHolderId;
    this.timeLevelId = timeLevelId;
    this.valueType = valueType;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    LedgerCacheKey that = (LedgerCacheKey) o;

    return periodId == that.periodId && accountId == that.accountId &&
      valuationLevelId == that.valuationLevelId &&
      financialHolderId == that.financialHolderId &&
      timeLevelId == that.timeLevelId && valueType == that.valueType;

  }

  @Override
  public int hashCode() {
    int result = (int) (accountId ^ (accountId >>> 32));
    result = 31 * result + (int) (periodId ^ (periodId >>> 32));
    result = 31 * result + (int) (valuationLevelId ^ (valuationLevelId >>> 32));
    result = 31 * result + (int) (financialHolderId ^ (financialHolderId >>> 32));
    result = 31 * result + (int) (timeLevelId ^ (timeLevelId >>> 32));
    // valueType must not be null, or hashCode throws.
    result = 31 * result + valueType.hashCode();
    return result;
  }

  void setFinancialHolderId(long fiHolderId) {
    this.financialHolderId = fiHolderId;
  }

  long getAccountId() {
    return accountId;
  }

  long getPeriodId() {
    return periodId;
  }

  long getValuationLevelId() {
    return valuationLevelId;
  }

  void setAccountId(long id) {
    accountId = id;
  }

  void setPeriodId(long id) {
    periodId = id;
  }

  void setValuationLevelId(long id) {
    valuationLevelId = id;
  }

  void setValueType(SaldoSwitchValueType type) {
    valueType = type;
  }

  void setTimeLevelId(long id) {
    timeLevelId = id;
  }
}
