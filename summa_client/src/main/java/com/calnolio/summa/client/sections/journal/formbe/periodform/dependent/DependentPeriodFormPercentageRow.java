/*
 * Shows one factor row of a dependent block. In row perspective it reads and writes the stored
 * factor for each month. In column perspective it derives the factor as result divided by sum,
 * using the linked result row and the shared sum row, and it cannot be edited there. Decimal
 * digits and percentage display are read from the block data on every call. setResultRow must run
 * before values or aggregators are requested.
 */
package com.calnolio.summa.client.sections.journal.formbe.periodform.dependent;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.time.Month;
import com.calnolio.summa.client.sections.journal.formbe.editors.Editor;
import com.calnolio.summa.client.sections.journal.formbe.editors.FormValue;
import com.calnolio.summa.client.sections.journal.formbe.editors.ValueEditor;
import com.calnolio.summa.client.sections.journal.formbe.format.RowFormat;
import com.calnolio.summa.client.sections.journal.formbe.periodform.calculation.PercentagePeriodAggregator;
import com.calnolio.summa.client.sections.journal.formbe.periodform.calculation.PeriodAggregator;
import com.calnolio.summa.client.sections.journal.formbe.periodform.rows.AbstractPeriodFormBlockRow;
import com.calnolio.summa.client.sections.journal.formbe.periodform.rows.PeriodFormBlockSumRow;
import com.calnolio.summa.shared.container.businessevent.formbe.FormValueContext;
import com.calnolio.summa.shared.container.businessevent.formbe.periodformbe.AbstractPeriodFormBlockData;
import com.calnolio.summa.shared.container.businessevent.formbe.periodformbe.DependentPeriodFormBlockData;

import ln.base_util.Util;

public class DependentPeriodFormPercentageRow extends AbstractPeriodFormBlockRow
{
  private final DependentPeriodFormBlockData blockData;
  private final PeriodFormBlockSumRow sumRow;
  private final AbstractPeriodFormBlockData.DefaultDoubleRowData rowData;
  /**
   * Linked after construction and null until setResultRow is called.
   */
  private DependentPeriodFormResultRow resultRow;

  public DependentPeriodFormPercentageRow(PeriodFormBlockSumRow sumRow,
      AbstractPeriodFormBlockData.DefaultDoubleRowData defaultDoubleRowData,
      DependentPeriodFormBlockData data)
  {
    super(defaultDoubleRowData);
    this.blockData = data;
    this.sumRow = sumRow;
    this.rowData = defaultDoubleRowData;
  }

  void setResultRow(DependentPeriodFormResultRow resultRow) {
    this.resultRow = resultRow;
  }

  @Override
  public Object getParameter(String parameterType, FormValueContext valueContext)
  {
    if (Util.equals(parameterType, "label"))
    {
      return helperGetParameter(parameterType, rowData.getParameterData(), valueContext);
    }

    return null;
  }

  /**
   * Parameters are read-only: setParameter refuses every change and no parameter editor is
   * offered.
   */
  @Override
  public boolean setParameter(String parameterType, Object value, FormValueContext valueContext)
  {
    return false;
  }

  @Override
  public Editor getParameterEditor(String parameterType)
  {
    return null;
  }

  /**
   * Editing exists only in row perspective, with the block's percentage flag passed to the editor.
   */
  @Override
  public Editor getPeriodColumnEditor(boolean colPerspective)
  {
    return colPerspective ? null : new ValueEditor(blockData.isFactorPercentage());
  }

  @Override
  public RowFormat getRowFormat()
  {
    return RowFormat.DEFAULT;
  }

  @Override
  public PeriodAggregator getAggregator()
  {
    return helperGetAggregator(null);
  }

  /**
   * The view argument is not used; the aggregator combines this row with the sum and result rows.
   */
  @Override
  protected PeriodAggregator doGetPeriodAggregator(IdentifiableView view)
  {
    return new PercentagePeriodAggregator(this, sumRow, resultRow, true);
  }

  @Override
  protected FormValue doGetValue(FormValueContext valueContext, Month month, boolean colPerspective)
  {
    // Returns null if either value is missing and UNDEFINED if either is undefined. It returns
    // null again when the sum is zero. Otherwise it returns result over sum, marked invalid if
    // either input is: a result of 50 and a sum of 200 give 0.25.
    if (colPerspective)
    {
      FormValue sumVal = sumRow.getValue(valueContext, month, colPerspective);
      FormValue resultVal = resultRow.getValue(valueContext, month,colPerspective);
      if ((sumVal == null) || (resultVal == null))
        return null;
      if (sumVal.isUndefined() || resultVal.isUndefined())
        return FormValue.UNDEFINED;
      if (sumVal.getValue() == 0)
        return null;
      else
        return new FormValue(resultVal.getValue() / sumVal.getValue(),
            blockData.getFactorDecimalDigits(),
            blockData.isFactorPercentage(), false,
            sumVal.isInvalid() || resultVal.isInvalid());
    }

    // In row perspective the stored factor for the month is shown and is never marked invalid.
    return new FormValue(rowData.getValue(month),
        blockData.getFactorDecimalDigits(),
        blockData.isFactorPercentage(), false, false);
  }

  @Override
  public boolean setValue(FormValueContext valueContext, Month month,
      boolean colPerspective, double value)
  {
    // Only the stored row perspective value can be written; the derived column value is refused
    // with false.
    if (!colPerspective)
      return rowData.setValue(month, value);
    else
      return false;
  }

  public AbstractPeriodFormBlockData.DefaultDoubleRowData getRowData() {
    return rowData;
  }
}
