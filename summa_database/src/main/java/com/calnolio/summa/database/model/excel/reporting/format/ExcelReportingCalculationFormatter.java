/*
 * Applies a quoted calculation rule to numeric report values. The constructor strips the
 * surrounding quotes and hands the inner text to an ExcelReportingCalculater. format then runs
 * that calculater on FormattedNumber values and passes every other value through unchanged.
 */
package com.calnolio.summa.database.model.excel.reporting.format;

import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.summa.database.model.excel.reporting.ExcelReportingCalculater;
import com.calnolio.summa.database.model.excel.reporting.ExcelReportingValidationContext;
import com.calnolio.summa.database.model.excel.reporting.ExcelReportingValueContext;
import com.calnolio.summa.shared.container.excel.ExcelReportingPlaceholderMap;

import java.util.regex.Pattern;

import ln.base_data.i18n.UITextBlock;
import ln.base_data.text.TextBlock;

import calnolio.service.excel.ExcelException;

public class ExcelReportingCalculationFormatter implements ExcelReportingFormatter
{
  /**
   * Set once in the constructor and not null after a successful construction, because the only
   * other path throws.
   */
  private ExcelReportingCalculater calculater;
  
  public ExcelReportingCalculationFormatter(String input) throws ExcelException
  {
    // input must be non-null. Leading and trailing blanks are dropped before the quote check, so
    // an input padded with spaces around "x" is still accepted.
    final String trimmedInput = input.trim();
    // Pattern.matches requires the whole string to begin and end with a double quote. This also
    // guarantees at least two characters for the substring below.
    if (Pattern.matches(ExcelReportingFormatter.textPattern, trimmedInput))
    {
      // Removes only the first and last character, so "a * 2" becomes a * 2. Any inner quotes are
      // kept.
      String trimmedInputWithoutQuotes = trimmedInput.substring(1, trimmedInput.length() -1);
      calculater = new ExcelReportingCalculater(trimmedInputWithoutQuotes.trim());
    }
    else
    {
      final String errorMessage = "Die Formatierung '%1' muss in Anführungszeichen (\"...\") eingeschlossen werden!";
      throw new ExcelException(UITextBlock.textDE(errorMessage).param("%1", TextBlock.safeValueOf(trimmedInput)).build());
    }
  }

  @Override
  public Object format(Object value, ExcelReportingValueContext valueContex) throws ExcelReportingFormatException
  {
    if (value instanceof FormattedNumber)
    {
      // Only FormattedNumber values are calculated. Null and all other types reach the return
      // below unchanged.
      return calculater.calculate((FormattedNumber)value);
    }
    return value;
  }

  @Override
  public void validate(ExcelReportingValueContext valueContext, ExcelReportingValidationContext validationContext)
    throws ExcelException
  {
    // todo: Man könnte hier prüfen, ob die Berechnungsvorschrift gültig ist
    //       Das ist aber nicht unbedingt notwendig.
  }

  @Override
  public void fillPlaceholderMap(ExcelReportingValueContext valueContext, ExcelReportingPlaceholderMap placeholderMap)
  {
    // do nothing
  }
}
