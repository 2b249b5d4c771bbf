package com.calnolio.summa.shared.container.accounttype;

/**
 * Default implementation of the {@link AccountType} interface supporting combinations of any unit and value types.
 */
public class DefaultAccountType implements AccountType {
  
  /** Normalized account type for currency values, representing the incrementing/decrementing of these values. */
  public static final AccountType CURRENCY_DELTA = createCurrencyAccountType(VALUE_TYPE_DELTA);
  
  /** Normalized account type for currency values, representing the accumulation of all deltas, reset on month/year change. */
  public static final AccountType CURRENCY_SALDO_PERIODIC_UPDATE = createCurrencyAccountType(VALUE_TYPE_SALDO_PERIODIC_UPDATE);

  // One of the VALUE_TYPE_* constants
  private byte valueType;
  // One of the UNIT_* constants
  private byte unitType;
  // For percentage types, this value is 2 decimals less!
  private int storedDecimals;
  
  /** Creates account type for currency values with the specified value type. */
  public static AccountType createCurrencyAccountType(byte valueType) {
    // -1 stored decimals. getDecimals returns maxDecimals for currency, but getStoredDecimals
    // returns -1.
    return new DefaultAccountType(valueType, UNIT_CURRENCY, -1);
  }

  /**
   * Factory method for generic account type definition with regards to {@link DefaultAccountType#UNIT_PERCENTAGE}.
   * @param storedDecimals The number of decimals shown for the value. For {@link DefaultAccountType#UNIT_PERCENTAGE} 2 fewer are stored.
   */
  public static AccountType createAccountType(byte valueType, byte unitType, int storedDecimals) {
    if (unitType == UNIT_PERCENTAGE) {
      // A percentage with 4 decimals is stored as 2, and getDecimals adds the 2 back, giving 4.
      // The public constructor does not subtract, so pass it the already reduced value.
      storedDecimals -= 2;
    }
    return new DefaultAccountType(valueType, unitType, storedDecimals);
  }

  /**
   * See constants for possible values.
   *
   * @param valueType Use VALUE_TYPE_* constants.
   * @param unitType Use {@link #UNIT_CURRENCY}, {@link #UNIT_QUANTITY} or {@link #UNIT_PERCENTAGE}.
   * @param storedDecimals Automatically increased for {@link #UNIT_PERCENTAGE}.
   */
  public DefaultAccountType(byte valueType, byte unitType, int storedDecimals) {
    this.valueType = valueType;
    this.unitType = unitType;
    this.storedDecimals = storedDecimals;
  }
  
  @Override
  public byte getValueType() {
    return valueType;
  }
  
  @Override
  public byte getUnitType() {
    return unitType;
  }

  @Override
  public int getDecimals(int maxDecimals) {
    // Currency gives maxDecimals. A percentage with 2 stored gives 4. A quantity with 3 stored
    // gives 3.
    return getUnitType() == UNIT_CURRENCY ? maxDecimals : (getUnitType() == UNIT_PERCENTAGE ? storedDecimals + 2 : storedDecimals);
  }
  
  @Override
  public int getStoredDecimals() {
    return storedDecimals;
  }
  
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // The exact class is compared, so a subclass or a FormulaAccountType with the same codes is
    // never equal.
    if (o == null || getClass() != o.getClass()) return false;

    DefaultAccountType that = (DefaultAccountType) o;

    if (storedDecimals != that.storedDecimals) return false;
    if (unitType != that.unitType) return false;
    if (valueType != that.valueType) return false;

    return true;
  }

  @Override
  public int hashCode() {
    // This uses the same three fields as equals, so equal types hash alike.
    int result = (int) valueType;
    result = 31 * result + (int) unitType;
    result = 31 * result + storedDecimals;
    return result;
  }
}
