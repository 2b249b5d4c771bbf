/*
 * Checked exception for failed report formatting. It is built either from message data or by
 * wrapping a cause and reusing that cause's message data.
 */
package com.calnolio.summa.database.model.excel.reporting.format;

import ln.base_data.Data;
import ln.base_data.exception.LNCheckedException;
import ln.base_data.exception.LNException;

import org.jetbrains.annotations.NotNull;

public class ExcelReportingFormatException extends LNCheckedException
{
  public ExcelReportingFormatException(@NotNull Data message)
  {
    super(message);
  }

  public ExcelReportingFormatException(Exception cause)
  {
    super(LNException.getMessageDataFrom(cause), cause);
  }
}
