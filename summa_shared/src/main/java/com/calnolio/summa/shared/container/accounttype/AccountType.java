package com.calnolio.summa.shared.container.accounttype;

import com.calnolio.summa.shared.positionelement.PositionModelType;

import java.io.Serializable;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

/**
 * Defines the type of an account position.
 *
 * The "Value Type" determines the type of the values and can be one of:
 * <ul>
 * <li>Delta: Represents the incrementing/decrementing of the value
 * <li>Saldo periodic update: Represents the accumulation of all deltas, reset on turn of month/year period
 * <li>Saldo: Represents the accumulation of all deltas,
 * </ul>
 * Each of these value types may be combined with any of the following "Unit Types":
 *
 * <ul>
 *   <li>Currency: The value is some amount of money (may be positive/negative, as defined by the value type)
 *   <li>Percentage: The value is a percentage
 *   <li>Quantity: The value is a quantity represented by some "large" number
 * </ul>
 */
public interface AccountType extends Serializable {

  /**
   * Value type codes (1 to 3) and unit codes (11 to 13) do not overlap.
   */
  byte VALUE_TYPE_DELTA = (byte) 1;
  byte VALUE_TYPE_SALDO_PERIODIC_UPDATE = (byte) 2;
  byte VALUE_TYPE_SALDO = (byte) 3;
  /** Attribute value for {@link #VALUE_TYPE_DELTA}. */
  String VALUE_TYPE_DELTA_STRING = "valueTypeDelta";
  /** Attribute value for {@link #VALUE_TYPE_SALDO_PERIODIC_UPDATE}. */
  String VALUE_TYPE_SALDO_PERIODIC_UPDATE_STRING = "valueTypeSaldoPeriodicUpdate";
  /** Attribute value for {@link #VALUE_TYPE_SALDO}. */
  String VALUE_TYPE_SALDO_STRING = "valueTypeSaldo";
  
  byte UNIT_CURRENCY = (byte) 11;
  byte UNIT_PERCENTAGE = (byte) 12;
  byte UNIT_QUANTITY = (byte) 13;
  /** Attribute value for {@link #UNIT_CURRENCY}. */
  String UNIT_CURRENCY_STRING = "unitCurrency";
  /** Attribute value for {@link #UNIT_PERCENTAGE}. */
  String UNIT_PERCENTAGE_STRING = "unitPercentage";
  /** Attribute value for {@link #UNIT_QUANTITY}. */
  String UNIT_QUANTITY_STRING = "unitQuantity";

  /** Returns a constant describing how the value of the account type is determined from the data items. */
  byte getValueType();
  
  /** Returns a constant describing how the unit of the account type values is defined. */
  byte getUnitType();
  
  /**
   * Returns the number of decimals to use when formatting values of this type (e.g. as a default
   * precision in editable fields). For percentages, this is the number of decimals in the percentage value
   * (2 decimals more than the stored number).
   *
   * <p>If this type represents a currency value, the given value is returned.
   *
   * @param maxDecimals the number of decimal places to use for a currency value */
  int getDecimals(int maxDecimals);
  
  /**
   * Returns the number of decimal places used for storing values of this type. The percentage types
   * display 2 decimals more than the stored number.
   */
  int getStoredDecimals();

  default boolean hasSameValueAndUnitType(AccountType otherType) {
    // A null type gives false. Decimals are ignored, so types that differ only in precision still
    // match.
    return otherType != null
        && getValueType() == otherType.getValueType()
        && getUnitType() == otherType.getUnitType();
  }

  default boolean isValidForPositionModel(PositionModelType modelType, boolean transactionCategoriesSupported) {
    // An unknown model type throws. TransactionCategory accepts every account type.
    switch (modelType) {
      case TransactionCategory:
        return true;
      case Sub_Ledger:
        // Allows currency delta or currency saldo with periodic update. Plain saldo and
        // non-currency units are refused.
        return this.isCurrency()
            && (getValueType() == VALUE_TYPE_DELTA || getValueType() == VALUE_TYPE_SALDO_PERIODIC_UPDATE);
      case General_Ledger:
        // Without transaction category support, every type is valid for the general ledger.
        return transactionCategoriesSupported ? this.isCurrencySaldoWithPeriodicUpdate() : true;
      default:
        throw new IllegalStateException("snh: Unknown PositionModelType '" + modelType + "'!");
    }
  }
  
  @NotNull
  default Data getValueTypeName() {
    byte valueType = getValueType();
    // Labels are German UI texts. A code outside the constants throws.
    switch (valueType) {
      case VALUE_TYPE_DELTA:
        return UIText.DE("Verkehrszahl");
      case VALUE_TYPE_SALDO_PERIODIC_UPDATE:
        return UIText.DE("Saldo mit Periodenübertrag");
      case VALUE_TYPE_SALDO:
        return UIText.DE("Saldo");
    }
    throw new IllegalStateException("unexpected valueType " + valueType);
  }
  
  @NotNull
  default Data getUnitTypeName() {
    byte unitType = getUnitType();
    // Labels are German UI texts. A code outside the constants throws.
    switch (unitType) {
      case UNIT_CURRENCY:
        return UIText.DE("Währungsbetrag");
      case UNIT_QUANTITY:
        return UIText.DE("Dezimalzahl");
      case UNIT_PERCENTAGE:
        return UIText.DE("Prozentsatz");
    }
    throw new IllegalStateException("unexpected unitType " + unitType);
  }
  
  default boolean isCurrency() {
    return getUnitType() == UNIT_CURRENCY;
  }

  default boolean isCurrencySaldo() {
    // This is true for both saldo kinds. The next two methods each test only one.
    return getUnitType() == UNIT_CURRENCY
        && (getValueType() == VALUE_TYPE_SALDO_PERIODIC_UPDATE 
          || getValueType() == VALUE_TYPE_SALDO);
  }

  default boolean isCurrencySaldoWithPeriodicUpdate() {
    return getUnitType() == UNIT_CURRENCY && getValueType() == VALUE_TYPE_SALDO_PERIODIC_UPDATE;
  }

  default boolean isCurrencySaldoWithoutPeriodicUpdate() {
    return getUnitType() == UNIT_CURRENCY && getValueType() == VALUE_TYPE_SALDO;
  }

  default boolean isCurrencyDelta() {
    return getUnitType() == UNIT_CURRENCY && getValueType() == VALUE_TYPE_DELTA;
  }
}
