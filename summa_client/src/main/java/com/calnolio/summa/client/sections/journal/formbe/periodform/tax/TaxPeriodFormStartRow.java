/*
 * A read-only opening-balance row that chains months together. For the first month of the
 * context's time-level range, it shows the accumulated deficit stored in the block data. For each
 * later month, it shows the value that previousRow had in the preceding month, so a closing figure
 * carries forward as the next opening figure. setPreviousRow must be called before any month after
 * the first is read; otherwise previousRow is null and the call throws a NullPointerException. The
 * row offers no editors and rejects every write.
 */
package com.calnolio.summa.client.sections.journal.formbe.periodform.tax;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.time.Month;
import com.calnolio.summa.client.sections.journal.formbe.editors.Editor;
import com.calnolio.summa.client.sections.journal.formbe.editors.FormValue;
import com.calnolio.summa.client.sections.journal.formbe.format.RowFormat;
import com.calnolio.summa.client.sections.journal.formbe.periodform.calculation.PeriodAggregator;
import com.calnolio.summa.client.sections.journal.formbe.periodform.calculation.StartPeriodAggregator;
import com.calnolio.summa.client.sections.journal.formbe.periodform.rows.AbstractPeriodFormBlockRow;
import com.calnolio.summa.client.sections.journal.formbe.periodform.rows.PeriodFormBlockRow;
import com.calnolio.summa.shared.container.businessevent.formbe.FormValueContext;
import com.calnolio.summa.shared.container.businessevent.formbe.periodformbe.TaxPeriodFormBlockData;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_util.Util;

public class TaxPeriodFormStartRow extends AbstractPeriodFormBlockRow
{
  private final TaxPeriodFormBlockData blockData;
  /**
   * Null until setPreviousRow is called. It is only read for months after the first month of the
   * range.
   */
  private PeriodFormBlockRow previousRow;

  public TaxPeriodFormStartRow(TaxPeriodFormBlockData data)
  {
    // The data is not passed to super; the base class is built with its no-argument constructor
    // and blockData is kept only here.
    this.blockData = data;
  }

  public RowFormat getRowFormat()
  {
    return RowFormat.DEFAULT;
  }

  public Editor getParameterEditor(String parameterName)
  {
    return null;
  }

  public Object getParameter(String parameterName, FormValueContext context)
  {
    if (Util.equals(parameterName, "label")) {
      return DisplayDataFormatContextManager.toDisplayString((Data) UIName.DE("Anfangsbestand"));
    }
    return null;
  }

  public boolean setParameter(String parameterName, Object parameterValue, FormValueContext context)
  {
    return false;
  }

  public PeriodAggregator getAggregator()
  {
    return helperGetAggregator(null);
  }

  public boolean setValue(FormValueContext context, Month month, boolean isTotal, double value)
  {
    // Every write is rejected, because each value is either taken from the block data or derived
    // from previousRow.
    return false;
  }

  public Editor getPeriodColumnEditor(boolean isTotal)
  {
    return null;
  }

  protected PeriodAggregator doGetPeriodAggregator(IdentifiableView aggregationView)
  {
    return new StartPeriodAggregator(this);
  }

  protected FormValue doGetValue(FormValueContext context, Month month, boolean isSummary) {
    if (isSummary)
    {
      return null;
    }

    // Example: with a range starting in January, reading March returns previousRow's value for
    // February, which is the month at offset -1. The first month, and any month not after it,
    // falls through to the stored opening value.
    if (month.after(context.getTimeLevelMonthRange().getFirstMonth())) {
      return this.previousRow.getValue(context, month.createMonth(-1), false);
    }

    // The opening value is formatted with the currency's decimal digits from the context.
    return new FormValue(this.blockData.getAccumulatedDeficit(), context.getCurrencyDecimalDigits(), false, false);
  }

  void setPreviousRow(PeriodFormBlockRow previousRow)
  {
    this.previousRow = previousRow;
  }
}
