package com.calnolio.summa.shared.container.accounttype;

public final class FormulaAccountType implements AccountType {

  public static final byte DEFAULT_VALUETYPE = VALUE_TYPE_SALDO;

  private final byte valueType;
  private final byte unitType;
  /**
   * -1 means undefined, and getDecimals then falls back to the maximum of maxDecimals and
   * minimumDecimals.
   */
  private final int definedDecimals;
  private final int minimumDecimals;

  public static FormulaAccountType createWithoutDefinedDecimals(byte unitType, int minimumDecimals) {
    return new FormulaAccountType(unitType, DEFAULT_VALUETYPE, -1, minimumDecimals);
  }

  /**
   *
   * @param unitType Use {@link #UNIT_CURRENCY}, {@link #UNIT_QUANTITY} or {@link #UNIT_PERCENTAGE}.
   * @param valueType Use VALUE_TYPE_* constants.
   * @param minimumDecimals the minimum number of decimals returned by {@link #getDecimals(int)}
   * @return a formula account type without defined decimals
   */
  public static FormulaAccountType createWithoutDefinedDecimals(byte unitType,byte valueType, int minimumDecimals) {
    return new FormulaAccountType(unitType, valueType, -1, minimumDecimals);
  }

  /**
   * The amount of decimals here is not decreased for the unit type {@link #UNIT_PERCENTAGE}.
   */
  public static FormulaAccountType createWithDefinedDecimals(byte unitType, int definedDecimals) {
    // minimumDecimals is -1. If definedDecimals is also -1, getDecimals returns maxDecimals unless
    // it is below -1.
    return new FormulaAccountType(unitType, DEFAULT_VALUETYPE, definedDecimals, -1);
  }

  private FormulaAccountType(byte unitType, byte valueType, int definedDecimals, int minimumDecimals) {
    this.unitType = unitType;
    this.valueType = valueType;
    this.definedDecimals = definedDecimals;
    this.minimumDecimals = minimumDecimals;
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
    // The unit type is not considered, so percentages get no extra 2. Example: undefined, minimum
    // 2, maxDecimals 0 gives 2.
    return definedDecimals != -1 ? definedDecimals : Math.max(maxDecimals, minimumDecimals);
  }

  @Override
  public int getStoredDecimals() {
    // This is 0 for every unit type and decimal setting.
    return 0;
  }

}
