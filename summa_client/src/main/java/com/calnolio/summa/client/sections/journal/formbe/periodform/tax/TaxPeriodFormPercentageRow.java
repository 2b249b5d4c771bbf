/*
 * A user-editable row holding one rate value per month, stored as a double in the row data. Values
 * can be edited and written only in month columns, never in the total column. Summary cells stay
 * empty. The label is a fixed German text, and no parameter can be edited or set. Aggregation goes
 * through the inherited helperGetAggregator, and doGetPeriodAggregator supplies a
 * PercentagePeriodAggregator built around this row.
 */
package com.calnolio.summa.client.sections.journal.formbe.periodform.tax;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.time.Month;
import com.calnolio.summa.client.sections.journal.formbe.editors.FormValue;
import com.calnolio.summa.client.sections.journal.formbe.editors.ValueEditor;
import com.calnolio.summa.client.sections.journal.formbe.periodform.calculation.PercentagePeriodAggregator;
import com.calnolio.summa.client.sections.journal.formbe.periodform.rows.AbstractPeriodFormBlockRow;
import com.calnolio.summa.shared.container.businessevent.formbe.FormValueContext;
import com.calnolio.summa.shared.container.businessevent.formbe.periodformbe.AbstractPeriodFormBlockData;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_util.Util;

public class TaxPeriodFormPercentageRow extends AbstractPeriodFormBlockRow
{
  /**
   * Holds the same object that is passed to super, typed as DefaultDoubleRowData so setValue and
   * doGetValue can use its month-keyed double accessors without casting.
   */
  private final AbstractPeriodFormBlockData.DefaultDoubleRowData rowData;

  public TaxPeriodFormPercentageRow(AbstractPeriodFormBlockData.DefaultDoubleRowData data)
  {
    super(data);
    this.rowData = data;
  }

  public com.calnolio.summa.client.sections.journal.formbe.editors.Editor getParameterEditor(String parameterName)
  {
    // No parameter of this row has an editor, so its label cannot be edited in the form.
    return null;
  }

  public Object getParameter(String parameterName, FormValueContext context)
  {
    // Only "label" is answered; any other parameter name yields null.
    if (Util.equals(parameterName, "label")) {
      return DisplayDataFormatContextManager.toDisplayString((Data) UIName.DE("Steuersatz"));
    }
    return null;
  }

  public boolean setParameter(String parameterName, Object parameterValue, FormValueContext context)
  {
    return false;
  }

  public com.calnolio.summa.client.sections.journal.formbe.format.RowFormat getRowFormat()
  {
    return com.calnolio.summa.client.sections.journal.formbe.format.RowFormat.DEFAULT;
  }

  public com.calnolio.summa.client.sections.journal.formbe.periodform.calculation.PeriodAggregator getAggregator()
  {
    return helperGetAggregator(null);
  }

  public boolean setValue(FormValueContext context, Month month, boolean isTotal, double value)
  {
    // A write to the total column returns false without touching rowData. For a month cell the
    // result is whatever rowData.setValue reports.
    return (!isTotal) && (this.rowData.setValue(month, value));
  }

  public com.calnolio.summa.client.sections.journal.formbe.editors.Editor getPeriodColumnEditor(boolean isTotal)
  {
    // Matches setValue: an editor exists only for month columns, so the total cell stays
    // read-only.
    return isTotal ? null : new ValueEditor(true);
  }

  protected com.calnolio.summa.client.sections.journal.formbe.periodform.calculation.PeriodAggregator doGetPeriodAggregator(IdentifiableView aggregationView)
  {
    // The aggregation view is ignored, so every view gets the same kind of aggregator.
    return new PercentagePeriodAggregator(this, null, true);
  }

  protected FormValue doGetValue(FormValueContext context, Month month, boolean isSummary) {
    // Summary cells have no value. Month cells use a fixed 4 as the second FormValue argument,
    // while the currency rows in this document pass context.getCurrencyDecimalDigits() there.
    return isSummary ? null : new FormValue(this.rowData.getValue(month), 4, true, false, false);
  }

  public AbstractPeriodFormBlockData.DefaultDoubleRowData getRowData()
  {
    return rowData;
  }
}
