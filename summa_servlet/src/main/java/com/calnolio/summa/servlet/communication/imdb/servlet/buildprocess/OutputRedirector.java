/*
 * Gathers appended Data messages as display text into a StringBuilder that the caller owns and
 * reads afterwards.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.buildprocess;

import com.calnolio.lisa.util.AbstractMessageAppender;

import ln.base_data.Data;
import ln.base_data.locale.DisplayDataFormatContextManager;

import org.jetbrains.annotations.NotNull;

class OutputRedirector
  extends AbstractMessageAppender
{
  /**
   * Shared with the caller that passed it in; this class only appends and never clears it.
   */
  final StringBuilder output;
  
  OutputRedirector(ExecuteCommandWebService service, StringBuilder builder)
  {
    this.output = builder;
  }
  
  public void append(@NotNull Data data)
  {
    // Each call appends without a separator, so consecutive messages run together in the builder.
    output.append(DisplayDataFormatContextManager.toDisplayString(data));
  }
}
