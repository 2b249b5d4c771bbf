/*
 * Computes, for each month, how much of the carried-forward loss is used up by that month's tax
 * result. The figure is shown as a non-positive amount. It reads the accumulated deficit row for
 * the same month and sums every row in taxRows. The result is minus the smaller of the deficit and
 * that sum, with negative results floored at zero before negation. An invalid flag on any input is
 * carried onto the result, while any undefined input turns the whole cell UNDEFINED.
 * setBaseForTaxRows must be called before values are read, and the label comes from the name given
 * to the constructor.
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

import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;

public class TaxNewPeriodFormAccountableDeficitRow extends AbstractPeriodFormBlockRow
{
  private final UIName name;
  /**
   * Null until setBaseForTaxRows is called. Iterating it in doGetValue would then throw a
   * NullPointerException.
   */
  private List<PeriodFormBlockRow> taxRows;
  private final TaxNewPeriodFormAccumulatedDeficitRow accumulatedDeficitRow;
  private final PeriodFormViewContext viewContext;

  public TaxNewPeriodFormAccountableDeficitRow(TaxNewPeriodFormAccumulatedDeficitRow accumulatedDeficitRow, @NotNull UIName name, PeriodFormViewContext viewContext)
  {
    this.name = name;
    this.accumulatedDeficitRow = accumulatedDeficitRow;
    this.viewContext = viewContext;
  }

  public void setBaseForTaxRows(List<PeriodFormBlockRow> taxRows) {
    this.taxRows = taxRows;
  }

  public Editor getParameterEditor(String parameterName)
  {
    return null;
  }

  public Object getParameter(String parameterName, FormValueContext context)
  {
    if (Util.equals(parameterName, "label")) {
      return DisplayDataFormatContextManager.toDisplayString((Data) this.name);
    }
    return null;
  }

  public boolean setParameter(String parameterName, Object parameterValue, FormValueContext context)
  {
    return false;
  }

  public RowFormat getRowFormat() {
    return RowFormat.DEFAULT;
  }

  public PeriodAggregator getAggregator() {
    return helperGetAggregator(null);
  }

  public boolean setValue(FormValueContext context, Month month, boolean isTotal, double value)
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
    if (isSummary) {
      return null;
    }

    // isSummary is always false at this point, so the deficit row is read as a month cell.
    FormValue accumulatedDeficit = this.accumulatedDeficitRow.getValue(context, month, isSummary);
    long currentDeficit = PeriodFormCalculator.getLongValue(accumulatedDeficit);
    boolean invalid = accumulatedDeficit.isInvalid();
    boolean undefined = accumulatedDeficit.isUndefined();
    long taxResult = 0L;

    // With an empty list, taxResult stays 0 and the result is 0.
    for (PeriodFormBlockRow taxRow : this.taxRows) {
      FormValue value = taxRow.getValue(context, month, isSummary);
      taxResult += PeriodFormCalculator.getLongValue(value);
      invalid = (invalid) || (value.isInvalid());
      undefined = (undefined) || (value.isUndefined());
    }

    // Examples: a deficit of 500 and a tax result of 300 give -300; a deficit of 500 and a tax
    // result of 800 give -500; a tax result of -200 gives min -200, which is floored to 0 and so
    // yields 0.
    long val = -Math.max(0L, Math.min(currentDeficit, taxResult));
    // The undefined check comes after the arithmetic but wins over it. Invalid inputs still
    // produce a number, flagged as invalid.
    if (undefined) {
      return FormValue.UNDEFINED;
    }

    return new FormValue(val, context.getCurrencyDecimalDigits(), false, false, invalid);
  }
}
