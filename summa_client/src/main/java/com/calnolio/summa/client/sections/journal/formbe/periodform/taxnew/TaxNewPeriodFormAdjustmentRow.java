/*
 * A manual adjustment row whose monthly amounts and label the user can edit. Amounts are stored as
 * long values in DefaultLongRowData. They are written through setDoubleValue and read back using
 * the currency decimal digits from the context. Only month columns accept writes, and summary
 * cells are empty. The label falls back to a German default text while none is stored. Aggregation
 * uses a OneMonthPeriodAggregator bound to the view context.
 */
package com.calnolio.summa.client.sections.journal.formbe.periodform.taxnew;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.time.Month;
import com.calnolio.summa.client.sections.journal.formbe.editors.Editor;
import com.calnolio.summa.client.sections.journal.formbe.editors.FormValue;
import com.calnolio.summa.client.sections.journal.formbe.format.RowFormat;
import com.calnolio.summa.client.sections.journal.formbe.periodform.calculation.OneMonthPeriodAggregator;
import com.calnolio.summa.client.sections.journal.formbe.periodform.calculation.PeriodAggregator;
import com.calnolio.summa.client.sections.journal.formbe.periodform.context.PeriodFormViewContext;
import com.calnolio.summa.client.sections.journal.formbe.periodform.rows.AbstractPeriodFormBlockRow;
import com.calnolio.summa.shared.container.businessevent.formbe.FormValueContext;
import com.calnolio.summa.shared.container.businessevent.formbe.periodformbe.AbstractPeriodFormBlockData;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_util.Util;

public class TaxNewPeriodFormAdjustmentRow extends AbstractPeriodFormBlockRow
{
  /**
   * The same object is handed to super and kept here with its concrete long-valued type for the
   * month and label accessors.
   */
  private final AbstractPeriodFormBlockData.DefaultLongRowData rowData;
  private final PeriodFormViewContext viewContext;

  public TaxNewPeriodFormAdjustmentRow(AbstractPeriodFormBlockData.DefaultLongRowData data, PeriodFormViewContext viewContext)
  {
    super(data);
    this.rowData = data;
    this.viewContext = viewContext;
  }

  public Editor getParameterEditor(String parameterName)
  {
    // Only the label has an editor, a plain string editor; this matches setParameter, which
    // accepts only "label".
    if (Util.equals(parameterName, "label")) {
      return Editor.STRING_EDITOR;
    }
    return null;
  }

  public Object getParameter(String parameterName, FormValueContext context)
  {
    if (Util.equals(parameterName, "label")) {
      // A null stored label shows the default text; any non-null label is returned as it is
      // stored.
      if (this.rowData.getLabel() == null) {
        return DisplayDataFormatContextManager.toDisplayString((Data) UIName.DE("manuelle Anpassung"));
      }
      return this.rowData.getLabel();
    }
    return null;
  }

  public boolean setParameter(String parameterName, Object parameterValue, FormValueContext context)
  {
    // Any other parameter name returns false. The value is cast to String, so a non-String value
    // throws ClassCastException, while null passes the cast.
    return (Util.equals(parameterName, "label")) && (this.rowData.setLabel((String)parameterValue));
  }

  public RowFormat getRowFormat()
  {
    return RowFormat.DEFAULT;
  }

  public PeriodAggregator getAggregator()
  {
    return helperGetAggregator(null);
  }

  public boolean setValue(FormValueContext context, Month month, boolean isTotal, double amount)
  {
    // A total-column write is rejected. For a month cell, rowData converts the double amount to
    // its stored long form using the currency decimal digits.
    return (!isTotal) && (this.rowData.setDoubleValue(month, amount, context.getCurrencyDecimalDigits()));
  }

  protected PeriodAggregator doGetPeriodAggregator(IdentifiableView aggregationView)
  {
    return new OneMonthPeriodAggregator(this, this.viewContext);
  }

  protected FormValue doGetValue(FormValueContext context, Month month, boolean isSummary) {
    // Reads use the same context.getCurrencyDecimalDigits() that setValue passes when writing, so
    // a stored long is shown at the scale it was written with.
    return isSummary ? null : new FormValue(this.rowData.getValue(month), context.getCurrencyDecimalDigits(), false, false);
  }

  /**
   * Package-private access to the concrete row data, reachable only from classes in the taxnew
   * package.
   */
  AbstractPeriodFormBlockData.DefaultLongRowData getRowData()
  {
    return rowData;
  }
}
