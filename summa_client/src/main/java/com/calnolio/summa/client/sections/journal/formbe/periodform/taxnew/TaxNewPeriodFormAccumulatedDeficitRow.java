/*
 * A bold, read-only loss carry-forward row that builds each month's value from the same month one
 * year earlier. If that earlier month lies in the context's time-level range, the row sums the tax
 * rows and baseRow for that month. When the sum is negative, its absolute amount is added to this
 * row's own value for the earlier month; otherwise baseRow's value is added instead. If the
 * earlier month is outside the range, the stored accumulated deficit from the block data is used.
 * The recursion steps back twelve months at a time until it leaves the range. setBaseRow and
 * setTaxRows must both be called before a month with an in-range predecessor is read.
 */
package com.calnolio.summa.client.sections.journal.formbe.periodform.taxnew;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.time.Month;
import com.calnolio.summa.client.sections.journal.formbe.editors.Editor;
import com.calnolio.summa.client.sections.journal.formbe.editors.FormValue;
import com.calnolio.summa.client.sections.journal.formbe.format.RowFormat;
import com.calnolio.summa.client.sections.journal.formbe.periodform.calculation.OneMonthPeriodAggregator;
import com.calnolio.summa.client.sections.journal.formbe.periodform.calculation.PeriodAggregator;
import com.calnolio.summa.client.sections.journal.formbe.periodform.calculation.PeriodFormCalculator;
import com.calnolio.summa.client.sections.journal.formbe.periodform.context.PeriodFormViewContext;
import com.calnolio.summa.client.sections.journal.formbe.periodform.rows.AbstractPeriodFormBlockRow;
import com.calnolio.summa.client.sections.journal.formbe.periodform.rows.PeriodFormBlockRow;
import com.calnolio.summa.shared.container.businessevent.formbe.FormValueContext;
import com.calnolio.summa.shared.container.businessevent.formbe.periodformbe.TaxNewPeriodFormBlockData;

import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_util.Util;

public class TaxNewPeriodFormAccumulatedDeficitRow extends AbstractPeriodFormBlockRow
{
  private final TaxNewPeriodFormBlockData blockData;
  /**
   * baseRow and taxRows are null until set through the package-private setters.
   */
  private PeriodFormBlockRow baseRow;
  private List<? extends PeriodFormBlockRow> taxRows;
  private final PeriodFormViewContext viewContext;

  public TaxNewPeriodFormAccumulatedDeficitRow(TaxNewPeriodFormBlockData blockData, PeriodFormViewContext viewContext)
  {
    this.blockData = blockData;
    this.viewContext = viewContext;
  }

  public RowFormat getRowFormat()
  {
    // A new bold RowFormat instance is created on every call.
    return new RowFormat(RowFormat.FORMAT_TYPE_BOLD);
  }

  public Editor getParameterEditor(String parameterName)
  {
    return null;
  }

  public PeriodAggregator getAggregator()
  {
    return helperGetAggregator(null);
  }

  public boolean setValue(FormValueContext context, Month month, boolean isTotal, double value)
  {
    return false;
  }

  public Object getParameter(String parameterName, FormValueContext context)
  {
    if (Util.equals(parameterName, "label")) {
      return DisplayDataFormatContextManager.toDisplayString((Data) UIName.DE("Verlustvortrag"));
    }
    return null;
  }

  public boolean setParameter(String parameterName, Object parameterValue, FormValueContext context)
  {
    return false;
  }

  public Editor getPeriodColumnEditor(boolean isTotal)
  {
    return null;
  }

  protected PeriodAggregator doGetPeriodAggregator(IdentifiableView aggregationView)
  {
    return new OneMonthPeriodAggregator(this, this.viewContext);
  }

  protected FormValue doGetValue(FormValueContext context, Month month, boolean isSummary) {
    if (isSummary)
    {
      return null;
    }

    // Offset -12 selects the same month twelve months earlier; only that month feeds the
    // calculation, not the months in between.
    Month prevMonth = month.createMonth(-12);

    if (context.getTimeLevelMonthRange().contains(prevMonth))
    {
      long taxResult = 0L;
      for (PeriodFormBlockRow taxRow : this.taxRows) {
        taxResult += PeriodFormCalculator.getLongValue(taxRow.getValue(context, prevMonth, false));
      }
      FormValue baseValue = this.baseRow.getValue(context, prevMonth, false);
      // Recursive call through the inherited getValue. Each level moves twelve months back and
      // stops once prevMonth is no longer in the range.
      FormValue currentValue = getValue(context, prevMonth, false);

      long sum = taxResult + PeriodFormCalculator.getLongValue(baseValue);
      if (sum < 0L) {
        // Example: tax rows summing to -300 and a base of 100 give a sum of -200, so the value is
        // 200 combined with the earlier carry-forward.
        return new FormValue(Math.abs(sum), context.getCurrencyDecimalDigits(), false, false).sum(currentValue);
      }

      // Example: tax rows of 300 and a base of 100 give a sum of 400, which is not negative. The
      // value is then the base of 100 combined with the earlier carry-forward, and the tax sum
      // itself is not added.
      return baseValue.sum(currentValue);
    }

    return new FormValue(this.blockData.getAccumulatedDeficit(), context.getCurrencyDecimalDigits(), false, false);
  }

  void setBaseRow(PeriodFormBlockRow base) {
    this.baseRow = base;
  }

  void setTaxRows(List<? extends PeriodFormBlockRow> taxRows) {
    this.taxRows = taxRows;
  }
}
