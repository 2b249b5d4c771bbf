/*
 * Turns a request value into a plain number string for Excel, using the context's decimal
 * separator.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.edgar;

import com.calnolio.lisa.util.FormattedNumber;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import ln.base_data.Data;
import ln.base_data.locale.DisplayDataFormatContextManager;

/**
 * Formatiert Korrekt das Format von Dezimalzahlen für Excel.
 */
public class DoubleValueFormatter implements ReturnValueFormatter {

  /** Edgar - ExcelKontext */
  private final EdgarContext context;
  
  /** @param anEdgarContext Edgar - ExcelKontext */
  DoubleValueFormatter(EdgarContext anEdgarContext) {
    this.context = anEdgarContext;
  }
  
  
  @Override
  public Object formatValue(Object value) {
    double valueDouble = 0.0D;
    // The two unlimited signs are matched by display string and mapped to positive or negative
    // infinity. Any other value must be a FormattedNumber, or the cast fails.
    if(DisplayDataFormatContextManager.equalDisplayStrings( (Data) FormattedNumber.POSITIVE_UNLIMITED_SIGN, value.toString() )){
      valueDouble = Double.POSITIVE_INFINITY;
    }
    else if(DisplayDataFormatContextManager.equalDisplayStrings( (Data) FormattedNumber.NEGATIVE_UNLIMITED_SIGN, value.toString() )) {
      valueDouble = Double.NEGATIVE_INFINITY;
    }
    else {
      valueDouble = ((FormattedNumber)value).doubleValue();
    }
    
    // Mit excelDecimalSeparator formatieren
    DecimalFormatSymbols excelDezimalPunkt = DecimalFormatSymbols.getInstance();
    // Only the first character of the separator is used, and an empty separator throws an
    // IllegalStateException.
    if (this.context.getExcelDecimalSeparator().isEmpty()) {
            throw new IllegalStateException("snh: No decimal separator provided!");
    }
    excelDezimalPunkt.setDecimalSeparator(this.context.getExcelDecimalSeparator().charAt(0) );
    DecimalFormat numberFormatter = new DecimalFormat();
    numberFormatter.setDecimalFormatSymbols(excelDezimalPunkt);
    // Up to 18 fraction digits are kept and grouping is off, so for example 1234.5 with separator
    // "," is written as "1234,5".
    numberFormatter.setMaximumFractionDigits(18);
    numberFormatter.setGroupingUsed(false);
  
    String formattedDouble = numberFormatter.format( valueDouble );
    return formattedDouble;
  }
}
