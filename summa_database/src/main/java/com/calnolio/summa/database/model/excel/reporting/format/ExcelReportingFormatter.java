/*
 * Contract for report value formatters. format turns a value into its output form, validate checks
 * the formatter's settings, and fillPlaceholderMap may add entries to a placeholder map.
 */
package com.calnolio.summa.database.model.excel.reporting.format;

import com.calnolio.summa.database.model.excel.reporting.ExcelReportingValidationContext;
import com.calnolio.summa.database.model.excel.reporting.ExcelReportingValueContext;
import com.calnolio.summa.shared.container.excel.ExcelReportingPlaceholderMap;

import calnolio.service.excel.ExcelException;

public interface ExcelReportingFormatter
{
  public static final String SEPARATOR = ";";
  /**
   * Matches a whole string that starts and ends with a double quote, so at least two characters
   * long.
   */
  public static final String textPattern = "[\"].*[\"]";
  
  Object format(Object value, ExcelReportingValueContext valueContext) throws ExcelReportingFormatException;
  
  void validate(ExcelReportingValueContext valueContext, ExcelReportingValidationContext validationContext) throws ExcelException;
  
  void fillPlaceholderMap(ExcelReportingValueContext valueContext, ExcelReportingPlaceholderMap placeholderMap);
}
